package ai.flux.up;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ChatServer;

/** Each job of shared/DESIGN.md driven as a person would, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Path data;
    private ChatServer server;
    private ChatServer updateHost;
    private int port;
    private ActivityController<MainActivity> activity;

    @Before
    public void start() throws Exception {
        data = Files.createTempDirectory("data");
        write("notices.json", new String(Files.readAllBytes(Path.of("stubs/data/notices.json")), StandardCharsets.UTF_8));
        port = ApiTest.freePort();
        server = ChatServer.start(port, data);
    }

    @After
    public void stop() {
        server.stop();
        if (updateHost != null) updateHost.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(data.resolve(name).getParent());
        Files.write(data.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void restart() {
        activity.pause().stop().destroy();
        open();
    }

    private View find(String text) {
        return Screen.find(activity.get().getWindow().getDecorView(), text);
    }

    private void waitText(String text) throws Exception {
        Screen.waitFor(() -> find(text) != null);
    }

    private void click(String text) throws Exception {
        waitText(text);
        find(text).performClick();
    }

    private void type(String label, String text) throws Exception {
        waitText(label);
        ((EditText) find(label)).setText(text);
    }

    private void signIn(String password) throws Exception {
        signIn("localhost:" + port, password);
    }

    private void signIn(String server, String password) throws Exception {
        type("Адрес сервера", server);
        type("Логин", "anna");
        type("Пароль", password);
        click("Войти");
    }

    private void signedIn() throws Exception {
        open();
        signIn("secret");
        waitText("Отправить");
    }

    private void send(String text) throws Exception {
        type("Сообщение", text);
        click("Отправить");
        Screen.waitFor(() -> find("Остановить ожидание") == null && find(text) != null);
    }

    private void profile(int item) {
        find("Профиль").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private List<View> all(Class<?> type) {
        List<View> out = new ArrayList<>();
        for (View view : Screen.views(activity.get().getWindow().getDecorView(), new ArrayList<>())) {
            if (type.isInstance(view)) out.add(view);
        }
        return out;
    }

    /** Lets workers answer and the main looper run, for checks that something did not happen. */
    private static void settle() throws Exception {
        Thread.sleep(1500);
        Screen.waitFor(() -> true);
    }

    @Test
    public void job1StartShowsSignInOrTheChat() throws Exception {
        open();
        assertNotNull(find("Войти"));
        assertNotNull(find("Адрес сервера"));
        assertEquals(R.style.FluxThemeLight, (int) shadowOf(activity.get()).callGetThemeResId());
        signIn("secret");
        waitText("Новый диалог");
        RuntimeEnvironment.setQualifiers("+night");
        restart();
        assertEquals(R.style.FluxTheme, (int) shadowOf(activity.get()).callGetThemeResId());
        waitText("Новый диалог");
        assertNull(find("Войти"));
    }

    @Test
    public void job2SignInIsKeptAcrossStarts() throws Exception {
        open();
        click("Войти");
        waitText("Заполните адрес сервера, логин и пароль");
        signIn("http://localhost", "secret");
        waitText("Некорректный адрес сервера");
        signIn("secret");
        waitText("Отправить");
        restart();
        waitText("Отправить");
        profile(5);
        signIn("wrong");
        waitText("401");
        assertNotNull(find("Войти"));
    }

    @Test
    public void job3LostSessionAndSignOutReturnToSignIn() throws Exception {
        signedIn();
        server.stop();
        server = ChatServer.start(port, data);
        click("Новый чат");
        waitText("Сессия завершилась. Войдите снова.");
        signIn("secret");
        waitText("Отправить");
        profile(5);
        waitText("Войти");
        assertEquals("", ((EditText) find("Логин")).getText().toString());
        restart();
        assertNotNull(find("Войти"));
    }

    @Test
    public void job4RepliesShowProseAndCodeAndOlderPages() throws Exception {
        signedIn();
        send("**первое** сообщение");
        waitText("Слов в сообщении: 2");
        click("Режим кода выключен");
        send("int x = 1;");
        boolean monospace = false;
        for (View view : all(TextView.class)) {
            monospace |= ((TextView) view).getText().toString().equals("int x = 1;")
                    && ((TextView) view).getTypeface() == Typeface.MONOSPACE;
        }
        assertTrue(monospace);
        click("Копировать код");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("int x = 1;", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Api api = new Api(app, "localhost:" + port);
        for (int i = 0; i < 11; i++) {
            api.request("/api/chats/1/messages?view=compact", new JSONObject().put("text", "ещё " + i));
        }
        restart();
        waitText("ещё 10");
        assertNull(find("первое сообщение"));
        click("Показать раньше");
        waitText("первое сообщение");
        assertNull(find("Показать раньше"));
    }

    @Test
    public void job5ChatsAreMadeSelectedAndPinned() throws Exception {
        signedIn();
        send("первый");
        click("Новый чат");
        Screen.waitFor(() -> find("первый") == null);
        send("второй");
        click("Список чатов");
        find("второй").performLongClick();
        restart();
        click("Список чатов");
        String screen = Screen.texts(activity.get().getWindow().getDecorView());
        assertTrue(screen, screen.indexOf("★ второй") < screen.indexOf("первый"));
        click("первый");
        waitText("│  первый");
        assertNull(find("второй"));
    }

    @Test
    public void job6DraftsModeAndCancel() throws Exception {
        signedIn();
        type("Сообщение", "черновик");
        restart();
        waitText("черновик");
        click("Отправить");
        waitText("│  черновик");
        waitText("Сообщение");
        click("Режим кода выключен");
        restart();
        send("кодом");
        assertNotNull(find("Копировать код"));
        synchronized (server) { // the stand-in answers under this lock, so the reply waits here
            type("Сообщение", "подожди");
            click("Отправить");
            find("Остановить ожидание").performClick();
            waitText("Ожидание остановлено");
        }
        assertNull(find("Остановить ожидание"));
        restart();
        assertNull(find("Остановить ожидание"));
    }

    @Test
    public void job7ImageRepliesShowTheImage() throws Exception {
        signedIn();
        send("/image закат");
        Screen.waitFor(() -> !all(ImageView.class).isEmpty()
                && ((ImageView) all(ImageView.class).get(0)).getDrawable() != null);
    }

    @Test
    public void job8PurchaseSendsItsTextAndGetsAnInvoice() throws Exception {
        signedIn();
        profile(0);
        waitText("/start buy_pro_1");
        waitText("не оплачен");
        profile(3);
        waitText("/start buy_limits_gpt6_100");
    }

    private Set<String> devices() {
        return server.accounts.get("anna").devices;
    }

    @Test
    public void job9NoticesOnRegisterAndOffRemove() throws Exception {
        signedIn();
        profile(4);
        Screen.waitFor(() -> app.getSharedPreferences("notices", 0).contains("token"));
        assertEquals(1, devices().size());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(NoticeJob.JOB));
        assertEquals("https://localhost:" + port, app.getSharedPreferences("notices", 0).getString("origin", ""));
        profile(4);
        Screen.waitFor(devices()::isEmpty);
        assertNull(jobs.getPendingJob(NoticeJob.JOB));
    }

    private void noticesOn(boolean granted) throws Exception {
        new Api(app, "localhost:" + port).request("/api/auth/login", new JSONObject().put("login", "anna").put("password", "secret"));
        app.getSharedPreferences("notices", 0).edit().putBoolean("enabled", true).putString("origin", "https://localhost:" + port).commit();
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private List<Notification> poll() throws Exception {
        NoticeJob job = Robolectric.setupService(NoticeJob.class);
        job.onStartJob(null);
        Screen.waitFor(() -> shadowOf(job).getIsJobFinished());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void job10PollingShowsUnreadNoticesOnce() throws Exception {
        noticesOn(false);
        assertEquals(0, poll().size());
        noticesOn(true);
        String notices = new String(Files.readAllBytes(data.resolve("notices.json")), StandardCharsets.UTF_8);
        write("notices.json", notices.replace("\"push\":true", "\"push\":false"));
        assertEquals(0, poll().size());
        write("notices.json", notices);
        List<Notification> shown = poll();
        assertEquals(2, shown.size());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, poll().size());
    }

    @Test
    public void job11PushShowsANoticeOnceAndRegistersTokens() throws Exception {
        noticesOn(true);
        assertEquals(2, poll().size());
        NoticePushService service = Robolectric.setupService(NoticePushService.class);
        Bundle pushed = new Bundle();
        pushed.putString("notice_id", "n1");
        pushed.putString("gcm.notification.title", "Добро пожаловать");
        service.onMessageReceived(new RemoteMessage(pushed));
        Bundle untitled = new Bundle();
        untitled.putString("google.message_id", "m2");
        service.onMessageReceived(new RemoteMessage(untitled));
        pushed.putString("notice_id", "n4");
        service.onMessageReceived(new RemoteMessage(pushed));
        assertEquals(3, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        app.getSharedPreferences("notices", 0).edit().putBoolean("enabled", false).commit();
        service.onNewToken("off-token");
        app.getSharedPreferences("notices", 0).edit().putBoolean("enabled", true).commit();
        service.onNewToken("on-token");
        Screen.waitFor(() -> devices().contains("on-token"));
        assertFalse(devices().contains("off-token"));
    }

    private void release(String version, boolean critical) throws Exception {
        write("releases/manifest.json", "{\"android\":{\"version\":\"" + version + "\",\"url\":\"/releases/FluxAI-"
                + version + "-Native-Universal-preview.apk\",\"critical\":" + critical + "}}");
    }

    @Test
    public void job12UpdatesAreOfferedHiddenAndEnforced() throws Exception {
        updateHost = ChatServer.start(443, data);
        release("3.0.0", false);
        open();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        write("releases/manifest.json", "{\"android\":");
        restart();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        release("3.2.0", false);
        restart();
        Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Flux AI · 3.2.0", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowAlertDialog.reset();
        restart();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        release("3.3.0", true);
        restart();
        waitText("Требуется обновление");
        updateHost.stop();
        updateHost = null;
        restart();
        assertNotNull(find("Требуется обновление"));
    }
}
