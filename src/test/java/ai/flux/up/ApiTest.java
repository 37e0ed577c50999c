package ai.flux.up;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.function.ThrowingRunnable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ChatServer server;
    private int port;
    private String origin;

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void start() throws Exception {
        port = freePort();
        origin = "localhost:" + port;
        server = ChatServer.start(port, Path.of("stubs/data"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private Api signedIn() throws Exception {
        Api api = new Api(context, origin);
        api.request("/api/auth/login", new JSONObject().put("login", "anna").put("password", "secret"));
        return api;
    }

    private static String failure(ThrowingRunnable action) {
        return assertThrows(Exception.class, action).getMessage();
    }

    @Test
    public void sessionIsRestoredForTheSameOriginOnly() throws Exception {
        assertTrue(signedIn().hasSession());
        Api again = new Api(context, "https://LOCALHOST:" + port + "/chat");
        assertTrue(again.hasSession());
        assertEquals("1", again.request(ConversationHistory.CHATS, null).getString("active_chat_id"));
        assertFalse(new Api(context, "localhost:" + (port + 1)).hasSession());
    }

    @Test
    public void wrongPasswordAndLostSessionGiveTheirTexts() throws Exception {
        signedIn().clear();
        Api.HttpError wrong = assertThrows(Api.HttpError.class, () -> new Api(context, origin).request("/api/auth/login",
                new JSONObject().put("login", "anna").put("password", "other")));
        // The JDK's HttpURLConnection, the host's, drops a 401 body on a streamed POST, so only the status is sure.
        assertEquals(401, wrong.status);
        Api api = signedIn();
        server.stop();
        server = ChatServer.start(port, Path.of("stubs/data"));
        assertEquals("Сессия завершилась. Войдите снова.", failure(() -> api.request(ConversationHistory.CHATS, null)));
        assertFalse(api.hasSession());
        assertFalse(new Api(context, origin).hasSession());
    }

    @Test
    public void routesOutsideTheApiAreRefused() throws Exception {
        Api api = signedIn();
        assertEquals("Некорректный маршрут", failure(() -> api.request("/releases/manifest.json", null)));
        assertEquals("Некорректный маршрут", failure(() -> api.request("/api/../releases/manifest.json", null)));
        assertEquals("Изображение недоступно", failure(() -> api.chatImage("/api/notices")));
    }

    @Test
    public void imageReplyIsFetchedAsPng() throws Exception {
        Api api = signedIn();
        JSONObject payload = api.request("/api/chats/1/messages?view=compact",
                new JSONObject().put("text", "/image закат").put("mode", "chat"));
        String image = ConversationHistory.read(payload).messages.getJSONObject(1).getString("image");
        byte[] png = api.chatImage(image);
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }

    @Test
    public void cancelledCallStopsItsRequest() throws Exception {
        Api api = signedIn();
        Api.Call call = new Api.Call();
        call.start();
        call.cancel();
        try {
            assertEquals("Ожидание остановлено", failure(() -> api.request("/api/chats/1/messages?view=compact",
                    new JSONObject().put("text", "привет").put("mode", "chat"))));
        } finally {
            call.finish();
        }
        assertEquals(0, ConversationHistory.read(api.request(ConversationHistory.CHATS, null)).messages.length());
    }

    @Test
    public void olderPagesCompleteTheHistory() throws Exception {
        Api api = signedIn();
        JSONObject payload = null;
        for (int i = 1; i <= 15; i++) {
            payload = api.request("/api/chats/1/messages?view=compact", new JSONObject().put("text", "сообщение " + i));
        }
        ConversationHistory history = ConversationHistory.read(payload);
        assertEquals(24, history.messages.length());
        history = history.prepend(api.request(history.olderRoute(), null));
        assertEquals(30, history.messages.length());
        assertEquals("сообщение 1", history.messages.getJSONObject(0).getString("text"));
        assertNull(history.olderRoute());
    }
}
