package com.wn.retail.jpos113.keylock;

import com.wn.log.WNLogger;
import com.wn.retail.jpos.DirectIOCommandDescriptor;
import com.wn.retail.jpos113.IBaseService;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.WNCommonDevice;
import com.wn.retail.jpos113base.utils.ByteArrayConverter;
import com.wn.retail.jpos113base.utils.StringHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.KeylockConst;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.KeylockService113;

/**
 * Generic keylock service. The only interface to the physical device is the {@link IWNKeylockDeviceAdapter} interface. At runtime a feature
 * specific instance of this adapter has to be registered.
 */
public final class WNKeylock extends WNCommonDevice implements KeylockService113, IBaseService
{
  /** for revision detection */
  public static final String SVN_REVISION = "$Revision: 12368 $";
  /** for revision detection */
  public static final String SVN_DATE = "$LastChangedDate:: 2013-08-02 11:42:28#$";
  /**
   * This object must never be touched directly. All accesses to devices use one of the abstractions defined below. This has the advantage that all device accesses are trace-able.
   */
  private final IWNKeylockDeviceAdapter device;

  // Instance of concrete implementations for super class abstract members

  private final IOutputDevice outputDeviceAbstraction = new NonFunctionalOutputDevice();
  private final IInputDevice inputDeviceAbstraction = new NonFunctionalInputDevice();
  private final IFirmware firmwareAbstraction = new NonFunctionalFirmwareDevice();
  private final IStatistics statisticsAbstraction = new NonFunctionalStatisticsDevice();
  private final ICommon commonKeylockAbstraction = new CommonKeylockAbstraction();


  /**
   * Optional parameter for the jpos.xml file. keepElectronicKeyValueCurrent defines if the property getElectronicKeyValue() keeps the last value or follows the current value.
   */
  private static String CONFIGKEY_KEEP_ELECTRONIC_KEYVALUE_CURRENT = "keepElectronicKeyValueCurrent";

  /**
   * Optional parameter for the jpos.xml file. keepElectronicKeyValueCurrent defines if the property getElectronicKeyValue() keeps the last value or follows the current value.
   */
  private boolean keepElectronicKeyValueCurrent = false;

  /**
   * Optional parameter for the jpos.xml file. Selects the data format of the DirectIO event sent on a changed electronic key value.
   */
  private static String CONFIGKEY_UDM_COMPATIBLE = "udmCompatible";

  /**
   * Optional parameter for the jpos.xml file. If true, the DirectIO event sent on a changed electronic key value carries the key as comma-separated string, otherwise as int array.
   */
  private boolean udmCompatible = false;

  /**
   * Value of {@link #getKeyPosition()}.
   */
  private int keyPosition = 0;

  /**
   * Value of {@link #getElectronicKeyValue()}.
   */
  private byte[] electronicKeyValue = new byte[0];

  /**
   * Flag that is set to true if an external key change was issued. This is used by {@link #waitForKeylockChange(int, int)}.
   */
  private boolean keyHasChanged = false;

  /**
   * Synchronization object for {@link #waitForKeylockChange(int, int)}.
   */
  private final Object syncWaitForKeyChange = new Object();


  /**
   * Creates a WNKeylock instance with a physical device feature adapter (extending {@link IWNKeylockDeviceAdapter} and a Logger instance.
   * 
   * @param device - an instance of a feature adapter with simple and specialised behavior
   * @param logger - a logger that is individually named for this instance
   */
  public WNKeylock(IWNKeylockDeviceAdapter device, final WNLogger logger)
  {
    super(logger);
    this.device = device;
    // Back-reference to WNKeylock so that hidden methods of WNKeylock can be accessed by the device adapter
    device.setWNKeylockBackReference(new BackReference());
  }

  @Override
  protected final ICommon getCommon()
  {
    return commonKeylockAbstraction;
  }

  @Override
  protected final IOutputDevice getOutputDevice()
  {
    return outputDeviceAbstraction;
  }

  @Override
  protected final IInputDevice getInputDevice()
  {
    return inputDeviceAbstraction;
  }

  @Override
  protected IFirmware getFirmware()
  {
    return firmwareAbstraction;
  }

