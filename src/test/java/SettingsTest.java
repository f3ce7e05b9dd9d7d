/*
 * Steps in name order through the settings screens on the shared browser: cache, display,
 * connection, connection test, address and keys. Each job edits a form and gives done, which
 * applies the edit, or close, which drops it. The job then checks the page, the document or the
 * static settings the change reaches. Several jobs put settings back, such as auto refresh, the
 * display setting, customUrlEnabled and serverUrl, so that later jobs and classes find the browser
 * as before.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cache, display, connection, connection test, address and keys screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends Browser {
    /**
     * All four are read once by reflection from SettingsForms.
     */
    static SettingsForms forms;
    /**
     * Done applies a screen's edits; close leaves them out.
     */
    static Command done, close;

    @BeforeClass
    public static void startBrowser() throws Exception {
        start();
        forms = forms();
        done = command(forms, "doneCommand");
        close = command(forms, "closeCommand");
    }

    /**
     * Sets the server, returns to the page and runs action 16. After 300 ms it returns the alert
     * shown, or null while the test is still waiting for an answer.
     */
    static Alert alert(String server) throws Exception {
        Strings.serverUrl = server;
        page.activate();
        page.midlet.handleAction(16);
        Thread.sleep(300);
        return current() instanceof Alert ? (Alert) current() : null;
    }

    @Test
    public void job1Cache() throws Exception {
        Form form = show(11, Form.class);
        // The cache gauge starts at 95; the job sets it to 1 and picks choice 0 before giving
        // done.
        assertEquals(95, ((Gauge) form.get(0)).getValue());
        ((Gauge) form.get(0)).setValue(1);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        forms.commandAction(done, form);
        Document front = page.pageView.document, news = load("news.example.org");
        // The refresh refills the emptied content of the news page.
        news.content = new Vector();
        waitFor(() -> news.content.size() > 0);
        front.content = new Vector();
        // restore calls setAutoRefresh, so the refresh follows the restored front page too.
        page.pageView.restore(front);
        waitFor(() -> front.content.size() > 0);

        form = show(11, Form.class);
        ((Gauge) form.get(0)).setValue(50);
        // A close after moving the gauge to 50 keeps refreshSeconds at the 1 set by done.
        forms.commandAction(close, form);
        assertEquals(1, BackgroundTask.refreshSeconds);
        // Auto refresh is turned off and saved so that later jobs are not reloaded under them.
        BackgroundTask.setAutoRefresh(false);
        Strings.save();
    }

    @Test
    public void job2Display() throws Exception {
        Form form = show(10, Form.class);
        // The display form has three items: the delay gauge, the percent gauge and the on choice.
        assertEquals(3, form.size());
        ((Gauge) form.get(0)).setValue(1);
        ((Gauge) form.get(1)).setValue(50);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        forms.commandAction(done, form);
        Document document = page.pageView.document;
        // With no key pressed, the page scrolls by itself half a screen, at 50 percent, once done
        // is given.
        waitFor(() -> document.topLine > 0 && !page.animating);
        assertEquals(page.visibleLines() / 2, document.topLine);
        document.topLine = document.content.size() - page.visibleLines();
        waitFor(() -> document.topLine == 0);
        DisplaySettings.enabled = false;
        DisplaySettings.save();
    }

    @Test
    public void job3Connection() throws Exception {
        Document.loginName = null;
        Form form = show(7, Form.class);
        assertEquals("Not logged in", form.get(2).getLabel());
        ChoiceGroup custom = (ChoiceGroup) form.get(0), hosts = (ChoiceGroup) form.get(5);
        TextField customUrl = (TextField) form.get(1);
        assertEquals(0, hosts.getSelectedIndex());
        assertEquals(TextField.UNEDITABLE, customUrl.getConstraints());
        custom.setSelectedIndex(0, true);
        // setSelectedIndex does not notify the listener, so itemStateChanged is called to make the
        // address field editable.
        forms.itemStateChanged(custom);
        assertEquals(TextField.URL, customUrl.getConstraints());
        custom.setSelectedIndex(0, false);
        // Host 1 is the second entry of the Server-Hosts property, localhost, so done reloads from
        // it.
        hosts.setSelectedIndex(1, true);
        forms.commandAction(done, form);
        waitFor(() -> page.pageView.document.url.equals("http://localhost:" + port + "/"));

        form = show(7, Form.class);
        assertEquals("Logged in", form.get(2).getLabel());
        assertEquals(1, ((ChoiceGroup) form.get(5)).getSelectedIndex());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((TextField) form.get(1)).setString("http://127.0.0.1:" + port + "/news.example.org");
        forms.commandAction(done, form);
        waitFor(() -> "News".equals(page.pageView.document.getTitle()));
        // Turned off so that later loads use serverUrl again.
        MainMidlet.customUrlEnabled = false;
    }

    @Test
    public void job4TestConnection() throws Exception {
        String server = "http://127.0.0.1:" + port + "/";
        assertEquals("Connection OK", alert(server).getString());
        ServerSocket silent = silentServer();
        // A silent server gives no alert within 300 ms.
        assertTrue(alert("http://127.0.0.1:" + silent.getLocalPort() + "/") == null);
        // Action 3 ends that wait, and the page stays the current screen.
        page.midlet.handleAction(3);
        silent.close();
        Thread.sleep(300);
        assertSame(page, current());
        // Once closed, the same port refuses the connection.
        assertTrue(alert("http://127.0.0.1:" + silent.getLocalPort() + "/").getString().startsWith("Connection failed: Connection refused"));
        Strings.serverUrl = server;
    }

    @Test
    public void job5Address() throws Exception {
        Document before = page.pageView.document;
        TextBox box = show(9, TextBox.class);
        box.setString("news.example.org");
        forms.commandAction(done, box);
        // The new document's address is serverUrl followed by the typed text.
        waitFor(() -> page.pageView.document != before && (Strings.serverUrl + "news.example.org").equals(page.pageView.document.url));
        box = show(9, TextBox.class);
        assertEquals("news.example.org", box.getString());
        // An empty address loads the front page again.
        box.setString("");
        forms.commandAction(done, box);
        waitFor(() -> "Front page".equals(page.pageView.document.getTitle()));
        forms.commandAction(command(forms, "previousCommand"), show(9, TextBox.class));
        waitFor(() -> "Connection".equals(current().getTitle()));
        forms.commandAction(command(forms, "nextCommand"), show(9, TextBox.class));
        waitFor(() -> "Keys".equals(current().getTitle()));
    }

    /**
     * Selects index, gives command, and returns the next List that appears.
     */
    static List choose(List list, int index, Command command) throws Exception {
        list.setSelectedIndex(index, true);
        forms.commandAction(command, list);
        waitFor(() -> current() != list && current() instanceof List);
        return (List) current();
    }

    @Test
    public void job6Keys() throws Exception {
        List keys = show(8, List.class);
        assertEquals("1: Reload", keys.getString(1));
        List options = choose(keys, 1, List.SELECT_COMMAND);
        // The option list opens on the key's current action, 2; option indexes match action ids,
        // so option 8 sets the Keys action.
        assertEquals(2, options.getSelectedIndex());
        keys = choose(options, 8, command(forms, "okCommand"));
        assertEquals("1: Keys", keys.getString(1));
        assertEquals("#3: None", keys.getString(8));
        // Row 8 is the hold action of key 3, set here to action 9, the address box.
        keys = choose(choose(keys, 8, List.SELECT_COMMAND), 9, command(forms, "okCommand"));
        forms.commandAction(done, keys);
        page.keyPressed(Canvas.KEY_NUM1);
        page.keyReleased(Canvas.KEY_NUM1);
        waitFor(() -> "Keys".equals(current().getTitle()));
        page.keyPressed(Canvas.KEY_NUM3);
        // Holding 3 for 700 ms runs its hold action and shows the address TextBox.
        Thread.sleep(700);
        page.keyReleased(Canvas.KEY_NUM3);
        waitFor(() -> current() instanceof TextBox);

        keys = choose(choose(show(8, List.class), 1, List.SELECT_COMMAND), 3, command(forms, "okCommand"));
        assertEquals(3, BrowserPage.keyActions[1]);
        forms.commandAction(close, keys);
        // Close drops the unapplied choice, so key 1 keeps action 8.
        assertEquals(8, BrowserPage.keyActions[1]);
        BrowserPage.keyActions[1] = BrowserPage.holdKeyActions[3] = 0;
        // Restoring from the saved record brings back the key actions set with done.
        Strings.restore();
        assertEquals(8, BrowserPage.keyActions[1]);
        assertEquals(9, BrowserPage.holdKeyActions[3]);
    }
}
