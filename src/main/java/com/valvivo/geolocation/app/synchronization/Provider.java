/*
 * A content provider whose only working operation is update. It applies the values to the shared
 * Database using the caller's selection and commits at once. delete returns 0, and insert, query
 * and getType return null.
 */
package com.valvivo.geolocation.app.synchronization;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashMap;

import data.Database;

public class Provider extends ContentProvider {
	
	private static LinkedHashMap<String, Boolean> flags = new LinkedHashMap<String, Boolean>();
	
	private static Database database;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Other callbacks assume onCreate has set this shared Database.
		database = Database.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		database.update(values, selection, selectionArgs);
		database.commit();
		
		// Returns the number of columns in values, not the number of rows changed.
		return values.size();
	}

}