  @Override
  protected IStatistics getStatistics()
  {
    return statisticsAbstraction;
  }

  /**
   * This back reference is used to access non-public methods defined at WNKeylock, also is used for logging.
   */
  protected class BackReference
  {
    /**
     * Provide the device adapter with the WNLogger initially assigned to this instance of WNKeylock.
     */
    public WNLogger logger()
    {
      return WNKeylock.super.getLogger();
    }

    /**
     * Check if the device is opened.
     * 
     * @throws JposException with error code={@link JposConst#JPOS_E_CLOSED}<br>
     *           if the device is closed.
     */
    public void checkIsOpen() throws JposException
    {
      WNKeylock.this.checkIsOpen();
    }

    /**
     * Check if the device is claimed.
     * 
     * @throws JposException with error code={@link JposConst#JPOS_E_NOTCLAIMED}<br>
     *           if the device is not claimed.
     */
    public void checkIsClaimed() throws JposException
    {
      WNKeylock.this.checkIsClaimed();
    }

    /**
     * Check if the device is enabled.
     * 
     * @throws JposException with error code={@link JposConst#JPOS_E_DISABLED}<br>
     *           if the device is disabled.
     */
    public void checkIsEnabled() throws JposException
    {
      WNKeylock.this.checkIsEnabled();
    }

    /**
     * Log a message about calls made to the WNKeylock instance by the user application. This trace is done with debug level.
     * 
     * @param message
     */
    public void trace_User_Method(String message)
    {
      WNKeylock.super.getLogger().debug(message);
    }

    /**
     * Log a message about events delivered to the user application. This trace is done with debug level.
     * 
     * @param message
     */
    public void trace_User_Event(String message)
    {
      WNKeylock.super.getLogger().debug(message);
    }

    /**
     * Log an exception happened during method execution of the WNKeylock instance with error level.
     * 
     * @param message
     */
    public void trace_User_Exception(final String message)
    {
      WNKeylock.super.getLogger().error(message);
    }

    /**
     * Log an exception happened during method execution of the WNKeylock instance with error level.
     * 
     * @param message
     * @param ex - the exception happened
     */
    public void trace_User_Exception(final String message, final Exception ex)
    {
      // Delegates to the outer private overload, which adds the error codes and the stack trace.
      WNKeylock.this.trace_User_Exception(message, ex);
    }

    /**
     * Creates a status update event and adds it into the eventQueue (if the device is free for events). Typically used by the device adapter for statusUpdateEvents.
     * 
     * @param status - Data portion of the statusUpdateEvent
     */
    public final void addStatusUpdateEvent(int status)
    {
      // Goes through the same queue method as internally produced status updates. The calls are
      // traced with debug level on both sides.
      trace_User_Event("addStatusUpdateEvent(" + status + ") called");
      WNKeylock.this.addStatusUpdateEventToQueue(status);
      trace_User_Event("addStatusUpdateEvent(" + status + ") returns");
    }


    /**
     * This method is intended to be called by the {@link IWNKeylockDeviceAdapter} if the electronic key value returns another value than before.
     * 
     * @param value - supposed to be the electronic key value
     */
    public final void electronicKeyValueChanged(byte[] value)
    {
      // The hex conversion is done twice, once for each trace line.
      trace_User_Event("electronicKeyValueChanged(" + ByteArrayConverter.byteArrayToHexString(value) + ") called");
      WNKeylock.this.handleChangedElectronicKeyValue(value);
      trace_User_Event("electronicKeyValueChanged(" + ByteArrayConverter.byteArrayToHexString(value) + ") returns");
    }

    /**
     * Stores the new key position and queues the corresponding status update event.
     * 
     * @param keyPosition The new KeyPosition
     */
    public final void keyPositionChanged(int keyPosition)
    {
      trace_User_Event("keyPositionChanged(" + keyPosition + ") called");
      WNKeylock.this.standardKeyPositionChanged(keyPosition);
      trace_User_Event("keyPositionChanged(" + keyPosition + ") returns");
    }
  }

  /**
   * Implementation abstraction: methods unique at class level within WNKeylock (instances or property pairs).
   * 
   */
  private class CommonKeylockAbstraction implements ICommon
  {

