/*
 * Drives the firmware API through FwApiFactory against reader files in a temporary folder. Each
 * file is named by a serial number and holds the version answer on its first line and the key, if
 * any, on its second. The folder is named by the hidusb.devices property. Tests change what a
 * reader reports by rewriting or deleting its file, then wait on a Listener that queues each
 * callback. Each test uses serial numbers of its own, since FwApiFactory hands back the same
 * instance for a serial number it has seen before.
 */
package com.wn.retail.dal.skh300.ibutton.fwapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wn.retail.dal.skh300.ibutton.config.Configuration;
import com.wn.retail.dal.skh300.ibutton.fwapi.io.IIOAdapter;
import com.wn.retail.dal.skh300.ibutton.fwapi.io.IOAdapterHIDUSB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The FwApi layer through FwApiFactory on the stand-in reader; each test has readers of its own. */
public class FwApiTest {
    /**
     * The version as the reader reports it: the pairs become "01.0a;02.05", and the second two, 2
     * and 5, are the major and minor revision.
     */
    private static final String VERSION = "01 0a 02 05";
    /**
     * Ten key bytes; the six from index 2, aa to ff, are what doReadKeyValue returns unless
     * showCompleteKey is set.
     */
    private static final String KEY = "01 02 aa bb cc dd ee ff 03 04";

    @ClassRule
    public static final TemporaryFolder READERS = new TemporaryFolder();

    @BeforeClass
    public static void setUpReaders() {
        // Set before any adapter exists, so every reader of this class is looked up in the
        // temporary folder.
        System.setProperty("hidusb.devices", READERS.getRoot().getPath());
    }

