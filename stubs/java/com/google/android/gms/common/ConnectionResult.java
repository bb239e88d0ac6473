// Stand-in for Play services' ConnectionResult: the stand-in GoogleApiClient never fails to connect, so none is ever made.
package com.google.android.gms.common;

public abstract class ConnectionResult {

    public abstract int getErrorCode();

    public abstract String getErrorMessage();

    public abstract boolean hasResolution();

    public abstract void startResolutionForResult(android.app.Activity activity, int requestCode);
}
