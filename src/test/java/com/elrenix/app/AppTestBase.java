/*
 * Before each test, serves the shipped provisioning data from a local HTTP server and stores its
 * address as the app's opxmllink; after each test it stops that server. Subclasses change the
 * served data with data and startServer, seed the accounts table with storeAccount, cut the
 * network with networkOff, and step the main looper with nextStarted and alertAfterTap while the
 * app works in the background.
 */
package com.elrenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.elrenix.app.api.SipProfile;
import com.elrenix.app.ui.Splash;
import com.elrenix.stubs.ProvisioningServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Starts the provisioning server stand-in with its shipped data and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory, so tests need the project root as their
        // working directory.
        startServer(Files.readAllLines(Paths.get("stubs/provisioning.txt")));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the server on a free port, or restarts it with other data on the same port. */
    protected void startServer(List<String> data) throws Exception {
        int port = 0;
        if (server != null) {
            port = server.getAddress().getPort();
            server.stop(0);
        }
        server = ProvisioningServer.start(port, data);
        // The link is written again after every start; with a reused port its text stays the same.
        app.getSharedPreferences("opxmllink", 0).edit()
                .putString("opxmllink", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    protected static List<String> data(String from, String to) throws Exception {
        // Replaces every occurrence across the whole joined text, so from may span lines; with no
        // match the shipped data is served unchanged.
        return List.of(String.join("\n", Files.readAllLines(Paths.get("stubs/provisioning.txt")))
                .replace(from, to).split("\n"));
    }

    /** Stores account 1 as a Save would have. */
    protected void storeAccount(String password) {
        // id stays -1 so the database assigns one; in a test's fresh database the first insert
        // gets id 1.
        SipProfile account = new SipProfile();
        account.display_name = "11";
        account.username = "alice";
        account.data = password;
        account.acc_id = "555<sip:alice@127.0.0.1>";
        app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
    }

    protected void networkOff() {
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Mobile and wifi are both marked available but DISCONNECTED.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                            NetworkInfo.State.DISCONNECTED));
        }
    }

    /** Runs the main looper until the app starts an activity; null when it starts none within the time. */
    protected Intent nextStarted(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while settles the looper at least once, even for millis 0, and sleeps 50 ms
        // between passes for background work.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Starts Splash and opens the screen it starts. */
    protected Activity fromSplash() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        // Splash must start an activity within 6 seconds; otherwise started is null and the next
        // line throws NullPointerException.
        Intent started = nextStarted(6000);
        return Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    }

    /**
     * Needs a PreferenceActivity with an EditTextPreference under key; otherwise a cast throws.
     */
    protected static void type(Activity screen, String key, String value) {
        ((EditTextPreference) ((PreferenceActivity) screen).findPreference(key)).setText(value);
    }

    /** Taps the button and returns the next alert's message, once any progress dialog has passed. */
    protected static String alertAfterTap(Activity screen, int button) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(button).performClick();
        // 200 passes of 50 ms give the app about 10 seconds to answer.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded in order to wait past the
            // progress dialog for the real alert.
            if (latest != before && latest instanceof AlertDialog && !(latest instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) latest).getMessage().toString().trim();
            }
            Thread.sleep(50);
        }
        return null;
    }
}
