/*
 * Parses strings into int, long or double values without throwing: each single-argument method
 * returns -1 when the string is null or not a valid number, and each two-argument overload builds
 * on it by swapping that -1 for a caller-supplied default.
 */
package com.tormevo.slipreader;

/**
 * Converts and transforms string to numeric values.
 */

public class Transformer {


    public static double parseDouble(String s) {
        // -1 doubles as the failure marker, so a parse failure and a real "-1" look the same to
        // callers.
        double result = -1;

        if (s != null) {
            try {
                result = Double.parseDouble(s);
            }
            catch (NumberFormatException e) {}
        }

        return result;
    }

    public static long parseLong(String s) {
        long result = -1;

        if (s != null) {
            try {
                result = Long.parseLong(s);
            }
            catch (NumberFormatException e) {}
        }

        return result;
    }

    public static int parseInt(String s) {
        int result = -1;

        if (s != null) {
            try {
                result = Integer.parseInt(s);
            }
            catch (NumberFormatException e) {}
        }

        return result;
    }

    public static double parseDouble(String s, double defaultDouble) {
        double result = parseDouble(s);
        return result != -1 ? result : defaultDouble;
    }

    public static long parseLong(String s, long defaultLong) {
        long result = parseLong(s);
        return result != -1 ? result : defaultLong;
    }

    public static int parseInt(String s, int defaultInt) {
        int result = parseInt(s);
        // A real -1 also gets the default: parseInt("-1", 5) returns 5, as does parseInt("x", 5).
        return result != -1 ? result : defaultInt;
    }
}
