/*
 * Frames outgoing UART requests. writeAndReturnMessage writes a placeholder length, the message
 * ID, the subclass body and a placeholder checksum. It then patches the length and checksum and
 * prepends 0xAA. Each subclass constructor must set messageID and subClass, or the call throws on
 * null.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import tw.com.quaravio.smartdiaper.util.byteUtils;

public abstract class UARTMsgWriter
{
    static final int Minimum_Valid_Message_Length = 4;
    protected byte[] m_messageBuffer;
    protected ByteArrayOutputStream m_outputStream;
    protected UARTMsgWriter subClass;
    protected UARTMessageID messageID;

    public UARTMsgWriter()
    {
    }

    public byte[] writeAndReturnMessage() throws IOException
    {
        m_outputStream = new ByteArrayOutputStream();
        m_outputStream.write(0);        // temp message length (valid length written later)
        m_outputStream.write((byte)messageID.value);
        subClass.writeMessageBody(); // call the writeMessageBody with expected properties
        m_outputStream.write(0);        // temp checksum (valid checksum written later)

        byte messageOut[] = m_outputStream.toByteArray().clone();
        // The length counts the ID and body only: a one-byte body gives a 4-byte array, so the
        // length is 2.
        messageOut[0] = (byte)(messageOut.length - 2); // length
        // Computed over the length, ID, body and the zero placeholder, so the placeholder adds
        // nothing to the sum.
        byte checkSum = createCheckSum(messageOut); // checksum
        messageOut[messageOut.length - 1] = checkSum;

        m_outputStream.reset();
        m_outputStream.write(0xAA); // frame start marker (ALWAYS)
        try
        {
            m_outputStream.write(messageOut);
            m_messageBuffer = m_outputStream.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return m_messageBuffer;
    }

    private byte createCheckSum(final byte[] byteArray)
    {
        // Subtracting every byte gives the negated sum, so the receiver's total including this
        // byte is 0 mod 256. For example, bytes summing to 7 give 0xF9.
        byte checkSum = 0;
        for (int i = 0; i < byteArray.length; i++)
            checkSum -= byteArray[i];
        // return just the lower byte
        return (byte)(((byte)byteUtils.toUnsignedInt(checkSum)) & 0xFF);
    }


    protected abstract void writeMessageBody();


}
