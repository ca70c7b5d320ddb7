/*
 * Geographic helpers around LatLng: a chord-based distance between two points on a sphere, and the
 * encoded polyline format. encode(List) writes each point as zigzag base-32 deltas from the
 * previous point in units of 1e-5 degrees, and decode rebuilds the points by summing those deltas.
 */
package com.soltavex.lib.utils;

import com.soltavex.lib.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapUtil {

    public static float calculateLineDistance(double lat1, double lng1, double lat2, double lng2) {
        // Degrees to radians, factor pi/180.
        double radLng1 = lng1 * 0.01745329251994329;
        double radLat1 = lat1 * 0.01745329251994329;
        double radLng2 = lng2 * 0.01745329251994329;
        double radLat2 = 0.01745329251994329 * lat2;
        double sinLng1 = Math.sin(radLng1);
        double sinLat1 = Math.sin(radLat1);
        double cosLng1 = Math.cos(radLng1);
        double cosLat1 = Math.cos(radLat1);
        double sinLng2 = Math.sin(radLng2);
        double sinLat2 = Math.sin(radLat2);
        double cosLng2 = Math.cos(radLng2);
        double cosLat2 = Math.cos(radLat2);
        // points on the unit sphere
        double[] point1 = new double[3];
        double[] point2 = new double[3];
        point1[0] = cosLng1 * cosLat1;
        point1[1] = cosLat1 * sinLng1;
        point1[2] = sinLat1;
        point2[0] = cosLng2 * cosLat2;
        point2[1] = cosLat2 * sinLng2;
        point2[2] = sinLat2;
        // The root is the chord between the two unit vectors, and asin of half the chord is half
        // the central angle, which the constant scales to the returned float.
        return (float) (Math.asin(Math.sqrt((point1[0] - point2[0]) * (point1[0] - point2[0])
                + (point1[1] - point2[1]) * (point1[1] - point2[1])
                + (point1[2] - point2[2]) * (point1[2] - point2[2])) / 2.0) * 1.2742001579844E07);
    }

    public static List<LatLng> decode(String encodedPath) {
        int len = encodedPath.length();
        List<LatLng> path = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < len) {
            // Starting at 1 and subtracting 64 rather than 63 cancel out: each continuation chunk
            // adds an extra 31 << shift and the last chunk takes 1 << shift away, so result is the
            // plain sum of the 5-bit chunks. A lone "A" gives b = 1 and result 2.
            int result = 1;
            int shift = 0;
            int b;
            do {
                b = encodedPath.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 31);
            // Odd values are negative in zigzag form, so result 2 decodes to +1 and result 1 (from
            // "@") to -1.
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            result = 1;
            shift = 0;
            // A string that ends after a latitude throws StringIndexOutOfBoundsException here.
            do {
                b = encodedPath.charAt(index++) - 63 - 1;
                result += b << shift;
                shift += 5;
            } while (b >= 31);
            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

            path.add(new LatLng(lat * 1e-05, lng * 1e-05));
        }

        return path;
    }

    public static String encode(List<LatLng> path) {
        StringBuffer buffer = new StringBuffer();
        long lastLat = 0L;
        long lastLng = 0L;

        for (LatLng point : path) {
            long lat = Math.round(point.latitude * 100000.0D);
            long lng = Math.round(point.longitude * 100000.0D);
            encode(lat - lastLat, buffer);
            encode(lng - lastLng, buffer);
            lastLat = lat;
            lastLng = lng;
        }

        return buffer.toString();
    }

    public static String encode(LatLng point) {
        StringBuffer buffer = new StringBuffer();
        long lat = Math.round(point.latitude * 100000.0D);
        long lng = Math.round(point.longitude * 100000.0D);
        // Gives the same output as encode of a one-point list, since the first delta is taken from
        // zero.
        encode(lat - 0L, buffer);
        encode(lng - 0L, buffer);
        return buffer.toString();
    }

    private static void encode(long value, StringBuffer buffer) {
        // Doubling and inverting negatives keeps the sign in the low bit, so -1 becomes 1 and +1
        // becomes 2.
        long shifted = value << 1;
        if (value < 0L) {
            shifted = ~shifted;
        }

        while (shifted >= 32L) {
            // Each 5-bit chunk is written low bits first, with 0x20 as the continuation flag and
            // 63 added so it lands in printable ASCII.
            buffer.append(Character.toChars((int) ((shifted & 31L | 32L) + 63L)));
            shifted >>= 5;
        }

        buffer.append(Character.toChars((int) (shifted + 63L)));
    }
}
