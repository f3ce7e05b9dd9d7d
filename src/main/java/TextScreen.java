import javax.microedition.lcdui.TextBox;

/**
 * A text box that shows a long text one page of maxSize characters at a time.
 */
public final class TextScreen extends TextBox {
    /** The whole text. */
    public String text = "";
    /** The page shown. */
    public int page;

    private final int pageSize;

    /** Makes the screen showing page page of text. */
    public TextScreen(String title, String text, int maxSize, int constraints, int page) {
        super(title, "", maxSize, constraints);
        pageSize = maxSize;
        this.page = page;
        setString(text);
    }

    /** Keeps the whole text and shows the current page of it. */
    public void setString(String text) {
        this.text = text;
        showPage(page);
    }

    /** Shows page p, kept within the text. */
    public void showPage(int p) {
        page = Math.max(0, Math.min(p, (text.length() - 1) / pageSize));
        super.setString(text.substring(page * pageSize, Math.min(text.length(), (page + 1) * pageSize)));
    }
}
