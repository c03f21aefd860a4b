/*
 * Stand-in for Google Sign-In (Play services), a failed connection's result: nothing here fails to
 * connect, so none is made.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
