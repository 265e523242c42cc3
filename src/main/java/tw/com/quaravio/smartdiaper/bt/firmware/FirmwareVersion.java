package tw.com.quaravio.smartdiaper.bt.firmware;

/**
 * Major and minor number and type letter of a firmware; 0.0 of type EMPTY until parsed.
 */
public class FirmwareVersion
{
    public int major = 0;
    public int minor = 0;
    public FirmwareTypes type = FirmwareTypes.EMPTY;

    /**
     * True when this version is later than the other one.
     */
    public boolean isNewerThan(FirmwareVersion other)
    {
        return major > other.major || (major == other.major && minor > other.minor);
    }

    @Override
    public String toString()
    {
        return major + "." + minor;
    }
}
