package com.dratara.dorbero.tool;

/**
 * 单位换算：unit 0 为 km/h 和 m，unit 1 为 mph 和 ft
 */
public class DataUtil {
    private static final float KM_TO_MILE = 0.621371f;
    private static final float M_TO_FT = 3.28084f;

    public static float getUnitKm(int unit) {
        return unit == 0 ? 1f : KM_TO_MILE;
    }

    public static float getUnitM(int unit) {
        return unit == 0 ? 1f : M_TO_FT;
    }

    public static String getVelocityUnit(int unit) {
        return unit == 0 ? "km/h" : "mph";
    }

    public static String getDistanceUnit(int unit) {
        return unit == 0 ? "m" : "ft";
    }

    /**
     * Converts a speed in km/h to mph.
     */
    public static float kmh2mph(float kmh) {
        return kmh * KM_TO_MILE;
    }
}
