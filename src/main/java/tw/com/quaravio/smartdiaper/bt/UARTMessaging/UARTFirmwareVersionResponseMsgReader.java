/*
 * Decodes a firmware version response held as a byte array. Byte 2 gives the version type, and
 * every byte from index 3 to the end goes into a readable version string.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

import java.util.Arrays;

import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersionType;
import tw.com.quaravio.smartdiaper.util.byteUtils;

public class UARTFirmwareVersionResponseMsgReader extends UARTMsgReader
{
    String TAG = "UARTFirmwareVersionResponseMsgReader";

    public UARTFirmwareVersionResponseMsgReader(byte[] message)
    {
        super(message);
    }

    public FirmwareVersionType getFirmwareVersionType()
    {
        return FirmwareVersionType.fromInt(m_messageBuffer[2]);
    }

    public String getFirmwareVersionString()
    {
        StringBuilder versionStringBuilder = new StringBuilder();
        byte[] v = Arrays.copyOfRange(m_messageBuffer, 3, m_messageBuffer.length);

        // For body bytes 0x76, 0x01, 0x02 the loop yields "v1.2.", so the string keeps a trailing
        // period. Values above 9 are appended as characters unchanged.
        for (int i = 0; i < v.length; i++)
        {
            int c = byteUtils.toUnsignedInt(v[i]);
            boolean addPeriod = false;
            // numeric values are turned into ASCII digits followed by a period
            if (c <= 9)
            {
                c = c+0x30;
                addPeriod = true;
            }
            versionStringBuilder.append((char)c);
            if (addPeriod == true)
                versionStringBuilder.append(".");
        }
        String versionString = versionStringBuilder.toString();
        // Every 'F' becomes 'J' and every ':' (0x3A) becomes '.', wherever they appear in the
        // built string.
        versionString = versionString.replace("F","J");
        versionString = versionString.replace(":", ".");
        return versionString;
    }

}
