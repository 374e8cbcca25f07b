package online.zenvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private Notification call(String callId) { return shadowOf(manager).getNotification("call:" + callId, 7002); }

    @Test public void callAlertOffersWhatsAppOnlyWhenInstalled() {
        Alerts.showWhatsAppCall(app, "a", "", 30000L);
        assertNull(call("a").actions);
        assertEquals("Atenda pelo WhatsApp conectado.", call("a").extras.getString(Notification.EXTRA_TEXT));

        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsapp, launcher);
        Alerts.showWhatsAppCall(app, "b", "5511999990000", 30000L);
        assertEquals("Abrir WhatsApp", call("b").actions[0].title);
        assertEquals("+5511999990000 · Atenda pelo WhatsApp", call("b").extras.getString(Notification.EXTRA_TEXT));

        Alerts.clearWhatsAppCall(app, "a");
        assertNull(call("a"));
        assertNotNull(call("b"));
    }
}
