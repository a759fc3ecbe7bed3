/*
 * Reads the canonical 44-byte WAV header for the channel count, sample rate and bit depth, and
 * configures a javaFlacEncoder stream with them. It then feeds the data in blocks of 4096 frames
 * and flushes whatever is left at the end. Errors are only logged, so convert returns normally
 * either way, and both streams are closed in every case.
 */
package com.lorrotor.flac;

import android.util.Log;

import net.sourceforge.javaflacencoder.EncodingConfiguration;
import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts a 16-bit PCM .wav file (44-byte header) to FLAC with javaFlacEncoder.
 */
public class FlacConverter {
	private static final String LOGTAG = "FlacConverter";
	private static final int BLOCK_SAMPLES = 4096;

	/**
	 * Logs the error when the file can't be read or encoded.
	 */
	public static void convert(String wavPath, String flacPath) {
		InputStream in = null;
		FLACFileOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(wavPath));
			byte[] header = new byte[44];
			if (in.read(header) != 44) {
				throw new IOException("no wave header: " + wavPath);
			}
			int channels = (header[22] & 0xff) | ((header[23] & 0xff) << 8);
			// Little-endian: the bytes 44 AC 00 00 give 0xAC44 = 44100 Hz.
			int sampleRate = (header[24] & 0xff) | ((header[25] & 0xff) << 8)
					| ((header[26] & 0xff) << 16) | ((header[27] & 0xff) << 24);
			int bits = (header[34] & 0xff) | ((header[35] & 0xff) << 8);
			if (bits != 16) {
				throw new IOException("not 16-bit PCM: " + wavPath);
			}

			FLACEncoder encoder = new FLACEncoder();
			StreamConfiguration sc = new StreamConfiguration();
			sc.setChannelCount(channels);
			sc.setSampleRate(sampleRate);
			sc.setBitsPerSample(bits);
			encoder.setStreamConfiguration(sc);
			encoder.setEncodingConfiguration(new EncodingConfiguration());
			out = new FLACFileOutputStream(flacPath);
			encoder.setOutputStream(out);
			encoder.openFLACStream();

			// For stereo this is 4096 x 2 x 2 = 16384 bytes, holding 8192 samples.
			byte[] buffer = new byte[BLOCK_SAMPLES * channels * 2];
			int[] samples = new int[BLOCK_SAMPLES * channels];
			int unencoded = 0;
			int read;
			while ((read = readFully(in, buffer)) > 0) {
				int count = read / 2;
				for (int i = 0; i < count; i++) {
					// The low byte is unsigned and the high byte keeps its sign, so FF 7F gives
					// 32767 and 00 80 gives -32768.
					samples[i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
				}
				// A trailing odd byte or partial frame is dropped; when no whole frame is left,
				// the loop ends.
				int frames = count / channels;
				if (frames == 0) {
					break;
				}
				encoder.addSamples(samples, frames);
				unencoded += frames;
				// encodeSamples returns how many frames it encoded, and the rest stay counted in
				// unencoded for the next round.
				unencoded -= encoder.encodeSamples(unencoded, false);
			}
			// true makes the encoder finish the stream with whatever is left.
			encoder.encodeSamples(unencoded, true);
		} catch (Exception e) {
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
			}
		}
	}

	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		int read;
		// Fills the buffer unless the stream ends first, so a short count means the last block and
		// 0 means the end.
		while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0) {
			total += read;
		}
		return total;
	}
}
