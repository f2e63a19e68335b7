package com.example.myapplication;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app under Robolectric and, where a test asks, the backend stand-in on server.url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static final String SERVER = System.getProperty("server.url");
    BackendServer backend;
    Path data;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** The stand-in with a copy of its data files, offering no update unless a test sets one. */
    void startBackend() throws Exception {
        data = Files.createTempDirectory("backend");
        for (String name : new String[]{"content.properties", "update.properties", "register.properties", "accounts.txt", "update.apk"})
            Files.copy(Paths.get(System.getProperty("backend.data"), name), data.resolve(name));
        setData("update.properties", "version", "1.2.0");
        backend = new BackendServer(URI.create(SERVER).getPort(), data, new PrintStream(console, true, "UTF-8"));
        backend.start();
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    void setData(String file, String key, String value) throws Exception {
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(data.resolve(file))) { props.load(r); }
        if (value == null) props.remove(key); else props.setProperty(key, value);
        try (Writer w = Files.newBufferedWriter(data.resolve(file))) { props.store(w, null); }
    }

    /** What the stand-in last printed after "prefix ...: ", such as a captcha answer or mailed code. */
    String printed(String prefix) {
        String last = null;
        for (String line : console.toString(StandardCharsets.UTF_8).split("\n"))
            if (line.startsWith(prefix)) last = line.substring(line.lastIndexOf(' ') + 1).trim();
        assertTrue("nothing printed for " + prefix, last != null);
        return last;
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /** Waits, without running it, until a background thread has posted to the main looper. */
    static void waitQueued() {
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        assertTrue("nothing posted", !shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void waitToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a shown dialog that holds the view id, such as a captcha dialog's et_answer. */
    static AlertDialog waitDialogWith(int id) {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null);
        return dialog();
    }

    /** Answers the shown captcha dialog with what the stand-in printed, or with wrong. */
    void answerCaptcha(String wrong) {
        AlertDialog d = waitDialogWith(R.id.et_answer);
        type(d.findViewById(R.id.et_answer), wrong != null ? wrong : printed("captcha"));
        d.findViewById(R.id.btn_verify).performClick();
    }

    /** The launcher that startApp last started. */
    static ActivityController<MainActivity> app;

    static MainActivity startApp() {
        return startApp(R.id.tab_function);
    }

    /** Starts the launcher and waits until the view id shows, past the splash screen. */
    static MainActivity startApp(int id) {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        waitFor(() -> activity.findViewById(id) != null);
        return activity;
    }

    /** What the app last put on the clipboard. */
    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static void type(View editText, String text) {
        ((EditText) editText).setText(text);
    }

    static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    /** A POST or GET to the stand-in, as the app sends it. */
    static JSONObject call(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
        if (form != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) { os.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream is = conn.getInputStream()) { return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    /** Registers an account through the stand-in (e-mail registration off) and returns its login token. */
    String registerAndLogin(String username, String password) throws Exception {
        setData("register.properties", "enable_email_register", "false");
        String token = call("api.php?action=generate_token", null).getString("token");
        new URL(SERVER + "api.php?action=get_captcha&token=" + token).openStream().close();
        String id = console.toString(StandardCharsets.UTF_8).replaceAll("(?s).*captcha (\\w+):.*", "$1");
        call("user_api.php", "action=register_confirm&username=" + username + "&password=" + password
                + "&captcha_id=" + id + "&captcha_answer=" + printed("captcha"));
        setData("register.properties", "enable_email_register", "true");
        return call("user_api.php", "action=login&account=" + username + "&password=" + password).getString("token");
    }
}
