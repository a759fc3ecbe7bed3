/*
 * Records a voice message through WBPlusLib into a pair of files, one .wb+ and one .wav, named by
 * a random UUID in the voice cache. beginVoiceRecord starts recording and a once-per-second tick.
 * cancelVoiceRecord or endAndSendVoiceRecord ends it, and only the latter hands the files to the
 * listener, after discarding recordings that are too small.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.lorrotor.wbplus.WBPlusLib;

import java.io.File;
import java.util.UUID;

public class VoiceRecorder {
    private static final int RECORD_MAX_TIME = 60000;
    private static final int VOICE_RECORD_BITRATE = 12;
    private Context context;
    /**
     * Both handlers bind to the Looper of the thread that creates the recorder, so it must be
     * built on a thread that has one.
     */
    private Handler handler = new Handler();

    private boolean isVoiceRecording = false;
    private VoiceRecorderListener listener;
    private String recordingAmrFileName = null;
    private String recordingWavFileName = null;
    private long recordingStartTime = 0;
    private WBPlusLib wbplusLib = null;

    private Handler recordingHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Message 3 carries the level in arg1, which is divided by 100 in integer arithmetic,
            // so 345 gives 3.0.
            if (msg.what == 3) {
                float level = msg.arg1 / 100;
                listener.onRecordingDBLevel(level);
            }
        }
    };

    private Runnable voiceRecordRunnable = new Runnable() {
        public void run() {
            long dur = System.currentTimeMillis() - recordingStartTime;
            long elapsedSec = dur / 1000;
            listener.onRecordTimeChanged(elapsedSec);
            // At 60 seconds the tick only notifies the listener and stops rescheduling; the
            // recording keeps running until an end or cancel call.
            if (dur >= RECORD_MAX_TIME) {
                listener.onRecordAutoEnd();
            } else if (isVoiceRecording) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public interface VoiceRecorderListener {
        void onRecordAutoEnd();

        void onRecordTimeChanged(long secs);

        void onRecordingDBLevel(float rank);

        void onSendVoiceMessage(String amrFileName, String wavFileName, float duration);
    }

    public VoiceRecorder(Context context, VoiceRecorderListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public boolean isVoiceRecording() {
        return isVoiceRecording;
    }

    private void createWbplusLib() {
        if (this.wbplusLib == null) {
            this.wbplusLib = new WBPlusLib();
            this.wbplusLib.setStateHandler(this.recordingHandler);
        }
    }

    public void beginVoiceRecord() {
        ((Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2);
        this.isVoiceRecording = true;
        createWbplusLib();
        String uuid = UUID.randomUUID().toString();
        String voicePath = UnityApplication.getVoiceCachePath();
        this.recordingAmrFileName = voicePath + uuid + ".wb+";
        this.recordingWavFileName = voicePath + uuid + ".wav";
        this.wbplusLib.record(this.recordingAmrFileName, this.recordingWavFileName, String.valueOf(VOICE_RECORD_BITRATE));
        // The start time is taken after record returns, and the tick then runs at once, reporting
        // 0 seconds.
        this.recordingStartTime = System.currentTimeMillis();
        this.handler.post(this.voiceRecordRunnable);
    }

    public void cancelVoiceRecord() {
        this.isVoiceRecording = false;
        // Clearing the names makes a later endAndSendVoiceRecord send nothing.
        this.recordingAmrFileName = null;
        this.recordingWavFileName = null;
        if (this.wbplusLib != null) {
            this.wbplusLib.stopRecord();
        }
    }

    public void endAndSendVoiceRecord() {
        this.isVoiceRecording = false;
        if (this.wbplusLib != null) {
            this.wbplusLib.stopRecord();
        }
        // Read after stopRecord; with no library the duration is 0.
        float duration = this.wbplusLib != null ? this.wbplusLib.getRecordDration() : 0f;
        if (this.recordingAmrFileName != null) {
            File uploadFile = new File(this.recordingAmrFileName);
            // Recordings under 1536 bytes are discarded as too short
            if (!uploadFile.exists() || uploadFile.length() < 1536) {
                if (uploadFile.exists()) {
                    uploadFile.delete();
                }
                Toast.makeText(this.context, UnityChatPlugin.getLanguage("record_too_short"), Toast.LENGTH_LONG).show();
            } else {
                this.listener.onSendVoiceMessage(this.recordingAmrFileName, this.recordingWavFileName, duration);
            }
            // Cleared after use, so a second end call sends nothing.
            this.recordingAmrFileName = null;
            this.recordingWavFileName = null;
        }
    }
}
