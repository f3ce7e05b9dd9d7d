/*
 * Lets the user pick one color with three gauges, red, green and blue, each from 0 to 255 and
 * started from the given color's bytes. Each gauge change updates a hex label. OK hands the packed
 * value to the forms, and both commands return to the color list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * The color picker: red, green and blue gauges for one color.
 */
public final class GotoPageTask extends Form implements CommandListener, ItemStateListener {
    private final SettingsForms forms;
    private final Gauge[] gauges = new Gauge[3];
    private final StringItem value = new StringItem(null, null);
    private final Command okCommand = new Command(Strings.get(149), Command.OK, 1);

    /** Makes the picker on the given color. */
    public GotoPageTask(SettingsForms forms, boolean largeScreen, int color) {
        super(Strings.get(38));
        this.forms = forms;
        for (int i = 0; i < 3; i++) {
            // The shift picks one byte per gauge: bits 16 to 23 for red, 8 to 15 for green, 0 to 7
            // for blue; for 0x336699 the red gauge starts at 0x33, which is 51.
            gauges[i] = new Gauge(Strings.get(7 + i), true, 255, color >> (16 - 8 * i) & 0xFF);
            append(gauges[i]);
        }
        value.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, largeScreen ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
        append(value);
        // Fills the label before any gauge moves; the item argument is not read.
        itemStateChanged(null);
        addCommand(okCommand);
        addCommand(new Command(Strings.get(151), Command.BACK, 0));
        setCommandListener(this);
        setItemStateListener(this);
    }

    private int rgb() {
        return gauges[0].getValue() << 16 | gauges[1].getValue() << 8 | gauges[2].getValue();
    }

    /** Shows the chosen color's value. */
    public void itemStateChanged(Item item) {
        // The 0x1000000 bit forces seven hex digits, so substring(1) keeps six with their leading
        // zeros: 0x0000FF gives "10000ff", shown as "#0000FF".
        value.setText("#" + Integer.toHexString(0x1000000 | rgb()).substring(1).toUpperCase());
    }

    /** OK sets the color; OK and Back show the color list again. */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            forms.setColor(rgb());
        }
        forms.showColorList();
    }
}
