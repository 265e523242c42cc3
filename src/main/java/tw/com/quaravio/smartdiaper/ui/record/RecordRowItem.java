package tw.com.quaravio.smartdiaper.ui.record;

/**
 * One row of a record list: a title and its count or time.
 */
public class RecordRowItem {
    private final String title;
    private final String count;

    public RecordRowItem(String title, String count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }
}
