package com.wn.retail.jpos113.keylock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposException;
import jpos.Keylock;
import jpos.events.JposEvent;

/**
 * The POS application's side in the tests: a jpos.Keylock control that records its events and,
 * for each StatusUpdateEvent, the ElectronicKeyValue when it arrives.
 */
final class RecordingKeylock extends Keylock {
    static final String VERSION = "01 0a 02 05";
    static final String KEY = "01 02 aa bb cc dd ee ff 03 04";
    static final byte[] KEY_VALUE = {(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};

    final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();
    final BlockingQueue<byte[]> keysAtStatusUpdate = new LinkedBlockingQueue<byte[]>();

    RecordingKeylock() {
        addStatusUpdateListener(e -> {
            try {
                keysAtStatusUpdate.add(getElectronicKeyValue());
            } catch (final JposException ex) {
                keysAtStatusUpdate.add(new byte[] {-1});
            }
            events.add(e);
        });
        addDirectIOListener(events::add);
    }

    /** Lets the JavaPOS loader read the jpos.xml file and the stand-in play the readers in the folder. */
    static void configure(final String jposXml, final File readers) {
        System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
        System.setProperty("jpos.config.populatorFile", jposXml);
        System.setProperty("hidusb.devices", readers.getPath());
    }

    /** Writes the reader file at once (the stand-in never sees half of it): the version line and, when given, the key line. */
    static void reader(final File readers, final String... lines) throws IOException {
        final File written = new File(readers.getPath() + ".tmp");
        Files.write(written.toPath(), String.join("\n", lines).getBytes("US-ASCII"));
        Files.move(written.toPath(), new File(readers, "reader").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    <T extends JposEvent> T next(final Class<T> type) throws InterruptedException {
        final JposEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return type.cast(event);
    }

    void assertNoEvent(final long millis) throws InterruptedException {
        assertNull(events.poll(millis, TimeUnit.MILLISECONDS));
    }

    void closeIfOpen() throws JposException {
        if (getState() != jpos.JposConst.JPOS_S_CLOSED) {
            close();
        }
    }
}
