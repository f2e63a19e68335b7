/*
 * Runs the profile tab: a guest panel with a login button, or a user panel with avatar, name, ID
 * and points, plus most account actions against the backend's user_api.php. All network work runs
 * on one single-thread executor. Each result is posted back through a main-looper handler that
 * drops it once the fragment is no longer added. Startup uses a saved token if there is one;
 * otherwise it tries a silent login from a saved account file, and any successful login leads to
 * loadUserInfo, which fills currentUser and the user panel. Register and email-binding requests
 * are gated by an image captcha: ensureCaptchaToken, then fetchCaptcha, then showCaptchaDialog,
 * which stores the captcha id and answer in shared fields before running the request.
 */
package com.example.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker tasks read or write authToken, captchaToken, enableEmailRegister, prefs and the pending
 * values. View fields and currentUser change only inside UI callbacks or handler-posted code.
 */
public class ProfileFragment extends Fragment {

    // ==================== 常量 ====================
    private static final String BASE_URL = System.getProperty("server.url", "https://app-backend.example/");
    /**
     * Every endpoint is a path appended to BASE_URL, which comes from the server.url system
     * property with a built-in default, so the base must end with a slash for these concatenations
     * to form valid paths.
     */
    private static final String USER_DATA_API_BASE = BASE_URL + "user_data_api.php";
    /**
     * Shared-preferences file that, in this code, holds only the session token under KEY_TOKEN.
     */
    private static final String PREF_NAME = "user_prefs";
    private static final String KEY_TOKEN = "token";
    /**
     * App-private file holding the last successful login's account and password, joined by a
     * newline and XOR-masked byte by byte. It is written by doLogin, read by tryAutoLogin, and
     * removed by logout and after every auto-login attempt.
     */
    private static final String ACCOUNT_FILE = "account.dat";

    // ==================== 视图引用 ====================
    private View guestView, userView;
    private ImageView ivAvatar;
    private TextView tvUsername, tvUserId, tvPoints, tvSignIn;
    private Button btnShowLogin, btnProfileSettings, btnLogout;
    /**
     * These four entries are wired in onCreateView and only show a toast with their title.
     */
    private View btnMyProducts, btnOrders, btnMyForum, btnBought;

    // ==================== 数据 ====================
    private SharedPreferences prefs;
    /**
     * A single worker thread, so requests run strictly in submission order. fetchRegisterSettings,
     * queued in onCreateView before loadUserInfo or tryAutoLogin, finishes first, and one slow
     * request delays every later one, including avatar downloads and captcha fetches.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // 离开界面后到达的结果不再处理
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // handler.post wraps each Runnable in a Message, so this override gates every posted
        // result, not only explicit messages.
        @Override
        public void dispatchMessage(Message msg) {
            // getContext() returns null once the fragment is detached. Skipping here keeps
            // Toast.makeText and view updates from running without a context.
            if (isAdded()) super.dispatchMessage(msg);
        }
    };
    /**
     * An empty string means logged out. It is never null, since it starts as "" and the prefs
     * lookup also defaults to "".
     */
    private String authToken = "";
    /**
     * Null while logged out and until the first successful get_user_info reply. dailySign and
     * showProfileModal return early while it is null.
     */
    private UserInfo currentUser;
    /**
     * The one login, register or forgot dialog currently shown. openAuthModal dismisses it before
     * replacing it, and a successful login, reset or registration dismisses it.
     */
    private AlertDialog currentAuthDialog;

    // 注册相关设置
    private boolean enableEmailRegister = true;

    // 图形验证码（通用）
    private String captchaToken = "";
    /**
     * Names the captcha-gated request last started; the register and bind-email buttons set it
     * before the captcha chain.
     */
    private String pendingAction = "";
    /**
     * Filled by showCaptchaDialog just before its onSuccess runs, then read on the worker by
     * sendRegisterCode, confirmRegister, sendBindCode and confirmBindEmail. Each request therefore
     * carries the answer to the captcha shown immediately before it.
     */
    private String pendingActionCaptchaId = "";
    /**
     * Always a trimmed, non-empty answer, because the captcha dialog rejects an empty one before
     * storing it.
     */
    private String pendingActionCaptchaAnswer = "";

    // 注册待处理（QQ号和确认码）
    private String pendingRegUsername, pendingRegPassword, pendingRegQQ, pendingRegCode;
    // 绑定邮箱待处理
    private String pendingBindEmail, pendingBindCode;

    // ========== 生命周期 ==========
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Prefs are opened before the token is read and before any worker task starts, because
        // tryAutoLogin and later logins write to them.
        prefs = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        authToken = prefs.getString(KEY_TOKEN, "");

        guestView = view.findViewById(R.id.guest_view);
        userView = view.findViewById(R.id.user_view);
        ivAvatar = view.findViewById(R.id.iv_avatar);
        tvUsername = view.findViewById(R.id.tv_username);
        tvUserId = view.findViewById(R.id.tv_user_id);
        tvPoints = view.findViewById(R.id.tv_points);
        tvSignIn = view.findViewById(R.id.tv_sign_in);
        btnShowLogin = view.findViewById(R.id.btn_show_login);
        btnProfileSettings = view.findViewById(R.id.btn_profile_settings);
        btnLogout = view.findViewById(R.id.btn_logout);
        btnMyProducts = view.findViewById(R.id.btn_my_products);
        btnOrders = view.findViewById(R.id.btn_orders);
        btnMyForum = view.findViewById(R.id.btn_my_forum);
        btnBought = view.findViewById(R.id.btn_bought);

