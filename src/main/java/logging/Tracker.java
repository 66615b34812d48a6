package logging;

import android.content.Context;

/**
 * Nothing but getInstance is called on it.
 */
public class Tracker {

	private static Tracker instance;

	public static Tracker getInstance(Context context) {
		if(instance == null) {
			instance = new Tracker();
		}

		return instance;
	}

}
