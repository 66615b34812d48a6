/*
 * Runs the module inside a Robolectric test as a real host would, with everything it needs taken
 * from system properties. The activity configures user u1 from the "server" property and the homes
 * file, turns tracking on and starts the manager. The test then grants each permission the module
 * asks for and starts it again, until a start asks for nothing new. It then replays each point
 * from the "locations" property as a GPS fix and prints every home's presence after it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.manager.MainManager;
import data.Database;
import data.Home;

/**
 * An example host app under Robolectric (see README): its activity does the host's part, the
 * runner grants what the module asks for and moves the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	/**
	 * Does the whole host setup in onCreate, so building the activity with setup() configures and
	 * starts the module.
	 */
	public static class HostActivity extends Activity {

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			MainManager manager = MainManager.getInstanceForActivity(this);
			manager.setConfig(System.getProperty("server"), "u1", "signature", "external", "company", "userdb");
			try {
				// The "homes" property names a JSON file whose object holds u1's homes under the
				// key "u1"; any read or parse error becomes a RuntimeException, so the activity
				// fails to be created.
				manager.setHomes(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("homes"))))).getJSONArray("u1"));
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
			manager.setTracking(true);
			manager.start();
		}

	}

	@Test
	public void run() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		ShadowActivity user = shadowOf(activity);
		// Compares requests by reference: the loop ends when start() leaves the last request
		// unchanged. On the first pass asked is null, so if no permission was ever requested the
		// loop ends at once, before asked is used.
		for(ShadowActivity.PermissionsRequest asked = null; user.getLastRequestedPermission() != asked; ) {
			asked = user.getLastRequestedPermission();
			shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
			// Starting again after each grant lets the module go on to its next request, for
			// example background location after coarse location.
			MainManager.getInstance(activity).start();
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The "locations" property holds space-separated "latitude,longitude" pairs, so
		// "52.52,13.40 52.70,13.40" gives two fixes, each applied in turn.
		for(String point : System.getProperty("locations").split(" ")) {
			String[] degrees = point.split(",");
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(degrees[0]));
			location.setLongitude(Double.parseDouble(degrees[1]));
			shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
			// Runs the work the fix posted to the main looper before presence is read back.
			shadowOf(Looper.getMainLooper()).idle();

			for(Home home : Database.getInstance(activity).getUser("u1").getHomes().values()) {
				System.out.println(point + ": " + home.getId() + " presence " + (home.getPresence() ? 1 : 0));
			}
		}
	}

}
