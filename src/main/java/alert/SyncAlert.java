/*
 * Keeps one lazily created instance bound to the context of the first getInstance call; show()
 * puts up a long toast telling the user that presence could not be synchronized.
 */
package alert;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user that presence could not be synchronized.
 */
public class SyncAlert {

	private static SyncAlert instance;

	private Context context;

	public static SyncAlert getInstance(Context context) {
		if(instance == null) {
			instance = new SyncAlert(context);
		}

		return instance;
	}

	private SyncAlert(Context context) {
		this.context = context;
	}

	public void show() {
		Toast.makeText(context, "Your presence at home could not be synchronized.", Toast.LENGTH_LONG).show();
	}

}
