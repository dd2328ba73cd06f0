/*
 * Startup screen for a SIP calling app. It checks that mobile data or Wi-Fi is up, seeds or
 * reloads provisioning settings kept in several private preference files, and records country,
 * ISP, device id and app version. A background thread then waits for the stored SIP account,
 * fetches provisioning data through DataParsing.setOPXMLData and writes the returned server
 * settings into that account. Afterwards it opens SipHome or UserInfoActivity. The UI callbacks
 * and the worker thread share backbutton_status: once the screen is paused or left, the thread
 * skips navigation.
 */
package com.elrenix.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.elrenix.app.Iconstants.DataParsing;
import com.elrenix.app.R;
import com.elrenix.app.api.SipProfile;
import com.elrenix.app.db.DBAdapter;
import com.elrenix.app.db.DBProvider;
import com.elrenix.app.utils.GetLocation;
import com.elrenix.app.utils.Log;
import com.elrenix.app.utils.PreferencesProviderWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

@TargetApi(5)
public class Splash extends Activity{
	public static int totalAccounts;
	/**
	 * Result of the last provisioning call. Only the value 5 leads to save() and to SipHome; any
	 * other value sends the worker to its fallback. Being static, it keeps its last value for
	 * later launches within the same process.
	 */
	public static int status 			= 5;
	public static int status_opxml		= 11;
	/**
	 * Default provisioning link, written only on first run; onCreate then replaces it with
	 * whatever link is stored.
	 */
	public static String userSettings_httpLink	= "https://provisioning.example";
	public static String NAMESPACE 				= "http://provisioning.example";
	/**
	 * The key strings are written to their preference files on first run and read back, trimmed,
	 * on every start, so stored values take precedence over these defaults.
	 */
	private SharedPreferences sp_brandkey,sp_countrykey,sp_shortcut_app,sp_carrierkey,sp_versionkey,sp_imeikey,sp_bridgeip,sp_locationname,sp_ispname,sp_imeinum,sp_versionnum;private SharedPreferences sp_webmethod;public static String brand_key	= "Lkgiekw";
	public static String country_key	= "Lhowjfw";
	public static String isp_key		= "Lidkwjtwh";
	public static String imei_key		= "Lkdiwfjwxz";
	public static String versionNum_key	= "Lorikwqsx";
	/**
	 * Filled by onCreate and getLocationname and mirrored into the preference files of the same
	 * names.
	 */
	public static String country = "";
	public static String isp = "";
	public static String imei = "";
	public static String versionNum = "";
	private SharedPreferences sp;
	GetLocation gps;

