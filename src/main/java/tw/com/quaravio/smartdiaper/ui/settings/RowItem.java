package tw.com.quaravio.smartdiaper.ui.settings;

import tw.com.quaravio.smartdiaper.util.SettingsManager;

/**
 * A settings row: its title, its position type in the section (0 header, 1 top, 2 middle,
 * 3 bottom, 4 alone) and, for a switch row, the boolean setting it shows.
 */
public class RowItem {
    private final String title;
    private final int type;
    private final SettingsManager.Settings settingID;

    public RowItem(String title, int type) {
        this(title, type, null);
    }

    public RowItem(String title, int type, SettingsManager.Settings settingID) {
        this.title = title;
        this.type = type;
        this.settingID = settingID;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public SettingsManager.Settings getSettingID() {
        return settingID;
    }
}
