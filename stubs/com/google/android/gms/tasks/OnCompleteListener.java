// Stand-in for the Google Play services Tasks API (the Play services behind its tasks can't be reached here): a listener interface.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> { void onComplete(Task<T> task); }
