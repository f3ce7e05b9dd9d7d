import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The browser's page: paints the shown document and runs the keys and commands.
 */
public final class BrowserPage extends Canvas implements CommandListener {
    /** Label of each action's name, by action id (see MainMidlet.handleAction). */
    public static final int[] actions = {24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42};
    /** Action of each digit key's plain press. */
    public static int[] keyActions = {1, 2, 0, 4, 0, 0, 0, 5, 0, 13};
    /** Action of each digit key's hold. */
    public static int[] holdKeyActions = {18, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** The editable colors: background, text, title bar, title text, scroll mark, loading text. */
    public static int[] colors;
    /** The colors paint uses. */
    public static int[] palette = new int[6];
    /** Whether a load shows neither "loading" nor an error. */
    public static boolean loadingSilently;
    /** Commands of the result screen. */
    public static final Command saveCommand = new Command(Strings.get(1), Command.SCREEN, 2),
            openSavedCommand = new Command(Strings.get(2), Command.SCREEN, 2),
            replaceSavedCommand = new Command(Strings.get(3), Command.SCREEN, 2),
            returnCommand = new Command(Strings.get(4), Command.BACK, 0),
            imageCommand = new Command(Strings.get(368), Command.SCREEN, 3),
            topCommand = new Command(Strings.get(5), Command.SCREEN, 3),
            previousCommand = new Command(Strings.get(277), Command.SCREEN, 3),
            nextCommand = new Command(Strings.get(278), Command.SCREEN, 3),
            menuCommand = new Command(Strings.get(25), Command.SCREEN, 1),
            closeCommand = new Command(Strings.get(155), Command.SCREEN, 4),
            extraCommand = new Command(Strings.get(41), Command.SCREEN, 4);

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** The MIDlet and its display. */
    public MainMidlet midlet;
    public Display display;
    /** Timer of the page's tasks. */
    public Timer timer = new Timer();
    /** The shown and the loading document. */
    public PageView pageView = new PageView(this);
    /** The document whose image is shown. */
    public Document imageDocument;
    /** What paint draws, rendered again once set null. */
    public Image cachedView;
    /** Address handed to the platform by BackgroundTask type 7. */
    public String pendingUrl;
    /** False once the key arrays are to be read again from the saved settings. */
    public boolean keysLoaded = true;
    /** Scroll animation: its state, target line and start time; the task that runs it. */
    public boolean animating, paused, busy;
    public int animationTarget;
    public long animationStart, lastPaintTime, lastTickTime;
    public BackgroundTask animationTask;
    /** The menu of all actions, and the history. */
    public List menuList;
    public HistoryScreen history;

    private int animationFrom, pressedKey;
    private boolean held;
    private BackgroundTask repeatTask;

    BrowserPage(MainMidlet midlet) {
        this.midlet = midlet;
        display = midlet.display;
        history = new HistoryScreen(this);
        addCommand(menuCommand);
        setCommandListener(this);
        refreshMenu();
    }

    /** Returns action i's name, or null for an id out of range. */
    public static String actionName(int i) {
        return i >= 0 && i < actions.length ? Strings.get(actions[i]) : null;
    }

    /** Copies the first n colors into the palette. */
    public static void applyColors(int n) {
        System.arraycopy(colors, 0, palette, 0, n);
    }

    /** Sets the saved colors, or the default ones. */
    public void initColors(boolean fromSaved) {
        if (fromSaved) {
            Strings.restoreColors();
            return;
        }
        colors = Strings.colors = new int[] {0xFFFFFF, 0x000000, 0x000080, 0xFFFFFF, 0x808080, 0xC00000};
        applyColors(colors.length);
        cachedView = null;
    }

    /** Scales img to w by h pixels; w 0 keeps the aspect. */
    public static Image scaleImage(Image img, int w, int h) {
        int iw = img.getWidth(), ih = img.getHeight();
        if (w == 0) {
            w = Math.max(1, iw * h / ih);
        }
        int[] source = new int[iw * ih], target = new int[w * h];
        img.getRGB(source, 0, iw, 0, 0, iw, ih);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                target[y * w + x] = source[y * ih / h * iw + x * iw / w];
            }
        }
        return Image.createRGBImage(target, w, h, true);
    }

    /** Rebuilds the menu list of all actions. */
    public void refreshMenu() {
        menuList = new List(Strings.get(25), List.IMPLICIT);
        for (int i = 0; i < actions.length; i++) {
            menuList.append(actionName(i), null);
        }
        menuList.addCommand(returnCommand);
        menuList.setCommandListener(this);
    }

    /** Returns the action of a digit key's plain press or hold, 0 for other keys. */
    public int keyAction(int keyCode, boolean hold) {
        int digit = keyCode - KEY_NUM0;
        return digit < 0 || digit > 9 ? 0 : (hold ? holdKeyActions : keyActions)[digit];
    }

    /** Shows the page. */
    public void activate() {
        MainMidlet.show(this);
    }

    /** Renders the page again and repaints it. */
    public void repaintPage() {
        cachedView = null;
        repaint();
    }

    /** Returns how many text lines the screen shows. */
    public int visibleLines() {
        return (getHeight() - FONT.getHeight() - 2) / FONT.getHeight();
    }

    /** Wraps the shown document's text lines to the screen width. */
    public void layout() {
        Document document = pageView.document;
        if (document == null) {
            return;
        }
        int width = getWidth() - 6;
        Vector lines = new Vector();
        for (int i = 0; i < document.content.size(); i++) {
            String line = (String) document.content.elementAt(i);
            while (FONT.stringWidth(line) > width) {
                int cut = line.length() - 1;
                while (cut > 1 && FONT.stringWidth(line.substring(0, cut)) > width) {
                    cut--;
                }
                int space = line.lastIndexOf(' ', cut);
                cut = space > 0 ? space : cut;
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            lines.addElement(line);
        }
        document.content = lines;
    }

    /** Takes a finished load into the view (a new document also into the history), lays it out and repaints. */
    public void synchronize() {
        Document document = pageView.loadingDocument;
        if (document == null || document.isBusy() || document.aborted) {
            return;
        }
        if (document != pageView.document) {
            pageView.document = document;
            history.add(document);
            BackgroundTask.setAutoRefresh(BackgroundTask.autoRefresh);
        }
        layout();
        repaintPage();
    }

    /** Scrolls the shown document by the given number of lines, animated. */
    public void scroll(int lines) {
        Document document = pageView.document;
        if (document == null) {
            return;
        }
        int last = document.content.size() - visibleLines();
        animationTarget = Math.max(0, Math.min((animating ? animationTarget : document.topLine) + lines, last));
        animationFrom = document.topLine;
        animationStart = System.currentTimeMillis();
        animating = true;
        if (animationTask == null) {
            animationTask = new BackgroundTask(this, 2);
            timer.schedule(animationTask, 0, 40);
        }
    }

    /** Moves the top line toward target; the animation ends 200 ms after its start. */
    public void animate(int target, int elapsed) {
        if (elapsed >= 200) {
            elapsed = 200;
            animating = false;
        }
        pageView.document.topLine = animationFrom + (target - animationFrom) * elapsed / 200;
        repaintPage();
    }

    /** Repeats the held key's scroll, or runs its hold action once. */
    public void handleRepeat() {
        int hold = keyAction(pressedKey, true);
        if (hold != 0) {
            if (!held) {
                held = true;
                midlet.handleAction(hold);
            }
        } else if (scrollStep(pressedKey) != 0) {
            scroll(scrollStep(pressedKey));
        }
    }

    private int scrollStep(int keyCode) {
        int action = getGameAction(keyCode);
        return keyCode == KEY_NUM2 || action == UP ? -1 : keyCode == KEY_NUM8 || action == DOWN ? 1 : 0;
    }

    protected void keyPressed(int keyCode) {
        if (!keysLoaded) {
            Strings.restore();
            keysLoaded = true;
        }
        if (MainMidlet.imageViewRequested) {
            MainMidlet.imageViewRequested = false;
            repaintPage();
            return;
        }
        paused = animating;
        pressedKey = keyCode;
        held = false;
        if (scrollStep(keyCode) != 0) {
            scroll(scrollStep(keyCode));
        }
        repeatTask = new BackgroundTask(this, 1);
        timer.scheduleAtFixedRate(repeatTask, 500, 150);
    }

    protected void keyReleased(int keyCode) {
        if (repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
            if (!held && scrollStep(keyCode) == 0) {
                midlet.handleAction(keyAction(keyCode, false));
            }
        }
    }

    protected void paint(Graphics g) {
        if (cachedView == null) {
            busy = true;
            int w = getWidth(), h = getHeight(), lineHeight = FONT.getHeight();
            Image view = Image.createImage(w, h);
            Graphics v = view.getGraphics();
            v.setFont(FONT);
            v.setColor(palette[0]);
            v.fillRect(0, 0, w, h);
            Document document = pageView.document, loading = pageView.loadingDocument;
            if (MainMidlet.imageViewRequested && imageDocument != null) {
                Image image = imageDocument.images[Strings.imageIndex];
                int iw = image.getWidth(), ih = image.getHeight();
                image = iw * h > ih * w ? scaleImage(image, w, ih * w / iw) : scaleImage(image, 0, h);
                v.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                v.setColor(palette[2]);
                v.fillRect(0, 0, w, lineHeight + 2);
                v.setColor(palette[3]);
                v.drawString(document == null ? "" : document.getTitle(), 2, 1, Graphics.TOP | Graphics.LEFT);
                if (document != null && document.content.size() > 0) {
                    v.setColor(palette[1]);
                    for (int i = document.topLine, y = lineHeight + 2; i < document.content.size() && y < h; i++, y += lineHeight) {
                        v.drawString((String) document.content.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
                    }
                    int area = h - lineHeight - 2, size = document.content.size();
                    v.setColor(palette[4]);
                    v.fillRect(w - 3, lineHeight + 2 + area * document.topLine / size, 3, Math.min(area, area * visibleLines() / size));
                }
                if (loading != null && loading.isBusy() && !loadingSilently) {
                    v.setColor(palette[5]);
                    v.drawString(Strings.get(6), w / 2, h - lineHeight, Graphics.TOP | Graphics.HCENTER);
                }
            }
            cachedView = view;
            busy = false;
        }
        g.drawImage(cachedView, 0, 0, Graphics.TOP | Graphics.LEFT);
        lastPaintTime = System.currentTimeMillis();
    }

    /** Runs the menu, the result screen's commands and the returns to the page. */
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            midlet.handleAction(menuList.getSelectedIndex());
        } else if (c == menuCommand) {
            midlet.handleAction(1);
        } else if (c == imageCommand) {
            midlet.handleAction(13);
        } else if (c == extraCommand) {
            midlet.handleAction(17);
        } else if (c == returnCommand || c == closeCommand) {
            activate();
        } else {
            TextScreen screen = (TextScreen) d;
            if (c == openSavedCommand) {
                screen.setTitle(HistoryScreen.savedName());
                screen.setString(HistoryScreen.savedText());
            } else if (c == topCommand) {
                screen.showPage(0);
            } else if (c == previousCommand) {
                screen.showPage(screen.page - 1);
            } else if (c == nextCommand) {
                screen.showPage(screen.page + 1);
            } else {
                HistoryScreen.save(screen.getTitle(), screen.text);
                screen.removeCommand(saveCommand);
                screen.addCommand(openSavedCommand);
                screen.addCommand(replaceSavedCommand);
            }
        }
    }
}
