package com.wn.retail.dal.skh300.ibutton.fwapi;

import com.wn.retail.dal.skh300.ibutton.config.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Use this class for instantiate a new <code>FwApiImpl</code>.
 */
public class FwApiFactory {

    /** This string holds the project SVN repository revision. */
    public static final String SVN_REVISION = "$Revision: 13754 $";
    /** This string holds the date of the project SVN repository revision. */
    public static final String SVN_DATE = "$LastChangedDate:: 2013-11-27 13:37:35#$";

	/**
	 * Registry of instances by serial-number string. Entries are never removed, so one instance
	 * per serial number lives for the rest of the JVM.
	 */
	private static Map mapFwApiReferences = new HashMap();

	/**
	 * If a instance for the given serialNumber already exists, return this instance, else create a new one and put it into the ref map.
	 * @param config active configuration
	 * @return instance of FwApi
	 */
	public static synchronized FwApiImpl getInstance(Configuration config) {
		String serialNo = config.getStringValue(Configuration.PROP_SERIAL_NUMBER, "");
		
		// An existing instance is returned as it is, and the passed configuration is then not
		// applied to it.
		if (mapFwApiReferences.containsKey(serialNo)) 
			return (FwApiImpl)mapFwApiReferences.get(serialNo);
		
		FwApiImpl deviceImpl = new FwApiImpl(config);
		mapFwApiReferences.put(serialNo, deviceImpl);
		
		return deviceImpl;
	}
}
