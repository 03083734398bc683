// Stand-in for Google Play services' tasks (a host program that Robolectric lacks).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
