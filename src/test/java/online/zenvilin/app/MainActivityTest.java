package online.zenvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void launchLoadsTheCrmStartsTheServiceAndClearsMessageAlerts() {
        Alerts.showMessage(app, "Ana", "Oi", "c1");
        Alerts.showWhatsAppCall(app, "call1", "5511999990000", 30000L);
        manager.notify(Alerts.SERVICE_NOTIFICATION_ID, Alerts.serviceNotification(app));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(MessageService.BASE, shadowOf(web(controller.get())).getLastLoadedUrl());
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(MainActivity.foreground);
        assertNull(shadowOf(manager).getNotification("c1", 1));
        assertEquals(2, manager.getActiveNotifications().length);
        controller.pause();
        assertFalse(MainActivity.foreground);
        controller.destroy();
    }

    @Test public void alertTapOpensItsConversation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Alerts.showMessage(app, "Ana", "Oi", "conv 1/2");
        controller.newIntent(shadowOf(shadowOf(manager).getNotification("conv 1/2", 1).contentIntent).getSavedIntent());
        assertEquals(MessageService.BASE + "/?conversationId=conv%201%2F2", shadowOf(web(controller.get())).getLastLoadedUrl());
        controller.destroy();
    }

    @Test public void pageSpellCheckAnswersUnderItsId() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(controller.get());
        MainActivity page = (MainActivity) shadowOf(web).getJavascriptInterface("AndroidSpelling");
        page.check("a", "texto");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onSpelling(\"a\", null)", shadowOf(web).getLastEvaluatedJavascript());

        // With a spell checker session, only the latest id is answered, and only with typos.
        Spelling spelling = ReflectionHelpers.getField(controller.get(), "spelling");
        ReflectionHelpers.setField(spelling, "session", mock(SpellCheckerSession.class));
        page.check("b", "ola mundo");
        page.check("c", "ola mundo");
        shadowOf(Looper.getMainLooper()).idle();
        SuggestionsInfo typo = new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO, new String[] { "olá", "ola", "cola", "bola" });
        SuggestionsInfo known = new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO | SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, new String[0]);
        spelling.onGetSentenceSuggestions(new SentenceSuggestionsInfo[] {
            new SentenceSuggestionsInfo(new SuggestionsInfo[] { typo, known }, new int[] { 0, 4 }, new int[] { 3, 5 }),
        });
        assertEquals("window.onSpelling(\"c\", [{\"o\":0,\"l\":3,\"s\":[\"olá\",\"ola\",\"cola\"]}])", shadowOf(web).getLastEvaluatedJavascript());
        controller.destroy();
    }
}
