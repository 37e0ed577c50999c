/*
 * Receives Firebase Messaging callbacks and turns them into notices or server registrations, but
 * only while the notices preference enabled is true. A new token is sent to the server and then
 * stored. An incoming message is passed to NoticeJob.show, which drops ids it has already shown.
 */
package ai.flux.up;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public final class NoticePushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        SharedPreferences prefs = getSharedPreferences("notices", MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) return;
        // The server request is kept off the callback thread. The token is saved only after the
        // request returns.
        new Thread(() -> {
            try {
                new Api(this, prefs.getString("origin", "")).request("/api/notices/device", new JSONObject().put("token", token));
                prefs.edit().putString("token", token).apply();
            } catch (Exception ignored) {}
        }, "flux-push-refresh").start();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!getSharedPreferences("notices", MODE_PRIVATE).getBoolean("enabled", false)) return;
        RemoteMessage.Notification notification = message.getNotification();
        // Values in the data payload take priority. The notification payload is used only for a
        // title or body that the data payload lacks.
        String title = message.getData().get("title");
        String body = message.getData().get("body");
        if (title == null && notification != null) title = notification.getTitle();
        if (body == null && notification != null) body = notification.getBody();
        String id = message.getData().get("notice_id");
        // Without notice_id, the message id is used, so duplicate suppression works only per
        // message.
        if (id == null) id = message.getMessageId();
        // A message with no title, or with no usable id, is dropped. A missing body becomes an
        // empty string.
        if (id != null && title != null) NoticeJob.show(this, id, title, body == null ? "" : body);
    }
}
