/*
 * Drives the one browser that Browser.start brings up through jobs that JUnit runs in name order,
 * so each job begins from the page, document and screen the previous job left. The jobs check the
 * first page's layout and colors, key scrolling, the menu, that action 2 refills the emptied
 * content in place, that action 3 ends a load a silent server never answers, alerts for a missing
 * page and a refused connection, and that action 18 destroys the MIDlet.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, scroll, menu, reload and stop, errors, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest extends Browser {
    @BeforeClass
    public static void startBrowser() throws Exception {
        start();
    }

    @Test
    public void job1Start() {
        Document document = page.pageView.document;
        assertEquals("http://127.0.0.1:" + port + "/", document.url);
        assertEquals("Front page", document.getTitle());
        // The page must be longer than the screen, or job2Scroll would have no room to move.
        assertTrue(document.content.size() > page.visibleLines());
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Every wrapped line must fit the small system font within the screen width less 6 pixels.
        for (Object line : document.content) {
            assertTrue(font.stringWidth((String) line) <= page.getWidth() - 6);
        }
        assertEquals(0x000080, pixel(0, 0));
    }

    @Test
    public void job2Scroll() throws Exception {
        Document document = page.pageView.document;
        // A short press and release of 8 moves one line, once the animation has stopped.
        page.keyPressed(Canvas.KEY_NUM8);
        page.keyReleased(Canvas.KEY_NUM8);
        waitFor(() -> !page.animating && document.topLine == 1);
        // Holding 8 for a second keeps scrolling, so the top line ends up past 3.
        page.keyPressed(Canvas.KEY_NUM8);
        Thread.sleep(1000);
        page.keyReleased(Canvas.KEY_NUM8);
        waitFor(() -> !page.animating);
        int top = document.topLine;
        assertTrue(top > 3);
        // UP is a game action, so it is turned into this device's key code before pressing.
        page.keyPressed(page.getKeyCode(Canvas.UP));
        page.keyReleased(page.getKeyCode(Canvas.UP));
        waitFor(() -> !page.animating && document.topLine == top - 1);
    }

    @Test
    public void job3Menu() throws Exception {
        page.commandAction(BrowserPage.menuCommand, page);
        waitFor(() -> current() == page.menuList);
        // The menu has one entry per action, and entry 8 opens the Keys list.
        assertEquals(BrowserPage.actions.length, page.menuList.size());
        assertEquals("Keys", page.menuList.getString(8));
        page.menuList.setSelectedIndex(8, true);
        page.commandAction(List.SELECT_COMMAND, page.menuList);
        waitFor(() -> current() instanceof List && "Keys".equals(current().getTitle()));
        // Returns to the page so that the next job starts there.
        page.activate();
    }

    @Test
    public void job4ReloadAndStop() throws Exception {
        Document document = page.pageView.document;
        // The content is emptied so that a refill proves a new fetch, and the assertSame shows the
        // same document was reused.
        document.content = new Vector();
        page.midlet.handleAction(2);
        waitFor(() -> document.content.size() > 0 && !document.isBusy());
        assertSame(document, page.pageView.document);

        ServerSocket silent = silentServer();
        String server = Strings.serverUrl;
        // Strings.update reads serverUrl before it returns, so putting the old value back at once
        // affects only later loads.
        Strings.serverUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        Strings.update();
        Strings.serverUrl = server;
        // Waits for a new document that is still busy on the silent connection.
        waitFor(() -> page.pageView.loadingDocument != document && page.pageView.loadingDocument.isBusy());
        Document loading = page.pageView.loadingDocument;
        page.midlet.handleAction(3);
        silent.close();
        waitFor(() -> !loading.isBusy());
        // Gives any late alert time to appear before checking that the page is still the screen.
        Thread.sleep(200);
        assertSame(document, page.pageView.document);
        assertSame(page, current());
    }

    @Test
    public void job5Errors() throws Exception {
        Document document = page.pageView.document;
        // Strings.address joins these into "no.such.page", which the server answers with 404.
        Strings.addressHigh = "no";
        Strings.addressMiddle = "such";
        Strings.addressLow = "page";
        Strings.update();
        waitFor(() -> current() instanceof Alert);
        assertEquals("404 Not Found", ((Alert) current()).getString());
        page.activate();
        waitFor(() -> current() == page);

        String server = Strings.serverUrl;
        // Binding port 0 and closing it gives a port with nothing listening, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Strings.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        Strings.update();
        waitFor(() -> current() instanceof Alert);
        assertTrue(((Alert) current()).getString().contains("refused"));
        Strings.serverUrl = server;
        assertSame(document, page.pageView.document);
        assertEquals("News", load("news.example.org").getTitle());
    }

    @Test
    public void job6Exit() throws Exception {
        // destroyed reads the MIDlet's private flag by reflection.
        page.midlet.handleAction(18);
        assertTrue(destroyed());
    }
}
