/*
 * On each broadcast it marks every stored presence row as present, records the current time as
 * boot time, and asks the API client holder to sync accounts with a null list. All fields are
 * reassigned on every receive.
 */
package com.valvivo.geolocation.app.geolocation;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import receiver.BaseReceiver;

import logging.Logger;

import storage.PresenceStore;
import storage.Settings;

import api.ApiClientHolder;

public class BootCompleteReceiver extends BaseReceiver {
	
	private Settings settings;
	private PresenceStore presenceStore;
	private ApiClientHolder apiHolder;
    private static String packageName;

    @Override
	public void onReceive(Context context, Intent intent) {
		packageName = context.getPackageName();
		
		Logger.log("BootReceiver", "STARTING APP FROM BACKGROUND");

        presenceStore = PresenceStore.getInstance(context);

        ContentValues presenceValues = new ContentValues();
        presenceValues.put("presence", true);

		// A null selection and null arguments update every row.
		presenceStore.update(presenceValues, null, null);
		
		settings = Settings.getInstance(context);

        settings.setBootTime(System.currentTimeMillis());
		
		apiHolder = ApiClientHolder.getInstance(context);
        apiHolder.syncAccounts(null);
    }

}
