/*
 * Checks two rules directly, with no connection: how StartActivity compares version strings, and
 * how Message encodes, decodes and refuses malformed bytes.
 */
package com.io.crash.nineoutoften;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void versionsCompareByNumberThenLength() {
        StartActivity start = new StartActivity();
        assertTrue(start.isVersionAtLeast("1.10", "1.9"));
        // Parts compare as numbers, so 10 beats 9, and the first differing part decides: 2 against
        // 3 fails at once.
        assertFalse(start.isVersionAtLeast("1.2.3", "1.3"));
        assertTrue(start.isVersionAtLeast("1.2", "1.2"));
        // When every shared part is equal, the longer string wins: 1.2 falls short of 1.2.0, but
        // 1.2.0 meets 1.2.
        assertFalse(start.isVersionAtLeast("1.2", "1.2.0"));
        assertTrue(start.isVersionAtLeast("1.2.0", "1.2"));
        assertTrue(start.isVersionAtLeast("1.x", "1.3"));
    }

    @Test
    public void messageReadsBackWhatItEncodes() throws IOException {
        Message sent = new Message(205, 0, "é chat", new byte[] {3, 12}, new int[] {-1});
        byte[] bytes = sent.toBytes();
        // The encoded bytes are two longer than the size getSize reports.
        assertEquals(sent.getSize() + 2, bytes.length);
        Message read = Message.parseMessage(new ByteArrayInputStream(bytes));
        assertEquals(sent.getSize(), read.getSize());
        assertEquals(5, read.getArgsLen());
        assertEquals(205, read.getArg(0));
        assertEquals("é chat", read.getArg(2));
        assertArrayEquals(new byte[] {3, 12}, (byte[]) read.getArg(3));
        // The int array is expected back as a byte array that holds the same value.
        assertArrayEquals(new byte[] {-1}, (byte[]) read.getArg(4));
    }

    @Test
    public void lengthsThatOverrunTheMessageAreRefused() {
        byte[] string = new Message(205, "abc").toBytes();
        string[8] = 9; // the string's length, past the 3 bytes left
        byte[] bytes = new Message(205).writeBytes(new byte[] {1, 2}).toBytes();
        bytes[8] = 40;
        // Each of the three inputs, the empty one included, must throw IOException; fail raises an
        // AssertionError, which this catch does not take.
        for (byte[] message : new byte[][] {string, bytes, new byte[0]}) {
            try {
                Message.parseMessage(new ByteArrayInputStream(message));
                fail();
            } catch (IOException expected) {
            }
        }
    }
}
