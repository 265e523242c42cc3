/*
 * Builds the sensor unique ID request frame, whose body is a single zero byte, through the shared
 * framing in UARTMsgWriter.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

public class UARTSensorUniqueIDRequestMessageWriter extends UARTMsgWriter
{
    public UARTSensorUniqueIDRequestMessageWriter()
    {
        super();
        messageID = UARTMessageID.SensorUniqueIDRequest;
        subClass = this;
    }

    @Override
    protected void writeMessageBody()
    {
        // single zero byte as the message body
        m_outputStream.write(0);
    }
}
