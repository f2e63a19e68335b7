/*
 * Tests SecondActivity, which fetches an account and password behind an image captcha, against a
 * backend started for each test. openWithLogin registers alice, creates the 小号获取 category on the
 * backend, stores the token in user_prefs, starts the activity and waits for its init toast.
 * history lists what the backend holds in that category, so tests can check what the screen saved.
 * The tests cover refusal without a token, wrong and right captcha answers with the cooldown and
 * copy prompt, a captcha reply arriving after the screen is gone, and the history dialog's copy
 * and delete.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;

import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SecondActivityTest extends AppHarness {

    private String token;
    private ActivityController<SecondActivity> controller;

    private SecondActivity openWithLogin() throws Exception {
        startBackend();
        token = registerAndLogin("alice", "secret1");
        // The category is created up front, so the screen's saves and the history listing find it
        // on the backend.
        call("user_data_api.php?action=create_category", "token=" + token + "&category_name=" + URLEncoder.encode("小号获取", "UTF-8"));
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
        // setup runs create, start and resume before the init toast is awaited.
        controller = Robolectric.buildActivity(SecondActivity.class).setup();
        SecondActivity activity = controller.get();
        waitToast("初始化成功");
        return activity;
    }

    /**
     * Page 1 with a page size of 100 holds every item these tests add.
     */
    private JSONArray history() throws Exception {
        return call("user_data_api.php?action=list_items&token=" + token + "&category_name="
                + URLEncoder.encode("小号获取", "UTF-8") + "&page=1&page_size=100", null).getJSONArray("items");
    }

    @Test
    public void refusesWithoutALoginToken() {
        // Only create is run, with no token stored. The activity is expected to finish itself at
        // once with the login-required toast.
        SecondActivity activity = Robolectric.buildActivity(SecondActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("该功能需要登录账号后使用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captchaAnswerFillsTheAccountStartsTheCooldownAndSavesIt() throws Exception {
        SecondActivity activity = openWithLogin();
        activity.findViewById(R.id.btn_copy_all).performClick();
        assertEquals("请先获取账号", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_get_account).performClick();
        assertEquals("请输入图中的四位数字", text(waitDialogWith(R.id.et_answer).findViewById(R.id.tv_captcha_hint)));
        // A wrong answer toasts an error and leaves the account field empty.
        answerCaptcha("wrong");
        waitToast("验证码错误");
        assertEquals("", text(activity.findViewById(R.id.et_account)));

        activity.findViewById(R.id.btn_get_account).performClick();
        answerCaptcha(null);
        // The right answer shows a ProgressDialog while the account is fetched.
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        waitFor(() -> !text(activity.findViewById(R.id.et_account)).isEmpty());
        assertEquals("test_user01", text(activity.findViewById(R.id.et_account)));
        assertEquals("Pa55word01", text(activity.findViewById(R.id.et_password)));
        // The cooldown starts at 60. Idling the main looper for one second of its clock ticks it
        // to 59.
        assertEquals("⏱️ 冷却剩余 60 秒", text(activity.findViewById(R.id.tv_countdown)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("⏱️ 冷却剩余 59 秒", text(activity.findViewById(R.id.tv_countdown)));
        activity.findViewById(R.id.btn_get_account).performClick();
        // A click during the cooldown is refused. The pattern accepts 50 to 59 seconds left.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("请等待 5\\d 秒后再试"));

        // After the fetch, the latest dialog asks whether to copy. Its positive button copies
        // account and password joined by ----.
        AlertDialog prompt = dialog();
        assertEquals("是否自动复制账号信息？", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("test_user01----Pa55word01", clipboard());
        activity.findViewById(R.id.btn_copy_password).performClick();
        assertEquals("Pa55word01", clipboard());
        // The account is saved on the backend separately from the display, so the test polls until
        // exactly one item is listed.
        waitFor(() -> {
            try { return history().length() == 1; } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertEquals("test_user01----Pa55word01", history().getJSONObject(0).getString("content"));

        activity.findViewById(R.id.btn_tutorial).performClick();
        assertEquals("使用教程", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void captchaArrivingAfterTheScreenIsGoneShowsNoDialog() throws Exception {
        SecondActivity activity = openWithLogin();
        waitFor(() -> ShadowToast.shownToastCount() == 2); // the initialisations of create and resume
        activity.findViewById(R.id.btn_get_account).performClick();
        // The test waits until the captcha reply is queued, then destroys the activity before
        // running it. No dialog holding et_answer may appear afterwards.
        waitQueued();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog().findViewById(R.id.et_answer));
    }

    /**
     * Requiring a dialog other than previous tells the list reopened after a delete apart from the
     * old one.
     */
    private static AlertDialog waitHistory(AlertDialog previous) {
        waitFor(() -> dialog() != previous && "小号历史记录".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        return dialog();
    }

    @Test
    public void historyListsCopiesAndDeletesItems() throws Exception {
        SecondActivity activity = openWithLogin();
        // The two items go straight to the backend before the history is opened.
        for (String content : new String[]{"first----1", "second----2"})
            call("user_data_api.php?action=add_item", "token=" + token + "&category_name="
                    + URLEncoder.encode("小号获取", "UTF-8") + "&content=" + content);
        activity.findViewById(R.id.btn_history).performClick();
        AlertDialog list = waitHistory(null);
        LinearLayout rows = (LinearLayout) shadowOf(dialog()).getView();
        assertEquals(2, rows.getChildCount());
        // Each row holds the text at child 0, a copy button at child 1 and a delete button at
        // child 2.
        LinearLayout first = (LinearLayout) rows.getChildAt(0);
        assertEquals("first----1", text(first.getChildAt(0)));
        first.getChildAt(1).performClick();
        assertEquals("first----1", clipboard());

        // After the delete, a fresh history dialog is expected, holding only the remaining item.
        first.getChildAt(2).performClick();
        waitToast("已删除");
        LinearLayout left = (LinearLayout) shadowOf(waitHistory(list)).getView();
        assertEquals(1, left.getChildCount());
        assertEquals("second----2", text(((LinearLayout) left.getChildAt(0)).getChildAt(0)));
        // The backend also keeps exactly one item.
        assertEquals(1, history().length());
    }
}
