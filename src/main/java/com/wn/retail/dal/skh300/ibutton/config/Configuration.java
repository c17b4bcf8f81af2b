package com.wn.retail.dal.skh300.ibutton.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores all FwApi level configuration entries
 */
public final class Configuration {

    /**
     * Property for name of class that shall be used for IO communication
     */
    public static final String PROP_IO_ADAPTER_NAME = "IOAdapterName";

    /** This value should be used as default value for parameter <code>PROP_IO_ADAPTER_NAME</code>. */
    public static final String IO_ADAPTER_USB_COMM = "com.wn.retail.dal.skh300.ibutton.fwapi.io.IOAdapterHIDUSB";

    /**
     * Property for name of class that shall be used for logging.<br>
     * If no class name is provided, <code>LOGGING_ADAPTER_OFF</code> is used.
     */
    public static final String PROP_LOGGING_ADAPTER_NAME = "LoggingAdapter";

    /**
     * This constant can be used as default value for parameter <code>PROP_LOGGING_ADAPTER_NAME</code>.<br>
     * The corresponding logging adapter does not log anything.
     */
    public static final String LOGGING_ADAPTER_OFF = "com.wn.retail.dal.logging.LoggingAdapterNoLogging";

    /** Name of the logging adapter class that writes to standard output */
    public static final String LOGGING_ADAPTER_STDOUT = "com.wn.retail.dal.logging.LoggingAdapterStdout";

    /**
     * Polling interval of keyChanged events
     */
    public static final String PROP_POLLING_INTERVAL = "pollingInterval";

    /**
     * Flag to either use use complete key or cut off checksum
     */
    public static final String PROP_SHOW_COMPLETE_KEY = "showCompleteKey";

    /** Entry to differentiate between different readers */
    public static final String PROP_SERIAL_NUMBER = "serialNo";

    /**
     * All stored values are Strings: the constructor and setters only put Strings, so the getters
     * cast without checking. Keys are trimmed in set() but not in the getters.
     */
    private HashMap mapInternal = new HashMap();

    /**
     * Constructor: Always sets default values to Configuration entries
     */
    public Configuration() {
        // Set default value to name of adapter class for communication with device
        mapInternal.put(PROP_IO_ADAPTER_NAME, IO_ADAPTER_USB_COMM);
        // Set default value to name of logging system (this default value means 'logging should be switched off').
        mapInternal.put(PROP_LOGGING_ADAPTER_NAME, LOGGING_ADAPTER_OFF);
        // Stored as text and parsed by getIntegerValue. Because this entry always exists,
        // FwApiImpl's own fallback of 2000 applies only if the value is replaced by one that does
        // not parse.
        mapInternal.put(PROP_POLLING_INTERVAL, "200");
        mapInternal.put(PROP_SHOW_COMPLETE_KEY, "false");
        // FwApiFactory keys its shared instances by this entry, so every configuration that never
        // sets it maps to the same FwApiImpl.
        mapInternal.put(PROP_SERIAL_NUMBER, "");
    }

    /**
     * Specify the name of the class which shall be used as logging adapter.
     *
     * @param loggingAdapterName
     * @return this configuration object
     */
    public Configuration setLoggingAdapter(final String loggingAdapterName) {
        // A null, empty or whitespace-only name falls back to LOGGING_ADAPTER_OFF, so this entry
        // is never blank. A non-blank name is stored untrimmed.
        mapInternal.put(PROP_LOGGING_ADAPTER_NAME,
                (loggingAdapterName == null || loggingAdapterName.trim().length() == 0) ?
                        // default to LoggingAdapterNoLogging:
                        LOGGING_ADAPTER_OFF
                        : loggingAdapterName
        );
        return this;
    }

    /**
     * @return java.lang.String read from MAP
     */
    public String getLoggingAdapterName() {
        return (String) mapInternal.get(PROP_LOGGING_ADAPTER_NAME);
    }

    /**
     * Specify the name of a class that implements IIOAdapter
     * which shall be used as IO adapter (for communication with device).
     *
     * @param className
     * @return this configuration object
     */
    public Configuration setIOAdapter(final String className) {
        // Same blank-name fallback as for the logging adapter. The class must have a public
        // constructor taking a Configuration, because DeviceProxy creates it by reflection.
        mapInternal.put(PROP_IO_ADAPTER_NAME,
                (className == null
                        || className.trim().length() == 0) ?
                        // default to IOAdapterHIDUSB:
                        IO_ADAPTER_USB_COMM
                        : className
        );
        return this;
    }

