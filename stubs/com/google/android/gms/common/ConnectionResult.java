// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.common;

/**
 * Why a connection failed. The stand-in's connections never fail.
 */
public class ConnectionResult {

}
