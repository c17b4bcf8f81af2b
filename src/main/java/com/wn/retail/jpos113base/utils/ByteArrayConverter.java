package com.wn.retail.jpos113base.utils;

/**
 * Turns bytes into hex text. Every method accepts null.
 */
public final class ByteArrayConverter {
    private ByteArrayConverter() {
    }

    /** @return the bytes as hex separated by blanks, e.g. "05 02 01", or "null" */
    public static String byteArrayToHexString(final byte[] bytes) {
        return byteArrayToHexString(bytes, bytes == null ? 0 : bytes.length);
    }

    /** @return the first length bytes as hex separated by blanks, or "null" */
    public static String byteArrayToHexString(final byte[] bytes, final int length) {
        return bytes == null ? "null" : byteArrayToTextString(bytes, 0, length, true);
    }

    /** @return the byte as two hex digits, e.g. "0a" */
    public static String byteToHexString(final byte b) {
        return String.format("%02x", b & 0xFF);
    }

    /**
     * @param bytes the bytes
     * @param offset index of the first byte
     * @param length number of bytes; the text ends early at the end of the array
     * @param separated whether the bytes are separated by blanks
     * @return hex text that {@link StringHelper#hexStringtoByteArray(String)} turns back into the
     *         same bytes, or "" for null
     */
    public static String byteArrayToTextString(final byte[] bytes, final int offset, final int length, final boolean separated) {
        final StringBuilder sb = new StringBuilder();
        for (int i = offset; bytes != null && i < offset + length && i < bytes.length; i++) {
            if (separated && i > offset) {
                sb.append(' ');
            }
            sb.append(byteToHexString(bytes[i]));
        }
        return sb.toString();
    }
}
