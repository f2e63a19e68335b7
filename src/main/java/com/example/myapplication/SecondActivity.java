/*
 * Lets a logged-in user fetch an account and password pair from a remote API by solving an image
 * captcha, shows the pair in two fields with copy buttons, and keeps each fetched pair in a
 * per-user history list on a second endpoint. On every start and resume the saved login token is
 * checked and a fresh API token is requested. The Get Account button runs the captcha fetch, then
 * the answer dialog, then the verify POST, and success fills the fields, starts a cooldown and
 * saves the pair to history. All network work runs on one single-thread executor and results come
 * back through the main-looper handler, so requests run one at a time in the order they were
 * queued. The shared state (API token, captcha id, cooldown counter and busy flags) is only read
 * and changed in that fetch, answer, submit order.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondActivity extends AppCompatActivity {

    /**
     * The base can be overridden with the "server.url" system property, which is read once when
     * the class loads; it must end with a slash because the script name is appended directly.
     */
    private static final String API_BASE = System.getProperty("server.url", "https://service.example/") + "api.php";
    /**
     * Same base as API_BASE; history add, list and delete requests all go to this script.
     */
    private static final String USER_DATA_API = System.getProperty("server.url", "https://service.example/") + "user_data_api.php";
    /**
     * The category that history items are added to, listed from and deleted from; all three calls
     * send this same value, so they address one list.
     */
    private static final String CATEGORY_NAME = "小号获取";

    private EditText etAccount, etPassword;
    private Button btnCopyAccount, btnCopyPassword, btnCopyAll, btnGetAccount;
    private TextView tvCountdown;
    private Button btnHistory;

    /**
     * Filled by the generate_token request; while it is empty, showCaptcha starts initialisation
     * again and submitVerify refuses to send.
     */
    private String apiToken = "";
    /**
     * Set from the X-Captcha-Id header of the latest captcha fetch and sent with the answer, so
     * each new fetch replaces the id the next submit uses.
     */
    private String captchaId = "";
    /**
     * Seconds left before another fetch is allowed; the countdown runnable lowers it by one per
     * tick, and showCaptcha refuses while it is above zero.
     */
    private int cooldownSec = 0;
    /**
     * Bound to the main looper so results from the executor can update views; results that arrive
     * after the screen is destroyed are dropped.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            if (!isDestroyed()) super.dispatchMessage(msg);
        }
    };
    private Runnable countdownRunnable;
    private ProgressDialog progressDialog;
    private AlertDialog historyDialog;
    /**
     * One worker thread, so a captcha fetch, a verify POST and a history save queue behind each
     * other instead of running in parallel.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Login token from the "user_prefs" store; it authenticates the history requests and is read
     * again on every resume.
     */
    private String userToken = "";
    /**
     * Busy flags set before a request and cleared on the main thread when it ends, so a second tap
     * while one is running does nothing.
     */
    private boolean isGettingCaptcha = false;
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        userToken = prefs.getString("token", "");
        // Without a login the screen closes at once; the return matters because the views below
        // are never bound.
        if (userToken.isEmpty()) {
            Toast.makeText(this, "该功能需要登录账号后使用", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        btnCopyAccount = findViewById(R.id.btn_copy_account);
        btnCopyPassword = findViewById(R.id.btn_copy_password);
        btnCopyAll = findViewById(R.id.btn_copy_all);
        btnGetAccount = findViewById(R.id.btn_get_account);
        tvCountdown = findViewById(R.id.tv_countdown);
        btnHistory = findViewById(R.id.btn_history);
        Button btnTutorial = findViewById(R.id.btn_tutorial);

        btnCopyAccount.setOnClickListener(v -> copyText(etAccount.getText().toString()));
        btnCopyPassword.setOnClickListener(v -> copyText(etPassword.getText().toString()));
        btnCopyAll.setOnClickListener(v -> {
            String acc = etAccount.getText().toString();
            String pwd = etPassword.getText().toString();
            if (!acc.isEmpty() && !pwd.isEmpty()) {
                // Account and password are joined with "----", the same format used for the
                // success copy prompt and the history content.
                copyText(acc + "----" + pwd);
            } else toast("请先获取账号");
        });
        btnGetAccount.setOnClickListener(v -> showCaptcha());
        btnTutorial.setOnClickListener(v -> showTutorial());
        btnHistory.setOnClickListener(v -> showHistory());
        // Shared loader that fetchGet and fetchPost show when their showLoader argument is true.
        progressDialog = new ProgressDialog(this);

        // onResume runs right after onCreate, so on first start it repeats the token request and
        // its result is the one left in apiToken.
        initApiTokenWithDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        userToken = prefs.getString("token", "");
        if (userToken.isEmpty()) {
            toast("登录已失效，请重新登录");
            finish();
            return;
        }
        initApiTokenWithDialog();
    }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    /**
     * Empty text only shows a toast; the clip label is not shown to the user.
     */
    private void copyText(String text) {
        if (text.isEmpty()) { toast("无内容可复制"); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("label", text));
        toast("已复制");
    }

    private void showTutorial() {
        TextView tv = new TextView(this);
        tv.setText("1. 点击“获取账号”按钮\n" +
                "2. 在弹出的图片验证码中输入正确答案\n" +
                "3. 验证通过后，账号和密码会自动填入上方输入框\n" +
                "4. 可使用“复制”按钮或“一键复制全部”将信息复制到剪贴板\n" +
                "5. 每次获取后有冷却时间，请耐心等待\n" +
                "6. 请勿滥用，账号仅用于学习测试");
        tv.setPadding(40, 20, 40, 20);
        tv.setTextSize(16);
        tv.setTextColor(Color.BLACK);
        new AlertDialog.Builder(this)
                .setTitle("使用教程")
                .setView(tv)
                .setPositiveButton("知道了", null)
                .show();
    }

    // ---------- 网络 ----------
    private void startCooldown(int sec) {
        cooldownSec = sec;
        if (countdownRunnable != null) handler.removeCallbacks(countdownRunnable);
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (cooldownSec > 0) {
                    tvCountdown.setText("⏱️ 冷却剩余 " + cooldownSec + " 秒");
                    cooldownSec--;
                    handler.postDelayed(this, 1000);
                } else tvCountdown.setText("");
            }
        };
        handler.post(countdownRunnable);
    }

    /**
     * Both methods are invoked on the main thread through the handler, so they may touch views
     * directly.
     */
    private interface ApiCallback { void onResult(JSONObject json); void onError(String err); }

    /**
     * GET helper. It reads the whole body, joining lines with no separator, and parses it as one
     * JSON object. A failed connection, an error status (getInputStream throws for those) or a
     * body that is not JSON all end in onError with the exception message, which may be null. In
     * both paths the loader is hidden before the callback runs.
     */
    private void fetchGet(String urlStr, ApiCallback callback, boolean showLoader) {
        if(showLoader) showLoading("请稍候...");
        executor.execute(() -> {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();
                JSONObject json = new JSONObject(sb.toString());
                handler.post(() -> { if(showLoader) hideLoading(); callback.onResult(json); });
            } catch (Exception e) {
                handler.post(() -> { if(showLoader) hideLoading(); callback.onError(e.getMessage()); });
            }
        });
    }

    /**
     * POST helper working like fetchGet; params must already be form-encoded, as every caller
     * builds them through urlEncode, so the bytes written are plain ASCII.
     */
    private void fetchPost(String urlStr, String params, ApiCallback callback, boolean showLoader) {
        if(showLoader) showLoading("请稍候...");
        executor.execute(() -> {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.flush();
                os.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();
                JSONObject json = new JSONObject(sb.toString());
                handler.post(() -> { if(showLoader) hideLoading(); callback.onResult(json); });
            } catch (Exception e) {
                handler.post(() -> { if(showLoader) hideLoading(); callback.onError(e.getMessage()); });
            }
        });
    }

    private void showLoading(String msg) {
        // Does nothing when the loader is already visible, so the message of an earlier call stays
        // on screen.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    private String urlEncode(String s) {
        // UTF-8 is always supported, so in practice the raw-string fallback is not reached.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // ---------- 初始化 ----------
    private void initApiTokenWithDialog() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("正在初始化…");
        pd.setCancelable(false);
        pd.show();
        fetchGet(API_BASE + "?action=generate_token", new ApiCallback() {
            @Override public void onResult(JSONObject json) {
                pd.dismiss();
                try {
                    if (json.getBoolean("success")) {
                        apiToken = json.getString("token");
                        toast("初始化成功");
                    } else toast(json.optString("message", "初始化失败"));
                } catch (Exception e) { toast("解析token失败"); }
            }
            @Override public void onError(String err) { pd.dismiss(); toast("网络错误: " + err); }
        }, false);
    }

    // ---------- 获取账号流程 ----------
    private void showCaptcha() {
        // Checks run in order: no token starts initialisation and the user must tap again, then
        // the cooldown, then the busy flag.
        if (apiToken.isEmpty()) {
            Toast.makeText(this, "正在初始化，请稍候", Toast.LENGTH_SHORT).show();
            initApiTokenWithDialog();
            return;
        }
        if (cooldownSec > 0) { toast("请等待 " + cooldownSec + " 秒后再试"); return; }
        if (isGettingCaptcha) return;
        isGettingCaptcha = true;
        btnGetAccount.setEnabled(false);
        btnGetAccount.setText("获取中...");

        // A separate dialog because this request is handled directly rather than through fetchGet:
        // the reply is an image, with its id and hint carried in headers.
        ProgressDialog captchaLoading = new ProgressDialog(this);
        captchaLoading.setMessage("正在获取验证码...");
        captchaLoading.setCancelable(false);
        captchaLoading.show();

        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // The _t timestamp makes each URL different, so a cached earlier image is not
                // returned.
                String urlStr = API_BASE + "?action=get_captcha&token=" + urlEncode(apiToken) + "&_t=" + System.currentTimeMillis();
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.connect();
                // Any status other than 200 goes to the catch block, which restores the button and
                // reports the message.
                if (conn.getResponseCode() != 200) throw new Exception("服务器错误: " + conn.getResponseCode());
                String id = conn.getHeaderField("X-Captcha-Id");
                String hintRaw = conn.getHeaderField("X-Captcha-Hint");
                if (id == null) throw new Exception("未返回验证码序列号");
                captchaId = id;
                // The hint header is URL-encoded; when it is absent the dialog falls back to a
                // default prompt.
                String hint = hintRaw != null ? URLDecoder.decode(hintRaw, "UTF-8") : null;
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which is handled on the
                // main thread below.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                handler.post(() -> {
                    captchaLoading.dismiss();
                    // The button and busy flag are reset in both the success and the failure path,
                    // so a second attempt is always possible afterwards.
                    btnGetAccount.setEnabled(true);
                    btnGetAccount.setText("获取账号");
                    isGettingCaptcha = false;
                    if (bitmap != null) showCaptchaDialog(bitmap, hint);
                    else toast("验证码图片加载失败");
                });
            } catch (Exception e) {
                if (conn != null) conn.disconnect();
                handler.post(() -> {
                    captchaLoading.dismiss();
                    btnGetAccount.setEnabled(true);
                    btnGetAccount.setText("获取账号");
                    isGettingCaptcha = false;
                    toast("获取验证码失败: " + e.getMessage());
                });
            }
        });
    }

    /**
     * The dialog cannot be dismissed by tapping outside; it closes only through cancel or a
     * non-empty answer. Tapping the image opens a second dialog with a larger copy.
     */
    private void showCaptchaDialog(Bitmap image, String hint) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_captcha_image, null);
        ImageView ivCaptcha = dialogView.findViewById(R.id.iv_captcha);
        TextView tvHint = dialogView.findViewById(R.id.tv_captcha_hint);
        TextView tvLoading = dialogView.findViewById(R.id.tv_loading);
        EditText etAnswer = dialogView.findViewById(R.id.et_answer);
        Button btnVerify = dialogView.findViewById(R.id.btn_verify);

        ivCaptcha.setImageBitmap(image);
        ivCaptcha.setVisibility(View.VISIBLE);
        tvLoading.setVisibility(View.GONE);
        if (hint != null && !hint.isEmpty()) tvHint.setText(hint);
        else tvHint.setText("请输入图片中的内容");

        ivCaptcha.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ImageView zoomed = new ImageView(this);
            zoomed.setImageBitmap(image);
            zoomed.setPadding(20,20,20,20);
            builder.setView(zoomed).show();
        });

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("验证码")
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton("取消", (d,w)->{})
                .create();

        btnVerify.setOnClickListener(v -> {
            String answer = etAnswer.getText().toString().trim();
            // An empty answer leaves the dialog open so the user can type again.
            if (answer.isEmpty()) { toast("请输入答案"); return; }
            dialog.dismiss();
            submitVerify(answer);
        });
        dialog.show();
    }

    private void submitVerify(String answer) {
        // Needs both a token and a captcha id from an earlier fetch; the busy flag drops repeated
        // submits.
        if (apiToken.isEmpty() || captchaId.isEmpty()) { toast("初始化不完整，请重试"); return; }
        if (isSubmitting) return;
        isSubmitting = true;
        String params = "action=get_account&token=" + urlEncode(apiToken)
                + "&captcha_id=" + urlEncode(captchaId)
                + "&answer=" + urlEncode(answer);
        fetchPost(API_BASE, params, new ApiCallback() {
            @Override public void onResult(JSONObject json) {
                isSubmitting = false;
                try {
                    if (json.getBoolean("success")) {
                        String account = json.getString("account");
                        String password = json.getString("password");
                        etAccount.setText(account);
                        etPassword.setText(password);
                        toast("获取成功！");
                        // The server may set the cooldown; without a "cooldown" field it is 30
                        // seconds.
                        int cd = json.optInt("cooldown", 30);
                        startCooldown(cd);
                        // 自动保存到云端
                        saveAccountToHistory(account, password);
                        new AlertDialog.Builder(SecondActivity.this)
                                .setMessage("是否自动复制账号信息？")
                                .setPositiveButton("复制", (d,w)->copyText(account + "----" + password))
                                .setNegativeButton("取消", null).show();
                    } else toast(json.optString("message", "验证失败"));
                } catch (Exception e) { toast("解析结果失败"); }
            }
            @Override public void onError(String err) { isSubmitting = false; toast("请求失败: " + err); }
        }, true);
    }

    // ---------- 自动保存历史 ----------
    private void saveAccountToHistory(String account, String password) {
        String content = account + "----" + password;
        String params = "token=" + urlEncode(userToken)
                + "&category_name=" + urlEncode(CATEGORY_NAME)
                + "&content=" + urlEncode(content);
        fetchPost(USER_DATA_API + "?action=add_item", params, new ApiCallback() {
            @Override public void onResult(JSONObject json) { /* 静默 */ }
            @Override public void onError(String err) { /* 可以忽略，不打扰用户 */ }
        }, false);
    }

    // ---------- 历史记录 ----------
    private void showHistory() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("加载历史记录...");
        pd.show();
        String query = "token=" + urlEncode(userToken) + "&category_name=" + urlEncode(CATEGORY_NAME) + "&page=1&page_size=100";
        fetchGet(USER_DATA_API + "?action=list_items&" + query, new ApiCallback() {
            @Override public void onResult(JSONObject json) {
                pd.dismiss();
                try {
                    if (json.getInt("code") == 200) {
                        JSONArray items = json.optJSONArray("items");
                        // An empty or missing item list shows a toast instead of an empty dialog.
                        if (items == null || items.length() == 0) {
                            toast("暂无历史记录");
                            return;
                        }
                        List<String> historyList = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            historyList.add(item.optString("content", ""));
                        }
                        showHistoryDialog(historyList, items);
                    } else toast(json.optString("msg", "加载失败"));
                } catch (Exception e) { toast("解析错误"); }
            }
            @Override public void onError(String err) { pd.dismiss(); toast("网络错误: " + err); }
        }, false);
    }

    /**
     * Builds one row per item: the text takes the remaining width (weight 1) and the copy and
     * delete buttons sit to its right. The dialog is kept in a field so deleteHistoryItem can
     * close it.
     */
    private void showHistoryDialog(List<String> list, JSONArray itemsArray) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 10, 20, 10);
        for (int i=0; i<list.size(); i++) {
            // A final copy of the loop index is needed so each delete listener reads its own item.
            final int index = i;
            String content = list.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.AXIS_PULL_AFTER);
            TextView tv = new TextView(this);
            tv.setText(content);
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv.setPadding(4, 8, 4, 8);
            row.addView(tv);
            Button btnCopy = new Button(this);
            btnCopy.setText("复制");
            btnCopy.setOnClickListener(v -> copyText(content));
            row.addView(btnCopy);
            Button btnDel = new Button(this);
            btnDel.setText("删除");
            btnDel.setOnClickListener(v -> {
                try {
                    JSONObject item = itemsArray.getJSONObject(index);
                    int seqNo = item.getInt("seq_no");
                    deleteHistoryItem(seqNo);
                } catch (Exception e) { toast("删除失败"); }
            });
            row.addView(btnDel);
            layout.addView(row);
        }
        historyDialog = new AlertDialog.Builder(this)
                .setTitle("小号历史记录")
                .setView(layout)
                .setPositiveButton("关闭", null)
                .create();
        historyDialog.show();
    }

    /**
     * After a successful delete the dialog is closed and the list fetched again, so rows and
     * indices are rebuilt from the server's current data.
     */
    private void deleteHistoryItem(int seqNo) {
        String params = "token=" + urlEncode(userToken)
                + "&category_name=" + urlEncode(CATEGORY_NAME)
                + "&seq_no=" + seqNo;
        fetchPost(USER_DATA_API + "?action=delete_item", params, new ApiCallback() {
            @Override public void onResult(JSONObject json) {
                if (json.optInt("code") == 200) {
                    toast("已删除");
                    historyDialog.dismiss();
                    showHistory();
                } else toast("删除失败");
            }
            @Override public void onError(String err) { toast("网络错误"); }
        }, true);
    }

    @Override
    protected void onDestroy() {
        // The countdown is cancelled and the executor stops taking new tasks; tasks already queued
        // still run, but their posted results are dropped by the handler once the screen is
        // destroyed.
        super.onDestroy();
        if (countdownRunnable != null) handler.removeCallbacks(countdownRunnable);
        executor.shutdown();
    }
}