        // The guest button always opens the login variant; register and forgot are reached through
        // the switch links inside that dialog.
        btnShowLogin.setOnClickListener(v -> openAuthModal("login"));
        btnProfileSettings.setOnClickListener(v -> showProfileModal());
        tvSignIn.setOnClickListener(v -> dailySign());
        btnLogout.setOnClickListener(v -> logout());
        ivAvatar.setOnClickListener(v -> changeAvatar());
        // Copies only the bare user_id, not the "ID: " prefix shown in the view, and does nothing
        // until currentUser has been loaded.
        tvUserId.setOnClickListener(v -> {
            if (currentUser != null && currentUser.user_id != null) {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("ID", currentUser.user_id));
                toast("用户ID已复制");
            }
        });
        // Each of these entries currently only shows its own title as a toast.
        btnMyProducts.setOnClickListener(v -> Toast.makeText(getContext(), "我的商品", Toast.LENGTH_SHORT).show());
        btnOrders.setOnClickListener(v -> Toast.makeText(getContext(), "订单列表", Toast.LENGTH_SHORT).show());
        btnMyForum.setOnClickListener(v -> Toast.makeText(getContext(), "我的论坛", Toast.LENGTH_SHORT).show());
        btnBought.setOnClickListener(v -> Toast.makeText(getContext(), "我买到的", Toast.LENGTH_SHORT).show());

        // Queued first on the single-thread executor, so the email-register flag is normally
        // settled before the token check's request runs.
        fetchRegisterSettings();

        // A saved token skips the account-file login. It is checked by the get_user_info call,
        // whose 401 branch logs out.
        if (!authToken.isEmpty()) {
            loadUserInfo();
        } else {
            tryAutoLogin();
        }

        return view;
    }

    // ==================== 自动登录 ====================
    private void tryAutoLogin() {
        // Runs only when no token is stored. Every outcome that reaches the server, or fails with
        // an exception, deletes the account file. On success the new token is stored; on a non-200
        // code or any exception (network, JSON or file read) the guest panel is shown.
        executor.execute(() -> {
            try {
                String[] accountInfo = readAccountFromFile();
                // No file, or a file with fewer than two lines, means there is nothing to try.
                // This path deletes nothing.
                if (accountInfo == null) {
                    handler.post(this::showGuest);
                    return;
                }
                String account = accountInfo[0];
                String password = accountInfo[1];
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Same login request as doLogin. Both values are URL-encoded, so characters such
                // as & or = in a password do not split the form body.
                String params = "action=login&account=" + URLEncoder.encode(account, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                // The token goes to prefs so that the next onCreateView goes straight to
                // loadUserInfo instead of this path.
                if (json.getInt("code") == 200) {
                    authToken = json.getString("token");
                    prefs.edit().putString(KEY_TOKEN, authToken).apply();
                    deleteAccountFile();
                    // loadUserInfo is posted to the main thread, which then queues its own request
                    // behind any work still on the executor.
                    handler.post(this::loadUserInfo);
                } else {
                    deleteAccountFile();
                    handler.post(() -> {
                        showGuest();
                        Toast.makeText(getContext(), "自动登录失败，请重新登录", Toast.LENGTH_LONG).show();
                    });
                }
            } catch (Exception e) {
                // Any exception is treated like a rejected login: the file is removed and the
                // guest panel is shown, with no toast.
                deleteAccountFile();
                handler.post(this::showGuest);
            }
        });
    }

    /**
     * Writes account and password as one newline-separated UTF-8 string, XOR-ing every byte with
     * 0x55. readAccountFromFile applies the same XOR, and since x ^ k ^ k == x, the two steps
     * cancel. This runs on the main thread from doLogin's posted result; an IOException is
     * printed, and the login itself still counts as successful.
     */
    private void saveAccountToFile(String account, String password) {
        try (FileOutputStream fos = requireContext().openFileOutput(ACCOUNT_FILE, Context.MODE_PRIVATE)) {
            // MODE_PRIVATE without append replaces any previous content, so only the latest
            // successful login is kept.
            String data = account + "\n" + password;
            byte[] bytes = data.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) bytes[i] ^= 0x55;
            fos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {account, password} or null. Reads the whole file into a buffer sized from its
     * length, undoes the XOR mask, and splits on newlines. For example, "user1\nsecret" gives two
     * parts, while an empty file gives a single empty part and so returns null. I/O errors
     * propagate to tryAutoLogin's catch.
     */
    private String[] readAccountFromFile() throws Exception {
        File file = new File(requireContext().getFilesDir(), ACCOUNT_FILE);
        if (!file.exists()) return null;
        // The length is cast to int, which is enough for a file holding one short line pair.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(bytes);
        }
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= 0x55;
        String data = new String(bytes, "UTF-8");
        String[] parts = data.split("\n");
        // Only the first two lines are used; any further lines are ignored.
        if (parts.length >= 2) return new String[]{parts[0], parts[1]};
        return null;
    }

    /**
     * Does nothing when the file is absent. It uses requireContext, so the fragment must still be
     * attached when this is called.
     */
    private void deleteAccountFile() {
        File file = new File(requireContext().getFilesDir(), ACCOUNT_FILE);
        if (file.exists()) file.delete();
    }

    /**
     * Uses getContext(), so it has to run while the fragment is attached; the handler's isAdded
     * check covers posted calls.
     */
    private void toast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    // ==================== 界面控制 ====================
    private void showGuest() {
        // Only swaps panel visibility; the hidden user panel keeps whatever it last displayed.
        guestView.setVisibility(View.VISIBLE);
        userView.setVisibility(View.GONE);
    }

    /**
     * Fills the user panel from a loaded UserInfo and starts the avatar download on the executor.
     * A relative avatar path is prefixed with BASE_URL: "uploads/7.jpg" becomes BASE_URL +
     * "uploads/7.jpg", while anything starting with "http" is used unchanged. ensureCategories
     * runs on every call, so each reload of user info posts the two create_category requests
     * again.
     */
    private void showUser(UserInfo user) {
        guestView.setVisibility(View.GONE);
        userView.setVisibility(View.VISIBLE);
        tvUsername.setText(user.username);
        tvUserId.setText("ID: " + user.user_id);
        // points is kept as a String, so the CharSequence overload of setText is used, not the
        // resource-id one.
        tvPoints.setText(user.points);
        String avatarUrl = user.avatar;
        if (TextUtils.isEmpty(avatarUrl)) {
            ivAvatar.setImageResource(R.drawable.default_avatar);
        } else {
            // finalUrl exists because the lambda below needs an effectively final copy of the
            // possibly prefixed URL.
            if (!avatarUrl.startsWith("http")) avatarUrl = BASE_URL + avatarUrl;
            String finalUrl = avatarUrl;
            executor.execute(() -> {
                try {
                    URL url = new URL(finalUrl);
                    InputStream in = url.openStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    handler.post(() -> ivAvatar.setImageBitmap(bmp));
                } catch (Exception e) {
                    // Any download failure, including a malformed URL, shows the bundled default
                    // avatar instead.
                    handler.post(() -> ivAvatar.setImageResource(R.drawable.default_avatar));
                }
            });
        }
        ensureCategories();
    }

    // ==================== 信息加载 ====================
    private void loadUserInfo() {
        // Fetches get_user_info over GET with 8-second connect and read timeouts. The body is
        // parsed into JSON on the worker, so a non-JSON body lands in the outer catch as a network
        // error. The fields are read on the main thread: code 200 rebuilds currentUser, 401 logs
        // out, and any other code shows the server's msg.
        executor.execute(() -> {
            try {
                // The 401 branch below reads the code field inside the JSON body; an HTTP error
                // status instead makes getInputStream throw and ends in the outer catch.
                URL url = new URL(BASE_URL + "user_api.php?action=get_user_info&token=" + authToken);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                InputStream is = conn.getInputStream();
                String result = readStream(is);
                conn.disconnect();

                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        int code = json.getInt("code");
                        if (code == 200) {
                            // A fresh UserInfo replaces the old one. user_id and username are
                            // required, and getString throws JSONException when either is missing,
                            // which is shown as a parse error. The other fields default to "0" or
                            // "".
                            currentUser = new UserInfo();
                            currentUser.user_id = json.getString("user_id");
                            currentUser.username = json.getString("username");
                            currentUser.points = json.optString("points", "0");
                            currentUser.avatar = json.optString("avatar", "");
                            currentUser.email = json.optString("email", "");
                            currentUser.reg_time = json.optString("reg_time", "");
                            currentUser.last_login = json.optString("last_login", "");
                            showUser(currentUser);
                        } else if (code == 401) {
                            logout();
                            toast("登录已过期，请重新登录");
                        } else {
                            // The server's msg is shown when present; otherwise a generic load
                            // failure is shown.
                            toast(json.optString("msg", "加载失败"));
                        }
                    } catch (JSONException e) {
                        toast("解析错误");
                    }
                });
            } catch (Exception e) {
                handler.post(() -> toast("网络错误"));
            }
        });
    }

    /**
     * Both requests run back to back inside one worker task, so the second waits for the first.
     * Neither result reaches the UI.
     */
    private void ensureCategories() {
        executor.execute(() -> {
            checkAndCreateCategory("小号获取");
            checkAndCreateCategory("无线邮箱");
        });
    }

    /**
     * Posts create_category with the token and the category name to user_data_api.php.
     */
    private void checkAndCreateCategory(String categoryName) {
        try {
            URL url = new URL(USER_DATA_API_BASE + "?action=create_category");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String postData = "token=" + URLEncoder.encode(authToken, "UTF-8") +
                    "&category_name=" + URLEncoder.encode(categoryName, "UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes());
            os.close();
            // getResponseCode is what actually sends the request and waits for the status; the
            // body is not read.
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            // 忽略
        }
    }

    // ==================== 退出登录 ====================
    private void logout() {
        // Clears the session in memory, in prefs and in the account file before switching to the
        // guest panel. Changing the password and a 401 from get_user_info both end here.
        authToken = "";
        prefs.edit().remove(KEY_TOKEN).apply();
        currentUser = null;
        deleteAccountFile();
        showGuest();
        toast("已退出登录");
    }

    // ==================== 注册设置 ====================
    private void fetchRegisterSettings() {
        // Only a code-200 reply changes the flag, and a missing enable_email_register field keeps
        // it true. Any failure leaves the initial true in place. The register dialog reads the
        // flag once when it is built, for the email section's visibility, and again inside its
        // buttons at click time. A reply that arrives after the dialog opens therefore changes
        // validation but not what is shown.
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php?action=get_register_settings");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                InputStream is = conn.getInputStream();
                String result = readStream(is);
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                if (json.getInt("code") == 200) {
                    // optBoolean falls back to true when the field is missing.
                    enableEmailRegister = json.optBoolean("enable_email_register", true);
                }
            } catch (Exception e) {
                // 使用默认值
            }
        });
    }

    // ==================== 图形验证码获取与验证 ====================
    private void ensureCaptchaToken(Runnable onReady) {
        // Gets the token that get_captcha needs, once per fragment instance, because captchaToken
        // is only assigned here. After the first success, onReady runs immediately on the caller's
        // thread. Otherwise generate_token is fetched, and onReady is posted to the main thread
        // only when success is true; every failure ends in a toast and onReady never runs.
        if (!captchaToken.isEmpty()) {
            onReady.run();
            return;
        }
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "api.php?action=generate_token");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                InputStream is = conn.getInputStream();
                String result = readStream(is);
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                // This inner catch separates a reply missing success or token from network and
                // parse errors, giving each its own toast.
                try {
                    if (json.getBoolean("success")) {
                        captchaToken = json.getString("token");
                        handler.post(onReady);
                    } else {
                        handler.post(() -> Toast.makeText(getContext(), "图形验证服务初始化失败", Toast.LENGTH_SHORT).show());
                    }
                } catch (JSONException e) {
                    handler.post(() -> Toast.makeText(getContext(), "验证服务异常", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Requests a fresh captcha image, with a _t timestamp that makes every URL distinct so no
     * cached response for an earlier request matches. The captcha id and optional hint come from
     * response headers, and the image comes from the body. A non-200 status or a missing
     * X-Captcha-Id becomes an exception whose message is shown in the toast. Only a body that
     * decodes to a bitmap opens the dialog, which passes onSuccess along.
     */
    private void fetchCaptcha(Runnable onSuccess) {
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "api.php?action=get_captcha&token=" + captchaToken + "&_t=" + System.currentTimeMillis());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.connect();

                // The status is checked first, so a failing reply stops here before its headers or
                // body are used.
                int responseCode = conn.getResponseCode();
                if (responseCode != 200) {
                    throw new Exception("服务器错误");
                }

                // The id is required because it is sent back with the answer; the hint is
                // optional.
                String id = conn.getHeaderField("X-Captcha-Id");
                String hintRaw = conn.getHeaderField("X-Captcha-Hint");
                if (id == null) {
                    throw new Exception("未返回验证码ID");
                }

                String hint;
                if (hintRaw != null) {
                    // Decoded as UTF-8 because non-ASCII hint text has to arrive percent-encoded
                    // in an HTTP header.
                    hint = URLDecoder.decode(hintRaw, "UTF-8");
                } else {
                    hint = null;
                }

                InputStream is = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();

                handler.post(() -> {
                    if (bitmap != null) {
                        showCaptchaDialog(bitmap, hint, id, onSuccess);
                    } else {
                        Toast.makeText(getContext(), "验证码图片加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (final Exception e) {
                handler.post(() -> Toast.makeText(getContext(), "获取验证码失败: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Shows the image and the hint, or a default prompt, in a non-cancelable dialog whose only
     * exits are Cancel and the verify button. Verify rejects an empty trimmed answer and keeps the
     * dialog open. Otherwise it dismisses the dialog and stores captchaId and the answer in the
     * shared fields before running onSuccess, since the request methods read those fields.
     */
    private void showCaptchaDialog(Bitmap image, String hint, String captchaId, Runnable onSuccess) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_captcha_image, null);
        ImageView ivCaptcha = dialogView.findViewById(R.id.iv_captcha);
        TextView tvHint = dialogView.findViewById(R.id.tv_captcha_hint);
        TextView tvLoading = dialogView.findViewById(R.id.tv_loading);
        EditText etAnswer = dialogView.findViewById(R.id.et_answer);
        Button btnVerify = dialogView.findViewById(R.id.btn_verify);

        ivCaptcha.setImageBitmap(image);
        ivCaptcha.setVisibility(View.VISIBLE);
        // The layout's loading text is hidden because the image has already been decoded by the
        // time this runs.
        tvLoading.setVisibility(View.GONE);
        if (hint != null && !hint.isEmpty()) {
            tvHint.setText(hint);
        } else {
            tvHint.setText("请输入图片中的内容");
        }

        // setCancelable(false) blocks back and outside touches, so the user must answer or press
        // Cancel.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("验证码")
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton("取消", (d, w) -> {})
                .create();

        // A layout button is used rather than a dialog positive button, because AlertDialog
        // buttons close the dialog on click; this way an empty answer leaves it open.
        btnVerify.setOnClickListener(v -> {
            String answer = etAnswer.getText().toString().trim();
            if (answer.isEmpty()) {
                Toast.makeText(getContext(), "请输入答案", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            pendingActionCaptchaId = captchaId;
            pendingActionCaptchaAnswer = answer;
            onSuccess.run();
        });

        dialog.show();
    }

    // ==================== 认证弹窗 ====================
    private void openAuthModal(String initialView) {
        // Each switch between login, register and forgot builds a new dialog and dismisses the old
        // one. Text typed into the old dialog is lost, and only the newest dialog is tracked.
        if (currentAuthDialog != null && currentAuthDialog.isShowing()) {
            currentAuthDialog.dismiss();
        }
        currentAuthDialog = buildAuthDialog(initialView);
        currentAuthDialog.show();
    }

    /**
     * Inflates the layout that matches viewType and wires its buttons; the switch links call
     * openAuthModal again to replace this dialog.
     */
    private AlertDialog buildAuthDialog(String viewType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if ("login".equals(viewType)) {
            View contentView = inflater.inflate(R.layout.dialog_login, null);
            builder.setView(contentView);
            contentView.findViewById(R.id.btn_do_login).setOnClickListener(v -> doLogin(contentView));
            contentView.findViewById(R.id.switch_register).setOnClickListener(v -> openAuthModal("register"));
            contentView.findViewById(R.id.switch_forgot).setOnClickListener(v -> openAuthModal("forgot"));
        } else if ("register".equals(viewType)) {
            View contentView = inflater.inflate(R.layout.dialog_register, null);
            builder.setView(contentView);

            EditText etUsername = contentView.findViewById(R.id.et_username);
            EditText etPassword = contentView.findViewById(R.id.et_password);
            EditText etQQ = contentView.findViewById(R.id.et_qq);
            EditText etCode = contentView.findViewById(R.id.et_code);
            Button btnSendCode = contentView.findViewById(R.id.btn_send_code);
            Button btnDoRegister = contentView.findViewById(R.id.btn_do_register);
            TextView tvError = contentView.findViewById(R.id.tv_error);
            LinearLayout emailSection = contentView.findViewById(R.id.email_section);

            // The email section may not exist in the layout, hence the null check. Its visibility
            // follows the flag as it stands when the dialog is built.
            if (emailSection != null) {
                emailSection.setVisibility(enableEmailRegister ? View.VISIBLE : View.GONE);
            }

            // Validates in order: both fields filled, username of 2 to 8 characters, password of
            // at least 6, and then, only when email registration is on, a QQ number of 5 to 11
            // digits. For example, "1234" fails and "12345" passes. The first failing rule sets
            // the error text and stops. Inputs go into the pending fields before the captcha
            // chain, because sendRegisterCode reads them later on the worker.
            btnSendCode.setOnClickListener(v -> {
                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                String qq = etQQ.getText().toString().trim();

                if (username.isEmpty() || password.isEmpty()) {
                    tvError.setText("请填写完整");
                    tvError.setVisibility(View.VISIBLE);
                    return;
                }
                if (username.length() < 2 || username.length() > 8) {
                    tvError.setText("用户名须2-8位");
                    tvError.setVisibility(View.VISIBLE);
                    return;
                }
                if (password.length() < 6) {
                    tvError.setText("密码至少6位");
                    tvError.setVisibility(View.VISIBLE);
                    return;
                }
                // The pattern must match the whole string, so "12345a" fails even though it starts
                // with digits.
                if (enableEmailRegister && !qq.matches("\\d{5,11}")) {
                    tvError.setText("QQ号格式错误");
                    tvError.setVisibility(View.VISIBLE);
                    return;
                }
                tvError.setVisibility(View.GONE);

                pendingAction = "send_reg_code";
                pendingRegUsername = username;
                pendingRegPassword = password;
                pendingRegQQ = qq;
                ensureCaptchaToken(() -> fetchCaptcha(() -> sendRegisterCode()));
            });

            // When email registration is off, only username and password are required, and qq and
            // code are stored but not sent. When it is on, qq and a 6-digit code are also
            // required: "12345" fails and "123456" passes.
            btnDoRegister.setOnClickListener(v -> {
                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                String qq = etQQ.getText().toString().trim();
                String code = etCode.getText().toString().trim();
                if (username.isEmpty() || password.isEmpty()) {
                    tvError.setText("请填写完整");
                    tvError.setVisibility(View.VISIBLE);
                    return;
                }
                if (enableEmailRegister) {
                    if (qq.isEmpty() || code.isEmpty()) {
                        tvError.setText("请填写完整");
                        tvError.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (!code.matches("\\d{6}")) {
                        tvError.setText("验证码为6位数字");
                        tvError.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                tvError.setVisibility(View.GONE);

                pendingAction = "confirm_reg";
                pendingRegUsername = username;
                pendingRegPassword = password;
                pendingRegQQ = qq;
                pendingRegCode = code;
                // Each confirm shows a new captcha image; only the generate_token step is skipped
                // once the token is cached.
                ensureCaptchaToken(() -> fetchCaptcha(() -> confirmRegister()));
            });

            contentView.findViewById(R.id.switch_login).setOnClickListener(v -> openAuthModal("login"));
            contentView.findViewById(R.id.switch_forgot).setOnClickListener(v -> openAuthModal("forgot"));
        } else if ("forgot".equals(viewType)) {
            View contentView = inflater.inflate(R.layout.dialog_forgot, null);
            builder.setView(contentView);
            contentView.findViewById(R.id.btn_do_reset).setOnClickListener(v -> doReset(contentView));
            contentView.findViewById(R.id.switch_login).setOnClickListener(v -> openAuthModal("login"));
            contentView.findViewById(R.id.switch_register).setOnClickListener(v -> openAuthModal("register"));
        }
        return builder.create();
    }

    /**
     * The password is not trimmed here, unlike the account, so surrounding spaces are sent as
     * typed. On code 200 the token goes to prefs, the pair goes to the account file, the dialog
     * closes and user info loads. Failures are written into this dialog's tv_error through the
     * captured contentView.
     */
    private void doLogin(View contentView) {
        EditText etAccount = contentView.findViewById(R.id.et_account);
        EditText etPassword = contentView.findViewById(R.id.et_password);
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (account.isEmpty() || password.isEmpty()) {
            setError(contentView, "请填写完整");
            return;
        }
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=login&account=" + URLEncoder.encode(account, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        // getInt throws when code is missing, which lands in the parse-error
                        // branch rather than showing a server message.
                        if (json.getInt("code") == 200) {
                            authToken = json.getString("token");
                            prefs.edit().putString(KEY_TOKEN, authToken).apply();
                            // Stores the pair exactly as submitted, so tryAutoLogin later sends
                            // the same values this request did.
                            saveAccountToFile(account, password);
                            if (currentAuthDialog != null && currentAuthDialog.isShowing())
                                currentAuthDialog.dismiss();
                            loadUserInfo();
                            toast("登录成功");
                        } else {
                            // optString without a fallback yields "" when msg is missing, which
                            // leaves the error line blank but visible.
                            setError(contentView, json.optString("msg"));
                        }
                    } catch (JSONException e) {
                        setError(contentView, "解析错误");
                    }
                });
            } catch (Exception e) {
                handler.post(() -> setError(contentView, "网络错误"));
            }
        });
    }

    /**
     * Requires a username, a trimmed new password of at least 6 characters and a 6-digit code
     * before posting reset_password; the username is sent in the account field. On success the
     * dialog is replaced by a fresh login dialog.
     */
    private void doReset(View contentView) {
        EditText etUsername = contentView.findViewById(R.id.et_username);
        EditText etNewPwd = contentView.findViewById(R.id.et_new_password);
        EditText etCode = contentView.findViewById(R.id.et_code);
        String username = etUsername.getText().toString().trim();
        String newPwd = etNewPwd.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        if (username.isEmpty() || newPwd.isEmpty() || code.isEmpty()) {
            setError(contentView, "请填写完整");
            return;
        }
        if (newPwd.length() < 6) {
            setError(contentView, "新密码至少6位");
            return;
        }
        // Same 6-digit rule as registration: "12345" and "1234567" both fail.
        if (!code.matches("\\d{6}")) {
            setError(contentView, "验证码为6位数字");
            return;
        }
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=reset_password&account=" + URLEncoder.encode(username, "UTF-8")
                        + "&new_password=" + URLEncoder.encode(newPwd, "UTF-8")
                        + "&code=" + URLEncoder.encode(code, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            toast("密码重置成功，请登录");
                            if (currentAuthDialog != null && currentAuthDialog.isShowing())
                                currentAuthDialog.dismiss();
                            openAuthModal("login");
                        } else {
                            setError(contentView, json.optString("msg"));
                        }
                    } catch (JSONException e) {
                        setError(contentView, "解析错误");
                    }
                });
            } catch (Exception e) {
                handler.post(() -> setError(contentView, "网络错误"));
            }
        });
    }

    /**
     * Every auth layout passed in needs a tv_error view; it is looked up again on each call rather
     * than cached.
     */
    private void setError(View contentView, String msg) {
        TextView tvError = contentView.findViewById(R.id.tv_error);
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }

    // ==================== 注册邮箱发送与确认（携带验证码答案）====================
    private void sendRegisterCode() {
        // Posts send_register_code with username, password, QQ and the captcha pair, all read from
        // the pending fields at run time. Success only shows a toast and leaves the register
        // dialog open for entering the code.
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=send_register_code"
                        + "&username=" + URLEncoder.encode(pendingRegUsername, "UTF-8")
                        + "&password=" + URLEncoder.encode(pendingRegPassword, "UTF-8")
                        + "&qq=" + URLEncoder.encode(pendingRegQQ, "UTF-8")
                        + "&captcha_id=" + pendingActionCaptchaId
                        + "&captcha_answer=" + URLEncoder.encode(pendingActionCaptchaAnswer, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            Toast.makeText(getContext(), "验证码已发送至QQ邮箱", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), json.optString("msg", "发送失败"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void confirmRegister() {
        // Posts register_confirm with the pending values. qq and code are added only while
        // enableEmailRegister is true at send time. Success closes the register dialog and opens
        // the login dialog; failures appear as toasts.
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=register_confirm"
                        + "&username=" + URLEncoder.encode(pendingRegUsername, "UTF-8")
                        + "&password=" + URLEncoder.encode(pendingRegPassword, "UTF-8")
                        + "&captcha_id=" + pendingActionCaptchaId
                        + "&captcha_answer=" + URLEncoder.encode(pendingActionCaptchaAnswer, "UTF-8");
                // With the flag off, the body ends at captcha_answer, and the stored qq and code
                // are not sent.
                if (enableEmailRegister) {
                    params += "&qq=" + URLEncoder.encode(pendingRegQQ, "UTF-8")
                            + "&code=" + URLEncoder.encode(pendingRegCode, "UTF-8");
                }
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            Toast.makeText(getContext(), "注册成功，请登录", Toast.LENGTH_SHORT).show();
                            if (currentAuthDialog != null && currentAuthDialog.isShowing())
                                currentAuthDialog.dismiss();
                            openAuthModal("login");
                        } else {
                            Toast.makeText(getContext(), json.optString("msg", "注册失败"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show());
            }
        });
    }

    // ==================== 绑定邮箱（携带验证码答案）====================
    private void openBindEmailModal() {
        // Email-binding dialog opened from the profile's email row. Send-code checks the address
        // with Patterns.EMAIL_ADDRESS; confirm requires the address and a 6-digit code. Both store
        // their inputs in the pending fields and go through the captcha chain.
        View bindView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bind_email, null);
        EditText etNewEmail = bindView.findViewById(R.id.et_new_email);
        EditText etBindCode = bindView.findViewById(R.id.et_bind_code);
        Button btnSendCode = bindView.findViewById(R.id.btn_send_bind_code);
        Button btnConfirm = bindView.findViewById(R.id.btn_confirm_bind);
        TextView tvError = bindView.findViewById(R.id.tv_bind_error);

        AlertDialog bindDialog = new AlertDialog.Builder(getContext())
                .setView(bindView)
                .create();

        btnSendCode.setOnClickListener(v -> {
            String email = etNewEmail.getText().toString().trim();
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                tvError.setText("请输入有效邮箱");
                tvError.setVisibility(View.VISIBLE);
                return;
            }
            tvError.setVisibility(View.GONE);
            pendingAction = "send_bind_code";
            pendingBindEmail = email;
            ensureCaptchaToken(() -> fetchCaptcha(() -> sendBindCode()));
        });

        btnConfirm.setOnClickListener(v -> {
            // The email is read again from the field, so the address sent is whatever the field
            // holds at confirm time.
            String email = etNewEmail.getText().toString().trim();
            String code = etBindCode.getText().toString().trim();
            if (email.isEmpty() || code.isEmpty()) {
                tvError.setText("请填写完整");
                tvError.setVisibility(View.VISIBLE);
                return;
            }
            if (!code.matches("\\d{6}")) {
                tvError.setText("验证码为6位数字");
                tvError.setVisibility(View.VISIBLE);
                return;
            }
            tvError.setVisibility(View.GONE);
            pendingAction = "confirm_bind";
            pendingBindEmail = email;
            pendingBindCode = code;
            ensureCaptchaToken(() -> fetchCaptcha(() -> confirmBindEmail()));
        });

        bindDialog.show();
    }

    /**
     * Posts send_bind_code with the session token, the new email and the captcha pair; a
     * successful reply only shows a toast.
     */
    private void sendBindCode() {
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=send_bind_code&token=" + authToken
                        + "&new_email=" + URLEncoder.encode(pendingBindEmail, "UTF-8")
                        + "&captcha_id=" + pendingActionCaptchaId
                        + "&captcha_answer=" + URLEncoder.encode(pendingActionCaptchaAnswer, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            Toast.makeText(getContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), json.optString("msg", "发送失败"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Posts bind_email with the token, email, code and captcha pair. On success, loadUserInfo
     * refreshes currentUser, so the next profile dialog shows the new email.
     */
    private void confirmBindEmail() {
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=bind_email&token=" + authToken
                        + "&new_email=" + URLEncoder.encode(pendingBindEmail, "UTF-8")
                        + "&code=" + URLEncoder.encode(pendingBindCode, "UTF-8")
                        + "&captcha_id=" + pendingActionCaptchaId
                        + "&captcha_answer=" + URLEncoder.encode(pendingActionCaptchaAnswer, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            Toast.makeText(getContext(), "邮箱绑定成功", Toast.LENGTH_SHORT).show();
                            loadUserInfo();
                        } else {
                            Toast.makeText(getContext(), json.optString("msg", "绑定失败"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show());
            }
        });
    }

    // ==================== 个人资料展示 ====================
    private void showProfileModal() {
        // Builds the profile dialog in code from currentUser as it is at that moment. The dialog
        // is not refreshed while open, so edits appear after it is reopened. The avatar reuses
        // ivAvatar's drawable, so no second download happens.
        if (currentUser == null) return;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);

        ImageView avatar = new ImageView(getContext());
        avatar.setImageDrawable(ivAvatar.getDrawable());
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setClipToOutline(true);
        // 120 is in pixels, as are the paddings and the spacer height, so these sizes do not scale
        // with screen density.
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(120, 120);
        avatarParams.gravity = android.view.Gravity.CENTER;
        avatar.setLayoutParams(avatarParams);
        layout.addView(avatar);

        TextView space = new TextView(getContext());
        space.setHeight(16);
        layout.addView(space);

        addInfoRow(layout, "用户名", currentUser.username, this::editUsername);
        addInfoRow(layout, "用户ID", currentUser.user_id, null);
        addInfoRow(layout, "积分", currentUser.points, null);
        // An empty email shows as not bound; the row opens the bind dialog either way.
        addInfoRow(layout, "邮箱", TextUtils.isEmpty(currentUser.email) ? "未绑定" : currentUser.email, this::openBindEmailModal);
        addInfoRow(layout, "注册时间", currentUser.reg_time, null);
        addInfoRow(layout, "最后登录", currentUser.last_login, null);
        addInfoRow(layout, "密码", "********", this::openChangePasswordModal);

        new AlertDialog.Builder(getContext())
                .setTitle("个人信息")
                .setView(layout)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * The label wraps its text, and the value gets width 0 with weight 2. As the only weighted
     * child, the value takes all remaining width and pushes the edit link, added only when
     * editAction is non-null, to the right edge.
     */
    private void addInfoRow(LinearLayout parent, String label, String value, Runnable editAction) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(0, 10, 0, 10);

        TextView tvLabel = new TextView(getContext());
        tvLabel.setText(label);
        tvLabel.setTextSize(14);
        tvLabel.setTextColor(0xFF555555);
        row.addView(tvLabel);

        TextView tvValue = new TextView(getContext());
        tvValue.setText(value);
        tvValue.setTextSize(14);
        tvValue.setTextColor(0xFF111111);
        tvValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        row.addView(tvValue);

        if (editAction != null) {
            TextView tvEdit = new TextView(getContext());
            tvEdit.setText("修改");
            tvEdit.setTextSize(13);
            tvEdit.setTextColor(0xFF4F6EF7);
            tvEdit.setPadding(16, 4, 16, 4);
            tvEdit.setOnClickListener(v -> editAction.run());
            row.addView(tvEdit);
        }
        parent.addView(row);
    }

    private void editUsername() {
        EditText input = new EditText(getContext());
        input.setText(currentUser.username);
        // Places the cursor after the prefilled name.
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(getContext())
                .setTitle("修改用户名")
                .setView(input)
                .setPositiveButton("确定", (d, w) -> {
                    String newName = input.getText().toString().trim();
                    // Same 2-to-8 rule as registration. The positive button has already closed the
                    // dialog, so a rejected name leaves only the toast.
                    if (newName.length() < 2 || newName.length() > 8) {
                        toast("用户名须2-8位");
                        return;
                    }
                    executor.execute(() -> {
                        try {
                            URL url = new URL(BASE_URL + "user_api.php");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            String params = "action=change_username&token=" + authToken
                                    + "&new_username=" + URLEncoder.encode(newName, "UTF-8");
                            OutputStream os = conn.getOutputStream();
                            os.write(params.getBytes());
                            os.close();
                            String result = readStream(conn.getInputStream());
                            conn.disconnect();
                            JSONObject json = new JSONObject(result);
                            handler.post(() -> {
                                try {
                                    if (json.getInt("code") == 200) {
                                        toast("用户名修改成功");
                                        // Reloading user info refreshes both the panel and
                                        // currentUser with the new name.
                                        loadUserInfo();
                                    } else {
                                        toast(json.optString("msg", "修改失败"));
                                    }
                                } catch (JSONException e) {
                                    toast("解析错误");
                                }
                            });
                        } catch (Exception e) {
                            handler.post(() -> toast("网络错误"));
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Neither password is trimmed here. Success calls logout, which clears the token and the
     * account file, so the next login needs the new password.
     */
    private void openChangePasswordModal() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);

        EditText etOldPwd = new EditText(getContext());
        etOldPwd.setHint("原密码");
        // The text class and the password variation are combined so that the input is masked.
        etOldPwd.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(etOldPwd);

        EditText etNewPwd = new EditText(getContext());
        etNewPwd.setHint("新密码 (至少6位)");
        etNewPwd.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(etNewPwd);

        new AlertDialog.Builder(getContext())
                .setTitle("修改密码")
                .setView(layout)
                .setPositiveButton("确认修改", (d, w) -> {
                    String oldPwd = etOldPwd.getText().toString();
                    String newPwd = etNewPwd.getText().toString();
                    if (oldPwd.isEmpty() || newPwd.isEmpty()) {
                        toast("请填写完整");
                        return;
                    }
                    if (newPwd.length() < 6) {
                        toast("新密码至少6位");
                        return;
                    }
                    executor.execute(() -> {
                        try {
                            URL url = new URL(BASE_URL + "user_api.php");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            String params = "action=change_password&token=" + authToken
                                    + "&old_password=" + URLEncoder.encode(oldPwd, "UTF-8")
                                    + "&new_password=" + URLEncoder.encode(newPwd, "UTF-8");
                            OutputStream os = conn.getOutputStream();
                            os.write(params.getBytes());
                            os.close();
                            String result = readStream(conn.getInputStream());
                            conn.disconnect();
                            JSONObject json = new JSONObject(result);
                            handler.post(() -> {
                                try {
                                    if (json.getInt("code") == 200) {
                                        toast("密码修改成功，请重新登录");
                                        logout();
                                    } else {
                                        toast(json.optString("msg", "修改失败"));
                                    }
                                } catch (JSONException e) {
                                    toast("解析错误");
                                }
                            });
                        } catch (Exception e) {
                            handler.post(() -> toast("网络错误"));
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ==================== 签到 ====================
    private void dailySign() {
        // Needs a loaded user. Posts sign_in, and on success shows add_points (0 when absent) and
        // reloads user info so the points label updates.
        if (currentUser == null) return;
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=sign_in&token=" + authToken;
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            int addPoints = json.optInt("add_points", 0);
                            toast("签到成功！获得 " + addPoints + " 积分");
                            loadUserInfo();
                        } else {
                            toast(json.optString("msg", "签到失败"));
                        }
                    } catch (JSONException e) {
                        toast("解析错误");
                    }
                });
            } catch (Exception e) {
                handler.post(() -> toast("网络错误"));
            }
        });
    }

    // ==================== 修改头像 ====================
    private void changeAvatar() {
        // Request code 1001 links the picker's result to the check in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data from this request proceeds; a cancelled pick returns
        // silently.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            executor.execute(() -> {
                try {
                    // The picked image is decoded at full size and re-encoded as JPEG at quality
                    // 80 on the worker, so any source format is uploaded as JPEG.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] imageData = baos.toByteArray();

                    URL url = new URL(BASE_URL + "user_api.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // A timestamp makes the boundary differ per upload. Each part opens with two
                    // dashes plus the boundary, and the body closes with two more dashes after it.
                    // For example, boundary "----FormBoundary42" opens parts with
                    // "------FormBoundary42".
                    String boundary = "----FormBoundary" + System.currentTimeMillis();
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream os = conn.getOutputStream();
                    os.write(("--" + boundary + "\r\n").getBytes());
                    os.write("Content-Disposition: form-data; name=\"action\"\r\n\r\n".getBytes());
                    os.write("update_avatar\r\n".getBytes());
                    os.write(("--" + boundary + "\r\n").getBytes());
                    os.write("Content-Disposition: form-data; name=\"token\"\r\n\r\n".getBytes());
                    os.write((authToken + "\r\n").getBytes());
                    os.write(("--" + boundary + "\r\n").getBytes());
                    os.write("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n".getBytes());
                    os.write("Content-Type: image/jpeg\r\n\r\n".getBytes());
                    os.write(imageData);
                    // The CRLF before the closing delimiter belongs to that delimiter, so the
                    // uploaded image bytes end exactly where imageData ends.
                    os.write(("\r\n--" + boundary + "--\r\n").getBytes());
                    os.flush();
                    os.close();

                    String result = readStream(conn.getInputStream());
                    conn.disconnect();
                    JSONObject json = new JSONObject(result);
                    handler.post(() -> {
                        try {
                            // A successful upload reloads user info, and showUser then downloads
                            // the new avatar path.
                            if (json.getInt("code") == 200) {
                                toast("头像更新成功");
                                loadUserInfo();
                            } else {
                                toast(json.optString("msg", "上传失败"));
                            }
                        } catch (JSONException e) {
                            toast("解析错误");
                        }
                    });
                } catch (Exception e) {
                    handler.post(() -> toast("网络或文件错误"));
                }
            });
        }
    }

    // ==================== 工具 ====================
    private String readStream(InputStream is) throws Exception {
        // Copies the whole stream through a 4 KB buffer and decodes it as UTF-8 only at the end,
        // so multi-byte characters split across reads stay intact. It does not close the stream;
        // callers disconnect the connection instead.
        byte[] buf = new byte[4096];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toString("UTF-8");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish, but any later execute throws
        // RejectedExecutionException. Results those tasks post are dropped by the handler once the
        // fragment is detached.
        executor.shutdown();
    }

    /**
     * Holder filled in loadUserInfo. Every field is a String, points included, and the names match
     * the JSON keys read there.
     */
    private static class UserInfo {
        String user_id, username, points, avatar, email, reg_time, last_login;
    }
}
