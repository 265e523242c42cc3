/*
 * Base for readers that wrap a received frame's bytes. It offers a static checksum test and a
 * big-endian helper that builds an int from four bytes.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

import tw.com.quaravio.smartdiaper.util.byteUtils;

public class UARTMsgReader
{
    static final int Minimum_Valid_Message_Length = 4;
    protected byte[] m_messageBuffer;

    public UARTMsgReader(byte message[])
    {
        m_messageBuffer = message;
    }

    /**
     * Sums len, id, body and checksum; a valid frame gives 0 (mod 256).
     */
    public static int validateCheckSum(byte[] byteArray)
    {
        // For example, with length 2, ID 0x04, body 0x01 and checksum 0xF9 (-7), the sum is
        // 2+4+1-7 = 0. A 0xAA start marker must not be included.
        int checkSum = 0;
        for (int i = 0; i < byteArray.length; i++)
            checkSum += byteArray[i];
        return checkSum & 0xFF;
    }

    static public int bytesToInt32(byte b0, byte b1, byte b2, byte b3) {
        int number = 0;
        number += (byteUtils.toUnsignedInt(b0) << 24);
        number += (byteUtils.toUnsignedInt(b1) << 16);
        number += (byteUtils.toUnsignedInt(b2) << 8);
        number += (byteUtils.toUnsignedInt(b3) << 0);
        return number;
    }

}
