/*
 * Runs the plugin's network and audio work off the main thread and reports back through the
 * callback interfaces declared below. Each public operation builds an anonymous NetworkAsyncTask:
 * doInBackground does the blocking work (HTTP through Http.HttpBuilder, audio conversion,
 * hashing), and onProgressUpdate and onPostExecute deliver results on the main thread. Dictation
 * converts a WAV recording to FLAC or AMR with the shared resampling helpers, and the Google path
 * falls back to dictationVoiceFileByNuance when it fails. The singleton's maps group concurrent
 * voice and image downloads per URL and hold weak references to decoded bitmaps. These maps are
 * only touched outside doInBackground.
 */
package com.lorrotor.androidplugin.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AmrInputStream;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lorrotor.androidplugin.UnityApplication;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.lorrotor.flac.FlacConverter;
import com.lorrotor.wbplus.WBPlusLib;

import content.proto.nano.GoogleStreamingApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import vavi.sound.pcm.resampling.ssrc.SSRC;

public class HttpTask {

	public interface TranslateCallback {
		public void onTranslateFinish(String text, String sourceLanguage,
				String targetLanguage);
	}

	public interface DownloadVoiceCallback {
		public void onVoiceDownloadProgress(String url, float current);

		public void onVoiceDownloaded(String url, String voicePath);
	}

	public interface DownloadImageCallback {
		public void onImageDownloadProgress(String url, float current);

		public void onImageDownloaded(String url, Bitmap bitmap);
	}

	public interface UplpadVoiceCallback {
		public void onVoiceUploadProgress(float current);

		public void onVoiceUploaded(String hashId);
	}

	public interface UploadPhotoCallback {
		public void onPhotoUploadProgress(float current);

		public void onPhotoUploaded(String hashId);
	}

	public interface DictationVoiceCallback {
		public void onDictationFinish(String content);
	}

	public interface TimeoutCallback {
		public void onTimeout();
	}

	/**
	 * Subclass of AsyncTask that sends every task to one shared pool rather than AsyncTask's
	 * serial default on API 11+. This lets uploads, downloads, dictation and timeouts run side by
	 * side.
	 */
	private abstract static class NetworkAsyncTask<A, B, C> extends AsyncTask<A, B, C> {
		/**
		 * Names threads "NetworkEngine #1", "#2" and so on, so pool threads can be told apart in
		 * logs and traces. The counter is shared by all tasks.
		 */
		private static final ThreadFactory sThreadFactory = new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger(1);

			public Thread newThread(Runnable r) {
				return new Thread(r, "NetworkEngine #"
						+ mCount.getAndIncrement());
			}
		};

		/**
		 * Holds at most 128 waiting tasks. By ThreadPoolExecutor's rules, threads beyond the 20
		 * core ones start only once this queue is full. A submission that arrives with 50 threads
		 * busy and 128 queued is rejected with RejectedExecutionException.
		 */
		private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(
				128);

		/**
		 * An {@link Executor} that can be used to execute tasks in parallel.
		 */
		public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
				20, 50, 2, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

