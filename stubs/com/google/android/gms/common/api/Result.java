// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.common.api;

public interface Result {

	Status getStatus();

}
