package online.zenvilin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the phone and its user, with the CRM stand-in (stubs/crm) running at crm.base:
 * mvn -q test -Dtest=Device [-Dsession=dev] [-Dseconds=120]
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        // Signing in on the page leaves the session cookie.
        CookieManager.getInstance().setCookie(MessageService.BASE, "cl_session=" + System.getProperty("session", "dev"));
        activity.pause().stop();
        ServiceController<MessageService> service =
            Robolectric.buildService(MessageService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        Map<String, String> shown = new HashMap<>();
        StatusBarNotification newest = null;
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "120"));
        while (System.currentTimeMillis() < end) {
            Map<String, String> now = new HashMap<>();
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                String key = posted.getTag() + "/" + posted.getId();
                Notification notification = posted.getNotification();
                StringBuilder line = new StringBuilder("[" + notification.getChannelId() + "] "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (notification.actions != null) for (Notification.Action action : notification.actions) line.append(" (").append(action.title).append(")");
                now.put(key, line.toString());
                if (!line.toString().equals(shown.get(key))) System.out.println("posted " + line);
                if (Alerts.MESSAGE_CHANNEL.equals(notification.getChannelId()) && (newest == null || posted.getPostTime() > newest.getPostTime())) newest = posted;
            }
            for (Map.Entry<String, String> gone : shown.entrySet()) if (!now.containsKey(gone.getKey())) System.out.println("removed " + gone.getValue());
            shown = now;
            Thread.sleep(500L);
        }
        if (newest != null) {
            activity.newIntent(shadowOf(newest.getNotification().contentIntent).getSavedIntent());
            System.out.println("tap on \"" + newest.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + "\" opens: " + shadowOf(web).getLastLoadedUrl());
        }
        service.destroy();
        activity.destroy();
    }
}