	private SipProfile account = null;
	/**
	 * Set true by onPause and onBackPressed; the worker thread reads it so it never starts an
	 * activity after the user has left.
	 */
	private boolean backbutton_status	= false;
	private boolean alert_status		= false;
    private DBAdapter database;
    private PreferencesProviderWrapper prefProviderWrapper;
    /**
     * Set by the network check in onCreate; is3g also decides in getLocationname whether the SIM
     * operator is used as the ISP.
     */
    boolean is3g=false,isWifi=false;
	/** Called when the activity first is created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		setContentView(R.layout.splash);
		status_opxml = 22;
		System.out.println("Homebutton pressed oncreate");
		backbutton_status = false;
		TextView textView = findViewById(R.id.spversion);
		// If the package lookup fails, the error is swallowed and the label keeps its layout text.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			textView.setText("Version:"+pinfo.versionName);
			textView.setTextColor(Color.WHITE);
			
		}catch(Exception e){}
		// Profile with database id 1; the worker thread polls its id, where -1 means no account
		// yet.
		account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		try {
			// Either connection type may be connected or connecting. Any exception from the lookup
			// is treated as no network, and returning here means the provisioning thread never
			// starts.
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			is3g = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
	
				if (is3g || isWifi){
			} else{
				showDialogError("Please make sure your Network Connection is ON ");
				return;
			}	
			}
		catch(Exception e){
			showDialogError("Please make sure your Network Connection is ON ");
			return;
			}	
	 // Each setting has its own preference file holding a single key.
	 sp 				= getApplicationContext().getSharedPreferences("opxmllink", Context.MODE_PRIVATE);	
	 sp_webmethod 		= getApplicationContext().getSharedPreferences("method_name", Context.MODE_PRIVATE);
	 sp_brandkey 		= getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
	 sp_countrykey 		= getApplicationContext().getSharedPreferences("counrtkey", Context.MODE_PRIVATE);
	 sp_carrierkey 		= getApplicationContext().getSharedPreferences("ispkey", Context.MODE_PRIVATE);
	 sp_imeikey 		= getApplicationContext().getSharedPreferences("imeikey", Context.MODE_PRIVATE);
	 sp_versionkey 		= getApplicationContext().getSharedPreferences("versionkey", Context.MODE_PRIVATE);
	 sp_shortcut_app 	= getApplicationContext().getSharedPreferences("appshortcut", Context.MODE_PRIVATE);
	 sp_locationname 	= getApplicationContext().getSharedPreferences("locationname", Context.MODE_PRIVATE);
	 sp_ispname 		= getApplicationContext().getSharedPreferences("ispname", Context.MODE_PRIVATE);
	 sp_imeinum 		= getApplicationContext().getSharedPreferences("imeinum", Context.MODE_PRIVATE);
	 sp_versionnum 		= getApplicationContext().getSharedPreferences("versionnum", Context.MODE_PRIVATE);
	 String opxmllink 	= sp.getString("opxmllink", "") ;
		if(opxmllink.length() == 0 ||opxmllink.equals("http://")){
			SharedPreferences.Editor save_link = sp.edit();
			save_link.putString("opxmllink",userSettings_httpLink);
			save_link.commit();	
			SharedPreferences.Editor save_key = sp_brandkey.edit();
			save_key.putString("webkey",brand_key);
			save_key.commit();	
			SharedPreferences.Editor save_country_key = sp_countrykey.edit();
			save_country_key.putString("save_country_key",country_key);
			save_country_key.commit();	
			SharedPreferences.Editor save_carrier_key = sp_carrierkey.edit();
			save_carrier_key.putString("save_carrier_key",isp_key);
			save_carrier_key.commit();	
			SharedPreferences.Editor save_imei_key = sp_imeikey.edit();
			save_imei_key.putString("save_imei_key",imei_key);
			save_imei_key.commit();	
			SharedPreferences.Editor save_version_key = sp_versionkey.edit();
			save_version_key.putString("save_version_key",versionNum_key);
			save_version_key.commit();	
		}
		userSettings_httpLink = sp.getString("opxmllink", "");
		brand_key 	= sp_brandkey.getString("webkey", brand_key).trim();
		country_key = sp_countrykey.getString("save_country_key", country_key).trim();
		isp_key 	= sp_carrierkey.getString("save_carrier_key", isp_key).trim();
		imei_key 	= sp_imeikey.getString("save_imei_key", imei_key).trim();
		versionNum_key = sp_versionkey.getString("save_version_key", versionNum_key).trim();
			
		TelephonyManager tele_mgr;
		
		try{
			 // Writes one zero byte to the app-private file abc.txt; a failure is only printed.
			 FileOutputStream fos = openFileOutput("abc.txt",Context.MODE_PRIVATE);
			 fos.write(0);
			 fos.close();
		  }catch(Exception exp){
		  System.out.println("exception in ustate");
		  }
		// Runs before the device id is read; it fills and stores country and isp.
		getLocationname();
		try {
			tele_mgr = (TelephonyManager) Splash.this.getSystemService(Context.TELEPHONY_SERVICE);
			// Any failure, including a missing permission, falls back to "00000".
			imei = tele_mgr.getDeviceId();
		} catch (Exception e) {
			imei = "00000";
			Log.e("Splash", "Impossible to find imei !!");
		}
		try{
			versionNum = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0 ).versionName;	
		} catch(PackageManager.NameNotFoundException e){
			versionNum = "1.3.2";
			Log.e("Splash", "Impossible to find version of current package !!");
		}
		// Stored on every start, so the files always hold this launch's values.
		SharedPreferences.Editor save_imei = sp_imeinum.edit();
		save_imei.putString("imeinum",imei);
		save_imei.commit();	
		SharedPreferences.Editor save_version = sp_versionnum.edit();
		save_version.putString("versionnum",versionNum);
		save_version.commit();	
		
	    // Cleared so no balance from an earlier session is shown before provisioning answers.
	    DataParsing.balance = "";
		
		// Runs off the UI thread so the polling sleeps and the network provisioning do not block
		// the splash screen.
		new Thread() {
			int wait = 0;
 public void run() {
	 
		
	  try {
		
		// no account yet: wait up to 3 seconds, then fall back to the user info screen
		while (account.id == -1) {

			// Polls every 100 ms, for at most 30 checks (3000 ms). The return still runs the
			// finally block, where account.id == -1 triggers the fallback.
			if (wait < 3000) {
				sleep(100);
				wait += 100;
			} else{
				return;
				}
			}
		saveAccount();
		
		// Status 5 opens SipHome unless the user has already left; the splash finishes either way.
		if(status == 5){
		
			if(!backbutton_status){
				startActivity(new Intent(Splash.this,SipHome.class));
			}
			finish();
			
			}
	  	} catch (Exception e) {
	  		// fallback navigation is handled in the finally block
			} finally {
				// Runs after success, after the timeout return and after any exception. The
				// fallback applies when there is still no account or provisioning did not return
				// 5, and only while the user is still on this screen.
				if((account.id == -1 || status != 5) && !backbutton_status){
					if(!alert_status){
			  			startActivity(new Intent(Splash.this,UserInfoActivity.class));
			  			finish();
			  		}else{
			  			// The dialog has to be built on the UI thread, so it is posted there from
			  			// the worker.
			  			runOnUiThread(new Runnable(){
							public void run() 
			                {
				  				if(!backbutton_status){
				  					System.out.println("homebutton methodcalled");
				  					showDialogError("Please make sure that your network is connected, if the problem persists contact the Support team");
				  				}else{
				  					System.out.println("homebutton methodcalled else");
				  				}
				  			}
			  			});
			  			}
		  		}
			}
		}
	}.start();
				
	
	}
	
	
	/**
	 * Installs a launcher shortcut to this activity at most once; the "shotcut" preference is set
	 * to "true" before the broadcast, so later calls do nothing.
	 */
	private void createshortcut(){
		String isshortcut = sp_shortcut_app.getString("shotcut", "false");
		Log.e("Shortcut", "Shortcut created :: "+isshortcut);
		if(isshortcut.equals("false")){
			SharedPreferences.Editor save_link_short = sp_shortcut_app.edit();
			save_link_short.putString("shotcut","true");
			save_link_short.commit();
	
			Intent shortcutIntent = new Intent(getApplicationContext(),
			Splash.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			Intent addIntent = new Intent();
			addIntent
			.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "MoSIP");
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
			Intent.ShortcutIconResource.fromContext(
			getApplicationContext(),
			R.drawable.ic_launcher_phone));
			addIntent
			.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			getApplicationContext().sendBroadcast(addIntent);
			}
	}

	/**
	 * Derives a country and an ISP label from telephony, with a GPS and geocoder fallback, and
	 * always stores both, even after errors.
	 */
	private void getLocationname(){

		TelephonyManager tele_mgr;
		String countryCod = "";
		try {
		try {
			tele_mgr = (TelephonyManager) Splash.this.getSystemService(Context.TELEPHONY_SERVICE);
			countryCod = tele_mgr.getNetworkCountryIso();
			country = countryCod;
			} catch (Exception e) {
			Log.e("Splash", "Impossible to find Country Name !!");
			country = "null";
			}
			// An empty network country ISO, as on a device with no cell network, triggers the GPS
			// lookup.
			if(country.length() == 0 || country.equals(null)){
				gps = new GetLocation(this);
				// check if GPS enabled		
				if(gps.canGetLocation()){
			
					double latitude = gps.getLatitude();
					double longitude = gps.getLongitude();
					// A position of exactly 0.0, 0.0 is treated as no fix, so telephony is asked
					// again instead of the geocoder.
					if(Double.toString(latitude).equals("0.0") && Double.toString(longitude).equals("0.0")){
						 try {
							tele_mgr = (TelephonyManager) Splash.this.getSystemService(Context.TELEPHONY_SERVICE);
							countryCod = tele_mgr.getNetworkCountryIso();
							country = countryCod;
							} catch (Exception e) {
							Log.e("Splash", "Impossible to find Country Name !!");
							country = "null";
							}
					}else{
						Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
						try {
							// Only the first result is used. If getCountryName returns null, "" +
							// null yields the string "null".
							List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1); // 1 = maximum number of results
							if(addresses != null && !addresses.isEmpty()) {
								
								Address returnedAddress = addresses.get(0);
								StringBuilder strReturnedAddress = new StringBuilder("Address:\n");
								for(int i=0; i<returnedAddress.getMaxAddressLineIndex(); i++){
									strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
								}
								country = "" + returnedAddress.getCountryName();
								}
							else{
								country = "";
								}
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("Splash", "Impossible to find GPS Country Name !!");
							country = "null";
							}

					}
				}else{
					// With location unavailable, the literal string "null" is stored as the
					// country.
					country = "null";
				}
				
			}
			try {
				TelephonyManager tm = (TelephonyManager) Splash.this.getSystemService(Context.TELEPHONY_SERVICE);
				String operatorName = tm.getSimCountryIso();
				// Without a SIM country ISO, or when mobile data is not up, the label is "Wifi".
				// Otherwise it is the SIM operator name, and an empty name becomes lowercase
				// "wifi". For example, a SIM phone on Wi-Fi only gets "Wifi".
				if(operatorName.length() == 0 || !is3g){
					operatorName = "Wifi";
				}else{
					operatorName = tm.getSimOperatorName();
				}
				if(operatorName.length() == 0 || operatorName.equals(null)){
					isp = "wifi";
				}else{
					isp = operatorName;
				}
				} catch (Exception e){
				Log.e("Splash", "Impossible to find ISP !!");
				isp = "Wifi";
				}
			System.out.println("Country name Splash ::>>> "+country);
			System.out.println("Country Operator name Splash ::>>> "+isp);
		} catch (Exception e) {
			Log.e("Splash", "Impossible to find CountryName & ISP !!");
			country = "";
			isp = "";
		}
		SharedPreferences.Editor save_country = sp_locationname.edit();
		save_country.putString("locationname",country);
		save_country.commit();
				
		SharedPreferences.Editor save_isp = sp_ispname.edit();
		save_isp.putString("ispname",isp);
		save_isp.commit();
			
	}
	
	/**
	 * Cannot be cancelled, so the user's only way out is OK, which finishes the activity.
	 */
	private void showDialogError(String msg){
		new AlertDialog.Builder(this)
        .setTitle(R.string.warning)
        .setMessage(msg)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        })
        .setCancelable(false)
        .show();
	}
	
	
	/**
	 * Pressing Home finishes the splash instead of leaving it in the background.
	 */
	@Override
	protected void onUserLeaveHint() {
	finish();
	}
	
	/**
	 * Reloads the profile, since the account may have been created while the worker was polling.
	 * When no profile exists, null fields are sent. save() closes the database itself; every other
	 * path closes it here.
	 */
	private void saveAccount() {
		database = new DBAdapter(this);
		database.open();
		account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		try {
			status_opxml = 11;
			status = DataParsing.setOPXMLData(userSettings_httpLink,(account != null) ? account.display_name : null,(account != null) ? account.username : null,(account != null) ? account.data : null);
			System.out.println("Statusstatus :"+status);	
			if(status == 5){
				save();
			}else{
				database.close();
			}
		} catch (Exception ee) {
			// Any exception, including a number format error thrown inside save(), ends as
			// STATUS_NO_NETWORK.
			status = DataParsing.STATUS_NO_NETWORK;
			database.close();
			ee.printStackTrace();
		}
		
	}
	
