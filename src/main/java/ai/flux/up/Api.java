/*
 * Sends HTTPS requests to one server origin under the /api/ prefix, carrying a cookie session that
 * is restored from and saved to a Vault as JSON. Both request and chatImage go through exchange,
 * which checks the path, links the connection to the thread's current Call so another thread can
 * cancel it, and reads cookies and the session epoch under sessionLock. It then sends an optional
 * JSON body and stores response cookies only if the epoch is unchanged. clear bumps the epoch so
 * replies to older requests cannot restore a session, and retire also makes every later exchange
 * fail.
 */
package ai.flux.up;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    /**
     * Called by exchange only after the status is known and cookies have been handled, so an
     * implementation only has to turn the open connection into a result.
     */
    private interface Response<T> {
        T read(HttpsURLConnection connection, int status) throws Exception;
    }

    /**
     * Keeps the HTTP status next to the message so callers can tell a 401 or a 404 apart from
     * network failures.
     */
    static final class HttpError extends IOException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Call {
        /**
         * Volatile so cancelled() on the request thread sees a cancel made from another thread
         * without taking the lock.
         */
        private volatile boolean cancelled;
        private HttpsURLConnection connection;

        /**
         * The link is a ThreadLocal, so start and finish must run on the same thread that calls
         * exchange, or exchange will not find this Call.
         */
        void start() {
            currentCall.set(this);
        }

        void finish() {
            currentCall.remove();
        }

        boolean cancelled() {
            return cancelled;
        }

        /**
         * Checking the flag under the same lock that cancel uses closes the race: either cancel
         * sees this connection and disconnects it, or this call sees the flag and throws before
         * any request is sent.
         */
        synchronized void attach(HttpsURLConnection value)
                throws InterruptedIOException {
            if (cancelled) {
                throw new InterruptedIOException("Ожидание остановлено");
            }
            connection = value;
        }

        /**
         * Clears only when the stored connection is this one, so a late detach cannot drop a newer
         * attachment.
         */
        synchronized void detach(HttpsURLConnection value) {
            if (connection == value) {
                connection = null;
            }
        }

        /**
         * Disconnect runs outside the lock; closing the connection makes the blocked read on the
         * request thread fail with an IOException.
         */
        void cancel() {
            HttpsURLConnection active;
            synchronized (this) {
                cancelled = true;
                active = connection;
            }
            if (active != null) {
                active.disconnect();
            }
        }
    }

    private static final ThreadLocal<Call> currentCall = new ThreadLocal<>();
    /**
     * ACCEPT_ORIGINAL_SERVER stores only cookies whose domain matches the host that sent them.
     */
    private final CookieManager cookies = new CookieManager(
            null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    final String origin;
    private final Vault vault;
    private final Object sessionLock = new Object();
    /**
     * Incremented by clear; exchange records it before sending and keeps response cookies only if
     * it has not moved.
     */
    private long sessionEpoch;
    /**
     * Once set it is not reset here, so hasSession stays false and exchange refuses all further
     * requests.
     */
    private boolean retired;

    /**
     * Loads saved cookies only when they were saved for the same origin. Any read or parse failure
     * leaves the store empty. Expiry is rebuilt from the stored absolute time: an until 90 seconds
     * ahead gives max age 90, while one less than a second ahead gives 0 and is skipped.
     */
    Api(Context context, String server) {
        origin = Policy.origin(server);
        vault = new Vault(context);
        try {
            JSONObject saved = new JSONObject(vault.read());
            if (origin.equals(saved.optString("origin"))) {
                JSONArray stored = saved.getJSONArray("cookies");
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject item = stored.getJSONObject(i);
                    long seconds = (item.optLong("until") - System.currentTimeMillis()) / 1000;
                    if (seconds <= 0) {
                        continue;
                    }
                    HttpCookie cookie = new HttpCookie(
                            item.getString("name"), item.getString("value"));
                    // Path "/" and the secure flag make each restored cookie go with every HTTPS
                    // request to the origin.
                    cookie.setPath("/");
                    cookie.setSecure(true);
                    cookie.setMaxAge(seconds);
                    cookies.getCookieStore().add(URI.create(origin), cookie);
                }
            }
        } catch (Exception ignore) {
        }
    }

    boolean hasSession() {
        synchronized (sessionLock) {
            // True when any cookie is held, even one the server no longer accepts.
            return !retired && !cookies.getCookieStore().getCookies().isEmpty();
        }
    }

    void clear() {
        synchronized (sessionLock) {
            // Bumping the epoch first means requests already in flight will not write their
            // Set-Cookie headers back into the emptied store.
            sessionEpoch++;
            cookies.getCookieStore().removeAll();
            vault.clear();
        }
    }

    void retire() {
        synchronized (sessionLock) {
            // clear takes sessionLock again; Java monitors are reentrant, so this nested call does
            // not deadlock.
            retired = true;
            clear();
        }
    }
    /**
     * Success needs a 2xx status and a body that is a JSON object whose "ok" is not false. A 2xx
     * body that is not JSON raises an IOException. Every other case, including "ok": false at 2xx,
     * becomes an HttpError with the server's "error" text when one is present.
     */
    JSONObject request(String path, JSONObject body) throws Exception {
        return exchange(path, body, "application/json", (connection, status) -> {
            JSONObject result = null;
            // For 4xx and 5xx the body comes from getErrorStream, which can be null when the
            // server sent none.
            InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            if (stream != null) {
                try (InputStream response = stream) {
                    String text = new String(
                            read(response, 32 * 1024 * 1024), StandardCharsets.UTF_8);
                    // An unparseable body leaves result null, and the status checks below decide
                    // what to throw.
                    try {
                        result = new JSONObject(text);
                    } catch (JSONException ignore) {
                    }
                }
            }
            if (status >= 200 && status < 300
                    && (result == null || result.optBoolean("ok", true))) {
                if (result == null) {
                    throw new IOException("Сервер вернул ответ в неизвестном формате");
                }
                return result;
            }
            String fallback = "Ошибка сервера: " + status;
            throw new HttpError(status, result != null
                    ? result.optString("error", fallback) : fallback);
        });
    }

    byte[] chatImage(String path) throws Exception {
        // Checked before any connection opens; the reply must then be exactly 200 with a type
        // accepted by Policy.imageType, and is read up to 20 MiB.
        if (!Policy.chatImage(path)) {
            throw new IOException("Изображение недоступно");
        }
        return exchange(path, null, "image/png, image/jpeg, image/webp",
                (connection, status) -> {
            String type = connection.getContentType();
            if (status != 200 || !Policy.imageType(type)) {
                throw new HttpError(status, "Изображение недоступно");
            }
            try (InputStream stream = connection.getInputStream()) {
                return read(stream, 20 * 1024 * 1024);
            }
        });
    }

    private <T> T exchange(String path, JSONObject body, String accept,
                           Response<T> read) throws Exception {
        // Requiring the /api/ prefix and refusing ".." keeps the target under the API routes of
        // the fixed origin.
        if (!path.startsWith("/api/") || path.contains("..")) {
            throw new IOException("Некорректный маршрут");
        }
        URI target = URI.create(origin + path);
        HttpsURLConnection connection = (HttpsURLConnection)
                target.toURL().openConnection();
        // Null when no Call was started on this thread; such a request can then end only by
        // completing, failing or timing out.
        Call call = currentCall.get();
        try {
            if (call != null) {
                call.attach(connection);
            }
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx status reaches the reader unchanged and request
            // reports it as an error.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(body == null ? 30_000 : 180_000);
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("Origin", origin);
            // This route overrides both timeouts to 3 seconds, replacing the values set just
            // above.
            if (path.equals("/api/client/update")) {
                connection.setConnectTimeout(3_000);
                connection.setReadTimeout(3_000);
            }

            long epoch;
            boolean authenticated;
            // The epoch, the Cookie header and the authenticated flag are taken together under the
            // lock so they all describe the same session.
            synchronized (sessionLock) {
                if (retired) {
                    throw new InterruptedIOException("Сессия завершилась");
                }
                epoch = sessionEpoch;
                Map<String, List<String>> sent = cookies.get(target, Collections.emptyMap());
                // True when the store holds any cookie at all, not only one matching this target.
                authenticated = !cookies.getCookieStore().getCookies().isEmpty();
                for (Map.Entry<String, List<String>> header : sent.entrySet()) {
                    connection.setRequestProperty(
                            header.getKey(), TextUtils.join("; ", header.getValue()));
                }
            }

            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // Declaring the exact length up front sends a Content-Length header instead of a
                // chunked body.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(data);
                }
            }

            // Blocks until response headers arrive; a cancel from another thread disconnects the
            // connection and makes this throw.
            int status = connection.getResponseCode();
            synchronized (sessionLock) {
                // If the session was cleared or retired while the request ran, its response
                // headers are ignored so a logout is not undone.
                if (!retired && epoch == sessionEpoch) {
                    // A 401 on a request sent with cookies ends the session; a 401 sent without
                    // cookies leaves the store alone and reaches the reader as an ordinary error.
                    if (status == 401 && authenticated) {
                        clear();
                    } else if (status != 401) {
                        Map<String, List<String>> headers = connection.getHeaderFields();
                        cookies.put(target, headers);
                        // Persist failures are swallowed, so the in-memory cookies stay usable
                        // even if saving them fails.
                        if (SessionHeaders.changesCookies(headers)) {
                            try {
                                persist();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
            if (status == 401 && authenticated) {
                throw new HttpError(status, "Сессия завершилась. Войдите снова.");
            }
            return read.read(connection, status);
        } catch (SocketTimeoutException timeout) {
            throw new IOException(body == null
                    ? "Не удалось дождаться сервера. Проверьте соединение."
                    : "Сервер долго отвечает. Проверьте историю перед повтором.",
                    timeout);
        } finally {
            // Disconnect runs in every path; detaching afterwards means a later cancel finds no
            // connection to close.
            connection.disconnect();
            if (call != null) {
                call.detach(connection);
            }
        }
    }
    /**
     * Called under sessionLock. Writes each unexpired cookie with an absolute expiry time. Session
     * cookies (max age -1) get 24 hours and others are capped at 365 days; for example a max age
     * of 3600 stores now + 3,600,000 ms.
     */
    private void persist() throws Exception {
        JSONArray stored = new JSONArray();
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.hasExpired()) {
                continue;
            }
            long lifetime = cookie.getMaxAge() < 0 ? 24 * 60 * 60 : cookie.getMaxAge();
            lifetime = Math.min(lifetime, 365 * 24 * 60 * 60);
            stored.put(new JSONObject()
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("until", System.currentTimeMillis() + lifetime * 1000L));
        }
        vault.save(new JSONObject().put("origin", origin).put("cookies", stored).toString());
    }

    /**
     * Copies the stream into memory and checks each chunk before writing it, so the result never
     * exceeds limit. With limit 10,000, after 8,192 bytes a chunk of 2,000 throws because only
     * 1,808 remain. An empty stream gives an empty array.
     */
    static byte[] read(InputStream source, int limit) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = source.read(buffer)) != -1) {
            if (count > limit - bytes.size()) {
                throw new IOException("Файл или ответ слишком большой");
            }
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
