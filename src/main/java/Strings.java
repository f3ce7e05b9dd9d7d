import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Labels read by number from strings.txt, and the saved settings.
 */
public final class Strings {
    /** Address of the browser's server, e.g. "http://host:port/". */
    public static String serverUrl;
    /** The three parts of the address, shown joined with dots. */
    public static String addressHigh = "", addressMiddle = "", addressLow = "";
    /** The editable colors, the same array as BrowserPage.colors. */
    public static int[] colors;
    /** Position of the image the page shows. */
    public static short imageIndex;
    /** Milliseconds an animation waits after a key press during it. */
    public static int pauseDelay = 300;
    /** Whether the scroll step is set as a percent of the screen. */
    public static boolean percentSupported;

    private static Hashtable labels;
    private static byte[] defaults;

    /** Returns label n, or "" where there is none. */
    public static String get(int n) {
        return getOrDefault(n, "");
    }

    /** Returns label n, or d where there is none. */
    public static String getOrDefault(int n, String d) {
        if (labels == null) {
            labels = new Hashtable();
            try {
                InputStream in = Strings.class.getResourceAsStream("/strings.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int c; (c = in.read()) != -1; ) {
                    bytes.write(c);
                }
                in.close();
                String text = new String(bytes.toByteArray(), "UTF-8") + "\n";
                for (int start = 0, end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
                    int eq = text.indexOf('=', start);
                    if (eq != -1 && eq < end) {
                        labels.put(new Integer(Integer.parseInt(text.substring(start, eq))), text.substring(eq + 1, end));
                    }
                }
            } catch (IOException e) {
                // no labels
            }
        }
        String label = (String) labels.get(new Integer(n));
        return label == null ? d : label;
    }

    /** Returns the system property key, else the MIDlet's attribute. */
    public static String getProperty(String key) {
        String value = System.getProperty(key);
        return value != null ? value : MainMidlet.browserPage.midlet.getAppProperty(key);
    }

    /** Returns the address, the three parts joined with dots, or "" unless all three are set. */
    public static String address() {
        return addressHigh.length() > 0 && addressMiddle.length() > 0 && addressLow.length() > 0
                ? addressHigh + '.' + addressMiddle + '.' + addressLow : "";
    }

    /** Loads the address from the custom URL when it is enabled and set, else from the server. */
    public static void update() {
        String base = MainMidlet.customUrlEnabled && MainMidlet.customUrl.length() > 0 ? MainMidlet.customUrl : serverUrl;
        BrowserPage page = MainMidlet.browserPage;
        try {
            new Document(page, page.pageView, null, null, null).load(address(), false, false, base);
        } catch (IOException e) {
            // not thrown when the loader does the work
        }
    }

    /** Saves all settings in one record. */
    public static void save() {
        write("settings", pack());
    }

    /** Restores the saved settings, or the defaults when nothing is saved. */
    public static void restore() {
        if (defaults == null) {
            defaults = pack();
        }
        DataInputStream in = read("settings");
        if (in == null) {
            in = new DataInputStream(new ByteArrayInputStream(defaults));
        }
        try {
            BackgroundTask.refreshSeconds = in.readInt();
            BackgroundTask.autoRefresh = in.readBoolean();
            DisplaySettings.delay = in.readInt();
            DisplaySettings.percent = in.readInt();
            DisplaySettings.enabled = in.readBoolean();
            serverUrl = in.readUTF();
            MainMidlet.customUrl = in.readUTF();
            MainMidlet.customHost = in.readUTF();
            MainMidlet.customUrlEnabled = in.readBoolean();
            addressHigh = in.readUTF();
            addressMiddle = in.readUTF();
            addressLow = in.readUTF();
            for (int i = 0; i < 10; i++) {
                BrowserPage.keyActions[i] = in.readByte();
                BrowserPage.holdKeyActions[i] = in.readByte();
            }
        } catch (IOException e) {
            // keeps what was read
        }
    }

    private static byte[] pack() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(BackgroundTask.refreshSeconds);
            out.writeBoolean(BackgroundTask.autoRefresh);
            out.writeInt(DisplaySettings.delay);
            out.writeInt(DisplaySettings.percent);
            out.writeBoolean(DisplaySettings.enabled);
            out.writeUTF(serverUrl);
            out.writeUTF(MainMidlet.customUrl);
            out.writeUTF(MainMidlet.customHost);
            out.writeBoolean(MainMidlet.customUrlEnabled);
            out.writeUTF(addressHigh);
            out.writeUTF(addressMiddle);
            out.writeUTF(addressLow);
            for (int i = 0; i < 10; i++) {
                out.writeByte(BrowserPage.keyActions[i]);
                out.writeByte(BrowserPage.holdKeyActions[i]);
            }
        } catch (IOException e) {
            // not thrown by a byte array
        }
        return bytes.toByteArray();
    }

    /** Saves the colors in their own record. */
    public static void saveColors() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < colors.length; i++) {
                out.writeInt(colors[i]);
            }
        } catch (IOException e) {
            // not thrown by a byte array
        }
        write("colors", bytes.toByteArray());
    }

    /** Puts back the saved colors, or the default ones when none are saved. */
    public static void restoreColors() {
        MainMidlet.browserPage.initColors(false);
        DataInputStream in = read("colors");
        try {
            for (int i = 0; in != null && i < colors.length; i++) {
                colors[i] = in.readInt();
            }
        } catch (IOException e) {
            // keeps what was read
        }
        BrowserPage.applyColors(colors.length);
    }

    /** Returns the record kept under name, or null when there is none. */
    static DataInputStream read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps data as the record under name. */
    static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // not saved
        }
    }
}
