// Stand-in for Google Play services' location API: just what the module calls (see README).
package com.google.android.gms.location;

public class LocationSettingsStates {

}
