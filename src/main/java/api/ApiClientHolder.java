package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.manager.MainManager;

import logging.Logger;

import data.Database;
import data.Home;
import data.HomeInfo;

import storage.Settings;

/**
 * Syncs each known account with the presence server: at once, then every 15 minutes, timed on the
 * main thread and run in the background. The known accounts are kept in SharedPreferences, so
 * that a boot finds them.
 */
public class ApiClientHolder {

	private static ApiClientHolder instance;

	private Context context;
	private SharedPreferences preferences;
	private Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private HashMap<String, Runnable> syncs = new HashMap<String, Runnable>();

	public static ApiClientHolder getInstance(Context context) {
		if(instance == null) {
			instance = new ApiClientHolder(context);
		}

		return instance;
	}

	private ApiClientHolder(Context context) {
		this.context = context.getApplicationContext();
		preferences = context.getSharedPreferences("geolocation_accounts", Context.MODE_PRIVATE);
	}

	private Set<String> getAccounts() {
		return new HashSet<String>(preferences.getStringSet("accounts", new HashSet<String>()));
	}

	/**
	 * Null means every known account. An account that is syncing already is left alone.
	 */
	public void syncAccounts(List<String> accounts) {
		if(accounts == null) {
			accounts = new ArrayList<String>(getAccounts());
		}

		for(final String account : accounts) {
			if(!syncs.containsKey(account)) {
				Runnable sync = new Runnable() {
					@Override
					public void run() {
						executor.execute(new Runnable() {
							@Override
							public void run() {
								sync(account);
							}
						});
						handler.postDelayed(this, 15 * 60 * 1000);
					}
				};
				syncs.put(account, sync);
				sync.run();
			}
		}
	}

	private void saveAccounts(Set<String> accounts) {
		preferences.edit().putStringSet("accounts", accounts).apply();
	}

	public void addAccount(String account) {
		Set<String> accounts = getAccounts();
		accounts.add(account);
		saveAccounts(accounts);
		syncAccounts(Collections.singletonList(account));
	}

	public void removeAccount(String account) {
		Set<String> accounts = getAccounts();
		accounts.remove(account);
		saveAccounts(accounts);
		stopSync(account);
	}

	/**
	 * Null stops every account.
	 */
	public void stopSync(String account) {
		for(String key : new ArrayList<String>(syncs.keySet())) {
			if(account == null || account.equals(key)) {
				handler.removeCallbacks(syncs.remove(key));
			}
		}
	}

	/**
	 * Posts the account's presence and hands the homes that come back, or null when the request
	 * fails, to the manager on the main thread.
	 */
	private void sync(final String account) {
		ArrayList<HomeInfo> homesInfo = null;

		try {
			Settings settings = Settings.getInstance(context);

			JSONObject presence = new JSONObject();
			for(Home home : Database.getInstance(context).getUser(account).getHomes().values()) {
				presence.put(home.getId(), home.getPresence() ? 1 : 0);
			}

			JSONObject request = new JSONObject();
			request.put("ID", account);
			request.put("SIGNATURE", settings.getSignature());
			request.put("COMPANY_ID", settings.getCompanyId());
			request.put("USER_DATABASE", settings.getUserDatabase());
			request.put("PRESENCE", presence);

			JSONArray homes = new JSONArray(post(context, "/sync", request));

			homesInfo = new ArrayList<HomeInfo>();
			for(int i=0; i < homes.length(); i++) {
				JSONObject home = homes.getJSONObject(i);
				homesInfo.add(new HomeInfo(home.getString("ID"), home.getDouble("LONGITUDE"), home.getDouble("LATITUDE"), (float)home.getDouble("RADIUS")));
			}
		} catch(Exception e) {
			Logger.log("ApiClientHolder", "SYNC FAILED FOR ACCOUNT " + account + ": " + e);
		}

		final ArrayList<HomeInfo> result = homesInfo;

		handler.post(new Runnable() {
			@Override
			public void run() {
				MainManager.getInstance(context).handleHomesInfo(account, result);
			}
		});
	}

	/**
	 * Posts the body as JSON to path on the host that setConfig stored, and returns the answer.
	 * An error status throws.
	 */
	public static String post(Context context, String path, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(Settings.getInstance(context).getHost() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");

		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();

		Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		String answer = scanner.hasNext() ? scanner.next() : "";
		scanner.close();

		return answer;
	}

}
