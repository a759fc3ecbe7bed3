// Stand-in for the Facebook Android SDK's FacebookCallback (not available to this build): the answer
// to a login or share request.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
