/*
 * Keeps one version string per firmware version type and parses strings shaped like a type letter,
 * 'v', then major '.' minor into a FirmwareVersion. The three listed types start as "?", which
 * contains no 'v', so parsing them leaves every field at its default. A type that was never set
 * maps to null, and building the matcher then throws.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareInfo
{
    private Map<FirmwareVersionType, String> allFirmwareInfo = new HashMap<>();
    public FirmwareInfo()
    {
        // set all firmware info to "unknown" when initialized
        setFirmwareInfo(FirmwareVersionType.AppVersion, "?");
        setFirmwareInfo(FirmwareVersionType.BootloaderVersion, "?");
        setFirmwareInfo(FirmwareVersionType.SoftRadioVersion, "?");
    }
    public void setFirmwareInfo(FirmwareVersionType firmwareVersionType, String versionString)
    {
        allFirmwareInfo.put(firmwareVersionType, versionString);
    }
    public String getFirmwareVersionString(FirmwareVersionType firmwareVersionType)
    {
        String versionString = allFirmwareInfo.get(firmwareVersionType);
        return versionString;
    }

    public FirmwareVersion getFirmwareVersionNumeric(FirmwareVersionType firmwareVersionType)
    {
        FirmwareVersion fwVersion = new FirmwareVersion();
        // break the value into two parts. Major, minor
        String versionString = allFirmwareInfo.get(firmwareVersionType);
        // Matches a 'v' that has no '_' anywhere after it, plus the rest of the string. For
        // "Jv1.2." the match starts at the 'v', and the subset taken below is "1.2.".
        Pattern pattern = Pattern.compile("v(?!.*.*_)(.*.*)");
        Matcher matcher = pattern.matcher(versionString);
        if (matcher.find() == true)
        {
            // the part after the 'v' holds the version numbers
            String versionStringSubset = versionString.substring(matcher.start() + 1, matcher.end());

            // Trailing empty parts are dropped, so "1.2." splits into "1" and "2". "1" alone gives
            // one part and updates nothing.
            String[] twoStringVersions = versionStringSubset.split("[.]");


            // parse to an integer if possible, otherwise, just go unknown.
            if (twoStringVersions.length >= 2)
            {
                Integer num;

                Integer major = null;
                Integer minor = null;
                try
                {
                    // A part that is not a number, such as "2a", throws here; the exception is
                    // printed and that field keeps its default.
                    num = Integer.parseInt(twoStringVersions[0]);

                    major = Integer.valueOf(num);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                if (major != null)
                    fwVersion.major = major;

                try
                {
                    num = Integer.parseInt(twoStringVersions[1]);
                    minor = Integer.valueOf(num);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                if (minor != null)
                    fwVersion.minor = minor;
            }


        // Check the firmware type
        String type = "";
        // Finds the first character that comes right before a 'v'; "Jv1.2." gives "J". This lookup
        // sits inside the first match's block, so it runs only when a usable 'v' was found.
        pattern = Pattern.compile("(.)v");
        matcher = pattern.matcher(versionString);
        if (matcher.find() == true)
        {
            type = versionString.substring(matcher.start(), ((matcher.start() + 1)));

            fwVersion.type = FirmwareTypes.fromString(type);
        }
        }
        return fwVersion;
    }

}
