// Stand-in for Google Play services Tasks' OnSuccessListener: told the result when a Task succeeds.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
