// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

public class LocationSettingsStates {

}
