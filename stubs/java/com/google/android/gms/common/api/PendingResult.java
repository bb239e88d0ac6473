// Stand-in for Play services' pending result: the stand-in's results are ready at once.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
