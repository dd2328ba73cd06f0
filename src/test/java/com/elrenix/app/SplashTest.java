/*
 * Runs Splash against the local provisioning server and checks what it shows, stores and starts.
 * The tests cover a missing network, the keys and device details stored on a first run, the route
 * to settings with no account or after back is pressed, and the re-provisioning of a stored
 * account as the served data changes. Each test starts from the shipped data that AppTestBase
 * serves, and nextStarted's timeouts bound how long Splash may take to start its next screen.
 */
package com.elrenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.elrenix.app.api.SipProfile;
import com.elrenix.app.db.DBProvider;
import com.elrenix.app.ui.SipHome;
import com.elrenix.app.ui.Splash;
import com.elrenix.app.ui.UserInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

public class SplashTest extends AppTestBase {

    @Test
    public void showsVersionAndWarnsWithNoNetwork() throws Exception {
        networkOff();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        assertEquals("Version:1.3.2", ((TextView) splash.findViewById(R.id.spversion)).getText().toString());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        assertEquals("Please make sure your Network Connection is ON", shadowOf(warning).getMessage().toString().trim());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());

        // With the mobile info removed and wifi still disconnected, the warning must appear again
        // and no screen may start within 4.5 seconds.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals("Please make sure your Network Connection is ON",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        assertNull(nextStarted(4500));
    }

    /** A geocoder that places every position in India. */
    @Implements(Geocoder.class)
    public static class IndiaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName("India");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = IndiaGeocoder.class)
    public void firstRunStoresLinkKeyNamesAndDeviceDetails() throws Exception {
        // The server link from AppTestBase is saved, then cleared so that Splash sees a first run,
        // and restored before the second run.
        String link = app.getSharedPreferences("opxmllink", 0).getString("opxmllink", "");
        app.getSharedPreferences("opxmllink", 0).edit().clear().commit();
        // Read before Splash runs, so the check compares the stored link against the static
        // default, not against a value Splash wrote.
        String defaultLink = Splash.userSettings_httpLink;
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(defaultLink, app.getSharedPreferences("opxmllink", 0).getString("opxmllink", ""));
        assertTrue(defaultLink.startsWith("https://"));
        // Each key name Splash holds must be saved under its own preference file and key.
        assertEquals(Splash.brand_key, app.getSharedPreferences("key", 0).getString("webkey", null));
        assertEquals(Splash.isp_key, app.getSharedPreferences("ispkey", 0).getString("save_carrier_key", null));
        assertEquals(Splash.imei_key, app.getSharedPreferences("imeikey", 0).getString("save_imei_key", null));
        assertEquals(Splash.versionNum_key, app.getSharedPreferences("versionkey", 0).getString("save_version_key", null));

        app.getSharedPreferences("opxmllink", 0).edit().putString("opxmllink", link).commit();
        // A stored country key must replace Splash.country_key on the next run, as the assert
        // below checks.
        app.getSharedPreferences("counrtkey", 0).edit().putString("save_country_key", "Kcountry").commit();
        LocationManager locations = app.getSystemService(LocationManager.class);
        // GPS is enabled with a fix at longitude 77.2 and latitude left at 0.0, so a position
        // exists for IndiaGeocoder to name.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLongitude(77.2);
        shadowOf(locations).simulateLocation(position);
        // With phone state permission withheld, this run is expected to store 00000 as the device
        // number.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        String countryKey = Splash.country_key;
        // country_key is static, so it is put back in finally even when an assert fails.
        try {
            Robolectric.buildActivity(Splash.class).setup();
            assertEquals(link, app.getSharedPreferences("opxmllink", 0).getString("opxmllink", ""));
            assertEquals("Kcountry", Splash.country_key);
        } finally {
            Splash.country_key = countryKey;
        }
        // The country name comes from IndiaGeocoder; the other three are the values this run is
        // expected to store for carrier, version and device number.
        assertEquals("India", app.getSharedPreferences("locationname", 0).getString("locationname", null));
        assertEquals("Wifi", app.getSharedPreferences("ispname", 0).getString("ispname", null));
        assertEquals("1.3.2", app.getSharedPreferences("versionnum", 0).getString("versionnum", null));
        assertEquals("00000", app.getSharedPreferences("imeinum", 0).getString("imeinum", null));
    }

    @Test
    public void noAccountOpensSettingsAfterTheWaitUnlessBackIsPressed() throws Exception {
        // With no stored account, Splash must start UserInfoActivity within 6 seconds.
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(UserInfoActivity.class.getName(), nextStarted(6000).getComponent().getClassName());

        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Pressing back during the wait must stop Splash from starting anything in the next 4.5
        // seconds.
        splash.get().onBackPressed();
        assertNull(nextStarted(4500));
    }

    @Test
    public void storedAccountIsProvisionedAgain() throws Exception {
        // storeAccount inserts row 1, and caller_id 555 goes into the default preferences before
        // Splash runs.
        storeAccount("secret");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("caller_id", "555").commit();
        SharedPreferences bridge = app.getSharedPreferences("bridgeip", Context.MODE_PRIVATE);

        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(SipHome.class.getName(), nextStarted(6000).getComponent().getClassName());
        SipProfile account = SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals("sip:127.0.0.1:5060", account.reg_uri);
        assertEquals(4000, account.rtp_port);
        assertEquals(1800, account.reg_timeout);
        assertEquals(30, account.ka_interval);
        assertEquals("555 <sip:alice@127.0.0.1>", account.acc_id);
        assertArrayEquals(new String[]{"sip:127.0.0.1:5070"}, account.proxies);
        assertEquals("127.0.0.1:5070", bridge.getString("bridgeip", null));

        // Same port, with "5070 on" swapped in the data: the row must lose its proxies and
        // bridgeip must read off.
        startServer(data("5070 on", "5070 off"));
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(SipHome.class.getName(), nextStarted(6000).getComponent().getClassName());
        assertNull(SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION).proxies);
        assertEquals("off", bridge.getString("bridgeip", null));

        // Three values are swapped for empty XML comments: reg_timeout and rtp_port must still
        // read 1800 and 4000, while ka_interval must become 5.
        startServer(data("on 30 1800 4000", "on <!----> <!----> <!---->"));
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(SipHome.class.getName(), nextStarted(6000).getComponent().getClassName());
        account = SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
        assertEquals(1800, account.reg_timeout);
        assertEquals(4000, account.rtp_port);
        assertEquals(5, account.ka_interval);

        // Emptying the value after "11 yes" must send Splash to UserInfoActivity instead of
        // SipHome.
        startServer(data("11 yes 127.0.0.1:5060", "11 yes <!---->"));
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(UserInfoActivity.class.getName(), nextStarted(6000).getComponent().getClassName());
    }
}
