package com.wn.retail.jpos113.keylock;

import com.wn.logger.annotation.WithLogWrapper;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.List;

import jpos.JposException;

/**
 * Interface definition of device dependent part of the {@link WNKeylock}.
 * It is restricted to device specific methods.
 */
@WithLogWrapper
interface IWNKeylockDeviceAdapter {
	/**
	 * Handle open device.
	 * @param logicalName the logical device name
	 * @param deviceConfiguration the service configuration
	 * @throws JposException ...
	 */
	public abstract void openDeviceSpecific( String logicalName, OSServiceConfiguration deviceConfiguration ) throws JposException;

    /**
     * Set the reference to the top level JposBase implementation.
     * 
     * @param backRef the back reference.
     */
	public abstract void setWNKeylockBackReference( WNKeylock.BackReference backRef );

    /**
     * Handle close device.
     * @throws JposException ...
     */
	public abstract void closeDeviceSpecific() throws JposException;

    /**
     * Handle enable device.
     * @param powerNotify whether power notification is enabled
     * @throws JposException ...
     */
	public abstract void enableDeviceSpecific( boolean powerNotify ) throws JposException;

    /**
     * Handle disable device.
     * @throws JposException ...
     */
	public abstract void disableDeviceSpecific() throws JposException;

    /**
     * Returns the count of keylock positions supported by the underlying hardware.
     * @return Returns the count of keylock positions.
     */
	public abstract int getPositionCount();

    /**
     * Returns the optional features supported of the power reporting.
     * @return Returns {@link JposConst#JPOS_PR_STANDARD}, {@link JposConst#JPOS_PR_ADVANCED} or {@link JposConst#JPOS_PR_NONE}
     */
	public abstract int getCapPowerReporting();

    /**
     * Returns the description of the underlying device.
     * @return Description the the actual device.
     */
	public abstract String getPhysicalDeviceDescription();

    /**
     * Returns the name of the underlying device.
     * @return Name the the actual device.
     */
	public abstract String getPhysicalDeviceName();

    /**
     * Handle check health internal method.
     * @return string as defined in Jpos 1.13 specification
     * @throws JposException ...
     */
    public abstract String checkHealthInternal() throws JposException;

    /**
     * Handle check health external method.
     * @return string as defined in Jpos 1.13 specification
     * @throws JposException ...
     */
    public abstract String checkHealthExternal() throws JposException;
    
    /**
     * Handle check health interactive method.
     * @return string as defined in Jpos 1.13 specification
     * @throws JposException ...
     */
    public abstract String checkHealthInteractive() throws JposException;

    /**
     * Returns device specific public direct I/O calls.
     * @return device specific public direct I/O calls
     */
    public abstract List<DirectIOCommandDescriptor> getAllPublicDirectIOCalls();
    
    /**
     * Handle all direct I/O calls specific to a device.
     * 
     * @param command the command to execute
     * @param data additional input data - output data, depending on the device implementation/command!
     * @param obj additional input object
     * @throws JposException if error occurs while executing one of the implemented JavaPOS commands.
     */    
    public abstract void directIO(int command, int[] data, Object obj ) throws JposException;

    /**
     * Returns whether device is an electronic (non mechanical) Keylock.
     * 
     * @return true or false
     */    
    public abstract boolean isElectronicKeylock();

}
