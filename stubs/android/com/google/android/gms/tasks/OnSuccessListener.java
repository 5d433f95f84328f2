// Stand-in for Google Play services' task success listener (the Firebase services can't be had
// here): told a task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
