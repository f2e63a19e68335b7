/*
 * Tests the launcher screen: the failure toast and three tabs without a server, tab switching and
 * the double back press, and the optional and forced update flows against the test backend. One
 * test binds the server port itself and answers requests by hand, holding the update check open so
 * it can end after the activity is destroyed or after its state is saved.
 */
package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHarness {

    @Test
    public void startWithoutServerToastsThenShowsTheThreeTabs() {
        MainActivity activity = startApp();
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        assertEquals("功能", text(activity.findViewById(R.id.tab_function)));
        assertEquals("消息", text(activity.findViewById(R.id.tab_message)));
        assertEquals("我的", text(activity.findViewById(R.id.tab_profile)));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isVisible());
    }

    /** Answers the request on the socket with a server error. */
    private static void failRequest(Socket socket) throws Exception {
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Reads header lines up to the blank line that ends them, so the reply is sent only after
        // the whole request has arrived.
        while (!request.readLine().isEmpty()) { }
        // An empty 500 reply with Connection: close, so the client sees an error and the
        // connection ends.
        socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
        socket.close();
    }

    /** Fails the website link request and returns the update check's connection, not yet answered. */
    private static Socket heldUpdateCheck(ServerSocket server) throws Exception {
        // Relies on the app opening the website link request first and the update check second.
        failRequest(server.accept());
        return server.accept();
    }

    @Test
    public void updateCheckEndingInTheBackgroundOrAfterTheScreenIsGoneDoesNotCrash() throws Exception {
        // The test plays the server on the configured port; no backend is started here, and the
        // socket closes when the block ends.
        try (ServerSocket server = new ServerSocket(URI.create(SERVER).getPort())) {
            ActivityController<MainActivity> gone = Robolectric.buildActivity(MainActivity.class).setup();
            Socket check = heldUpdateCheck(server);
            // Destroyed while the update check is still unanswered.
            gone.pause().stop().destroy();
            failRequest(check);
            // waitQueued confirms the failed check posted its result; running it must show no
            // toast and not throw.
            waitQueued();
            shadowOf(Looper.getMainLooper()).idle();
            // Zero toasts also covers the failed website request.
            assertEquals(0, ShadowToast.shownToastCount());

            ActivityController<MainActivity> background = Robolectric.buildActivity(MainActivity.class).setup();
            check = heldUpdateCheck(server);
            // Stopped with its state saved, as when the app is sent to the background before the
            // failure arrives.
            background.pause().stop().saveInstanceState(new Bundle());
            failRequest(check);
            // The failure toast is still expected in the background, and the home tab must be
            // visible once the activity comes back.
            waitToast("网络连接失败，请检查网络");
            background.restart().resume();
            assertTrue(background.get().getSupportFragmentManager().findFragmentByTag("home").isVisible());
        }
    }

    @Test
    public void tabsSwitchAndOnlyAQuickSecondBackPressLeaves() throws Exception {
        MainActivity activity = startApp();
        FragmentManager fm = activity.getSupportFragmentManager();
        activity.findViewById(R.id.tab_message).performClick();
        waitFor(() -> fm.findFragmentByTag("message").isVisible());
        assertTrue(fm.findFragmentByTag("message") instanceof MessageFragment);
        assertTrue(fm.findFragmentByTag("home").isHidden());
        // The clicked tab's text takes one color and the other tabs another; both values are
        // opaque ARGB.
        assertEquals(0xFF4F6EF7, ((TextView) activity.findViewById(R.id.tab_message)).getCurrentTextColor());
        assertEquals(0xFF888888, ((TextView) activity.findViewById(R.id.tab_function)).getCurrentTextColor());
        activity.findViewById(R.id.tab_profile).performClick();
        waitFor(() -> fm.findFragmentByTag("profile").isVisible());
        assertTrue(fm.findFragmentByTag("message").isHidden());

        activity.onBackPressed();
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
        // After 2100 ms the next press is expected to count as a new first press, so it does not
        // finish; the press right after it does.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalUpdateDownloadsThePackageAndStartsTheInstaller() throws Exception {
        startBackend();
        // Above the 1.2.0 that startBackend sets, so an optional update is offered.
        setData("update.properties", "version", "1.3.0");
        MainActivity activity = startApp();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("版本：1.3.0"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // String.valueOf turns a missing title into the text null instead of throwing while the
        // download runs.
        waitFor(() -> "下载完成".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.example.myapplication.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("update.apk", install.getData().getLastPathSegment());
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        // The saved package must match the backend's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(data.resolve("update.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void forcedUpdateShowsItsScreenWithOfficialSiteAndExit() throws Exception {
        startBackend();
        setData("update.properties", "version", "2.0");
        setData("update.properties", "forced", "true");
        // Item 4 is the site link the forced-update screen opens.
        setData("content.properties", "4", "https://site.example/download");
        // A forced update replaces the tab bar, so startApp waits for the update screen's version
        // text instead.
        MainActivity activity = startApp(R.id.tv_update_version);
        assertEquals("版本：2.0", text(activity.findViewById(R.id.tv_update_version)));
        assertEquals("1. 新增加密解密工具\n2. 修复已知问题", text(activity.findViewById(R.id.tv_update_content)));
        activity.findViewById(R.id.btn_official_site).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://site.example/download", site.getDataString());
        activity.findViewById(R.id.btn_exit_app).performClick();
        assertTrue(activity.isFinishing());
    }
}
