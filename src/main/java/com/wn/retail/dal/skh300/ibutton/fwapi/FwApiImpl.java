package com.wn.retail.dal.skh300.ibutton.fwapi;

import com.wn.retail.dal.logging.ALoggingAdapter;
import com.wn.retail.dal.skh300.ibutton.config.Configuration;
import com.wn.retail.dal.skh300.ibutton.message.Command;
import com.wn.retail.dal.skh300.ibutton.message.Response;
import com.wn.retail.jpos113.WNCommonDevice;
import com.wn.retail.jpos113base.utils.ByteArrayConverter;
import com.wn.retail.jpos113base.utils.StringHelper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.JposException;

/**
 * Implementation of the iButton firmware API.
 */
public final class FwApiImpl implements IFwApi {

	/** Interface to the logging mechanism - used for RAS purposes */
	private ALoggingAdapter log = null;

	/** Device proxy interface that is used for communication */
	private DeviceProxy device = null;

	/** flag indicating if driver is in debug mode */
	private static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.ds.Keylock");

	/** indicates if the communication channel is currently (= now) occupied or not */
	private static volatile boolean isBusy = false;

	/** Amount of trials for reconnecting */
	private static final int RECONNECTION_ATTEMPTS = 2;

	/********** Constants used for communication tasks: */

	/**
	 * Class that holds the command objects - only needed because we need to have
	 * kind of "pointers" in some cases.
	 */
	private static class CommandSet {

		private String mnemonic;
		private HashMap map = new HashMap();

		/** constructor */
		private CommandSet(final String mnemonic, final byte[] data) {
			this.mnemonic = mnemonic;
			try {
				// If the Command cannot be built, the error is only printed and the map stays
				// empty, so getCommand() returns null.
				map.put(mnemonic, new Command(mnemonic, data));
			} catch (JposException de) {
				System.err.println("Internal error when creating a new Command object: " + de.getMessage());
				de.printStackTrace();
			}
		}

		public Command getCommand() {
			return (Command) map.get(mnemonic);
		}
	}

	/** Get Software and Hardware Version */
	CommandSet CMD_GET_VERSION = new CommandSet(
			"Get hardware and software version",
			new byte[]{0x05, 0x02, 0x01, 0x00, 0x00, 0x03});
	/** Read iButton serial number */
	CommandSet CMD_IBT_READ_SN = new CommandSet(
			"Read iButton serial number",
			new byte[]{0x05, 0x02, 0x16, 0x00, 0x00, 0x14});

	/** Polling interval in milliseconds */
	private int pollingInterval;

	/** This byte array represents no key available */
	protected byte[] NO_KEY;

	/** Flag indicating if complete key or only real key data shall be delivered */
	private boolean showCompleteKey;

	/** Thread to communicate with the device */
	private StatusCollectorThread statusCollectorThread = null;

	/** listener list that receives status change information */
	private List listenerList = new CopyOnWriteArrayList();

	/**
	 * Open count. The connection and polling thread start on the first open() and stop on the
	 * close() that matches it.
	 */
	private int openRef = 0;

	/**
	 *
	 * @param config
	 */
	public FwApiImpl(final Configuration config) {
		log = ALoggingAdapter.getInstance(config.getLoggingAdapterName(), config.getConfiguration());
		device = DeviceProxy.getInstance(config, log);

		pollingInterval = config.getIntegerValue(Configuration.PROP_POLLING_INTERVAL, 2000);
		showCompleteKey = config.getBooleanValue(Configuration.PROP_SHOW_COMPLETE_KEY, false);

		// NO_KEY is returned when no key data arrives, so its length follows the showCompleteKey
		// setting.
		if (showCompleteKey)
			NO_KEY = new byte[8];
		else
			NO_KEY = new byte[6];
	}

	/*****************************************************************************************************************/
	/* interface implementation */
	/*****************************************************************************************************************/

	@Override
	public boolean isBusy() {
		// True only while internalDoRequestData runs. The polling thread waits on it before each
		// read.
		return isBusy;
	}

	@Override
	public int getMajorRevision() {
		return getApplicationRevision(2);
	}

	@Override
	public int getMinorRevision() {
		return getApplicationRevision(3);
	}

	/** @return the data byte at index of the answer to the version command, or 0 when the reader cannot be asked */
	private int getApplicationRevision(final int index) {
		try {
			return internalDoRequestData(CMD_GET_VERSION.getCommand()).getData()[index] & 0xFF;
		} catch (JposException je) {
			return 0;
		}
	}

