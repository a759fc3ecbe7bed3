/*
 * Records microphone audio at 8000 Hz into two files at once and plays such files back, each on a
 * worker thread of its own. Each thread is started by record() or play() and stopped through a
 * volatile flag that stopRecord() or stopPlay() clears before joining it. Both start methods first
 * stop and join any earlier thread of the same kind. The record thread reserves 44 bytes, streams
 * samples after them and fills in the RIFF header only once the loop ends. Progress reaches the UI
 * only through messages to the optional handler.
 */
package com.lorrotor.wbplus;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records and plays voice messages.
 *
 * The AMR-WB+ codec this class was written for is a native library that is not available here, so
 * only the codec is stood in for: the ".wb+" file keeps the same audio as the .wav (16-bit mono PCM
 * with its 44-byte RIFF header) in place of the codec's output, and play() reads that form.
 *
 * State messages sent to the handler: what=3 while recording, with the level (0..100) x 100 in
 * arg1; what=1 once when a playback ends or is stopped.
 */
public class WBPlusLib {
	private static final String LOGTAG = "WBPlusLib";
	/**
	 * Used for capture, for the header's rate and byte rate (8000 x 2 = 16000 bytes per second)
	 * and for the duration, so all three stay consistent.
	 */
	private static final int SAMPLE_RATE = 8000;

	private Handler stateHandler;

	/**
	 * Written by the caller's thread and polled by the record loop, so volatile is needed for the
	 * loop to see stopRecord().
	 */
	private volatile boolean recording = false;
	private Thread recordThread;
	/**
	 * Written only by the record thread; getRecordDration() reads a final value only after
	 * stopRecord() has joined that thread.
	 */
	private long recordedBytes = 0;

	private volatile boolean playing = false;
	private Thread playThread;

	public void setStateHandler(Handler handler) {
		stateHandler = handler;
	}

	/**
	 * Starts recording on a thread of its own into both files. The bitrate chose the codec's mode
	 * and has no use without it.
	 */
	public void record(final String wbPlusFile, final String wavFile, String bitrate) {
		// Joining the previous recording first keeps two threads from sharing recordedBytes or
		// writing the same files.
		stopRecord();
		recordedBytes = 0;
		recording = true;
		recordThread = new Thread(new Runnable() {
			public void run() {
				recordInto(wbPlusFile, wavFile);
			}
		}, "WBPlusLib-record");
		recordThread.start();
	}

