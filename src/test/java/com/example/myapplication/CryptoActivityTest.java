/*
 * Tests the encrypt/decrypt screen on a fresh activity built before each test. run selects mode
 * and algorithm in the two spinners, types the input, clears the output, clicks execute and reads
 * the output once the button is enabled again. Key and IV text typed in a test stays in place
 * across its run calls.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CryptoActivityTest extends AppHarness {

    /**
     * Listed in the spinner's order: run uses the position in this array as the spinner selection.
     */
    private static final String[] ALGORITHMS = {"URL", "Hex", "Base64", "Base64URL", "AES", "3DES", "XOR", "Rot13"};
    private CryptoActivity activity;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(CryptoActivity.class).setup().get();
    }

    private String run(String mode, String algorithm, String input) {
        ((Spinner) activity.findViewById(R.id.encrypt_decrypt_spinner)).setSelection(mode.equals("加密") ? 0 : 1);
        ((Spinner) activity.findViewById(R.id.algorithm_spinner)).setSelection(java.util.Arrays.asList(ALGORITHMS).indexOf(algorithm));
        type(activity.findViewById(R.id.input_text), input);
        type(activity.findViewById(R.id.output_text), "");
        View execute = activity.findViewById(R.id.execute_btn);
        execute.performClick();
        // waitFor keeps running the main looper until the button is enabled, so work posted back
        // from another thread has reached the output field.
        waitFor(execute::isEnabled);
        return text(activity.findViewById(R.id.output_text));
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void everyAlgorithmRoundTripsAndShowsOnlyTheFieldsItNeeds() {
        String plain = "Hello, 世界 a+b/c?";
        type(activity.findViewById(R.id.key_input), "k3y");
        type(activity.findViewById(R.id.iv_input), "iv");
        for (String algorithm : ALGORITHMS) {
            String encrypted = run("加密", algorithm, plain);
            // Trimmed, so a result differing only by surrounding whitespace still counts as
            // unchanged.
            assertNotEquals(algorithm, plain.trim(), encrypted.trim());
            assertEquals(algorithm, plain, run("解密", algorithm, encrypted));
            boolean key = algorithm.equals("AES") || algorithm.equals("3DES") || algorithm.equals("XOR");
            assertEquals(algorithm, key, shown(R.id.key_layout) && shown(R.id.btn_gen_key));
            assertEquals(algorithm, key && !algorithm.equals("XOR"), shown(R.id.iv_card) && shown(R.id.btn_gen_iv));
        }
        assertEquals("Uryyb, 世界", run("加密", "Rot13", "Hello, 世界"));
        // 世 is the UTF-8 bytes E4 B8 96.
        assertEquals("e4b896", run("加密", "Hex", "世"));
        // With key k3y: 0x41 XOR 0x6B is 0x2a and 0x42 XOR 0x33 is 0x71.
        assertEquals("2a71", run("加密", "XOR", "AB"));
        // Standard Base64 of Hi>? is SGk+Pw==; the URL form swaps + for - and drops the padding.
        assertEquals("SGk-Pw", run("加密", "Base64URL", "Hi>?"));
        assertEquals("a+b%26", run("加密", "URL", "a b&"));
    }

    @Test
    public void generatedKeysAndIvsFitTheAlgorithm() {
        // Key and IV lengths in characters: 16 and 16 for AES, 24 and 8 for 3DES, the byte sizes
        // of an AES-128 key and block and of a 3DES key and block.
        int[][] lengths = {{16, 16}, {24, 8}};
        String[] algorithms = {"AES", "3DES"};
        for (int i = 0; i < 2; i++) {
            run("加密", algorithms[i], "x");
            activity.findViewById(R.id.btn_gen_key).performClick();
            activity.findViewById(R.id.btn_gen_iv).performClick();
            assertEquals(lengths[i][0], text(activity.findViewById(R.id.key_input)).length());
            assertEquals(lengths[i][1], text(activity.findViewById(R.id.iv_input)).length());
        }
    }

    @Test
    public void copyPutsTheResultOnTheClipboard() {
        String out = run("加密", "Base64", "copy me");
        activity.findViewById(R.id.copy_btn).performClick();
        assertEquals(out, clipboard());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingInputKeysAndBadHexAreReported() {
        run("加密", "URL", "   ");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        String[][] needKey = {{"AES", "AES 需要密钥和 IV"}, {"3DES", "3DES 需要密钥和 IV"}, {"XOR", "XOR 需要密钥"}};
        for (String[] c : needKey) {
            // The key is emptied before each case; the output must stay empty and the toast must
            // name what is missing.
            type(activity.findViewById(R.id.key_input), "");
            assertEquals("", run("加密", c[0], "text"));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // abc has an odd number of hex digits, so it cannot be decoded into whole bytes.
        run("解密", "Hex", "abc");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("操作失败"));
    }
}
