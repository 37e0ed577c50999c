/*
 * Fetches a release manifest over HTTPS, checks its "android" entry, caches it in
 * SharedPreferences, and offers an update dialog when that version is newer than the build's. A
 * release marked critical sets blocked, which the constructor also reads from the cache before any
 * network check. check runs at most once per five minutes on a single background thread and falls
 * back to the cached release when fetching fails. It then applies the result on the UI thread and
 * calls notify.
 */
package ai.flux.up;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    private static final String ORIGIN =
            "https://updates.example";

    /**
     * One worker thread, so fetches run one at a time off the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Activity owner;
    private final Runnable notify;
    private AlertDialog dialog;
    /**
     * checking is reset inside runOnUiThread without a lock, so check should be called from the UI
     * thread as well.
     */
    private boolean checking;
    private boolean blocked;
    private long last;

    /**
     * A missing or invalid cached release leaves blocked false.
     */
    AppUpdates(Activity owner, Runnable notify) {
        this.owner = owner;
        this.notify = notify;
        try {
            JSONObject cached = valid(new JSONObject(
                    prefs().getString("release", "{}")));
            blocked = available(cached) && cached.optBoolean("critical");
        } catch (Exception ignore) {
        }
    }

    private SharedPreferences prefs() {
        return owner.getSharedPreferences("app-updates", Activity.MODE_PRIVATE);
    }

    boolean blocked() {
        return blocked;
    }

    /**
     * Throws unless version is three dot-separated numbers, url matches the fixed APK path
     * pattern, notes is at most 2000 characters, and critical, if present, is a JSON boolean.
     * Returns the same object.
     */
    private JSONObject valid(JSONObject item) throws Exception {
        if (!item.getString("version").matches("\\d+\\.\\d+\\.\\d+")
                || !item.getString("url").matches(
                "/releases/FluxAI-[0-9.]+-Native-Universal-preview\\.apk")
                || item.optString("notes").length() > 2000) {
            throw new Exception("Invalid release");
        }
        if (item.has("critical") && !(item.get("critical") instanceof Boolean)) {
            throw new Exception("Invalid policy");
        }
        return item;
    }

    private boolean available(JSONObject item) {
        // Drops any suffix after the first hyphen, so "3.1.0-preview" is compared as "3.1.0".
        return newer(item.optString("version"), BuildConfig.VERSION_NAME.split("-")[0]);
    }

    /**
     * Compares the first three numeric parts from left to right: "3.2.0" against "3.1.9" decides
     * at the second part, 2 > 1, and returns true. Equal versions return false. Fewer than three
     * parts or a non-numeric part throws.
     */
    static boolean newer(String left, String right) {
        String[] candidate = left.split("\\.");
        String[] current = right.split("\\.");
        for (int i = 0; i < 3; i++) {
            int first = Integer.parseInt(candidate[i]);
            int second = Integer.parseInt(current[i]);
            if (first != second) {
                return first > second;
            }
        }
        return false;
    }

    void check() {
        // last is set when a check starts, so a failed check also waits 300,000 ms (five minutes)
        // before the next one.
        if (checking || System.currentTimeMillis() - last < 300_000) {
            return;
        }
        checking = true;
        last = System.currentTimeMillis();
        io.execute(() -> {
            JSONObject release = null;
            try {
                HttpsURLConnection connection = (HttpsURLConnection)
                        new URL(ORIGIN + "/releases/manifest.json").openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setInstanceFollowRedirects(false);
                try {
                    if (connection.getResponseCode() != 200) {
                        throw new Exception();
                    }
                    try (InputStream stream = connection.getInputStream()) {
                        String text = new String(
                                Api.read(stream, 100_000), StandardCharsets.UTF_8);
                        // The manifest is capped at 100,000 bytes, and only an entry that passes
                        // valid is cached on the next line.
                        release = valid(new JSONObject(text).getJSONObject("android"));
                    }
                    prefs().edit().putString("release", release.toString()).apply();
                } finally {
                    connection.disconnect();
                }
            } catch (Exception unavailable) {
                try {
                    release = valid(new JSONObject(prefs().getString("release", "{}")));
                } catch (Exception ignore) {
                }
            }
            JSONObject result = release;
            owner.runOnUiThread(() -> {
                checking = false;
                // checking is cleared before this guard, so a later check can still run after the
                // activity has closed.
                if (owner.isDestroyed() || owner.isFinishing() || result == null) {
                    return;
                }
                blocked = available(result) && result.optBoolean("critical");
                notify.run();
                // A critical release is shown even if the user hid that version; otherwise the
                // version stored under "hidden" is skipped.
                if (available(result) && (blocked || !result.optString("version").equals(
                        prefs().getString("hidden", "")))) {
                    show(result);
                }
            });
        });
    }

    private void show(JSONObject item) {
        // Prevents stacking a second dialog over one that is still open.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(owner)
                .setTitle("Flux AI · " + item.optString("version"))
                .setMessage(item.optString("notes", "Доступны улучшения и исправления.")
                        + (blocked
                        ? "\nОбязательное обновление. Для продолжения установите новую версию."
                        : "\nОбновление можно установить сейчас или позже."))
                .setCancelable(!blocked);
        // The click handler is set after show, because a builder listener would close the dialog
        // on every click; this way a blocked dialog stays open after the download starts.
        builder.setPositiveButton("Обновить сейчас", null);
        if (blocked) {
            builder.setNegativeButton("Закрыть приложение",
                    (dialog, which) -> owner.finishAffinity());
        } else {
            builder.setNegativeButton("Позже", (dialog, which) -> {
            });
            builder.setNeutralButton("Не показывать", (dialog, which) ->
                    prefs().edit().putString("hidden", item.optString("version")).apply());
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                owner.startActivity(new Intent(
                        Intent.ACTION_VIEW, Uri.parse(ORIGIN + item.optString("url"))));
                if (!blocked) {
                    dialog.dismiss();
                }
            } catch (ActivityNotFoundException error) {
                Toast.makeText(owner, "Нет приложения для загрузки APK",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    void close() {
        // shutdownNow interrupts a running fetch; an already posted UI callback can still run, and
        // its isDestroyed and isFinishing checks guard it.
        io.shutdownNow();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
