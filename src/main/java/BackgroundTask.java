import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Timer task that performs one of several deferred browser actions,
 * selected by its task type.
 */
public final class BackgroundTask extends TimerTask {
	/**
	 * Browser page that will perform the task
	 */
    public BrowserPage page; 
    /**
     * Type of the task, decides what run() does.
     */    
    public int taskType;
    /**
	 * Screen title without the size counts (e.g. "History")
	 */
    public String screenTitle;
    /**
	 * Screen whose entry is restored by the follow-up task
	 */
    public HistoryScreen pendingScreen;
    /**
	 * Screen whose title is updated with its size
	 */
    public HistoryScreen historyScreen;
    /**
     * Alert showing the result of the connection test.
     */
    public Alert alert = null;
    /**
     * Defines how often to refresh Document when enabled (in seconds)
     */
    public static int refreshSeconds = 95;
    public static boolean autoRefresh;

    /**
     * Shared by all instances. setAutoRefresh keeps at most one refresh timer and one refresh task
     * alive at a time.
     */
    private static Timer refreshTimer;
    private static BackgroundTask refreshTask;    
    private Document document;
	
    /*
	 * Takes a reference to the page which will be using this task and a task type.
	 * For the auto-refresh task stores the document currently shown.
	 */
	public BackgroundTask (BrowserPage currentPage, int task) {
		page = currentPage;
		taskType = task;
		
		// Initialize document if needed
        if ( taskType == 12 ) {
        	// Retrieve visible document data
            if ( page != null && page.pageView != null && page.pageView.document != null  ) {
            	// The document is captured once, here. The refresh task keeps reloading this same
            	// document even if another one is shown later. If it is left null, run() returns
            	// at once.
            	document = page.pageView.document;
            }        
		}         	
	}

