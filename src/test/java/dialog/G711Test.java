/*
 * Encodes samples from the whole 16-bit range to A-law and µ-law and decodes them back. Each
 * decoded sample must lie within 16 plus a sixteenth of the sample's size. Each law also gets
 * fixed code points checked in both directions.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

	private static final short[] SAMPLES = {0, 7, -100, 1000, -5000, 12345, -32768, 32767};

	private static void roundTrip(boolean bALaw) {
		int n = SAMPLES.length;
		byte[] enc = new byte[n];
		short[] dec = new short[n];
		if (bALaw) { G711.a_encode(SAMPLES, n * 2, enc, n); G711.a_decode(enc, n, dec, n * 2); }
		else { G711.u_encode(SAMPLES, n * 2, enc, n); G711.u_decode(enc, n, dec, n * 2); }
		// For example, -5000 passes if it decodes to anything from -5328 to -4672, since 16 + 5000
		// / 16 gives 328.
		for (int i = 0; i < n; i++)
			assertTrue(SAMPLES[i] + " -> " + dec[i], Math.abs(SAMPLES[i] - dec[i]) <= 16 + Math.abs(SAMPLES[i]) / 16);
	}

	@Test
	public void aLawRoundTripAndCodePoints() {
		roundTrip(true);
		byte[] b = new byte[2];
		G711.a_encode(new short[] {0, -1}, 4, b, 2);
		assertEquals((byte) 0xD5, b[0]);
		assertEquals((byte) 0x55, b[1]);
		short[] s = new short[2];
		G711.a_decode(new byte[] {(byte) 0xD5, (byte) 0xAA}, 2, s, 4);
		assertEquals(8, s[0]);
		assertEquals(32256, s[1]);
	}

	@Test
	public void uLawRoundTripAndCodePoints() {
		roundTrip(false);
		byte[] b = new byte[2];
		G711.u_encode(new short[] {0, -32768}, 4, b, 2);
		assertEquals((byte) 0xFF, b[0]);
		assertEquals((byte) 0x00, b[1]);
		short[] s = new short[2];
		G711.u_decode(new byte[] {(byte) 0xFF, (byte) 0x80}, 2, s, 4);
		assertEquals(0, s[0]);
		assertEquals(32124, s[1]);
	}
}
