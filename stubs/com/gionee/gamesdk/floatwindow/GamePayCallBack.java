// Stand-in for the Gionee game SDK's GamePayCallBack (not available to this build): the answer to a
// payment.
package com.gionee.gamesdk.floatwindow;

public interface GamePayCallBack {
    void onPaySuccess();

    void onCreateOrderSuccess(String orderInfo);

    void onPayFail(Exception e);
}