	/**
	 * Overridden TimerTask's method run().
	 * Performs the activity selected by the task type.
	 */
	public void run () {
		long currentTime;
		switch( taskType ) {
		case 0:
			if (!page.pageView.hasFocus())
				page.activate();
			else
				page.repaintPage();
			break;

		case 1:
			page.handleRepeat();
			break;

		case 2: 
			currentTime = System.currentTimeMillis();
			
            if (page.animating) {
                if (page.display.getCurrent() != page) {
                    page.animating = false;
                    return;
                }
                // While paused, ticks that come within pauseDelay of the last tick are skipped.
                // The first tick after that window clears the pause.
                if (page.paused && page.lastTickTime >= currentTime - Strings.pauseDelay)
                	break;
                
                page.paused = false;
                // A frame is skipped while the page is busy or was painted less than 50 ms ago.
                // The elapsed time is measured from animationStart, e.g. start 1000, now 1300
                // gives 300.
                if (!page.busy && currentTime - page.lastPaintTime > 50)
                    page.animate(page.animationTarget, (int) (currentTime - page.animationStart));
                page.lastTickTime = currentTime;
            }
            else if (page.lastTickTime < currentTime - 20000) {
                // Stop after 20 seconds without activity
                page.animationTask = null;
                // When not animating, the task cancels itself once 20 seconds have passed since
                // the last tick.
                this.cancel();
            }
            break;
            
		case 3:
			page.layout();
			page.repaintPage();
			break;

		case 4: {
			MainMidlet.show(page);
			// If this task ran again, it would act as the follow-up type.
			taskType = 5;
			
			// Restore the pending entry shortly after the page is shown
			BackgroundTask afterCommandTask = new BackgroundTask(page, 5);
			afterCommandTask.pendingScreen = pendingScreen;
			// The follow-up runs 50 ms later on the page's timer and gets the same pending screen.
			page.timer.schedule(afterCommandTask, 50);
			break;
		}

		case 5:
			page.pageView.restore(pendingScreen.entry);
			break;

		case 7:
			try {
				// A true result means the request is handled only after the MIDlet exits. A URL
				// containing ".jad" or ".jar" anywhere also exits.
				boolean handled = page.midlet.platformRequest(page.pendingUrl);
				// Installing a JAD or JAR requires the application to close
				if (handled || page.pendingUrl.indexOf(".jad") != -1 || page.pendingUrl.indexOf(".jar") != -1) {
					page.midlet.terminate(true);
				}
			} catch (ConnectionNotFoundException e) {
				// The device cannot handle the URL: say so on the screen.
				MainMidlet.show(new Alert(null, e.toString(), null, AlertType.ERROR));
			} catch (SecurityException e) {
				// The request was denied: say so on the screen.
				MainMidlet.show(new Alert(null, e.toString(), null, AlertType.ERROR));
			}
			break;

		case 9: {
			if (page == null) {
				return;
			}
			alert = new Alert(null, null, null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			
			// Test the connection to the server with a fresh document
			Document testDocument = new Document(page, page.pageView, null, null, null);
			if (page.pageView != null) {
				page.pageView.loadingDocument = testDocument;
			}
			int status = fetchPage(testDocument, Strings.serverUrl);
			// An aborted test shows no alert.
			if (status == 2) {
				return;
			}
			if (status == 1) {
				// The mode is set the same way on both outcomes. Only the alert text differs: a
				// fixed message, or a fallback text followed by the error info.
				testDocument.setMode(8);
				alert.setString(Strings.get(108));
			} else {
				testDocument.setMode(8);
				alert.setString(Strings.getOrDefault(109, "http://help.example/mini/") + testDocument.errorInfo());
			}
			// Without a display, the alert is built but never shown.
			if (page.midlet != null && page.midlet.display != null) {
				page.midlet.display.setCurrent(alert, page);
				return;
			}
			break;
		}

		case 11:
			// The pending reload flag is consumed by the first run that sees it.
			if (DisplaySettings.pendingReload) {
				DisplaySettings.pendingReload = false;
				DisplaySettings.apply(true);
			} else
				DisplaySettings.apply(false);
			break;

		case 12:
    		if ( ! autoRefresh || document == null || document.loader == null ) {
	    		return;
	    	}
                    
            // A busy document is not reloaded. The next period tries again.
            if ( ! document.isBusy() ) {
                document.loader.reload();
            }                	
			break;
			
		case 13:
			MainMidlet.browserPage.synchronize();
			break;
		
		case 14:
            if (historyScreen != null)
                historyScreen.setTitle(screenTitle + " " + historyScreen.size() + "/" +
                        historyScreen.getMaxSize());
            break;
					
		default:
			break;
		}
		
	}

    /**
     * Loads the given url into the given Document.
     * 
     * @param doc Document to load into
     * @param url address to load
     * @return 0 if nothing was loaded, 1 if loading finished or failed, 2 if it was aborted
     */
    private static int fetchPage ( Document doc, String url ) {
		if ( doc == null || url == null ) {
			return 0;
		}
		int status = 0;
    
		// The silent flag is reset in finally, even when load throws. Any Throwable leaves status
		// 0, so the test reports failure.
		BrowserPage.loadingSilently = true;
		try {
    		doc.load("", false, true, url);
			if ( doc.aborted ) {
				status = 2; // Aborted
    		} else {
				status = 1; // Finished	
    		}	
		} catch (Throwable e) {
			//nop
		} finally {
			BrowserPage.loadingSilently = false; 
			doc.close();		
		}
		
		return status;
    } 
    
    /**
     * Starts or stops document auto-refresh.
     * 
     * @param enabled
     */
    public static void setAutoRefresh(boolean enabled) {
        // The old task and timer are cancelled first, so repeated calls never leave two refresh
        // timers running.
        autoRefresh = enabled;
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (autoRefresh) {
            refreshTask = new BackgroundTask(MainMidlet.browserPage, 12);
            refreshTimer = new Timer();
            // The first run is immediate. The period is refreshSeconds * 1000, e.g. 95 gives 95000
            // ms. A value of 0 makes scheduleAtFixedRate throw IllegalArgumentException.
            refreshTimer.scheduleAtFixedRate(refreshTask, 0, refreshSeconds * 1000);            
        }
    }
}
