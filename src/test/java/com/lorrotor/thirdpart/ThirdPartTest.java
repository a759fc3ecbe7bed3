/*
 * Robolectric tests that drive a UnityActivity and the ThirdPartManager singleton, then check what
 * reached each integration: GeTui push state, toast text, engine messages recorded in
 * UnityPlayer.sentMessages, the dialogs in ShareDialog.shown, and log lines under the tag
 * "gionee". The Gionee purchase test starts a local GameServer and points UnityChatPlugin.HttpHost
 * at it, so the order-id request can be counted there. Its finally block signs the account out and
 * stops the server, so later tests start signed out. The last test checks RSASignature.sign
 * against the JDK's own SHA1withRSA verifier, using a freshly generated key pair.
 */
package com.lorrotor.thirdpart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;
import com.gionee.gamesdk.floatwindow.AccountInfo;
import com.gionee.gamesdk.floatwindow.GamePlatform;
import com.igexin.sdk.PushManager;
import com.lorrotor.androidplugin.UnityActivity;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartTest {

    /**
     * Collects the method name (index 1) of each engine message, in the order they were sent.
     * Iteration holds the list's monitor so that a message added from another thread cannot break
     * the loop.
     */
    private static List<String> engineMethods() {
        List<String> methods = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) methods.add(m[1]);
        }
        return methods;
    }

    /**
     * True when any entry logged under the tag "gionee" contains text as a substring. A single
     * match is enough.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gionee"))
            if (item.msg.contains(text)) return true;
        return false;
    }

    /**
     * Polls at most 200 times, draining the main looper and then sleeping 50 ms on each pass, so
     * it waits about 10 s at most. On timeout it returns without failing, so the caller must
     * assert the condition itself afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void lifecycleReachesEveryThirdParty() {
        // setup() takes the activity through create, start and resume before any assertion runs.
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
        UnityActivity activity = controller.get();
        ThirdPartManager manager = ThirdPartManager.getInstance();
        // activity create: GeTui starts its push service (application start: StartupTest)
        assertTrue(PushManager.getInstance().isPushTurnedOn(activity));
        // Facebook's callback manager made on create takes the result; Gionee gets it too
        controller.newIntent(new Intent()).pause().stop().restart();
        manager.activityResult(activity, 1, Activity.RESULT_CANCELED, null);
        controller.destroy();
        // none asks a permission, so the list is empty and never null
        assertEquals(0, manager.PermissionsList(activity).length);
        // Gionee handles the back move with its quit dialog, which the stand-in cancels
        assertTrue(manager.OnMoveTaskToBack());
        assertEquals("取消退出", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginReachesEngineAndShareShowsLink() {
        Robolectric.buildActivity(UnityActivity.class).setup();
        // Drains callbacks posted during setup before the list is cleared; otherwise their
        // messages would be counted as if login had sent them.
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer.sentMessages.clear();
        ThirdPartManager.getInstance().login();
        // Login's answers are posted to the main looper, so they reach the engine list only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> methods = engineMethods();
        // The list is the assertion message, so a failure shows every method that was actually
        // sent.
        assertTrue(methods.toString(), methods.contains("NotifyFacebookLogin"));
        assertTrue(methods.toString(), methods.contains("NotifyThirdPardLogin"));

        new FacebookManager().shareToFacebook("https://game.test/share/1");
        // Takes the last dialog shown, so shares from earlier calls don't affect the check.
        ShareContent shown = ShareDialog.shown.get(ShareDialog.shown.size() - 1);
        assertEquals("https://game.test/share/1", shown.getContentUrl().toString());
    }

    @Test
    public void gioneePurchaseBeforeLoginRunsAfterLoginAndStopsAtSigning() throws Exception {
        Robolectric.buildActivity(UnityActivity.class).setup();
        GameServer server = GameServer.start();
        // All HTTP requests from the plugin now go to the local server, which records each path it
        // is asked for.
        UnityChatPlugin.HttpHost = server.url();
        try {
            ShadowToast.reset();
            ThirdPartManager.getInstance().purchaseItem("1001", "7", "gem_pack", "Gems", "499", "");
            shadowOf(Looper.getMainLooper()).idle();
            // With no account signed in yet, the test expects the login that comes before the
            // purchase to end in the cancel toast.
            assertEquals("取消登录", ShadowToast.getTextOfLatestToast());

            AccountInfo account = new AccountInfo();
            account.mPlayerId = "player-1";
            account.mToken = "token-1";
            account.mUserId = "user-1";
            // Sets the account that the next login will return; the finally block clears it again
            // with null.
            GamePlatform.testSignIn(account);
            ThirdPartManager.getInstance().login();
            waitFor(() -> logged("KeySpec"));
            // waitFor does not fail on timeout, so the assertion here is what catches a flow that
            // never reaches signing.
            assertTrue(logged("KeySpec"));
            // one order id came from the game server, and the unsigned order was never built
            assertEquals(1, server.count("pay/gionee/getorderid"));
            assertTrue(logged("getoutOrderID:O"));
            assertFalse(logged(GioneeManager.apiKey));
        } finally {
            GamePlatform.testSignIn(null);
            server.stop();
        }
    }

    @Test
    public void rsaSignatureVerifiesWithPublicHalf() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key is enough to exercise the signing path and keeps key generation fast.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The private key is passed as the Base64 of its encoded form, which for a JDK RSA key is
        // PKCS#8.
        String key = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        String sign = RSASignature.sign("api_key4.991order", key, "UTF-8");
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update("api_key4.991order".getBytes("UTF-8"));
        // The check passes only if sign used SHA1withRSA over the UTF-8 bytes and returned
        // standard Base64.
        assertTrue(verifier.verify(Base64.getDecoder().decode(sign)));
    }
}
