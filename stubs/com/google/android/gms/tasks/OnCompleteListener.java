// Stand-in for the Google Play services Tasks API (outside code, not served by any registry): a listener interface.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> { void onComplete(Task<T> task); }
