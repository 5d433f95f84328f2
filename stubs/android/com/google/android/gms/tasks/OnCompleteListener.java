// Stand-in for Google Play services' task completion listener (the Firebase services can't be had
// here): told the task once it is complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
