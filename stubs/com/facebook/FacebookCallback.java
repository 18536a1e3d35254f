// Stand-in for the Facebook Android SDK (outside code, not served by any registry): a callback interface.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);
    void onCancel();
    void onError(FacebookException error);
}
