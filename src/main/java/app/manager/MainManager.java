/*
 * Entry point for the host app. It builds one shared instance that wires settings, database, error
 * reporter and GeolocationManager, stores configuration, turns home data from JSON or HomeInfo
 * lists into Home maps, and starts or stops geolocation. Construction calls init, which starts
 * only when settings say geolocation is enabled. start also needs at least one stored home, then
 * hands the static userId to GeolocationManager.setAccount. Home updates go through
 * GeolocationManager.updateHomes, and handleHomesInfo restarts afterwards.
 */
package app.manager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import app.location.GeolocationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import report.ErrorReporter;

import logging.Logger;
import logging.Tracker;

import data.Database;
import data.Home;
import data.HomeInfo;
import data.User;

import alert.SyncAlert;

import storage.Settings;

public class MainManager {
	
	private Activity activity;
	private Context context;
	
	private SyncAlert syncAlert;
	
	
	private static MainManager instance;
	private static String userId;
	
	private static Tracker tracker;
	private static ErrorReporter reporter;
	private static Database database;
	private static Settings settings;
	
	private static GeolocationManager geolocation;
	
	
	/**
	 * The first call creates the instance with this activity. Later calls only swap the activity
	 * into this manager and into GeolocationManager.
	 */
	public static MainManager getInstanceForActivity(Activity activity) {
		if(instance == null) {
			instance = new MainManager(activity, activity.getApplicationContext());
		} else {
			if(activity != null) {
				instance.updateActivity(activity);
			}
		}
		
		return instance;
	}
	
	/**
	 * Creates the instance without an activity. Until one is supplied, GeolocationManager's
	 * permission check logs and returns.
	 */
	public static MainManager getInstance(Context context) {
		if(instance == null) {
			instance = new MainManager(null, context);
		}
		
		return instance;
	}
	
	private void updateActivity(Activity activity) {
		this.activity = activity;
		geolocation.setActivity(activity);
	}
	
	private MainManager(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
		
		reporter = ErrorReporter.getInstance(context);
		// GeolocationManager must exist before init, since start calls into it.
		geolocation = GeolocationManager.getInstance(this.activity, context);

		settings = Settings.getInstance(context);

		if (this.activity != null) {
			settings.setPackageName(this.activity.getApplicationContext().getPackageName());
		}

		database = Database.getInstance(context);
		tracker = Tracker.getInstance(context);
		
		syncAlert = SyncAlert.getInstance(context);
		
		// Runs during construction, so tracking can begin inside getInstance.
		init();
	}
	
	public void setConfig(String server, String userId, String signature, String externalSignature, String companyId, String userDatabase) {
        Logger.log("MainManager", "HOST ON CONFIG " + server);
        Logger.log("MainManager", "USER ON CONFIG " + userId);

		// Static, read later by setHomes and start.
		MainManager.userId = userId;

		database.saveUser(userId, signature, externalSignature);
		settings.setSignature(signature);

        settings.setHost(server);
		settings.setCompanyId(companyId);
		settings.setUserDatabase(userDatabase);
    }
	
	public void init() {
        Logger.log("MainManager", "ON INIT");

		if(settings.isEnabled()) {
			start();
		} else {
            Logger.log("MainManager", "GEO_LOCATION DEACTIVATED");
		}
	}

	/**
	 * Each element needs ID, LONGITUDE, LATITUDE and RADIUS. An element that fails to parse is
	 * logged and skipped, and the rest are still applied. With duplicate IDs, the last element's
	 * data wins but the first position is kept. manual is true, so an account with homes is added
	 * to sync.
	 */
	public void setHomes(JSONArray homes) {
        Logger.log("MainManager", "onSetHomes");

		LinkedHashMap<String,Home> homeData = new LinkedHashMap<String, Home>();
		
		for(int i=0; i < homes.length(); i++) {
			JSONObject data;
			try {
				data = (JSONObject) homes.get(i);

				String homeId = data.getString("ID");
				double longitude = data.getDouble("LONGITUDE");
				double latitude = data.getDouble("LATITUDE");
				float radius = (float)data.getDouble("RADIUS");
				Home home = new Home(homeId, longitude, latitude, radius, true, true);
				
				homeData.put(homeId, home);
				
			} catch (JSONException e) {
                Logger.log("MainManager", "JSON Exception");
			}
		}
		
		geolocation.updateHomes(MainManager.userId, homeData, true);
	}

	/**
	 * Needs at least one stored home. It shows the sync alert and reports failure only when
	 * shouldShowSyncAlert allows, then hands userId to geolocation.
	 */
	public void start() {
		if(geolocation.getHomeCount() == 0) {
            Logger.log("MainManager", "GOT NO HOMES. REFUSING TO START");
		} else {
            Logger.log("MainManager", "ON START");

			if(this.shouldShowSyncAlert()) {
                Logger.log("MainManager", "SHOWING SYNC ALERT");
				syncAlert.show();
				
				new ReportFailureTask().execute();
			}

			// Done once: the flag is saved right after applyManufacturer runs.
			if(!settings.isManufacturerChecked()) {
				String manufacturer = Build.MANUFACTURER;
                Logger.log("MainManager", "Got manufacturer: " + manufacturer);
				
				applyManufacturer(manufacturer);
				settings.setManufacturerChecked(true);
			}

			geolocation.setAccount(userId);
		}
	}

    private void applyManufacturer(String manufacturer) {

    }

    /**
     * A null list is ignored and there is no restart. Otherwise the map is built in list order and
     * applied with manual false, then start runs again.
     */
    public void handleHomesInfo(String userId, ArrayList<HomeInfo> homesInfo) {
        Logger.log("MainManager", "onGotHomesInfo");

        if(homesInfo == null) {
            Logger.log("MainManager", "RETURN");
            return;
        }

        LinkedHashMap<String,Home> homes = new LinkedHashMap<String,Home>();

        for(int i=0; i < homesInfo.size(); i++) {
            Logger.log("MainManager", "ON_LOOP");
            HomeInfo info = homesInfo.get(i);

            Home home = new Home(info, true, true);

            Logger.log("MainManager", "UPDATED_ID: " + home.getId());
            Logger.log("MainManager", "LONGITUDE: " + home.getLongitude());
            Logger.log("MainManager", "LATITUDE: " + home.getLatitude());
            Logger.log("MainManager", "RADIUS: " + home.getRadius());

            homes.put(home.getId(), home);
        }

        geolocation.updateHomes(userId, homes, false);

        this.start();
    }

    /**
     * Reports only for the first stored user. Any exception from the reporter is logged and
     * swallowed.
     */
    private class ReportFailureTask extends AsyncTask<Object, Object, Long> {

		@Override
		protected Long doInBackground(Object... params) {
			LinkedList<User> users = database.getUsers();
			if(users.size() > 0) {
				User user = users.get(0);
                Logger.log("MainManager", "REPORTING FAILURE FOR USER " + user.getAccount());
				try {
					reporter.report(user.getId(), settings.getSignature());
				} catch(Exception e) {
                    Logger.log("MainManager", "COULD NOT REPORT GEOLOCATION ERROR");
				}
			}
			
			return new Long(1);
		}
    	
    }

	private boolean shouldShowSyncAlert() {
        return false;
	}

	public void setTracking(boolean tracking) {
		settings.setTracking(tracking);
	}

	/**
	 * Settings are left unchanged, so a later init can start again.
	 */
	public void stop() {
		geolocation.stopAll();
	}

}
