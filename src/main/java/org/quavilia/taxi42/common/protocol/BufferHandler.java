/*
 * Frames UTF-8 text as two 0 bytes, the payload, then two -1 bytes, and pulls framed payloads back
 * out of a receive buffer. stringToBytes builds a frame. extractParamsFromBuffer finds the first
 * start pair and then the first end pair after it, returns the bytes between them and closes the
 * gap in the buffer.
 */
package org.quavilia.taxi42.common.protocol;

public class BufferHandler {

    public static final byte BEGIN_PACKET_BYTE = 0;
    public static final byte END_PACKET_BYTE = -1;
    public static final byte[] BEGIN_PACKET = {BEGIN_PACKET_BYTE, BEGIN_PACKET_BYTE};
    public static final byte[] END_PACKET = {END_PACKET_BYTE, END_PACKET_BYTE};

    public static byte[] extractParamsFromBuffer(byte[] iBytes, int dataLength) {
        int i, j;
        boolean isBeg = false;
        boolean isEnd = false;
        int end_b = 0;
        int beg_b = 0;

        // The scan stops BEGIN_PACKET.length bytes short so that iBytes[i + j] stays inside the
        // filled part. If dataLength is below 2, the loop never runs and the method returns null.
        int end = dataLength - BEGIN_PACKET.length;
        for (i = 0; i <= end; i++) {
            isBeg = true;

            for (j = 0; j < BEGIN_PACKET.length; j++) {
                if (iBytes[i + j] == BEGIN_PACKET[j])
                    isBeg = true;
                else
                    isBeg = false;
                if (!isBeg) {
                    break;
                }
            }
            if (isBeg) {
                beg_b = i;
                break;
            }
            beg_b = 0;
        }

        if (isBeg) {
            end = dataLength - END_PACKET.length;
            // Starting the search at beg_b cannot match the start pair itself, because 0 is never
            // -1.
            for (i = beg_b; i <= end; i++) {
                isEnd = true;

                for (j = 0; j < END_PACKET.length; j++) {
                    if (iBytes[i + j] == END_PACKET[j])
                        isEnd = true;
                    else
                        isEnd = false;
                    if (!isEnd) {
                        break;
                    }
                }

                if (isEnd) {
                    end_b = i;
                    break;
                }
                end_b = 0;
            }
        }

        byte[] oBytes = null;
        if (isBeg && isEnd) {
            // The payload size excludes both markers. Example: with dataLength 7 and bytes
            // 0,0,65,66,-1,-1,7, beg_b is 0, end_b is 4, size is 2 and the result is {65,66}. The
            // shift loop then moves the 7 down to index 0.
            int size = end_b - (beg_b + BEGIN_PACKET.length);
            oBytes = new byte[size];

            System.arraycopy(iBytes, beg_b + BEGIN_PACKET.length, oBytes, 0, oBytes.length);

            // shift the remaining data over the extracted packet
            for (j = end_b + END_PACKET.length, i = 0; j < dataLength; i++, j++)
                iBytes[i + beg_b] = iBytes[j];

        }
        // Returns null if either marker pair is missing, and iBytes is then left untouched. On
        // success, the valid length shrinks by end_b + 2 - beg_b; this method does not return that
        // figure, and the old bytes past the new end stay in place.
        return oBytes;
    }

    public static byte[] stringToBytes(String iStr) {
        byte[] bBytes = null;

        try {
            byte[] sBytes = iStr.getBytes("UTF-8");
            bBytes = new byte[sBytes.length + BEGIN_PACKET.length + END_PACKET.length];

            for (int i = 0; i < BEGIN_PACKET.length; i++) {
                bBytes[i] = BEGIN_PACKET[i];
            }

            for (int i = 0; i < sBytes.length; i++) {
                bBytes[BEGIN_PACKET.length + i] = sBytes[i];
            }

            for (int i = 0; i < END_PACKET.length; i++) {
                bBytes[BEGIN_PACKET.length + i + sBytes.length] = END_PACKET[i];
            }
        } catch (Exception e) {
            // A null iStr raises NullPointerException, which is caught here, so the method returns
            // null.
            e.printStackTrace();
        }
        return bBytes;
    }
}
