/*
 * Tests HttpTask's uploads, downloads and translation against a local GameServer, with all three
 * plugin hosts pointed at it, German as the user language and user 1 as the player. Background
 * work posts its results to the main looper, so await() and sent() poll with short sleeps while
 * draining the looper, and fail after ten seconds. Translation is checked through ChatMessage
 * objects built by received(), whose creation starts translation for type 0 messages, and through
 * UnityApplication's translateCache table. Upload ids are recomputed by hashId(), and the caches
 * are checked by stopping the server so that only a cached copy can answer.
 */
package com.lorrotor.androidplugin.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ChatMessage.nano.Chatmessage;
import Msg.nano.Common;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Pair;

import com.lorrotor.androidplugin.ChatMessage;
import com.lorrotor.androidplugin.ChatMessageManager;
import com.lorrotor.androidplugin.UnityApplication;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
	/**
	 * Fresh folder for each test's photo and voice files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;

	@Before
	public void setUp() {
		server = GameServer.start();
		// All three hosts point at one local server, which answers chat/translate, chat/Upload and
		// file downloads.
		UnityChatPlugin.HttpHost = UnityChatPlugin.ChatHttpHost = UnityChatPlugin.TransHttpHost = server.url();
		UnityChatPlugin.enableGoogleTranslate = true;
		UnityChatPlugin.userLanguage = "de-DE";
		UnityChatPlugin.preTranslateLanguage = new String[0];
		// The player is user 1, and the upload id mixes in this user id.
		UnityChatPlugin.myself = user(1);
		UnityPlayer.sentMessages.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Common.user_summary user(int id) {
		Common.user_summary user = new Common.user_summary();
		user.UserId = id;
		return user;
	}

	/**
	 * Message on channel 0 session 5 from user 2, never the player, so building a type 0 message
	 * starts its translation at once.
	 */
	private static ChatMessage received(int type, long messageId, String text) {
		Chatmessage.message_content content = new Chatmessage.message_content();
		content.Type = type;
		content.Sender = user(2);
		content.MessageId = messageId;
		content.Text = text;
		return ChatMessage.buildFromMessageContent(0, 5, content);
	}

	/**
	 * Sleeps 10 ms and drains the main looper before each check, at least once, so callbacks
	 * posted there run; fails once ten seconds have passed.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
		} while (!done.getAsBoolean());
	}

	/**
	 * Returns the first engine call with this method, not the last, and ignores the object name.
	 * It polls for up to ten seconds, draining the looper each round.
	 */
	private static JSONObject sent(String method) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (UnityPlayer.sentMessages) {
				for (String[] call : UnityPlayer.sentMessages) {
					if (call[1].equals(method)) {
						return new JSONObject(call[2]);
					}
				}
			}
		}
		throw new AssertionError("no " + method);
	}

	/**
	 * Expected upload id: the lowercase hex MD5 of the file bytes followed by the decimal user id,
	 * then the user id as 16 uppercase hex digits.
	 */
	private static String hashId(byte[] data, int userId) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(data);
		md5.update(String.valueOf(userId).getBytes("utf-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : md5.digest()) {
			sb.append(String.format("%02x", b));
		}
		// For user 1 the suffix is fifteen zeros and then 1, after the 32 hex digits of the
		// digest.
		return sb + String.format("%016X", (long) userId);
	}

	@Test
	public void anotherPlayersMessageIsTranslatedOnceThenReadFromTheCacheTable() throws Exception {
		ChatMessage message = received(0, 42, "Hello");
		await(message::isTranslateFinished);
		assertEquals("[de] Hello", message.getTranslateText());
		assertEquals("en", message.getSourceLanguage());
		// The cache row is keyed by message id and target language, and holds the translated text
		// first and the detected source language second.
		Pair<String, String> row = UnityApplication.application.translateCache.getTranslateText(42, "de");
		assertEquals("[de] Hello", row.first);
		assertEquals("en", row.second);

		server.stop(); // a request now would end with the original text
		// The same message id 42 is answered from the cache, so the server still counts only one
		// translate request.
		ChatMessage again = received(0, 42, "Hello");
		await(again::isTranslateFinished);
		assertEquals("[de] Hello", again.getTranslateText());
		assertEquals(1, server.count("chat/translate"));
	}

	@Test
	public void systemMessageIsTranslatedOnRequest() throws Exception {
		// Type 2, unlike type 0, requests nothing until translate() is called.
		ChatMessage message = received(2, 0, "Привет");
		// Waits and drains so that a translation started on its own would show up in the count.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(message.isTranslateFinished());
		assertEquals(0, server.count("chat/translate"));

		message.translate();
		await(message::isTranslateFinished);
		assertEquals("[de] Привет", message.getTranslateText());
	}

	@Test
	public void failedTranslationEndsWithTheOriginalText() throws Exception {
		// bad JSON: the translation host answers a file's text
		new Http.HttpBuilder(server.url()).queryString("r", "chat/Upload", "hashid", "busy", "type", "photo")
				.body("<html>busy</html>".getBytes("utf-8")).post();
		// The translate host now points at the uploaded HTML file, so the reply cannot be parsed
		// as JSON and the message keeps its own text.
		UnityChatPlugin.TransHttpHost = server.fileUrl("photo", "busy");
		ChatMessage badJson = received(0, 7, "Hello");
		await(badJson::isTranslateFinished);
		assertEquals("Hello", badJson.getTranslateText());

		// server down
		server.stop();
		// With the server stopped the request fails; the original text is kept, and no cache row
		// is written for message 8.
		UnityChatPlugin.TransHttpHost = server.url();
		ChatMessage down = received(0, 8, "Hallo Welt");
		await(down::isTranslateFinished);
		assertEquals("Hallo Welt", down.getTranslateText());
		assertNull(UnityApplication.application.translateCache.getTranslateText(8, "de"));
	}

	@Test
	public void ownTextIsPreTranslatedBeforeSending() throws Exception {
		// Two pre-translation targets mean two translate requests before sending, and the results
		// go under "translations", keyed by language.
		UnityChatPlugin.preTranslateLanguage = new String[] { "fr", "ko" };
		ChatMessageManager.getInstance().sendTextChatMessage(0, 5, "Good morning", false);
		JSONObject text = sent("SendTextChatMessage");
		assertEquals("[fr] Good morning", text.getJSONObject("translations").getString("fr"));
		assertEquals("[ko] Good morning", text.getJSONObject("translations").getString("ko"));
		assertEquals("en", text.getString("source_language"));
		assertEquals(2, server.count("chat/translate"));
	}

	@Test
	public void photoIsUploadedUnderItsHashAndDownloadedThroughBothCaches() throws Exception {
		// A 30 by 20 PNG, so that the downloaded bitmap's size can be checked.
		File photo = tmp.newFile("photo.png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
		byte[] data = Files.readAllBytes(photo.toPath());
		// Sending uploads the file; the hash the engine is told must equal hashId over the bytes
		// for player 1.
		ChatMessageManager.getInstance().sendPhotoChatMessage(0, 5, photo.getPath(), 30, 20);
		String hash = sent("SendPhotoChatMessage").getString("hash_id");
		assertEquals(hashId(data, 1), hash);

		String url = server.fileUrl("photo", hash);
		final Bitmap[] got = new Bitmap[1];
		final float[] progress = new float[1];
		// Keeps the last progress value reported, which must reach 1.
		HttpTask.DownloadImageCallback callback = new HttpTask.DownloadImageCallback() {
			public void onImageDownloadProgress(String u, float current) {
				progress[0] = current;
			}

			public void onImageDownloaded(String u, Bitmap bitmap) {
				got[0] = bitmap;
			}
		};
		HttpTask.getInstance().downloadImage(url, callback);
		await(() -> got[0] != null);
		assertEquals(30, got[0].getWidth());
		assertEquals(20, got[0].getHeight());
		assertEquals(1f, progress[0], 0f);
		// The file cache holds the raw downloaded bytes under the MD5 of the URL, in the image
		// cache directory.
		assertArrayEquals(data, Files.readAllBytes(new File(UnityApplication.getImageCachePath(), MD5.compute(url)).toPath()));

		// With the server down, every later answer must come from a cache.
		server.stop();
		Bitmap first = got[0];
		got[0] = null;
		HttpTask.getInstance().downloadImage(url, callback); // memory cache, answered at once
		// Answered before the call returns, with the same Bitmap object.
		assertSame(first, got[0]);

		// Clearing the private in-memory map through reflection forces the next request through to
		// the file cache.
		Field field = HttpTask.class.getDeclaredField("imageCache");
		field.setAccessible(true);
		((Map<?, ?>) field.get(HttpTask.getInstance())).clear();
		got[0] = null;
		HttpTask.getInstance().downloadImage(url, callback); // file cache
		await(() -> got[0] != null);
		assertEquals(20, got[0].getHeight());
	}

	@Test
	public void voiceIsUploadedUnderItsHashAndDownloadedIntoTheVoiceCache() throws Exception {
		// 5000 bytes with varied values, so the hash check covers real content.
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		File voice = tmp.newFile("a.wb+");
		Files.write(voice.toPath(), data);
		final String[] hash = new String[1];
		final float[] progress = new float[1];
		HttpTask.getInstance().uploadVoiceFile(voice.getPath(), new HttpTask.UplpadVoiceCallback() {
			public void onVoiceUploadProgress(float current) {
				progress[0] = current;
			}

			public void onVoiceUploaded(String hashId) {
				hash[0] = hashId;
			}
		});
		await(() -> hash[0] != null);
		// The callback gets the same id that hashId gives for these bytes and player 1.
		assertEquals(hashId(data, 1), hash[0]);
		assertEquals(1f, progress[0], 0f);

		String url = server.fileUrl("voice", hash[0]);
		final String[] path = new String[1];
		HttpTask.DownloadVoiceCallback callback = new HttpTask.DownloadVoiceCallback() {
			public void onVoiceDownloadProgress(String u, float current) {
			}

			public void onVoiceDownloaded(String u, String voicePath) {
				path[0] = voicePath;
			}
		};
		HttpTask.getInstance().downloadVoiceFile(url, callback);
		await(() -> path[0] != null);
		// The download is saved in the voice cache as <hash>.wb+.
		assertEquals(UnityApplication.getVoiceCachePath() + hash[0] + ".wb+", path[0]);
		assertArrayEquals(data, Files.readAllBytes(new File(path[0]).toPath()));

		server.stop(); // found in the cache by its hash id, at once
		path[0] = null;
		HttpTask.getInstance().downloadVoiceFile(url, callback);
		// No await here: the cached path is reported before downloadVoiceFile returns.
		assertEquals(UnityApplication.getVoiceCachePath() + hash[0] + ".wb+", path[0]);
	}

	@Test
	public void failedVoiceUploadAndDownloadReportNothing() throws Exception {
		// Slot 0 records a download report and slot 1 an upload report; both must stay null.
		final String[] reported = new String[2];
		String url = server.fileUrl("voice", "nosuchhash"); // 404
		HttpTask.getInstance().downloadVoiceFile(url, new HttpTask.DownloadVoiceCallback() {
			public void onVoiceDownloadProgress(String u, float current) {
			}

			public void onVoiceDownloaded(String u, String voicePath) {
				reported[0] = voicePath;
			}
		});
		File voice = tmp.newFile("c.wb+");
		Files.write(voice.toPath(), new byte[100]);
		server.stop();
		HttpTask.getInstance().uploadVoiceFile(voice.getPath(), new HttpTask.UplpadVoiceCallback() {
			public void onVoiceUploadProgress(float current) {
			}

			public void onVoiceUploaded(String hashId) {
				reported[1] = hashId;
			}
		});
		// The nested task class's static pool is read through reflection so the test can wait
		// until every submitted task has ended.
		Field field = Class.forName(HttpTask.class.getName() + "$NetworkAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
		// Completed equal to submitted means both failed tasks have finished; one more drain runs
		// anything they posted.
		await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(reported[0]);
		assertNull(reported[1]);
		// A failed download leaves no file behind in the voice cache.
		assertFalse(new File(UnityApplication.getVoiceCachePath() + "nosuchhash.wb+").exists());
	}
}
