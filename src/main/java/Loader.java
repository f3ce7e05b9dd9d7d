import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Loads a document in a thread of its own and has the page show it.
 */
public final class Loader implements Runnable {
    private final Document document;
    private final String address, url;
    private boolean reload;

    Loader(Document document, String address, String url) {
        this.document = document;
        this.address = address;
        this.url = url;
    }

    /** Starts the load; reload asks for a fresh copy. */
    public void start(boolean reload) {
        this.reload = reload;
        document.aborted = false;
        document.setMode(Document.LOADING);
        // A reload in place leaves a newer load in the view's charge.
        Document loading = document.view.loadingDocument;
        if (!reload || loading == null || !loading.isBusy()) {
            document.view.loadingDocument = document;
        }
        new Thread(this).start();
    }

    /** Loads the same document again in place. */
    public void reload() {
        start(true);
    }

    /** Loads the document, then has the page take it, or shows why it failed. */
    public void run() {
        BrowserPage page = document.page;
        // Run here, so that the page is shown before an alert of this load.
        new BackgroundTask(page, 0).run();
        try {
            document.load(address, reload, true, url);
            if (!document.aborted) {
                page.timer.schedule(new BackgroundTask(page, 13), 0);
            }
        } catch (IOException e) {
            if (!BrowserPage.loadingSilently) {
                Alert alert = new Alert(null, document.errorInfo(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                page.display.setCurrent(alert, page);
            }
        }
    }
}
