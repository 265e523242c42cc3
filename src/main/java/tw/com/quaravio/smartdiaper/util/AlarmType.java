package tw.com.quaravio.smartdiaper.util;

/**
 * Notification and alarm slots of one peripheral: the wet-diaper alarm, its three reminders and
 * the disconnect notice.
 */
public enum AlarmType
{
    DiaperAlarm(0),
    DiaperAlarmReminder1(1),
    DiaperAlarmReminder2(2),
    DiaperAlarmReminder3(3),
    Disconnected(4);

    int value;

    AlarmType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
