/*
 * Holds a three-part version number built from fields, from a dotted string or from the first
 * three bytes of an array. It prints as major.minor.inc and compares two versions field by field.
 */
package com.garmevel.ezpeaklive.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version {
    public int major, minor, inc;

    public Version() {
        major = minor = inc = 0;
    }

    public Version(int major, int minor, int inc) {
        this.major = major;
        this.minor = minor;
        this.inc = inc;
    }

    public Version(String string) {
        Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)?");
        Matcher m = p.matcher(string);

        if (!m.matches()) {
            major = minor = inc = 0;
            return;
        }

        int[] values = new int[]{
                Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3))
        };

        major = values[0];
        minor = values[1];
        inc = values[2];
    }

    public Version(byte[] data) {
        if (data.length >= 3) {
            // Masking reads each byte as unsigned, so 0xFF gives 255 rather than -1.
            major = 0xFF & data[0];
            minor = 0xFF & data[1];
            inc = 0xFF & data[2];
        } else {
            major = minor = inc = 0;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%d.%d.%d", major, minor, inc);
    }

    public int compare(Version other) {
        int[] lhs = new int[]{this.major, this.minor, this.inc};
        int[] rhs = new int[]{other.major, other.minor, other.inc};

        // Stops at the first differing field, so 1.10.0 is greater than 1.9.5.
        for (int n = 0; n < 3; n++) {
            if (lhs[n] < rhs[n])
                return -1;
            if (lhs[n] > rhs[n])
                return 1;
        }
        return 0;
    }
}
