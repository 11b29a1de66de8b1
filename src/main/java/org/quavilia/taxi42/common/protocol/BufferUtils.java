/*
 * Frames strings with the same byte markers as BufferHandler, and extracts whole messages in place
 * from a fixed-size receive buffer. extractMessage looks for the first pair of -1 bytes, treats
 * everything from index 0 through that pair as one frame and decodes the bytes after the start
 * pair as UTF-8. It then compacts the buffer.
 */
package org.quavilia.taxi42.common.protocol;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class BufferUtils {

    public static final byte START_PACKET_BYTE = 0;
    public static final byte END_PACKET_BYTE = -1;
    public static final byte[] START_PACKET = {START_PACKET_BYTE, START_PACKET_BYTE};
    public static final byte[] END_PACKET = {END_PACKET_BYTE, END_PACKET_BYTE};

    /**
     * Returns the number of bytes consumed, or 0 with message left empty if no end pair exists.
     * The start bytes are skipped by position rather than checked, so a frame must begin at index
     * 0.
     */
    public static int extractMessage(byte[] buffer, StringBuffer message) {

        message.setLength(0);

        boolean needExtract;

        for (int i = 0; i <= buffer.length - END_PACKET.length; i++) {

            needExtract = true;

            if (buffer[i] != END_PACKET_BYTE)
                needExtract = false;

            int k, o;
            for (k = 0, o = i + k; needExtract && k < END_PACKET.length; k++, o = i + k)
                if (buffer[o] != END_PACKET_BYTE) needExtract = false;

            if (needExtract) {

                // Example: in an 8-byte buffer holding 0,0,104,105,-1,-1,0,0, the match is at i 4,
                // so extractSize is 6. message becomes "hi" and the method returns 6.
                int extractSize = i + END_PACKET.length;
                byte[] needExtractBuf = new byte[extractSize];
                System.arraycopy(buffer, 0, needExtractBuf, 0, extractSize);

                for (int p = 0; p < extractSize; p++)
                    buffer[p] = START_PACKET_BYTE;

                // move the rest of the buffer to its start and clear the freed tail
                System.arraycopy(buffer, extractSize, buffer, 0, buffer.length - extractSize);

                // Zeroing the freed tail matters because the scan covers all of buffer.length, not
                // a fill count, and zeros can never form an end pair.
                for (int p = buffer.length - extractSize; p < buffer.length; p++)
                    buffer[p] = START_PACKET_BYTE;

                try {
                    message.append(new String(needExtractBuf, START_PACKET.length, extractSize - START_PACKET.length - END_PACKET.length, "UTF8"));
                } catch (UnsupportedEncodingException e) {

                }
                return extractSize;
            }
        }
        return 0;
    }

    public static byte[] messageToBytes(String message) {
        byte[] bBytes = null;

        try {
            byte[] sBytes = message.getBytes("UTF-8");
            bBytes = new byte[sBytes.length + START_PACKET.length + END_PACKET.length];

            for (int i = 0; i < START_PACKET.length; i++) {
                bBytes[i] = START_PACKET[i];
            }

            for (int i = 0; i < sBytes.length; i++) {
                bBytes[START_PACKET.length + i] = sBytes[i];
            }

            for (int i = 0; i < END_PACKET.length; i++) {
                bBytes[START_PACKET.length + i + sBytes.length] = END_PACKET[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bBytes;
    }

    public static void main(String[] args) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        NumberFormat f = new DecimalFormat("####.##", symbols);
        System.out.println(f.format(0));
    }
}
