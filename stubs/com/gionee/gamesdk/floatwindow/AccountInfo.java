// Stand-in for the Gionee game SDK's AccountInfo (not available to this build): the signed-in account.
package com.gionee.gamesdk.floatwindow;

public class AccountInfo {
    public String mPlayerId;
    public String mToken;
    public String mUserId;

    @Override
    public String toString() {
        return "AccountInfo{mPlayerId=" + mPlayerId + ", mUserId=" + mUserId + "}";
    }
}
