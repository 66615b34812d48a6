/*
 * Drives the module through MainManager as a host activity would, together with its content
 * provider, simulated GPS fixes, looper idling and a boot broadcast. Each test gets a new activity
 * and manager. After each test the syncs are stopped, the background executor is drained and every
 * listed singleton field is set to null by reflection. Sync tests start a Python stub, read its
 * port from its first output line and each request it receives as a later line. await polls for
 * background results while running main-looper work.
 */
package app;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import alert.SyncAlert;
import api.ApiClientHolder;
import app.location.GeolocationManager;
import app.manager.MainManager;
import data.Database;
import data.Home;
import data.HomeInfo;
import report.ErrorReporter;
import storage.PresenceStore;
import storage.Settings;

/**
 * The module as a host activity and Android use it. Singletons are dropped after each test, as
 * in a new process. Sync tests run the stub server, which knows h1 and h3 (where h2 is) of u1.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

	/**
	 * Single quotes are accepted by org.json. h1 and h2 differ only in latitude, 0.08 degrees or
	 * about 8.9 km, so with 100 m radii a point lies in at most one of them.
	 */
	private static final String HOMES = "[{'ID': 'h1', 'LONGITUDE': 13.40, 'LATITUDE': 52.52, 'RADIUS': 100},"
			+ " {'ID': 'h2', 'LONGITUDE': 13.40, 'LATITUDE': 52.60, 'RADIUS': 100}]";

	private Activity activity;
	private MainManager manager;
	private Process server;
	private BufferedReader requests;

	@Before
	public void setUpHost() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = MainManager.getInstanceForActivity(activity);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Lets the syncs under way end first, so that none reaches the next test.
	 */
	@After
	public void dropSingletons() throws Exception {
		ApiClientHolder holder = ApiClientHolder.getInstance(activity);
		holder.stopSync(null);
		// The executor is private, so it is reached by reflection; after shutdown it takes no new
		// work, and the holder itself is dropped below.
		ExecutorService background = (ExecutorService) field(ApiClientHolder.class, "executor").get(holder);
		background.shutdown();
		// Waits up to 5 seconds for syncs under way, then idles so the results they posted run
		// before the singletons are cleared.
		background.awaitTermination(5, TimeUnit.SECONDS);
		idle();
		for(Class<?> type : new Class<?>[] { MainManager.class, GeolocationManager.class, Database.class, PresenceStore.class,
				Settings.class, ApiClientHolder.class, ErrorReporter.class, SyncAlert.class }) {
			// Each listed class must declare a static field named "instance", or reflection throws
			// and the test fails.
			field(type, "instance").set(null, null);
		}
	}

	@After
	public void stopServer() {
		// Null in tests that never started the stub.
		if(server != null) {
			server.destroy();
		}
	}

	private void configure(String host) throws Exception {
		manager.setConfig(host, "u1", "signature", "external", "company", "userdb");
		manager.setHomes(new JSONArray(HOMES));
	}

	private String startServer() throws Exception {
		File homes = File.createTempFile("homes", ".json");
		// The file holds u1's homes with h2 renamed to h3, so h3 sits where h2 was, and with
		// double quotes so the stub gets strict JSON.
		Files.write(homes.toPath(), ("{'u1': " + HOMES.replace("h2", "h3") + "}").replace('\'', '"').getBytes());
		// The stub's first output line is read as its port; every later line is one request it
		// received.
		server = new ProcessBuilder("python3", "stubs/presence_server.py", homes.getPath(), "0").start();
		requests = new BufferedReader(new InputStreamReader(server.getInputStream()));
		return "http://127.0.0.1:" + requests.readLine();
	}

	private String nextRequest() throws Exception {
		// Fails the test if no request line arrives within the await timeout.
		await(requests::ready);
		return requests.readLine();
	}

	private LinkedHashMap<String, Home> homes() {
		return Database.getInstance(activity).getUser("u1").getHomes();
	}

	private Home home(String id) {
		return homes().get(id);
	}

	private String homeIds() {
		return homes().keySet().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for work in the background, running what it posts to the main looper.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 100 tries 50 ms apart, about 5 seconds; the final assert fails the test on
		// timeout.
		for(int i=0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.call());
	}

	private ShadowLocationManager device() {
		return shadowOf(activity.getSystemService(LocationManager.class));
	}

	private void moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		device().simulateLocation(location);
		idle();
	}

	/**
	 * Granting both permissions first means start has nothing left to request; idling after
	 * configure runs the work it posted before tracking begins.
	 */
	private void track() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
		configure(null);
		idle();
		manager.setTracking(true);
		manager.start();
		idle();
	}

	// Storage

	@Test
	public void setConfigSavesUserAndSettings() throws Exception {
		configure("http://127.0.0.1:1");

		// u2 was never saved, so findUser gives null.
		assertNull(Database.getInstance(activity).getUser("u2"));
		assertEquals("signature", Settings.getInstance(activity).getSignature());
		assertEquals("http://127.0.0.1:1", Settings.getInstance(activity).getHost());
	}

	@Test
	public void setHomesSkipsBadEntriesAndDeletesMissingHomes() throws Exception {
		configure(null);
		assertEquals("[h1, h2]", homeIds());

		// The h3 entry has no RADIUS and is expected to be skipped; h1 is missing from the list,
		// so only h2 remains.
		manager.setHomes(new JSONArray("[{ID: 'h2', LONGITUDE: 13.40, LATITUDE: 52.60, RADIUS: 100}, {ID: 'h3', LONGITUDE: 1, LATITUDE: 1}]"));
		assertEquals("[h2]", homeIds());
	}

	@Test
	public void providerUpdatesTheSelectedHomeAlone() throws Exception {
		configure(null);
		ContentValues values = new ContentValues();
		values.put("presence", 0);

		// A count of 1 shows that the where clause selected h1 alone.
		assertEquals(1, activity.getContentResolver().update(Uri.parse("content://com.valvivo.geolocation.app.provider"),
				values, "id=?", new String[] { "h1" }));
		assertFalse(home("h1").getPresence());
		assertTrue(home("h2").getPresence());
	}

	// Location

	@Test
	public void trackingAsksCoarseThenBackgroundLocationThenTracks() throws Exception {
		configure(null);
		idle();
		manager.setTracking(false);
		manager.init();
		// With tracking off, init requests no permission.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		manager.setTracking(true);
		// Each init requests exactly one permission, coarse first, then background; granting it
		// lets the next init go further.
		for(String permission : new String[] { ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION }) {
			manager.init();
			assertArrayEquals(new String[] { permission }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
			shadowOf(activity.getApplication()).grantPermissions(permission);
		}
		manager.init();
		idle();

		// 52.52 is h1's centre and 52.70 lies outside both homes, so h1 is entered and then left.
		moveTo(52.52, 13.40);
		moveTo(52.70, 13.40);
		assertFalse(home("h1").getTruePresence());
	}

	@Test
	public void locationUpdatesSetPresenceOfEveryHome() throws Exception {
		track();

		// 52.60 is h2's centre, so only h2 is present.
		moveTo(52.60, 13.40);
		assertFalse(home("h1").getPresence());
		assertTrue(home("h2").getPresence());
	}

	@Test
	public void manualGeolocationWaitsForTheConnectionThenUsesTheLastLocationOrFallsBack() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(52.60);
		last.setLongitude(13.40);
		device().setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		configure(null);
		// Before the looper runs, homes keep the presence setHomes stored; the last known fix at
		// h2 is applied only by the idle below.
		assertTrue(home("h1").getPresence());

		idle();
		assertFalse(home("h1").getPresence());
		assertTrue(home("h2").getPresence());

		ContentValues away = new ContentValues();
		away.put("true_presence", 0);
		// With h2's true presence set to 0 and no last known fix, the test expects each home's
		// presence to follow its true presence: h1 stays present and h2 becomes absent.
		activity.getContentResolver().update(Uri.parse("content://com.valvivo.geolocation.app.provider"), away, "id=?", new String[] { "h2" });
		device().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		manager.setHomes(new JSONArray(HOMES));
		assertTrue(home("h1").getPresence());
		assertFalse(home("h2").getPresence());
	}

	@Test
	public void locationOffOpensTheSettingsScreenOncePerSecond() throws Exception {
		// With location off, two starts within the same second are expected to open the location
		// settings screen only once.
		device().setLocationEnabled(false);
		track();
		manager.start();
		idle();

		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void geofencesWriteTruePresenceUntilRemovedOrStopped() throws Exception {
		track();

		moveTo(52.52, 13.40);
		moveTo(52.70, 13.40);
		assertFalse(home("h1").getTruePresence());
		moveTo(52.52, 13.40);
		assertTrue(home("h1").getTruePresence());

		// Once h1's geofence is removed, leaving h1 no longer changes its true presence.
		GeolocationManager.getInstance(activity, activity).removeHome(home("h1"));
		moveTo(52.60, 13.40);
		assertTrue(home("h1").getTruePresence());

		// After stop, moving away from h2 changes neither of its flags.
		manager.stop();
		moveTo(52.70, 13.40);
		assertTrue(home("h2").getPresence() && home("h2").getTruePresence());
	}

	// Sync

	@Test
	public void syncPostsPresenceAndStoresTheServersHomes() throws Exception {
		configure(startServer());

		String request = nextRequest();
		// Each request line is the path, a space and the JSON body; both homes report 1 because
		// setHomes stored them present.
		assertTrue(request, request.startsWith("/sync {\"ID\": \"u1\", \"SIGNATURE\": \"signature\""));
		assertTrue(request, request.contains("\"PRESENCE\": {\"h1\": 1, \"h2\": 1}"));
		// The server's answer replaces h2 with h3.
		await(() -> homeIds().equals("[h1, h3]"));
	}

	@Test
	public void homesFromTheServerAreStoredAndStartButAFailedSyncChangesNothing() throws Exception {
		// The stub is killed before configure, so the sync to its port fails and the stored homes
		// stay as they were.
		String host = startServer();
		server.destroy();
		server.waitFor();
		configure(host);
		Thread.sleep(500);
		idle();
		assertEquals("[h1, h2]", homeIds());
		assertNull(shadowOf(activity).getLastRequestedPermission());

		// Handing homes directly replaces the stored set, and a permission request is then
		// expected.
		manager.handleHomesInfo("u1", new ArrayList<HomeInfo>(Arrays.asList(new HomeInfo("h3", 13.50, 52.52, 50))));
		assertEquals("[h3]", homeIds());
		assertNotNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void syncRepeatsEveryFifteenMinutesUntilStopped() throws Exception {
		configure(startServer());
		nextRequest();

		// Advancing the looper clock 15 minutes fires the delayed repeat, which sends a second
		// request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		assertTrue(nextRequest().startsWith("/sync"));

		// Stop removes the pending repeat, so another 15 minutes sends nothing; the sleep gives
		// any stray request time to appear.
		manager.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		Thread.sleep(500);
		assertFalse(requests.ready());
	}

	@Test
	public void bootMarksEveryHomePresentAndSyncsKnownAccounts() throws Exception {
		configure(startServer());
		await(() -> homeIds().equals("[h1, h3]"));
		ContentValues absent = new ContentValues();
		absent.put("presence", 0);
		// A null where clause selects every home; commit ends the transaction that update opened.
		Database.getInstance(activity).update(absent, null, null);
		Database.getInstance(activity).commit();
		// Dropping the singletons stands for a new process; the known accounts survive in
		// SharedPreferences.
		dropSingletons();

		// The boot broadcast is expected to mark every home present, store a boot time and sync
		// u1.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		assertTrue(home("h1").getPresence() && home("h3").getPresence());
		assertTrue(activity.getSharedPreferences("geolocation_settings", 0).getLong("boot_time", 0) > 0);
		assertTrue(nextRequest().startsWith("/sync {\"ID\": \"u1\""));
	}

	@Test
	public void failureIsReportedWithUserAndSignatureAndTheUserIsTold() throws Exception {
		// Only setConfig is called, so the report is the first request the stub receives.
		manager.setConfig(startServer(), "u1", "signature", "external", "company", "userdb");

		ErrorReporter.getInstance(activity).report("u1", "signature");
		// The body holds exactly the id and the signature.
		assertEquals("/report {\"ID\": \"u1\", \"SIGNATURE\": \"signature\"}", nextRequest());

		SyncAlert.getInstance(activity).show();
		assertNotNull(ShadowToast.getLatestToast());
	}

}