    @Override
    public int getCapPowerReporting()
    {
      final int prop = device.getCapPowerReporting();
      getLogger().debug("getCapPowerReporting() returns %d", prop);
      return prop;
    }

    @Override
    public void setDeviceEnabledTrue(boolean powerNotifyEnabled) throws JposException
    {
      getLogger().debug("setDeviceEnabledTrue(%b) called", powerNotifyEnabled);
      try
      {
        device.enableDeviceSpecific(powerNotifyEnabled);
      } catch (JposException je)
      {
        trace_User_Exception("setDeviceEnabledTrue() failed", je);
        throw je;
      }
      getLogger().debug("setDeviceEnabledTrue(%b) returns", powerNotifyEnabled);
    }

    @Override
    public void setDeviceEnabledFalse() throws JposException
    {
      getLogger().debug("setDeviceEnabledFalse() called");
      try
      {
        device.disableDeviceSpecific();
      } catch (JposException je)
      {
        trace_User_Exception("setDeviceEnabledFalse() failed", je);
        throw je;
      }
      getLogger().debug("setDeviceEnabledFalse() returns");
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException
    {
      final String name = device.getPhysicalDeviceDescription();
      getLogger().debug("getPhysicalDeviceDescription() returns %s", name);
      return name;
    }

    @Override
    public String getPhysicalDeviceName() throws JposException
    {
      final String name = device.getPhysicalDeviceName();
      getLogger().debug("getPhysicalDeviceName() returns %s", name);
      return name;
    }

    @Override
    public void open(String logicalDeviceName, OSServiceConfiguration oSServiceConfiguration) throws JposException
    {
      // oSServiceConfiguration is dereferenced here for logging, so null fails before any option
      // is read.
      getLogger().debug("open(%s, ..) called with following configuration %s", logicalDeviceName, oSServiceConfiguration.getJposEntry().toString());
      try
      {
        // Handle custom properties
        keepElectronicKeyValueCurrent = oSServiceConfiguration.getOptionalValue(CONFIGKEY_KEEP_ELECTRONIC_KEYVALUE_CURRENT, false);
        udmCompatible = oSServiceConfiguration.getOptionalValue(CONFIGKEY_UDM_COMPATIBLE, false);
        getLogger().debug("open(%s, ...) configuration parameters are: keepElectronicKeyValueCurrent=%b, udmCompatible=%b",//
                          logicalDeviceName, keepElectronicKeyValueCurrent, udmCompatible);

        device.openDeviceSpecific(logicalDeviceName, oSServiceConfiguration);

      } catch (JposException je)
      {
        trace_User_Exception(String.format("open(%s, ..) failed", logicalDeviceName), je);
        throw je;
      }
      getLogger().debug("open(%s, ...) returns", logicalDeviceName);
    }

    @Override
    public void close() throws JposException
    {
      getLogger().debug("close() called");
      try
      {
        // The options are reset only if closeDeviceSpecific succeeds. If it throws, they keep
        // their values.
        device.closeDeviceSpecific();
        // Reset configuration parameters
        keepElectronicKeyValueCurrent = false;
        udmCompatible = false;

      } catch (JposException je)
      {
        trace_User_Exception("close() failed", je);
        throw je;
      }
      getLogger().debug("close() returns");
    }

    @Override
    public void claim(int timeout) throws JposException
    {
      getLogger().debug("claim(%d) called", timeout);
      try
      {
        // The service cannot be claimed, so claim always fails with E_ILLEGAL. The failure is
        // logged before it is rethrown.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "claim: not for exclusive access");
      } catch (JposException je)
      {
        trace_User_Exception(String.format("claim(%d) failed", timeout), je);
        throw je;
      }
    }

    @Override
    public void release() throws JposException
    {
      getLogger().debug("release() called");
      try
      {
        // Same as claim: release always fails with E_ILLEGAL.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "release: not for exclusive access");
      } catch (JposException je)
      {
        trace_User_Exception("release() failed", je);
        throw je;
      }
    }

    @Override
    public String checkHealthInternal() throws JposException
    {
      try
      {
        final String result = device.checkHealthInternal();
        getLogger().debug("checkHealthInternal() returns %s", result);
        return result;
      } catch (JposException je)
      {
        trace_User_Exception("checkHealthInternal() failed", je);
        throw je;
      }
    }

    @Override
    public String checkHealthExternal() throws JposException
    {
      try
      {
        final String result = device.checkHealthExternal();
        getLogger().debug("checkHealthExternal() returns %s", result);
        return result;
      } catch (JposException je)
      {
        trace_User_Exception("checkHealthExternal() failed", je);
        throw je;
      }
    }

    @Override
    public String checkHealthInteractive() throws JposException
    {
      try
      {
        final String result = device.checkHealthInteractive();
        getLogger().debug("checkHealthInteractive() returns %s", result);
        return result;
      } catch (JposException je)
      {
        trace_User_Exception("checkHealthInteractive() failed", je);
        throw je;
      }
    }

    @Override
    public List<DirectIOCommandDescriptor> directIO999()
    {
      // The adapter's list is returned as it is, and this call is not logged.
      return device.getAllPublicDirectIOCalls();
    }

    @Override
    public void directIO(int command, int[] data, Object object) throws JposException
    {
      getLogger().debug("directIO(%d, %s, ..) called", command, StringHelper.getCommaSeparatedStringFromIntArray(data));
      try
      {
        // Pass call to device adapter implementation
        device.directIO(command, data, object);
      } catch (JposException je)
      {
        trace_User_Exception(String.format("directIO(%d, .., ..) failed", command), je);
        throw je;
      }
      getLogger().debug("directIO(%d, .., ..) returns", command);
    }

    @Override
    public void postEventDelivery(DirectIOEvent arg0, Object arg1)
    {
    }

    @Override
    public void postEventDelivery(StatusUpdateEvent arg0, Object arg1)
    {
    }

    @Override
    public void preEventDelivery(DirectIOEvent arg0, Object arg1)
    {
    }

    @Override
    public void preEventDelivery(StatusUpdateEvent statusUpdateEvent, Object additionalEventData)
    {
      // Take over the key value delivered with the event unless the property is already kept current
      if (!keepElectronicKeyValueCurrent && statusUpdateEvent.getStatus() == KeylockConst.LOCK_KP_ANY)
      {
        // Only status 0 (LOCK_KP_ANY) events come from electronic key changes, because position
        // events carry positions from 1 up. With keepElectronicKeyValueCurrent=false the property
        // therefore changes only when that event reaches the application. Their additional data is
        // the byte array passed to handleChangedElectronicKeyValue.
        if (additionalEventData != null)
        {
          // The array reference from the event is stored as it is, without a copy.
          electronicKeyValue = (byte[]) additionalEventData;
          getLogger().debug("preEventDelivery(StatusUpdateEvent,..): updated electronicKeyValue property");
        } else
        {
          getLogger().error("preEventDelivery(StatusUpdateEvent,..): internal error! additionalData is null so the electronicKeyValue could not be updated!");
        }
      }
    }

  }


