package tw.com.quaravio.smartdiaper.bt.UARTMessaging;

import android.util.Log;

import tw.com.quaravio.smartdiaper.util.byteUtils;

public class UARTSensorDataAndBatteryMsgReader extends UARTMsgReader
{
    String TAG = "UARTSensorDataAndBatteryMsgReader";

    final float BATTERY_ZERO = 2.1f;
    final float BATTERY_MAX = 3.2f;

    public UARTSensorDataAndBatteryMsgReader(byte[] message)
    {
        super(message);
    }

    /**
     * Bytes 2 to 5 are a signed big-endian value divided by 100. Example: 2600 gives 26.0.
     */
    public float getTemperature()
    {
        int numericTemp;
        numericTemp = bytesToInt32( m_messageBuffer[2], m_messageBuffer[3], m_messageBuffer[4], m_messageBuffer[5] );

        float temp = (float)(numericTemp / 100.0);

        // check for reasonable temperature value and handle invalid values
        if ( temp > 1000.0f || temp < -1000.0f || temp == 0 )
        {
            Log.e(TAG, "INVALID TEMPERATURE VALUE RECEIVED: " + temp);

            temp = 0;
        }

        return temp;
    }

    /**
     * Bytes 6 to 9 are a signed big-endian value divided by 1000. Example: 45500 gives 45.5, and
     * the same 0 rule applies.
     */
    public float getHumidity()
    {
        int numericHumidity;
        numericHumidity = bytesToInt32( m_messageBuffer[6], m_messageBuffer[7], m_messageBuffer[8], m_messageBuffer[9] );

        float humidity = (float)(numericHumidity / 1000.0);

        // check for reasonable humidity value and handle invalid values
        if ( humidity > 1000.0f || humidity < -1000.0f || humidity == 0 )
        {
            Log.e(TAG, "INVALID lastHumidity VALUE RECEIVED: " + humidity);

            humidity = 0;
        }

        return humidity;
    }

    /**
     * Bytes 10 and 11 are an unsigned big-endian 10-bit ADC reading scaled by 3.6/1024. Example:
     * 700 gives about 2.46 V. Buffers shorter than 12 bytes give 0.
     */
    public float getBatteryVoltage()
    {
        float voltage = 0;

        if ( m_messageBuffer.length >= 12 )
        {
            // read ADC value bytes, using correct signedness. Convert from bytes to int and format to float
            int ADCvalue = bytesToInt32((byte)0, (byte)0,
                    (byte) byteUtils.toUnsignedInt(m_messageBuffer[10]),
                    (byte) byteUtils.toUnsignedInt(m_messageBuffer[11])
                    );

            voltage = (float)(ADCvalue * 3.0 * 1.2/*full scale ref*/ / 1024.0/*full scale 10 bit*/);
        }

        return voltage;
    }

    // THIS IS TEMPORARY. IT IS LOOKING INTO THE SENSOR TAG BATTERY STATE TO ESTIMATE THE LIFECYCLE. THIS JUST A ESTIMATE TO DISPLAY SOMETHING REASONABLE TO USERS.
    // empty = 2.1v
    // full  = 3.2v
    public int getBatteryPercentage()
    {
        // here we need to convert the voltage into a percentage
        int batteryPercentage = (int)(((getBatteryVoltage() - BATTERY_ZERO)*100.0)/(BATTERY_MAX - BATTERY_ZERO
        ));
        // The result is truncated and clamped to 0..100. Example: 2.46 V gives (0.36*100)/1.1,
        // which is 32. Short buffers read 0 V and so give 0.
        if (batteryPercentage > 100)
            batteryPercentage = 100;
        if (batteryPercentage < 0)
            batteryPercentage = 0;

        return batteryPercentage;
    }
}