/**
 * Copies the parsed provisioning values into the account. Blank fields get defaults: 1800 for
 * reg_timeout, 4000 for rtp_port and 5 for ka_interval. A non-numeric value makes parseInt throw,
 * and saveAccount catches that.
 */
private void save() {
		
		 if (account.id != -1) {
				
			 if(DataParsing.rereg.trim().length() != 0){
				 account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
				 }else{
					 account.reg_timeout = 1800;
				}
				if(DataParsing.rtrp.trim().length() != 0){		
					account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
				}else{	
					account.rtp_port = 4000;
			   }           			
				account.reg_uri = ("sip:"+DataParsing.registrarIp.trim());
				if(DataParsing.keep.trim().length() != 0){		
					account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
				}else{		
					account.ka_interval = 5;
			   }
				
				String[] serverParts = account.reg_uri.split(":");
				
									
			     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			     String callerId = prefs.getString("caller_id", "");
			     

			     	
			     	if (callerId != null && callerId.length() > 0) {
			     		
			     	account.acc_id = callerId + " <sip:" + Uri.encode(account.username) + "@"+ serverParts[1].trim()+ ">";
					

				 	
			     	}
				
							
			     
			     	// With vpn "on", calls go through the proxy at DataParsing.ip and that address
			     	// is recorded as "bridgeip"; otherwise the proxies are cleared and "bridgeip"
			     	// is stored as "off".
			     	if(DataParsing.vpn.trim().equalsIgnoreCase("on")){
			   
						account.proxies = new String[]{"sip:"+DataParsing.ip};
						
						sp_bridgeip = getApplicationContext().getSharedPreferences("bridgeip", Context.MODE_PRIVATE);
						SharedPreferences.Editor save_bridgeip = sp_bridgeip.edit();
						save_bridgeip.putString("bridgeip",DataParsing.ip);
						save_bridgeip.commit();
						
					}else{
						account.proxies = null;
						sp_bridgeip = getApplicationContext().getSharedPreferences("bridgeip", Context.MODE_PRIVATE);
						SharedPreferences.Editor save_bridgeip = sp_bridgeip.edit();
						save_bridgeip.putString("bridgeip","off");
						save_bridgeip.commit();
					}
			     	
				 	// The update is keyed by the account id, so only the existing row changes; the
				 	// guard above skips the update when there is no account.
				 	getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,account.id), account.getDbContentValues(), null, null);
					
		 }
			database.close();
}

	@Override
	public void onBackPressed() {
		// Set before finishing so the worker thread does not start another screen.
		backbutton_status = true;
			finish();
		
	}
	
	@Override
	protected void onPause() {
		// Any pause counts as leaving, so a worker that finishes afterwards neither navigates nor
		// shows its error dialog.
		backbutton_status = true;
		System.out.println("Homebutton pressed");
		super.onPause();
	}
}
