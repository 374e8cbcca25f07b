package online.zenvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import crm.CrmServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Runs MessageService against the CRM stand-in (stubs/crm) at crm.base. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("alerts", 0);
    private final CrmServer server;
    private ServiceController<MessageService> service;

    public MessageServiceTest() throws Exception {
        server = new CrmServer(8089, "dev");
        server.start();
    }

    private void connect(String session) {
        CookieManager.getInstance().setCookie(MessageService.BASE, "cl_session=" + session);
        service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
    }

    @After public void stop() {
        MainActivity.foreground = false;
        service.destroy();
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; !condition.getAsBoolean(); wait += 1) {
            assertTrue("timed out", wait < 200);
            Thread.sleep(50);
        }
    }

    private Notification call(String callId) { return shadowOf(manager).getNotification("call:" + callId, 7002); }

    @Test public void newMessagesAlertOnlyAfterTheFirstCheckAndInTheBackground() throws Exception {
        server.message("old", "Antiga", "Não lida antes da conexão");
        connect("dev");
        await(() -> prefs.getLong("lastAlertAt", 0L) != 0L);
        long first = prefs.getLong("lastAlertAt", 0L);

        MainActivity.foreground = true;
        server.message("shown", "Bia", "No app");
        await(() -> prefs.getLong("lastAlertAt", 0L) != first);
        MainActivity.foreground = false;
        server.message("c1", "Ana", "Oi, tudo bem?");
        await(() -> shadowOf(manager).getNotification("c1", 1) != null);

        Notification alert = shadowOf(manager).getNotification("c1", 1);
        assertEquals("Ana", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Oi, tudo bem?", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("c1", shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("conversationId"));
        assertNull(shadowOf(manager).getNotification("old", 1));
        assertNull(shadowOf(manager).getNotification("shown", 1));
    }

    @Test public void callsRingOnceAndEnd() throws Exception {
        connect("dev");
        await(() -> server.streams() == 1);
        server.ring("a", "5511999990000");
        await(() -> call("a") != null);
        assertEquals("+5511999990000 · Atenda pelo WhatsApp", call("a").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        server.end("a");
        await(() -> call("a") == null);

        server.ring("a", "5511999990000");
        server.ring("bad id", "5511999990000");
        server.ring("b", "5511999990000");
        await(() -> call("b") != null);
        assertNull(call("a"));
        assertNull(call("bad id"));
    }

    @Test public void refusedSessionAlertsNothingAndDestroyEndsTheWorker() throws Exception {
        connect("other");
        server.message("c1", "Ana", "Oi");
        Thread.sleep(1000);
        assertNull(shadowOf(manager).getNotification("c1", 1));
        Thread worker = ReflectionHelpers.getField(service.get(), "worker");
        assertTrue(MessageService.running && worker.isAlive());
        service.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(MessageService.running);
    }
}
