/*
 * Wraps the app's default SharedPreferences under fixed key names. Reads give back an empty string
 * or false when a key is absent. Each write or removal goes through one editor and is committed
 * synchronously. Group-clearing methods remove related keys together: primary user, delegate user,
 * temporary delegate data and server entries. The static getString and readHomeUrl only need a
 * Context, not an instance.
 */
package com.qualevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrivio.personallocker.R;

import java.io.IOException;
import java.io.InputStream;

public class Settings {

	/**
	 * Keys shared by every caller; renaming one orphans values already stored under the old name.
	 */
	public static final String DELEGATE_USER_ID = "delegate.user.id";
	public static final String TMP_DELEGATE_USER_ID = "tmp.delegate.user.id";
	public static final String TMP_DELEGATE_USER_ALIAS = "tmp.delegate.user.alias";
	public static final String DELEGATE_USER_ALIAS = "delegate.user.alias";
	public static final String IS_DELEGATE_USER = "is.delegate.user";
	public static final String USER_ID = "user.id";
	public static final String DELEGATE_USER_ENROLLED = "delegate.user.enrolled";
	public static final String USER_ENROLLED = "user.enrolled";
	public static final String USER_ALIAS = "user.alias";
	public static final String ACCOUNT_PROVIDER = "account.provider";
	public static final String SERVER_DATA = "server";
	public static final String SERVER_AUTH = "server.auth";
	public static final String SERVER_VAULT = "server.vault";
	public static final String TERMS_AND_CONDITION_PREF = "termsandcondition";
	public static final String APPLICATION_VERSION_V_1_5_INSTALLED = "application.V1.5.installed";
	public static final String TUTORIAL_OVERLAY_SHOWING = "tutorial.overlay.showing";
	public static final String ENROLLMENT_HELP_OVERLAY_SHOWN = "enrollment.help.overlay.shown";
	public static final String ADD_ACTION_CONTENT_X_CO_ORDINATE = "add.action.content.x.co.ordinate";
	public static final String DISTANCE_ADD_ACTION_X_COORDINATE_RIGHT = "distance.add.action.x.coordinate.right";
	public static final String DELEGATE_TAB_CONTENT_X_CO_ORDINATE = "delegate.tab.content.x.co.ordinate";
	public static final String TMP_OTP_TOKEN = "tmp.token";
	public static final String TMP_VERIFIED_TRANSACTION_ID = "tmp.transaction.id";
	public static final String WELCOME_SPLASH_PREF = "welcome.splash";
	
	public static final String USER_CODE = "user.code";

	public static final String tcURL = "http://home.vendor.example/Root/AboutUs.aspx?id=eula&cid=112939";
	public static final String ppURL = "http://home.vendor.example/root/Campaign.aspx?cid=112938";

	/**
	 * Default preferences for the application context, the same store the static getString reads,
	 * so values written here are visible there.
	 */
	private SharedPreferences settings;

	public Settings(final Context context) {
		settings = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext());
	}

	public static String getString(final Context context, final String name) {
		// A missing key reads as "", so an absent entry looks the same as a stored empty string;
		// use checkIfPreferenceExists to tell them apart.
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(name, "");
	}
	
	public String getString(final String name) {
		return settings.getString(name, "");
	}

	public void setString(final String name, final String value) {
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString(name, value);
		// commit writes before returning, so a read straight after the call sees the new value.
		prefEditor.commit();
	}
	
	public boolean getBoolean(final String name) {
		// A missing key reads as false, the same as a stored false.
		return settings.getBoolean(name, false);
	}

	public void setBoolean(final String name, final boolean value) {
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putBoolean(name, value);
		prefEditor.commit();
	}

	public void clear() {
		SharedPreferences.Editor prefEditor = settings.edit();
		// Removes every key in the store, including terms, splash and overlay flags, not only user
		// entries.
		prefEditor.clear();
		prefEditor.commit();
	}

	public void clearServerSettings() {
		SharedPreferences.Editor prefEditor = settings.edit();
		// All three server keys go in one edit, so the commit removes them together.
		prefEditor.remove(SERVER_DATA);
		prefEditor.remove(SERVER_AUTH);
		prefEditor.remove(SERVER_VAULT);
		prefEditor.commit();
	}
	
	public boolean checkIfPreferenceExists(String preferenceItem){
		return settings.contains(preferenceItem);
	}
	
	public void clearPrimaryUserEnrolledSettings(){
		SharedPreferences.Editor prefEditor = settings.edit();
		// Only the enrollment flag goes; USER_ID and USER_ALIAS stay, unlike
		// clearPrimarySettingsOnDelete.
		prefEditor.remove(USER_ENROLLED);
		prefEditor.commit();
	}
	
	public void clearDelegateUserEnrolledSettings(){
		SharedPreferences.Editor prefEditor = settings.edit();
		// Delegate id and alias are kept; clearDelegateSettingsOnDelete removes those as well.
		prefEditor.remove(IS_DELEGATE_USER);
		prefEditor.remove(DELEGATE_USER_ENROLLED);
		prefEditor.commit();
	}
	
	public void clearTmpDelegateSettings(){
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.remove(TMP_DELEGATE_USER_ID);
		prefEditor.remove(TMP_DELEGATE_USER_ALIAS);
		prefEditor.commit();
	}
	
	public void clearPrimarySettingsOnDelete(){
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.remove(USER_ALIAS);
		prefEditor.remove(USER_ENROLLED);
		prefEditor.remove(USER_ID);
		prefEditor.commit();
	}

	public void clearDelegateSettingsOnDelete(){
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.remove(IS_DELEGATE_USER);
		prefEditor.remove(DELEGATE_USER_ALIAS);
		prefEditor.remove(DELEGATE_USER_ENROLLED);
		prefEditor.remove(DELEGATE_USER_ID);
		prefEditor.commit();
	}

	public static String readHomeUrl(final Context context)  throws IOException{

		InputStream in = null;

		try {
			in = context.getResources().openRawResource(R.raw.home);
			if (in != null) {
				// The buffer is sized by available(), and one read fills it. A resource holding
				// "abc\n" gives 4 bytes, which trim to "abc". An empty resource makes read return
				// 0 or -1, so the method returns null.
				byte[] b = new byte[in.available()];
				if (in.read(b) > 0)	{
					// new String(b) decodes with the platform default charset.
					return (new String(b)).trim();
				}
			}
		} finally {
			// Closing in finally releases the stream even when read throws. The IOException itself
			// still reaches the caller.
			if (in != null) {
				in.close();
			}
		}
		return null;
	}
}
