// Stand-in for the Gionee game SDK's LogUtils (not available to this build): debug logging.
package com.gionee.gameservice.utils;

import android.util.Log;

public class LogUtils {
    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
