/*
 * Builds the enter-DFU-mode request frame, whose body is one zero byte, and leaves the framing,
 * length and checksum to UARTMsgWriter.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

public class UARTEnterDFURequestMessageWriter extends UARTMsgWriter
{
    public UARTEnterDFURequestMessageWriter()
    {
        super();
        messageID = UARTMessageID.EnterDFUModeRequest;
        subClass = this;
    }

    @Override
    protected void writeMessageBody()
    {
        // single zero byte as the message body
        m_outputStream.write(0);
    }
}
