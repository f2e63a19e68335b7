/*
 * Tests the home tab in MainActivity. The first test serves content items 1 to 5 from the test
 * backend, with item 2 removed, and compares each shown item with what the backend returns for its
 * id; the second runs without a backend, checking that each shortcut starts its screen and that
 * each content button toasts an empty message.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends AppHarness {

    @Test
    public void remoteContentFillsTheMarqueeDialogsAndLinks() throws Exception {
        startBackend();
        // Removing item 2 leaves the announcement empty, which is expected to toast below.
        setData("content.properties", "2", null);
        MainActivity activity = startApp();
        // The agreement is fetched last, so once it shows, every item has arrived.
        waitFor(() -> {
            // The click repeats on each poll until it produces a dialog.
            activity.findViewById(R.id.btn_user_agreement).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        assertEquals(printedContent("5"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(printedContent("1"), text(activity.findViewById(R.id.tv_marquee)));
        activity.findViewById(R.id.btn_announcement).performClick();
        assertEquals("暂无公告", ShadowToast.getTextOfLatestToast());
        // Item 3 is the group link and item 4 the website; each click should start an activity
        // whose data is that text.
        activity.findViewById(R.id.btn_qq_group).performClick();
        assertEquals(printedContent("3"), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btn_website).performClick();
        assertEquals(printedContent("4"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Fetches an item the same way the app does, so expectations follow whatever the data files
     * hold.
     */
    private String printedContent(String id) throws Exception {
        return call("content_api.php?id=" + id, null).getString("content");
    }

    @Test
    public void shortcutsStartTheirScreensAndEmptyItemsToast() {
        MainActivity activity = startApp();
        int[] buttons = {R.id.btn_account, R.id.btn_resolution, R.id.btn_device_id, R.id.btn_infinite_email,
                R.id.btn_source_merge, R.id.btn_crypto};
        Class<?>[] screens = {SecondActivity.class, ThirdActivity.class, FourthActivity.class,
                InfiniteEmailActivity.class, SourceMergeActivity.class, CryptoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Compared by class name, so each button must start exactly the screen at the same
            // index.
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        activity.findViewById(R.id.btn_sms_decode).performClick();
        assertEquals("功能开发中", ShadowToast.getTextOfLatestToast());
        // With no server, each content button toasts that its content is empty.
        int[] content = {R.id.btn_announcement, R.id.btn_qq_group, R.id.btn_website, R.id.btn_user_agreement};
        String[] toasts = {"暂无公告", "暂无群链接", "暂无官网链接", "暂无用户协议"};
        for (int i = 0; i < content.length; i++) {
            activity.findViewById(content[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }
}
