/*
 * Runs in name order against the shared browser, using the SettingsForms instance taken from the
 * MIDlet. The jobs set the title bar color with a gauge picker and follow pixel(0,0) through done,
 * reset, close and initColors. They list the images of the pictures page, page through text
 * screens cut by maxTextSize, and save, reopen and replace a text. They go back through history,
 * and end with action 17, which destroys the MIDlet, so that job must stay last.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Colors, images, result texts, saved text, history, open externally. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ColorsTextTest extends Browser {
    /**
     * Read once by reflection from the MIDlet's settingsForms field.
     */
    static SettingsForms forms;

    @BeforeClass
    public static void startBrowser() throws Exception {
        start();
        forms = forms();
    }

    @Test
    public void job1Colors() throws Exception {
        List list = show(14, List.class);
        assertEquals("3.Title bar", list.getString(2));
        list.setSelectedIndex(2, true);
        forms.commandAction(List.SELECT_COMMAND, list);
        waitFor(() -> current() instanceof GotoPageTask);
        GotoPageTask picker = (GotoPageTask) current();
        // Gauge 2 holds the blue part, 0x80 of 0x000080; with gauge 0 at 255 and gauge 2 at 0, the
        // color becomes 0xFF0000.
        assertEquals(0x80, ((Gauge) picker.get(2)).getValue());
        ((Gauge) picker.get(0)).setValue(255);
        ((Gauge) picker.get(2)).setValue(0);
        picker.commandAction(command(picker, "okCommand"), picker);
        // The OK command applies the color at once, before done is given.
        assertEquals(0xFF0000, pixel(0, 0));
        forms.commandAction(command(forms, "doneCommand"), forms.colorList);
        // Reset shows the default navy, but close then puts back the red that done kept.
        forms.commandAction(command(forms, "resetCommand"), show(14, List.class));
        assertEquals(0x000080, pixel(0, 0));
        forms.commandAction(command(forms, "closeCommand"), forms.colorList);
        assertEquals(0xFF0000, pixel(0, 0));
        page.initColors(false);
        page.initColors(true);
        // The pair of initColors calls still ends on the kept red.
        assertEquals(0xFF0000, pixel(0, 0));
        forms.commandAction(command(forms, "previousCommand"), show(14, List.class));
        waitFor(() -> "Cache".equals(current().getTitle()));
        forms.commandAction(command(forms, "nextCommand"), show(14, List.class));
        // The next screen's title begins with a space, and the test matches it as it is.
        waitFor(() -> " Display".equals(current().getTitle()));
    }

    @Test
    public void job2Images() throws Exception {
        load("pics.example.org");
        List list = show(13, List.class);
        // The pictures page has two images: the first is 16 by 4 pixels, the second 16 pixels
        // tall.
        assertEquals(2, list.size());
        assertEquals("2", list.getString(1));
        assertEquals(16, list.getImage(0).getWidth());
        assertEquals(4, list.getImage(0).getHeight());
        assertEquals(16, list.getImage(1).getHeight());
        list.setSelectedIndex(1, true);
        forms.commandAction(List.SELECT_COMMAND, list);
        waitFor(() -> current() == page);
        // With image 1 chosen, the bottom middle pixel of the page is 0x0000C8.
        assertEquals(0x0000C8, pixel(page.getWidth() / 2, page.getHeight() - 1));
        page.keyPressed(Canvas.KEY_NUM5);
        assertFalse(MainMidlet.imageViewRequested);
        load("news.example.org");
        // On the news page, action 13 leaves the page as the current screen.
        page.midlet.handleAction(13);
        Thread.sleep(200);
        assertSame(page, current());
    }

    @Test
    public void job3Texts() throws Exception {
        // With topLine at 1 and a 30 character limit, action 5's text starts at the second line
        // and is at most 30 characters long.
        load("pics.example.org").topLine = 1;
        MainMidlet.maxTextSize = 30;
        TextScreen text = show(5, TextScreen.class);
        assertTrue(text.text.startsWith("A tall picture:"));
        assertTrue(text.text.length() <= 30);
        page.commandAction(BrowserPage.menuCommand, text);
        waitFor(() -> current() == page.menuList);

        text = show(6, TextScreen.class);
        // The text is 32 characters long and the page size is 30, so page 0 holds characters 0 to
        // 29 and page 1, the last page since (32-1)/30 is 1, holds ":\n".
        assertEquals("A wide picture:\nA tall picture:\n", text.text);
        assertEquals("A wide picture:\nA tall picture", text.getString());
        page.commandAction(BrowserPage.nextCommand, text);
        assertEquals(":\n", text.getString());
        page.commandAction(BrowserPage.topCommand, text);
        assertEquals(0, text.page);
        MainMidlet.extendedView = false;
        // With extendedView off, action 6's text itself is cut to 30 characters.
        assertEquals(30, show(6, TextScreen.class).text.length());
        page.commandAction(BrowserPage.returnCommand, current());
        waitFor(() -> current() == page);

        text = show(15, TextScreen.class);
        // Action 15 shows the page's HTML source.
        assertTrue(text.text.startsWith("<html><head><title>Pictures"));
        page.commandAction(BrowserPage.imageCommand, text);
        waitFor(() -> current() == forms.imageList);
    }

    @Test
    public void job4SavedTextAndHistory() throws Exception {
        Document news = load("news.example.org");
        TextScreen text = show(5, TextScreen.class);
        page.commandAction(BrowserPage.saveCommand, text);
        // Saving names the record after the page title.
        assertEquals("News", HistoryScreen.savedName());
        load("pics.example.org");
        text = show(5, TextScreen.class);
        // Opening the saved text from the pictures page brings back the News text.
        page.commandAction(BrowserPage.openSavedCommand, text);
        assertEquals("News", text.getTitle());
        assertTrue(text.text.startsWith("Today"));
        text = show(5, TextScreen.class);
        page.commandAction(BrowserPage.replaceSavedCommand, text);
        assertEquals("Pictures", HistoryScreen.savedName());

        HistoryScreen history = show(4, HistoryScreen.class);
        assertEquals("News", history.getString(1));
        // The title counts entries out of 10 and may be set after the list shows, so the test
        // waits for it.
        waitFor(() -> history.getTitle().equals("History " + history.size() + "/10"));
        history.setSelectedIndex(1, true);
        history.commandAction(List.SELECT_COMMAND, history);
        // Choosing history entry 1 shows the same News document object again, not a new load.
        waitFor(() -> current() == page && page.pageView.document == news);
    }

    @Test
    public void job5OpenExternally() throws Exception {
        page.commandAction(BrowserPage.extraCommand, show(5, TextScreen.class));
        Thread.sleep(200);
        // The extra command records the shown address in pendingUrl and leaves the MIDlet running.
        assertEquals(page.pageView.document.url, page.pendingUrl);
        assertFalse(destroyed());
        // With an address ending in "app.jad", action 17 destroys the MIDlet.
        page.pageView.document.url += "app.jad";
        page.midlet.handleAction(17);
        waitFor(() -> destroyed());
    }
}