  @Override
  public void deleteInstance() throws JposException
  {
  }


  /**
   * This method is intended to be called by the {@link IWNKeylockDeviceAdapter} if another key position was detected.
   * 
   * @param keyPosition - the new key position
   */
  public final void standardKeyPositionChanged(int keyPosition)
  {
    // Value returned by getKeyPosition()
    this.keyPosition = keyPosition;

    // Status update event carrying the new key position
    super.addStatusUpdateEventToQueue(keyPosition);

    // Wake up waitForKeylockChange(int, int)
    synchronized (syncWaitForKeyChange)
    {
      // The flag is set under the monitor and before notifyAll, so a waiter that wakes always sees
      // it. The position is also stored and queued before this, so a woken waiter compares against
      // the new value.
      keyHasChanged = true;
      syncWaitForKeyChange.notifyAll();
    }
  }

  /**
   * This method is intended to be called by the {@link IWNKeylockDeviceAdapter} if the electronic key value returns an new value than before.
   * 
   * @param eKey - data of electronic key
   */
  private final void handleChangedElectronicKeyValue(byte[] eKey)
  {
    // 1. Update values
    if (keepElectronicKeyValueCurrent)
    {
      // With keepElectronicKeyValueCurrent=true the property follows the device at once. Otherwise
      // it is taken over later in preEventDelivery when the status event below is delivered.
      electronicKeyValue = eKey;
    }

    // 2. StatusUpdateEvent
    super.addStatusUpdateEventToQueue(KeylockConst.LOCK_KP_ANY, eKey);

    // 3. DirectIO Event
    if (udmCompatible)
    {
      // DirectIO command 0. Data is 1 only if some byte of the key is nonzero, and 0 for null or
      // empty input. Example: key {0x12, (byte)0xFD, 0} gives data 1, and the object is "18,-3,0"
      // here or int[]{18,-3,0} in the other branch.
      super.addDirectIOEventToQueue(0, isKeyPresent(eKey) ? 1 : 0, convertKeycodeByteToCSL(eKey));
    } else
    {
      super.addDirectIOEventToQueue(0, isKeyPresent(eKey) ? 1 : 0, convertKeycodeByteToIntArray(eKey));
    }

    // 4. WaitForKeylockChange(...)
    synchronized (syncWaitForKeyChange)
    {
      keyHasChanged = true;
      syncWaitForKeyChange.notifyAll();
    }
  }

