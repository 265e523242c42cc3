/*
 * Reads a sensor unique ID response and renders every byte from index 2 onward as lowercase hex
 * pairs joined by colons.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

public class UARTSensorUniqueIDResponseMsgReader extends UARTMsgReader
{
    String TAG = "UARTSensorUniqueIDResponseMsgReader";

    final float BATTERY_ZERO = 2.1f;
    final float BATTERY_MAX = 3.2f;

    public UARTSensorUniqueIDResponseMsgReader(byte[] message)
    {
        super(message);
    }

    public String getUniqueIDString()
    {
        StringBuilder MAC = new StringBuilder();
        for (int i = 2; i < m_messageBuffer.length; i++)
            MAC.append(String.format("%02x:", m_messageBuffer[i]));


        // If the buffer has 2 bytes or fewer, the builder is empty, and deleting at index -1
        // throws.
        MAC.deleteCharAt(MAC.length() - 1); // remove the last colon
        return MAC.toString();
    }

}
