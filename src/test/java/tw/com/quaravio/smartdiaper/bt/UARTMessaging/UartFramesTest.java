/*
 * Checks the UART message layer with no Bluetooth link. It covers the exact bytes each request
 * writer produces, the checksum check, the readers that pull values out of sensor replies,
 * version-string parsing in FirmwareInfo, and what each enum lookup returns for a code it does not
 * know. Readers are built directly from byte arrays that leave out the start byte.
 */
package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareInfo;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareTypes;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersion;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareVersionType;
import tw.com.quaravio.smartdiaper.event.InAppMessageID;
import tw.com.quaravio.smartdiaper.presenter.StatusLevel;
import tw.com.quaravio.smartdiaper.ui.main.TabIDs;
import tw.com.quaravio.smartdiaper.util.EventsManager;

@RunWith(RobolectricTestRunner.class)
public class UartFramesTest {
    /**
     * Casts each int to a byte, so values above 0x7F such as 0xAA keep their low eight bits and
     * the expected arrays can be written in hex.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void writersFrameTheirRequests() throws Exception {
        UARTSensorDataRequestMessageWriter data = new UARTSensorDataRequestMessageWriter();
        data.m_periodSeconds = 5;
        // Each request is a 0xAA start byte, a length, the id, one payload byte and a checksum.
        // Length, id, payload and checksum add up to a multiple of 256: here 2 + 1 + 5 + 0xF8 =
        // 0x100, and for the version request 2 + 4 + 1 + 0xF9 = 0x100.
        assertArrayEquals(bytes(0xAA, 2, 0x01, 5, 0xF8), data.writeAndReturnMessage());
        UARTFirmwareVersionRequestMessageWriter version = new UARTFirmwareVersionRequestMessageWriter();
        version.fwType = FirmwareVersionType.AppVersion;
        // The version request's payload byte is 1 for AppVersion.
        assertArrayEquals(bytes(0xAA, 2, 0x04, 1, 0xF9), version.writeAndReturnMessage());
        // Requests that have nothing to send still carry a zero payload byte, which keeps the
        // frame the same length.
        assertArrayEquals(bytes(0xAA, 2, 0x06, 0, 0xF8), new UARTSensorUniqueIDRequestMessageWriter().writeAndReturnMessage());
        assertArrayEquals(bytes(0xAA, 2, 0x03, 0, 0xFB), new UARTEnterDFURequestMessageWriter().writeAndReturnMessage());
    }

    @Test
    public void checksumAcceptsValidAndRejectsCorruptedFrames() throws Exception {
        UARTSensorDataRequestMessageWriter writer = new UARTSensorDataRequestMessageWriter();
        // The period is a single byte, so 120 is cast to fit.
        writer.m_periodSeconds = (byte) 120;
        byte[] frame = writer.writeAndReturnMessage();
        byte[] withoutStart = Arrays.copyOfRange(frame, 1, frame.length);
        // validateCheckSum takes the frame without its start byte and returns 0 for an intact
        // frame.
        assertEquals(0, UARTMsgReader.validateCheckSum(withoutStart));
        // Flipping one bit of the payload byte must make the result nonzero.
        withoutStart[2] ^= 0x10;
        assertNotEquals(0, UARTMsgReader.validateCheckSum(withoutStart));
    }

    @Test
    public void readersGiveTheSensorValues() {
        UARTSensorDataAndBatteryMsgReader data = new UARTSensorDataAndBatteryMsgReader(
                bytes(11, 0x81, 0, 0, 0x0A, 0x28, 0, 0, 0xB1, 0xBC, 0x02, 0xBC));
        assertEquals(26.0f, data.getTemperature(), 0.001f);
        assertEquals(45.5f, data.getHumidity(), 0.001f);
        // The battery bytes 0x02 0xBC hold 700, which maps to 32 %, matching batteryAdc 700 in
        // SensorLinkTest.
        assertEquals(32, data.getBatteryPercentage());
        // no battery bytes: 0 %; a zero temperature is invalid and reads 0
        UARTSensorDataAndBatteryMsgReader shortFrame = new UARTSensorDataAndBatteryMsgReader(bytes(9, 0x81, 0, 0, 0, 0, 0, 0, 0x03, 0xE8));
        assertEquals(0, shortFrame.getBatteryPercentage());
        assertEquals(0f, shortFrame.getTemperature(), 0f);

        // Type byte 1 in the reply is AppVersion; the expected string "Jv1.2." has the same form
        // that FirmwareInfo parses below.
        UARTFirmwareVersionResponseMsgReader version = new UARTFirmwareVersionResponseMsgReader(bytes(6, 0x84, 1, 'F', 'v', 1, 2));
        assertEquals(FirmwareVersionType.AppVersion, version.getFirmwareVersionType());
        assertEquals("Jv1.2.", version.getFirmwareVersionString());
        // Each ID byte becomes two lower-case hex digits, and the digit pairs are joined by
        // colons.
        assertEquals("0a:ab", new UARTSensorUniqueIDResponseMsgReader(bytes(3, 0x86, 0x0A, 0xAB)).getUniqueIDString());
    }

    @Test
    public void firmwareInfoParsesVersionsAndTypes() {
        FirmwareInfo info = new FirmwareInfo();
        // A type that was never set reads as version 0 with type EMPTY.
        FirmwareVersion unknown = info.getFirmwareVersionNumeric(FirmwareVersionType.AppVersion);
        assertEquals(0, unknown.major);
        assertEquals(FirmwareTypes.EMPTY, unknown.type);
        // The letter selects the type and the numbers give major and minor, so "Jv1.2." parses as
        // HOME 1.2.
        info.setFirmwareInfo(FirmwareVersionType.AppVersion, "Jv1.2.");
        FirmwareVersion home = info.getFirmwareVersionNumeric(FirmwareVersionType.AppVersion);
        assertEquals(1, home.major);
        assertEquals(2, home.minor);
        assertEquals(FirmwareTypes.HOME, home.type);
        info.setFirmwareInfo(FirmwareVersionType.BootloaderVersion, "Yv3.10.");
        FirmwareVersion hospital = info.getFirmwareVersionNumeric(FirmwareVersionType.BootloaderVersion);
        // Minor 10 shows that multi-digit parts are read as whole numbers.
        assertEquals(10, hospital.minor);
        assertEquals(FirmwareTypes.HOSPITAL, hospital.type);
    }

    @Test
    public void unknownCodesFallBack() {
        // Each lookup falls back for an unknown code: most return UNKNOWN, firmware types return
        // EMPTY, tabs return Status and levels return GRAY.
        assertEquals(UARTMessageID.UNKNOWN, UARTMessageID.fromInt(0x42));
        assertEquals(FirmwareVersionType.UNKNOWN, FirmwareVersionType.fromInt(9));
        assertEquals(FirmwareTypes.EMPTY, FirmwareTypes.fromString("Q"));
        assertEquals(EventsManager.EventType.UNKNOWN, EventsManager.EventType.fromInt(99));
        assertEquals(EventsManager.EventFrequencyType.UNKNOWN, EventsManager.EventFrequencyType.fromString(null));
        assertEquals(EventsManager.EventFrequencyType.Weekly, EventsManager.EventFrequencyType.fromString("Weekly"));
        assertEquals(TabIDs.Status, TabIDs.fromInt(9));
        assertEquals(StatusLevel.GRAY, StatusLevel.fromInt(9));
        assertEquals(InAppMessageID.UNKNOWN, InAppMessageID.fromString("nothing"));
    }
}
