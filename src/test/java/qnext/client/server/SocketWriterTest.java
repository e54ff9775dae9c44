package qnext.client.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SocketWriterTest {
	/**
	 * A throttled write goes out in turns of at most the rate in bytes, one a second; an
	 * unthrottled one at once.
	 */
	@Test
	public void throttledWriteIsPacedAtTheRate() throws Exception {
		SocketWriter throttle = new SocketWriter(new ThreadGroup("test"), "Bandwidth Throttle - test", true, 2000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}

		long start = System.currentTimeMillis();
		throttle.write(out, data, 0, data.length, true);
		long paced = System.currentTimeMillis() - start;
		assertArrayEquals(data, out.toByteArray());
		// two turns: 2000 bytes for a second, then 1000 for half a second
		assertTrue("took " + paced + " ms", paced >= 1400);

		throttle.setThrottled(false);
		start = System.currentTimeMillis();
		throttle.write(out, data, 0, data.length, true);
		assertTrue(System.currentTimeMillis() - start < 500);
	}
}