  // // PROPERTY GETTER ///////////////////////////

  @Override
  public final int getCapKeylockType() throws JposException
  {
    try
    {
      checkIsOpen();
      final int prop = (device.isElectronicKeylock()) ? (KeylockConst.LOCK_KT_ELECTRONIC) : (KeylockConst.LOCK_KT_STANDARD);
      super.getLogger().debug("getCapKeylockType() returns %d", prop);
      return prop;
    } catch (JposException je)
    {
      trace_User_Exception("getCapKeylockType() failed", je);
      throw je;
    }
  }

  @Override
  public final byte[] getElectronicKeyValue() throws JposException
  {
    try
    {
      checkIsOpen();
      checkIsEnabled();

      // A standard keylock returns null here instead of a byte array.
      byte[] prop = null;
      if (device.isElectronicKeylock())
      {
        prop = electronicKeyValue;
      }

      super.getLogger().debug("getElectronicKeyValue() returns %s", ByteArrayConverter.byteArrayToHexString(prop));
      return prop;
    } catch (JposException je)
    {
      trace_User_Exception("getElectronicKeyValue() failed", je);
      throw je;
    }
  }

  public final int getKeyPosition() throws JposException
  {
    try
    {
      checkIsOpen();
      checkIsEnabled();

      // An electronic keylock always reports position 0.
      int prop = 0;
      if (!device.isElectronicKeylock())
      {
        prop = keyPosition;
      }
      super.getLogger().debug("getKeyPosition() returns %d", prop);
      return prop;
    } catch (JposException je)
    {
      trace_User_Exception("getKeyPosition() failed", je);
      throw je;
    }
  }

  @Override
  public int getPositionCount() throws JposException
  {
    try
    {
      checkIsOpen();

      // An electronic keylock reports PositionCount 0, but isKeylockPositionValid still asks the
      // device directly.
      int prop = 0;
      if (!device.isElectronicKeylock())
      {
        prop = device.getPositionCount();
      }
      super.getLogger().debug("getPositionCount() returns %d", prop);
      return prop;
    } catch (JposException je)
    {
      trace_User_Exception("getPositionCount() failed", je);
      throw je;
    }

  }

  // // METHOD IMPLEMENTATIONS ///////////////////////////

