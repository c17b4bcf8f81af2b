/*
 * Tests the keylock service end to end through a RecordingKeylock control, with a temporary folder
 * whose files play the USB readers. The class rule creates the folder, and configure points the
 * JavaPOS loader at jpos.xml and hidusb.devices at that folder. Each test then starts with a
 * reader file holding only the version line. Tests rewrite that file with reader to lay or remove
 * the KEY line, or delete it to unplug the reader. Events are taken from the control's queue in
 * order with next, so the status update and DirectIO event that enabling produces must be consumed
 * before later ones.
 */
package com.wn.retail.jpos113.keylock;

import static com.wn.retail.jpos113.keylock.RecordingKeylock.KEY;
import static com.wn.retail.jpos113.keylock.RecordingKeylock.KEY_VALUE;
import static com.wn.retail.jpos113.keylock.RecordingKeylock.VERSION;
import static com.wn.retail.jpos113.keylock.RecordingKeylock.reader;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wn.retail.jpos.DirectIOCommandDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.KeylockConst;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The keylock service through jpos.Keylock, the JavaPOS loader and the shipped jpos.xml. */
public class KeylockTest {

    /**
     * JUnit creates this folder before the BeforeClass method runs, so configure can read its root
     * once for all tests.
     */
    @ClassRule
    public static final TemporaryFolder READERS = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh control with
     * empty event queues.
     */
    private final RecordingKeylock keylock = new RecordingKeylock();

    @BeforeClass
    public static void useShippedJposXml() {
        RecordingKeylock.configure("jpos.xml", READERS.getRoot());
    }

    @Before
    public void plugInReader() throws Exception {
        // Restores a plugged-in reader with no key, even when an earlier test deleted or changed
        // the file.
        reader(READERS.getRoot(), VERSION);
    }

    @After
    public void closeKeylock() throws JposException {
        // Skips close when the control is already closed, so tests that close it themselves do not
        // throw here.
        keylock.closeIfOpen();
    }

    private void openEnabled() throws Exception {
        keylock.open("Keylock");
        enable();
    }

    /** Enables the keylock and takes the events of the empty reader. */
    private void enable() throws Exception {
        keylock.setDeviceEnabled(true);
        // With no key line the reader reports no key, so enabling queues a status update with
        // status 0 and a DirectIO event with data 0; taking both keeps later next calls aligned.
        assertEquals(0, keylock.next(StatusUpdateEvent.class).getStatus());
        assertEquals(0, keylock.next(DirectIOEvent.class).getData());
    }

    /**
     * Passes only if the call throws a JposException with this code; the exception message becomes
     * the assertion message, so a wrong code shows the service's text.
     */
    private static void assertError(final int errorCode, final JposCall call) {
        try {
            call.run();
            fail("no JposException");
        } catch (final JposException e) {
            assertEquals(e.getMessage(), errorCode, e.getErrorCode());
        }
    }

    /**
     * Like Runnable but allowed to throw JposException, so lambdas and method references such as
     * keylock::release fit assertError.
     */
    private interface JposCall {
        void run() throws JposException;
    }

    @Test
    public void openPropertiesAndClose() throws Exception {
        // An unknown logical name fails with JPOS_E_NOEXIST and leaves the control closed for the
        // valid open below.
        assertError(JposConst.JPOS_E_NOEXIST, () -> keylock.open("NoSuchKeylock"));
        keylock.open("Keylock");
        assertEquals(JposConst.JPOS_S_IDLE, keylock.getState());
        assertEquals(KeylockConst.LOCK_KT_ELECTRONIC, keylock.getCapKeylockType());
        assertEquals(0, keylock.getPositionCount());
        assertEquals("Electronic Keylock iButton", keylock.getPhysicalDeviceName());
        assertEquals("Electronic Keylock SKH301-001 iButton key reader", keylock.getPhysicalDeviceDescription());
        assertEquals(JposConst.JPOS_PR_STANDARD, keylock.getCapPowerReporting());
        assertEquals(1013000, keylock.getDeviceServiceVersion());
        // Key position and key value need an enabled device; once enabled, the position reads 0
        // while no key lies on the reader.
        assertError(JposConst.JPOS_E_DISABLED, keylock::getKeyPosition);
        assertError(JposConst.JPOS_E_DISABLED, keylock::getElectronicKeyValue);
        keylock.setDeviceEnabled(true);
        assertEquals(0, keylock.getKeyPosition());
        keylock.close();
        assertEquals(JposConst.JPOS_S_CLOSED, keylock.getState());
        assertError(JposConst.JPOS_E_CLOSED, keylock::getCapKeylockType);
    }

    @Test
    public void enableFailsWithoutReaderAndWorksOnceItIsThere() throws Exception {
        final File file = new File(READERS.getRoot(), "reader");
        // Deleting the file unplugs the reader, so enabling must throw and leave DeviceEnabled
        // false.
        assertTrue(file.delete());
        keylock.open("Keylock");
        try {
            keylock.setDeviceEnabled(true);
            fail("enabled without reader");
        } catch (final JposException e) {
            assertFalse(keylock.getDeviceEnabled());
        }
        reader(READERS.getRoot(), VERSION);
        enable();
        keylock.setDeviceEnabled(false);
        // A key laid while the control is disabled must produce no event within a second.
        reader(READERS.getRoot(), VERSION, KEY);
        keylock.assertNoEvent(1000);
    }

