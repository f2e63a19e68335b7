/*
 * Reads the device's ANDROID_ID from the secure settings once in onCreate and shows it in a
 * TextView; a tap copies it to the clipboard under the label ID and confirms with a toast.
 */
package com.example.myapplication;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows this device's ANDROID_ID; tapping it copies the ID.
 */
public class FourthActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fourth);

        TextView tvAndroidId = findViewById(R.id.tv_android_id);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        tvAndroidId.setText(androidId != null ? androidId : "未知");
        tvAndroidId.setOnClickListener(v -> {
            // When the ID is null the view shows 未知, but a tap copies nothing, so that placeholder
            // never reaches the clipboard.
            if (androidId != null) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("ID", androidId));
                Toast.makeText(this, "设备ID已复制", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
