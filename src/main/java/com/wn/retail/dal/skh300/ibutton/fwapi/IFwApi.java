package com.wn.retail.dal.skh300.ibutton.fwapi;

import java.util.EventListener;

import jpos.JposException;

/**
 * Firmware-level access to an iButton reader. In FwApiImpl, open() and close() are counted: the
 * first open() connects and starts polling, and the matching last close() stops it, so each open()
 * needs one close(). keyChanged and powerStateChanged are called on the polling thread, not the
 * caller's. doGetVersion() returns two hex pairs for hardware and software version, such as
 * "01.0a;02.05".
 */
public interface IFwApi {

        /**
         * Return if the FwApi is currently occupied with a device request.
         * @return <code>true</code> while a request is running, else <code>false</code>
         */
        public boolean isBusy();

        /**
         * @return the Major revision of the application
         */
        public int getMajorRevision();

        /**
         * @return the Minor revision of the application
         */
        public int getMinorRevision();

        /**
         * @return the status of the IO connection
         */
        public int getIOState();

        /**
         * Establish connection to all necessary communication parts
         * and try to get the reader ready for the current service session.
         * This method has to be called before the first write operation occurs.
         * @throws JposException
         */
        public void open() throws JposException;

        /**
         * Close connection to all necessary communication parts.
         * @throws JposException
         */
        public void close() throws JposException;

        /**
         * @return a simple string representation of the current IO connection
         */
        public String getConnectionDescription();

        /**
         * Register (subscribe) a listener to the events of this FwApi object.
         *
         * @param l listener to the events
         * @throws JposException if the listener is null
         */
        public void addEventListener(final IiButtonEventListener l) throws JposException;

        /**
         * Removes an already registered (subscribed) event listener from the list.
         * @param l listener
         */
        public void removeEventListener(final IiButtonEventListener l);

        /**
         * @return A string holding the hardware and software version, separated by ';'
         * @throws JposException
         */
        public String doGetVersion() throws JposException;

        /**
         * @return the key value read from the device
         * @throws JposException
         */
        public byte[] doReadKeyValue() throws JposException;

	/**
	 * Supports Registering listener at the FWAPI layer for receiving callbacks
	 * on power state and key changes.
	 */
	public interface IiButtonEventListener extends EventListener {

		/**
		 * Called on power state event of the device.
		 *
		 * @param data value of state
		 */
		public abstract void powerStateChanged(int data);

		/**
		 * Called on key state event of the sensor.
		 *
		 * @param keyData key identifier as an array of bytes
		 */
		public abstract void keyChanged(byte[] keyData);

	}

}