    /**
     * @return the name of the class that shall be used as IO adapter
     * that implements IIOAdapter interface
     */
    public String getIOAdapterName() {
        return (String) mapInternal.get(PROP_IO_ADAPTER_NAME);
    }

    /**
     * Set a configuration value.
     *
     * @param key key for the value
     * @param value configuration value
     * @return this Configuration object
     */
    public Configuration set(final String key, final String value) {
        // Null or blank keys are ignored. Other keys are trimmed, so " pollingInterval " is stored
        // as "pollingInterval". The value is stored as given, and the getters treat a null value
        // like a missing entry.
        if (key != null && key.trim().length() != 0) {
            String trimmedKey = key.trim();
            // The adapter keys go through their setters so the blank-name fallback also applies to
            // generic set() calls.
            if (trimmedKey.equals(PROP_LOGGING_ADAPTER_NAME)) {
                // special treatment for adapter classnames
                return setLoggingAdapter(value);
            } else if (trimmedKey.equals(PROP_IO_ADAPTER_NAME)) {
                // special treatment for adapter classnames
                return setIOAdapter(value);
            } else {
                // use generic way:
                mapInternal.put(trimmedKey, value);
            }
        }

        // else: silently ignore it
		return this;
    }

    /**
     * For debugging purposes
     *
     * @return a copy of the HashMap with all config values
     */
    public HashMap getConfiguration() {
        // Shallow copy: changes to the returned map do not reach this configuration, and the
        // String values themselves cannot be changed.
        HashMap retMap = new HashMap();
        java.util.Set s = mapInternal.entrySet(); // set of mapped entries
        java.util.Iterator it = s.iterator(); // iterate over mapped entries
        while (it.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) it.next();
            Object key = thisEntry.getKey();
            Object value = thisEntry.getValue();
            retMap.put(key, value);
        }
        return retMap;
    }

    /**
     * @param key configuration entry name
     * @param defaultValue default value, if  configuration entry was not found
     * @return String value
     */
    public String getStringValue(final String key, final String defaultValue) {
        String val = (String) mapInternal.get(key);
        if (val == null) {
            return defaultValue;
        } else {
            return val;
        }
    }

    /**
     * @param key configuration entry name
     * @param defaultValue default value, if configuration entry was not found
     * @return boolean value
     */
    public boolean getBooleanValue(final String key, final boolean defaultValue) {
        String val = (String) mapInternal.get(key);
        // Only "true" or "false" are accepted, ignoring case and surrounding blanks. Any other
        // text, such as "yes" or "1", returns defaultValue.
        if (val != null && val.trim().equalsIgnoreCase("TRUE")) {
            return true;
        } else if (val != null && val.trim().equalsIgnoreCase("FALSE")) {
            return false;
        } else {
            return defaultValue;
        }
    }

    /**
     * @param key configuration entry name
     * @param defaultValue default value, if configuration entry was not found
     * @return integer value
     */
    public int getIntegerValue(final String key, final int defaultValue) {
        String val = (String) mapInternal.get(key);

        try {
            if (val == null) {
                return defaultValue;
            } else {
                val = val.trim();
                // "x1F" and "0x1F" both give 31, and "200" gives 200. An upper-case "0X1F" or a
                // negative hex value does not match these prefixes and ends up as defaultValue.
                if (val.startsWith("x")) {
                    return Integer.parseInt(val.substring(1), 16);
                } else if (val.startsWith("0x")) {
                    return Integer.parseInt(val.substring(2), 16);
                } else {
                    return Integer.parseInt(val);
                }
            }
        } catch (Exception e) {
            // Text that is not a number or is outside the int range returns defaultValue instead
            // of throwing.
            return defaultValue;
        }
    }

    /**
     * @return all configuration values
     */
	@Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        java.util.Set s = mapInternal.entrySet(); // entry set of mapped entrys
        java.util.Iterator it = s.iterator(); // iterate over mapped entries
        while (it.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) it.next();
            Object key = thisEntry.getKey();
            Object value = thisEntry.getValue();
            // The first entry opens "Configuration[" and later ones are separated by "; ". The
            // order follows HashMap iteration, so it is unspecified.
            if (sb.length() == 0) {
                sb.append("Configuration[");
            } else {
                sb.append("; ");
            }
            sb.append(key);
            sb.append("=");
            sb.append(value);
        } // while
        return sb.append("]").toString();
    }

}