	@Override
	public int getIOState() {
		return device.getState();
	}

	@Override
	public void open() throws JposException {
		if (openRef == 0) {
			device.startConnection();

			statusCollectorThread = new StatusCollectorThread();
			statusCollectorThread.start();
		}
		openRef++;
	}

	@Override
	public void close() {
		// Only the last close() stops polling. join() can wait up to one pollingInterval, because
		// the thread checks shouldFinish only between sleeps. The interrupt flag is restored if
		// the wait is interrupted.
		if (openRef == 1) {
			if (statusCollectorThread != null) {
				statusCollectorThread.shouldFinish = true;
				try {
					statusCollectorThread.join(); // Wait for it.
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// Stopped after the thread has ended, so no poll runs against a closing connection.
			device.stopConnection();
		}
		openRef--;
	}

	@Override
	public String getConnectionDescription() {
		return device.getConnectionDescription();
	}

	@Override
	public void addEventListener(final IFwApi.IiButtonEventListener l) throws JposException {
		if (l == null) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "addEventListener(): listener cannot be null!");
		}
		// A listener added twice is notified only once.
		if (!listenerList.contains(l)) {
			listenerList.add(l);
		}
	}

	@Override
	public void removeEventListener(final IFwApi.IiButtonEventListener l) {
		if (listenerList.contains(l)) {
			listenerList.remove(l);
		}
	}

	@Override
	public String doGetVersion() throws JposException {
		Response rsp = internalDoRequestData(CMD_GET_VERSION.getCommand());
		if (rsp == null) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Error while trying to retrieve the hardware and software version: received null as an answer!");
		}
		byte[] responseData = rsp.getData();

		// Needs at least four data bytes. Example: data 0x01, 0x0A, 0x02, 0x05 gives
		// "01.0a;02.05".
		String hardwareVersion = getHexValueString(responseData[0]) + "." + getHexValueString(responseData[1]);
		String softwareVersion = getHexValueString(responseData[2]) + "." + getHexValueString(responseData[3]);

