/*
 * Holds calls to constructors that exist only from Android 8.0 (API 26), so callers invoke these
 * only behind an SDK_INT check.
 */
package ai.flux.up;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

final class NotificationApi {
    private NotificationApi() {}

    static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
