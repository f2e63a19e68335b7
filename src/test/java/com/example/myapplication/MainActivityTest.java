package com.example.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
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

    @Test
    public void tabsSwitchAndOnlyAQuickSecondBackPressLeaves() throws Exception {
        MainActivity activity = startApp();
        FragmentManager fm = activity.getSupportFragmentManager();
        activity.findViewById(R.id.tab_message).performClick();
        waitFor(() -> fm.findFragmentByTag("message").isVisible());
        assertTrue(fm.findFragmentByTag("message") instanceof MessageFragment);
        assertTrue(fm.findFragmentByTag("home").isHidden());
        assertEquals(0xFF4F6EF7, ((TextView) activity.findViewById(R.id.tab_message)).getCurrentTextColor());
        assertEquals(0xFF888888, ((TextView) activity.findViewById(R.id.tab_function)).getCurrentTextColor());
        activity.findViewById(R.id.tab_profile).performClick();
        waitFor(() -> fm.findFragmentByTag("profile").isVisible());
        assertTrue(fm.findFragmentByTag("message").isHidden());

        activity.onBackPressed();
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalUpdateDownloadsThePackageAndStartsTheInstaller() throws Exception {
        startBackend();
        setData("update.properties", "version", "1.3.0");
        MainActivity activity = startApp();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("版本：1.3.0"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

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
        assertArrayEquals(Files.readAllBytes(data.resolve("update.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void forcedUpdateShowsItsScreenWithOfficialSiteAndExit() throws Exception {
        startBackend();
        setData("update.properties", "version", "2.0");
        setData("update.properties", "forced", "true");
        setData("content.properties", "4", "https://site.example/download");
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
