// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): a callback interface.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);
    void onCancel();
    void onError(FacebookException error);
}
