/*
 * Registers and unregisters this device for server push notices through Firebase Cloud Messaging.
 * enable builds the Firebase app from server-supplied settings, then sends the device token to the
 * server on a background thread. It stores the token in notices preferences only after that
 * request returns. disable reads that stored token to tell the server to remove it, then clears it
 * locally and deletes the Firebase token.
 */
package ai.flux.up;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

final class NoticePush {
    static void enable(Context context, Api api, JSONObject firebase) {
        // All three of app_id, project_id and api_key must be non-empty, otherwise push stays off
        // without error.
        if (firebase == null || firebase.optString("app_id").isEmpty() || firebase.optString("project_id").isEmpty() || firebase.optString("api_key").isEmpty()) return;
        try {
            // Firebase is initialized only once per process, so settings passed in a later call
            // are ignored.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                        .setApplicationId(firebase.getString("app_id"))
                        .setProjectId(firebase.getString("project_id"))
                        .setApiKey(firebase.getString("api_key"))
                        .setGcmSenderId(firebase.optString("sender_id"))
                        .build());
            }
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // The success listener runs on the main thread, so the network registration is moved
            // to its own thread.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> new Thread(() -> {
                try {
                    api.request("/api/notices/device", new JSONObject().put("token", token));
                    context.getSharedPreferences("notices", Context.MODE_PRIVATE).edit().putString("token", token).apply();
                } catch (Exception ignored) {}
            }, "flux-push-register").start());
        } catch (Exception ignored) {}
    }

    static void disable(Context context, Api api) {
        String token = context.getSharedPreferences("notices", Context.MODE_PRIVATE).getString("token", "");
        if (!token.isEmpty()) try {
            api.request("/api/notices/device/remove", new JSONObject().put("token", token));
        } catch (Exception ignored) {}
        // The local token is removed even when the server request failed or was skipped.
        context.getSharedPreferences("notices", Context.MODE_PRIVATE).edit().remove("token").apply();
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception ignored) {}
    }
}
