/*
 * Shows a preference screen where the user enters a caller ID, username and password, checks them,
 * and then looks for a mobile or Wi-Fi connection before fetching account data with
 * DataParsing.setOPXMLData on a background task. When that call returns status 5,
 * setProfileAccount copies the parsed values into preferences and into the SipProfile with
 * database id 1. That row is then inserted or updated through the content resolver, and close
 * returns to SipHome. The static status and is_screen_active fields are shared between the UI
 * thread and the background work, so alerts and navigation only happen while this screen is still
 * active. saveAccount runs a similar flow on a plain thread and adds a status-31 path that
 * refreshes the stored link, method name and key before it retries.
 */
package com.elrenix.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elrenix.app.Iconstants.DataParsing;
import com.elrenix.app.R;
import com.elrenix.app.api.SipProfile;
import com.elrenix.app.db.DBProvider;
import com.elrenix.app.ui.dialpad.DialerFragment;
import com.elrenix.app.utils.PreferencesProviderWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Registers itself as the listener for its own preference screen, so every field edit reaches
 * onSharedPreferenceChanged and refreshes the summaries.
 */
public class UserInfoActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
    /**
     * The profile with database id 1 is reloaded in onCreate, onPreExecute and saveAccount. An id
     * of -1 means no row exists yet, so the save paths insert instead of update.
     */
    private SipProfile account;
    private PreferencesProviderWrapper prefProviderWrapper;
    /**
     * Static and shared by the UI thread, the AsyncTask and the worker thread. It starts from
     * Splash.status and is overwritten by each setOPXMLData result. The value 5 means success in
     * every branch below, and the alert runnables read it when they run, not when they are posted.
     */
    private static int status = 0;
    private Button saveButton, cancelButton;
    private SharedPreferences sp, sp_webmethod, sp_brandkey;
    private String username, password, callId, branpin;
    /**
     * Set to true only by onSharedPreferenceChanged. The cancel button reads it to decide whether
     * to reset the four fields.
     */
    private boolean ispref_edit;
    /**
     * Set to true in onCreate and onResume, and to false on back or cancel. The async result
     * handlers check it before showing dialogs or calling close, so nothing is shown after the
     * user has left through those buttons.
     */
    private static boolean is_screen_active = false;
    /**
     * Holds this activity so the worker thread can post runnables with runOnUiThread and use it as
     * the dialog context.
     */
    private Activity showAlert;

    @Override
    public void onCreate(Bundle icicle) {
        // Seeds the shared status with the splash result before any network call has run here.
        status = Splash.status;

        ispref_edit = false;
        is_screen_active = true;
        super.onCreate(icicle);
        showAlert = this;
        setContentView(R.layout.wizard_prefs_base2);
        addPreferencesFromResource(R.xml.w_advanced_preferences2);
        // Registered before the summaries are filled in. A setText from updateDataBaseDescriptions
        // that changes a stored value therefore also fires onSharedPreferenceChanged, which sets
        // ispref_edit.
        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(UserInfoActivity.this);
        // Always asks for id 1. A returned id of -1 tells the code below that no account is stored
        // yet.
        UserInfoActivity.this.account = SipProfile.getProfileFromDbId(
                UserInfoActivity.this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);

        // An existing account shows its stored values in the fields; otherwise each field shows an
        // "Enter ..." prompt as its summary.
        if (account.id != -1) {
            updateDataBaseDescriptions();
        } else {
            updateDescriptions();
        }
        // Three separate preference files, each holding one value that the status-31 path of
        // saveAccount writes.
        sp = getApplicationContext().getSharedPreferences("opxmllink",
                Context.MODE_PRIVATE);
        sp_webmethod = getApplicationContext().getSharedPreferences(
                "method_name", Context.MODE_PRIVATE);
        sp_brandkey = getApplicationContext().getSharedPreferences(
                "key", Context.MODE_PRIVATE);
        // Restores the saved link into the Splash static that setOPXMLData is given. It is the
        // empty string if no link was ever saved.
        Splash.userSettings_httpLink = sp.getString("opxmllink", "");
        // Keeps the current Splash.brand_key when no key has been saved, then trims whichever
        // value is used.
        Splash.brand_key = sp_brandkey.getString("webkey", Splash.brand_key).trim();



        cancelButton = findViewById(R.id.cancel_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SipHome.home_status = false;
                // An empty string does not start with "Enter", so setStringFieldSummary calls
                // setText("") on each field. This clears the stored values after an edit, not just
                // the summaries.
                if (ispref_edit) {
                    setStringFieldSummary("display_name", "");
                    setStringFieldSummary("caller_id", "");
                    setStringFieldSummary("username", "");
                    setStringFieldSummary("password", "");

                }
                is_screen_active = false;
                finish();
            }
        });

        TextView tv = findViewById(R.id.version);
        // Fills the version label from the package info. Any failure is ignored and the label
        // keeps its layout text.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            tv.setText("Version:" + pinfo.versionName);
        } catch (Exception e) {
        }
        saveButton = findViewById(R.id.save_bt);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only starts validation. Registration finishes later in getAccount_details, which
                // may close this screen.
                buildAccount();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Leaves the same way as the cancel button but without clearing the fields.
        SipHome.home_status = false;
        is_screen_active = false;
        finish();

    }

    @Override
    protected void onResume() {
        // Re-arms the flag and the alert context, because the back and cancel paths clear the
        // flag.
        is_screen_active = true;
        showAlert = this;
        super.onResume();

    }

    /**
     * Reads the values the preference screen persisted to the default shared preferences, checks
     * them, checks connectivity, and only then starts getAccount_details. Each failed check shows
     * an alert or toast and returns without any network call.
     */
    private void buildAccount() {
        boolean isNetwork_Wifi;
        boolean isNetwork_3g;
        boolean isNetwork_Available = false;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        // Fixed to "11", so the brand pin checks below always pass. The real gates are username
        // and password.
        branpin = "11";
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        // The caller ID is not checked. When it is empty, acc_id later starts directly with
        // "<sip:".
        callId = prefs.getString("caller_id", "");

        // Trims before measuring, so a password of "   " counts as empty and gets the first alert.
        if ((branpin.trim().length() == 0) || (username.trim().length() == 0)
                || (password.trim().length() == 0)) {

            new AlertDialog.Builder(UserInfoActivity.this).setTitle("ALERT")
                    .setMessage(" Please enter the credentials ").show();

        } else if (branpin.contains(" ") || username.contains(" ")
                || password.contains(" ")) {
            // Runs on the untrimmed values. A value such as " bob" passes the length test (trimmed
            // length 3) but contains a space, so it gets this alert.
            new AlertDialog.Builder(UserInfoActivity.this).setTitle("ALERT")
                    .setMessage("Please enter the valid credentials").show();
        } else {

            // Checking the Network is Available or Not
            ConnectivityManager connectivityManager = (ConnectivityManager) UserInfoActivity.this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // The catch turns a missing mobile network entry or any other failure into "not
            // connected" instead of letting the method throw.
            try {
                isNetwork_3g = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        .isConnectedOrConnecting();
            } catch (Exception se) {
                isNetwork_3g = false;
                System.out.println("Network 3G Exception :: "
                        + se.getLocalizedMessage());
            }
            try {
                isNetwork_Wifi = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .isConnectedOrConnecting();
            } catch (Exception se) {
                isNetwork_Wifi = false;
                System.out.println("Network Wifi Exception :: "
                        + se.getLocalizedMessage());
            }

            // Condition to check 3G or Wifi connection is available or not
            if (isNetwork_3g || isNetwork_Wifi) {
                isNetwork_Available = true;
            }

            if (!isNetwork_Available) {
                Toast.makeText(UserInfoActivity.this,
                        "Please make sure your Network Connection is ON",
                        Toast.LENGTH_LONG).show();
            } else {
                // Cancel stays unclickable while the task runs. Only the failure branch of
                // onPostExecute makes it clickable again.
                cancelButton.setClickable(false);
                new getAccount_details().execute();
            }
        }
    }

    /**
     * Runs the same connectivity test as buildAccount, but without the try/catch guards, and then
     * does the whole fetch and save on a new thread instead of an AsyncTask.
     */
    private void saveAccount() {
        boolean isNetwork_Wifi;
        boolean isNetwork_3g;
        boolean isNetwork_Available = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) UserInfoActivity.this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        isNetwork_3g = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                .isConnectedOrConnecting();
        isNetwork_Wifi = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .isConnectedOrConnecting();
        // Condition to check 3G or Wifi connection is available or not
        if (isNetwork_3g || isNetwork_Wifi) {
            isNetwork_Available = true;
        }
        if (!isNetwork_Available) {
            Toast.makeText(UserInfoActivity.this,
                    "Please make sure your Network Connection is ON",
                    Toast.LENGTH_LONG).show();
        } else {
            // Each failure runnable below re-enables the save button before showing its alert.
            saveButton.setEnabled(false);
            // Reloads the profile so the insert-or-update choice reflects the current database
            // row.
            account = SipProfile.getProfileFromDbId(UserInfoActivity.this, 1,
                    DBProvider.ACCOUNT_FULL_PROJECTION);
            try {

                new Thread() {

                    public void run() {
                        try {
                            boolean is_hit = true;
                            if (is_hit) {
                                // A blocking network call on the worker thread. Its result goes
                                // into the shared static status, which the posted runnables read
                                // later.
                                status = DataParsing.setOPXMLData(
                                        Splash.userSettings_httpLink, branpin,
                                        username, password);
                                // Status 5 saves the account and falls through to close further
                                // down. Every other status path returns early.
                                if (status == 5) {
                                    setProfileAccount();
                                    if (account.id == -1) {
                                        getContentResolver().insert(
                                                SipProfile.ACCOUNT_URI,
                                                account.getDbContentValues());

                                    } else {
                                        getContentResolver().update(
                                                ContentUris
                                                        .withAppendedId(
                                                                SipProfile.ACCOUNT_ID_URI_BASE,
                                                                account.id),
                                                account.getDbContentValues(), null, null);

                                    }
                                } else if (status == 31) {
                                    // Status 31 asks a fixed endpoint for fresh settings and then
                                    // retries the same setOPXMLData call with them.
                                    StringBuffer answer = new StringBuffer();
                                    String data = "wnbrnj=cdkmty";
                                    String[] webser_details = null;
                                    try {

                                        // Send data
                                        URL url = new URL("http://rxoyjpquao.info/");
                                        // setDoOutput makes this a request with a body. The form
                                        // data is written first, then the whole reply is read line
                                        // by line and joined without separators.
                                        URLConnection conn = url.openConnection();
                                        conn.setDoOutput(true);
                                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                                        wr.write(data);
                                        wr.flush();

                                        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                        String line;
                                        while ((line = rd.readLine()) != null) {
                                            answer.append(line);
                                        }
                                        wr.close();
                                        rd.close();
                                        webser_details = answer.toString().split(",");
                                    } catch (IOException e) {
                                        System.out.println(e);
                                    } catch (Exception e) {
                                        System.out.println(e);
                                    }

                                    // Still null only when the request threw, because split never
                                    // returns null.
                                    if (webser_details == null) {
                                        showAlert.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (is_screen_active) {
                                                    String msg = "Server Error";
                                                    saveButton.setEnabled(true);
                                                    new AlertDialog.Builder(
                                                            showAlert)
                                                            .setTitle("ALERT")
                                                            .setMessage(msg)
                                                            .show();
                                                }

                                            }
                                        });
                                        // Returning skips close, so the user stays on the screen
                                        // to try again.
                                        return;
                                    } else {
                                        SharedPreferences.Editor save_link = sp
                                                .edit();
                                        save_link.putString("opxmllink",
                                                "https://" + webser_details[0]);
                                        // commit writes synchronously, so the getString reads
                                        // below already see the new link and key.
                                        save_link.commit();

                                        SharedPreferences.Editor save_method = sp_webmethod
                                                .edit();
                                        save_method.putString("method_name",
                                                webser_details[1]);
                                        save_method.commit();

                                        SharedPreferences.Editor save_key = sp_brandkey.edit();
                                        save_key.putString("webkey", webser_details[2]);
                                        save_key.commit();


                                        Splash.userSettings_httpLink = sp
                                                .getString("opxmllink", "");
                                        Splash.brand_key = sp_brandkey.getString(
                                                "webkey", "").trim();

                                        // Retries with the refreshed link. The same status rules
                                        // as above apply to the result.
                                        status = DataParsing.setOPXMLData(
                                                Splash.userSettings_httpLink,
                                                branpin, username, password);

                                        if (status == 5) {
                                            setProfileAccount();
                                            if (account.id == -1) {
                                                getContentResolver().insert(
                                                        SipProfile.ACCOUNT_URI,
                                                        account.getDbContentValues());

                                            } else {
                                                getContentResolver()
                                                        .update(ContentUris
                                                                        .withAppendedId(
                                                                                SipProfile.ACCOUNT_ID_URI_BASE,
                                                                                account.id),
                                                                account.getDbContentValues(),
                                                                null, null);

                                            }
                                        } else {
                                            // A no-network result shows "Server Error"; every
                                            // other failure is reported as a brand pin problem.
                                            if (status == DataParsing.STATUS_NO_NETWORK) {
                                                showAlert
                                                        .runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                if (is_screen_active) {
                                                                    String msg = "Server Error";
                                                                    saveButton
                                                                            .setEnabled(true);
                                                                    new AlertDialog.Builder(
                                                                            showAlert)
                                                                            .setTitle(
                                                                                    "ALERT")
                                                                            .setMessage(
                                                                                    msg)
                                                                            .show();
                                                                }

                                                            }
                                                        });
                                                return;
                                            } else {
                                                showAlert
                                                        .runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                if (is_screen_active) {
                                                                    String msg = "Wrong Brandpin";
                                                                    // status is read when the runnable runs, from the
                                                                    // shared static, so it reflects the latest result.
                                                                    if (status == 2) {
                                                                        msg = "Inactive BrandPin";
                                                                    }
                                                                    saveButton
                                                                            .setEnabled(true);
                                                                    new AlertDialog.Builder(
                                                                            showAlert)
                                                                            .setTitle(
                                                                                    "ALERT")
                                                                            .setMessage(
                                                                                    msg)
                                                                            .show();
                                                                }

                                                            }
                                                        });
                                                return;
                                            }
                                        }
                                    }

                                } else {
                                    // Any first-call status other than 5 or 31 ends here, and
                                    // status 2 gets its own "Inactive Dialer" message.
                                    showAlert.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (is_screen_active) {
                                                String msg = "Server Error.";
                                                if (status == 2) {
                                                    msg = "Inactive Dialer";
                                                }
                                                saveButton.setEnabled(true);
                                                new AlertDialog.Builder(
                                                        showAlert)
                                                        .setTitle("ALERT")
                                                        .setMessage(msg)
                                                        .show();
                                            }

                                        }
                                    });
                                    return;
                                }
                                // Reached only after a successful save, since every failure path
                                // above returns first.
                                close();
                            } else {
                                status = 5;
                                setProfileAccount();
                                if (account.id == -1) {
                                    getContentResolver()
                                            .insert(SipProfile.ACCOUNT_URI,
                                                    account.getDbContentValues());
                                } else {
                                    getContentResolver()
                                            .update(ContentUris
                                                            .withAppendedId(
                                                                    SipProfile.ACCOUNT_ID_URI_BASE,
                                                                    account.id),
                                                    account.getDbContentValues(),
                                                    null, null);

                                }
                                close();
                            }
                        } catch (Exception ee) {
                            // Any exception, including a parse or database error from
                            // setProfileAccount, still sends the user to SipHome.
                            close();
                            ee.printStackTrace();
                        }
                    }

                }.start();
            } catch (Exception ee) {
                close();
                ee.printStackTrace();
            }
        }

    }

    /**
     * Copies the DataParsing statics into app preferences and into account fields. It does not
     * write the database row; each caller inserts or updates afterward. A non-numeric rtrp, rereg
     * or keep value makes Integer.parseInt throw to the caller.
     */
    private void setProfileAccount() {

        prefProviderWrapper = new PreferencesProviderWrapper(
                getApplicationContext());
        prefProviderWrapper.setPreferenceStringValue("ptime",
                DataParsing.size);
        prefProviderWrapper.setPreferenceStringValue("vpn", DataParsing.vpn);
        prefProviderWrapper.setPreferenceStringValue("newkey",
                DataParsing.newkey);
        prefProviderWrapper.setPreferenceStringValue("en_pref",
                DataParsing.en_pref);
        prefProviderWrapper
                .setPreferenceStringValue("pref", DataParsing.prefix);
        prefProviderWrapper.setPreferenceStringValue("oldkey",
                DataParsing.oldkey);

        // A missing or empty server value falls back to a fixed default: sprt "2635", rtrp 4000,
        // rereg 1800 and keep 5.
        if (DataParsing.sprt != null && DataParsing.sprt.length() != 0) {
            prefProviderWrapper.setPreferenceStringValue("sprt", DataParsing.sprt);
        } else {
            prefProviderWrapper.setPreferenceStringValue("sprt", "2635");
        }

        if (DataParsing.rtrp != null && DataParsing.rtrp.length() != 0){
            prefProviderWrapper.setPreferenceStringValue("rtrp", DataParsing.rtrp);
            account.rtp_port = Integer.parseInt(DataParsing.rtrp);
        } else {
            prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
            account.rtp_port = 4000;
        }

        // display_name receives branpin, which is "11" when coming from buildAccount.
        // updateDataBaseDescriptions later shows it in the first field.
        account.display_name = branpin;
        account.username = username;
        account.data = password;
        if (DataParsing.rereg != null && DataParsing.rereg.length() != 0) {
            prefProviderWrapper.setPreferenceStringValue("rereg",
                    DataParsing.rereg);

            account.reg_timeout = Integer.parseInt(DataParsing.rereg);
        } else {
            prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
            account.reg_timeout = 1800;
        }
        if (DataParsing.keep != null && DataParsing.keep.length() != 0) {
            account.ka_interval = Integer.parseInt(DataParsing.keep);
        } else {
            account.ka_interval = 5;
        }
        // Splitting on ":" keeps only the part after "sip:". For a registrarIp of "host:5060",
        // reg_uri is "sip:host:5060" and servername[1] is "host", so acc_id drops the port.
        account.reg_uri = "sip:" + DataParsing.registrarIp;

        String servername[] = account.reg_uri.split(":");
        // Built as caller ID, then the SIP URI in angle brackets, for example
        // "123<sip:user@host>". updateDataBaseDescriptions relies on that "<" to recover the
        // caller ID.
        account.acc_id = callId + "<sip:" + Uri.encode(username) + "@"
                + servername[1].trim() + ">";
        account.realm = "*";
        account.scheme = "Digest";
        account.datatype = 0;
        account.transport = 0;

        // Only a vpn value of "on" (any case, surrounding spaces ignored) adds a proxy from
        // DataParsing.ip. Any other value clears the proxies.
        if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {

            account.proxies = new String[]{"sip:" + DataParsing.ip};

        } else {
            account.proxies = null;
        }

        // For an existing account, while the service is bound, it calls setAccountRegistration(1,
        // 0) and sipStop before the row is rewritten. Each remote failure is only logged.
        if (account.id != -1) {
            if (DialerFragment.service != null) {
                try {
                    DialerFragment.service.setAccountRegistration(1, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                try {
                    DialerFragment.service.sipStop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing SipHome and removes the activities above it.
     * finish also ends this one directly.
     */
    private void close() {
        Intent i = new Intent(this, SipHome.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The defaults passed by updateDescriptions all start with "Enter", so this only refreshes
        // summaries and never calls setText back into the preferences.
        ispref_edit = true;
        updateDescriptions();
    }

    private void updateDescriptions() {
        setStringFieldSummary("display_name", "Enter BrandPin");
        setStringFieldSummary("caller_id", "Enter Phone\tNo.");
        setStringFieldSummary("username", "Enter Username");
        setStringFieldSummary("password", "Enter Password");
    }

    private void updateDataBaseDescriptions() {
        setStringFieldSummary("display_name", account.display_name);
        // Takes the text before "<" in acc_id. For example, "123<sip:u@h>" gives "123", while an
        // empty caller ID gives "" and the prompt is shown instead.
        String callid = account.acc_id.substring(0, account.acc_id.indexOf("<"));
        if (callid != null && callid.length() > 0) {
            setStringFieldSummary("caller_id", callid);
        } else {
            setStringFieldSummary("caller_id", "Enter PhoneNo.");
        }

        setStringFieldSummary("username", account.username);
        setStringFieldSummary("password", account.data);

    }

    /**
     * Utility method to set summary of a preference with content
     *
     * @param fieldName         The field name to map
     * @param fieldDefaultValue If string value is empty, what should we display
     */
    private void setStringFieldSummary(String fieldName, String fieldDefaultValue) {
        PreferenceScreen pfs = getPreferenceScreen();
        SharedPreferences sp = pfs.getSharedPreferences();
        Preference pref = pfs.findPreference(fieldName);
        // Defaults that start with "Enter" are prompts and are only ever used as summaries. Any
        // other value, including "", is written into the field and persisted.
        if (pref != null && !fieldDefaultValue.startsWith("Enter")) {
            ((EditTextPreference) pref).setText(fieldDefaultValue);
        }
        String val = sp.getString(fieldName, "");
        int length = val.length();
        // Masks the summary one character per character, so "abc" is shown as "***". The stored
        // value is not changed.
        if (length > 0 && fieldName.equalsIgnoreCase("password")) {
            val = val.replaceAll(".", "*");
        }
        // An empty stored value shows the default instead. For the prompts this is the "Enter ..."
        // text.
        if (length == 0) {
            val = fieldDefaultValue;
        }

        if (pref != null) {
            pref.setSummary(val);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and only the setOPXMLData call runs in
     * doInBackground. The result passes between them through the static status, not the task
     * result.
     */
    private class getAccount_details extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            saveButton.setEnabled(false);
            // Clears the shared balance before the new fetch, together with reloading the profile
            // to decide between insert and update.
            DataParsing.balance = "";
            account = SipProfile.getProfileFromDbId(UserInfoActivity.this, 1,
                    DBProvider.ACCOUNT_FULL_PROJECTION);
            // The final argument makes the dialog cancelable, so the user can dismiss it even if
            // no later step does.
            progressDialog = ProgressDialog.show(UserInfoActivity.this, null,
                    "Registering ...", true, true);

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sets the Splash flag to 11 before the call, and leaves it set whatever the
                // outcome.
                Splash.status_opxml = 11;
                status = DataParsing.setOPXMLData(
                        Splash.userSettings_httpLink, branpin, username,
                        password);
            } catch (Exception e) {
                // When the call throws, status keeps its earlier value, so onPostExecute acts on
                // whatever status held before.
                System.out.println("Exception in Reading the Contacts");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Success saves the account whether or not the screen is active. Only the navigation
            // depends on the flag.
            if (status == 5) {
                setProfileAccount();
                if (account.id == -1) {
                    getContentResolver().insert(SipProfile.ACCOUNT_URI,
                            account.getDbContentValues());

                } else {
                    getContentResolver().update(
                            ContentUris.withAppendedId(
                                    SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                            account.getDbContentValues(), null, null);

                }
                // When the user has already left, the data is still saved but close is not called.
                if (is_screen_active) {
                    close();
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }

            } else {

                if (is_screen_active) {
                    // For 111 nothing in this branch runs. No alert appears, the buttons keep the
                    // disabled state set before the task, and the progress dialog stays until the
                    // user cancels it.
                    if (status != 111) {
                        String msg = "Wrong Brandpin";
                        if (status == 2) {
                            msg = "Inactive BrandPin";
                        }
                        // Checked after the status-2 test, so a no-network result always gets the
                        // network message.
                        if (status == DataParsing.STATUS_NO_NETWORK) {
                            msg = "Please check your network connection is ON and contact support team for more information";
                        }
                        // Restores both buttons that were disabled before the task, so the user
                        // can correct the fields and retry.
                        saveButton.setEnabled(true);
                        cancelButton.setClickable(true);
                        new AlertDialog.Builder(UserInfoActivity.this)
                                .setTitle("ALERT").setMessage(msg).show();
                        progressDialog.dismiss();
                    }

                }

            }

        }

    }
}
