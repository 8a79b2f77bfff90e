// Stand-in for Google Play services tasks (served only as an AAR needing unserved parts).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
