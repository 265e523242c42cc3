package tw.com.quaravio.smartdiaper.ui.sensor;

/**
 * A scan row: the sensor's title and its position type in the section (1 top, 2 middle, 3 bottom,
 * 4 alone).
 */
public class RowItem {
    private final String title;
    private final int type;

    public RowItem(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
