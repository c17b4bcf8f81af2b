package com.wn.retail.jpos113base.usb;

import com.wn.retail.jpos113base.utils.StringHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the USB HID driver access and the iButton reader behind it: no USB device is
 * touched. It plays the reader from files. The system property <code>hidusb.devices</code> names
 * a folder; each file in it is one reader plugged in, named by its serial number. The first line
 * of a reader file is the firmware version as four hex bytes (e.g. "01 0a 02 05"), the second
 * line, when present and not blank, the iButton key lying on the reader as hex bytes. Removing
 * the file unplugs the reader.
 */
public class HIDUSBUsbDriverAccess {

    /** Length of the input and output reports. */
    private static final int REPORT_LENGTH = 64;

    /** Command byte of the version request. */
    private static final byte CMD_GET_VERSION = 0x01;

    /** Command byte of the key serial number request. */
    private static final byte CMD_READ_KEY = 0x16;

    /** Result of read and write once the reader is unplugged. */
    private static final int UNPLUGGED = -10;

    /** Result of read when no answer is waiting. */
    private static final int NO_DATA = -1;

    private File reader = null;
    private String vendorProductId = null;
    /** The answer to the last command, handed out once by read. */
    private byte[] answer = null;

    /** Whether the Windows API is used; there is nothing to choose for the stand-in. */
    public void setUseWinAPITransparently(final int use) {
    }

    /** Opens the first reader by name. */
    public void open(final int usagePage, final int usage, final String vid, final String pid) throws IOException {
        open(usagePage, usage, vid, pid, null);
    }

    /** Opens the reader with the serial number, or the first reader by name for null. */
    public synchronized void open(final int usagePage, final int usage, final String vid, final String pid, final String serialNo) throws IOException {
        final String folder = System.getProperty("hidusb.devices");
        final String[] names = (folder == null) ? null : new File(folder).list();
        if (names != null && names.length > 0) {
            Arrays.sort(names);
            final File file = new File(folder, (serialNo == null) ? names[0] : serialNo);
            if (file.isFile()) {
                reader = file;
                vendorProductId = vid + ":" + pid;
                answer = null;
                return;
            }
        }
        throw new IOException("no reader " + ((serialNo == null) ? "" : serialNo + " ") + "plugged in at hidusb.devices=" + folder);
    }

    public int getOutputLength() {
        return REPORT_LENGTH;
    }

    public int getInputLength() {
        return REPORT_LENGTH;
    }

    /**
     * Takes a command frame [L, 0x02, cmd, lenHi, lenLo, LRC] and prepares the answer from the
     * reader file as it is now.
     *
     * @return the number of bytes written, or -10 when unplugged
     */
    public synchronized int write(final byte[] frame, final int timeout) {
        final List<String> lines;
        try {
            lines = Files.readAllLines(reader.toPath(), StandardCharsets.US_ASCII);
        } catch (final IOException e) {
            return UNPLUGGED;
        }
        String data = "";
        if (frame[2] == CMD_GET_VERSION && lines.size() > 0) {
            data = lines.get(0);
        } else if (frame[2] == CMD_READ_KEY && lines.size() > 1) {
            data = lines.get(1);
        }
        answer = answerFrame(StringHelper.hexStringtoByteArray(data));
        return frame.length;
    }

    /**
     * Hands out the answer to the last command once.
     *
     * @return the number of bytes read, -1 when no answer waits, or -10 when unplugged
     */
    public synchronized int read(final byte[] buffer, final int timeout) {
        if (!reader.isFile()) {
            return UNPLUGGED;
        }
        if (answer == null) {
            return NO_DATA;
        }
        final int length = answer.length;
        System.arraycopy(answer, 0, buffer, 0, length);
        answer = null;
        return length;
    }

    public void close() {
    }

    public String getManufacturerName() {
        return "stand-in reader";
    }

    public String getProductName() {
        return reader.getPath();
    }

    public String getVendorProductId() {
        return vendorProductId;
    }

    /** @return the answer [L, 0x02, lenHi, lenLo, data..., LRC], L = data + 4, LRC = XOR of the L - 1 bytes after L */
    private static byte[] answerFrame(final byte[] data) {
        final byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) (data.length + 4);
        frame[1] = 0x02;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }
}
