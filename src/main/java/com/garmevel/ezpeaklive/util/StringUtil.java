package com.garmevel.ezpeaklive.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.garmevel.ezpeaklive.MainActivity;
import com.garmevel.peaklink.CRC;

import java.util.Locale;

public class StringUtil {
    //region hexStringHashAlgorithm

    public static String stringToHash(String input)
    {
        // Only the low 16 bits are kept, printed as four uppercase hex digits. getBytes uses the
        // platform default charset.
        int crc = CRC.crc_calculate(input.getBytes());
            crc &= 0xffff;
            return String.format(Locale.US, "%04X", crc);
    }

    //endregion

    //region bytesToHashString

    final protected static char[] hexArray = "0123456789abcdef".toCharArray();
        public static String bytesToString(byte[] bytes)
        {
            // Two chars per byte, one space per four bytes, plus two brackets. Any unused tail is
            // cut off by offset below.
            char[] hexChars = new char[bytes.length * 2 + bytes.length/4 + 2];
            int offset = 0;

            hexChars[offset++] = '<';
            for (int j = 0; j < bytes.length; j++)
            {
                int v = bytes[j] & 0xFF;
                hexChars[offset++] = hexArray[v >>> 4];
                hexChars[offset++] = hexArray[v & 0x0F];

                // Adds a space after every fourth byte except the last. Example: bytes 01..08 give
                // "<01020304 05060708>".
                if((j+1) % 4 == 0 && j > 0 && j < bytes.length-1) {
                    hexChars[offset++] = ' ';
                }
            }

            hexChars[offset++] = '>';
            return new String(hexChars, 0, offset);
        }

    //endregion

    //region guid conversion
    //create a hexString from byte array

    /**
     * @description Creates a hexstring from a byte array
     * @param bytes
     * @return
     */
    public static String guidFromBytes(byte[] bytes) {
        String hexString = "";
        for (byte aByte : bytes) {
            // For a Byte, %x prints the unsigned value, so -1 gives "ff" and every byte yields two
            // lowercase digits.
            hexString += String.format("%02x", aByte);
        }
        return hexString;
    }

    /**
     * @description Turns a guid into a byte array
     * @param hexString
     * @return
     */
    public static byte[] guidToBytes(String hexString) {
        // An odd trailing character is dropped. Fewer than two characters returns null.
        int len = hexString.length() / 2;
        if (len == 0) return null;

        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            bytes[i] = (byte)((Character.digit(hexString.charAt(i * 2), 16) << 4)
                    + Character.digit(hexString.charAt(i * 2 + 1), 16));
        }

        return bytes;
    }

    //endregion

    //region Resource string conversion and localization

    /**
     * @description Converts a resource string in the iOS format to the android format
     * Conversion Rules:
     * any '/' -> '_'
     * any '-' -> '_'
     * any ' ' -> ''
     * *everything is lowercase
     * @param rString The iOS format resource string
     * @return The android format resource string
     */
    public static String resConvert(String rString) {
        // Lowercasing first lets the extension matches catch ".PNG", and "images/" is stripped
        // before '/' becomes '_'. Example: "Images/Car-Red 1.PNG" gives "car_red1".
        rString = rString.toLowerCase();
        rString = rString.replace("images/", "");
        rString = rString.replace("/", "_");
        rString = rString.replace(".png", "");
        rString = rString.replace(".jpeg", "");
        rString = rString.replace(".jpg", "");
        rString = rString.replace("-", "_");
        rString = rString.replace(" ", "");
        return rString;
    }

    //endregion

    //region Validation
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    //endregion

    //region Conversion

    /**
     * @description ex: string 2.1.12 results in long 33623040
     * @param version
     * @return
     */
    public static long versionConvert(String version) {
        long num = 0;
        if (version == null || version.length() == 0) return num;

        String[] parts = version.split("\\.");
        long[] offsets = {24, 16, 8, 0};

        int partIndex = 0;

        for (String part : parts) {
            // Each part fills one byte: 2.1.12 gives (2<<24)+(1<<16)+(12<<8) = 33623040. Parts
            // above 255 spill into the next byte, and a non-numeric part throws
            // NumberFormatException.
            long n = Long.parseLong(part) << offsets[partIndex];
            num += n;
            // Parts beyond the fourth are ignored.
            if (++partIndex >= 4) {
                break;
            }
        }

        return num;
    }

    /**
     * Prepares a binary string to be easily read
     * @param value
     * @return
     */
    public static String toBinary(short value) {
        char[] chars = new char[9];
        int curIndex = 0;

        for (int i = 0x80; i > 0; i >>= 1) {
            chars[curIndex++] = ((value & i) != 0) ? '1' : '0';
        }

        return String.valueOf(chars, 0, curIndex);
    }

    //endregion

    //region Localization

    /**
     * @desc helper function for localization
     * @param resId
     * @return
     */
    public static String loc(int resId) {
        // Returns an empty string when MainActivity.i is null.
        if(MainActivity.i != null) {
            return MainActivity.i.getResources().getText(resId).toString();
        }
        return "";
    }

    //endregion

    public static String padRight(String s, int n) {
        // Longer strings are not truncated, and null prints as "null".
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    public static  int countLines(String str){
        // split drops trailing empty strings, so a final newline adds no line, and "" counts as 1.
        String[] lines = str.split("\r\n|\r|\n");
        return  lines.length;
    }
}
