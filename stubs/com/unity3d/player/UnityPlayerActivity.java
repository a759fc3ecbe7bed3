// Stands in for the Unity engine's com.unity3d.player.UnityPlayerActivity (not available outside
// Unity): an Activity holding the engine's player, which makes itself the engine's current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's, no content view is set, so nothing is shown.
        mUnityPlayer = new UnityPlayer(this);
        UnityPlayer.currentActivity = this;
    }
}
