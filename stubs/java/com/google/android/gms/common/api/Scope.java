// Stand-in for a Play services OAuth scope, passed to GoogleApiClient.Builder.addScope.
package com.google.android.gms.common.api;

public final class Scope {
}
