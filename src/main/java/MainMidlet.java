import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The browser MIDlet: starts the page and the settings screens and runs the actions.
 */
public final class MainMidlet extends MIDlet {
    /** The browser's page. */
    public static BrowserPage browserPage;
    /** Unit of the auto-scroll delay: 1 seconds, else minutes. */
    public static int unitType;
    /** Most characters a result screen shows at a time. */
    public static int maxTextSize;
    /** Text constraints of the result screen. */
    public static int textConstraints;
    /** Whether the full text is shown uncut, with paging commands. */
    public static boolean extendedView;
    /** Whether a result text can be saved. */
    public static boolean saveEnabled;
    /** Whether the result screen offers the extra command. */
    public static boolean extraCommandEnabled;
    /** Whether the screen is at least 240 pixels wide. */
    public static boolean largeScreen;
    /** The server hosts offered, as host:port. */
    public static String[] serverHosts;
    /** Whether pages load through the custom URL. */
    public static boolean customUrlEnabled;
    /** The custom URL and the custom server host. */
    public static String customUrl = "", customHost = "";
    /** Whether the page paints the chosen image instead of the text. */
    public static boolean imageViewRequested;
    /** The MIDlet's display. */
    public Display display;

    private SettingsForms settingsForms;

    /** Shows d on the display. */
    public static void show(Displayable d) {
        browserPage.display.setCurrent(d);
    }

    /** Returns the lines from index first, blank ones left out when skipBlank, until their length reaches max. */
    public static Vector collectText(int first, Vector lines, boolean skipBlank, int max) {
        Vector result = new Vector();
        for (int i = first, length = 0; i < lines.size() && length < max; i++) {
            String line = (String) lines.elementAt(i);
            if (!skipBlank || line.trim().length() > 0) {
                result.addElement(line);
                length += line.length();
            }
        }
        return result;
    }

    /** Starts the browser on its first call. */
    protected void startApp() {
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        browserPage = new BrowserPage(this);
        settingsForms = new SettingsForms(this);
        unitType = Integer.parseInt(Strings.getProperty("Unit-Type"));
        maxTextSize = Integer.parseInt(Strings.getProperty("Max-Text-Size"));
        textConstraints = Integer.parseInt(Strings.getProperty("Text-Constraints"));
        extendedView = "true".equals(Strings.getProperty("Extended-View"));
        saveEnabled = "true".equals(Strings.getProperty("Save-Enabled"));
        extraCommandEnabled = "true".equals(Strings.getProperty("Extra-Command"));
        Strings.percentSupported = "true".equals(Strings.getProperty("Percent-Supported"));
        largeScreen = browserPage.getWidth() >= 240;
        Vector hosts = new Vector();
        String list = Strings.getProperty("Server-Hosts") + " ";
        for (int start = 0, end; (end = list.indexOf(' ', start)) != -1; start = end + 1) {
            if (end > start) {
                hosts.addElement(list.substring(start, end));
            }
        }
        serverHosts = new String[hosts.size()];
        hosts.copyInto(serverHosts);
        Strings.serverUrl = "http://" + serverHosts[0] + "/";
        Strings.restore();
        browserPage.initColors(true);
        BackgroundTask.setAutoRefresh(BackgroundTask.autoRefresh);
        DisplaySettings.save();
        show(browserPage);
        Strings.update();
    }

    /** Does nothing: the timers go on. */
    protected void pauseApp() {
    }

    /** Stops the timers. */
    protected void destroyApp(boolean unconditional) {
        browserPage.timer.cancel();
        BackgroundTask.setAutoRefresh(false);
        DisplaySettings.enabled = false;
        DisplaySettings.save();
    }

    /** Ends the MIDlet. */
    public void terminate(boolean unconditional) {
        destroyApp(unconditional);
        notifyDestroyed();
    }

    /** Does action id, named by BrowserPage.actions. */
    public void handleAction(int id) {
        BrowserPage page = browserPage;
        Document document = page.pageView.document;
        settingsForms.current = page;
        switch (id) {
        case 1:
            show(page.menuList);
            break;
        case 2:
            if (document != null) {
                document.loader.reload();
            }
            break;
        case 3:
            Document loading = page.pageView.loadingDocument;
            if (loading != null) {
                loading.aborted = true;
                loading.close();
            }
            page.repaintPage();
            break;
        case 4:
            show(page.history);
            break;
        case 5:
            settingsForms.showResult(false, false);
            break;
        case 6:
            settingsForms.showResult(true, false);
            break;
        case 7:
            settingsForms.showProxyForm();
            break;
        case 8:
            settingsForms.showHotkeyList();
            break;
        case 9:
            settingsForms.showAddressBox();
            break;
        case 10:
            settingsForms.showDetailForm();
            break;
        case 11:
            settingsForms.showCacheForm();
            break;
        case 12:
            imageViewRequested = page.imageDocument != null;
            page.activate();
            page.repaintPage();
            break;
        case 13:
            settingsForms.showImageList();
            break;
        case 14:
            settingsForms.showColorList();
            break;
        case 15:
            settingsForms.showResult(false, true);
            break;
        case 16:
            page.timer.schedule(new BackgroundTask(page, 9), 0);
            break;
        case 17:
            if (document != null) {
                page.pendingUrl = document.url;
                page.timer.schedule(new BackgroundTask(page, 7), 0);
            }
            break;
        case 18:
            terminate(false);
            break;
        default:
            break;
        }
    }
}
