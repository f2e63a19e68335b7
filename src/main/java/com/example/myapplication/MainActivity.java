/*
 * Runs the app's launch flow. The splash layout stays up while a single background thread first
 * fetches an official website link and then asks the update server whether a newer version exists.
 * The answer is posted back through the handler and leads to one of three screens: a full-screen
 * forced update, the three-tab main screen with an optional update dialog, or the main screen
 * alone on any failure. Both update paths can download an APK on the same worker thread, show
 * progress in a dialog, and hand the file to the system installer. Every UI change from background
 * work goes through the handler.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String APP_VERSION = "1.2.0";
    /**
     * The base comes from the server.url system property when it is set, else from the default.
     * The endpoint name is appended directly, so the base must end with a slash. CONTENT_API uses
     * the same base.
     */
    private static final String SERVER_URL = System.getProperty("server.url", "https://updates.example/") + "api.php";
    private static final String CONTENT_API = System.getProperty("server.url", "https://updates.example/") + "content_api.php";
    private static final String DEFAULT_OFFICIAL_URL = "https://updates.example";

    /**
     * One worker thread runs tasks in the order they are submitted. The website fetch started in
     * onCreate ends or times out before the update check begins, and a download queues behind
     * both.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // 界面销毁后到达的结果不再处理
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // post() wraps each Runnable in a Message that passes through here, so this check
            // covers every handler.post in the class.
            if (!isDestroyed()) super.dispatchMessage(msg);
        }
    };

    private TextView tabFunction, tabMessage, tabProfile;
    private Fragment homeFragment, messageFragment, profileFragment;
    private String currentTab = "function";
    
    // 返回键双击退出时间记录
    private long lastBackPressTime = 0;
    
    // 官网链接（从远端获取）
    private String officialWebsiteUrl = DEFAULT_OFFICIAL_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash stays until checkUpdate posts a result, and every outcome replaces it through
        // setContentView.
        setContentView(R.layout.activity_splash);
        
        // 预加载官网链接
        fetchOfficialWebsite();
        
        // This is queued behind the website fetch on the same thread, so the check starts only
        // once that fetch has finished or failed.
        checkUpdate();
    }
    
    // 从远端获取官网链接
    private void fetchOfficialWebsite() {
        executor.execute(() -> {
            try {
                URL url = new URL(CONTENT_API + "?id=4");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                conn.disconnect();
                
                JSONObject json = new JSONObject(result.toString());
                // The link is kept only when code is 200 and content is a non-empty http or https
                // URL. Any other reply, or any exception such as JSON without code, leaves the
                // default in place.
                if (json.getInt("code") == 200) {
                    String content = json.optString("content", "");
                    if (!content.isEmpty() && (content.startsWith("http://") || content.startsWith("https://"))) {
                        officialWebsiteUrl = content;
                    }
                }
            } catch (Exception e) {
                // 获取失败时使用默认地址
            }
        });
    }

    private void checkUpdate() {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // The built-in version goes out as a query parameter so the server decides whether
                // it is outdated, e.g. ...api.php?action=check_update&version=1.2.0.
                String api = SERVER_URL + "?action=check_update&version=" + APP_VERSION;
                URL url = new URL(api);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("GET");
                conn.connect();

                // A non-200 status is turned into an exception so it takes the same fallback as a
                // network error: a toast, then the main screen.
                if (conn.getResponseCode() != 200) {
                    throw new Exception("服务器错误");
                }

                InputStream is = conn.getInputStream();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    result.write(buffer, 0, len);
                }
                is.close();
                conn.disconnect();

                JSONObject json = new JSONObject(result.toString("UTF-8"));
                int code = json.getInt("code");
                // has_update is read only when code is 200. If code is 200 but the key is missing,
                // getBoolean throws and the catch shows the main screen.
                boolean hasUpdate = code == 200 && json.getBoolean("has_update");

                if (hasUpdate) {
                    boolean forced = json.getBoolean("forced");
                    String version = json.getString("version");
                    String content = json.getString("content");
                    String dlUrl = json.getString("url");

                    handler.post(() -> {
                        // A forced update replaces the splash with the update screen and never
                        // builds the tabs. An optional one shows the main screen first so the
                        // dialog sits over the tabs.
                        if (forced) {
                            showForcedUpdate(version, content, dlUrl);
                        } else {
                            showMainScreen();
                            showOptionalUpdate(version, content, dlUrl);
                        }
                    });
                } else {
                    handler.post(this::showMainScreen);
                }

            } catch (Exception e) {
                // When an exception is thrown before the normal disconnect runs, the connection is
                // released here instead.
                if (conn != null) conn.disconnect();
                handler.post(() -> {
                    Toast.makeText(MainActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
                    showMainScreen();
                });
            }
        });
    }

    /**
     * Builds the tab UI. All three fragments are added to one container and two are hidden, so a
     * tab switch only toggles visibility and each fragment keeps its state.
     */
    private void showMainScreen() {
        setContentView(R.layout.activity_main);

        tabFunction = findViewById(R.id.tab_function);
        tabMessage = findViewById(R.id.tab_message);
        tabProfile = findViewById(R.id.tab_profile);

        homeFragment = new HomeFragment();
        messageFragment = new MessageFragment();
        profileFragment = new ProfileFragment();

        FragmentManager fm = getSupportFragmentManager();
        // This runs from a posted background result, possibly after the activity's state has been
        // saved. There commit would throw, but commitAllowingStateLoss does not.
        fm.beginTransaction()
            .add(R.id.fragment_container, homeFragment, "home")
            .add(R.id.fragment_container, messageFragment, "message")
            .add(R.id.fragment_container, profileFragment, "profile")
            .hide(messageFragment)
            .hide(profileFragment)
            .commitAllowingStateLoss();

        // 0xFF4F6EF7 is an opaque ARGB color that marks the active tab. switchTab applies the same
        // values.
        tabFunction.setTextColor(0xFF4F6EF7);
        tabFunction.setTypeface(null, android.graphics.Typeface.BOLD);
        tabMessage.setTextColor(Color.GRAY);
        tabMessage.setTypeface(null, android.graphics.Typeface.NORMAL);
        tabProfile.setTextColor(Color.GRAY);
        tabProfile.setTypeface(null, android.graphics.Typeface.NORMAL);

        tabFunction.setOnClickListener(v -> switchTab("function"));
        tabMessage.setOnClickListener(v -> switchTab("message"));
        tabProfile.setOnClickListener(v -> switchTab("profile"));

        currentTab = "function";
    }

    /**
     * Expects one of the three strings passed by the tab listeners, and needs showMainScreen to
     * have run so the fragments and labels exist. The switch picks one fragment to show and two to
     * hide, then restyles the labels to match. For example, message shows messageFragment and
     * bolds tabMessage, while the function and profile labels turn gray.
     */
    private void switchTab(String tab) {
        Fragment showFragment = null;
        Fragment hideFragment1 = null;
        Fragment hideFragment2 = null;
        TextView activeTab = null;
        TextView inactiveTab1 = null;
        TextView inactiveTab2 = null;

        switch (tab) {
            case "function":
                showFragment = homeFragment;
                hideFragment1 = messageFragment;
                hideFragment2 = profileFragment;
                activeTab = tabFunction;
                inactiveTab1 = tabMessage;
                inactiveTab2 = tabProfile;
                break;
            case "message":
                showFragment = messageFragment;
                hideFragment1 = homeFragment;
                hideFragment2 = profileFragment;
                activeTab = tabMessage;
                inactiveTab1 = tabFunction;
                inactiveTab2 = tabProfile;
                break;
            case "profile":
                showFragment = profileFragment;
                hideFragment1 = homeFragment;
                hideFragment2 = messageFragment;
                activeTab = tabProfile;
                inactiveTab1 = tabFunction;
                inactiveTab2 = tabMessage;
                break;
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
            .hide(hideFragment1)
            .hide(hideFragment2)
            .show(showFragment)
            .commit();

        activeTab.setTextColor(0xFF4F6EF7);
        activeTab.setTypeface(null, android.graphics.Typeface.BOLD);
        inactiveTab1.setTextColor(Color.GRAY);
        inactiveTab1.setTypeface(null, android.graphics.Typeface.NORMAL);
        inactiveTab2.setTextColor(Color.GRAY);
        inactiveTab2.setTypeface(null, android.graphics.Typeface.NORMAL);

        currentTab = tab;
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. A press at 10,000 ms records the time and shows a
        // toast. A second press at 11,500 ms is 1,500 ms later and runs the default back handling;
        // one at 12,500 ms only restarts the timer.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime < 2000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = currentTime;
            Toast.makeText(this, "再按一次返回键退出应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the whole layout, so the user can only download, open the website, or exit. Passing
     * true to startDownload makes a failed download close the activity.
     */
    private void showForcedUpdate(String version, String content, String url) {
        setContentView(R.layout.activity_force_update);

        TextView tvVersion = findViewById(R.id.tv_update_version);
        TextView tvContent = findViewById(R.id.tv_update_content);
        Button btnUpdate = findViewById(R.id.btn_update_now);
        Button btnOfficial = findViewById(R.id.btn_official_site);
        Button btnExit = findViewById(R.id.btn_exit_app);

        tvVersion.setText("版本：" + version);
        tvContent.setText(content);

        btnUpdate.setOnClickListener(v -> startDownload(url, true));
        btnOfficial.setOnClickListener(v -> openOfficialWebsite());
        btnExit.setOnClickListener(v -> finish());
    }

    /**
     * Shown over the main screen. The negative button has no listener, so it only closes the
     * dialog and the tabs stay usable.
     */
    private void showOptionalUpdate(String version, String content, String url) {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("发现新版本")
            .setMessage("版本：" + version + "\n\n" + content)
            .setPositiveButton("立即更新", (d, w) -> startDownload(url, false))
            .setNeutralButton("官网更新", (d, w) -> openOfficialWebsite())
            .setNegativeButton("取消", null)
            .create();
        dialog.show();
    }
    
    // 打开官网更新
    private void openOfficialWebsite() {
        // Uses whatever officialWebsiteUrl holds when the button is tapped: the remote link if the
        // fetch succeeded, else the default. If no app can handle the link, startActivity throws
        // and the user gets a toast instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(officialWebsiteUrl));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开官网链接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog, then streams the file on the worker thread into update.apk,
     * overwriting any earlier copy. Success leads to the install prompt. On failure the dialog is
     * dismissed, the error message is shown, and the forced flag decides whether the activity
     * finishes.
     */
    private void startDownload(String urlStr, boolean forced) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在下载更新");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Because the dialog cannot be cancelled, it stays until the worker posts success or
        // failure.
        progressDialog.setCancelable(false);
        progressDialog.show();

        executor.execute(() -> {
            HttpURLConnection conn = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                conn.connect();

                if (conn.getResponseCode() != 200) {
                    throw new Exception("文件不存在");
                }

                // This is -1 when the server sends no length. Progress then stays at -1, and the
                // dialog is never updated during the download.
                int total = conn.getContentLength();
                bis = new BufferedInputStream(conn.getInputStream(), 32768);
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // Falls back to internal storage when external app storage is unavailable.
                if (dir == null || !dir.exists()) dir = getFilesDir();
                File apkFile = new File(dir, "update.apk");
                fos = new FileOutputStream(apkFile);

                byte[] buffer = new byte[32768];
                int len;
                int downloaded = 0;
                int lastProgress = -1;
                long startTime = System.currentTimeMillis();
                long lastUpdateTime = startTime;

                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    downloaded += len;
                    
                    long currentTime = System.currentTimeMillis();
                    // The percent is computed from a long product so it cannot overflow an int.
                    // For example, 5,242,880 of 10,485,760 bytes gives 524,288,000 / 10,485,760 =
                    // 50.
                    int progress = total > 0 ? (int) (downloaded * 100L / total) : -1;
                    
                    // A post happens only when the whole-number percent rises, so the main thread
                    // gets at most 101 updates whatever the file size.
                    if (progress > lastProgress && (currentTime - lastUpdateTime >= 100 || progress - lastProgress >= 1)) {
                        lastProgress = progress;
                        lastUpdateTime = currentTime;
                        
                        long elapsedTime = currentTime - startTime;
                        String speedText = "";
                        // Before 500 ms the title shows no speed. For example, 2,048,000 bytes
                        // after 4,000 ms is 2,000 KB over 4 s, shown as 500 KB/s.
                        if (elapsedTime > 500) {
                            float speed = (downloaded / 1024.0f) / (elapsedTime / 1000.0f);
                            speedText = String.format("%.0f KB/s", speed);
                        }
                        
                        final String finalSpeedText = speedText;
                        handler.post(() -> {
                            String title = "下载中 " + progress + "%" + (finalSpeedText.isEmpty() ? "" : " (" + finalSpeedText + ")");
                            
                            SpannableString spannable = new SpannableString(title);
                            // A size of 12 with dip set to true makes the whole title 12
                            // density-independent pixels.
                            spannable.setSpan(new AbsoluteSizeSpan(12, true), 0, title.length(), 0);
                            progressDialog.setTitle(spannable);
                            progressDialog.setProgress(progress);
                        });
                    }
                }

                // The streams are closed before the install prompt is posted, so the file is
                // complete on disk when the installer reads it.
                fos.flush();
                fos.close();
                bis.close();
                conn.disconnect();

                handler.post(() -> {
                    progressDialog.dismiss();
                    showInstallDialog(apkFile);
                });

            } catch (Exception e) {
                // 出错时释放连接与流
                if (conn != null) {
                    conn.disconnect();
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception ignored) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                handler.post(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, "下载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    // A failed forced download closes the activity. A failed optional download
                    // leaves the main screen in place.
                    if (forced) finish();
                });
            }
        });
    }

    /**
     * Choosing later only closes the dialog. The file stays where it was saved until a later
     * download overwrites it.
     */
    private void showInstallDialog(File apkFile) {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("下载完成")
            .setMessage("更新包已下载完毕，是否立即安装？")
            .setPositiveButton("立即安装", (d, w) -> installApk(apkFile))
            .setNegativeButton("稍后", null)
            .create();
        dialog.show();
    }

    private void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus .fileprovider. It has to match a FileProvider
        // declared with that authority whose paths include the save directory, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
        // This gives the installer temporary read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets a running check or download finish. Any results it
        // then posts are dropped by the handler.
        executor.shutdown();
    }
}
