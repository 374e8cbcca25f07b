/*
 * Keeps a foreground service running that holds a server-sent-events stream open with the
 * WebView's session cookie and turns its events into alerts. onStartCommand moves the service to
 * the foreground and starts one worker thread running listen, which reconnects with growing delays
 * and waits while no session cookie exists. handleCallEvent parses call events and shows or clears
 * call alerts through Alerts. Message events and stream heartbeats trigger checkNotifications,
 * which polls the notifications endpoint and alerts only for unread messages newer than a
 * timestamp kept in shared preferences. onDestroy sets the stopped flag, which ends the worker
 * loop.
 */
package online.zenvilin.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Serviço em primeiro plano: escuta eventos SSE e mostra alertas de mensagens e chamadas. */
public final class MessageService extends Service {
    static final String BASE = System.getProperty("crm.base", "https://crm.example");
    /**
     * Static and volatile so other components on other threads can read whether the service has
     * started; it is set after every start command and cleared in onDestroy.
     */
    static volatile boolean running;

    private Thread worker;
    private volatile boolean stopped;
    /**
     * Call ids already alerted, kept in insertion order so the oldest can be evicted once there
     * are more than 100.
     */
    private final LinkedHashSet<String> seenCalls = new LinkedHashSet<>();

    static void start(Context context) {
        Intent intent = new Intent(context, MessageService.class);
        try { context.startForegroundService(intent); } catch (Exception ignored) { }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 34 (Android 14) startForeground must be given a foreground service type, so the
        // special-use type is passed there.
        if (Build.VERSION.SDK_INT >= 34) startForeground(Alerts.SERVICE_NOTIFICATION_ID, Alerts.serviceNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(Alerts.SERVICE_NOTIFICATION_ID, Alerts.serviceNotification(this));
        // onStartCommand can run many times, for example after a sticky restart, so a new worker
        // is started only when none is alive.
        if (worker == null || !worker.isAlive()) {
            stopped = false;
            worker = new Thread(new Runnable() { @Override public void run() { listen(); } }, "app-realtime");
            worker.start();
        }
        running = true;
        return START_STICKY;
    }

    @Override public void onDestroy() { stopped = true; running = false; if (worker != null) worker.interrupt(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }

    private String cookie() {
        try {
            CookieManager.getInstance().flush();
            return CookieManager.getInstance().getCookie(BASE);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reconnect delay doubles after each failure before a stream opens: 3000, 6000, 12000, 24000,
     * 48000, then stays at 60000 ms.
     */
    private void listen() {
        long backoff = 3000L;
        while (!stopped) {
            final String cookie = cookie();
            // Without a cl_session cookie there is no login, so the loop waits a minute and reads
            // the cookie again instead of connecting.
            if (cookie == null || !cookie.contains("cl_session=")) { sleep(60000L); continue; }
            HttpURLConnection connection = null;
            // Erros durante a leitura do fluxo reiniciam o backoff
            boolean streaming = false;
            try {
                connection = (HttpURLConnection) new URL(BASE + "/api/realtime/events").openConnection();
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Accept", "text/event-stream");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(70000);
                int status = connection.getResponseCode();
                // On 401 or 403 the session is rejected, so the loop waits a minute; the finally
                // block still disconnects before it continues.
                if (status == 401 || status == 403) { sleep(60000L); continue; }
                if (status != 200) throw new Exception("HTTP " + status);
                streaming = true;
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line; String event = "";
                // Reading also stops when the stored cookie no longer equals the one used to
                // connect, so the outer loop reconnects with the new cookie.
                while (!stopped && (line = reader.readLine()) != null && cookie.equals(cookie())) {
                    // Only event names containing crm are kept; a blank line ends the SSE event
                    // and clears the name again.
                    if (line.startsWith("event:")) { event = line.contains("crm") ? "crm" : ""; continue; }
                    if (line.startsWith("data:") && "crm".equals(event)) {
                        if (line.contains("whatsapp.call.")) handleCallEvent(line.substring(5).trim());
                        else if (line.contains("message.created")) {
                            // The short pause before polling probably gives the server time to
                            // create the notification for the new message; a false result means
                            // the session was rejected, so the stream is dropped.
                            sleep(1200L);
                            if (!checkNotifications(cookie)) break;
                        }
                    }
                    else if (line.startsWith(":")) { if (!checkNotifications(cookie)) break; }
                    else if (line.isEmpty()) event = "";
                }
                backoff = 3000L;
            } catch (Exception ignored) {
                // Once a 200 stream has opened, a later read failure retries after 3000 ms instead
                // of the grown delay.
                if (streaming) backoff = 3000L;
                sleep(backoff);
                backoff = Math.min(backoff * 2L, 60000L);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    private void handleCallEvent(String data) {
        try {
            JSONObject payload = new JSONObject(data);
            JSONObject call = payload.optJSONObject("call");
            if (call == null) return;
            String callId = call.optString("id");
            String type = payload.optString("type");
            if (!callId.matches("[a-zA-Z0-9_-]{1,128}")) return;
            if ("whatsapp.call.ended".equals(type)) {
                Alerts.clearWhatsAppCall(this, callId);
                return;
            }
            if (!"whatsapp.call.ringing".equals(type)) return;
            // Without expiresAt the ttl comes out as about 60000 ms; the alert time is capped at
            // 60000 ms below.
            long ttl = call.optLong("expiresAt", System.currentTimeMillis() + 60000L) - System.currentTimeMillis();
            if (ttl <= 0) return;
            // A ringing event for a call that was already alerted is ignored.
            if (!seenCalls.add(callId)) return;
            if (seenCalls.size() > 100) seenCalls.remove(seenCalls.iterator().next());
            String phone = call.optString("phone");
            // Numbers that are not 7 to 15 digits are replaced by an empty string rather than
            // dropping the alert.
            if (!phone.matches("[0-9]{7,15}")) phone = "";
            Alerts.showWhatsAppCall(this, callId, phone, Math.min(ttl, 60000L));
        } catch (Exception ignored) { }
    }

    /**
     * Returns false only when the server answers 401 or 403; other statuses and any exception
     * return true so the stream is kept.
     */
    private boolean checkNotifications(String cookie) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BASE + "/api/notifications").openConnection();
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) return false;
            if (status != 200) return true;
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
            JSONArray notifications = new JSONArray(body.toString());
            SharedPreferences prefs = getSharedPreferences("alerts", MODE_PRIVATE);
            long lastAt = prefs.getLong("lastAlertAt", 0L);
            // On the first run, unread items only move the stored timestamp forward without
            // alerting. For example, with lastAt 1000 and items created at 900, 1500 and 2000,
            // alerts are shown for 1500 and 2000 and 2000 is stored.
            boolean firstRun = lastAt == 0L;
            long newest = lastAt;
            for (int index = notifications.length() - 1; index >= 0; index -= 1) {
                JSONObject notification = notifications.getJSONObject(index);
                if (!"message.received".equals(notification.optString("type"))) continue;
                if (!"UNREAD".equals(notification.optString("status"))) continue;
                long createdAt = parseDate(notification.optString("createdAt"));
                // A date that fails to parse gives 0, which is never above lastAt, so that item is
                // skipped.
                if (createdAt <= lastAt) continue;
                newest = Math.max(newest, createdAt);
                if (firstRun) continue;
                // No alert is shown while the main activity is in the foreground, but the
                // timestamp still moves forward.
                if (MainActivity.foreground) continue;
                JSONObject data = notification.optJSONObject("data");
                Alerts.showMessage(this, notification.optString("title", "Nova mensagem"), notification.optString("body", "Nova mensagem"), data == null ? "" : data.optString("conversationId", ""));
            }
            // Storing the current time when nothing matched makes later runs leave first-run mode.
            if (firstRun && newest == 0L) newest = System.currentTimeMillis();
            if (newest != lastAt) prefs.edit().putLong("lastAlertAt", newest).apply();
            return true;
        } catch (Exception ignored) {
            return true;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static long parseDate(String value) {
        try {
            // Expects UTC timestamps with milliseconds and a literal Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(value);
            return date == null ? 0L : date.getTime();
        } catch (Exception ignored) { return 0L; }
    }

    private static void sleep(long millis) { try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}
