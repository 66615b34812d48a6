/*
 * Reads users and their homes from the presence store and writes them back. Each read builds new
 * User and Home objects from the tables, so objects held earlier do not see later writes. update
 * and commit share one transaction that stays open across calls, while updateHomes replaces an
 * account's home set in its own transaction.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import app.location.GeolocationManager;

import storage.PresenceStore;

/**
 * Users and their homes over the presence store.
 */
public class Database {

	private static Database instance;

	private PresenceStore store;

	public static Database getInstance(Context context) {
		if(instance == null) {
			instance = new Database(context);
		}

		return instance;
	}

	private Database(Context context) {
		store = PresenceStore.getInstance(context);
	}

	public PresenceStore getStore() {
		return store;
	}

	public void saveUser(String id, String signature, String externalSignature) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("signature", signature);
		values.put("external_signature", externalSignature);

		// A user id that is already stored has its signatures overwritten instead of failing the
		// insert.
		store.getWritableDatabase().insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public User getUser(String account) {
		return findUser(account);
	}

	/**
	 * Null for an account that was never saved.
	 */
	public User findUser(String account) {
		for(User user : getUsers()) {
			// Scans every user, loading each one's homes, and returns the first whose id is equal;
			// a null account matches none and gives null.
			if(user.getAccount().equals(account)) {
				return user;
			}
		}

		return null;
	}

	public LinkedList<User> getUsers() {
		LinkedList<User> users = new LinkedList<User>();

		Cursor cursor = store.getReadableDatabase().rawQuery("SELECT id FROM users", null);
		while(cursor.moveToNext()) {
			users.add(new User(cursor.getString(0), getHomes(cursor.getString(0))));
		}
		cursor.close();

		return users;
	}

	private LinkedHashMap<String, Home> getHomes(String account) {
		LinkedHashMap<String, Home> homes = new LinkedHashMap<String, Home>();

		// Only the account's own homes; the presence columns are read as true for 1 and false for
		// any other value.
		Cursor cursor = store.getReadableDatabase().rawQuery("SELECT id, longitude, latitude, radius, presence, true_presence FROM homes WHERE account=?", new String[] { account });
		while(cursor.moveToNext()) {
			Home home = new Home(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3), cursor.getInt(4) == 1, cursor.getInt(5) == 1);
			homes.put(home.getId(), home);
		}
		cursor.close();

		return homes;
	}

	public int getHomeCount() {
		return (int) DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "homes");
	}

	/**
	 * Runs inside a transaction, begun here when none is open. commit ends it.
	 */
	public void update(ContentValues values, String where, String[] args) {
		SQLiteDatabase db = store.getWritableDatabase();
		// Begins only when none is open, so several updates gather into one transaction that stays
		// open until commit is called.
		if(!db.inTransaction()) {
			db.beginTransaction();
		}

		store.update(values, where, args);
	}

	public void commit() {
		SQLiteDatabase db = store.getWritableDatabase();
		// With no open transaction commit does nothing.
		if(db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Deletes the account's homes missing from homes and returns their ids, inserts the new ones
	 * and moves those that stay, keeping their stored presence. A manual update then asks the
	 * manager for the account's presence.
	 */
	public LinkedList<String> updateHomes(String account, LinkedHashMap<String, Home> homes, boolean manual, GeolocationManager manager) {
		LinkedList<String> removed = new LinkedList<String>();
		LinkedHashMap<String, Home> stored = getHomes(account);

		SQLiteDatabase db = store.getWritableDatabase();
		db.beginTransaction();
		try {
			for(String id : stored.keySet()) {
				if(!homes.containsKey(id)) {
					db.delete("homes", "id=?", new String[] { id });
					removed.add(id);
				}
			}

			// Example: stored h1, h2 and incoming h1, h3 delete h2 and return [h2], move h1 while
			// keeping its stored presence, and insert h3 with the presence flags it carries.
			for(Home home : homes.values()) {
				ContentValues values = new ContentValues();
				values.put("account", account);
				values.put("longitude", home.getLongitude());
				values.put("latitude", home.getLatitude());
				values.put("radius", home.getRadius());

				if(stored.containsKey(home.getId())) {
					db.update("homes", values, "id=?", new String[] { home.getId() });
				} else {
					values.put("id", home.getId());
					values.put("presence", home.getPresence());
					values.put("true_presence", home.getTruePresence());
					db.insert("homes", null, values);
				}
			}

			// Without this mark, endTransaction rolls back, so an exception partway leaves the
			// stored homes as they were.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Runs after the transaction has ended, so the manager sees the new homes.
		if(manual) {
			manager.manualGeolocation(account);
		}

		return removed;
	}

}
