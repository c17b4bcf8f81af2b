package com.wn.retail.jpos113base.utils;

/**
 * Conversions between texts and arrays.
 */
public final class StringHelper {
    private StringHelper() {
    }

    /**
     * @param hex pairs of hex digits, blanks between them are skipped, e.g. "0a0b" or "0a 0b"
     * @return the bytes, or null for null
     */
    public static byte[] hexStringtoByteArray(final String hex) {
        if (hex == null) {
            return null;
        }
        final String digits = hex.replaceAll("\\s", "");
        final byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** @return the values separated by commas, e.g. "1,-3,0", or "null" */
    public static String getCommaSeparatedStringFromIntArray(final int[] values) {
        if (values == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i > 0 ? "," : "").append(values[i]);
        }
        return sb.toString();
    }
}
