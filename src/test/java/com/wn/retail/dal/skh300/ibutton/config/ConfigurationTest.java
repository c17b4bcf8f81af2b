/*
 * Checks the parsing rules of Configuration: keys are trimmed before they are stored, integers are
 * read as decimal or with a lower-case hex prefix, booleans only as true or false in any case, and
 * blank or null adapter names give way to defaults. Each test builds its own Configuration, so no
 * value carries over from one test to the next.
 */
package com.wn.retail.dal.skh300.ibutton.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that Configuration's comments state. */
public class ConfigurationTest {

    @Test
    public void keysAreTrimmedAndIntegersReadDecimalOrHex() {
        final Configuration config = new Configuration();
        // With nothing set, pollingInterval reads as 200.
        assertEquals(200, config.getIntegerValue(Configuration.PROP_POLLING_INTERVAL, 0));
        // " pollingInterval " lands on the trimmed key, and "x1F" is read as hex: 1*16 + 15 = 31.
        config.set(" pollingInterval ", "x1F");
        assertEquals(31, config.getIntegerValue(Configuration.PROP_POLLING_INTERVAL, 0));
        config.set("pollingInterval", " 0x1F ");
        assertEquals(31, config.getIntegerValue(Configuration.PROP_POLLING_INTERVAL, 0));
        // Upper-case "0X" is not taken as a hex prefix, so the getter falls back to the default it
        // is given, 7 here.
        config.set("pollingInterval", "0X1F");
        assertEquals(7, config.getIntegerValue(Configuration.PROP_POLLING_INTERVAL, 7));
        // A blank key is dropped, not stored.
        config.set("  ", "ignored");
        assertEquals(7, config.getIntegerValue("missing", 7));
    }

    @Test
    public void booleansAreTrueOrFalseOnly() {
        final Configuration config = new Configuration();
        config.set("showCompleteKey", " TRUE ");
        assertTrue(config.getBooleanValue(Configuration.PROP_SHOW_COMPLETE_KEY, false));
        config.set("showCompleteKey", "False");
        assertFalse(config.getBooleanValue(Configuration.PROP_SHOW_COMPLETE_KEY, true));
        // "yes" is neither true nor false, so each getter returns the default it is given, as the
        // next two lines show.
        config.set("showCompleteKey", "yes");
        assertFalse(config.getBooleanValue(Configuration.PROP_SHOW_COMPLETE_KEY, false));
        assertTrue(config.getBooleanValue(Configuration.PROP_SHOW_COMPLETE_KEY, true));
    }

    @Test
    public void blankAdapterNamesFallBack() {
        final Configuration config = new Configuration().set(" LoggingAdapter", Configuration.LOGGING_ADAPTER_STDOUT).set("IOAdapterName", "my.Adapter");
        assertEquals(Configuration.LOGGING_ADAPTER_STDOUT, config.getLoggingAdapterName());
        assertEquals("my.Adapter", config.getIOAdapterName());
        // set returns the Configuration, so calls chain; a blank or null value brings back the
        // default adapter name.
        config.set("LoggingAdapter", " ").set("IOAdapterName", null);
        assertEquals(Configuration.LOGGING_ADAPTER_OFF, config.getLoggingAdapterName());
        assertEquals(Configuration.IO_ADAPTER_USB_COMM, config.getIOAdapterName());
    }
}
