/*
 * Drives the launcher's profile tab under Robolectric against a backend started on server.url,
 * covering login, logout, stored sessions, registration, password reset, profile edits, daily
 * sign-in and avatar upload. Most tests seed an account straight on the backend with
 * registerAndLogin, then open the tab through openProfile and click the app's own views. Replies
 * come back on background threads, so the tests wait on view visibility, toasts or backend answers
 * rather than checking right after a click. Two pieces of state tie the app to the test: the token
 * in the user_prefs preferences and the account.dat file in the app's files dir. The tests read,
 * write or remove these to steer which view the profile shows.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProfileFragmentTest extends AppHarness {

    /**
     * The same preferences file and key the app keeps its login token in. Writing it before
     * openProfile makes the tab start logged in. Removing it leaves the app to fall back on
     * account.dat or on the guest view.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    /**
     * The first test expects this file to exist after a login and to be gone after logout. The
     * second test expects it alone to log the user in again.
     */
    private final File accountFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "account.dat");

    /**
     * Starts a fresh launcher on the function tab and switches to the profile tab. The caller
     * still has to wait for guest_view or user_view, because which one shows may depend on a
     * network reply.
     */
    private static MainActivity openProfile() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.tab_profile).performClick();
        return activity;
    }

    /**
     * Searches the whole window of the activity, so views from every part of its layout are found.
     */
    private static void waitShown(Activity activity, int id) {
        waitShown(activity.getWindow().getDecorView(), id);
    }

    /**
     * waitFor idles the main looper between polls, so replies posted from background threads are
     * applied. The id must exist under root, or getVisibility throws.
     */
    private static void waitShown(View root, int id) {
        waitFor(() -> root.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** Registered, logged in with the token in user_prefs, profile shown. */
    private MainActivity loggedIn(String username) throws Exception {
        // startBackend has to run first, because registerAndLogin calls the backend and reads the
        // captcha it prints to its console.
        startBackend();
        // commit writes synchronously, so the token is in place before the launcher reads it.
        prefs.edit().putString("token", registerAndLogin(username, "secret1")).commit();
        MainActivity activity = openProfile();
        waitShown(activity, R.id.user_view);
        return activity;
    }

    /**
     * A switchId of 0 leaves the dialog on its login page. Otherwise the same dialog is turned to
     * that page, such as switch_register or switch_forgot. The latest dialog is returned as the
     * auth dialog.
     */
    private static AlertDialog openAuth(Activity activity, int switchId) {
        activity.findViewById(R.id.btn_show_login).performClick();
        if (switchId != 0) dialog().findViewById(switchId).performClick();
        return dialog();
    }

    /**
     * Only clicks. The outcome arrives later, so callers wait for tv_error, user_view or a toast.
     */
    private static void login(AlertDialog auth, String account, String password) {
        type(auth.findViewById(R.id.et_account), account);
        type(auth.findViewById(R.id.et_password), password);
        auth.findViewById(R.id.btn_do_login).performClick();
    }

    /** Clicks the button, answers the captcha it asks for and waits for the toast. */
    private void passCaptcha(View button, String toast) {
        // The button first opens a captcha dialog. answerCaptcha waits for it and types the answer
        // the backend printed.
        button.performClick();
        answerCaptcha(null);
        waitToast(toast);
    }

    /** The 修改 link of the profile modal's row with the label. */
    private static View editLink(Activity activity, String label) {
        // Each call reopens the profile modal, so the dialog searched is always a fresh one.
        activity.findViewById(R.id.btn_profile_settings).performClick();
        // The modal's content view is expected to be a LinearLayout of rows. Children that are not
        // LinearLayouts are skipped. In each row, child 0 holds the label and child 2 is taken as
        // the edit link.
        LinearLayout rows = (LinearLayout) shadowOf(dialog()).getView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof LinearLayout && text(((LinearLayout) row).getChildAt(0)).equals(label))
                return ((LinearLayout) row).getChildAt(2);
        }
        // No row carries the label, so the test fails with the label as its message.
        throw new AssertionError(label);
    }

    /** What the stand-in tells of the account after logging in with these credentials. */
    private static String userInfo(String account, String password) throws Exception {
        // Logs in directly rather than through the app. If the credentials no longer work, the
        // reply has no token and getString throws, failing the test here.
        String token = call("user_api.php", "action=login&account=" + account + "&password=" + password).getString("token");
        // Returns the whole JSON reply as text, so callers check fields with contains on the
        // serialised form, such as "username":"carol".
        return call("user_api.php?action=get_user_info&token=" + token, null).toString();
    }

    @Test
    public void loginShowsTheUserCreatesItsCategoriesAndLogoutClearsIt() throws Exception {
        startBackend();
        // The account exists on the backend, but no token is stored for the app, so the profile
        // opens as guest.
        registerAndLogin("alice", "secret1");
        MainActivity activity = openProfile();
        waitShown(activity, R.id.guest_view);
        AlertDialog auth = openAuth(activity, 0);
        // A wrong password keeps the dialog open and fills tv_error.
        login(auth, "alice", "wrong1");
        waitShown(auth.getWindow().getDecorView(), R.id.tv_error);
        assertEquals("账号或密码错误", text(auth.findViewById(R.id.tv_error)));

        // The same dialog is reused for the right password. Success is expected to close it, show
        // user_view, and store both the token and account.dat.
        login(auth, "alice", "secret1");
        waitShown(activity, R.id.user_view);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isShowing());
        assertEquals("alice", text(activity.findViewById(R.id.tv_username)));
        // alice is the only account registered on this test's data copy, and the expected ID is
        // 10001.
        assertEquals("ID: 10001", text(activity.findViewById(R.id.tv_user_id)));
        assertEquals("0", text(activity.findViewById(R.id.tv_points)));
        String token = prefs.getString("token", "");
        assertTrue(accountFile.exists());
        // Polls the backend until add_item answers code 200 for each category. This shows that the
        // app created both categories after the login.
        for (String category : new String[]{"小号获取", "无线邮箱"}) {
            String add = "token=" + token + "&category_name=" + URLEncoder.encode(category, "UTF-8") + "&content=x";
            waitFor(() -> {
                try { return call("user_data_api.php?action=add_item", add).getInt("code") == 200; } catch (Exception e) { throw new RuntimeException(e); }
            });
        }

        // The click copies only the number, without the "ID: " prefix shown in the view.
        activity.findViewById(R.id.tv_user_id).performClick();
        assertEquals("10001", clipboard());
        assertEquals("用户ID已复制", ShadowToast.getTextOfLatestToast());
        // Buttons and expected toasts are paired by index. No wait comes before each check, so
        // each toast must appear within the click.
        int[] buttons = {R.id.btn_my_products, R.id.btn_orders, R.id.btn_my_forum, R.id.btn_bought};
        String[] toasts = {"我的商品", "订单列表", "我的论坛", "我买到的"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }

        // Logout is checked without waiting. The views, the token and account.dat must all change
        // within the click.
        activity.findViewById(R.id.btn_logout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guest_view).getVisibility());
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("token"));
        assertFalse(accountFile.exists());
    }

    @Test
    public void theAccountFileLogsInAgainAndAnExpiredTokenLogsOut() throws Exception {
        startBackend();
        registerAndLogin("bob", "secret1");
        MainActivity first = openProfile();
        waitShown(first, R.id.guest_view);
        // Logging in through the dialog writes account.dat as well as the token.
        login(openAuth(first, 0), "bob", "secret1");
        waitShown(first, R.id.user_view);

        // Only the token is removed and account.dat stays. A new launcher is then expected to log
        // in again from the file and store a fresh, non-empty token.
        prefs.edit().remove("token").commit();
        MainActivity second = openProfile();
        waitShown(second, R.id.user_view);
        assertEquals("bob", text(second.findViewById(R.id.tv_username)));
        assertFalse(prefs.getString("token", "").isEmpty());

        // A token the backend rejects. The profile should toast that the login expired, show the
        // guest view and drop the token.
        prefs.edit().putString("token", "expired").commit();
        MainActivity third = openProfile();
        waitToast("登录已过期，请重新登录");
        assertEquals(View.VISIBLE, third.findViewById(R.id.guest_view).getVisibility());
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void loginWithTheServerDownShowsANetworkError() {
        // startBackend is not called, so nothing answers on server.url and the login request
        // fails.
        AlertDialog auth = openAuth(openProfile(), 0);
        login(auth, "alice", "secret1");
        waitShown(auth.getWindow().getDecorView(), R.id.tv_error);
        assertEquals("网络错误", text(auth.findViewById(R.id.tv_error)));
    }

    @Test
    public void registerSendsTheMailCodeBehindCaptchasAndTheSettingDropsIt() throws Exception {
        startBackend();
        MainActivity activity = openProfile();
        AlertDialog register = openAuth(activity, R.id.switch_register);
        // With the data files as copied, email registration is on and the email section shows.
        assertEquals(View.VISIBLE, register.findViewById(R.id.email_section).getVisibility());
        type(register.findViewById(R.id.et_username), "carol");
        type(register.findViewById(R.id.et_password), "secret1");
        // A four-digit QQ number fails the format check at once, before any captcha is asked.
        type(register.findViewById(R.id.et_qq), "1234");
        register.findViewById(R.id.btn_send_code).performClick();
        assertEquals("QQ号格式错误", text(register.findViewById(R.id.tv_error)));
        type(register.findViewById(R.id.et_qq), "123456");
        passCaptcha(register.findViewById(R.id.btn_send_code), "验证码已发送至QQ邮箱");
        type(register.findViewById(R.id.et_code), printed("mail to 123456@qq.com"));
        // After registering, the dialog is expected back on its login page. The new account can
        // log in with the QQ mail address.
        passCaptcha(register.findViewById(R.id.btn_do_register), "注册成功，请登录");
        assertTrue(dialog().findViewById(R.id.btn_do_login) != null);
        assertTrue(userInfo("123456@qq.com", "secret1").contains("\"username\":\"carol\""));

        // Turning email registration off in the data file makes later register dialogs hide the
        // email section.
        setData("register.properties", "enable_email_register", "false");
        ShadowToast.reset(); // the second registration's toast must be its own
        MainActivity again = openProfile();
        // Each poll opens a new register dialog. Polling stops once one shows email_section as
        // GONE.
        waitFor(() -> openAuth(again, R.id.switch_register).findViewById(R.id.email_section).getVisibility() == View.GONE);
        // The latest dialog is the one that met the condition.
        register = dialog();
        type(register.findViewById(R.id.et_username), "dan");
        type(register.findViewById(R.id.et_password), "secret2");
        passCaptcha(register.findViewById(R.id.btn_do_register), "注册成功，请登录");
        // An account registered without email stores an empty email.
        assertTrue(userInfo("dan", "secret2").contains("\"email\":\"\""));
    }

    @Test
    public void forgotPasswordResetsWithTheAccountsResetCode() throws Exception {
        startBackend();
        registerAndLogin("erin", "secret1");
        AlertDialog forgot = openAuth(openProfile(), R.id.switch_forgot);
        type(forgot.findViewById(R.id.et_username), "erin");
        type(forgot.findViewById(R.id.et_new_password), "newpass1");
        // The reset code for erin is read from the backend console before the app is used.
        String code = printed("reset code for erin");
        // Picks a wrong code that surely differs from the real one: 000000, or 111111 when the
        // real code is 000000.
        type(forgot.findViewById(R.id.et_code), code.equals("000000") ? "111111" : "000000");
        forgot.findViewById(R.id.btn_do_reset).performClick();
        waitShown(forgot.getWindow().getDecorView(), R.id.tv_error);
        assertEquals("账号或重置码错误", text(forgot.findViewById(R.id.tv_error)));
        type(forgot.findViewById(R.id.et_code), code);
        forgot.findViewById(R.id.btn_do_reset).performClick();
        waitToast("密码重置成功，请登录");
        // A successful reset is expected to put the dialog back on its login page, and the new
        // password is then checked on the backend.
        assertTrue(dialog().findViewById(R.id.btn_do_login) != null);
        assertTrue(userInfo("erin", "newpass1").contains("\"username\":\"erin\""));
    }

    @Test
    public void profileModalChangesUsernameBindsEmailAndChangesPassword() throws Exception {
        MainActivity activity = loggedIn("frank");
        editLink(activity, "用户名").performClick();
        AlertDialog rename = dialog();
        // The rename dialog's content view is the EditText itself. "x" has one letter, below the 2
        // to 8 range.
        type(shadowOf(rename).getView(), "x");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A single idle is enough here, so the refusal toast is expected without any backend round
        // trip.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户名须2-8位", ShadowToast.getTextOfLatestToast());
        editLink(activity, "用户名").performClick();
        type(shadowOf(dialog()).getView(), "grace");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename goes through the backend. The test waits until tv_username shows the new
        // name.
        waitFor(() -> text(activity.findViewById(R.id.tv_username)).equals("grace"));
        assertTrue(ShadowToast.showedToast("用户名修改成功"));

        // Binding an email passes two captchas: one to send the code and one to confirm it.
        // Afterwards the new address logs in as the renamed user.
        editLink(activity, "邮箱").performClick();
        AlertDialog bind = dialog();
        type(bind.findViewById(R.id.et_new_email), "grace@mail.example");
        passCaptcha(bind.findViewById(R.id.btn_send_bind_code), "验证码已发送");
        type(bind.findViewById(R.id.et_bind_code), printed("mail to grace@mail.example"));
        passCaptcha(bind.findViewById(R.id.btn_confirm_bind), "邮箱绑定成功");
        assertTrue(userInfo("grace@mail.example", "secret1").contains("\"username\":\"grace\""));

        // First pass: a wrong old password must toast an error. Second pass: the right one changes
        // the password and logs out. The wait ends on the logout toast, and the success toast is
        // checked afterwards with showedToast.
        for (String old : new String[]{"wrong1", "secret1"}) {
            editLink(activity, "密码").performClick();
            // The password dialog holds the old-password field at child 0 and the new one at child
            // 1.
            LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
            type(fields.getChildAt(0), old);
            type(fields.getChildAt(1), "secret9");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(old.equals("wrong1") ? "原密码错误" : "已退出登录"));
        }
        assertTrue(ShadowToast.showedToast("密码修改成功，请重新登录"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guest_view).getVisibility());
        // The new password works with the new username.
        assertTrue(userInfo("grace", "secret9").contains("\"code\":200"));
    }

    @Test
    public void signInAddsPointsOncePerDay() throws Exception {
        MainActivity activity = loggedIn("henry");
        activity.findViewById(R.id.tv_sign_in).performClick();
        // The first sign-in of the day adds 10 points.
        waitFor(() -> text(activity.findViewById(R.id.tv_points)).equals("10"));
        assertTrue(ShadowToast.showedToast("签到成功！获得 10 积分"));
        // A second sign-in on the same day is refused and the points stay at 10.
        activity.findViewById(R.id.tv_sign_in).performClick();
        waitToast("今天已经签到过了");
        assertEquals("10", text(activity.findViewById(R.id.tv_points)));
        activity.findViewById(R.id.tv_sign_in).performClick();
        // The third reply is only queued, not run, before the activity is torn down. The test
        // passes if handling it afterwards throws nothing.
        waitQueued();
        app.pause().stop().destroy(); // the reply reaches a profile whose screen is gone
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedAvatarIsUploadedAndShown() throws Exception {
        MainActivity activity = loggedIn("ivy");
        activity.findViewById(R.id.iv_avatar).performClick();
        // Tapping the avatar starts an ACTION_PICK activity for result. The test takes that
        // request to answer it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The shadow content resolver serves the app's own default_avatar.png bytes for this Uri.
        Uri image = Uri.parse("content://media/external/images/media/7");
        byte[] png = java.nio.file.Files.readAllBytes(new File("src/main/res/drawable/default_avatar.png").toPath());
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png));
        // Delivers the Uri as the picker's result, and the test then waits for the upload toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        waitToast("头像更新成功");
        JSONObject info = new JSONObject(userInfo("ivy", "secret1"));
        // The backend is expected to store the avatar under avatars/ with the user's ID and a .jpg
        // ending.
        assertEquals("avatars/" + info.getString("user_id") + ".jpg", info.getString("avatar"));
    }
}
