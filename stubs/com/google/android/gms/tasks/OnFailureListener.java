// Stand-in for Google Play services Tasks' OnFailureListener: told the exception when a Task fails.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