    @Test
    public void keyEvents() throws Exception {
        openEnabled();
        // Drops the key values recorded during enable, so the queue holds only those from the key
        // laid below.
        keylock.keysAtStatusUpdate.clear();
        reader(READERS.getRoot(), VERSION, KEY);
        // The listener reads ElectronicKeyValue while the status update is delivered, so the new
        // key must already be readable then.
        assertEquals(KeylockConst.LOCK_KP_ANY, keylock.next(StatusUpdateEvent.class).getStatus());
        assertArrayEquals(KEY_VALUE, keylock.keysAtStatusUpdate.take());
        DirectIOEvent dio = keylock.next(DirectIOEvent.class);
        assertEquals(0, dio.getEventNumber());
        assertEquals(1, dio.getData());
        // The six key bytes arrive as signed ints: 0xaa is 170 - 256 = -86, and so on up to 0xff
        // as -1; data is 1 while a key lies on the reader.
        assertArrayEquals(new int[] {-86, -69, -52, -35, -18, -1}, (int[]) dio.getObject());
        assertArrayEquals(KEY_VALUE, keylock.getElectronicKeyValue());

        // Dropping the key line takes the key away: again LOCK_KP_ANY, but with data 0 and an
        // all-zero key value and DirectIO object.
        reader(READERS.getRoot(), VERSION);
        assertEquals(KeylockConst.LOCK_KP_ANY, keylock.next(StatusUpdateEvent.class).getStatus());
        assertArrayEquals(new byte[6], keylock.keysAtStatusUpdate.take());
        dio = keylock.next(DirectIOEvent.class);
        assertEquals(0, dio.getData());
        assertArrayEquals(new int[6], (int[]) dio.getObject());
    }

    @Test
    public void powerEvents() throws Exception {
        keylock.open("Keylock");
        keylock.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        keylock.setDeviceEnabled(true);
        // PowerNotify can be changed only while disabled.
        assertError(JposConst.JPOS_E_ILLEGAL, () -> keylock.setPowerNotify(JposConst.JPOS_PN_DISABLED));
        keylock.next(StatusUpdateEvent.class);
        keylock.next(DirectIOEvent.class);
        // The power-online report comes after the two enable events.
        assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, keylock.next(StatusUpdateEvent.class).getStatus());
        assertEquals(JposConst.JPOS_PS_ONLINE, keylock.getPowerState());

