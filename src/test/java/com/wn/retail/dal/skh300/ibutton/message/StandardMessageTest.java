/*
 * Builds Response and Command frames from raw bytes and checks what their constructors read or
 * refuse. In every frame accepted here, the first byte counts the bytes after it. The last byte is
 * the XOR of the bytes in between: for 05 02 01 00 00 03, 02^01^00^00 = 03.
 */
package com.wn.retail.dal.skh300.ibutton.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;

import org.junit.Test;

/** Message frames: the data of an answer and of a command is read, a wrong LRC or a frame over 64 bytes is refused. */
public class StandardMessageTest {

    @Test
    public void responseAndCommandDataAreRead() throws JposException {
        // The bytes are count 08, then 02, data length 00 04, four data bytes and the check byte
        // 0a, nine bytes in all.
        final Response rsp = new Response(new byte[] {0x08, 0x02, 0x00, 0x04, 0x01, 0x0a, 0x02, 0x05, 0x0a});
        assertEquals(4, rsp.getApdu_len());
        assertArrayEquals(new byte[] {0x01, 0x0a, 0x02, 0x05}, rsp.getData());
        // A command has one more byte, 16 here, before its data length 00 02.
        final Command cmd = new Command("with data", new byte[] {0x07, 0x02, 0x16, 0x00, 0x02, 0x11, 0x22, 0x25});
        assertEquals(2, cmd.getApdu_len());
        assertArrayEquals(new byte[] {0x11, 0x22}, cmd.getData());
    }

    @Test
    public void wrongLrcOrOversizedFramesAreRefused() {
        // This is the version command, but it ends in 04 where the XOR gives 03.
        assertIllegal(() -> new Command("version", new byte[] {0x05, 0x02, 0x01, 0x00, 0x00, 0x04}));
        // 02^00^00 is 02, not 03.
        assertIllegal(() -> new Response(new byte[] {0x04, 0x02, 0x00, 0x00, 0x03}));
        // 65 bytes is over the 64-byte limit.
        assertIllegal(() -> new Response(new byte[65]));
        final byte[] frame = new byte[66];
        frame[0] = 65;
        // The count byte claims 65 bytes after it, more than fits in the 64 given.
        assertIllegal(() -> new Response(frame, 64));
    }

    private interface Construction {
        void run() throws JposException;
    }

    private static void assertIllegal(final Construction construction) {
        try {
            construction.run();
            fail("accepted");
        } catch (final JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
    }
}
