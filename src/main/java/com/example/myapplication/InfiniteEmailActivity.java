package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the addresses that reach the same inbox as the one typed, by dots placed between the
 * letters of the name part: abc@gmail.com gives a.bc, ab.c and a.b.c at gmail.com.
 */
public class InfiniteEmailActivity extends AppCompatActivity {

    private static final int MAX_ADDRESSES = 100;

    private EditText etEmail;
    private LinearLayout llMailList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infinite_email);

        etEmail = findViewById(R.id.et_email);
        llMailList = findViewById(R.id.ll_mail_list);
        findViewById(R.id.btn_get_email).setOnClickListener(v -> showAddresses());
    }

    private void showAddresses() {
        llMailList.removeAllViews();
        String email = etEmail.getText().toString().trim();
        String[] parts = email.split("@", -1);
        if (parts.length != 2 || parts[0].length() < 2) {
            Toast.makeText(this, "请输入有效邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        for (String address : dottedAddresses(parts[0], parts[1])) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView tv = new TextView(this);
            tv.setText(address);
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv.setPadding(4, 8, 4, 8);
            row.addView(tv);
            Button btnCopy = new Button(this);
            btnCopy.setText("复制");
            btnCopy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("email", address));
                Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
            });
            row.addView(btnCopy);
            llMailList.addView(row);
        }
    }

    /**
     * Bit i of mask puts a dot after letter i of the name; masks 1, 2, 3, ... give each placement
     * once. Dots in the first seven gaps already give 127 addresses, more than MAX_ADDRESSES.
     */
    private List<String> dottedAddresses(String name, String domain) {
        List<String> addresses = new ArrayList<>();
        int gaps = Math.min(name.length() - 1, 7);
        for (int mask = 1; mask < (1 << gaps) && addresses.size() < MAX_ADDRESSES; mask++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                sb.append(name.charAt(i));
                if (i < gaps && (mask >> i & 1) != 0) sb.append('.');
            }
            addresses.add(sb + "@" + domain);
        }
        return addresses;
    }
}
