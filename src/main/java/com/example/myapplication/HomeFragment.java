/*
 * Builds the home screen: buttons that open other screens, plus a marquee, an announcement, two
 * link buttons and a user agreement whose text comes from a server. loadRemoteContent queues one
 * task on a single-thread executor, which fetches ids 1 through 5 in order. Each fetchContent
 * posts its result to the main thread through the handler, where the callback sets the marquee or
 * stores the text in a field. The click handlers read those fields, so until a fetch ends, or if
 * it fails, they hold empty strings and the buttons show a "not available yet" toast instead.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private TextView tvMarquee;
    /**
     * One worker thread, so the five requests run one after another rather than in parallel.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so callbacks can touch views and the content fields on the UI
     * thread, where the click handlers also read them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The server base comes from the server.url system property, with a fixed default. It must end
     * with a slash, because the endpoint name is appended directly.
     */
    private static final String BASE_URL = System.getProperty("server.url", "https://content.example/");

    private String contentAnnouncement = "";
    private String contentQQGroupLink = "";
    private String contentWebsiteLink = "";
    private String contentUserAgreement = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        tvMarquee = view.findViewById(R.id.tv_marquee);
        loadRemoteContent();

        view.findViewById(R.id.btn_account).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SecondActivity.class))
        );
        view.findViewById(R.id.btn_resolution).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), ThirdActivity.class))
        );
        view.findViewById(R.id.btn_device_id).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), FourthActivity.class))
        );

        view.findViewById(R.id.btn_infinite_email).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), InfiniteEmailActivity.class))
        );

        view.findViewById(R.id.btn_source_merge).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SourceMergeActivity.class)));

        view.findViewById(R.id.btn_crypto).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), CryptoActivity.class)));

        view.findViewById(R.id.btn_sms_decode).setOnClickListener(v ->
                Toast.makeText(getContext(), "功能开发中", Toast.LENGTH_SHORT).show()
        );

        view.findViewById(R.id.btn_announcement).setOnClickListener(v -> {
            if (contentAnnouncement.isEmpty()) {
                Toast.makeText(getContext(), "暂无公告", Toast.LENGTH_SHORT).show();
            } else {
                // A null listener on the button just dismisses the dialog.
                new AlertDialog.Builder(getContext())
                        .setTitle("公告")
                        .setMessage(contentAnnouncement)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });

        view.findViewById(R.id.btn_qq_group).setOnClickListener(v -> {
            if (contentQQGroupLink.isEmpty()) {
                Toast.makeText(getContext(), "暂无群链接", Toast.LENGTH_SHORT).show();
            } else {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // link, and that becomes a toast here.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentQQGroupLink));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "无法打开链接", Toast.LENGTH_SHORT).show();
                }
            }
        });

        view.findViewById(R.id.btn_website).setOnClickListener(v -> {
            if (contentWebsiteLink.isEmpty()) {
                Toast.makeText(getContext(), "暂无官网链接", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentWebsiteLink));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "无法打开链接", Toast.LENGTH_SHORT).show();
                }
            }
        });

        view.findViewById(R.id.btn_user_agreement).setOnClickListener(v -> {
            if (contentUserAgreement.isEmpty()) {
                Toast.makeText(getContext(), "暂无用户协议", Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle("用户协议")
                        .setMessage(contentUserAgreement)
                        .setPositiveButton("同意", null)
                        .show();
            }
        });

        return view;
    }

    private void loadRemoteContent() {
        executor.execute(() -> {
            fetchContent(1, content -> {
                // Empty content, including any failure, falls back to a fixed welcome line.
                // setSelected(true) is what lets a marquee-ellipsized TextView start scrolling.
                tvMarquee.setText(content.isEmpty() ? "欢迎使用爱玩盒子" : content);
                tvMarquee.setSelected(true);
            });
            fetchContent(2, content -> contentAnnouncement = content);
            fetchContent(3, content -> contentQQGroupLink = content);
            fetchContent(4, content -> contentWebsiteLink = content);
            fetchContent(5, content -> contentUserAgreement = content);
        });
    }

    private void fetchContent(int id, ContentCallback callback) {
        HttpURLConnection conn = null;
        try {
            // The request URL is the base plus content_api.php, with the numeric id as a query
            // parameter.
            URL url = new URL(BASE_URL + "content_api.php?id=" + id);
            conn = (HttpURLConnection) url.openConnection();
            // Five-second connect and read timeouts; a timeout throws and is reported as empty
            // content.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, which JSON tolerates, since line breaks
                // there only separate tokens.
                sb.append(line);
            }
            br.close();
            conn.disconnect();

            JSONObject json = new JSONObject(sb.toString());
            String content = "";
            // getInt throws if code is missing, which the catch turns into empty content; any code
            // other than 200 also gives an empty string.
            if (json.getInt("code") == 200) {
                content = json.optString("content", "");
            }
            String finalContent = content;
            handler.post(() -> callback.onContent(finalContent));
        } catch (Exception e) {
            if (conn != null) conn.disconnect();
            handler.post(() -> callback.onContent(""));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets the already queued fetch task finish but accepts no new tasks.
        executor.shutdown();
    }

    /**
     * Always called on the main thread, through the handler in fetchContent.
     */
    private interface ContentCallback {
        void onContent(String content);
    }
}
