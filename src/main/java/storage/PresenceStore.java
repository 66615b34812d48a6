package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of homes and users. Presence columns hold 0 or 1.
 */
public class PresenceStore extends SQLiteOpenHelper {

	private static PresenceStore instance;

	public static PresenceStore getInstance(Context context) {
		if(instance == null) {
			instance = new PresenceStore(context);
		}

		return instance;
	}

	private PresenceStore(Context context) {
		super(context, "presence.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE homes (id TEXT PRIMARY KEY, account TEXT, longitude REAL, latitude REAL, radius REAL, presence INTEGER, true_presence INTEGER)");
		db.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY, signature TEXT, external_signature TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Updates the homes that where selects; a null where selects every home.
	 */
	public int update(ContentValues values, String where, String[] args) {
		return getWritableDatabase().update("homes", values, where, args);
	}

}
