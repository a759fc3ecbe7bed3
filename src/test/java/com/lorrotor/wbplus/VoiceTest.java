/*
 * Robolectric tests of the voice chat path. VoiceRecorder takes PCM fed through ShadowAudioRecord,
 * writes a WAV file and a .wb+ file and reports levels; HttpTask converts WAV to 16 kHz FLAC;
 * ChatMessageAdapter plays a voice message into ShadowAudioTrack; and UnityChatPlugin turns a
 * recording started from the engine into an uploaded, transcribed chat message through a local
 * GameServer. The helpers build samples and WAV headers, feed audio exactly once and poll the main
 * looper. tearDown clears the audio source, turns Google STT off and stops any server, so this
 * static state does not carry into the next test.
 */
package com.lorrotor.wbplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ChatMessage.nano.Chatmessage;
import Msg.nano.Common;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.protobuf.nano.MessageNano;
import com.lorrotor.androidplugin.ChatMessage;
import com.lorrotor.androidplugin.ChatMessageAdapter;
import com.lorrotor.androidplugin.ChatMessageVoice;
import com.lorrotor.androidplugin.UnityApplication;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.androidplugin.Utility;
import com.lorrotor.androidplugin.VoiceRecorder;
import com.lorrotor.androidplugin.network.HttpTask;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	/**
	 * Only the engine test starts a server; tearDown stops it when it is set.
	 */
	private GameServer server;

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		UnityChatPlugin.enableGoogleSTT = false;
		if (server != null) {
			server.stop();
		}
	}

	/** Samples peaking at 16384, half of full scale: level 50. */
	private static short[] samples(int count) {
		// Even indexes hold 16384 and odd ones hold -(i % 1000), whose size stays below 1000, so
		// the peak is always 16384. For example, i=3 gives -3 and i=1999 gives -999.
		short[] s = new short[count];
		for (int i = 0; i < count; i++) {
			s[i] = (short) (i % 2 == 0 ? 16384 : -(i % 1000));
		}
		return s;
	}

	private static byte[] pcm(short[] samples) {
		// Little-endian 16-bit samples, as WAV stores them. The order must be set before
		// asShortBuffer, because the view takes the byte order in effect at that call.
		ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(samples);
		return b.array();
	}

	/** Feeds AudioRecord these samples once, then nothing; the latch opens when all were read. */
	private static CountDownLatch feed(short[] samples) {
		final byte[] data = pcm(samples);
		final CountDownLatch done = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Copies at most what is left, so once all bytes are delivered every later read
				// returns 0.
				int n = Math.min(size, data.length - pos);
				System.arraycopy(data, pos, buffer, offset, n);
				pos += n;
				// The latch opens as soon as the last byte has been handed out, even if the
				// recorder keeps reading afterwards.
				if (pos == data.length) {
					done.countDown();
				}
				// A short sleep on empty reads keeps a recording thread that polls in a loop from
				// spinning at full speed.
				if (n == 0) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
				return n;
			}
		});
		return done;
	}

	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Waits up to 2000 passes of 10 ms each, about 20 s. Unlike the thirdpart waitFor, it
		// asserts the condition at the end.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Builds a 44-byte mono 16-bit PCM header: RIFF size 36 + dataBytes, fmt chunk length 16,
	 * format 1, 1 channel, byte rate rate*2, block align 2, 16 bits per sample. For example, 4000
	 * samples at 8000 Hz give dataBytes 8000, RIFF size 8036 and byte rate 16000.
	 */
	private static byte[] wavHeader(int dataBytes, int rate) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
		return b.array();
	}

	/** Records these samples with VoiceRecorder; returns {wb+, wav, duration} sent, or null. */
	private static Object[] record(short[] samples, final List<Float> levels) throws Exception {
		// A one-slot array lets the anonymous listener hand its result back; it stays null when
		// onSendVoiceMessage is never called.
		final Object[] sent = new Object[1];
		VoiceRecorder recorder = new VoiceRecorder(UnityApplication.application, new VoiceRecorder.VoiceRecorderListener() {
			public void onRecordAutoEnd() {}
			public void onRecordTimeChanged(long secs) {}
			public void onRecordingDBLevel(float rank) {
				levels.add(rank);
			}
			public void onSendVoiceMessage(String amr, String wavFileName, float duration) {
				sent[0] = new Object[] { amr, wavFileName, duration };
			}
		});
		// The source is installed before recording begins, so the first read already sees the
		// data.
		CountDownLatch fed = feed(samples);
		recorder.beginVoiceRecord();
		// Ending only after every byte was read makes the recording hold all the samples.
		assertTrue(fed.await(10, TimeUnit.SECONDS));
		recorder.endAndSendVoiceRecord();
		// Runs callbacks posted to the main looper, such as the send callback, before the result
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (Object[]) sent[0];
	}

	@Test
	public void recordingWritesWavAndWbPlusAndReportsLevel() throws Exception {
		short[] samples = samples(4000);
		List<Float> levels = new ArrayList<Float>();
		Object[] sent = record(samples, levels);

		assertTrue(((String) sent[0]).endsWith(".wb+"));
		// 4000 samples at 8000 Hz give a duration of 0.5 s.
		assertEquals(0.5f, (Float) sent[2], 0.0001f);
		byte[] wav = Files.readAllBytes(new File((String) sent[1]).toPath());
		assertArrayEquals(wavHeader(8000, 8000), Arrays.copyOf(wav, 44));
		assertArrayEquals(pcm(samples), Arrays.copyOfRange(wav, 44, wav.length));
		// in place of the codec's output, the .wb+ keeps the same audio
		assertArrayEquals(wav, Files.readAllBytes(new File((String) sent[0]).toPath()));
		assertFalse(levels.isEmpty());
		for (float level : levels) {
			// Every reported level should be exactly 16384/32768*100 = 50, because each read
			// contains the peak sample.
			assertEquals(50f, level, 0f);
		}
	}

	@Test
	public void tooShortRecordingIsDropped() throws Exception {
		// 700 samples at 8 kHz last 87.5 ms; the test expects no send and the too-short toast.
		assertNull(record(samples(700), new ArrayList<Float>()));
		assertEquals(UnityChatPlugin.getLanguage("record_too_short"), ShadowToast.getTextOfLatestToast());
		String[] left = new File(UnityApplication.getVoiceCachePath()).list();
		for (String name : left) {
			// A dropped recording must leave no .wb+ file in the voice cache.
			assertFalse(name, name.endsWith(".wb+"));
		}
	}

	/** Checks the FLAC's STREAMINFO: rate, sample count and the MD5 of the samples it decodes to. */
	private static void assertFlac(File flac, int rate, short[] expected) throws Exception {
		byte[] f = Files.readAllBytes(flac.toPath());
		assertEquals("fLaC", new String(f, 0, 4, "US-ASCII"));
		// STREAMINFO starts at byte 8. Bytes 8–17 hold the block and frame sizes, and the 64 bits
		// from byte 18 pack a 20-bit sample rate, 3-bit channels, 5-bit bits per sample and a
		// 36-bit total sample count.
		long bits = ByteBuffer.wrap(f, 18, 8).getLong();
		assertEquals(rate, (int) (bits >>> 44));
		assertEquals(expected.length, bits & 0xFFFFFFFFFL);
		// The 16-byte MD5 at bytes 26–41 covers the decoded samples as signed little-endian
		// 16-bit, which is exactly what pcm produces.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(pcm(expected)), Arrays.copyOfRange(f, 26, 42));
	}

	@Test
	public void waveToFlacResamplesTo16kHz() throws Exception {
		short[] in = new short[1000];
		for (int i = 0; i < in.length; i++) {
			// Values run from -10000 to 9900 in steps of 100; for example, i=1 gives (37-100)*100
			// = -6300.
			in[i] = (short) (((i * 37) % 200 - 100) * 100);
		}
		File dir = UnityApplication.application.getCacheDir();
		File wav = new File(dir, "in.wav");
		File flac = new File(dir, "out.flac");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(wavHeader(2000, 16000));
		bytes.write(pcm(in));
		Files.write(wav.toPath(), bytes.toByteArray());
		// Input that is already at 16 kHz must come out sample for sample unchanged.
		HttpTask.getInstance().convertWaveToFlac(wav.getPath(), flac.getPath());
		assertFlac(flac, 16000, in);

		// 8 kHz: twice the samples, each input sample followed by the midpoint to the next
		bytes.reset();
		bytes.write(wavHeader(2000, 8000));
		bytes.write(pcm(in));
		Files.write(wav.toPath(), bytes.toByteArray());
		HttpTask.getInstance().convertWaveToFlac(wav.getPath(), flac.getPath());
		short[] out = new short[2000];
		for (int i = 0; i < in.length; i++) {
			out[2 * i] = in[i];
			// The last sample has no next one, so it is repeated. For example, in[0]=-10000 and
			// in[1]=-6300 give out[1]=-8150.
			out[2 * i + 1] = (short) (i + 1 < in.length ? (in[i] + in[i + 1]) / 2 : in[i]);
		}
		assertFlac(flac, 16000, out);
		// The intermediate .16k file must be deleted after the conversion.
		assertFalse(new File(wav.getPath() + ".16k").exists());
	}

	@Test
	public void voiceMessagePlaysToTheEnd() throws Exception {
		short[] samples = samples(4000);
		Object[] sent = record(samples, new ArrayList<Float>());
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener may run on a playback thread, so its writes and the final read share the
		// buffer's lock.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			UnityChatPlugin.myself = new Common.user_summary();
			ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
			// Two messages let the row be rebound to the second one while the first is still
			// playing.
			for (int i = 0; i < 2; i++) {
				Chatmessage.message_content content = new Chatmessage.message_content();
				content.Type = 1;
				content.Sender = new Common.user_summary();
				content.Voice = new Chatmessage.voice_content();
				content.Voice.Length = 0.5f;
				ChatMessageVoice voice = (ChatMessageVoice) ChatMessage.buildFromMessageContent(0, 5, content);
				voice.setAmrWbFile((String) sent[0]);
				messages.add(voice);
			}
			final ChatMessageVoice voice = (ChatMessageVoice) messages.get(0);
			ChatMessageAdapter adapter = new ChatMessageAdapter();
			adapter.setData(0, 5, messages);
			// The parent takes its context from a real activity, so the row can be inflated with
			// resources.
			FrameLayout parent = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
			View row = adapter.getView(0, null, parent);
			// Clearing first means the BGM checks below see only messages caused by this playback.
			UnityPlayer.sentMessages.clear();
			row.findViewById(Utility.getId(parent.getContext(), "ib_voice_play_pause")).performClick();
			assertTrue(voice.isPlaying());
			// the row is scrolled away and rebound while the message plays
			adapter.getView(1, row, parent);
			// what=1 at the end of playback clears the message's playing state
			idleUntil(() -> !voice.isPlaying());
			synchronized (played) {
				// The .wb+ file holds the WAV, and the test expects exactly the samples, without
				// the 44-byte header, to reach the AudioTrack.
				assertArrayEquals(pcm(samples), played.toByteArray());
			}
			// The test expects background music to be stopped for playback and resumed after it.
			assertNotNull(find("StopBGM"));
			assertNotNull(find("ResumeBGM"));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void engineRecordingBecomesVoiceMessage() throws Exception {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		Common.user_summary me = new Common.user_summary();
		me.UserId = 1;
		me.ServerId = 5;
		UnityChatPlugin.setMyself(MessageNano.toByteArray(me));
		server = GameServer.start();
		// Upload, chat and translation requests all go to the one local server.
		UnityChatPlugin.HttpHost = UnityChatPlugin.ChatHttpHost = UnityChatPlugin.TransHttpHost = server.url();
		GameServer.startSpeech();
		GameServer.trustSpeech();
		UnityChatPlugin.enableGoogleSTT = true;
		UnityPlayer.sentMessages.clear();

		CountDownLatch fed = feed(samples(64000)); // 8 s: with interim results the answer passes 1000 bytes
		UnityChatPlugin.startVoiceRecord(0);
		assertTrue(fed.await(10, TimeUnit.SECONDS));
		// Lets the time and level updates reach the engine before recording stops.
		shadowOf(Looper.getMainLooper()).idle();
		UnityChatPlugin.stopVoiceRecord();
		// Upload and transcription finish off the test thread, so the test waits for the final
		// engine message.
		idleUntil(() -> find("SendVoiceChatMessage") != null);

		assertEquals("0", find("OnRecordingUpdateTime"));
		assertEquals("50.0", find("OnRecordingUpdateRank"));
		JSONObject message = new JSONObject(find("SendVoiceChatMessage"));
		assertEquals(5, message.getInt("session_id"));
		// 64000 samples recorded at 8 kHz are 8 s; the transcript states that the server received
		// them at 16000 Hz.
		assertEquals("8.0 seconds at 16000 Hz", message.getString("transcript"));
		assertEquals(8.0, message.getDouble("length"), 0.0001);
		assertNotNull(message.getString("hash_id"));
		assertEquals(1, server.count("chat/Upload"));
	}

	/**
	 * Returns the argument (index 2) of the first message with this method name, or null if none
	 * was sent; later messages with the same name are ignored.
	 */
	private static String find(String method) {
		synchronized (UnityPlayer.sentMessages) {
			for (String[] m : UnityPlayer.sentMessages) {
				if (m[1].equals(method)) {
					return m[2];
				}
			}
		}
		return null;
	}
}
