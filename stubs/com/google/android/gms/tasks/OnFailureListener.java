// Stand-in for Google Play services tasks (served only as an AAR needing unserved parts).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
