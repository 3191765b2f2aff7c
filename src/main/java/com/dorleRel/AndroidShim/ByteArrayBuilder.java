/*
 * Packs floats, ints and bytes little-endian into a growable buffer and copies out what was
 * written; toByteArray rewinds the position, so it comes after the last push.
 */
package com.dorleRel.AndroidShim;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ByteArrayBuilder {

    private ByteBuffer buffer;

    public ByteArrayBuilder(int capacity)
    {
        buffer = ByteBuffer.allocate(capacity);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }


    public void pushFloat(float value) {
        ensureCapacity(Float.BYTES);
        buffer.putFloat(value);
    }

    public void pushInt(int value) {
        ensureCapacity(Integer.BYTES);
        buffer.putInt(value);
    }

    public void pushByte(byte value) {
        ensureCapacity(Byte.BYTES);
        buffer.put(value);
    }

    public byte[] toByteArray() {
        byte[] arr = new byte[buffer.position()];
        buffer.rewind();
        buffer.get(arr);
        return arr;
    }

    private void ensureCapacity(int additional) {
        if (buffer.remaining() < additional) {
            // Growth at least doubles: a full 16-byte buffer taking an int grows to max(32, 20) =
            // 32.
            ByteBuffer newBuffer = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.capacity() + additional));
            newBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Flip limits the copy to the bytes written so far.
            buffer.flip();
            newBuffer.put(buffer);
            buffer = newBuffer;
        }
    }
}
