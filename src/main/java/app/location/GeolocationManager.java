/*
 * Keeps one shared instance that decides, from location permissions and stored homes, whether to
 * track, then marks each home present or absent by comparing location fixes with the home's centre
 * and radius. Control runs from setAccount to checkPermissions to startGeolocation, then either
 * straight to startTracking or through connect and onConnected, which also subscribes to
 * continuous updates. Most fields are static and shared with the anonymous callbacks, so
 * getInstance must have run first, and setAccount must have set the account they look up. Each
 * presence pass writes with database.update and ends in one commit.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import geofence.GeofenceMonitor;

import logging.Logger;

import data.Database;
import data.Home;
import data.User;

import api.ApiClientHolder;

public class GeolocationManager extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback, ActivityCompat.OnRequestPermissionsResultCallback {

	private static String packageName;
	
	/**
	 * Created lazily by getInstance. Both location callbacks call applyLocationPresence through
	 * it, so it must be set before any update arrives.
	 */
	private static GeolocationManager instance;
	private static Context context;
 	private static Activity activity;
 	/**
 	 * True while a settings-resolution dialog started within the last second. It stops
 	 * settingsCallback from opening another one, and the timer from startResolutionTimeout clears
 	 * it.
 	 */
 	private static boolean resolutionPending;
	private static Database database;
	private static GeofenceMonitor geofenceMonitor;
	/**
	 * Holds this instance so the static startTracking can hand it to GeofenceMonitor as its result
	 * callback.
	 */
	private static ResultCallback callback;
	private static GoogleConnection connection;
	private static ApiClientHolder apiHolder;
	/**
	 * Set by setAccount. The location callbacks look the user up by it, and if no user is found
	 * they return without writing anything.
	 */
	private static String accountName;
	private static Timer timer;

	/**
	 * Counts background-permission requests. Once it reaches three, checkPermissions stops asking
	 * and starts with foreground permission only.
	 */
	private int permissionRetries = 0;

	/**
	 * Handles a single fix the same way locationCallback does: it resolves the user for
	 * accountName, then applies presence.
	 */
	private static LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
            Logger.log("Geolocation Manager", "ON LOCATION CHANGED: " + location.toString());

			User user = database.getUser(accountName);

            Logger.log("Geolocation Manager", "GOT USER");

			if(user == null) {
                Logger.log("Geolocation Manager", "NULL USER FOR ACCOUNT " + accountName);
				return;
			}

            Logger.log("Geolocation Manager", "DOING MANUAL GEOLOCATION FOR LOCATION");

			instance.applyLocationPresence(location, user);
		}
	};

	private static LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {

			// Only the newest fix in the batch is applied; earlier fixes in the same result are
			// ignored.
			Location location = locationResult.getLastLocation();

			Logger.log("Geolocation Manager", "ON LOCATION CHANGED: " + location.toString());

			User user = database.getUser(accountName);

			Logger.log("Geolocation Manager", "GOT USER");

			if(user == null) {
				Logger.log("Geolocation Manager", "NULL USER FOR ACCOUNT " + accountName);
				return;
			}

			Logger.log("Geolocation Manager", "DOING MANUAL GEOLOCATION FOR LOCATION");

			instance.applyLocationPresence(location, user);

		}

		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			Logger.log("Geolocation Manager", "ON LOCATION AVAILABILITY CHANGED: " + locationAvailability.isLocationAvailable());
		}
	};

	/**
	 * Receives the asynchronous outcome of checkLocationSettings. On success it starts a sync. If
	 * the user can fix the settings, it shows the system dialog at most once per second. Otherwise
	 * it only logs.
	 */
	private static ResultCallback<LocationSettingsResult> settingsCallback = new ResultCallback<LocationSettingsResult>() {
		@Override
		public void onResult(LocationSettingsResult locationSettingsResult) {
            Logger.log("Geolocation Manager", "ON CHECK PERMISSIONS CALLBACK");
			final Status status = locationSettingsResult.getStatus();

			switch(status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
                    // All location settings are satisfied. The client can initialize location
                    // requests here.
                    Logger.log("Geolocation Manager", "CHECK SETTINGS SUCCESS");

					// Passes an empty account list here, unlike startTracking, which passes the
					// accounts that own homes.
					apiHolder.syncAccounts(new LinkedList<String>());
                    break;
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied. But could be fixed by showing the user
                    // a dialog.
					try {
                        Logger.log("Geolocation Manager", "CHECK PERMISSIONS ERROR: RESOLUTION REQUIRED");

						if(!resolutionPending) {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(activity, 1);
							// Blocks further dialogs for one second, so repeated settings results
							// do not stack prompts.
							startResolutionTimeout();
						}
					} catch (IntentSender.SendIntentException e) {
						//By any reason we have problems asking for permissions
					}
                    break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.
                    Logger.log("Geolocation Manager", "CHECK PERMISSIONS ERROR: SETTINGS CHANGE UNAVAILABLE");
                    break;
            }
		}
	};

	/**
	 * Later calls return the existing instance and ignore both arguments; use setActivity to
	 * change the activity.
	 */
	public static GeolocationManager getInstance(Activity activity, Context context) {
		if(instance == null) {
			instance = new GeolocationManager(activity, context);
		}

		return instance;
	}

	/**
	 * The timer must exist before startResolutionTimeout, which cancels it. These fields are
	 * static, so this overwrites any earlier values.
	 */
	private GeolocationManager(Activity activity, Context context) {
		this.activity = activity;
    	this.context = context;

		packageName = context.getPackageName();
    	timer = new Timer();

    	callback = this;
    	resolutionPending = false;

		database = Database.getInstance(context);

		// Passes itself as both the connection listener and the failure listener, so onConnected
		// below carries on tracking once the client connects.
		connection = new GoogleConnection(context, this, this);

		apiHolder = ApiClientHolder.getInstance(context);
	}

	/**
	 * Checks in order: request coarse location if it is missing; otherwise request background
	 * location, up to three times; otherwise start. Both requests use request code 0. Example:
	 * coarse granted, background denied, permissionRetries already 3, so the second branch is
	 * skipped and startGeolocation runs without background access.
	 */
	private  void checkPermissions() {
		if(activity == null) {
			Logger.log("Geolocation Manager", "NULL ACTIVITY");
			return;
		}

		Logger.log("Geolocation Manager", "Got permission value " + ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION));

		Logger.log("Geolocation Manager", "Got foreground permission value " + ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION));

		// Coarse location is the only permission checked as the foreground requirement.
		boolean hasPermissions = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		boolean hasBackgroundPermissions = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if(!hasPermissions) {
			Logger.log("Geolocation Manager", "REQUESTING FOREGROUND PERMISSIONS");

			ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

		} else if(permissionRetries < 3 && !hasBackgroundPermissions) {
			Logger.log("Geolocation Manager", "REQUESTING PERMISSIONS");
			permissionRetries++;

			ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 0);

		}else if(hasPermissions) {
			Logger.log("Geolocation Manager", "STARTING GEOLOCATION");

			startGeolocation();
		} else {
			Logger.log("Geolocation Manager", "REFUSING TO START. PERMISSIONS DENIED");
		}

	}

	/**
	 * Asks Play services whether the device settings allow both a high-accuracy and a low-power
	 * request. The answer arrives later in settingsCallback and uses the client held by
	 * GoogleConnection.
	 */
	private static void checkLocationSettings() {
		LocationRequest highAccuracyRequest = new LocationRequest();
		highAccuracyRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationRequest lowPowerRequest = new LocationRequest();
		lowPowerRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(highAccuracyRequest);
		builder.addLocationRequest(lowPowerRequest);

		PendingResult<LocationSettingsResult> result =
				LocationServices.SettingsApi.checkLocationSettings(
						GoogleConnection.getClient(),
						builder.build()
				);

		result.setResultCallback(settingsCallback);
	}

	/**
	 * Runs once the client is usable. It checks settings only when an activity exists, because the
	 * resolution dialog needs one. Each call builds a new GeofenceMonitor that replaces the field.
	 * Example: user A has two homes and user B has none, so only A's account is synced.
	 */
	public static void startTracking() {
		Logger.log("Geolocation Manager", "ON READY");

		if(activity != null) checkLocationSettings();

		geofenceMonitor = new GeofenceMonitor(activity, context, GoogleConnection.getClient(), database.getStore());
		geofenceMonitor.setResultCallback(callback);
		geofenceMonitor.start();

		//Sync homes
		LinkedList<User> users = database.getUsers();

		LinkedList<String> accountsToSync = new LinkedList<String>();

		for(int i=0; i < users.size(); i++) {
			User user = users.get(i);
			String account = user.getAccount();

			if(user.getHomes().size() > 0) {
				Logger.log("Geolocation Manager", "ADDING USER TO SYNC " + account);
				// push inserts at the head, so the list ends up in reverse user order.
				accountsToSync.push(account);
			} else {
				Logger.log("Geolocation Manager", "IGNORING USER WITHOUT HOMES " + account);
			}
		}

		apiHolder.syncAccounts(accountsToSync);
	}

	private static void startResolutionTimeout() {
		resolutionPending = true;

		// Cancelling drops any clear that is still pending. A new Timer is then needed because a
		// cancelled Timer cannot schedule again.
		timer.cancel();

		timer = new Timer();

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer's thread after 1000 ms.
				resolutionPending = false;
			}

        }, 1000);

	}

	/**
	 * With no stored homes it neither connects nor tracks. Otherwise it either connects and lets
	 * onConnected continue, or starts tracking at once if already connected.
	 */
	private void startGeolocation() {
		Logger.log("Geolocation Manager", "ON START");

		if(database.getHomeCount() == 0) {
			Logger.log("Geolocation Manager", "Not any home to track");
		} else {
			if(!connection.isConnected()) {
				connection.connect();
			} else {
				startTracking();
			}
		}
	}

	/**
	 * Touches only homes flagged on conflict, setting their presence to their true presence. All
	 * changes share one commit.
	 */
	private void fallbackPresence(User user) {
		// Copies the map values into a list for indexed access.
		LinkedList<Home> homes = new LinkedList<Home>(user.getHomes().values());

		for(int i=0; i < homes.size(); i++) {
			Home home = homes.get(i);
			if(home.isOnConflict()) {
				Logger.log("Geolocation Manager", "FALLING BACK TO TRUE PRESENCE FOR HOME " + home.getId());

				ContentValues values = new ContentValues();
				values.put("presence", home.getTruePresence());

				database.update(values, "id=?", new String[] { home.getId() });
			} else {
				Logger.log("Geolocation Manager", "PRESENCE STATUS FOR HOME " + home.getId() + " WAS NOT ON CONFLICT. NOTHING TO DO HERE");
			}
		}

		// The commit runs even when no home was on conflict.
		database.commit();
	}

	public void stopGeofence() {
		if(geofenceMonitor != null) {
			geofenceMonitor.stop();
		}
	}

	/**
	 * Accounts whose manual geolocation waits for the connection; onConnected replays them. push
	 * keeps duplicates.
	 */
	private LinkedList<String> pendingAccounts = new LinkedList<String>();

	/**
	 * When disconnected, it queues the account, starts connecting and returns, and onConnected
	 * calls it again. When connected, it uses the last known fix. With no fix, it falls back to
	 * each conflicted home's true presence.
	 */
	public void manualGeolocation(String account) {

		if(!connection.isConnected()) {
			pendingAccounts.push(account);
			connection.connect();

            Logger.log("Geolocation Manager", "MANUAL GEOLOCATION WAITING FOR GOOGLE API TO CONNECT");

			return;
		}

		// Dequeues the account before the user lookup, so a missing user is not retried.
		pendingAccounts.remove(account);

        Logger.log("Geolocation Manager", "PERFORMING MANUAL GEOLOCATION");

		User user = database.findUser(account);

		if(user == null) {
            Logger.log("Geolocation Manager", "NULL USER FOR ACCOUNT " + account);
			return;
		}

        Logger.log("Geolocation Manager", "GOT USER");

		// The fused provider's cached fix, which is null when nothing is cached.
		Location location = LocationServices.FusedLocationApi.getLastLocation(getApiClient());

		//if we were not able to get location manually let's keep on with the planning
		if(location == null) {
			Logger.log("Geolocation Manager", "GOT NULL LOCATION");

			fallbackPresence(user);
			return;
		}

        Logger.log("Geolocation Manager", "GOT LOCATION");

		applyLocationPresence(location, user);
	}

	/**
	 * For each of the user's homes, "inside" means the distance from the fix to the home centre is
	 * at most the radius. Only homes whose stored presence differs are written, and all writes
	 * share one commit. Example: radius 100, distance 80, so inside is true; if the stored
	 * presence was false, it becomes true.
	 */
	public void applyLocationPresence(Location location, User user) {
        Logger.log("Geolocation Manager", "ON MANUAL GEOLOCATION FOR LOCATION");
        Logger.log("Geolocation Manager", "GOT LOCATION: " + location.toString());

		LinkedList<Home> homes = new LinkedList<Home>(user.getHomes().values());

		for(int i=0; i < homes.size(); i++) {
			Home home = homes.get(i);

			Location homeLocation = new Location("Acme");
			homeLocation.setLongitude(home.getLongitude());
			homeLocation.setLatitude(home.getLatitude());

			//Check for found/lost
			boolean userIsInside = Math.abs(location.distanceTo(homeLocation)) <= home.getRadius();

            Logger.log("Geolocation Manager", "GOT MANUAL PRESENCE: " + userIsInside);

			// A mismatch with true presence is only logged; the computed value is still written
			// below.
			if(userIsInside != home.getTruePresence()) {
                Logger.log("Geolocation Manager", "PRESENCE CONFLICT");
			}

			if(userIsInside != home.getPresence()) {
                Logger.log("Geolocation Manager", "SETTING PRESENCE = " + userIsInside);

				if(userIsInside == home.getTruePresence()) {
                    Logger.log("Geolocation Manager", "NO LONGER ON CONFLICT");
				}

				ContentValues values = new ContentValues();
				values.put("presence", userIsInside);

				database.update(values, "id=?", new String[] { home.getId() });
			}
		}

		database.commit();
	}

	//Google Api Connectivity Callbacks
	@Override
	public void onConnected(Bundle bundle) {
        Logger.log("Geolocation Manager", "GOOGLE API CONNECTION OK");

        Logger.log("Geolocation Manager", "REQUESTING LOCATION UPDATES");

		// Subscribes with a default LocationRequest, and results run on the main thread through
		// locationCallback. Each new connection subscribes again.
		LocationServices.FusedLocationApi.requestLocationUpdates(
				getApiClient(),
				new LocationRequest(),
				locationCallback,
				Looper.getMainLooper());

		// With nothing queued, full tracking starts. Otherwise only the queued accounts are
		// served, and startTracking is not called on this connection.
		if(pendingAccounts.size() == 0) {
			startTracking();
		} else {
			//Get the presence manually for those who asked for
			LinkedList<String> accounts = new LinkedList<String>(pendingAccounts);
			for(int i=0; i < accounts.size(); i++) {
				manualGeolocation(accounts.get(i));
			}
		}
	}

	@Override
	public void onResult(Result result) {
        Logger.log("Geolocation Manager", "RESULT STAUS " + result.getStatus());
        Logger.log("Geolocation Manager", "ON RESULT " + result.toString());
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log("Geolocation Manager", "GOOGLE API CONNECTION FAILED");
	}

	@Override
	public void onConnectionSuspended(int cause) {
        Logger.log("Geolocation Manager", "GOOGLE API CONNECTION SUSPENDED");
	}

	/**
	 * database.updateHomes returns the ids of homes to drop, and their geofences are removed if a
	 * monitor exists. If any were dropped and the account has no homes left, the account leaves
	 * sync. Otherwise a manual update that leaves homes adds the account.
	 */
	public void updateHomes(String account, LinkedHashMap<String,Home> homes, boolean manual) {
		LinkedList<String> homesIds = database.updateHomes(account, homes, manual, this);

		if(geofenceMonitor != null) {
			//Remove geofences
			geofenceMonitor.removeGeofences(homesIds);
		}

		if(homesIds.size() > 0 && database.getUser(account).getHomes().size() == 0) {
            Logger.log("Geolocation Manager", "GOT NO HOMES FOR ACCOUNT " + account);
			apiHolder.removeAccount(account);
		} else {
			if(database.getUser(account).getHomes().size() > 0 && manual) {
                Logger.log("Geolocation Manager", "GOT HOMES FOR ACCOUNT " + account);
				apiHolder.addAccount(account);
			}
		}
	}

	/**
	 * Sets the account the location callbacks use, then runs the permission check, which may start
	 * tracking.
	 */
	public void setAccount(String account) {
		accountName = account;

		checkPermissions();
	}

	/**
	 * Stops geofences, disconnects the client and stops sync.
	 */
	public void stopAll() {
		//Remove geofences
		stopGeofence();

		//Remove location updates: they go with the connection, which the next start opens again
		getApiClient().disconnect();

		apiHolder.stopSync(null);
	}

	public GoogleApiClient getApiClient() {
		return GoogleConnection.getClient();
	}

	public int getHomeCount() {
		return database.getHomeCount();
	}

	/**
	 * Needs the monitor that startTracking creates; before that, geofenceMonitor is null.
	 */
	public void removeHome(Home home) {
		geofenceMonitor.removeGeofence(home.getGeofenceId());
	}

	/**
	 * The field is static, so this changes the activity used for every permission request and
	 * settings dialog.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
