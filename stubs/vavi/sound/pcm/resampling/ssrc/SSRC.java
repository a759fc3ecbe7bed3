// Stand-in for the vavi-sound SSRC sample rate converter, which is not served. Own code written
// from HttpTask's call: it resamples 16-bit little-endian PCM by linear interpolation.
package vavi.sound.pcm.resampling.ssrc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SSRC {

	/**
	 * Reads the whole input, resamples it from srcRate to dstRate and writes it to out, all within
	 * the constructor. Only 2-byte little-endian samples (endian 0) are handled. The whole input is
	 * converted: the two ints before endian (HttpTask passes Integer.MAX_VALUE and 0) and the last
	 * flag have no use here.
	 */
	public SSRC(InputStream in, OutputStream out, int srcRate, int dstRate, int srcBytes, int dstBytes,
			int channels, int length, int start, int endian, boolean flag) throws IOException {
		// Other sample sizes and big-endian input throw here, where vavi-sound's SSRC converts
		// them.
		if (srcBytes != 2 || dstBytes != 2 || endian != 0) {
			throw new IllegalArgumentException("only 16-bit little-endian PCM is handled");
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			all.write(buffer, 0, read);
		}
		byte[] src = all.toByteArray();
		int frameSize = 2 * channels;
		int frames = src.length / frameSize;
		int outFrames = (int) ((long) frames * dstRate / srcRate);
		byte[] dst = new byte[outFrames * frameSize];
		for (int j = 0; j < outFrames; j++) {
			long num = (long) j * srcRate;
			int i = (int) (num / dstRate);
			double frac = (double) (num % dstRate) / dstRate;
			int next = Math.min(i + 1, frames - 1);
			for (int c = 0; c < channels; c++) {
				int a = sample(src, i * frameSize + 2 * c);
				int b = sample(src, next * frameSize + 2 * c);
				int v = (int) Math.round(a + (b - a) * frac);
				int o = j * frameSize + 2 * c;
				dst[o] = (byte) v;
				dst[o + 1] = (byte) (v >> 8);
			}
		}
		out.write(dst);
		out.flush();
	}

	private static int sample(byte[] b, int offset) {
		return (short) ((b[offset] & 0xff) | (b[offset + 1] << 8));
	}
}
