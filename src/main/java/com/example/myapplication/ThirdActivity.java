/*
 * Each button builds wm commands from the spinner presets and passes them to runAsRoot, which runs
 * them on a single background thread through su and then reads wm size and wm density again to
 * refresh the display text on the main thread. su starts su -c with one command, gathers its
 * combined output and turns a non-zero exit code into an exception whose message is that output,
 * so a failure ends as a toast.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolution tool: changes and resets the display size and density with `wm`, run through a root
 * shell, and shows what `wm size` and `wm density` print afterwards.
 */
public class ThirdActivity extends AppCompatActivity {

    private static final String[] SIZES = {"1080x1920", "720x1280", "1440x2560"};
    private static final String[] DPIS = {"320", "420", "480"};

    private TextView tvCurrentDisplay;
    private Spinner spinnerSize, spinnerDpi;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third);

        tvCurrentDisplay = findViewById(R.id.tv_current_display);
        spinnerSize = findViewById(R.id.spinner_size);
        spinnerDpi = findViewById(R.id.spinner_dpi);
        spinnerSize.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, SIZES));
        spinnerDpi.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, DPIS));

        // Size before density: choosing 720x1280 and 420 runs wm size 720x1280, then wm density
        // 420.
        findViewById(R.id.btn_apply_preset).setOnClickListener(v -> runAsRoot(
                "wm size " + spinnerSize.getSelectedItem(), "wm density " + spinnerDpi.getSelectedItem()));
        findViewById(R.id.btn_reset_size).setOnClickListener(v -> runAsRoot("wm size reset"));
        findViewById(R.id.btn_reset_dpi).setOnClickListener(v -> runAsRoot("wm density reset"));

        // No commands, so only the current size and density are read and shown.
        runAsRoot();
    }

    /**
     * Runs the commands one after another off the main thread, then reads the display line again.
     * The first failure stops the rest and is shown in a toast.
     */
    private void runAsRoot(String... commands) {
        executor.execute(() -> {
            try {
                for (String command : commands) su(command);
                String display = su("wm size") + "\n" + su("wm density");
                handler.post(() -> tvCurrentDisplay.setText(display));
            } catch (Exception e) {
                // The message is the command's output, or the IOException text when su cannot be
                // started at all.
                handler.post(() -> Toast.makeText(this, "需要Root权限：" + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    private String su(String command) throws Exception {
        // Merging stderr into stdout leaves one pipe to drain, so the child cannot block on an
        // unread error stream, and error text ends up in the exception message.
        Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to end of stream before waitFor; waiting first could hang once the child filled
        // the pipe.
        try (InputStream is = process.getInputStream()) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) out.write(buf, 0, len);
        }
        // trim drops trailing newlines, so the size and density outputs join with exactly one line
        // break.
        String output = out.toString("UTF-8").trim();
        if (process.waitFor() != 0) throw new Exception(output);
        return output;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
}
