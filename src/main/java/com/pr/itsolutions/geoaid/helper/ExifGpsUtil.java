package com.pr.itsolutions.geoaid.helper;

/**
 * GPS values in the form the EXIF tags take.
 */
public class ExifGpsUtil {
    /**
     * Degrees as EXIF rationals "d/1,m/1,s/1000"; the sign goes into the ref tag.
     */
    public static String toDmsString(Double degrees) {
        // degrees must not be null. For 21.0125: d is 21, the minutes are 0.75 so m is 0, and s is
        // 45000, giving "21/1,0/1,45000/1000".
        double value = Math.abs(degrees);
        int d = (int) value;
        value = (value - d) * 60;
        int m = (int) value;
        int s = (int) Math.round((value - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }

    public static String latitudeRef(Double latitude) {
        // Zero counts as north. Likewise zero counts as east below.
        return latitude < 0 ? "S" : "N";
    }

    public static String longitudeRef(Double longitude) {
        return longitude < 0 ? "W" : "E";
    }
}
