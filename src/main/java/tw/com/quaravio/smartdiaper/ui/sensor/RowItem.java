package tw.com.quaravio.smartdiaper.ui.sensor;

/**
 * A scan row: the sensor's title and its position type in the section (1 top, 2 middle, 3 bottom,
 * 4 alone); the settings row without a setting.
 */
public class RowItem extends tw.com.quaravio.smartdiaper.ui.settings.RowItem {
    public RowItem(String title, int type) {
        super(title, type);
    }
}
