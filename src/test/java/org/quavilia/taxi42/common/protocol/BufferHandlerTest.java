/*
 * Tests the byte framing of text packets. stringToBytes wraps the UTF-8 text between two 0 bytes
 * and two 0xFF bytes, which Java shows as -1. extractParamsFromBuffer returns the first whole
 * packet in a receive buffer, given how many of its bytes are valid. The tests feed frames back
 * through the extractor on their own, after a stray byte and back to back, and also check
 * BufferUtils.
 */
package org.quavilia.taxi42.common.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BufferHandlerTest {

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void framesUtf8TextBetweenZerosAndFFs() {
        assertArrayEquals(new byte[]{0, 0, 'a', 'b', -1, -1}, BufferHandler.stringToBytes("ab"));
        byte[] framed = BufferHandler.stringToBytes("st=1|m=Да");
        // Each Cyrillic letter of "Да" takes two UTF-8 bytes, so the frame is 2 + 7 ASCII bytes +
        // 4 + 2 = 15.
        assertEquals(2 + 7 + 4 + 2, framed.length);
        assertEquals("st=1|m=Да", text(BufferHandler.extractParamsFromBuffer(framed, framed.length)));
    }

    @Test
    public void extractsFirstPacketAndShiftsTheRestLeft() {
        byte[] first = BufferHandler.stringToBytes("a=1");
        byte[] second = BufferHandler.stringToBytes("b=22");
        byte[] buffer = new byte[32];
        buffer[0] = 'x';
        System.arraycopy(first, 0, buffer, 1, first.length);
        System.arraycopy(second, 0, buffer, 1 + first.length, second.length);
        // The frames are 7 and 8 bytes long, so 1 + 7 + 8 = 16 bytes are valid.
        int length = 1 + first.length + second.length;

        assertEquals("a=1", text(BufferHandler.extractParamsFromBuffer(buffer, length)));
        // The caller shrinks the valid length by the frame it took (16 - 7 = 9), because the
        // extractor moves the later bytes left over it.
        length -= first.length;
        // Bytes before the packet stay where they were; the next packet follows them.
        assertEquals('x', buffer[0]);
        assertEquals("b=22", text(BufferHandler.extractParamsFromBuffer(buffer, length)));
    }

    @Test
    public void incompletePacketGivesNullAndEmptyPacketGivesNoBytes() {
        byte[] framed = BufferHandler.stringToBytes("a=1");
        // One byte short drops the last 0xFF, and text with no leading zeros has no start, so both
        // give null rather than a partial packet.
        assertNull(BufferHandler.extractParamsFromBuffer(framed, framed.length - 1));
        assertNull(BufferHandler.extractParamsFromBuffer(new byte[]{'a', -1, -1}, 3));
        assertEquals("a=1", text(BufferHandler.extractParamsFromBuffer(framed, framed.length)));
        // An empty packet gives an empty array, not null.
        assertEquals(0, BufferHandler.extractParamsFromBuffer(new byte[]{0, 0, -1, -1}, 4).length);
    }

    @Test
    public void bufferUtilsTakesAPacketEndingTheBufferAndWaitsForAWholeEndMarker() {
        StringBuffer message = new StringBuffer();
        // With only one 0xFF the end marker is incomplete, so the method returns 0 and adds
        // nothing to message. A whole 6-byte frame returns 6.
        assertEquals(0, BufferUtils.extractMessage(new byte[]{0, 0, 'a', -1, 0, 0}, message));
        assertEquals(6, BufferUtils.extractMessage(BufferUtils.messageToBytes("ab"), message));
        assertEquals("ab", message.toString());
    }
}
