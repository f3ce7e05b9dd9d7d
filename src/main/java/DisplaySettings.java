import java.util.Timer;

/**
 * Auto-scroll: its settings and its timer.
 */
public final class DisplaySettings {
    /** Time between two scroll steps, in the unit of MainMidlet.unitType. */
    public static int delay = 5;
    /** Scroll step in percent of the screen. */
    public static int percent = 50;
    /** Whether auto-scroll runs. */
    public static boolean enabled;
    /** Set at the document's end: the next run reloads it from its top. */
    public static boolean pendingReload;

    private static Timer timer;

    /** Restarts the auto-scroll timer with the current settings. */
    public static void save() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (enabled) {
            pendingReload = true;
            long period = delay * (MainMidlet.unitType == 1 ? 1000L : 60000L);
            timer = new Timer();
            timer.schedule(new BackgroundTask(MainMidlet.browserPage, 11), period, period);
        }
    }

    /** Reloads the shown document and goes to its top, or scrolls it one step. */
    public static void apply(boolean reload) {
        BrowserPage page = MainMidlet.browserPage;
        Document document = page.pageView.document;
        if (document == null) {
            return;
        }
        int lines = page.visibleLines();
        if (reload) {
            document.topLine = 0;
            document.loader.reload();
        } else if (document.topLine >= document.content.size() - lines) {
            pendingReload = true;
        } else {
            page.scroll(Strings.percentSupported ? Math.max(1, lines * percent / 100) : lines);
        }
    }
}