		return hardwareVersion + ";" + softwareVersion;
	}

	@Override
	public byte[] doReadKeyValue() throws JposException {

		Response rsp = internalDoRequestData(CMD_IBT_READ_SN.getCommand());
		if (rsp == null) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Error while trying to read serial number: received null as an answer!");
		}
		byte[] result = convertToKeyData(rsp.getData());
		if (result == null)
			return NO_KEY;
		else
			return result;
	}

	/*****************************************************************************************************************/
	/*
	* communication to device
	*/
	/*****************************************************************************************************************/

	/**
	 * Execute command on device (just for read action).
	 *
	 * @param command which should be executed
	 * @throws jpos.JposException if the device does not answer or the communication fails
	 * @return answer of the device
	 */
	private synchronized Response internalDoRequestData(final Command command) throws JposException {
		// Synchronized so requests on one instance never overlap on the port. isBusy is cleared in
		// finally, so a failed request does not block polling.
		isBusy = true;
		try {
			device.sendCommand(command, 1000, 3000);

			// try to get the answer of the device for this command ...
			Response rsp = command.getResponse();
			if (rsp == null) {
				throw new JposException(JposConst.JPOS_E_OFFLINE, "response missing for command '" + command.getMnemonic() + "'... probably offline?");
			} else {
				debug_and_log("\r\nFwApi.internalDoRequestData(..): Response to command '" + command.getMnemonic() + "': " + rsp.toString());
			}
			// ... and return ...
			return command.getResponse();

		} catch (JposException de) {
			throw de;
		} finally {
			isBusy = false;
		}
	}

	/**
	 * Log and print out when in debug mode.
	 *
	 * @param msg
	 */
	private void debug_and_log(final String msg) {
		if (log.isLogEnabledForSource(5)) {
			log.log(5, msg);
		}
		if (debug) {
			System.out.println(msg);
		}
	}

	/** Converts the response data to the key data; without the complete key the first two and last two bytes are cut off. */
	private byte[] convertToKeyData(final byte[] data) {
		if (data == null)
			return null;

		String hexStringKey;
		if (showCompleteKey) {
			hexStringKey = ByteArrayConverter.byteArrayToTextString(data, 0, data.length, false);
		} else {
			// Drops two bytes at each end. For example, 10 response bytes give a 6-byte key.
			hexStringKey = ByteArrayConverter.byteArrayToTextString(data, 2, data.length - 4, false);
		}

		return StringHelper.hexStringtoByteArray(hexStringKey);
	}

    private String getHexValueString(final byte value) {
        // The mask stops a negative byte from sign-extending, so 0xF0 gives "f0" and not
        // "fffffff0". A single digit is padded, so 0x05 gives "05".
        String result = Integer.toHexString(0x000000FF & value);

        return (result.length() == 1) ? ("0" + result) : result;
    }

	/**
	 * Polls the key every pollingInterval and tells listeners about key and power-state changes.
	 * Listener callbacks run on this thread.
	 */
	private class StatusCollectorThread extends Thread {

		private volatile boolean shouldFinish = false;

		@Override
		public void run() {

			byte[] keyNumber = null;
			byte[] previousKey = null;
			// -1 matches no JavaPOS power state, so the first successful read always reports
			// JPOS_PS_ONLINE.
			int previousPowerState = -1;
			int reconnectionAttempt = RECONNECTION_ATTEMPTS;

			while (!shouldFinish) {
				try {
					if (!shouldFinish) {
						// wait as long as FwApi is busy...
						while (isBusy()) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							// finish was requested while waiting
							if (shouldFinish) {
								break;
							}
						}

						keyNumber = doReadKeyValue();

						// if there is a change, inform listener
						if (WNCommonDevice.Util.arrayIsDifferent(previousKey, keyNumber)) {
							previousKey = WNCommonDevice.Util.getArrayCopyOf(keyNumber);
							for (Object listener : listenerList) {
								((IFwApi.IiButtonEventListener) listener).keyChanged(keyNumber);
							}
						}

						// reset reconnection attempt
						reconnectionAttempt = RECONNECTION_ATTEMPTS;

						//set power state
						if (previousPowerState != JposConst.JPOS_PS_ONLINE) {
							for (Object listener : listenerList) {
								((IFwApi.IiButtonEventListener) listener).powerStateChanged(JposConst.JPOS_PS_ONLINE);
							}
							previousPowerState = JposConst.JPOS_PS_ONLINE;
						}

						if (shouldFinish) {
							return;
						}

						//wait for polling interval to happen
						synchronized (this) {
							try {
								sleep(pollingInterval);
							} catch (InterruptedException e) {
								// do nothing
								Thread.currentThread().interrupt();
							}
						}
					}

				} catch (JposException je) {
					// With RECONNECTION_ATTEMPTS at 2, the first two offline or closed failures in
					// a row only reconnect. The third also reports JPOS_PS_OFF_OFFLINE, once. A
					// successful read resets the count and reports ONLINE again.
					if (je.getErrorCode() == JposConst.JPOS_E_OFFLINE || je.getErrorCode() == JposConst.JPOS_E_CLOSED) {
						// set power state
						if (reconnectionAttempt == 0) { // no more reconnection attempts
							if (previousPowerState != JposConst.JPOS_PS_OFF_OFFLINE) {
								for (Object listener : listenerList) {
									((IFwApi.IiButtonEventListener) listener).powerStateChanged(JposConst.JPOS_PS_OFF_OFFLINE);
								}
								previousPowerState = JposConst.JPOS_PS_OFF_OFFLINE;
							}
						}
						reconnectionAttempt--;
						doReconnectionAttempt();
					}
					if (log.isLogEnabledForSource(2)) {
						log.log(2, "StatusCollector Exception: " + je.getMessage(), je);
					}
					// we are offline or not ready - slow down the cycle a little bit (500 ms)
					try {
						// Short pause before the next try, so an offline device is not polled at
						// full speed.
						sleep(500);
					} catch (InterruptedException e) {
						// do nothing
						Thread.currentThread().interrupt();
					}
				} catch (Exception ee) {
					// Other exceptions are only logged. There is no reconnection and no
					// power-state change.
					if (log.isLogEnabledForSource(1)) {
						log.log(1, "StatusCollector Exception: " + ee.getMessage(), ee);
					}
					// we are offline or not ready - slow down the cycle a little bit (500 ms)
					try {
						sleep(500);
					} catch (InterruptedException e) {
						// do nothing
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		/**
		 * Stop then start gives a fresh open. A failed start is only logged, and the next failed
		 * poll tries again.
		 */
		private void doReconnectionAttempt() {
			device.stopConnection();
			try {
				device.startConnection();
			} catch (JposException je) {
				log.log(1, "StatusCollector Exception: could not reconnect to the device: " + je.getMessage(), je);
			}
		}
	}
}