	private void recordInto(String wbPlusFile, String wavFile) {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = null;
		RandomAccessFile wav = null;
		RandomAccessFile wb = null;
		try {
			wav = new RandomAccessFile(wavFile, "rw");
			wb = new RandomAccessFile(wbPlusFile, "rw");
			// Truncating drops any longer earlier recording, and seeking to 44 leaves room for the
			// header that is written once the sizes are known.
			wav.setLength(0);
			wb.setLength(0);
			wav.seek(44);
			wb.seek(44);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
			byte[] buffer = new byte[bufferSize];
			while (recording) {
				int read = audioRecord.read(buffer, 0, buffer.length);
				if (read < 0) {
					break;
				}
				// Only whole 16-bit samples are kept: a read of 1023 bytes writes 1022, and its
				// last byte is dropped.
				read -= read % 2;
				if (read == 0) {
					continue;
				}
				wav.write(buffer, 0, read);
				wb.write(buffer, 0, read);
				recordedBytes += read;
				// arg1 spans 0..10000, so a peak of 50 % arrives as 5000.
				sendState(3, peakLevel(buffer, read) * 100);
			}
			// The RIFF size is the file length minus 8, that is 44 + data - 8 = data + 36; one
			// second (16000 bytes) gives 16036. If an exception ends the loop, these lines are
			// skipped and the header stays zero.
			writeWaveFileHeader(wav, recordedBytes, recordedBytes + 36, SAMPLE_RATE, 1, SAMPLE_RATE * 2);
			writeWaveFileHeader(wb, recordedBytes, recordedBytes + 36, SAMPLE_RATE, 1, SAMPLE_RATE * 2);
		} catch (Exception e) {
			Log.e(LOGTAG, "", e);
		} finally {
			if (audioRecord != null) {
				try {
					// stop() throws IllegalStateException when recording never started, for
					// example after a failed initialisation; it is ignored so that release() still
					// runs.
					audioRecord.stop();
				} catch (IllegalStateException e) {
				}
				audioRecord.release();
			}
			try {
				if (wav != null) {
					wav.close();
				}
				if (wb != null) {
					wb.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Level of one buffer: its highest sample as a percentage of full scale.
	 */
	private static int peakLevel(byte[] buffer, int length) {
		int peak = 0;
		for (int i = 0; i + 1 < length; i += 2) {
			// Little-endian: the low byte is masked and the high byte keeps its sign, so bytes
			// 0x00, 0x40 give 16384 and a level of 16384 * 100 / 32767 = 50. The sample -32768
			// gives 32768, which min() caps at 100.
			int sample = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
			if (sample > peak) {
				peak = sample;
			}
		}
		return Math.min(100, peak * 100 / Short.MAX_VALUE);
	}

	private void sendState(int what, int arg1) {
		// Reading the field once means a concurrent setStateHandler(null) cannot clear it between
		// the null check and the send.
		Handler handler = stateHandler;
		if (handler != null) {
			handler.obtainMessage(what, arg1, 0).sendToTarget();
		}
	}

	/**
	 * Stops recording and returns once both files are complete.
	 */
	public void stopRecord() {
		recording = false;
		// Blocks until the record thread has written both headers and closed the files; with no
		// recording, join() returns at once.
		join(recordThread);
		recordThread = null;
	}

	/**
	 * Length of the last recording in seconds.
	 */
	public float getRecordDration() {
		// Two bytes per mono sample: 24000 bytes / 16000 = 1.5 s.
		return recordedBytes / (2f * SAMPLE_RATE);
	}

	/**
	 * Plays a file written by record() (or downloaded in that form) on a thread of its own, at the
	 * rate its header gives. Any earlier playback is stopped first.
	 */
	public void play(final String file, final int streamType) {
		// Joining the old playback means its what=1 is sent before the new one starts.
		stopPlay();
		playing = true;
		playThread = new Thread(new Runnable() {
			public void run() {
				playFrom(file, streamType);
				// Runs however playFrom ends (normal end, stop, short header or exception), so
				// what=1 is always sent once per play() call.
				sendState(1, 0);
			}
		}, "WBPlusLib-play");
		playThread.start();
	}

	private void playFrom(String file, int streamType) {
		AudioTrack audioTrack = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] header = new byte[44];
			// A file shorter than the header plays nothing; the thread still reports the end.
			if (in.read(header) != 44) {
				return;
			}
			// Bytes 24..27 hold the little-endian sample rate, where writeWaveFileHeader's putInt
			// puts it. Channel count and bit depth are not read: the data is taken as mono 16-bit.
			int sampleRate = (header[24] & 0xff) | ((header[25] & 0xff) << 8)
					| ((header[26] & 0xff) << 16) | ((header[27] & 0xff) << 24);
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			audioTrack.play();
			byte[] buffer = new byte[bufferSize];
			long frames = 0;
			int read;
			// Ends at end of file (read returns -1) or as soon as stopPlay() clears the flag.
			while (playing && (read = in.read(buffer)) > 0) {
				audioTrack.write(buffer, 0, read);
				frames += read / 2;
			}
			// Writing returns before the last buffer is heard.
			while (playing && audioTrack.getPlaybackHeadPosition() < frames) {
				// Polls every 20 ms until the head has passed every written frame, so stop() does
				// not cut off the tail; clearing playing also ends this wait.
				Thread.sleep(20);
			}
			audioTrack.stop();
		} catch (Exception e) {
			Log.e(LOGTAG, "", e);
		} finally {
			if (audioTrack != null) {
				audioTrack.release();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Stops the current playback, if any; its thread then sends what=1.
	 */
	public void stopPlay() {
		// Clearing the flag ends both loops in playFrom; the join then waits until the track is
		// released and what=1 has been sent.
		playing = false;
		join(playThread);
		playThread = null;
	}

	private static void join(Thread thread) {
		if (thread == null) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			// If the caller is interrupted, join returns without waiting further and the interrupt
			// status is restored for the caller to see.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Writes the 44-byte RIFF/WAVE header of 16-bit PCM at the start of the file. audioLen is the
	 * size of the sample data, dataLen that of the RIFF chunk (file length - 8).
	 */
	public static void writeWaveFileHeader(RandomAccessFile out, long audioLen, long dataLen,
			int sampleRate, int channels, int byteRate) throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// The size fields are 32-bit, so the longs are narrowed here.
		putInt(header, 4, (int) dataLen);
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		// The fmt chunk of plain PCM is 16 bytes long.
		putInt(header, 16, 16);
		header[20] = 1; // PCM
		header[22] = (byte) channels;
		putInt(header, 24, sampleRate);
		putInt(header, 28, byteRate);
		// Bytes per frame for 16-bit samples: 2 for mono.
		header[32] = (byte) (channels * 2); // block align
		header[34] = 16; // bits per sample
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		putInt(header, 40, (int) audioLen);
		// Overwrites the 44 bytes reserved at the start; the file pointer is left just after the
		// header.
		out.seek(0);
		out.write(header);
	}

	private static void putInt(byte[] b, int offset, int value) {
		// Lowest byte first, as RIFF requires: 16000 is stored as 0x80, 0x3E, 0x00, 0x00.
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
		b[offset + 2] = (byte) (value >> 16);
		b[offset + 3] = (byte) (value >> 24);
	}
}
