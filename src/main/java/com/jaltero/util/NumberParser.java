package com.jaltero.util;

public final class NumberParser {
    /**
     * Null, empty, non-numeric or out-of-int-range input returns defaultValue.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(value);
        } catch (Exception e) {
            // not a number: keep the default
        }
        return defaultValue;
    }
}
