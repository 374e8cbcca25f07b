/*
 * Builds and posts the app's notifications: message alerts for each conversation, a persistent
 * connection notification, and ringing WhatsApp call alerts that can open an installed WhatsApp.
 * Every method that builds a notification first calls createChannels, so its channel exists before
 * posting. Messages are keyed by conversation tag with id 1, and calls by a "call:" tag with a
 * fixed id. clearMessages relies on these ids to remove everything except the connection and call
 * notifications.
 */
package online.zenvilin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.service.notification.StatusBarNotification;

final class Alerts {
  static final String MESSAGE_CHANNEL = "mensagens";
  static final String CALL_CHANNEL = "ligacoes_whatsapp_toque";
  static final String SERVICE_CHANNEL = "conexao";
  /**
   * Package-visible id for the connection notification; clearMessages never cancels a notification
   * with this id.
   */
  static final int SERVICE_NOTIFICATION_ID = 7001;
  /**
   * Shared by every call notification, which are told apart by tag, and also used as the request
   * code of the WhatsApp launch intent.
   */
  private static final int CALL_NOTIFICATION_ID = 7002;

  private Alerts() {}

  /**
   * Called before every post. Re-creating an existing channel does not reset importance, sound or
   * vibration, so these settings only take effect on first creation.
   */
  static void createChannels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel messages = new NotificationChannel(
      MESSAGE_CHANNEL,
      "Mensagens",
      NotificationManager.IMPORTANCE_HIGH
    );
    messages.setDescription("Novas mensagens dos clientes");
    messages.enableVibration(true);
    messages.setVibrationPattern(new long[] { 0, 180, 90, 180 });
    messages.enableLights(true);
    messages.setLightColor(Color.rgb(85, 124, 255));

    NotificationChannel service = new NotificationChannel(
      SERVICE_CHANNEL,
      "Conexão em segundo plano",
      NotificationManager.IMPORTANCE_MIN
    );
    service.setDescription("Mantém o Zenvilin conectado para avisar mensagens com o celular bloqueado");
    service.setShowBadge(false);

    manager.createNotificationChannel(messages);
    manager.createNotificationChannel(service);

    NotificationChannel calls = new NotificationChannel(
      CALL_CHANNEL,
      "Ligações do WhatsApp",
      NotificationManager.IMPORTANCE_HIGH
    );
    calls.setDescription("Avisos de ligações recebidas quando o Zenvilin está em segundo plano");
    calls.enableVibration(true);
    calls.setVibrationPattern(new long[] { 0, 350, 250, 350 });
    calls.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .build()
    );
    manager.createNotificationChannel(calls);
  }

  /**
   * PendingIntents match on request code and intent but not on extras, so hashing the conversation
   * id keeps one per conversation. FLAG_UPDATE_CURRENT refreshes the extra when a code is reused.
   * A null id gives request code 0, which the connection and call taps use.
   */
  private static PendingIntent openApp(Context context, String conversationId) {
    Intent intent = new Intent(context, MainActivity.class)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
      );
    if (conversationId != null && !conversationId.isEmpty()) {
      intent.putExtra("conversationId", conversationId);
    }
    return PendingIntent.getActivity(
      context,
      conversationId == null ? 0 : conversationId.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static Notification.Builder builder(Context context, String channel) {
    return new Notification.Builder(context, channel);
  }

  static void showMessage(Context context, String title, String body, String conversationId) {
    createChannels(context);
    // A null id becomes an empty tag, so all messages without an id share one slot and carry no
    // conversationId extra. Tag plus fixed id 1 means a newer message in the same conversation
    // replaces the earlier one.
    String id = conversationId == null ? "" : conversationId;
    Notification.Builder builder = builder(context, MESSAGE_CHANNEL)
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setColor(Color.rgb(85, 124, 255))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setCategory(Notification.CATEGORY_MESSAGE)
      .setAutoCancel(true)
      .setShowWhen(true)
      .setWhen(System.currentTimeMillis())
      .setContentIntent(openApp(context, id));

    context.getSystemService(NotificationManager.class).notify(id, 1, builder.build());
  }

  /**
   * Ongoing connection notification on the minimum-importance channel; this method only builds it
   * and does not post it.
   */
  static Notification serviceNotification(Context context) {
    createChannels(context);
    return builder(context, SERVICE_CHANNEL)
      .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
      .setContentTitle("Zenvilin conectado")
      .setContentText("Avisando novas mensagens")
      .setOngoing(true)
      .setShowWhen(false)
      .setContentIntent(openApp(context, null))
      .build();
  }

  /**
   * phone must not be null, since isEmpty is called on it; an empty phone shows a generic prompt
   * instead of a number.
   */
  static void showWhatsAppCall(
    Context context,
    String callId,
    String phone,
    long timeoutMillis
  ) {
    createChannels(context);
    // setTimeoutAfter removes the alert once timeoutMillis has passed, and setOnlyAlertOnce stops
    // a repost under the same callId from ringing again.
    Notification.Builder builder = builder(context, CALL_CHANNEL)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle("Ligação recebida no WhatsApp")
      .setContentText(
        phone.isEmpty()
          ? "Atenda pelo WhatsApp conectado."
          : "+" + phone + " · Atenda pelo WhatsApp"
      )
      .setCategory(Notification.CATEGORY_CALL)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setTimeoutAfter(timeoutMillis)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .setContentIntent(openApp(context, null));

    PendingIntent answer = openWhatsApp(context);
    if (answer != null) {
      builder.addAction(
        new Notification.Action.Builder(
          Icon.createWithResource(context, android.R.drawable.sym_call_incoming),
          "Abrir WhatsApp",
          answer
        ).build()
      );
    }

    // The "call:" tag plus the fixed id keeps different calls apart and lets clearWhatsAppCall
    // cancel exactly this one.
    context.getSystemService(NotificationManager.class)
      .notify("call:" + callId, CALL_NOTIFICATION_ID, builder.build());
  }

  /**
   * Returns null when neither package gives a launch intent, and then no action button is added.
   * Business is chosen when only one is present.
   */
  private static PendingIntent openWhatsApp(Context context) {
    PackageManager pm = context.getPackageManager();
    Intent business = pm.getLaunchIntentForPackage("com.whatsapp.w4b");
    Intent regular = pm.getLaunchIntentForPackage("com.whatsapp");
    Intent launch = business != null ? business : regular;
    if (launch == null) return null;
    // Quando as duas versões estão instaladas, deixa o Android escolher qual
    // abrir.
    if (business != null && regular != null) {
      launch = Intent.createChooser(business, "Abrir WhatsApp");
      launch.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { regular });
    }
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The fixed request code means every call notification shares this one PendingIntent, which
    // FLAG_UPDATE_CURRENT refreshes in place.
    return PendingIntent.getActivity(
      context,
      CALL_NOTIFICATION_ID,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  static void clearWhatsAppCall(Context context, String callId) {
    context.getSystemService(NotificationManager.class)
      .cancel("call:" + callId, CALL_NOTIFICATION_ID);
  }

  /**
   * Filters only on id, so every message notification (id 1) is removed whatever its tag, while
   * the connection notification and all call notifications stay.
   */
  static void clearMessages(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification notification : manager.getActiveNotifications()) {
      if (
        notification.getId() != SERVICE_NOTIFICATION_ID &&
        notification.getId() != CALL_NOTIFICATION_ID
      ) {
        manager.cancel(notification.getTag(), notification.getId());
      }
    }
  }
}
