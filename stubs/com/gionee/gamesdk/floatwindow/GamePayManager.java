// Stand-in for the Gionee game SDK's GamePayManager (not available to this build): nothing can be paid
// here, so every payment answers onPayFail.
package com.gionee.gamesdk.floatwindow;

import android.app.Activity;

public class GamePayManager {
    private static GamePayManager instance;

    public static synchronized GamePayManager getInstance() {
        if (instance == null)
            instance = new GamePayManager();
        return instance;
    }

    public void pay(Activity activity, String orderInfo, GamePayCallBack callBack) {
        callBack.onPayFail(new Exception("not paid"));
    }
}
