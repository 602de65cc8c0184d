/*
 * Scalar unit conversions for temperature, angles, length and speed, each a single multiply or
 * divide that returns a float.
 */
package com.garmevel.ezpeaklive.util;

public class Convert {
    public static float CelsiusToFahrenheit(float c) {
        // Computed in double and then narrowed, so 100 gives 212.
        return (float) (c * 1.8 + 32.0);
    }

    public static float FahrenheitToCelsius(float f) {
        return (float) ((f - 32.0f) / 1.8);
    }

    public static float DegreesToRadians(float deg) {
        return (float) (deg * Math.PI / 180.0);
    }

    public static float RadiansToDegrees(float rad) {
        return (float) (rad * 180.0 / Math.PI);
    }

    public static float FT2M(float ft) {
        return ft * 0.3048f;
    }

    public static float M2FT(float m) {
        return m * 3.28084f;
    }

    public static float CM2M(float cm) {
        return cm * 0.01f;
    }

    public static float M2CM(float m) {
        return m * 100f;
    }

    public static float CM2FT(float cm) {
        // Uses M2FT's factor divided by 100, so 30.48 cm gives about 1 ft.
        return cm * 0.0328084f;
    }

    public static float FT2CM(float ft) {
        return ft * 30.48f;
    }

    /**
     * One revolution is 360 degrees, so 360 degrees per second is 60 rpm, hence the division by 6.
     */
    public static float DEGREESPERSEC2RPM(float degrees_sec) {
        return (float) (degrees_sec / 6.0);
    }

    public static float KPH2MPH(float kph) {
        return (float) (kph * 0.621371);
    }

    public static float MPH2KPH(float mph) {
        return (float) (mph * 1.60934);
    }

    public static float METERSPERSECOND2MPH(float mps) {
        return (float) (mps * 2.23694);
    }

    /**
     * 0.44704 is the exact number of metres per second in one mile per hour.
     */
    public static float MPH2METERSPERSECOND(float mph) { return (float) (mph * 0.44704); }
}
