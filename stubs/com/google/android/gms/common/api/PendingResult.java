// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

	private R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/**
	 * The result reaches the callback on the main looper.
	 */
	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}

}