        // Unplugging the enabled reader reports power off-offline; plugging it back in reports
        // online, and PowerState follows each report.
        assertTrue(new File(READERS.getRoot(), "reader").delete());
        assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, keylock.next(StatusUpdateEvent.class).getStatus());
        assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, keylock.getPowerState());
        reader(READERS.getRoot(), VERSION);
        assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, keylock.next(StatusUpdateEvent.class).getStatus());
        assertEquals(JposConst.JPOS_PS_ONLINE, keylock.getPowerState());
    }

    @Test
    public void waitForKeylockChange() throws Exception {
        keylock.open("Keylock");
        // Waiting needs an enabled device; then any position but LOCK_KP_ANY and a timeout of -5
        // are illegal, while JPOS_FOREVER is accepted below.
        assertError(JposConst.JPOS_E_DISABLED, () -> keylock.waitForKeylockChange(KeylockConst.LOCK_KP_ANY, 100));
        enable();
        assertError(JposConst.JPOS_E_ILLEGAL, () -> keylock.waitForKeylockChange(KeylockConst.LOCK_KP_LOCK, 100));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> keylock.waitForKeylockChange(KeylockConst.LOCK_KP_ANY, -5));
        // the poll thread signals the change of enabling just after queueing its events: let it finish
        Thread.sleep(100);
        assertError(JposConst.JPOS_E_TIMEOUT, () -> keylock.waitForKeylockChange(KeylockConst.LOCK_KP_ANY, 300));

        // Lays the key from another thread after 300 ms, so the endless wait below returns only
        // through that change; join ends the thread before the next test rewrites the reader file.
        final Thread layKey = new Thread(() -> {
            try {
                Thread.sleep(300);
                reader(READERS.getRoot(), VERSION, KEY);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        });
        layKey.start();
        keylock.waitForKeylockChange(KeylockConst.LOCK_KP_ANY, JposConst.JPOS_FOREVER);
        layKey.join();
    }

    @Test
    public void checkHealth() throws Exception {
        keylock.open("Keylock");
        assertError(JposConst.JPOS_E_DISABLED, () -> keylock.checkHealth(JposConst.JPOS_CH_INTERNAL));
        enable();
        // Built from the version line "01 0a 02 05": the first two bytes give hardware 01.0a, the
        // last two give software 02.05.
        final String text = "Hardware version = 01.0a, Software version = 02.05";
        keylock.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals(text, keylock.getCheckHealthText());
        keylock.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertEquals(text, keylock.getCheckHealthText());
        // The internal and external checks both return the version text; the interactive check
        // fails.
        assertError(JposConst.JPOS_E_ILLEGAL, () -> keylock.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
    }

    @Test
    public void directIO() throws Exception {
        keylock.open("Keylock");
        // Command 1 needs an enabled device, yet command 999 works while disabled and fills the
        // list with the supported commands: only command 1, with six data ints.
        assertError(JposConst.JPOS_E_DISABLED, () -> keylock.directIO(1, new int[6], null));
        final List<DirectIOCommandDescriptor> calls = new ArrayList<DirectIOCommandDescriptor>();
        keylock.directIO(999, null, calls);
        assertEquals(1, calls.size());
        assertEquals(1, calls.get(0).getCommand());
        assertEquals(6, calls.get(0).getData().length);

        enable();
        reader(READERS.getRoot(), VERSION, KEY);
        // Only the status update is taken here; the key is read through directIO instead of the
        // DirectIO event.
        keylock.next(StatusUpdateEvent.class);
        final int[] key = new int[6];
        keylock.directIO(1, key, null);
        assertArrayEquals(new int[] {-86, -69, -52, -35, -18, -1}, key);
        // Command 1 requires exactly six ints, and command 2 is rejected.
        assertError(JposConst.JPOS_E_ILLEGAL, () -> keylock.directIO(1, new int[5], null));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> keylock.directIO(2, key, null));
    }

    @Test
    public void claimAndReleaseAreIllegal() throws Exception {
        keylock.open("Keylock");
        // Claim fails with JPOS_E_ILLEGAL and leaves Claimed false; release fails the same way.
        assertError(JposConst.JPOS_E_ILLEGAL, () -> keylock.claim(0));
        assertFalse(keylock.getClaimed());
        assertError(JposConst.JPOS_E_ILLEGAL, keylock::release);
    }

    @Test
    public void frozenEventsAreDeliveredInOrderWhenUnfrozen() throws Exception {
        openEnabled();
        keylock.keysAtStatusUpdate.clear();
        keylock.setFreezeEvents(true);
        reader(READERS.getRoot(), VERSION, KEY);
        // While frozen, neither laying the key nor removing it yields an event.
        keylock.assertNoEvent(1000);
        reader(READERS.getRoot(), VERSION);
        keylock.assertNoEvent(1000);
        keylock.setFreezeEvents(false);
        assertEquals(KeylockConst.LOCK_KP_ANY, keylock.next(StatusUpdateEvent.class).getStatus());
        assertEquals(1, keylock.next(DirectIOEvent.class).getData());
        assertEquals(KeylockConst.LOCK_KP_ANY, keylock.next(StatusUpdateEvent.class).getStatus());
        assertEquals(0, keylock.next(DirectIOEvent.class).getData());
        // Although both changes happened before delivery, each status update sees the key value of
        // its own change: the key first, then zeros.
        assertArrayEquals(KEY_VALUE, keylock.keysAtStatusUpdate.take());
        assertArrayEquals(new byte[6], keylock.keysAtStatusUpdate.take());
    }

    @Test
    public void debugLoggerTracesTheCallsOnlyWhenSetAtCreation() throws Exception {
        final List<String> lines = new ArrayList<String>();
        // The control traces under the logical name Keylock.Keylock, and the device calls under
        // Keylock.Keylock.DS; the handler collects both.
        final Logger logger = Logger.getLogger("Keylock.Keylock");
        final Handler handler = new Handler() {
            @Override public void publish(final LogRecord record) {
                lines.add(record.getLoggerName() + ": " + record.getMessage());
            }
            @Override public void flush() {
            }
            @Override public void close() {
            }
        };
        logger.addHandler(handler);
        keylock.open("Keylock");
        assertEquals(KeylockConst.LOCK_KT_ELECTRONIC, keylock.getCapKeylockType());
        // With no level set at open, getCapKeylockType leaves no trace.
        assertTrue(lines.toString(), lines.isEmpty());
        keylock.close();

        // FINER set before the next open turns on tracing for that control, which then shows both
        // the property call and the device call behind it.
        logger.setLevel(Level.FINER);
        keylock.open("Keylock");
        assertEquals(KeylockConst.LOCK_KT_ELECTRONIC, keylock.getCapKeylockType());
        assertTrue(lines.toString(), lines.contains("Keylock.Keylock: getCapKeylockType() returns LOCK_KT_ELECTRONIC"));
        assertTrue(lines.toString(), lines.contains("Keylock.Keylock.DS: isElectronicKeylock() called"));
        assertError(JposConst.JPOS_E_DISABLED, () -> keylock.waitForKeylockChange(KeylockConst.LOCK_KP_ANY, 0));
        // Resetting the level and removing the handler keep this logger from tracing in other
        // tests.
        logger.setLevel(null);
        logger.removeHandler(handler);
    }
}
