import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/** Test helper: the stand-in server and the MIDlet in MicroEmulator, started once a JVM. */
public class Browser {
    static int port;
    static BrowserPage page;

    static synchronized void start() throws Exception {
        if (page == null) {
            port = PageServer.start(0).getAddress().getPort();
            System.setProperty("Server-Hosts", "127.0.0.1:" + port + " localhost:" + port);
            Headless.main(new String[] {"--appclassloader", "system", "MainMidlet", "--propertiesjad", "MainMidlet.jad"});
            waitFor(() -> MainMidlet.browserPage != null && MainMidlet.browserPage.pageView.document != null);
            page = MainMidlet.browserPage;
            waitFor(() -> current() == page);
            settle();
        }
    }

    /** Waits until the tasks already on the page's timer have run. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        page.timer.schedule(new TimerTask() {
            public void run() {
                done.countDown();
            }
        }, 0);
        done.await();
    }

    static SettingsForms forms() throws Exception {
        return (SettingsForms) field(page.midlet, "settingsForms");
    }

    static boolean destroyed() {
        try {
            Field field = MIDlet.class.getDeclaredField("destroyed");
            field.setAccessible(true);
            return field.getBoolean(page.midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Paints the page and returns the color of one pixel. */
    static int pixel(int x, int y) {
        Image image = Image.createImage(page.getWidth(), page.getHeight());
        page.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out on " + (page == null ? null : current()), System.currentTimeMillis() < end);
        }
    }

    static Displayable current() {
        return page.display.getCurrent();
    }

    /** Runs action id and waits until it shows a screen of the given type. */
    static <T> T show(int id, Class<T> type) throws InterruptedException {
        Displayable before = current();
        page.midlet.handleAction(id);
        waitFor(() -> current() != before && type.isInstance(current()));
        return type.cast(current());
    }

    /** Loads an address from the server and waits until the page shows it. */
    static Document load(String address) throws InterruptedException {
        String[] parts = (address + "..").split("\\.");
        Strings.addressHigh = parts.length > 0 ? parts[0] : "";
        Strings.addressMiddle = parts.length > 1 ? parts[1] : "";
        Strings.addressLow = parts.length > 2 ? parts[2] : "";
        Document shown = page.pageView.document;
        Strings.update();
        waitFor(() -> page.pageView.document != shown && page.pageView.document.url.endsWith("/" + address));
        settle();
        return page.pageView.document;
    }

    /** Returns a private field of owner, such as one of SettingsForms' commands. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Command command(Object owner, String name) throws Exception {
        return (Command) field(owner, name);
    }

    /** A server that takes connections and never answers. */
    static ServerSocket silentServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    socket.accept();
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        return socket;
    }
}
