/**
 * What the page shows: the shown document and the one loading.
 */
public final class PageView {
    /** The shown document. */
    public Document document;
    /** The document loading, or last loaded. */
    public Document loadingDocument;

    private final BrowserPage page;

    PageView(BrowserPage page) {
        this.page = page;
    }

    /** Returns whether the page is the current screen. */
    public boolean hasFocus() {
        return page.isShown();
    }

    /** Shows the given document again; the auto-refresh follows it. */
    public void restore(Document entry) {
        document = entry;
        page.layout();
        page.repaintPage();
        BackgroundTask.setAutoRefresh(BackgroundTask.autoRefresh);
    }
}