    /** Writes the reader file at once, so the stand-in never sees half of it. */
    private static File reader(final String serialNo, final String... lines) throws IOException {
        final File file = new File(READERS.getRoot(), serialNo);
        // The temporary file sits beside the folder rather than in it, so it is never seen as a
        // reader of its own.
        final File written = new File(READERS.getRoot().getPath() + ".tmp");
        Files.write(written.toPath(), String.join("\n", lines).getBytes("US-ASCII"));
        // The move replaces any earlier file of the same serial number in one step; rewriting a
        // reader is how tests plug a key in or pull it out.
        Files.move(written.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    private static FwApiImpl fwApi(final String serialNo, final String... keysAndValues) {
        // A 20 ms polling interval lets key and power changes reach the listener soon after the
        // file changes.
        final Configuration config = new Configuration().set(Configuration.PROP_SERIAL_NUMBER, serialNo).set(Configuration.PROP_POLLING_INTERVAL, "20");
        // keysAndValues is read in pairs, key then value; an odd count fails on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.set(keysAndValues[i], keysAndValues[i + 1]);
        }
        // For a serial number seen before, the factory returns the same instance, as
        // serialNumberSelectsTheReader asserts.
        return FwApiFactory.getInstance(config);
    }

    /** Records the listener calls and the threads they come on. */
    private static final class Listener implements IFwApi.IiButtonEventListener {
        /**
         * Holds calls in arrival order; power states arrive as Integer and keys as byte[], so
         * callers cast to what they expect next.
         */
        private final BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
        private final List<Thread> threads = new ArrayList<Thread>();

        @Override
        public void powerStateChanged(final int data) {
            threads.add(Thread.currentThread());
            calls.add(data);
        }

        @Override
        public void keyChanged(final byte[] keyData) {
            threads.add(Thread.currentThread());
            calls.add(keyData);
        }

        private Object next() throws InterruptedException {
            // Waits up to ten seconds, so a missing event fails the test instead of hanging it.
            final Object call = calls.poll(10, TimeUnit.SECONDS);
            assertTrue("no listener call", call != null);
            return call;
        }
    }

    @Test
    public void openVersionKeyListenersAndCountedClose() throws Exception {
        final File file = reader("counted", VERSION);
        final FwApiImpl api = fwApi("counted");
        final Listener listener = new Listener();
        api.addEventListener(listener);
        assertEquals(IIOAdapter.PortState.CLOSED, api.getIOState());
        api.open();
        // The second open is counted, so one close leaves the connection up.
        api.open();
        assertEquals(IIOAdapter.PortState.IDLE, api.getIOState());
        assertTrue(api.getConnectionDescription(), api.getConnectionDescription().contains(file.getPath()));
        assertEquals("01.0a;02.05", api.doGetVersion());
        // No key line on the reader yet, so six zero bytes come back.
        assertArrayEquals(new byte[6], api.doReadKeyValue());
        // After open the listener gets the current key first, then the power state.
        assertArrayEquals(new byte[6], (byte[]) listener.next());
        assertEquals(JposConst.JPOS_PS_ONLINE, listener.next());

        // Adding the key line makes polling report the six bytes aa to ff.
        reader("counted", VERSION, KEY);
        assertArrayEquals(new byte[] {(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}, (byte[]) listener.next());
        // Listener calls come on a thread other than the test's.
        assertNotEquals(Thread.currentThread(), listener.threads.get(0));

        api.close();
        assertEquals("the second open keeps the connection", "01.0a;02.05", api.doGetVersion());
        // Only the second close, matching the second open, shuts the port.
        api.close();
        assertEquals(IIOAdapter.PortState.CLOSED, api.getIOState());
        try {
            api.doGetVersion();
            fail("closed");
        } catch (final JposException e) {
            assertEquals(JposConst.JPOS_E_CLOSED, e.getErrorCode());
        }
    }

    @Test
    public void closeOnAnotherThreadLeavesReadAndWriteWhole() throws Exception {
        reader("close", VERSION);
        // The adapter is used directly, with no FwApi in between, so only the adapter itself
        // stands between the closing thread and the calls below.
        final IOAdapterHIDUSB io = new IOAdapterHIDUSB(new Configuration().set(Configuration.PROP_SERIAL_NUMBER, "close"));
        io.open();
        final AtomicBoolean done = new AtomicBoolean();
        // Closes and reopens as fast as it can until done is set, racing each write and read
        // below.
        final Thread closing = new Thread(() -> {
            while (!done.get()) {
                try {
                    io.close();
                    io.open();
                } catch (final JposException e) {
                    throw new AssertionError(e);
                }
            }
        });
        closing.start();
        try {
            final byte[] answer = new byte[64];
            // Each round writes the version command and reads its answer; a JposException is
            // accepted, while any other exception or a hang fails the test.
            for (int i = 0; i < 20000; i++) {
                try {
                    io.write(new byte[] {0x05, 0x02, 0x01, 0x00, 0x00, 0x03}, 1000);
                    io.read(answer, 1000);
                } catch (final JposException e) {
                    // closed or offline meanwhile: the adapter's own answer
                }
            }
        } finally {
            // Stops the closing thread before the last close, so the adapter ends up closed.
            done.set(true);
            closing.join();
            io.close();
        }
    }

    @Test
    public void serialNumberSelectsTheReader() throws Exception {
        reader("reader-A", VERSION);
        // The key line gives the value 1 in each of the bytes from index 2 to 7.
        reader("reader-B", VERSION, "00 00 01 01 01 01 01 01 00 00");
        final FwApiImpl b = fwApi("reader-B");
        assertSame(b, fwApi("reader-B"));
        // A different serial number gives a different instance.
        assertNotEquals(b, fwApi("reader-A"));
        b.open();
        try {
            assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1}, b.doReadKeyValue());
        } finally {
            b.close();
        }
    }

