/*
 * Robolectric tests drive the preference screen reached through fromSplash, using AppTestBase
 * helpers and its shared app and server fields. They check the hint summaries, the masked password
 * and that cancel closes the screen. The save path is tested three ways: a successful save stores
 * account 1 and writes default shared preferences; failed saves each show their own alert or
 * toast, in the order the checks are reached; and saving over a stored account drops its
 * registration. In that last case, registration and stop are recorded by the SipService placed on
 * DialerFragment.service.
 */
package com.elrenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.elrenix.app.api.SipProfile;
import com.elrenix.app.db.DBProvider;
import com.elrenix.app.ui.SipHome;
import com.elrenix.app.ui.UserInfoActivity;
import com.elrenix.app.ui.dialpad.DialerFragment;
import com.elrenix.stubs.SipService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UserInfoActivityTest extends AppTestBase {

    /**
     * Casts to PreferenceActivity, so the screen must be one; findPreference gives null for an
     * unknown key, so a bad key fails here with a NullPointerException, not an assertion.
     */
    private static String summary(Activity screen, String key) {
        return ((PreferenceActivity) screen).findPreference(key).getSummary().toString();
    }

    @Test
    public void showsHintsAndStarsAndCancelCloses() throws Exception {
        Activity screen = fromSplash();
        assertEquals("Enter BrandPin", summary(screen, "display_name"));
        assertEquals("Enter Username", summary(screen, "username"));
        assertEquals("Enter Password", summary(screen, "password"));

        type(screen, "password", "secret");
        // Runs pending main-looper work so the summary is read after any posted update; the six
        // letters of "secret" become six stars, as the stored "old" later becomes three.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("******", summary(screen, "password"));
        screen.findViewById(R.id.cancel_bt).performClick();
        // Cancel only finishes the screen; nothing is saved and no activity is checked.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveProvisionsAndStoresAccountOne() throws Exception {
        Activity screen = fromSplash();
        type(screen, "caller_id", "555");
        type(screen, "username", "alice");
        type(screen, "password", "secret");
        screen.findViewById(R.id.save_bt).performClick();

        // The save counts as done only when SipHome is the next activity started; 6000 is the wait
        // handed to nextStarted.
        assertEquals(SipHome.class.getName(), nextStarted(6000).getComponent().getClassName());
        // The first saved account has database id 1, and the full projection is needed so every
        // field asserted below is loaded.
        SipProfile account = SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals("11", account.display_name);
        assertEquals("secret", account.data);
        assertEquals("sip:127.0.0.1:5060", account.reg_uri);
        // acc_id puts caller id 555 in front of a SIP URI built from username alice and the host
        // of reg_uri.
        assertEquals("555<sip:alice@127.0.0.1>", account.acc_id);
        assertEquals(4000, account.rtp_port);
        assertEquals(1800, account.reg_timeout);
        assertEquals(30, account.ka_interval);
        assertArrayEquals(new String[]{"sip:127.0.0.1:5070"}, account.proxies);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each pair is a key and the string the save leaves in default shared preferences; rtrp
        // and rereg match rtp_port and reg_timeout above, and sprt matches the reg_uri port.
        String[][] expected = {{"ptime", "20"}, {"vpn", "on"}, {"newkey", "k2"}, {"oldkey", "k1"},
                {"en_pref", "1"}, {"pref", "00"}, {"sprt", "5060"}, {"rtrp", "4000"}, {"rereg", "1800"}};
        for (String[] pref : expected) {
            // The key is passed as the assertion message, so a failure names the preference that
            // differs.
            assertEquals(pref[0], pref[1], prefs.getString(pref[0], null));
        }
    }

    @Test
    public void saveReportsEachFault() throws Exception {
        Activity screen = fromSplash();
        // With nothing typed, the first check hit is the empty-field one.
        assertEquals("Please enter the credentials", alertAfterTap(screen, R.id.save_bt));
        // A space inside the username fails validation even with a password present.
        type(screen, "username", "al ice");
        type(screen, "password", "secret");
        assertEquals("Please enter the valid credentials", alertAfterTap(screen, R.id.save_bt));
        type(screen, "username", "alice");
        type(screen, "password", "wrong");
        assertEquals("Wrong Brandpin", alertAfterTap(screen, R.id.save_bt));
        type(screen, "password", "secret");
        // Replacing the provisioning data, with the same credentials, yields the inactive alert.
        startServer(data("brand 11 yes", "brand 11 no"));
        assertEquals("Inactive BrandPin", alertAfterTap(screen, R.id.save_bt));
        // With the server stopped no answer arrives, which gives the network and support alert
        // rather than a status one.
        server.stop(0);
        assertEquals("Please check your network connection is ON and contact support team for more information",
                alertAfterTap(screen, R.id.save_bt));
        // With the network off, the fault shows as a toast, not an alert, so it is read through
        // ShadowToast.
        networkOff();
        screen.findViewById(R.id.save_bt).performClick();
        assertEquals("Please make sure your Network Connection is ON", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedAccountIsShownAndSavedOver() throws Exception {
        storeAccount("old");
        // The service must be set before the screen opens so that saving has an object to call;
        // its fields are read at the end.
        DialerFragment.service = new SipService();
        Activity screen = fromSplash();
        // A stored account still lands on UserInfoActivity, now with the stored values as
        // summaries.
        assertEquals(UserInfoActivity.class, screen.getClass());
        assertEquals("11", summary(screen, "display_name"));
        assertEquals("555", summary(screen, "caller_id"));
        assertEquals("alice", summary(screen, "username"));
        assertEquals("***", summary(screen, "password"));

        type(screen, "password", "secret");
        screen.findViewById(R.id.save_bt).performClick();
        assertEquals(SipHome.class.getName(), nextStarted(6000).getComponent().getClassName());
        assertEquals("secret", SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION).data);
        // Saving over an account sets account 1's registration to 0 and calls sipStop, which
        // clears running.
        assertEquals(Integer.valueOf(0), DialerFragment.service.registrations.get(1));
        assertFalse(DialerFragment.service.running);
    }
}
