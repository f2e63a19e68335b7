/*
 * Turns text typed by the user into encoded or encrypted text and back, with the algorithm and the
 * direction picked from two spinners. Picking an algorithm shows or hides the key and IV fields
 * and their random-fill buttons. Pressing execute snapshots the spinner and field values, runs the
 * chosen transform on a new background thread, and posts the result or an error toast back to the
 * UI thread. The isProcessing flag and the disabled execute button allow one run at a time, and
 * each exit path of the worker resets both. The copy button puts whatever the output field holds
 * on the clipboard.
 */
package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoActivity extends AppCompatActivity {

    private EditText inputText;
    private EditText outputText;
    private Spinner encryptDecryptSpinner;
    private Spinner algorithmSpinner;
    private Button executeBtn;
    private Button copyBtn;
    private EditText keyInput;
    private EditText ivInput;
    private LinearLayout keyLayout;
    private LinearLayout ivCard;
    private Button btnGenKey;
    private Button btnGenIv;

    /**
     * The order must match the case labels in updateKeyVisibility and performOperation, because
     * the listener indexes this array by spinner position and the worker switches on the label
     * text.
     */
    private final String[] ALGORITHMS = {"URL", "Hex", "Base64", "Base64URL", "AES", "3DES", "XOR", "Rot13"};
    /**
     * performOperation picks encrypt by comparing against the text of the first entry, so renaming
     * that entry makes every run decrypt.
     */
    private final String[] ENC_DEC_OPTIONS = {"加密", "解密"};

    /**
     * Read and written only on the UI thread: it is set in performOperation before the worker
     * starts, and cleared inside runOnUiThread blocks.
     */
    private boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crypto);

        inputText = findViewById(R.id.input_text);
        outputText = findViewById(R.id.output_text);
        encryptDecryptSpinner = findViewById(R.id.encrypt_decrypt_spinner);
        algorithmSpinner = findViewById(R.id.algorithm_spinner);
        executeBtn = findViewById(R.id.execute_btn);
        copyBtn = findViewById(R.id.copy_btn);
        keyInput = findViewById(R.id.key_input);
        ivInput = findViewById(R.id.iv_input);
        keyLayout = findViewById(R.id.key_layout);
        ivCard = findViewById(R.id.iv_card);
        btnGenKey = findViewById(R.id.btn_gen_key);
        btnGenIv = findViewById(R.id.btn_gen_iv);

        // 初始化加密/解密 Spinner
        ArrayAdapter<String> encDecAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ENC_DEC_OPTIONS);
        encDecAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encryptDecryptSpinner.setAdapter(encDecAdapter);

        // 初始化算法 Spinner
        ArrayAdapter<String> algoAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ALGORITHMS);
        algoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        algorithmSpinner.setAdapter(algoAdapter);

        algorithmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into ALGORITHMS because the adapter was built from that
                // same array.
                String alg = ALGORITHMS[position];
                updateKeyVisibility(alg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        executeBtn.setOnClickListener(v -> performOperation());
        copyBtn.setOnClickListener(v -> copyResultToClipboard());
        btnGenKey.setOnClickListener(v -> generateRandomKey());
        btnGenIv.setOnClickListener(v -> generateRandomIv());
    }

    /**
     * Shows the key row and the IV card only for algorithms that read them. For example, 3DES
     * turns on both and sets hints of 24 and 8 bytes, matching the lengths that generateKey and
     * generateIv pad or cut to. The XOR and default branches leave the IV hint as it was, while
     * the IV card is hidden.
     */
    private void updateKeyVisibility(String algorithm) {
        boolean needKey = false;
        boolean needIv = false;

        switch (algorithm) {
            case "AES":
                needKey = true;
                needIv = true;
                keyInput.setHint("密钥 (16字节)");
                ivInput.setHint("IV (16字节)");
                break;
            case "3DES":
                needKey = true;
                needIv = true;
                keyInput.setHint("密钥 (24字节)");
                ivInput.setHint("IV (8字节)");
                break;
            case "XOR":
                needKey = true;
                needIv = false;
                keyInput.setHint("任意密钥");
                break;
            default:
                // URL, Hex, Base64, Base64URL, Rot13 不需要密钥或 IV
                break;
        }

        keyLayout.setVisibility(needKey ? View.VISIBLE : View.GONE);
        keyInput.setVisibility(needKey ? View.VISIBLE : View.GONE);
        ivCard.setVisibility(needIv ? View.VISIBLE : View.GONE);
        btnGenKey.setVisibility(needKey ? View.VISIBLE : View.GONE);
        btnGenIv.setVisibility(needIv ? View.VISIBLE : View.GONE);
    }

    /**
     * The else branch serves XOR, the only other algorithm whose key button is shown; XOR repeats
     * a key of any length, so 16 is just a chosen size.
     */
    private void generateRandomKey() {
        String algorithm = (String) algorithmSpinner.getSelectedItem();
        int length;
        if ("AES".equals(algorithm)) {
            length = 16;
        } else if ("3DES".equals(algorithm)) {
            length = 24;
        } else {
            length = 16;
        }
        keyInput.setText(generateRandomString(length));
    }

    /**
     * The lengths mirror the IV sizes that generateIv builds: 16 bytes for AES and 8 for 3DES.
     */
    private void generateRandomIv() {
        String algorithm = (String) algorithmSpinner.getSelectedItem();
        int length;
        if ("AES".equals(algorithm)) {
            length = 16;
        } else if ("3DES".equals(algorithm)) {
            length = 8;
        } else {
            length = 16;
        }
        ivInput.setText(generateRandomString(length));
    }

    /**
     * Draws from 62 ASCII letters and digits, each one UTF-8 byte, so a 24-character key becomes
     * exactly 24 key bytes in generateKey, with no truncation or zero fill.
     */
    private String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private void performOperation() {
        // Drops clicks that arrive while a worker is still running.
        if (isProcessing) return;

        // Leading and trailing whitespace is cut before any transform, so it never reaches an
        // encoder or cipher.
        String input = inputText.getText().toString().trim();
        if (input.isEmpty()) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }

        isProcessing = true;
        executeBtn.setEnabled(false);
        executeBtn.setText("执行中...");

        // Spinner and field values are read here on the UI thread and captured by the worker
        // lambda, so later edits don't affect a run in progress.
        boolean isEncrypt = encryptDecryptSpinner.getSelectedItem().toString().equals("加密");
        String algorithm = (String) algorithmSpinner.getSelectedItem();
        String keyStr = keyInput.getText().toString();
        String ivStr = ivInput.getText().toString();

        // A new thread per run; the UI is touched again only through runOnUiThread.
        new Thread(() -> {
            String result = "";
            try {
                // There is no default branch: an unknown label leaves result empty, and the output
                // field is cleared.
                switch (algorithm) {
                    case "URL":
                        if (isEncrypt) {
                            // URLEncoder uses form encoding, so a space becomes '+', and 'a b&c'
                            // gives 'a+b%26c'.
                            result = URLEncoder.encode(input, "UTF-8");
                        } else {
                            result = URLDecoder.decode(input, "UTF-8");
                        }
                        break;
                    case "Hex":
                        if (isEncrypt) {
                            // Two lowercase hex digits per UTF-8 byte, so 'Hi' becomes '4869'.
                            result = bytesToHex(input.getBytes("UTF-8"));
                        } else {
                            byte[] hexBytes = hexToBytes(input);
                            result = new String(hexBytes, "UTF-8");
                        }
                        break;
                    case "Base64":
                        if (isEncrypt) {
                            // DEFAULT wraps the output into lines of 76 characters that end with a
                            // newline.
                            result = Base64.encodeToString(input.getBytes("UTF-8"), Base64.DEFAULT);
                        } else {
                            byte[] base64Bytes = Base64.decode(input, Base64.DEFAULT);
                            result = new String(base64Bytes, "UTF-8");
                        }
                        break;
                    case "Base64URL":
                        if (isEncrypt) {
                            // URL_SAFE swaps '+' and '/' for '-' and '_', NO_PADDING drops '=',
                            // and NO_WRAP keeps one line, so 'Hi' gives 'SGk'.
                            result = Base64.encodeToString(input.getBytes("UTF-8"),
                                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                        } else {
                            byte[] base64UrlBytes = Base64.decode(input,
                                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                            result = new String(base64UrlBytes, "UTF-8");
                        }
                        break;

                    case "AES":
                        // Each early return must reset the button and the flag itself, because it
                        // skips the shared reset after the switch.
                        if (keyStr.isEmpty() || ivStr.isEmpty()) {
                            runOnUiThread(() -> {
                                Toast.makeText(this, "AES 需要密钥和 IV", Toast.LENGTH_SHORT).show();
                                executeBtn.setEnabled(true);
                                executeBtn.setText("执行");
                                isProcessing = false;
                            });
                            return;
                        }
                        if (isEncrypt) {
                            // The result is Base64 of the ciphertext, and decrypt expects that
                            // same form as input.
                            result = aesEncrypt(input, keyStr, ivStr);
                        } else {
                            result = aesDecrypt(input, keyStr, ivStr);
                        }
                        break;

                    case "3DES":
                        if (keyStr.isEmpty() || ivStr.isEmpty()) {
                            runOnUiThread(() -> {
                                Toast.makeText(this, "3DES 需要密钥和 IV", Toast.LENGTH_SHORT).show();
                                executeBtn.setEnabled(true);
                                executeBtn.setText("执行");
                                isProcessing = false;
                            });
                            return;
                        }
                        if (isEncrypt) {
                            result = tripleDesEncrypt(input, keyStr, ivStr);
                        } else {
                            result = tripleDesDecrypt(input, keyStr, ivStr);
                        }
                        break;

                    case "XOR":
                        if (keyStr.isEmpty()) {
                            runOnUiThread(() -> {
                                Toast.makeText(this, "XOR 需要密钥", Toast.LENGTH_SHORT).show();
                                executeBtn.setEnabled(true);
                                executeBtn.setText("执行");
                                isProcessing = false;
                            });
                            return;
                        }
                        if (isEncrypt) {
                            byte[] encrypted = xorEncryptDecrypt(input.getBytes("UTF-8"), keyStr);
                            // XOR output can hold any byte value, so it is shown as hex; decrypt
                            // reads the hex back before applying the same key.
                            result = bytesToHex(encrypted);
                        } else {
                            byte[] hexBytes = hexToBytes(input);
                            byte[] decrypted = xorEncryptDecrypt(hexBytes, keyStr);
                            result = new String(decrypted, "UTF-8");
                        }
                        break;

                    case "Rot13":
                        // There is no direction check: ROT13 undoes itself, so encrypt and decrypt
                        // run the same code.
                        result = rot13(input);
                        break;
                }

                // An effectively final copy is needed for the lambda, because result is reassigned
                // inside the switch.
                String finalResult = result;
                runOnUiThread(() -> {
                    outputText.setText(finalResult);
                    executeBtn.setEnabled(true);
                    executeBtn.setText("执行");
                    isProcessing = false;
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "操作失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    executeBtn.setEnabled(true);
                    executeBtn.setText("执行");
                    isProcessing = false;
                });
            }
        }).start();
    }

    /**
     * Uses CBC with PKCS5 padding, with the key cut or zero-filled to 16 bytes and the IV to 16.
     * The same text, key and IV always give the same Base64 output.
     */
    private String aesEncrypt(String plainText, String key, String iv) throws Exception {
        SecretKeySpec secretKeySpec = generateKey(key, 16);
        IvParameterSpec ivParameterSpec = generateIv(iv, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] encryptedBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    private String aesDecrypt(String cipherText, String key, String iv) throws Exception {
        SecretKeySpec secretKeySpec = generateKey(key, 16);
        IvParameterSpec ivParameterSpec = generateIv(iv, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] decryptedBytes = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(decryptedBytes, "UTF-8");
    }

    /**
     * Same flow as aesEncrypt, but with DESede: a 24-byte key and an 8-byte IV, the DES block
     * size.
     */
    private String tripleDesEncrypt(String plainText, String key, String iv) throws Exception {
        SecretKeySpec secretKeySpec = generateKey(key, 24);
        IvParameterSpec ivParameterSpec = generateIv(iv, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] encryptedBytes = cipher.doFinal(plainText.getBytes("UTF-8"));
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    private String tripleDesDecrypt(String cipherText, String key, String iv) throws Exception {
        SecretKeySpec secretKeySpec = generateKey(key, 24);
        IvParameterSpec ivParameterSpec = generateIv(iv, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] decryptedBytes = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(decryptedBytes, "UTF-8");
    }

    /**
     * XORs each byte with the key repeated cyclically, so running it twice with the same key
     * returns the data. For example, 0x48 ('H') with key 'k' (0x6B) gives 0x23. The caller's
     * empty-key check keeps the modulo from dividing by zero.
     */
    private byte[] xorEncryptDecrypt(byte[] data, String key) {
        byte[] keyBytes = key.getBytes();
        byte[] output = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            output[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return output;
    }

    /**
     * Shifts ASCII letters 13 places within their case and keeps every other char. So 'a' becomes
     * 'n', and 'n' wraps through (13 + 13) % 26 back to 'a'.
     */
    private String rot13(String input) {
        StringBuilder result = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                result.append((char) ((c - 'a' + 13) % 26 + 'a'));
            } else if (c >= 'A' && c <= 'Z') {
                result.append((char) ((c - 'A' + 13) % 26 + 'A'));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Copies the first length bytes of the UTF-8 key, and shorter keys leave zeros in the rest.
     * With length 16, 'abc' gives 3 key bytes followed by 13 zero bytes, and a 20-byte key loses
     * its last 4.
     */
    private SecretKeySpec generateKey(String key, int length) throws Exception {
        byte[] keyBytes = key.getBytes("UTF-8");
        byte[] paddedKey = new byte[length];
        Arrays.fill(paddedKey, (byte) 0);
        System.arraycopy(keyBytes, 0, paddedKey, 0, Math.min(keyBytes.length, length));
        return new SecretKeySpec(paddedKey, "RAW");
    }

    /**
     * Uses the same copy rule as generateKey, giving an IV of exactly length bytes whatever the
     * text length.
     */
    private IvParameterSpec generateIv(String iv, int length) throws Exception {
        byte[] ivBytes = iv.getBytes("UTF-8");
        byte[] paddedIv = new byte[length];
        Arrays.fill(paddedIv, (byte) 0);
        System.arraycopy(ivBytes, 0, paddedIv, 0, Math.min(ivBytes.length, length));
        return new IvParameterSpec(paddedIv);
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a Byte prints it unsigned, so -1 becomes 'ff' and every byte takes exactly
            // two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Reads pairs of hex digits, high nibble first, so '4869' gives 0x48 0x69. An odd-length
     * string makes charAt(i + 1) throw, which the catch in performOperation reports.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    private void copyResultToClipboard() {
        String result = outputText.getText().toString();
        // An empty output does nothing, so no blank clip is stored.
        if (!result.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("result", result);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        }
    }
}
