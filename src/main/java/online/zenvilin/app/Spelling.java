/*
 * Runs the platform spell checker over a text and returns the flagged words as JSON through a
 * callback. check opens a session on first use, trying pt-BR and then the system spell-checker
 * language, cancels any running request and asks for sentence suggestions. The asynchronous answer
 * reaches onGetSentenceSuggestions, which reports it under the id of the most recent check.
 */
package online.zenvilin.app;

import android.content.Context;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Corretor ortográfico nativo: tenta pt-BR, senão o idioma do sistema; sem sessão devolve "null". */
final class Spelling implements SpellCheckerSession.SpellCheckerSessionListener {
    /**
     * Receives the request id and either the string null when no session exists, or a JSON array
     * of objects with offset o, length l and up to three suggestions s.
     */
    interface Result { void done(String id, String json); }
    private final Context context;
    private final Result result;
    private SpellCheckerSession session;
    /**
     * Only the latest request id is kept, since each check cancels the one before it.
     */
    private String pendingId;

    Spelling(Context context, Result result) { this.context = context; this.result = result; }

    void check(String id, String text) {
        if (session == null) {
            TextServicesManager manager = context.getSystemService(TextServicesManager.class);
            if (manager != null) {
                session = manager.newSpellCheckerSession(null, Locale.forLanguageTag("pt-BR"), this, false);
            }
            if (session == null && manager != null) {
                // A null locale with true uses the language chosen in the system spell-checker
                // settings.
                session = manager.newSpellCheckerSession(null, null, this, true);
            }
        }
        if (session == null) { result.done(id, "null"); return; }
        pendingId = id;
        session.cancel();
        session.getSentenceSuggestions(new TextInfo[] { new TextInfo(text) }, 3);
    }

    void close() { if (session != null) session.close(); session = null; }

    @Override public void onGetSuggestions(SuggestionsInfo[] results) { }

    @Override public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
        JSONArray array = new JSONArray();
        try {
            if (results != null) {
                for (SentenceSuggestionsInfo sentence : results) {
                    if (sentence == null) continue;
                    for (int item = 0; item < sentence.getSuggestionsCount(); item += 1) {
                        SuggestionsInfo info = sentence.getSuggestionsInfoAt(item);
                        int flags = info.getSuggestionsAttributes();
                        // Only words flagged as likely typos and not found in the dictionary are
                        // reported.
                        if ((flags & SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO) != 0 && (flags & SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY) == 0) {
                            JSONArray suggestions = new JSONArray();
                            for (int value = 0; value < info.getSuggestionsCount() && value < 3; value += 1) suggestions.put(info.getSuggestionAt(value));
                            array.put(new JSONObject().put("o", sentence.getOffsetAt(item)).put("l", sentence.getLengthAt(item)).put("s", suggestions));
                        }
                    }
                }
            }
        } catch (Exception ignored) { }
        // Results that arrive before any check has set an id are dropped.
        if (pendingId != null) result.done(pendingId, array.toString());
    }
}
