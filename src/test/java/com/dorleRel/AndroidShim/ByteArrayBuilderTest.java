/*
 * Checks that the builder appends bytes in push order, writes ints and floats little-endian, and
 * keeps every earlier byte whenever it grows its buffer.
 */
package com.dorleRel.AndroidShim;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ByteArrayBuilderTest {

    @Test
    public void growingKeepsEarlierBytesAndLittleEndianOrderAndLaterPushesAppend() {
        ByteArrayBuilder builder = new ByteArrayBuilder(2);
        builder.pushByte((byte) 7);
        // Each push outgrows the buffer: 2 bytes grow to 6, then to 12.
        builder.pushInt(0x01020304);
        builder.pushFloat(1.0f);
        // The float 1.0f has the IEEE bits 0x3f800000, so it lands low byte first as 0, 0, 0x80,
        // 0x3f.
        assertArrayEquals(new byte[] {7, 4, 3, 2, 1, 0, 0, (byte) 0x80, 0x3f}, builder.toByteArray());

        builder.pushByte((byte) 9);
        assertArrayEquals(new byte[] {7, 4, 3, 2, 1, 0, 0, (byte) 0x80, 0x3f, 9}, builder.toByteArray());
    }
}
