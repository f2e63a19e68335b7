/*
 * Checks the two typed paths on the main thread, then hands the merge to a single background
 * thread: collectFiles walks the folder recursively, the list is sorted, and each file's raw bytes
 * are written after a UTF-8 header line. Progress and log lines reach the views through a
 * main-looper handler. The start button is disabled when a merge is queued and enabled again by
 * the post that reports either its end or its IOException.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Merges every file under a folder, in path order, into one output file, each under a line that
 * names its relative path.
 */
public class SourceMergeActivity extends AppCompatActivity {

    private EditText etInputDir, etOutputFile;
    private CheckBox cbIgnoreBak;
    private Button btnStartMerge;
    private ProgressBar progressBar;
    private TextView tvLog;
    /**
     * One thread, so two merges never run at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source_merge);

        etInputDir = findViewById(R.id.et_input_dir);
        etOutputFile = findViewById(R.id.et_output_file);
        cbIgnoreBak = findViewById(R.id.cb_ignore_bak);
        btnStartMerge = findViewById(R.id.btn_start_merge);
        progressBar = findViewById(R.id.progress_bar);
        tvLog = findViewById(R.id.tv_log);

        btnStartMerge.setOnClickListener(v -> startMerge());
    }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    private void startMerge() {
        String inputPath = etInputDir.getText().toString().trim();
        String outputPath = etOutputFile.getText().toString().trim();
        if (inputPath.isEmpty() || outputPath.isEmpty()) { toast("请填写输入目录和输出文件"); return; }
        File inputDir = new File(inputPath);
        // isDirectory is false both for a missing path and for a path that names a plain file.
        if (!inputDir.isDirectory()) { toast("输入目录不存在"); return; }
        File outputFile = new File(outputPath);
        boolean ignoreBak = cbIgnoreBak.isChecked();

        btnStartMerge.setEnabled(false);
        tvLog.setText("");
        progressBar.setProgress(0);
        executor.execute(() -> {
            try {
                List<File> files = new ArrayList<>();
                // Canonical form, so the output file is still recognised when its path is typed
                // with .. or through a link, and an output left inside the input folder by an
                // earlier merge is skipped.
                collectFiles(inputDir, outputFile.getCanonicalFile(), ignoreBak, files);
                // All paths share the input folder as prefix, so this is the order of relative paths.
                Collections.sort(files);
                // Handler posts run in the order they were made, so the maximum is set before any
                // setProgress below.
                handler.post(() -> progressBar.setMax(files.size()));
                try (OutputStream out = new FileOutputStream(outputFile)) {
                    for (int i = 0; i < files.size(); i++) {
                        // Paths returned by listFiles start with their parent's path, so dropping
                        // the input folder's path and one separator leaves the relative path:
                        // input /sdcard/src and file /sdcard/src/a/B.java give a/B.java.
                        String relative = files.get(i).getPath().substring(inputDir.getPath().length() + 1);
                        out.write(("===== " + relative + " =====\n").getBytes("UTF-8"));
                        try (InputStream in = new FileInputStream(files.get(i))) {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                        }
                        // Ends each file with a newline so the next header starts on its own line,
                        // even when a file lacks a final newline.
                        out.write('\n');
                        int done = i + 1;
                        handler.post(() -> {
                            tvLog.append(relative + "\n");
                            progressBar.setProgress(done);
                        });
                    }
                }
                handler.post(() -> {
                    tvLog.append("合并完成，共 " + files.size() + " 个文件");
                    btnStartMerge.setEnabled(true);
                });
            } catch (IOException e) {
                // On failure the output keeps whatever was written so far; only the toast and the
                // button change.
                handler.post(() -> {
                    toast("合并失败：" + e.getMessage());
                    btnStartMerge.setEnabled(true);
                });
            }
        });
    }

    /**
     * Adds every file below dir, leaving out the output file and, when ignoreBak is set, names
     * ending in .bak.
     */
    private void collectFiles(File dir, File outputFile, boolean ignoreBak, List<File> files) throws IOException {
        File[] children = dir.listFiles();
        // listFiles returns null for a folder it cannot read, which is then skipped without a
        // message.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, outputFile, ignoreBak, files);
            } else if (!(ignoreBak && child.getName().endsWith(".bak"))
                    && !child.getCanonicalFile().equals(outputFile)) {
                files.add(child);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets a merge that is already running finish.
        executor.shutdown();
    }
}
