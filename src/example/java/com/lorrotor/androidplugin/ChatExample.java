/*
 * Runs the chat plug-in end to end inside one Robolectric test against a local GameServer, which
 * serves every HTTP host the plug-in uses. The steps run in a fixed order: set up the activity,
 * configure the plug-in, feed it three serialized messages, then open the dialog, send, and close.
 * An idle() call follows each UI step so that posted work finishes before the next step reads
 * views or the recorded engine calls.
 */
package com.lorrotor.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import ChatMessage.nano.Chatmessage;
import Msg.nano.Common;

import android.os.Looper;
import android.widget.EditText;

import com.google.protobuf.nano.MessageNano;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the engine's part. Runs UnityActivity under UnityApplication on Robolectric, calls
 * the plug-in's entry points as the engine's scripts would, opens the main chat window, sends a text
 * through the input bar, closes the window and prints every message the plug-in sent to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    @Test
    public void run() {
        // The server is started before anything else and stopped in the finally block, so it shuts
        // down even when a step throws.
        GameServer server = GameServer.start();
        try {
            // setup() takes the activity through its create, start and resume steps, and this
            // happens before any plug-in call.
            Robolectric.buildActivity(UnityActivity.class).setup();

            // All three hosts get the same server URL, so every request the plug-in makes in this
            // run reaches the one local server.
            UnityChatPlugin.HttpHost = server.url();
            UnityChatPlugin.ChatHttpHost = server.url();
            UnityChatPlugin.TransHttpHost = server.url();
            UnityChatPlugin.enableWorldChannelAutoTranslate = true;
            UnityChatPlugin.userLanguage = "fr-FR";
            // init receives a JSON object of display strings keyed world, alliance, chat and
            // just_now.
            UnityChatPlugin.init("{\"world\":\"World\",\"alliance\":\"Alliance\",\"chat\":\"Chat\",\"just_now\":\"just now\"}");
            // The player's own user is id 1, while the senders below are ids 2 and 3, so every
            // received message comes from another user.
            UnityChatPlugin.setMyself(MessageNano.toByteArray(user(1, "Me")));

            // The type values follow the list in the Chatmessage schema comment, where 0 is text,
            // 4 is mail and 5 is coord. Each message sets only the nested part that matches its
            // type.
            Chatmessage.message_content hello = content(0, 101, user(2, "Ann"));
            hello.Text = "Hello everyone";
            // All three messages pass the same leading arguments 0 and 5 that showChatView uses
            // below.
            UnityChatPlugin.receiveChatMessage(0, 5, MessageNano.toByteArray(hello));
            Chatmessage.message_content mail = content(4, 102, user(3, "Bob"));
            mail.Mail = new Chatmessage.mail_content();
            mail.Mail.MailId = 77;
            mail.Mail.MailTitle = "Battle report";
            UnityChatPlugin.receiveChatMessage(0, 5, MessageNano.toByteArray(mail));
            Chatmessage.message_content coord = content(5, 103, user(2, "Ann"));
            coord.Coord = new Chatmessage.coord_content();
            coord.Coord.coordX = 120;
            coord.Coord.coordY = 45;
            coord.Coord.serverId = 5;
            UnityChatPlugin.receiveChatMessage(0, 5, MessageNano.toByteArray(coord));

            // The idle() call afterwards lets the dialog finish building before its views are
            // looked up by name.
            UnityChatPlugin.showChatView(0, 5, false, false, "ChatWindow");
            idle();

            // Views are found by resource name. chatDialog must already exist from showChatView,
            // or getWindow() fails here.
            ChatInputBar inputBar = (ChatInputBar) Utility.getViewByName(UnityChatPlugin.chatDialog.getWindow().getDecorView(), "cv_input");
            ((EditText) Utility.getViewByName(inputBar, "et_input")).setText("Hi Ann, meet me at 120:45");
            // performClick runs the send path as a tap would, and the idle() that follows lets its
            // posted work reach the main thread.
            Utility.getViewByName(inputBar, "bt_input_send").performClick();
            idle();
            // Dismissing and then idling lets the close callbacks run, so any engine calls they
            // make are recorded before printing.
            UnityChatPlugin.chatDialog.dismiss();
            idle();

            // Each recorded call holds three strings, printed in stored order as the three
            // arguments of a UnitySendMessage call.
            for (String[] call : UnityPlayer.sentMessages) {
                System.out.println("UnitySendMessage(\"" + call[0] + "\", \"" + call[1] + "\", " + call[2] + ")");
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs up to 20 rounds, each draining the main looper's queued tasks and then sleeping 100 ms,
     * about 2 seconds in all. Tasks posted during a sleep run in the next round. An interrupt ends
     * the wait at once, without a final drain.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Every user gets ServerId 5, the same value set as serverId on the coord message.
     */
    private static Common.user_summary user(int id, String name) {
        Common.user_summary user = new Common.user_summary();
        user.UserId = id;
        user.Name = name;
        user.ServerId = 5;
        user.AvatarUrl = "";
        return user;
    }

    /**
     * ClientId is built from the message id, so 101 gives "c101", and the two stay unique
     * together. CreateTime is the current clock. A nonzero MessageId marks the entry as already on
     * the server, per the schema comment.
     */
    private static Chatmessage.message_content content(int type, long messageId, Common.user_summary sender) {
        Chatmessage.message_content content = new Chatmessage.message_content();
        content.Type = type;
        content.MessageId = messageId;
        content.ClientId = "c" + messageId;
        content.CreateTime = System.currentTimeMillis();
        content.Sender = sender;
        return content;
    }
}
