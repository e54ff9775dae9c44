/*
 * Checks hex text both ways, long to big-endian bytes, object round trips through hex and through
 * bytes, and that malformed hex is refused.
 */
package com.zalrelix.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

public class BitStreamTest {
    @Test
    public void hexLongAndObjectRoundTrips() {
        byte[] data = {0, (byte) 0xff, 0x10, (byte) 0x80};
        // Encoding gives two lowercase digits per byte; decoding takes uppercase too.
        assertEquals("00ff1080", BitStream.encodeHexString(data));
        assertArrayEquals(data, BitStream.decodeHexString("00FF1080"));

        // Most significant byte first: 0x01 lands at index 0.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, BitStream.longToBytes(0x0102030405060708L));
        // A value below 2^32 fills only the last four bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe},
                BitStream.longToBytes(0xfffffffeL));

        Hashtable table = new Hashtable();
        table.put("a.b.Service", Long.valueOf(42L));
        assertEquals(table, BitStream.hexStringToObject(BitStream.objectToHexString(table)));
        assertEquals(table, Toolbox.bytesToObject(Toolbox.objectToBytes(table)));
    }

    @Test
    public void badHexIsRejected() {
        // abc has an odd digit count and zz holds no hex digits.
        String[] bad = {"abc", "zz"};
        for (int i = 0; i < bad.length; i++) {
            try {
                BitStream.decodeHexString(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
