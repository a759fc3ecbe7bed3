// Stand-in for the GeTui push SDK's PushManager (not available to this build): records that the push
// service was started, and with which application context.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static PushManager instance;

    private Context context;

    public static synchronized PushManager getInstance() {
        if (instance == null)
            instance = new PushManager();
        return instance;
    }

    public synchronized void initialize(Context context) {
        this.context = context;
    }

    public synchronized boolean isPushTurnedOn(Context context) {
        return this.context != null && this.context == context.getApplicationContext();
    }
}
