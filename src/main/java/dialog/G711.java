/*
 * Converts 16-bit linear PCM to and from G.711 A-law and u-law bytes. Each loop runs for the
 * smaller of the two counts, halving the short array's byte length to get samples, so 320 bytes of
 * PCM fill at most 160 code bytes.
 */
package dialog;

/**
 * G.711 codec: 16-bit linear samples to and from A-law and u-law bytes, one byte per sample.
 * Lengths of short arrays are given in bytes, lengths of byte arrays in bytes.
 */
public class G711 {

	public static void a_encode(short[] src, int iSrcLen, byte[] dst, int iDstLen) {
		for (int i = 0, n = Math.min(iSrcLen / 2, iDstLen); i < n; i++) {
			// A-law works on 13 bits, so the low three are dropped, and a negative value folds to
			// -pcm-1, which makes -1 code like 0.
			int pcm = src[i] >> 3;
			int mask = 0xD5;
			if (pcm < 0) { mask = 0x55; pcm = -pcm - 1; }
			int seg = 0;
			for (int v = pcm >> 5; v != 0; v >>= 1) seg++;
			// A zero sample gives (0 | 0) ^ 0xD5 = 0xD5, which a_decode turns back into 8.
			dst[i] = (byte) (((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0x0F)) ^ mask);
		}
	}

	public static void a_decode(byte[] src, int iSrcLen, short[] dst, int iDstLen) {
		for (int i = 0, n = Math.min(iSrcLen, iDstLen / 2); i < n; i++) {
			int a = (src[i] ^ 0x55) & 0xFF;
			int t = (a & 0x0F) << 4;
			int seg = (a & 0x70) >> 4;
			if (seg == 0) t += 8;
			else t = (t + 0x108) << (seg - 1);
			dst[i] = (short) ((a & 0x80) != 0 ? t : -t);
		}
	}

	public static void u_encode(short[] src, int iSrcLen, byte[] dst, int iDstLen) {
		for (int i = 0, n = Math.min(iSrcLen / 2, iDstLen); i < n; i++) {
			int pcm = src[i];
			int mask = 0xFF;
			if (pcm < 0) { mask = 0x7F; pcm = -pcm; }
			// Clipping at 32635 keeps pcm + 0x84 at most 32767, so seg stays within 7 and fits
			// three bits; a zero sample encodes to 0xFF, which u_decode turns back into 0.
			pcm = Math.min(pcm, 32635) + 0x84;
			int seg = 0;
			for (int v = pcm >> 8; v != 0; v >>= 1) seg++;
			dst[i] = (byte) (((seg << 4) | ((pcm >> (seg + 3)) & 0x0F)) ^ mask);
		}
	}

	public static void u_decode(byte[] src, int iSrcLen, short[] dst, int iDstLen) {
		for (int i = 0, n = Math.min(iSrcLen, iDstLen / 2); i < n; i++) {
			int u = ~src[i] & 0xFF;
			int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
			dst[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
		}
	}
}
