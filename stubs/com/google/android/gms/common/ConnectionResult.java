// Stand-in for Google Play services' connection outcome (com.google.android.gms.common.ConnectionResult).
// The callers only receive it in onConnectionFailed and read nothing from it. The location stand-in
// never fails to connect, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
