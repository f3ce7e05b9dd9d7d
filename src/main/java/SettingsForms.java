/*
 * Builds the browser's settings screens and acts on their commands: the cache, display and
 * connection forms, the key assignment lists, the color list, the address box, the image list and
 * the text result screen. Each show method creates a fresh screen, stores it in a field, makes
 * this object its command listener (and item-state listener for forms) and displays it.
 * commandAction tells screens and commands apart only by comparing references to those fields. On
 * Done it copies widget values into static settings and saves them, and on Close it restores saved
 * settings; both then return to current. Selections carry across screens in fields: the chosen key
 * passes from the key list to the option list, and the chosen color index passes from the color
 * list to the picker and setColor.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SettingsForms implements
    CommandListener, ItemStateListener {
    /**
     * Added to every string id looked up in this class except the key list title, so id 26 here
     * reads string 149 when the offset is 123.
     */
    public static int stringOffset = 123;

    /**
     * Shown again after Done on any screen, and after Cancel and Close.
     */
    public Displayable current; // screen to return to

    private Command okCommand;
    private Command backCommand;
    private Command cancelCommand;
    private Command doneCommand;
    private Command closeCommand;
    private Command previousCommand;
    private Command nextCommand;
    private Command resetCommand;

    // Settings | Cache setup form
    private Form cacheForm;
    private Gauge refreshPeriodGauge;
    private ChoiceGroup autoRefreshChoice;
    
    // Settings | Display form
    private Form detailForm;
    private Gauge delayGauge;
    private Gauge percentGauge;
    private ChoiceGroup refreshChoice;

    // Settings | Connection form
    private Form proxyForm;
    private ChoiceGroup customUrlChoice;
    private TextField customUrlField;
    private ChoiceGroup proxyHostChoice;
    private TextField customHostField;

    // Settings | Key assignment form
    private List hotkeyList;
    private List hotkeyOptionList;
    /**
     * Digit 0 to 9 parsed from the chosen key list label, then used as the index into the key
     * action array when OK is pressed on the option list.
     */
    private int selectedHotkey = -1; // A numerical key that will be assigned a value
    /**
     * Picks which array is written: the hold key actions when true, the plain key actions when
     * false.
     */
    private boolean selectedHotkeyIsHold = false;	// true if key currently selected is shown with a '#' prefix
    
    // Images of the current document
    public List imageList;
    public TextBox addressBox;

    private MainMidlet mainMidlet;

    // Select Colors menu item
    public List colorList;
    /**
     * Holds the same array object as BrowserPage.colors once the color list is shown, so writes
     * through it change the browser palette directly.
     */
    private int[] colors;
    /**
     * Set on SELECT in the color list and used by editColor, setColor and the next showColorList
     * to preselect the row; -1 means nothing has been picked yet.
     */
    private int selectedColorIndex = -1; // Keeps currently selected color
											// index
    public TextScreen resultScreen;

    /**
     * Constructor.
     */
    public SettingsForms(MainMidlet mainMidlet) {
        this.mainMidlet = mainMidlet;
        createCommands();
    }

    /**
     * Initializes all commands that are then used to hook to forms
     */
    private void createCommands() {
        okCommand = new Command(Strings.get(stringOffset + 26),
                Command.BACK, 0);
        // Commands are told apart by reference in commandAction, not by type. OK above carries the
        // BACK type too.
        backCommand = new Command(Strings.get(stringOffset + 28),
                Command.BACK, 0);
        cancelCommand = new Command(Strings.get(stringOffset + 30), Command.BACK,
                0);
        doneCommand = new Command(Strings.get(stringOffset + 31),
            Command.OK, 1);
        closeCommand = new Command(Strings.get(stringOffset + 32),
                Command.BACK, 0);
        previousCommand = new Command(Strings.get(stringOffset + 154),
                Command.ITEM, 1);
        nextCommand = new Command(Strings.get(stringOffset + 155),
                Command.ITEM, 1);
        resetCommand = new Command(Strings.get(stringOffset + 240),
                Command.ITEM, 1);
    }

    /**
     * Use backCommands to display main screen
     */
    private static void showMainScreen() {
    	MainMidlet.show(MainMidlet.browserPage);
    }

    /**
     * Shows "Cache setup" form
     */
    public void showCacheForm() {
        cacheForm = new Form(Strings.get(stringOffset + 44));

        // Range 0 to 180 seconds, starting at the current refresh period; the label embeds the
        // value and is rebuilt on every change in itemStateChanged.
        refreshPeriodGauge = new Gauge(Strings.get(stringOffset + 45) + BackgroundTask.refreshSeconds
                + Strings.get(stringOffset + 50), true, 180, BackgroundTask.refreshSeconds);

        cacheForm.append(refreshPeriodGauge);
        
        autoRefreshChoice = new ChoiceGroup(Strings.get(stringOffset + 46), ChoiceGroup.MULTIPLE);
        autoRefreshChoice.append(Strings.get(stringOffset + 47), null);
        // The single MULTIPLE entry acts as a checkbox, so index 0 alone carries the on/off state.
        autoRefreshChoice.setSelectedIndex(0, BackgroundTask.autoRefresh);
        cacheForm.append(autoRefreshChoice);        

        cacheForm.addCommand(doneCommand);
        cacheForm.addCommand(closeCommand);
        cacheForm.setItemStateListener(this);
        cacheForm.setCommandListener(this);
        MainMidlet.show(cacheForm);
    }

    /**
     * Shows "Display Setting" form
     */
    public void showDetailForm() {
        detailForm = new Form(stripPrefix(Strings.get(stringOffset + 48)));

        // The unit suffix is string offset+50 when unitType is 1 and offset+51 otherwise;
        // itemStateChanged picks the suffix the same way when it rebuilds the label.
        delayGauge = new Gauge(Strings.get(stringOffset + 49) + " " + DisplaySettings.delay
                + Strings.get(MainMidlet.unitType == 1 ? stringOffset + 50
                        : stringOffset + 51), true, 60, DisplaySettings.delay);
        detailForm.append(delayGauge);        

		// The percent gauge only exists when this flag is set, and the Done handler checks the
		// same flag before reading it.
		if (Strings.percentSupported) {
                percentGauge = new Gauge(Strings.get(stringOffset + 243) + " "
                        + DisplaySettings.percent + "%", true, 100,
                        DisplaySettings.percent);
            detailForm.append(percentGauge);
        }

        refreshChoice = new ChoiceGroup(Strings.get( stringOffset + 46 ), ChoiceGroup.MULTIPLE);
        refreshChoice.append(Strings.get(stringOffset + 47), null);
        refreshChoice.setSelectedIndex(0, DisplaySettings.enabled);
        detailForm.append(refreshChoice); 
        
        detailForm.addCommand(doneCommand);
        detailForm.addCommand(closeCommand);
        detailForm.setItemStateListener(this);
        detailForm.setCommandListener(this);
        MainMidlet.show(detailForm);
    }

    /**
     * Keeps the gauges at their minimum values and updates their labels;
     * makes the text field editable when its choice is selected.
     */
    public void itemStateChanged(Item item) {
        if (item.equals(refreshPeriodGauge)) {
        	// Enforces a floor the gauge's own range of 0 does not: any value of 10 or less is
        	// pushed to 10, so a drag to 3 shows and saves 10.
        	if ( refreshPeriodGauge.getValue() <= 10 ) {
        		refreshPeriodGauge.setValue( 10 );
        	}
            item.setLabel(Strings.get(stringOffset + 45)
                    + refreshPeriodGauge.getValue() + Strings.get(stringOffset + 50));
        } else if (item.equals(delayGauge)) {
        	// Same clamp for the delay gauge with a floor of 1.
        	if ( delayGauge.getValue() <= 1 ) {
        		delayGauge.setValue( 1 );
        	}            
            item.setLabel(Strings.get(stringOffset + 49)
                    + delayGauge.getValue()
                    + Strings.get(MainMidlet.unitType == 1 ? stringOffset + 50
                            : stringOffset + 51));
        } else if (item.equals(customUrlChoice)) {
            // The custom URL field can be edited only while its checkbox is ticked; unticking
            // switches it to UNEDITABLE and keeps the text.
            customUrlField.setConstraints(!customUrlChoice.isSelected(0) ? 
                    TextField.UNEDITABLE : TextField.URL);
        }
    }

    /**
     * Shows the text of the current document, or the saved raw data, on a
     * text screen along with commands chosen by the current settings.
     *
     * @param showHeaders whether the document is shown from its start without
     * the size limit
     * @param isImageSaved whether the saved raw data is shown instead
     */
    public void showResult(boolean showHeaders, boolean isImageSaved) {
    	// Nothing is shown when no document is loaded.
    	if ( MainMidlet.browserPage.pageView == null || 
    			MainMidlet.browserPage.pageView.document == null ) {
    		return;
    	}
    	
        // Requests garbage collection before the possibly large text is built.
        System.gc();

        Document.title = MainMidlet.browserPage.pageView.document.getTitle();
        int maxSize = MainMidlet.maxTextSize;

		resultScreen = new TextScreen(Document.title, "", maxSize, MainMidlet.textConstraints, 0);
		
        if (isImageSaved) {
        	if (Document.rawData != null) {
        		resultScreen.setString(new String(Document.rawData));
        	}
        } else {
            Vector vector = MainMidlet.collectText(showHeaders ? 0 : Math.max(
                    MainMidlet.browserPage.pageView.document.topLine, 0), MainMidlet.browserPage.pageView.document
                    .content, true, showHeaders ? Integer.MAX_VALUE : maxSize);
            if (vector == null) {
                return;
            }

            StringBuffer sb = new StringBuffer();
            int size = vector.size();

            for (int i = 0; i < size; i++) {
                sb.append((String) vector.elementAt(i)).append("\n");
            }

            // Truncation to maxSize is skipped only when showHeaders and extendedView are both
            // true, the same case that adds the top, previous and next commands below.
            if (!showHeaders || !MainMidlet.extendedView) {
            	if (sb.length() > maxSize) {
                    sb = new StringBuffer(sb.toString().substring(0, maxSize));
            	}
            }

            resultScreen.setString(sb.toString());
        }

        // Prepare commands
        if (MainMidlet.saveEnabled) {
            // A non-empty saved name gets the open and replace commands, and no name gets the
            // plain save command.
            if ( ! HistoryScreen.savedName().equals("") ) {
            	resultScreen.addCommand(BrowserPage.openSavedCommand);
            	resultScreen.addCommand(BrowserPage.replaceSavedCommand);
            } else {
            	 resultScreen.addCommand(BrowserPage.saveCommand);            	
            }
        }

       resultScreen.addCommand(BrowserPage.returnCommand);

        if (isImageSaved) {
        	resultScreen.addCommand(BrowserPage.imageCommand);
        }

        if (showHeaders && MainMidlet.extendedView) {
        	resultScreen.addCommand(BrowserPage.topCommand);
        	resultScreen.addCommand(BrowserPage.previousCommand);
        	resultScreen.addCommand(BrowserPage.nextCommand);
        }

        resultScreen.addCommand(BrowserPage.menuCommand);
        resultScreen.addCommand(BrowserPage.closeCommand);

        if ( MainMidlet.extraCommandEnabled ) {
        	resultScreen.addCommand(BrowserPage.extraCommand);
        }

        // Commands on the result screen are handled by the browser page, not by this class.
        resultScreen.setCommandListener( MainMidlet.browserPage );
		MainMidlet.show(resultScreen);
    }

    /**
     * Creates proxy form to control proxy name and settings.
     */
    public void showProxyForm() {
        proxyForm = new Form(Strings.get(stringOffset + 164));

        customUrlChoice = new ChoiceGroup(Strings.get( stringOffset + 162 ), ChoiceGroup.MULTIPLE);
		customUrlChoice.append(Strings.get(stringOffset + 163), null);
        proxyForm.append(customUrlChoice);
		customUrlChoice.setSelectedIndex(0, MainMidlet.customUrlEnabled);
		
	    // The field starts editable only if the custom URL is enabled, matching the rule
	    // itemStateChanged applies later.
	    customUrlField = new TextField(Strings.get(stringOffset + 168),
                MainMidlet.customUrl, 512, MainMidlet.customUrlEnabled ? TextField.URL : TextField.UNEDITABLE);
        proxyForm.append(customUrlField);		
		
        StringItem statusItem;
        
        // The status label uses string offset+170 unless both a login name and a token exist, in
        // which case it uses offset+169.
        if ( Document.loginName == null || Document.loginToken == null ) {
        	statusItem = new StringItem ( Strings.get ( stringOffset + 170 ), "" );        
        } else {
        	statusItem = new StringItem ( Strings.get ( stringOffset + 169 ), "" );        	
        }
        statusItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, MainMidlet.largeScreen ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
        proxyForm.append(statusItem);
        
        proxyForm.append(new Spacer(proxyForm.getWidth(), 10));

		// Read-only line showing the value returned for the microedition.http_proxy property.
		StringItem proxyLabelItem = new StringItem ( Strings.get( stringOffset + 165), Strings.getProperty( "microedition.http_proxy" ) );
		proxyLabelItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, MainMidlet.largeScreen ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
		proxyForm.append(proxyLabelItem); 
		
        // Pre-defined connections                
        if ( MainMidlet.serverHosts != null && MainMidlet.serverHosts.length > 0 ) {
            // The host choice and its custom host field are only built when server hosts are
            // configured; the Done handler checks the same condition before reading them.
            proxyHostChoice = new ChoiceGroup(Strings.get( stringOffset + 166 ), ChoiceGroup.EXCLUSIVE );             
        	proxyForm.append( proxyHostChoice );
        	
        	boolean found = false;
	        for ( int i = 0; i < MainMidlet.serverHosts.length; i++ ) {
	        	proxyHostChoice.append(MainMidlet.serverHosts[i], null);
	        	if ( Strings.serverUrl.equals( "http://" + MainMidlet.serverHosts[i] + "/" ) ) {
	        		proxyHostChoice.setSelectedIndex(i, true);
	        		found = true;
	        	}
	        }
        	
	        // The extra entry at index serverHosts.length stands for the custom host typed into
	        // customHostField.
	        proxyHostChoice.append(Strings.get(stringOffset + 174), null);
        	customHostField = new TextField("", "", 21, TextField.URL);
        	proxyForm.append(customHostField);
        	customHostField.setString(MainMidlet.customHost);
        	if (!found) {
                // When no configured host matches the server URL, the custom entry is selected
                // instead.
                proxyHostChoice.setSelectedIndex(MainMidlet.serverHosts.length, true);
        	}
        }
        
        proxyForm.addCommand(doneCommand);
        proxyForm.addCommand(closeCommand);
        proxyForm.setItemStateListener(this);
        proxyForm.setCommandListener(this);
        MainMidlet.show(proxyForm);
    }

    /**
     * Creates key assignment menu (list) that shows available numerical keys
     */
    public void showHotkeyList() {
        // The title uses string 32 directly, without stringOffset.
        hotkeyList = new List(Strings.get( 32 ), List.IMPLICIT);
        
        // First numeric keys
        for (int i = '0'; i < '9' + 1; i++) {
            // Plain presses of 2, 4, 5, 6 and 8 are left out of the list; the hold loop below
            // offers every digit.
            if ("24568".indexOf(i) != -1) {
                continue;
            }
            String sName = BrowserPage.actionName(MainMidlet.browserPage
                    .keyAction(i, false));
            if (sName != null) {
            	// The label starts with the digit character, which commandAction reads back to
            	// find the key.
            	hotkeyList.append(( (char)i ) + ": " + sName, null);
            }            
        }
        
        // Second hold keys
        for (int i = '0'; i < '9' + 1; i++) {
        	String sName = BrowserPage.actionName(MainMidlet.browserPage
                    .keyAction(i, true));
            if (sName != null  && !sName.equals("")) {
            	// A leading '#' marks hold actions; commandAction uses it to set
            	// selectedHotkeyIsHold and to skip one character before the digit.
            	hotkeyList.append("#" + ( (char)i ) + ": " + sName, null);
            }            
        }        
        
        hotkeyList.addCommand(doneCommand);
        hotkeyList.addCommand(closeCommand);
        hotkeyList.setCommandListener(this);

        MainMidlet.show(hotkeyList);
    }

    /**
     * Shows list of available shortcut options for a specified key
     */
    private void showHotkeyOptions(int key, boolean holdable) {
        hotkeyOptionList = new List(Strings.get(stringOffset + 25),
                List.EXCLUSIVE);
        // Populate possible options
        for (int i = 0; i < BrowserPage.actions.length; i++) {
            String sName = BrowserPage.actionName(i);
            if (sName != null && ! sName.equals("") ) {
            	hotkeyOptionList.append(sName, null);
            }            
        }

        hotkeyOptionList.addCommand(backCommand);
        hotkeyOptionList.addCommand(okCommand);

        // Adds '0' to turn the digit back into its character code, so key 3 is looked up as 51,
        // the same form showHotkeyList passes.
        int id = MainMidlet.browserPage.keyAction(key + '0',
                holdable); // action currently assigned to the key
        // Preselects the row whose list index equals the action id currently assigned to the key.
        hotkeyOptionList.setSelectedIndex( id, true );
        hotkeyOptionList.setCommandListener(this);
        MainMidlet.show(hotkeyOptionList);
    }

    /**
     * Shows a text box holding the current three-part address
     */
    public void showAddressBox() {        
    	// The parts are joined with '.' only when all three are non-empty. Otherwise the box starts
    	// empty.
    	addressBox = new TextBox(Strings.get( stringOffset + 151 ), Strings.address(), 256, TextField.ANY); 
        addressBox.addCommand( doneCommand );
        addressBox.addCommand( closeCommand );
        addressBox.addCommand( previousCommand );
        addressBox.addCommand( nextCommand );
        addressBox.setCommandListener(this);
        MainMidlet.show(addressBox);
    }

    /**
     * Parses input string into three address parts (towards Strings.addressHigh,
     * Strings.addressMiddle and Strings.addressLow).
     */
    private static void parseAddress(String sInput) {
        // An empty input clears all three parts and saves the change with Strings.update().
        if (sInput.equals("")) {
            Strings.addressHigh = Strings.addressMiddle = Strings.addressLow = "";
            Strings.update();
            return;
        } 
        
        int iIndex = sInput.indexOf('.', 0);
        // Input without a dot leaves every part unchanged.
        if (iIndex == -1)
                return;
        // The post-increment moves iIndex past the dot, so the middle part starts right after it.
        Strings.addressHigh = sInput.substring(0, iIndex++);

        // Second address part
        int iIndex2 = sInput.indexOf('.', iIndex);
        // With only one dot, addressHigh has already been replaced but the method returns before
        // the other parts and Strings.update(); "a.b" sets addressHigh to "a" and nothing else.
        if (iIndex2 == -1) {
            return;
        }
        Strings.addressMiddle = sInput.substring(iIndex, iIndex2++);
        
        // Everything after the second dot becomes the low part, further dots included: "a.b.c.d"
        // gives "a", "b" and "c.d".
        Strings.addressLow = sInput.substring(iIndex2);

        Strings.update();
    }

    /**
     * Creates form that holds all of the available colors. User can select
     * certain color and modify it if required.
     */
    public void showColorList() {
        colorList = new List(stripPrefix(Strings.get(stringOffset + 196)), List.IMPLICIT);
        
        // Shares the browser's array rather than copying it, so edits made through setColor show
        // up in BrowserPage.colors.
        colors = BrowserPage.colors;
        Image images[] = new Image[colors.length];
        
        // fill color list with available colors
        for (int i = 0, len = colors.length; i < len; i++) {
            // Create 16x16 dot with appropriate color
        	Image dot = Image.createImage(16, 16);
        	Graphics dg = dot.getGraphics();
        	dg.setColor( colors[i] );
        	dg.fillRect(0, 0, 16, 16);
        	images[i] = dot;
        	// Rows are numbered from 1; names come from string offset+197+i for the first 37
        	// colors and from offset+243+i after that, so i=0 uses 320 and i=37 uses 403 with the
        	// default offset.
        	colorList.append((i + 1) + "." + Strings.get(i < 37
        			? stringOffset + 197 + i : stringOffset + 243 + i) , images[i]);        			        	
        }	       
        
        colorList.addCommand(doneCommand);
        colorList.addCommand(closeCommand);
        colorList.addCommand(previousCommand);
        colorList.addCommand(nextCommand);
        colorList.addCommand(resetCommand);
        colorList.setCommandListener(this);
        // Restores the highlight to the color picked last time this object showed the list.
        if ( selectedColorIndex != -1 ) {
        	colorList.setSelectedIndex(selectedColorIndex, true);
        }
        MainMidlet.show(colorList);
    }

    /**
     * Launches color picker screen to allow user edit selected color
     */
    private void editColor() {
        if (selectedColorIndex != -1) {
        	GotoPageTask gotoTask =
                new GotoPageTask(this, MainMidlet.largeScreen, colors[selectedColorIndex] );
            // The picker gets the current value of the selected color.
            MainMidlet.show( gotoTask );
        }
    }
    /**
     * Chooses new color for given element in the palette.
     * 
     */
    public void setColor(int color) {
    	if ( colors == null ) {
    		return;
    	}
    	
    	// Writes into the shared palette array and then assigns it to both the browser and the
    	// string settings, so either one saves the new value.
    	colors[selectedColorIndex] = color; 
    	BrowserPage.colors = colors;
    	Strings.colors = colors;
    	// Recomputes derived colors for the whole palette length after the change.
    	BrowserPage.applyColors(BrowserPage.palette.length);   	

        MainMidlet.browserPage.refreshMenu();
        MainMidlet.browserPage.cachedView = null;
    }

    /**
     * Restores the default colors and shows the color list again
     */
    private void resetColors() {
        // Reloads the default colors; the list is then rebuilt so its dots show the new values.
        MainMidlet.browserPage.initColors(false);
        MainMidlet.browserPage.cachedView = null;
        showColorList(); // Views updated color set
    }

    /**
     * Strips the prefix part from specified string.
     * 
     * @param sTemp
     *            Input string e.g. "Hotkeys: Assign Keys"
     * @return String of the form " Assign Keys"
     */
    private static String stripPrefix(String sTemp) {
    
        int iPos;
        // Only the text after the first colon is kept, its leading space included; a string
        // without a colon is returned unchanged.
        if ((iPos = sTemp.indexOf(":")) != -1) {
            sTemp = sTemp.substring(iPos + 1);
        }
        return sTemp;
    }

    /**
     * Requests showing the selected image of the current document
     */
    private void selectImage() {
        if (MainMidlet.browserPage.pageView != null) {
        	// The document and the request flag are set before action 12 runs, and the index of
        	// the image to show was already stored in Strings.imageIndex by commandAction.
        	MainMidlet.browserPage.imageDocument = MainMidlet.browserPage.pageView.document;
        	MainMidlet.imageViewRequested = true;
            mainMidlet.handleAction(12);
        }
    }

    /**
     * Instantiates and populates image list that holds all of the images found
     * on the screen if any.
     */
    public void showImageList() {
        if ( MainMidlet.browserPage.pageView == null || 
    			MainMidlet.browserPage.pageView.document == null ) {
    		return;
    	}
    	try {
            int length = MainMidlet.browserPage.pageView.document.imageCount;
    		// Sized for every image slot, but only the first totalImages entries are filled,
    		// because null or failing images are skipped.
    		Image newImages[] = new Image[length];
    		String labels[] = new String[length];
    		int totalImages = 0;
    		for (int a = 0; a < length; a++) {
                try {
                    Image temp;
                    if ((temp = MainMidlet.browserPage.pageView.document.images[a]) !=
                        null) {
                        // Squeeze image
                        newImages[totalImages] = BrowserPage
                            .scaleImage(temp,
                                0,
                                ( temp.getHeight() > temp.getWidth() ) ? 16 : (temp.getHeight() * 16) / temp.getWidth() );

                        // The label keeps the image's original 1-based slot number, so skipping
                        // images does not shift which image a row refers to.
                        labels[totalImages] = String.valueOf(a + 1);
                        totalImages++;
                    }
                } catch(Exception e) {	// Image may have been disposed
                }
    		}

    		// When no image could be added, no screen is shown and the current one stays.
    		if (totalImages > 0) {
            	imageList = new List(Strings.get( stringOffset + 245 ), List.IMPLICIT);

            	for (int i = 0; i < totalImages; i ++) {
                    imageList.append(labels[i], newImages[i]);
        		}
            	imageList.addCommand(backCommand);
            	imageList.setCommandListener(this);
        		MainMidlet.show(imageList);
            }
    		
        } catch(Exception e) {
        	return;	// ignored
        	
        } catch(OutOfMemoryError oome) {
        	return;	// ignored
        }
   		
    }

    /**
     * Interface method - called if user presses command bound to current
     * Displayable.
     */
    public void commandAction(Command cmd, Displayable disp) {
    	// OK first shows the main screen. This is checked before any list handling.
    	if (cmd == okCommand) {
    		showMainScreen();
    	} else if (cmd == cancelCommand) {
    		MainMidlet.show(current);
    	} else if (cmd == doneCommand) {
        	if (disp == cacheForm ) {
            	// The refresh period must be set before setAutoRefresh, which cancels any running
            	// refresh timer and, when enabled, schedules a new one using refreshSeconds.
            	BackgroundTask.refreshSeconds = refreshPeriodGauge.getValue();
            	
            	// If autorefresh enabled then update/restart timeout
            	BackgroundTask.autoRefresh = autoRefreshChoice.isSelected(0);
                BackgroundTask.setAutoRefresh(BackgroundTask.autoRefresh);
            	
                Strings.save();
            } else if (disp == detailForm ) {
                DisplaySettings.delay = delayGauge.getValue();
                DisplaySettings.enabled = refreshChoice.isSelected(0);
                if (Strings.percentSupported) {
                    DisplaySettings.percent = percentGauge
                            .getValue();
                }
                DisplaySettings.save();
                Strings.save();
        	} else if (disp == proxyForm ) {
        		MainMidlet.customUrlEnabled = customUrlChoice.isSelected(0);
        		MainMidlet.customUrl = customUrlField.getString();
                if (MainMidlet.serverHosts != null && MainMidlet.serverHosts.length > 0) {
                    if (proxyHostChoice != null && proxyHostChoice.size() > 0) {
                        int selectedProxyIndex = proxyHostChoice.getSelectedIndex();
                        // The custom host text is saved even when a configured host is selected;
                        // it is only used for the URL when the custom entry, index
                        // serverHosts.length, is picked.
                        MainMidlet.customHost = customHostField.getString();
                        String proxyHost = selectedProxyIndex < MainMidlet.serverHosts.length ?
                                MainMidlet.serverHosts[selectedProxyIndex] :
                                MainMidlet.customHost;
                        Strings.serverUrl = "http://" + proxyHost + "/";
                    }
                }
                
                // The derived settings are updated before saving, the same order parseAddress
                // uses.
                Strings.update();
                Strings.save();
            } else if (disp == addressBox ) {
        		parseAddress(addressBox.getString());
        	} else if (disp == hotkeyList) {
        		Strings.save();
        		if ( MainMidlet.browserPage != null ) {
            		// Renew keyboard assignments
                	MainMidlet.browserPage.keysLoaded = false;
        		}        		        		
            } else if (disp == colorList) {
            	Strings.saveColors();
            	MainMidlet.browserPage.refreshMenu();
            }
            // Reached by every Done branch, including screens none of the checks above match.
            MainMidlet.show(current);
        } else if (cmd == previousCommand) {
        	if (disp == colorList ) {
	        	// Previous and Next run different actions on the color list than on the address
	        	// box, the other screen that carries them.
	        	mainMidlet.handleAction(11);
        	} else {
        		mainMidlet.handleAction(7);
        	}
        } else if (cmd == nextCommand ) {
        	if (disp == colorList ) {
	        	mainMidlet.handleAction(10);
        	} else {
        		mainMidlet.handleAction(8);
        	}
        } else if (cmd == resetCommand) {
            // Returns at once because resetColors shows the rebuilt color list itself rather than
            // going back to current.
            resetColors();
            return;
        } else if (cmd == closeCommand) {
        	// Close on these screens and the color list restores saved settings to undo unsaved
        	// edits; on the connection form and the address box it only goes back.
        	if (disp == this.cacheForm || 
        			disp == this.detailForm || 
        			disp == this.hotkeyList) {
                Strings.restore();        		
        	} else if (disp == this.colorList) {
            	Strings.restoreColors();
            }
        	MainMidlet.show(current);
        	return;
        }

        // Falls through to here for SELECT, Back and the remaining commands; when the list has no
        // selection, sLabel stays empty and iIndex stays -1.
        List c = null;
        String sLabel = "";
        int iIndex = -1;
        if (disp instanceof List) {
            c = (List) disp;
            iIndex = c.getSelectedIndex();
            sLabel = "";
            if (iIndex != -1) {
                sLabel = c.getString(iIndex);
            }
            if (cmd == List.SELECT_COMMAND) {
                if (c == this.hotkeyList) {
                    // A label such as "#3: ..." sets the hold flag and reads the digit at index 1,
                    // giving key 3; "7: ..." reads index 0 and gives key 7.
                    iIndex = (selectedHotkeyIsHold = ((sLabel = c.getString( iIndex )).length() > 0 && sLabel.charAt(0) == '#')) ? 1 : 0;
                    selectedHotkey = sLabel.charAt( iIndex ) - '0';
                    showHotkeyOptions(selectedHotkey, selectedHotkeyIsHold);
                    return;
                } else if (c == this.colorList) {
                    selectedColorIndex = iIndex;
                    editColor(); // launches Color Picker screen
                    return;
                } else if (c == this.imageList) {
                    // Labels are 1-based slot numbers, so "4" stores index 3 for the image shown
                    // next.
                    Strings.imageIndex = (short)(Integer.parseInt(sLabel) - 1);		// Remember
                    selectImage();
                    return;
                }
            } else if (cmd == okCommand) {
                if (c == this.hotkeyOptionList) {
                    if ( selectedHotkey >= 0 ) {
                    	(selectedHotkeyIsHold ? BrowserPage.holdKeyActions : BrowserPage.keyActions)[selectedHotkey] = iIndex;
                    }
                    showHotkeyList();
                    return;
                }
            }
        }

        // Back on the option list returns to the key list, elsewhere to the main screen
        if (cmd == backCommand) {
            // The image list is released on any Back.
            imageList = null;
            // Back from the option list leaves the key assignment unchanged and rebuilds the key
            // list.
            if (c != null && c == this.hotkeyOptionList) {
                showHotkeyList();
                return;
            }
            showMainScreen();
        }
    }
}
