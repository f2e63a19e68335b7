/*
 * Starts MainActivity, waits until either the tab bar or the forced-update screen exists, lets
 * posted work settle, then prints every visible non-empty text in the window followed by the
 * latest toast and dialog.
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app, MainActivity, under Robolectric against the backend at server.url and prints
 * what it shows once the splash screen has passed (see README). Not part of the test suite.
 */
public class LaunchApp extends AppHarness {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Either view marks the splash screen as passed.
        waitFor(() -> activity.findViewById(R.id.tab_function) != null || activity.findViewById(R.id.tv_update_version) != null);
        // About two seconds: 80 rounds of running the main looper and sleeping 25 ms, so late
        // network results appear in the printout.
        for (int i = 0; i < 80; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
        System.out.println("== Screen of " + activity.getClass().getSimpleName() + " against " + SERVER);
        print(activity.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        if (dialog != null) System.out.println("== Dialog: " + dialog.getTitle() + "\n" + dialog.getMessage());
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
