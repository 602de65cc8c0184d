/*
 * Collects bytes into a growable array and returns a trimmed copy on request. It counts the bytes
 * written and remembers the most ever written. The append methods grow the backing array through
 * resizeBuffer, which keeps the written prefix, and clear rewinds the length without freeing
 * storage.
 */
package com.garmevel.ezpeaklive.util;

import java.util.Arrays;

public class ByteBufferArray {
    private static final int bufferBlockSize = 16384;

    private byte[] _buffer;
    private int _bufferSize;
    private int _length;
    /**
     * The largest length ever reached; clear does not lower it, and the default constructor starts
     * it at 0 while allocating 16384 bytes.
     */
    private int _capacity;

    public ByteBufferArray() {
        _capacity = 0;
        _length = 0;
        _bufferSize = bufferBlockSize;
        _buffer = new byte[_bufferSize];
    }

    public ByteBufferArray(int capacity) {
        _capacity = _bufferSize = capacity;
        _buffer = new byte[capacity];
        _length = 0;
    }

    public boolean isEmpty() {
        return _length == 0;
    }

    public boolean isFull() {
        return _length == _capacity;
    }

    public int length() { return _length; }
    public int capacity() { return _capacity; }

    public byte[] toByteArray() {

        return Arrays.copyOfRange(_buffer, 0, _length);
    }

    public void clear() {
        _length = 0;
    }

    public void resizeBuffer(int size) {
        // Sizes at or below the current array are ignored, so the buffer never shrinks.
        if(size <= _bufferSize) return;
        final byte[] oldBuffer = _buffer;
        _bufferSize = size;
        _buffer = new byte[size];
        // keep only the bytes already written
        System.arraycopy(oldBuffer, 0, _buffer, 0, _length);
    }

    public void append(int b) {
        // Grows in 16384-byte steps; with the default buffer, the 16385th byte raises it to 32768.
        while (_length >= _bufferSize){
            resizeBuffer(_bufferSize + bufferBlockSize);
        }

        // The cast keeps the low 8 bits, so 0x1FF is stored as 0xFF.
        _buffer[_length++] = (byte)b;
        if(_length > _capacity)
            _capacity = _length;
    }

    public void append(byte[] b) {
        append(b, 0, b.length);
    }

    public void append(byte[] b, int offset, int count) {
        // An offset equal to b.length is accepted when count is 0, so an empty array can be
        // appended.
        if (offset < 0 || offset > b.length) {
            throw new IndexOutOfBoundsException();
        }
        if(count < 0) {
            throw new IndexOutOfBoundsException();
        }
        if(offset + count > b.length) {
            throw new IndexOutOfBoundsException();
        }
        // Grows once to the exact size needed, so the per-byte appends below never resize.
        if(_length + count > _bufferSize) {
            resizeBuffer(_length + count);
        }
        byte[] chunk = Arrays.copyOfRange(b, offset, offset + count);
        for (byte c : chunk) {
            append((int)c);
        }
    }

    public int byteAt(int index) {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException();
        }
        // Returns the signed byte, so a stored 0xFF reads back as -1.
        return (int)_buffer[index];
    }
}
