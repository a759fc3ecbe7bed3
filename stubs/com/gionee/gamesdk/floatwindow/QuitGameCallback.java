// Stand-in for the Gionee game SDK's QuitGameCallback (not available to this build): the answer to the
// quit dialog.
package com.gionee.gamesdk.floatwindow;

public interface QuitGameCallback {
    void onQuit();

    void onCancel();
}