		/**
		 * Starts the task with null parameters, which every doInBackground here ignores, and
		 * returns itself. Like any AsyncTask, it must be started once per instance from the main
		 * thread. API 11+ uses the shared pool; older versions use AsyncTask.execute.
		 */
		public NetworkAsyncTask<A, B, C> execute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				super.executeOnExecutor(THREAD_POOL_EXECUTOR, (A[]) null);
			} else {
				super.execute((A[]) null);
			}
			return this;
		}
	}

	private final static String LOGTAG = "HttpTask";
	/**
	 * Read buffer size for hashWholeFile: 4 * 100 * 64 = 25600 bytes per read. The digest does not
	 * depend on this size.
	 */
	private final static int SLICE_SIZE = 4 * 100 * 64;
	/**
	 * Returned, with the decimal user id appended, in place of the hex digest whenever hashing
	 * throws.
	 */
	private final static String FAKE_HASH_ID = "aBcDeFgHiGkLmN";

	private static HttpTask instance;
	/**
	 * Maps a voice URL that is downloading to the single callback that will hear about it. A
	 * repeat request for the same URL replaces the stored callback instead of starting a second
	 * download.
	 */
	private HashMap<String, DownloadVoiceCallback> downloadingVoiceFile = new HashMap<String, HttpTask.DownloadVoiceCallback>();
	/**
	 * Maps an image URL that is loading to every distinct callback waiting on it. The entry is
	 * removed in onPostExecute whether or not decoding succeeded.
	 */
	private HashMap<String, ArrayList<DownloadImageCallback>> downloadingImageFile = new HashMap<String, ArrayList<DownloadImageCallback>>();
	/**
	 * Holds decoded bitmaps by URL through weak references, so the garbage collector can reclaim
	 * them. A cleared reference is pruned on the next request for that URL.
	 */
	private HashMap<String, WeakReference<Bitmap>> imageCache = new HashMap<String, WeakReference<Bitmap>>();

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static HttpTask getInstance() {
		if (instance == null) {
			instance = new HttpTask();
		}
		return instance;
	}

	/**
	 * Sends the recording to the Google speech endpoint as 16 kHz FLAC and gives the first
	 * transcript to callback. A null result (disabled, a network or parse error, or a response of
	 * 8 bytes or fewer) passes the same wavFile and callback to dictationVoiceFileByNuance. The
	 * WAV must therefore still exist at that point.
	 */
	public void dictationVoiceFileByGoogle(final String wavFile,
			final DictationVoiceCallback callback) {
		new NetworkAsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				// Returning null rather than "" is what sends a disabled Google path into the
				// fallback in onPostExecute.
				if (UnityChatPlugin.enableGoogleSTT == false) {
					return null;
				}

				String transcript = null;

				File tempFlacFile = null;
				FileInputStream inStream = null;

				try {
					// The FLAC copy is written next to the WAV and deleted in the finally block
					// whether or not the request succeeds.
					String outFileName = wavFile + ".flac";
					convertWaveToFlac(wavFile, outFileName);

					tempFlacFile = new File(outFileName);
					inStream = new FileInputStream(tempFlacFile);

					String GoogleSpeechLanguage = UnityChatPlugin
							.getUserLanguageForGoogleSTT();
					Http.HttpBuilder httpBuilder = null;
					// isCN only chooses which of the two hosts receives the same query, headers
					// and body.
					if (UnityChatPlugin.isCN) {
						httpBuilder = new Http.HttpBuilder(
								"https://voice-proxy.example/speech-api/full-duplex/v1/up");
					} else {
						httpBuilder = new Http.HttpBuilder(
								"https://www.google.com/speech-api/full-duplex/v1/up");
					}
					// pair is a random 64-bit value printed as 16 uppercase hex digits with
					// leading zeros; for example, 255 becomes "00000000000000FF".
					httpBuilder
							.queryString(
									"pair",
									String.format("%016X", new Random(System
											.currentTimeMillis()).nextLong()),
									"output", "pb", "lang",
									GoogleSpeechLanguage, "xhw",
									"Apple Inc. MacBookPro11,3|&continuous&interim",
									"maxAlternatives", "1", "pFilter", "2",
									"app", "chromium", "key",
									UnityChatPlugin.GoogleApiKey);
					httpBuilder.header("Referer",
							"http://translate.google.com/");
					httpBuilder
							.header("Content-type", "audio/x-flac; rate=16000");
					httpBuilder
							.header("User-Agent",
									"User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36");
					// The open FileInputStream becomes the POST body. It is closed in finally,
					// only after the response has been fully read.
					httpBuilder.inputStreamBody(inStream);

					// The whole response is buffered in memory, and sum counts its bytes to bound
					// the slice taken below.
					InputStream result = httpBuilder.postStream();
					byte[] buffer = new byte[1024];
					int read = 0;
					int sum = 0;

					ByteArrayOutputStream bb = new ByteArrayOutputStream();

					while ((read = result.read(buffer)) != -1) {
						sum += read;
						bb.write(buffer, 0, read);
					}

					// the first 8 bytes of the response precede the protobuf message
					if (sum > 8) {
					
						GoogleStreamingApi.SpeechRecognitionEvent srev = null;

						// Copies bytes 8 through sum-1; for example, a 58-byte response gives a
						// 50-byte message for parseFrom.
						byte[] protbuf = Arrays.copyOfRange(bb.toByteArray(), 8, sum);

						srev = GoogleStreamingApi.SpeechRecognitionEvent
								.parseFrom(protbuf);

						// An event with no result or no alternative throws here. The catch turns
						// that into a null transcript, and so into the fallback.
						transcript = srev.result[0].alternative[0].transcript;
						
						 // The WAV is removed only after a transcript is parsed, which leaves it
						 // in place for the fallback when this path fails.
						 new File(wavFile).delete();
					}
				} catch (Exception e) {
					Log.e(LOGTAG, "", e);
				} finally {
					// Cleanup errors are swallowed so they cannot replace a transcript that was
					// already read.
					try {
						if (inStream != null) {
							inStream.close();
						}
						if (tempFlacFile != null) {
							tempFlacFile.delete();
						}
					} catch (Exception e) {
					}
				}
				
				return transcript;
			}

			@Override
			protected void onPostExecute(String result) {
				// On this path callback only ever receives a non-null transcript. Every failure is
				// passed on to the second service, which reports even an empty result.
				if(result == null){
					//如果使用谷歌获取信息失败，尝试使用Nuance
					dictationVoiceFileByNuance(wavFile,callback);
				}else{
					if (callback != null) {
						callback.onDictationFinish(result);
					}
				}
				
			}
		}.execute();
	}

	/**
	 * Fallback dictation: converts the WAV to 8 kHz AMR, posts it with the plugin's app id, app
	 * key and the user's id, and reports the first line of the plain-text reply. A disabled
	 * service and any failure both give "", which is still delivered. The caller therefore always
	 * gets exactly one onDictationFinish.
	 */
	public void dictationVoiceFileByNuance(final String wavFile,
			final DictationVoiceCallback callback) {
		new NetworkAsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				if (UnityChatPlugin.enableNuanceSTT == false) {
					return "";
				}

				String transcript = "";

				try {
					String outFileName = wavFile + ".amr";
					// convertWaveToAmr deletes the source WAV on every path, so wavFile no longer
					// exists after this call.
					convertWaveToAmr(wavFile, outFileName);

					File amrInputFile = new File(outFileName);

					String nLang = UnityChatPlugin.getUserLanguageForNuance();
					Http.HttpBuilder httpBuilder = new Http.HttpBuilder();
					httpBuilder
							.url("https://dictation.nuancemobility.net/NMDPAsrCmdServlet/dictation")
							.appendqueryString("appId",
									UnityChatPlugin.NuanceAppId, "appKey",
									UnityChatPlugin.NuanceAppKey, "id",
									UnityChatPlugin.myself.UserId + "");

					httpBuilder.header("Content-Type", "audio/amr")
							.header("Accept-Language", nLang)
							.header("Accept", "text/plain")
							.header("Accept-Topic", "Dictation");
					httpBuilder.inputStreamBody(new FileInputStream(
							amrInputFile));

					String result = httpBuilder.post();
					// Keeps only the text before the first newline; a reply with no newline is
					// returned whole.
					transcript = result.split("\n")[0];

					amrInputFile.delete();
				} catch (Exception e) {
					Log.e(LOGTAG, "", e);
				}

				return transcript;
			}

			@Override
			protected void onPostExecute(String result) {
				if (callback != null) {
					callback.onDictationFinish(result);
				}
			}
		}.execute();
	}

	/**
	 * Reads the sample-rate field of the standard 44-byte WAV header, bytes 24 to 27 in
	 * little-endian order; for example, 80 3E 00 00 gives 0x3E80 = 16000. A short file leaves
	 * unread bytes at 0. If the file cannot be opened, the method returns 0, which the converters
	 * treat as a rate that needs resampling.
	 */
	private int getSampleRateFromWavHeader(String wavFile) {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(wavFile);
			byte[] buffer = new byte[44];
			fis.read(buffer);

			int sampleRate = ((buffer[24] & 0xff) | ((buffer[25] & 0xff) << 8)
					| ((buffer[26] & 0xff) << 16) | ((buffer[27] & 0xff) << 24));

			return sampleRate;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

		return 0;
	}

	/**
	 * Produces a 16 kHz mono FLAC from wavFile. When the header reports another rate, it resamples
	 * through a temporary ".16k" WAV first. The source WAV is kept; only the temporary copy is
	 * removed after FlacConverter runs.
	 */
	public void convertWaveToFlac(String wavFile, String flacFile) {

		int sampleRate = getSampleRateFromWavHeader(wavFile);

		String tempPcmFile = wavFile;
		boolean shouldDeleteTemp = false;

		if (sampleRate != 16000) {
			tempPcmFile = wavFile + ".16k";
			shouldDeleteTemp = true;

			FileOutputStream fos = null;
			FileInputStream fis = null;

			try {
				fos = new FileOutputStream(tempPcmFile);
				fis = new FileInputStream(wavFile);
				// Skips the source header and writes 44 zero bytes as a placeholder, so the
				// resampled samples start at the offset a WAV header expects. The placeholder is
				// overwritten once the final length is known.
				fis.skip(44);
				fos.write(new byte[44]);
				// In this use SSRC does all its streaming from fis to fos inside the constructor.
				// Both streams are closed only after it returns.
				new SSRC(fis, fos, sampleRate, 16000, 2, // input sample size
						// in bytes (8,16,24)
						2, // output sample size in bytes (8,16,24)
						1, // number of channels (1=mono, 2=stereo)
						Integer.MAX_VALUE, 0, // start/end time in input
						0, // big/little endian (0=little, 1=big)
						true);
			} catch (Exception ex) {
				Log.e("tttt", "", ex);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}

					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}

			try {
				// Reopens the finished file to fill in the header. The sizes passed are the file
				// length minus the 44-byte header (the sample data) and minus 8 (the RIFF chunk
				// size); for a 32044-byte file these are 32000 and 32036.
				RandomAccessFile f = new RandomAccessFile(tempPcmFile, "rw");
				WBPlusLib.writeWaveFileHeader(f, f.length() - 44, f.length()
						- 8, 16000, 1, 16000 * 2 * 2);
				f.close();
			} catch (Exception ex) {
				Log.e("tttt", "", ex);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}
		}
		
		// Encodes the original file when it was already 16 kHz, otherwise the resampled copy.
		FlacConverter.convert(tempPcmFile, flacFile);

		if (shouldDeleteTemp) {
			new File(tempPcmFile).delete();
		}
	}

	/**
	 * Produces an AMR file from wavFile. It first resamples to 8 kHz when needed, because
	 * Android's AmrInputStream encodes 8 kHz 16-bit mono PCM. Unlike convertWaveToFlac, it always
	 * deletes the input WAV: right after resampling, or in the finally block when the original was
	 * encoded as is.
	 */
	public void convertWaveToAmr(String wavFile, String amrFile) {

		int sampleRate = getSampleRateFromWavHeader(wavFile);

		String tempPcmFile = wavFile;
		boolean shouldDeleteTemp = false;

		if (sampleRate != 8000) {
			tempPcmFile = wavFile + ".8k";
			shouldDeleteTemp = true;

			FileOutputStream fos = null;
			FileInputStream fis = null;

			try {
				fos = new FileOutputStream(tempPcmFile);
				fis = new FileInputStream(wavFile);
				fis.skip(44);
				fos.write(new byte[44]);
				new SSRC(fis, fos, sampleRate, 8000, 2, // input sample size in
														// bytes (8,16,24)
						2, // output sample size in bytes (8,16,24)
						1, // number of channels (1=mono, 2=stereo)
						Integer.MAX_VALUE, 0, // start/end time in input
						0, // big/little endian (0=little, 1=big)
						true);
			} catch (Exception ex) {
				Log.e("tttt", "", ex);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}

					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}

			try {
				RandomAccessFile f = new RandomAccessFile(tempPcmFile, "rw");
				WBPlusLib.writeWaveFileHeader(f, f.length() - 44, f.length()
						- 8, 8000, 1, 8000 * 2 * 2);
				f.close();
			} catch (Exception ex) {
				Log.e("tttt", "", ex);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}

			// The resampled copy now stands in for the source, so the original recording is
			// removed here.
			new File(wavFile).delete();
		}

		File inFile = new File(tempPcmFile);
		File outFile = new File(amrFile);

		FileInputStream pcmStream = null;
		AmrInputStream amrStream = null;
		FileOutputStream amrOutput = null;
		try {
			pcmStream = new FileInputStream(inFile);

			amrStream = new AmrInputStream(pcmStream);

			// Single-channel AMR files begin with the ASCII marker "#!AMR\n". The encoder emits
			// bare frames, so the marker is written by hand first.
			amrOutput = new FileOutputStream(outFile);
			// write amr head
			amrOutput.write('#');// 35
			amrOutput.write('!');// 33
			amrOutput.write('A');// 65
			amrOutput.write('M');// 77
			amrOutput.write('R');// 82
			amrOutput.write('\n');// 10
			int len = -1;
			byte[] buff = new byte[1024];
			// Copies encoded frames until read returns 0 or -1.
			while ((len = amrStream.read(buff)) > 0) {
				amrOutput.write(buff, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (amrOutput != null) {
					amrOutput.close();
				}
				if (amrStream != null) {
					amrStream.close();
				}
				if (pcmStream != null) {
					pcmStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// inFile is the ".8k" copy, or wavFile itself when no resampling took place.
			inFile.delete();
		}
	}

	/**
	 * Downloads a voice clip into the voice cache and reports its local path. The text after the
	 * last "/" is the file name and the part before the last "." is the hash id; ".../a1b2c3.amr"
	 * gives "a1b2c3.amr" and "a1b2c3". Any cached file whose name starts with the hash id counts
	 * as a hit and is reported at once, with no network call.
	 */
	public void downloadVoiceFile(final String surl,
			final DownloadVoiceCallback callback) {
		// A request for a URL that is still downloading only swaps in its callback, so the earlier
		// caller gets no more progress or completion.
		if (downloadingVoiceFile.containsKey(surl)) {
			downloadingVoiceFile.put(surl, callback);
		} else {
			String fileDir = UnityApplication.getVoiceCachePath();
			int index = surl.lastIndexOf("/");
			int extIndex = surl.lastIndexOf(".");
			String fileName = surl.substring(index + 1);
			final String hashId = surl.substring(index + 1, extIndex);
			final String filePath = fileDir + fileName;
			File dir = new File(fileDir);

			File[] files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir1, String filename) {
					return filename.startsWith(hashId);
				}
			});

			// listFiles returns null when the cache directory is missing or unreadable, and that
			// is treated as a cache miss.
			if (files != null && files.length > 0) {
				if (callback != null) {
					callback.onVoiceDownloaded(surl, files[0].getAbsolutePath());
				}
			} else {
				// Registered before execute so that onProgressUpdate and onPostExecute can find
				// the callback by URL.
				downloadingVoiceFile.put(surl, callback);

				new NetworkAsyncTask<Void, Float, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						File cacheFile = new File(filePath);
						int currLen = 0;
						int leng;
						byte[] buffer = new byte[1024];
						InputStream in = null;
						FileOutputStream out = null;
						try {
							Http.HttpBuilder httpBuilder = new Http.HttpBuilder(
									surl);
							// A leftover file from an earlier attempt is replaced by an empty one
							// before streaming starts.
							if (cacheFile.exists()) {
								cacheFile.delete();
							}

							cacheFile.createNewFile();

							Http.HttpResult hr = httpBuilder.getStreamExt();
							in = (InputStream) hr.data;
							int contentSize = Integer
									.parseInt(hr.header.get("content-length")
											.get(0));
							out = new FileOutputStream(cacheFile);
							while ((leng = in.read(buffer)) > 0) {
								out.write(buffer, 0, leng);
								currLen += leng;

								// Progress is the bytes received so far divided by the advertised
								// size; 512 of 2048 bytes gives 0.25.
								publishProgress(currLen * 1.0f
										/ contentSize);
							}
						} catch (Exception e) {
							Log.e(LOGTAG, "", e);
							// A failed download leaves no file, so it is neither reported nor
							// found in the cache later.
							cacheFile.delete();
						} finally {
							try {
								if (in != null) {
									in.close();
								}

								if (out != null) {
									out.close();
								}
							} catch (IOException e) {
								Log.e(LOGTAG, "", e);
							}
						}

						return null;
					}

					@Override
					protected void onProgressUpdate(Float... values) {
						float current = values[0];
						// Looks the callback up on every update, so a replacement callback from a
						// repeat request gets the remaining progress.
						DownloadVoiceCallback callback = downloadingVoiceFile
								.get(surl);
						if (callback != null) {
							callback.onVoiceDownloadProgress(surl, current);
						}
					}

					@Override
					protected void onPostExecute(Void result) {
						// Removing the entry lets a later request for this URL start again. On
						// failure the callback receives no error call at all.
						DownloadVoiceCallback callback = downloadingVoiceFile
								.remove(surl);
						if (callback != null && new File(filePath).exists()) {
							callback.onVoiceDownloaded(surl, filePath);
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Uploads a recorded voice file to the chat server under a content hash and reports that hash
	 * id. The hash is computed from the file before the request is built. Any exception during the
	 * post gives null, and callback is then never called.
	 */
	public void uploadVoiceFile(final String amrWbFile,
			final UplpadVoiceCallback callback) {
		new NetworkAsyncTask<Void, Float, String>() {
			@Override
			protected String doInBackground(Void... params) {
				File file = new File(amrWbFile);

				String hashId = hashWholeFile(file,
						String.valueOf(UnityChatPlugin.myself.UserId));

				try {
					FileInputStream fis = new FileInputStream(file);

					Http.HttpBuilder httpBuilder = new Http.HttpBuilder();
					httpBuilder.url(UnityChatPlugin.ChatHttpHost)
							.queryString("r", "chat/Upload", "hashid", hashId,
									"type", "voice");

					httpBuilder.inputStreamBody(fis);

					// Progress values from the upload listener are passed unchanged to the main
					// thread.
					httpBuilder.post(new Http.UploadProcessListener() {
						@Override
						public void onProcessUpdate(float outputLen) {
							publishProgress(outputLen);
						}
					});
				} catch (Exception e) {
					Log.e(LOGTAG, "", e);
					return null;
				}

				return hashId;
			}

			// Overrides AsyncTask.onProgressUpdate even without the annotation, and runs on the
			// main thread.
			protected void onProgressUpdate(Float... values) {
				if (callback != null) {
					callback.onVoiceUploadProgress(values[0]);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (callback != null && result != null) {
					callback.onVoiceUploaded(result);
				}
			}
		}.execute();
	}

	/**
	 * Same flow as uploadVoiceFile but with type "photo". The hash id is returned from inside the
	 * try, so the result is null exactly when an exception was thrown.
	 */
	public void uploadPhotoFile(final String photoFile,
			final UploadPhotoCallback callback) {
		new NetworkAsyncTask<Void, Float, String>() {
			@Override
			protected String doInBackground(Void... params) {
				File file = new File(photoFile);

				String hashId = hashWholeFile(file,
						String.valueOf(UnityChatPlugin.myself.UserId));

				try {
					FileInputStream fis = new FileInputStream(file);

					Http.HttpBuilder httpBuilder = new Http.HttpBuilder();
					httpBuilder.url(UnityChatPlugin.ChatHttpHost)
							.queryString("r", "chat/Upload", "hashid", hashId,
									"type", "photo");

					httpBuilder.inputStreamBody(fis);
					httpBuilder
							.post(new Http.UploadProcessListener() {
								@Override
								public void onProcessUpdate(float outputLen) {
									publishProgress(outputLen);
								}
							});

					return hashId;
				} catch (Exception e) {
					Log.e(LOGTAG, "", e);
					return null;
				}
			}

			protected void onProgressUpdate(Float... values) {
				if (callback != null) {
					callback.onPhotoUploadProgress(values[0]);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (callback != null && result != null) {
					callback.onPhotoUploaded(result);
				}
			}
		}.execute();
	}

	/**
	 * Builds the upload id. MD5 runs over the file contents followed by the UTF-8 bytes of userId,
	 * giving 32 lowercase hex digits. contactHashIdAndUserId then appends the id as 16 uppercase
	 * hex digits, for 48 characters in all. Any failure, including an unreadable file or a
	 * non-numeric userId, gives FAKE_HASH_ID followed by the decimal userId.
	 */
	private static String hashWholeFile(File file, String userId) {
		byte[] buffer = new byte[SLICE_SIZE];
		FileInputStream input = null;

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			input = new FileInputStream(file);
			int len = 0;
			while ((len = input.read(buffer)) > 0) {
				md5.update(buffer, 0, len);
			}

			md5.update(userId.getBytes("utf-8"));

			byte[] byte_array = md5.digest();

			StringBuffer md5String = new StringBuffer();
			// Each byte becomes two hex digits, high nibble first; 0x0A gives "0a", since
			// Character.forDigit returns lowercase letters.
			for (int i = 0; i < byte_array.length; i++) {
				md5String.append(Character.forDigit(
						(byte_array[i] & 0xF0) >> 4, 16));
				md5String.append(Character.forDigit((byte_array[i] & 0x0F), 16));
			}
			return contactHashIdAndUserId(md5String.toString(), userId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return FAKE_HASH_ID + userId;
	}

	private final static String contactHashIdAndUserId(String hashId,
			String userId) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(hashId);
		buffer.append(UserId2Hex64(userId));

		return buffer.toString();
	}

	/**
	 * Parses the decimal id and prints it as 16 uppercase hex digits with leading zeros; "255"
	 * gives "00000000000000FF" and "-1" gives "FFFFFFFFFFFFFFFF". A non-numeric id throws
	 * NumberFormatException, which hashWholeFile turns into its fallback id.
	 */
	private final static String UserId2Hex64(String userId) {
		long tempUserId = Long.parseLong(userId);
		String result = String.format("%016X", tempUserId);

		return result;
	}

	/**
	 * Calls callback.onTimeout on the main thread after about millis milliseconds. The wait holds
	 * one pool thread. An interrupt ends the wait early but still fires the callback.
	 */
	public void startTimeoutTask(final int millis,
			final TimeoutCallback callback) {
		new NetworkAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (callback != null) {
					callback.onTimeout();
				}
			}
		}.execute();
	}

	/**
	 * Translates in two steps. The chat server's translate route returns a URL and a regex; that
	 * URL is fetched, and its JSON array is flattened into the translation plus the detected
	 * source language. Results are cached by messageId and target language when messageId is
	 * non-zero. callback always fires, and falls back to the original text when nothing usable
	 * comes back.
	 */
	public void translateTextByGoogle(final long messageId,
			final String targetLanguage, final String text,
			final TranslateCallback callback) {
		new NetworkAsyncTask<Void, Void, Pair<String, String>>() {
			@Override
			protected Pair<String, String> doInBackground(Void... params) {
				if (UnityChatPlugin.enableGoogleTranslate == false) {
					return null;
				}

				// A cache hit skips all network work. A messageId of 0 is never looked up or
				// stored.
				if (messageId != 0) {
					Pair<String, String> pair = UnityApplication.application.translateCache
							.getTranslateText(messageId, targetLanguage);
					if (pair != null) {
						return pair;
					}
				}

				try {
					Http.HttpBuilder httpBuilder = new Http.HttpBuilder(
							UnityChatPlugin.TransHttpHost);
					httpBuilder.queryString("r", "chat/translate");
					httpBuilder.formBody("hashid", "aaaaa", "tl",
							targetLanguage, "is_cn",
							UnityChatPlugin.isCN ? "1" : "0", "q", text);

					String jsonMsg = httpBuilder.post();
					JSONObject jsonObject = new JSONObject(jsonMsg);
					// The reply must carry valid true and result 1. Anything else returns null,
					// and the original text is then reported.
					boolean isValid = jsonObject.getBoolean("valid");
					boolean isOK = isValid && jsonObject.getInt("result") == 1;

					if (isOK) {
						String sGoogleUrl = jsonObject.getString("url");
						String sGoogleRegex = jsonObject.getString("regex");

						String sourceLanguage = "";
						String transResult = "";
						Http.HttpBuilder httpbuilder = new Http.HttpBuilder(
								sGoogleUrl);
						httpbuilder
								.header("User-Agent",
										"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.130 Safari/537.36");
						String result = httpbuilder.get();

						try {
							// Expects element 0 to be a list of segments, each holding its
							// translated piece at index 0, and element 2 to be the source language
							// code. Pieces are joined in order; [["Hola ","Hello
							// "],["mundo","world"]] gives "Hola mundo".
							JSONArray jsmsg = new JSONArray(result);
							sourceLanguage = jsmsg.getString(2);

							JSONArray jscon = jsmsg.getJSONArray(0);
							for (int i = 0; i < jscon.length(); i++) {
								String tempStr = jscon.getJSONArray(i)
										.getString(0);
								if (tempStr != null && tempStr != "null") {
									transResult += tempStr;

								}
							}
						} catch (Exception e) {
						}

						// fall back to the server-provided regex when the JSON yields no text
						if ("".equals(transResult) || transResult == null) {
							// Runs only when the segments produced nothing. The first match of the
							// server-supplied pattern over the raw response becomes the
							// translation.
							Pattern patt = Pattern
									.compile(sGoogleRegex);
							Matcher match = patt.matcher(result);
							if (match.find()) {
								transResult = match.group();
							}

						}

						// The cached entry may be an empty translation when neither the JSON nor
						// the regex produced any text.
						if (messageId != 0) {
							UnityApplication.application.translateCache
									.insertTranslateText(messageId,
											targetLanguage, transResult,
											sourceLanguage);
						}

						return new Pair<String, String>(transResult,
								sourceLanguage);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Pair<String, String> pair) {
				if (callback != null) {
					// A null pair reports the original text with an empty source language. An
					// empty translation reports the original text with the detected source
					// language.
					if (pair == null) {
						callback.onTranslateFinish(text, "", targetLanguage);
					} else {
						if(TextUtils.isEmpty(pair.first)){
							callback.onTranslateFinish(text, pair.second, targetLanguage);
						}else{
							callback.onTranslateFinish(pair.first, pair.second,
									targetLanguage);
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * Calls the Microsoft Translator HTTP endpoint with the stored bearer token and pulls the text
	 * out of the XML reply. Unlike translateTextByGoogle, a disabled service or a failure delivers
	 * "" as the text, not the original.
	 */
	public void translateTextByBing(final String targetLanguage,
			final String text, final TranslateCallback callback) {
		new NetworkAsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				if (UnityChatPlugin.enableBingTranslate == false) {
					return "";
				}

				try {
					String sBingToken = "Bearer " + UnityChatPlugin.BingToken;
					Http.HttpBuilder httpbuilder = new Http.HttpBuilder();
					httpbuilder
							.url("http://api.microsofttranslator.com/v2/Http.svc/Translate");
					httpbuilder.queryString("text", text, "to", targetLanguage)
							.header("Authorization", sBingToken);
					String result = httpbuilder.get();
					// The lookbehind and lookahead keep only the inner text; <string
					// xmlns="...">Hola</string> gives Hola. Without DOTALL, the match cannot cross
					// a line break.
					Pattern patt = Pattern
							.compile("(?<=\">).*(?=</string>)");
					Matcher match = patt.matcher(result);
					if (match.find()) {
						return match.group(0);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				if (callback != null) {
					callback.onTranslateFinish(result, "", targetLanguage);
				}
			}
		}.execute();
	}

	/**
	 * Loads a bitmap for url and delivers it to every callback that asked while it was loading. A
	 * live bitmap in the weak cache is delivered at once on the calling thread. Otherwise a task
	 * checks the disk cache, downloads if needed, and on success caches the bitmap weakly and
	 * notifies the whole list. On failure the entry is removed and no callback is made.
	 */
	public void downloadImage(final String url,
			final DownloadImageCallback callback) {
		if (downloadingImageFile.containsKey(url)) {
			ArrayList<DownloadImageCallback> list = downloadingImageFile
					.get(url);
			// The same callback object is queued only once, however often it asks.
			if (!list.contains(callback)) {
				list.add(callback);
			}
		} else {

			if (imageCache.containsKey(url)) {
				WeakReference<Bitmap> bitmapref = imageCache.get(url);
				Bitmap bitmap = bitmapref.get();
				if (bitmap != null) {
					callback.onImageDownloaded(url, bitmap);
					return;
				}else{
					imageCache.remove(url);
				}
			}

			ArrayList<DownloadImageCallback> list = new ArrayList<HttpTask.DownloadImageCallback>();
			list.add(callback);
			downloadingImageFile.put(url, list);

			new NetworkAsyncTask<Void, Float, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					File cacheFile = null;
					// Anything not starting with "http", in any letter case, is a local path. It
					// is never downloaded, and if it fails to decode it is deleted and null is
					// returned.
					boolean isFile = !url.toLowerCase().startsWith("http");
					if (isFile) {
						cacheFile = new File(url);
					} else {
						// Remote images are stored on disk under MD5.compute(url) in the image
						// cache directory, so the same URL always maps to the same file.
						String fileName = MD5.compute(url);
						final String fileDir = UnityApplication
								.getImageCachePath();
						cacheFile = new File(fileDir, fileName);
					}

					if (cacheFile.exists()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap bitmap = BitmapFactory.decodeFile(
								cacheFile.getAbsolutePath(), options);
						// An undecodable cache file is deleted so that the download below can
						// replace it.
						if (bitmap == null) {
							cacheFile.delete();
						} else {
							return bitmap;
						}
					}

					if (isFile) {
						return null;
					}

					int currLen = 0;
					int leng;
					byte[] buffer = new byte[1024];
					InputStream in = null;
					FileOutputStream out = null;
					try {
						Http.HttpBuilder httpBuilder = new Http.HttpBuilder(url);
						if (cacheFile.exists()) {
							cacheFile.delete();
						}

						cacheFile.createNewFile();

						Http.HttpResult hr = httpBuilder.getStreamExt();
						in = (InputStream) hr.data;
						int contentSize = Integer.parseInt(hr.header.get(
								"content-length").get(0));
						out = new FileOutputStream(cacheFile);
						while ((leng = in.read(buffer)) > 0) {
							out.write(buffer, 0, leng);
							currLen += leng;

							publishProgress(currLen * 1.0f
									/ contentSize);
						}

						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap bitmap = BitmapFactory.decodeFile(
								cacheFile.getAbsolutePath(), options);
						// A payload that does not decode returns null, and its file is removed so
						// the next request downloads again.
						if (bitmap == null) {
							cacheFile.delete();
						}

						return bitmap;
					} catch (Throwable e) {
						Log.e(LOGTAG, "", e);
					} finally {
						try {
							if (in != null) {
								in.close();
							}

							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
							Log.e(LOGTAG, "", e);
						}
					}

					return null;
				}

				@Override
				protected void onProgressUpdate(Float... values) {
					float current = values[0];

					ArrayList<DownloadImageCallback> list = downloadingImageFile
							.get(url);
					// Every waiting callback gets each progress value, including callbacks added
					// during the download.
					for (DownloadImageCallback callback : list) {
						if (callback != null) {
							callback.onImageDownloadProgress(url, current);
						}
					}
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					ArrayList<DownloadImageCallback> list = downloadingImageFile
							.remove(url);

					// The bitmap is cached before any callback is notified. A callback that
					// requests the same URL again from onImageDownloaded therefore hits the weak
					// cache.
					if (bitmap != null) {
						WeakReference<Bitmap> bitmapref = new WeakReference<Bitmap>(
								bitmap);
						imageCache.put(url, bitmapref);

						for (DownloadImageCallback callback : list) {
							if (callback != null) {
								callback.onImageDownloaded(url, bitmap);
							}
						}
					}
				}
			}.execute();
		}
	}
}
