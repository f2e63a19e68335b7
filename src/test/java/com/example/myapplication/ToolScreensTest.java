/*
 * Runs the tool screens under Robolectric without the backend. The screens covered are display
 * size and density overrides through a shell whose wm state is kept in the file named by WM_STATE,
 * the device ID, the dotted-address lister, and a folder merge into one text file. Each test
 * drives a screen through its views and checks the text shown, toasts, the clipboard or files
 * written.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ToolScreensTest extends AppHarness {

    @Test
    public void resolutionPresetAndResetsRunThroughTheRootShell() throws Exception {
        // Deleting the state file starts from no overrides, so only the physical size and density
        // show.
        File state = new File(System.getenv("WM_STATE"));
        state.delete();
        ThirdActivity activity = Robolectric.buildActivity(ThirdActivity.class).setup().get();
        // The display text is filled in from a command's output, so the test waits for it rather
        // than reading it at once.
        waitFor(() -> text(activity.findViewById(R.id.tv_current_display)).equals("Physical size: 1080x2400\nPhysical density: 440"));
        ((Spinner) activity.findViewById(R.id.spinner_size)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_dpi)).setSelection(0);
        // Going by the expected text, size position 1 and density position 0 apply 720x1280 and
        // 320.
        activity.findViewById(R.id.btn_apply_preset).performClick();
        waitFor(() -> text(activity.findViewById(R.id.tv_current_display)).equals(
                "Physical size: 1080x2400\nOverride size: 720x1280\nPhysical density: 440\nOverride density: 320"));
        // Resetting the size removes only the size override. The density override stays until its
        // own reset.
        activity.findViewById(R.id.btn_reset_size).performClick();
        waitFor(() -> text(activity.findViewById(R.id.tv_current_display)).equals(
                "Physical size: 1080x2400\nPhysical density: 440\nOverride density: 320"));
        activity.findViewById(R.id.btn_reset_dpi).performClick();
        waitFor(() -> text(activity.findViewById(R.id.tv_current_display)).equals("Physical size: 1080x2400\nPhysical density: 440"));

        // A command that fails (wm can't write its state) is reported as needing root, with its output.
        File blocker = new File(state.getPath() + ".tmp");
        // The directory sits where wm writes its state, so the next command fails. finally removes
        // it, so later runs find the path free.
        assertTrue(blocker.mkdir());
        try {
            activity.findViewById(R.id.btn_reset_dpi).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The toast is expected to carry the command's own error output after the
            // root-permission message.
            assertTrue(ShadowToast.getTextOfLatestToast().matches("需要Root权限：.*Is a directory"));
        } finally {
            blocker.delete();
        }
    }

    @Test
    public void deviceIdIsShownAndCopied() {
        // The ID is set before the activity is built, so it reads this value on create.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        FourthActivity activity = Robolectric.buildActivity(FourthActivity.class).setup().get();
        assertEquals("9774d56d682e549c", text(activity.findViewById(R.id.tv_android_id)));
        activity.findViewById(R.id.tv_android_id).performClick();
        assertEquals("9774d56d682e549c", clipboard());
        assertEquals("设备ID已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infiniteEmailListsDottedVariantsUpToAHundred() {
        InfiniteEmailActivity activity = Robolectric.buildActivity(InfiniteEmailActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.ll_mail_list);
        type(activity.findViewById(R.id.et_email), "abc@gmail.com");
        activity.findViewById(R.id.btn_get_email).performClick();
        // "abc" has two gaps, so masks 1, 2 and 3 give a.bc, ab.c and a.b.c in that order.
        String[] expected = {"a.bc@gmail.com", "ab.c@gmail.com", "a.b.c@gmail.com"};
        assertEquals(expected.length, list.getChildCount());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], text(((LinearLayout) list.getChildAt(i)).getChildAt(0)));
        ((LinearLayout) list.getChildAt(2)).getChildAt(1).performClick();
        assertEquals("a.b.c@gmail.com", clipboard());

        // Ten letters have nine gaps, capped at 7, so there are 127 masks. The list stops at 100
        // rows.
        type(activity.findViewById(R.id.et_email), "abcdefghij@x.com");
        activity.findViewById(R.id.btn_get_email).performClick();
        assertEquals(100, list.getChildCount());

        for (String bad : new String[]{"", "a@x.com", "abc", "ab@c@d"}) {
            type(activity.findViewById(R.id.et_email), bad);
            activity.findViewById(R.id.btn_get_email).performClick();
            assertEquals(bad, 0, list.getChildCount());
            assertEquals("请输入有效邮箱", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sourceMergeJoinsFilesInPathOrderLeavingOutBakAndTheOutput() throws Exception {
        // The input holds sub/a.txt, b.txt and old.bak. merged.txt is written into the same
        // directory.
        Path dir = Files.createTempDirectory("merge");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/a.txt"), "A");
        Files.writeString(dir.resolve("b.txt"), "B");
        Files.writeString(dir.resolve("old.bak"), "X");
        Path out = dir.resolve("merged.txt");
        SourceMergeActivity activity = Robolectric.buildActivity(SourceMergeActivity.class).setup().get();
        // A missing input directory gives a toast and writes no output file.
        type(activity.findViewById(R.id.et_input_dir), dir + "/missing");
        type(activity.findViewById(R.id.et_output_file), out.toString());
        activity.findViewById(R.id.btn_start_merge).performClick();
        assertEquals("输入目录不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(Files.exists(out));

        type(activity.findViewById(R.id.et_input_dir), dir.toString());
        // Going by the expected output, this click turns on skipping .bak files, so old.bak is
        // left out.
        activity.findViewById(R.id.cb_ignore_bak).performClick();
        activity.findViewById(R.id.btn_start_merge).performClick();
        waitFor(() -> text(activity.findViewById(R.id.tv_log)).endsWith("合并完成，共 2 个文件"));
        // Files are joined by relative path, b.txt before sub/a.txt. Each gets a header line and
        // its text with a newline. merged.txt is not merged into itself.
        assertEquals("===== b.txt =====\nB\n===== sub/a.txt =====\nA\n", Files.readString(out));
        assertEquals("b.txt\nsub/a.txt\n合并完成，共 2 个文件", text(activity.findViewById(R.id.tv_log)));
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        // Both the progress and the maximum equal the two files merged.
        assertEquals(2, bar.getProgress());
        assertEquals(2, bar.getMax());
    }
}
