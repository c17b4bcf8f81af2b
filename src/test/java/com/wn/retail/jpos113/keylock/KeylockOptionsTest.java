/*
 * Opens Keylock controls under logical names from jpos-options.xml, with readers in a temporary
 * folder. The tests check how the options change the way keys are reported: as text or as int[] in
 * DirectIOEvents, as the full ten bytes, and kept current while events are frozen. Each test
 * starts with a reader that reports only a version. Both controls are closed after each test, so
 * neither stays open into the next one.
 */
package com.wn.retail.jpos113.keylock;

import static com.wn.retail.jpos113.keylock.RecordingKeylock.KEY;
import static com.wn.retail.jpos113.keylock.RecordingKeylock.VERSION;
import static com.wn.retail.jpos113.keylock.RecordingKeylock.reader;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jpos.xml options and two logical names on one reader. */
public class KeylockOptionsTest {
    /**
     * The ten bytes the reader reports once KEY is plugged in.
     */
    private static final byte[] COMPLETE_KEY = {1, 2, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff, 3, 4};

    @ClassRule
    public static final TemporaryFolder READERS = new TemporaryFolder();

    /**
     * Two controls, so one reader can be opened under two logical names at once.
     */
    private final RecordingKeylock keylock = new RecordingKeylock();
    private final RecordingKeylock plain = new RecordingKeylock();

    @BeforeClass
    public static void useOptionsJposXml() {
        // Runs once per class, before any open.
        RecordingKeylock.configure("src/test/resources/jpos-options.xml", READERS.getRoot());
    }

    @Before
    public void plugInReader() throws Exception {
        // Each test starts with no key on the reader.
        reader(READERS.getRoot(), VERSION);
    }

    @After
    public void closeKeylocks() throws JposException {
        keylock.closeIfOpen();
        plain.closeIfOpen();
    }

    private static void openEnabled(final RecordingKeylock control, final String logicalName) throws Exception {
        control.open(logicalName);
        control.setDeviceEnabled(true);
        // Enabling yields a status update and then a DirectIOEvent; both are taken here, so tests
        // see only the events they cause.
        control.next(StatusUpdateEvent.class);
        control.next(DirectIOEvent.class);
    }

    @Test
    public void udmCompatibleCompleteKeyAsText() throws Exception {
        openEnabled(keylock, "KeylockOptions");
        reader(READERS.getRoot(), VERSION, KEY);
        keylock.next(StatusUpdateEvent.class);
        final DirectIOEvent dio = keylock.next(DirectIOEvent.class);
        // Data 1 goes with a key that is present, and 0 with one that is gone, as twoLogicalNames
        // shows; the object is the key as comma-separated signed values, so aa is -86.
        assertEquals(1, dio.getData());
        assertEquals("1,2,-86,-69,-52,-35,-18,-1,3,4", dio.getObject());

        final int[] key = new int[8];
        // Command 1 fills the int[] with the key's first eight signed bytes.
        keylock.directIO(1, key, null);
        assertArrayEquals(new int[] {1, 2, -86, -69, -52, -35, -18, -1}, key);
        try {
            // Six elements are too few for command 1, so the call fails with E_ILLEGAL.
            keylock.directIO(1, new int[6], null);
            fail("int[6] taken");
        } catch (final JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
    }

    @Test
    public void keepElectronicKeyValueCurrentFollowsTheReaderWhileEventsAreFrozen() throws Exception {
        openEnabled(keylock, "KeylockOptions");
        keylock.setFreezeEvents(true);
        reader(READERS.getRoot(), VERSION, KEY);
        final long end = System.currentTimeMillis() + 10000;
        // No event tells when the key has arrived, so the test polls for up to ten seconds until
        // byte 2, 0xaa, is no longer 0.
        while (keylock.getElectronicKeyValue()[2] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(COMPLETE_KEY, keylock.getElectronicKeyValue());
        // The key value is current, yet no event has been delivered.
        keylock.assertNoEvent(0);
    }

    @Test
    public void twoLogicalNamesOnOneReader() throws Exception {
        openEnabled(keylock, "KeylockOptions");
        // Opened but not enabled, so this control sees the new key only once it is enabled.
        plain.open("KeylockPlain");
        reader(READERS.getRoot(), VERSION, KEY);
        keylock.next(StatusUpdateEvent.class);
        plain.setDeviceEnabled(true);
        plain.next(StatusUpdateEvent.class);
        // The key recorded when plain's status update fired is already the complete one.
        assertArrayEquals(COMPLETE_KEY, plain.keysAtStatusUpdate.take());
        // Under this logical name the DirectIOEvent object is an int[] of the ten signed bytes,
        // not text.
        assertArrayEquals(new int[] {1, 2, -86, -69, -52, -35, -18, -1, 3, 4}, (int[]) plain.next(DirectIOEvent.class).getObject());

        reader(READERS.getRoot(), VERSION);
        // Removing the key gives status 0, and then DirectIO data 0.
        assertEquals(0, plain.next(StatusUpdateEvent.class).getStatus());
        assertEquals(0, plain.next(DirectIOEvent.class).getData());
        // keylock's DirectIOEvent from the key insertion was never taken, so it comes first, ahead
        // of the status update and DirectIOEvent for the removal.
        keylock.next(DirectIOEvent.class);
        keylock.next(StatusUpdateEvent.class);
        assertEquals(0, keylock.next(DirectIOEvent.class).getData());
    }

    @Test
    public void adapterOfAnotherTypeIsNoService() {
        try {
            // This logical name names an adapter of another type, and the open refuses it with
            // E_NOSERVICE.
            keylock.open("KeylockWrongAdapter");
            fail("opened");
        } catch (final JposException e) {
            assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
        }
    }
}
