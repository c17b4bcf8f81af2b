package com.wn.retail.jpos113;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;

/**
 * The configuration of an opened device service: its jpos.xml entry and the options in it.
 */
public final class OSServiceConfiguration {

    /** The registry of the JavaPOS loader, handed over by the service instance factories. */
    private static volatile JposEntryRegistry entryRegistry;

    private final JposEntry jposEntry;

    /**
     * @param logicalName the logical name whose entry is read from the registry
     */
    public OSServiceConfiguration(final String logicalName) {
        this.jposEntry = entryRegistry.getJposEntry(logicalName);
    }

    public static void setEntryRegistry(final JposEntryRegistry registry) {
        entryRegistry = registry;
    }

    public JposEntry getJposEntry() {
        return jposEntry;
    }

    /**
     * @param key name of the property in the entry
     * @param defaultValue value when the entry has no such property
     * @return the property's value as text, or defaultValue
     */
    public String getOptionalValue(final String key, final String defaultValue) {
        return jposEntry.hasPropertyWithName(key) ? String.valueOf(jposEntry.getPropertyValue(key)) : defaultValue;
    }

    /**
     * @param key name of the property in the entry
     * @param defaultValue value when the entry has no such property
     * @return true if the property's value is "true" (any case), false for other values, or defaultValue
     */
    public boolean getOptionalValue(final String key, final boolean defaultValue) {
        return jposEntry.hasPropertyWithName(key) ? Boolean.parseBoolean(getOptionalValue(key, "").trim()) : defaultValue;
    }
}