    @Test
    public void revisionsAreTheApplicationVersion() throws Exception {
        reader("revisions", VERSION);
        final FwApiImpl api = fwApi("revisions");
        // Before open the reader has not been asked, so the revision is 0.
        assertEquals("reader not asked", 0, api.getMajorRevision());
        api.open();
        try {
            // Taken from the second pair of "01 0a 02 05": 02 and 05.
            assertEquals(2, api.getMajorRevision());
            assertEquals(5, api.getMinorRevision());
        } finally {
            api.close();
        }
    }

    @Test
    public void showCompleteKeyHandsOnTheWholeKey() throws Exception {
        reader("complete-key", VERSION, KEY);
        final FwApiImpl api = fwApi("complete-key", Configuration.PROP_SHOW_COMPLETE_KEY, "true");
        api.open();
        try {
            // With showCompleteKey set, all ten bytes of KEY come back instead of six.
            assertEquals(10, api.doReadKeyValue().length);
        } finally {
            api.close();
        }
    }

    @Test
    public void unpluggedReaderGoesOffOfflineAndOnlineWhenBack() throws Exception {
        final File file = reader("power", VERSION);
        final FwApiImpl api = fwApi("power");
        final Listener listener = new Listener();
        api.addEventListener(listener);
        api.open();
        try {
            // Drops the first call, the key, so the next one is the power state.
            listener.next();
            assertEquals(JposConst.JPOS_PS_ONLINE, listener.next());
            // Deleting the file unplugs the reader; writing it again plugs it back in.
            assertTrue(file.delete());
            assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, listener.next());
            reader("power", VERSION);
            assertEquals(JposConst.JPOS_PS_ONLINE, listener.next());
        } finally {
            api.close();
        }
    }

    @Test
    public void loggingAdapters() throws Exception {
        final List<String> lowLevel = new ArrayList<String>();
        // Collects what the logging adapters send to this java.util.logging logger at FINE and
        // above.
        final Logger logger = Logger.getLogger("DAL-IBUTTON-LOW-LEVEL");
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            @Override public void publish(final LogRecord record) {
                lowLevel.add(record.getMessage());
            }
            @Override public void flush() {
            }
            @Override public void close() {
            }
        });
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Routes System.out into a buffer so the stdout adapter's output can be checked; the
        // finally block restores it.
        System.setOut(new PrintStream(printed, true));
        try {
            // A blank name falls back to logging off; the other two send lines to System.out and
            // to java.util.logging.
            final String[] adapters = {" ", Configuration.LOGGING_ADAPTER_STDOUT, "com.wn.retail.dal.skh300.ibutton.logging.LoggingAdapterJpos"};
            for (int i = 0; i < adapters.length; i++) {
                reader("logging" + i, VERSION);
                final FwApiImpl api = fwApi("logging" + i, Configuration.PROP_LOGGING_ADAPTER_NAME, adapters[i]);
                api.open();
                api.doGetVersion();
                api.close();
                // The actual value is true only while nothing at all has been printed or logged,
                // which is expected only for the blank name, the first one tried.
                assertEquals(adapters[i], i == 0, printed.size() == 0 && lowLevel.isEmpty());
            }
        } finally {
            System.setOut(stdout);
        }
        // The version command 05 02 01 00 00 03, as written through the stdout adapter.
        assertTrue(printed.toString(), printed.toString().contains("IOAdapter.write(buffer=05 02 01 00 00 03"));
        // Nine bytes read: count 08, then 02, data length 00 04, the four version bytes and the
        // check byte 0a.
        assertTrue(lowLevel.toString(), lowLevel.contains("IOAdapter.read(buffer=byte[64], timeout=3000) returns ret=9: 08 02 00 04 01 0a 02 05 0a"));
    }

    @Test
    public void unknownIOAdapterFailsTheOpen() {
        try {
            // An adapter class that cannot be found fails the open, not the factory call, with
            // E_FAILURE.
            fwApi("unknown-io", Configuration.PROP_IO_ADAPTER_NAME, "no.such.IOAdapter").open();
            fail("opened");
        } catch (final JposException e) {
            assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
        }
    }
}
