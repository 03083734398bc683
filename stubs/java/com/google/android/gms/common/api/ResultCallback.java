// Stand-in for Google Play services (a host program that Robolectric lacks).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
