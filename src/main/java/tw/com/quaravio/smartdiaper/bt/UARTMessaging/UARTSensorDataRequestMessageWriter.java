/*
 * Builds the sensor data request frame; m_periodSeconds, set by the caller before writing, becomes
 * the one body byte.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

public class UARTSensorDataRequestMessageWriter extends UARTMsgWriter
{
    public byte m_periodSeconds = 0;

    public UARTSensorDataRequestMessageWriter()
    {
        super();
        messageID = UARTMessageID.SensorDataRequest;
        subClass = this;
    }

    @Override
    protected void writeMessageBody()
    {
        // send the Data Request with the requested period
        m_outputStream.write(m_periodSeconds);
    }
}