  @Override
  public final void waitForKeylockChange(int waitKeyValue, int timeout) throws JposException
  {
    getLogger().debug("waitForKeylockChange(%d, %d) called", waitKeyValue, timeout);
    try
    {
      checkIsOpen();
      checkIsEnabled();
      // Order of checks: open, enabled, timeout, electronic keylock, then position range. An
      // electronic keylock therefore only ever reaches the range check with LOCK_KP_ANY.
      if (timeout < 0 && timeout != JposConst.JPOS_FOREVER)
      { // 5. throw E_ILLEGAL if timeout < 0 and != JPOS_FOREVER
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "waitForKeylockChange: invalid timeout value");
      }
      if ((device.isElectronicKeylock()) && (waitKeyValue != KeylockConst.LOCK_KP_ANY))
      { // 4. throw E_ILLEGAL if LOCK_KT_ELECTRONIC and waitKeyValue != LOCK_KP_ANY
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "waitForKeylockChange: invalid keyPosition value! Only LOCK_KP_ANY is allowed when CapKeylockType is LOCK_KT_ELECTRONIC.");
      }
      isKeylockPositionValid(waitKeyValue); // 3. throw E_ILLEGAL if waitKeyValue = invalid
      // getCapKeylockType checks open again and logs, and it selects the same branch as
      // device.isElectronicKeylock().
      if (getCapKeylockType() == KeylockConst.LOCK_KT_ELECTRONIC)
      { // 6. Electronic keylock: wait until a change of the electronic key is detected or time out expires
        waitForElectronicKeyValueChange(timeout);
      } else
      { // 7. Standard keylock: wait until the requested key position (or any change for LOCK_KP_ANY) is detected or time out expires
        waitForKeylockPositionChange(timeout, waitKeyValue);
      }
    } catch (JposException je)
    {
      trace_User_Exception("waitForKeylockChange(" + waitKeyValue + ", " + timeout + ") failed", je);
      throw je;
    }
    getLogger().debug("waitForKeylockChange(" + waitKeyValue + ", " + timeout + ") returns");
  }

  /** Throws E_ILLEGAL if the position is outside of 0 (LOCK_KP_ANY) .. PositionCount. */
  private void isKeylockPositionValid(int waitKeyValue) throws JposException
  {
    // The valid range is 0..PositionCount inclusive. Example: PositionCount=3 accepts 0, 1, 2 and
    // 3.
    if (waitKeyValue < 0 || waitKeyValue > device.getPositionCount())
    {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid keyPosition!");
    }
  }

  /**
   * Implements the part taking care of waitForKeylockChange assuming it is waiting on a position change on an electronic keylock.
   * 
   * @param timeout @see #waitForKeylockChange(int, int)
   * @throws JposException
   */
  private void waitForElectronicKeyValueChange(int timeout) throws JposException
  {
    synchronized (syncWaitForKeyChange)
    {
      // 1. wait for a change of the key == changes of ElectronicKeyValue
      keyHasChanged = false;
      // keyHasChanged was cleared just before this, inside the same monitor, so only changes
      // signalled after this call holds the lock count. There is a single wait and no loop. A
      // wakeup without a flagged change, or an interrupt, leads to E_TIMEOUT below.
      try
      {
        if (timeout == JposConst.JPOS_FOREVER)
        {
          syncWaitForKeyChange.wait();
        } else
        {
          // Object.wait(0) would wait with no limit, so a timeout of 0 is raised to 1 ms. Negative
          // values other than JPOS_FOREVER were already rejected by waitForKeylockChange.
          syncWaitForKeyChange.wait(timeout < 1 ? 1 : timeout);
        }
      } catch (final InterruptedException e)
      {
        // Restores the interrupt status for the caller. The flag test below then decides between
        // returning and E_TIMEOUT.
        Thread.currentThread().interrupt();
      }
      // 2. Did we wait for key change?
      if (!keyHasChanged)
      { // Key did not change until timeout
        throw new JposException(JposConst.JPOS_E_TIMEOUT, "waitForKeylockChange: timeout");
      }
    }
  }

  /**
   * Implements the part taking care of waitForKeylockChange assuming it is waiting on a position change on an mechanical keylock
   * 
   * @param tOut @see #waitForKeylockChange(int, int)
   * @param waitKeyValue @see #waitForKeylockChange(int, int)
   * @throws JposException
   */
  private void waitForKeylockPositionChange(final int tOut, final int waitKeyValue) throws JposException
  {
    int timeout = tOut;
    synchronized (syncWaitForKeyChange)
    {
      // only changes after this call count
      keyHasChanged = false;
    }
    while (true)
    {
      // length of next wait for events == timeout
      final long t0 = System.currentTimeMillis();
      // The intrinsic condition flow requires a synchronized block :(.
      synchronized (syncWaitForKeyChange)
      {
        // 1. wait for a change of the key == changes of KeyPosition, unless one came since the last round
        if (!keyHasChanged)
        {
          try
          {
            if (timeout == JposConst.JPOS_FOREVER)
            {
              syncWaitForKeyChange.wait();
            } else
            {
              // Same rule as in waitForElectronicKeyValueChange: a remaining timeout of 0 becomes a
              // 1 ms wait, because wait(0) would never time out.
              syncWaitForKeyChange.wait(timeout < 1 ? 1 : timeout);
            }
          } catch (final InterruptedException e)
          {
            Thread.currentThread().interrupt();
          }
        }

        // 2. Did we wait for key change? / Key did not change until timeout
        if (!keyHasChanged)
        {
          throw new JposException(JposConst.JPOS_E_TIMEOUT, "waitForKeylockChange: timeout");
        }
        // the change is taken; the next round waits for another one
        keyHasChanged = false;

        // 3. Is the desired key reached?
        if (waitKeyValue == KeylockConst.LOCK_KP_ANY || waitKeyValue == keyPosition)
        {
          break;
        }
      }

      // 4. -> else repeat waiting with the remaining timeout
      if (timeout != JposConst.JPOS_FOREVER)
      {
        // The time spent in this round is taken off the budget. Example: tOut=1000, the key turns
        // to an unwanted position after 300 ms, and the next wait gets 700. A budget that drops
        // below 0 ends in E_TIMEOUT. A budget of exactly 0 gets one more 1 ms wait.
        final long t1 = System.currentTimeMillis();
        final long diff = t1 - t0;
        // Compound assignment narrows the long difference back to int.
        timeout -= diff;
        if (timeout < 0)
        {
          throw new JposException(JposConst.JPOS_E_TIMEOUT, "waitForKeylockChange: timeout");
        }
      }
    }
  }

  /**
   * This returns the given bytecode array as a comma-separated String of its decimal byte values, like "12,-3,0".
   * 
   * @param byteArray The byte array to display.
   */
  private static String convertKeycodeByteToCSL(byte[] byteArray)
  {
    // Bytes are signed, so 0xFD is written as -3. Null input gives null, and an empty array gives
    // an empty string.
    if (byteArray == null)
    {
      return null;
    }
    final StringBuffer result = new StringBuffer();
    for (int i = 0; i < byteArray.length; i++)
    {
      if (i > 0)
      {
        result.append(",");
      }
      result.append(byteArray[i]);
    }
    return result.toString();
  }

  /**
   * Converts the key bytes into the int array used as data of the DirectIO event for a changed electronic key value.
   * 
   * @param byteKey The byte array to convert.
   * @return the DirectIO data
   */
  static int[] convertKeycodeByteToIntArray(byte[] byteKey)
  {
    if (byteKey == null)
    {
      return null;
    }
    // Each signed byte is widened into an int, for example (byte)0xFD becomes -3. Null input gives
    // null.
    final int result[] = new int[byteKey.length];
    for (int i = 0; i < byteKey.length; i++)
    {
      result[i] = byteKey[i];
    }
    return result;
  }

  private static boolean isKeyPresent(byte[] key)
  {
    if (key == null)
    {
      return false;
    }
    for (int i = 0; i < key.length; i++)
    {
      if (key[i] != 0)
      {
        return true;
      }
    }
    return false;
  }


  /**
   * For inner use. Log an exception happened during method execution of the WNKeylock instance with error level.
   * 
   * @param message
   */
  private void trace_User_Exception(String message, Exception e)
  {
    StringWriter w = new StringWriter();
    // The stack trace is rendered into a string, so it ends up in the same log entry as the
    // message.
    e.printStackTrace(new PrintWriter(w));
    if (e instanceof JposException)
    {
      JposException je = ((JposException) e);
      super.getLogger().error("JposException errorCode=%d, errorCodeExtended=%d, message=%s \n %s \n %s", //
                              je.getErrorCode(), je.getErrorCodeExtended(), je.getMessage(), message, w.toString());
    } else
    {
      super.getLogger().error("Exception message=%s \n %s \n %s", e.getMessage(), message, w.toString());
    }
  }

  @Override
  protected Class<?> getClassForDeviceServiceVersionDetermination()
  {
    // The class is final, so this is always WNKeylock.class.
    return this.getClass();
  }
}
