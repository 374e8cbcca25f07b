/*
 * Starts MessageService after the device finishes booting or this app is updated; a null intent or
 * action matches neither, so nothing starts.
 */
package online.zenvilin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent == null ? "" : String.valueOf(intent.getAction());
    if (
      Intent.ACTION_BOOT_COMPLETED.equals(action) ||
      Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
    ) {
      MessageService.start(context);
    }
  }
}
