// Stand-in for Google Play services' location API: just what the module calls (see README).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

	void onResult(R result);

}
