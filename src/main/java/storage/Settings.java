/*
 * Stores the module's strings and flags in the "geolocation_settings" preferences, behind one
 * lazily created instance. Writes use apply, which updates memory at once and saves to disk in the
 * background. Getters return null or false for keys that were never set.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The module's settings, kept in SharedPreferences.
 */
public class Settings {

	private static Settings instance;

	private SharedPreferences preferences;

	public static Settings getInstance(Context context) {
		if(instance == null) {
			instance = new Settings(context);
		}

		return instance;
	}

	private Settings(Context context) {
		preferences = context.getSharedPreferences("geolocation_settings", Context.MODE_PRIVATE);
	}

	/**
	 * Every string setter goes through here; apply makes the value readable at once.
	 */
	private void put(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public void setPackageName(String packageName) {
		put("package_name", packageName);
	}

	public void setHost(String host) {
		put("host", host);
	}

	public String getHost() {
		return preferences.getString("host", null);
	}

	public void setCompanyId(String companyId) {
		put("company_id", companyId);
	}

	public String getCompanyId() {
		return preferences.getString("company_id", null);
	}

	public void setUserDatabase(String userDatabase) {
		put("user_database", userDatabase);
	}

	public String getUserDatabase() {
		return preferences.getString("user_database", null);
	}

	public void setSignature(String signature) {
		put("signature", signature);
	}

	public String getSignature() {
		return preferences.getString("signature", null);
	}

	public void setTracking(boolean tracking) {
		preferences.edit().putBoolean("tracking", tracking).apply();
	}

	/**
	 * Reads the flag setTracking writes; false until tracking has been set.
	 */
	public boolean isEnabled() {
		return preferences.getBoolean("tracking", false);
	}

	public void setManufacturerChecked(boolean checked) {
		preferences.edit().putBoolean("manufacturer_checked", checked).apply();
	}

	public boolean isManufacturerChecked() {
		return preferences.getBoolean("manufacturer_checked", false);
	}

	/**
	 * No getter is shown; the boot test reads "boot_time" from the preferences directly.
	 */
	public void setBootTime(long bootTime) {
		preferences.edit().putLong("boot_time", bootTime).apply();
	}

}
