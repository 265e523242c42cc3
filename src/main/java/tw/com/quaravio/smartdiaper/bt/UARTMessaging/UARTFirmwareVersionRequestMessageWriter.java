/*
 * Builds the firmware version request frame; the caller sets fwType before calling
 * writeAndReturnMessage, and its value becomes the single body byte.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersionType;

public class UARTFirmwareVersionRequestMessageWriter extends UARTMsgWriter
{
    /**
     * Read only when a frame is written, so a change affects the next frame written.
     */
    public FirmwareVersionType fwType = FirmwareVersionType.UNKNOWN;

    public UARTFirmwareVersionRequestMessageWriter()
    {
        super();
        messageID = UARTMessageID.FirmwareVersionRequest;
        subClass = this;
    }

    @Override
    protected void writeMessageBody()
    {
        // send the requested firmware version type
        byte fwTypeMsg = ((byte)fwType.getValue());
        m_outputStream.write(fwTypeMsg);
    }

}
