/*
 * Drives the app from the command line. main passes its arguments to a single JUnit run of run,
 * which stores the link, launches the app's launch activity and then loops. Each pass settles the
 * main looper and reports any new dialog, toast or started activity; only when nothing changed
 * does it apply the next word through act. The loop ends after QUIET_MS without a change. start,
 * show, showTexts and describe build and print the screens.
 */
package com.elrenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on this machine's Android host, Robolectric, and does the host's part:
 * the first word is the provisioning link, each further word is typed (key=value) into the
 * field of that key, or taps (a bare id name) the button, on the screen shown.
 * It prints each screen, dialog and toast, and ends when nothing more happens.
 * Its name keeps Surefire from running it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Four seconds with no new dialog, toast, screen or action ends the run; with the 100 ms sleep
     * that is about 40 idle passes.
     */
    private static final long QUIET_MS = 4000;

    public static void main(String[] args) {
        // A JUnit test method takes no arguments, so the words travel in a system property, joined
        // by newlines; with no arguments the single word is empty and becomes the link.
        System.setProperty("app.words", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when run passed, otherwise 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] words = System.getProperty("app.words").split("\n");
        Application app = RuntimeEnvironment.getApplication();
        // The link is stored under the opxmllink preference before the first activity is built.
        app.getSharedPreferences("opxmllink", 0).edit().putString("opxmllink", words[0]).commit();
        ActivityController<? extends Activity> screen =
                start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Dialog dialog = null;
        int toasts = 0;
        int next = 1;
        long lastChange = System.currentTimeMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            // Dialogs are compared by identity, so each newly shown dialog is printed once.
            if (ShadowDialog.getLatestDialog() != dialog) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("-- Dialog: " + describe(dialog));
                changed = true;
            }
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("-- Toast: " + ShadowToast.getTextOfLatestToast());
                changed = true;
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                // The old screen is paused and stopped before the new one is built, and it is
                // never destroyed.
                screen.pause().stop();
                screen = start(started);
                changed = true;
            }
            // A word is applied only on a pass with no other change, so each word meets a settled
            // screen; a word the screen can't take is tried again on later passes until the quiet
            // time ends.
            if (!changed && next < words.length && act(screen.get(), words[next])) {
                System.out.println("-- Did: " + words[next++]);
                show(screen.get());
                changed = true;
            }
            if (changed) {
                lastChange = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastChange > QUIET_MS) {
                break;
            }
            Thread.sleep(100);
        }
        for (; next < words.length; next++) {
            System.out.println("-- Not done, nothing on the screen takes it: " + words[next]);
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        show(screen.get());
        return screen;
    }

    /** Types key=value into the field of that key, or taps the view of that id name. */
    private static boolean act(Activity activity, String word) {
        if (activity.isFinishing()) {
            return false;
        }
        // equals > 0 needs a non-empty key: "username=alice" sets the preference username to
        // alice, while a word that starts with = is treated as an id name.
        int equals = word.indexOf('=');
        if (equals > 0) {
            Preference field = activity instanceof PreferenceActivity
                    ? ((PreferenceActivity) activity).findPreference(word.substring(0, equals)) : null;
            if (field instanceof EditTextPreference) {
                ((EditTextPreference) field).setText(word.substring(equals + 1));
                return true;
            }
            return false;
        }
        // getIdentifier returns 0 for an unknown name and findViewById(0) finds nothing, so the
        // word is refused; performClick is true only when a click listener ran.
        View button = activity.findViewById(activity.getResources().getIdentifier(word, "id", activity.getPackageName()));
        return button != null && button.performClick();
    }

    private static void show(Activity activity) {
        if (activity.isFinishing()) {
            System.out.println("== Closed: " + activity.getClass().getSimpleName());
            return;
        }
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        if (activity instanceof PreferenceActivity) {
            PreferenceScreen fields = ((PreferenceActivity) activity).getPreferenceScreen();
            for (int i = 0; i < fields.getPreferenceCount(); i++) {
                Preference field = fields.getPreference(i);
                System.out.println("   " + field.getTitle() + ": " + field.getSummary());
            }
        }
        showTexts(activity.getWindow().getDecorView());
    }

    private static void showTexts(View view) {
        // Only visible, non-empty text views are printed, walked depth first in layout order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        // The children of an AdapterView are not walked, so list rows are left out.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            return shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
        }
        return String.valueOf(dialog);
    }
}
