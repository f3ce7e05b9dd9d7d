import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The documents shown, newest first; also keeps the one saved text.
 */
public final class HistoryScreen extends List implements CommandListener {
    /** The chosen document, shown again by BackgroundTask type 5. */
    public Document entry;

    private final Vector documents = new Vector();
    private final BrowserPage page;

    HistoryScreen(BrowserPage page) {
        super(Strings.get(28), List.IMPLICIT);
        this.page = page;
        addCommand(BrowserPage.returnCommand);
        setCommandListener(this);
    }

    /** Returns how many documents the history keeps. */
    public int getMaxSize() {
        return 10;
    }

    /** Adds a shown document at the top. */
    public void add(Document document) {
        documents.insertElementAt(document, 0);
        insert(0, document.getTitle(), null);
        if (size() > getMaxSize()) {
            documents.removeElementAt(getMaxSize());
            delete(getMaxSize());
        }
        BackgroundTask task = new BackgroundTask(page, 14);
        task.screenTitle = Strings.get(28);
        task.historyScreen = this;
        page.timer.schedule(task, 0);
    }

    /** Shows the chosen document again, or returns to the page. */
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            entry = (Document) documents.elementAt(getSelectedIndex());
            BackgroundTask task = new BackgroundTask(page, 4);
            task.pendingScreen = this;
            page.timer.schedule(task, 0);
        } else {
            page.activate();
        }
    }

    /** Returns the name of the saved text, "" when there is none. */
    public static String savedName() {
        return saved(false);
    }

    /** Returns the saved text, "" when there is none. */
    public static String savedText() {
        return saved(true);
    }

    private static String saved(boolean text) {
        DataInputStream in = Strings.read("saved");
        try {
            String name = in == null ? "" : in.readUTF();
            return text && in != null ? in.readUTF() : name;
        } catch (IOException e) {
            return "";
        }
    }

    /** Saves text under name, in place of the text saved before. */
    public static void save(String name, String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(name);
            out.writeUTF(text);
            Strings.write("saved", bytes.toByteArray());
        } catch (IOException e) {
            // too long to save
        }
    }
}
