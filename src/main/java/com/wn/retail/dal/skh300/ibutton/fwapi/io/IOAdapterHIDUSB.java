/*
 * Opens a HID USB device found by fixed vendor and product id strings, narrowed by the configured
 * serial number when one is set, and presents it as a byte stream. read() fetches one input report
 * into localReadBuffer and hands it out in pieces the size of the caller's buffer, so one report
 * can take several calls to drain. write() pads a command to the full output report length. All
 * device calls and state changes run under syncHiddevState, and open() must succeed before read or
 * write, which otherwise throw JPOS_E_CLOSED.
 */
package com.wn.retail.dal.skh300.ibutton.fwapi.io;

import com.wn.retail.dal.skh300.ibutton.config.Configuration;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;

import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;

public final class IOAdapterHIDUSB implements IIOAdapter {
    /**
     * Lock that guards hiddev, hiddevState and localReadBuffer.
     */
    private Object syncHiddevState = new Object();
    private int hiddevState = PortState.CLOSED;
    private HIDUSBUsbDriverAccess hiddev = null;
    /**
     * Report sizes queried from the device in open(); read and write size their arrays from them.
     */
    private int outLength = 0;
    private int inLength = 0;
    /**
     * Extra report-id byte added to both report sizes: 1 on Windows, 0 elsewhere.
     */
    private int offset = 0;
    /**
     * Bytes of the last report not yet handed out; while it is empty, the next read goes to the
     * device.
     */
    private byte[] localReadBuffer = new byte[0];
    /**
     * Read and write check it and reach the device under the lock, so close() cannot run between
     * the two.
     */
    private volatile boolean isHandleReady = false;
    private Configuration configuration = null;

    public IOAdapterHIDUSB(Configuration config) {
        configuration = config;
    }

    @Override
	public void open() throws JposException
    {
        try {
            synchronized (syncHiddevState) {
                // A second open() while already open does nothing.
                if (hiddev == null) {
                    hiddev = new HIDUSBUsbDriverAccess();
                    hiddev.setUseWinAPITransparently(1);
                    String serialNo = configuration.getStringValue(Configuration.PROP_SERIAL_NUMBER, "");
                    // With no configured serial number, the first device that matches the ids is
                    // used.
                    if("".equals(serialNo)){
                        hiddev.open(1, 12, "0x0e6a", "0x030f");
                    }else{
                        hiddev.open(1, 12, "0x0e6a", "0x030f", serialNo);
                    }
                    outLength = hiddev.getOutputLength ();
                    inLength = hiddev.getInputLength();
                    // on Windows the HID report carries a leading report id byte
                    String operatingSystem = System.getProperty("os.name").toLowerCase();
                    if (operatingSystem.indexOf("win") >= 0) {
                        offset = 1;
                    } else {
                        offset = 0;
                    }
                    hiddevState = PortState.IDLE;
                    isHandleReady = true;
                }
            }
        } catch (IOException e) {
            hiddevState = PortState.CLOSED;
            hiddev = null;
            throw new JposException(JposConst.JPOS_E_FAILURE, "open failed when connecting to device:" + e.getMessage(), e);
        }
    }

    @Override
	public void close() throws JposException
    {
        synchronized (syncHiddevState) {
            isHandleReady = false;
            if (hiddev != null) {
                hiddev.close();
                hiddev = null;
            }
            // Unread bytes are dropped, so a later open() never returns data from an earlier
            // session.
            localReadBuffer = new byte[0];
            hiddevState = PortState.CLOSED;
        }
    }

    @Override
	public int read(byte[] buffer, int timeout) throws JposException
    {
        int ret;

        synchronized (syncHiddevState) {
            if (hiddevState == PortState.CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED, "device is closed");

            if (buffer == null || buffer.length == 0) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "illegal argument for read buffer");
            }

            // A new report is fetched only after the previous one has been fully consumed.
            if (localReadBuffer.length == 0) {
                // For example, with inLength 64 on Windows the array holds 65 bytes, including the
                // report id.
                byte[] b = new byte[inLength + offset];

                if (!isHandleReady) {
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "device is offline");
                }

                // The timeout is raised to at least 10, so a timeout of 0 becomes 10.
                ret = hiddev.read(b, (timeout > 10)?timeout:10);
                // -1 ends the call with 0 bytes and leaves the state IDLE, with no exception.
                if (ret == -1) {
                    hiddevState = PortState.IDLE;
                    return 0;
                } else if (ret == -10) {
                    hiddevState = PortState.DISCONNECTED;
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "device not connected");
                } else if (ret < 0) {
                    hiddevState = PortState.ERROR;
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "cannot read from device (error=" + ret + ")");
                } else {
                    hiddevState = PortState.IDLE;
                }

                // A result of 0 leaves localReadBuffer empty, so the check below returns 0.
                if(ret > 0){
                    localReadBuffer = new byte[ret];
                    System.arraycopy(b, 0, localReadBuffer, 0, localReadBuffer.length);
                }
            }

            if (localReadBuffer.length == 0) {
                return 0;
            }

            // Copies min(buffer.length, localReadBuffer.length) bytes; with 65 buffered and a
            // 16-byte buffer it returns 16 and keeps 49.
            for (ret = 0; (ret < buffer.length) && (ret < localReadBuffer.length); ret++) {
                buffer[ret] = localReadBuffer[ret];
            }

            byte[] newLocalBuffer = new byte[localReadBuffer.length - ret];
            System.arraycopy(localReadBuffer, ret, newLocalBuffer, 0, newLocalBuffer.length);
            localReadBuffer = newLocalBuffer;

            return ret;
        }
    }

    @Override
	public void write (byte[] buffer, int timeout) throws JposException
    {
        int ret;

        // The lock is released after this check, so the padding below runs unlocked.
        synchronized (syncHiddevState) {
            if (hiddevState == PortState.CLOSED){
                throw new JposException(JposConst.JPOS_E_CLOSED, "device is closed");
            }
        }

        // A command may fill the whole report, for example up to 65 bytes when outLength is 64 on
        // Windows.
        if(buffer.length > (outLength + offset))
            throw new JposException(JposConst.JPOS_E_FAILURE, "send command failed (command too large)");

        // Bytes past the command stay zero, padding it to a full report.
        byte[] b = new byte[outLength + offset];
        System.arraycopy(buffer, 0, b, 0, buffer.length);

        synchronized (syncHiddevState) {
            // Checked again under the lock because close() may have run since the first check.
            if(!isHandleReady)
                throw new JposException(JposConst.JPOS_E_OFFLINE, "device is offline");

            // -10 sets DISCONNECTED and any other negative sets ERROR; a non-negative result
            // leaves the state unchanged.
            ret = hiddev.write(b, timeout);
            if (ret == -10) {
                hiddevState = PortState.DISCONNECTED;
                throw new JposException(JposConst.JPOS_E_OFFLINE, "device disconnected");
            }else if(ret < 0){
                hiddevState = PortState.ERROR;
                throw new JposException(JposConst.JPOS_E_FAILURE, "send data failed, write returns "+ret);
            }
        }
    }

    @Override
	public int getState()
    {
        synchronized (syncHiddevState) {
            return hiddevState;
        }
    }

    @Override
	public String getDescription()
    {
        // Only usable after a successful open(), because it calls hiddev directly and takes no
        // lock.
        return "IOAdapterHIDUSB connected at "+hiddev.getManufacturerName()+" "+hiddev.getProductName()+" with vpid="+hiddev.getVendorProductId();
    }

}
