/*
 * Reverses the byte order of primitive values, converting between little- and big-endian layouts.
 * The float and double versions reinterpret the raw bits as an int or long, swap those and turn
 * them back, and the array versions replace each element in place.
 */
package com.garmevel.ezpeaklive.util;

public class ByteSwapper {
    public static int swap(int value) {
        int b1 = (value      ) & 0xff;
        int b2 = (value >>  8) & 0xff;
        int b3 = (value >> 16) & 0xff;
        int b4 = (value >> 24) & 0xff;

        // The masked bytes are reassembled in reverse, so 0x11223344 becomes 0x44332211.
        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }

    public static long swap(long value) {
        // Bytes are held as long before shifting, because an int shift by 32 or more would use
        // only the low five bits of the count.
        long b1 = (value      ) & 0xff;
        long b2 = (value >>  8) & 0xff;
        long b3 = (value >> 16) & 0xff;
        long b4 = (value >> 24) & 0xff;
        long b5 = (value >> 32) & 0xff;
        long b6 = (value >> 40) & 0xff;
        long b7 = (value >> 48) & 0xff;
        long b8 = (value >> 56) & 0xff;

        return b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32 |
                b5 << 24 | b6 << 16 | b7 <<  8 | b8;
    }

    public static short swap (short value)
    {
        int b1 = (value & 0xff);
        int b2 = (value >> 8) & 0xff;

        // Only the low 16 bits are swapped, so 0x1234 becomes 0x3412.
        return (short) (b1 << 8 | b2 << 0);
    }

    public static float swap (float value)
    {
        int intValue = Float.floatToIntBits(value);
        intValue = swap(intValue);
        // The swapped bits may read as NaN or some other unrelated float; the result is meaningful
        // only as a bit pattern until it is swapped back.
        return Float.intBitsToFloat(intValue);
    }

    public static double swap(double value) {
        long longValue = Double.doubleToLongBits(value);
        longValue = swap(longValue);
        return Double.longBitsToDouble(longValue);
    }

    public static void swap(short[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = swap(array[i]);
        }
    }

    public static void swap(int[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = swap(array[i]);
        }
    }

    public static void swap(long[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = swap(array[i]);
        }
    }

    public static void swap(float[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = swap(array[i]);
        }
    }

    public static void swap(double[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = swap(array[i]);
        }
    }
}
