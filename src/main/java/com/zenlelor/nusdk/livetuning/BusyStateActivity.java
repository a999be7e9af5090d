package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.notification.NotificationUtil;

/**
 * BusyActivity is a class used to create a general Busy Screen with separate info for title, progress text and action (such as "pull off USB cable" or "press Menu"),
 * and common progress states like streaming a download and file I/O.  It can be customized by passing a BusyStateConfigInfo object to the init function.
 * 
 */
public class BusyStateActivity extends Activity 
{
    // Configuration info
    private static BusyStateConfigInfo busyConfig = null;

    // Most recent data
    private static String strTitle = "";
    private static String strInfoText = "";
    private static String strProgressText = "";
    private static String strActionText = "";
    private static long nMaxProgress = 0;
    private static long nCurrProgress = 0;
    private static long nStep = 1;

    /**
     * new Handler() binds to the Looper of the thread that first loads this class, and every
     * posted Runnable below runs on that thread. It must be the UI thread for the view changes to
     * be allowed.
     */
    private static Handler mHandler = new Handler(); 
    
    // Reference to the BusyStateActivity
    static BusyStateActivity busyActivity = null;
	/**
	 * Receives onClose from the confirm button and onCancel from Back handling; stop() clears it.
	 */
	private static BusyStateListener listener = null;
	private static String strErrorMessage = "";
    
    // Screen orientation for BusyStateActivity
    private static int nOrientation = 0;

    /*  NLT specific data. */
    // Views of the layout that may be modified
    private static TextView tvTitle = null;
    private static ImageView ivIcon = null;
    private static TextView tvInfoText = null;
    private static ProgressBar pbProgress = null;
    private static LinearLayout llHorizontalLayout = null;
    private static Button bButtonInternal = null;
    private static Button bButtonExternal = null;
    private static Button bButtonConfirm = null;
    private static TextView tvProgressText = null;
    private static TextView tvActionText = null;

    // Whether the current update is mandatory; cleared when an optional download starts
    private static boolean mandatoryUpdate = true;
    
    // Variables initialized by user buttons' events
    public static int locationSet = 0;
    /**
     * Set true by the first confirm click and stays set; only cancel() sets it back to false.
     */
    public static boolean confirmOK = false;
    
    // Variable that has SD Card status
    public static boolean m_bSDCardOK = true;
    
    // Variable initialized if Cancel is pressed on the action button
    public static boolean m_bCancelPressed = false;

    // State of the Busy Screen
    private static eNLTStates m_State = eNLTStates.CHECK_UPDATES;


	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		UtilLog.i("CONFIG BUSY", ""+newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/**
   	 * Returns a reference to the active BusyActivity
   	 * @return the current BusyActivity or null if there is none.
   	 */
    public static Activity getActivity()
    {
        return busyActivity;
    }
    
    /**
     * Returns the text in the progress view
     * @return String that's the progress view's text
     */
    public static String getStrProgressText() 
    {
    	return strProgressText;
    }

    /**
	 * Sets the text in the progress view
	 * @param strProgressText value to be used as the progress view's text
	 */
	public static void setStrProgressText(String strProgressText) 
	{
		BusyStateActivity.strProgressText = strProgressText;
	}

	/** Called when Activity is created
     * @param savedInstanceState state of the Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Set before the listener's onStart below, so static helpers called from there find this
        // instance.
        busyActivity = this;
        // A new screen starts with no pending cancel from an earlier run.
        m_bCancelPressed = false;

        // Set the state to downloading without notifying the listener
        m_State = eNLTStates.DOWNLOAD;
        
        // Without a config no layout is set and every static view reference keeps its earlier
        // value; only the listener's onStart still runs.
        if (busyConfig != null)
        {
            // Set the BusyActivity view
            setContentView(busyConfig.BS_LAYOUT);

            // Set the screen orientation
            setRequestedOrientation(nOrientation);
            
            /* NLT Specific */
            // Seed the NLT data

            // Set title TextView if exists and is valid
            View temp = findViewById(busyConfig.BS_TITLE);
            // Every lookup below follows the same rule. A view that is missing or of the wrong
            // type leaves its static reference null, and all later updates skip it. Each view that
            // is found gets busyKey so it swallows key events.
            if (temp != null && temp instanceof TextView)
            {
            	tvTitle = (TextView) temp;
            	tvTitle.setOnKeyListener(busyKey);
            }
            else
            {
            	tvTitle = null;
            }

            // Set icon ImageView if exists and is valid
            temp = findViewById(busyConfig.BS_ICON);
            if (temp != null && temp instanceof ImageView)
            {
            	ivIcon = (ImageView) temp;
            	ivIcon.setOnKeyListener(busyKey);
            }
            else
            {
            	ivIcon = null;
            }

            // Set Info text TextView if exists and is valid
            temp = findViewById(busyConfig.BS_INFO_TEXT);
            if (temp != null && temp instanceof TextView)
            {
            	tvInfoText = (TextView) temp;
            	tvInfoText.setOnKeyListener(busyKey);
            }
            else
            {
            	tvInfoText = null;
            }

            // Set the ProgressBar if exists and is valid
            temp = findViewById(busyConfig.BS_PROGRESS);
            if (temp != null && temp instanceof ProgressBar)
            {
            	pbProgress = (ProgressBar) temp;
            	pbProgress.setOnKeyListener(busyKey);
            }
            else
            {
            	pbProgress = null;
            }

            // Set the horizontal linear layout if exists and is valid
            temp = findViewById(busyConfig.BS_INSTALL_LAYOUT);
            if (temp != null && temp instanceof LinearLayout)
            {
            	llHorizontalLayout = (LinearLayout) temp;
            	llHorizontalLayout.setOnKeyListener(busyKey);
            }
            else
            {
            	llHorizontalLayout = null;
            }

            // Set the "internal memory" button that exists and is valid
            temp = findViewById(busyConfig.BS_BUTTON_INTERNAL);
            if (temp != null && temp instanceof Button)
            {
            	bButtonInternal = (Button) temp;
            	bButtonInternal.setOnKeyListener(busyKey);
            }
            else
            {
            	bButtonInternal = null;
            }

            // Set the "external memory" button that exists and is valid
            temp = findViewById(busyConfig.BS_BUTTON_EXTERNAL);
            if (temp != null && temp instanceof Button)
            {
            	bButtonExternal = (Button) temp;
            	bButtonExternal.setOnKeyListener(busyKey);
            }
            else
            {
            	bButtonExternal = null;
            }
            
            // Set the confirm button that exists and is valid
            temp = findViewById(busyConfig.BS_BUTTON_CONFIRM);
            if (temp != null && temp instanceof Button)
            {
            	bButtonConfirm = (Button) temp;
            	bButtonConfirm.setOnKeyListener(busyKey);
            }
            else
            {
            	bButtonConfirm = null;
            }

            // Set the progress text TextView if exists and is valid
            temp = findViewById(busyConfig.BS_PROGRESS_TEXT);
            if (temp != null && temp instanceof TextView)
            {
            	tvProgressText = (TextView) temp;
            	tvProgressText.setOnKeyListener(busyKey);
            }
            else
            {
            	tvProgressText = null;
            }

            // Set the action text TextView if exists and is valid
            temp = findViewById(busyConfig.BS_ACTION_TEXT);
            if (temp != null && temp instanceof TextView)
            {
            	tvActionText = (TextView) temp;
            	tvActionText.setOnKeyListener(busyKey);
            }
            else
            {
            	tvActionText = null;
            }

            // Set data in the views that exist
            if (tvTitle != null)
            {
            	// Title, info and action strings are localization keys, not display text.
            	tvTitle.setText(LocalizedStringManager.getLocalizedString(strTitle));
            }

            if (tvInfoText != null)
            {
            	tvInfoText.setText(LocalizedStringManager.getLocalizedString(strInfoText));
            }

            // Progress, location-choice and confirm controls start hidden. startProgress,
            // startChooseLocation and the result methods show them later.
            if (pbProgress != null) {
            	pbProgress.setVisibility(View.GONE);
            }

            if (llHorizontalLayout != null) {
            	llHorizontalLayout.setVisibility(View.GONE);
            }

            if (bButtonInternal != null) {
            	bButtonInternal.setVisibility(View.GONE);
            }

            if (bButtonExternal != null) {
            	bButtonExternal.setVisibility(View.GONE);
            }            

            if (bButtonConfirm != null) {
            	bButtonConfirm.setVisibility(View.GONE);
            }            

            if (tvActionText != null) {
            	// INVISIBLE keeps the view's space in the layout. This view's visibility also
            	// decides whether Back cancels, so Back is ignored until startProgress shows it.
            	tvActionText.setVisibility(View.INVISIBLE);
            }            

            if (tvProgressText != null) {
            	// A zero maximum means the size is not known yet, so a wait message shows instead
            	// of a percentage. update() replaces it only once the maximum is non-zero.
            	if (nMaxProgress == 0) {
            		tvProgressText.setText(LocalizedStringManager.getLocalizedString("NLT_PROGRESS_WAIT"));
            	}
            	else {
            		tvProgressText.setText("0%");
            	}
            }
            
            if (tvActionText != null)
            {
            	tvActionText.setText(LocalizedStringManager.getLocalizedString(strActionText));
            }
                       
            if (bButtonInternal != null)
            {
            	bButtonInternal.setOnClickListener(new View.OnClickListener()
            	{
					public void onClick(View v)
					{
	                	// Only the first choice counts. Once locationSet is 1 or 2, further clicks
	                	// on either button are ignored.
	                	if (locationSet == 0)
	                	{
	                		locationSet = 1;
	                	}
					}
            	});
            }
            
            if (bButtonExternal != null)
            {
            	bButtonExternal.setOnClickListener(new View.OnClickListener()
            	{
					public void onClick(View v)
					{
	                	if (locationSet == 0)
	                	{
						    locationSet = 2;
	                	}
					}
            	});
            }
            
            if (bButtonConfirm != null)
            {
            	bButtonConfirm.setOnClickListener(new View.OnClickListener()
            	{
					public void onClick(View v)
					{
	                	if (!confirmOK)
	                	{
	                		confirmOK = true;
	                	}
	                	
	                	// If the SD card was reported missing, a click made after it is mounted
	                	// only sets the flag and hides the button. onClose runs only for a click
	                	// made while the card is reported OK.
	                	if (!m_bSDCardOK && Environment.getExternalStorageState().equalsIgnoreCase("mounted"))
	                	{
	                		m_bSDCardOK = true;
	                		bButtonConfirm.setVisibility(View.GONE);
	                	}
	                	else if (m_bSDCardOK && listener != null)
	                	{
		            		listener.onClose();
	                	}
					}
            	});
            }
        }
        
        // Pass this to the listener
    	if (LiveTuningUpdateManager.listener != null)
    	{
    		// Runs after the views are wired, so the listener may already drive the screen from
    		// onStart.
    		LiveTuningUpdateManager.listener.onStart();
    	}
    }
    
    /** Called when the activity will interact with the user
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
        // Orientation and download are resumed each time the screen returns, including after the
        // user leaves for the wifi settings screen.
        setRequestedOrientation(nOrientation);
        
        LiveTuningUpdateManager.resumeDownload();
        
        NuCore.onResume(this, null);
    }
    
    /**
     * Cancels the update if the action text is visible; otherwise the back button press is ignored.
     */
    @Override
    public void onBackPressed() 
    {
    	UtilLog.i("Pressed", "BACK");
    	
    	// Back cancels only while the action text is visible. reset() clears the cached texts and
    	// progress before the listener hears of the cancel.
    	if (tvActionText != null && tvActionText.getVisibility() == View.VISIBLE)
    	{
    		m_bCancelPressed = true;
            reset();
    		if (listener != null)
    		{
    			listener.onCancel();
    		}
    	}
    }

    /**
     * Blocks the search button press.
     */
    @Override
    public boolean onSearchRequested() 
    {
    	UtilLog.i("Pressed", "SEARCH");
        // Returning false keeps the search UI from opening.
        return false;
    }

    /**
     * Blocks key down events.
     * @param keyCode index identifying which key was pressed
     * @param event event specifics like number of times pressed and at what time
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	UtilLog.i("Pressed", "Keydown");
		// Returning true consumes every key, so the default Activity key handling does not run.
		return true;
	}

    /**
     * Blocks key up events; Back still goes to onBackPressed, which decides whether it cancels.
     * @param keyCode index identifying which key was pressed
     * @param event event specifics like number of times pressed and at what time
     */
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
    	UtilLog.i("Pressed", "Keyup");
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		onBackPressed();
    	}
		return true;
	}
	
	// OnKeyListener used by all views with an ID so that they block key events
	View.OnKeyListener busyKey = new View.OnKeyListener()
	{
		// Attached to every view found in onCreate; returning true consumes all of their key
		// events, both down and up. Back on key down cancels under the same rule as onBackPressed.
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
		    if(event.getAction() == KeyEvent.ACTION_DOWN) 
	        {
	        	if(keyCode == KeyEvent.KEYCODE_BACK)
	        	{
	            	UtilLog.i("Pressed", "BACK");
	        		
	            	if (tvActionText != null && tvActionText.getVisibility() == View.VISIBLE)
	            	{
	            		m_bCancelPressed = true;
	                    reset();
	            		if (listener != null)
	            		{
	            			listener.onCancel();
	            		}
	            	}
	        	}
	        }
			return true;
		}
	};
    
	/**
	 * This method is used to set an ImageView's image within the BusyScreen; can take a Drawable, Uri, or an Integer.
	 * @param nViewID the id for the view in which the image should be set
	 * @param arg either a drawable object, Uri object, or integer image id
	 * @return true if the object was found in layout and was able to set the image, false otherwise
	 */
	public static boolean setImageViewImage(int nViewID, Object arg)
	{
		// Stays false when no busy screen has been created or the view is not an ImageView.
		boolean ret = false;

		if (busyActivity != null)
		{
			View temp = busyActivity.findViewById(nViewID);
			if (temp != null && temp instanceof ImageView)
			{
				ret = true;
				ImageView ivTemp = (ImageView) temp;
				// An Integer is taken as a resource id. Any other type, including null, leaves the
				// image unchanged and returns false.
				if (arg instanceof Drawable)
				{
					ivTemp.setImageDrawable((Drawable) arg);
				}
				else if (arg instanceof Uri)
				{
					ivTemp.setImageURI((Uri) arg);
				}
				else if (arg instanceof Integer)
				{
					ivTemp.setImageResource((Integer) arg);
				}
				else
				{
					ret = false;
				}
			}
		}

		return ret;
	}
	
	/**
	 * This method is used to set an TextView's text within the BusyScreen
	 * @param nViewID the id for the view in which the text should be set
	 * @param text string that should be set as the text in the text view
	 * @return true if the object was found in layout and was able to find the text, false otherwise
	 */
	public static boolean setTextViewText(int nViewID, String text)
	{
		boolean ret = false;

		if (busyActivity != null)
		{
			View temp = busyActivity.findViewById(nViewID);
			if (temp != null && temp instanceof TextView)
			{
				ret = true;
				TextView tvTemp = (TextView) temp;
				// The text is treated as a localization key, like the strings given to init().
				tvTemp.setText(LocalizedStringManager.getLocalizedString(text));
			}
		}

		return ret;
	}

	/**
	 * This method sets a View object in the layout to not visible.
	 * @param nViewID the id for the view to hide
	 * @param bGone hide the object as being GONE, otherwise it is invisible
	 * @return true if the object was found in layout and was able to hide it, false otherwise
	 */
	public static boolean hideView(int nViewID, boolean bGone)
	{
		boolean ret = false;

		if (busyActivity != null)
		{
			View temp = busyActivity.findViewById(nViewID);
			if (temp != null)
			{
				ret = true;
				// INVISIBLE keeps the view's space in the layout; GONE removes it.
				if (bGone == false)
				{
					temp.setVisibility(View.INVISIBLE);
				}
				else
				{
					temp.setVisibility(View.GONE);
				}
			}
		}

		return ret;
	}

	/**
	 * This method sets a View object in the layout to be visible.
	 * @param nViewID the id for the view to make visible
	 * @return true if the object is found in layout and was able to make visible, false otherwise
	 */
	public static boolean showView(int nViewID)
	{
		boolean ret = false;

		if (busyActivity != null)
		{
			View temp = busyActivity.findViewById(nViewID);
			if (temp != null)
			{
				ret = true;
				temp.setVisibility(View.VISIBLE);
			}
		}

		return ret;
	}

    /**
     * Seeds the Busy Screen with data from passed in arguments and saves the configuration info
     * @param orientation the requested screen orientation
     * @param strTitle text bundle value to be used as the title
     * @param strInfoText text bundle value to be used as the info text
     * @param strActionText text bundle value to be used as the action text
     * @param busyStateConfig the BusyStateConfigInfo where the IDs of the views on the custom busy screen live
     */
    public static void init(int orientation, String strTitle, String strInfoText, String strActionText, BusyStateConfigInfo busyStateConfig)
    {
    	// Only stores the values; the screen reads them in onCreate, so init must come before
    	// startBusyActivity.
    	BusyStateActivity.strTitle = strTitle;
    	BusyStateActivity.strInfoText = strInfoText;
    	BusyStateActivity.strActionText = strActionText;
    	BusyStateActivity.nOrientation = orientation;
    	busyConfig = busyStateConfig;
    }

    /**
     * Starts the BusyActivity to handle a busy condition with data set using the init method
	 * @param parent the activity that starts the busy screen
	 */
	public static void startBusyActivity(Activity parent)
	{
	    // Default some values
	    if (strTitle == null || strTitle.equals(""))
	    {
	    	// Null or empty texts get placeholder keys. reset() empties the texts after each run.
	    	strTitle = "{BusyStateTitle}";
	    }
	    
	    if (strInfoText == null || strInfoText.equals(""))
	    {
	    	strInfoText = "{BusyStateInfoText}";
	    }
	    
	    if (strActionText == null || strActionText.equals(""))
	    {
	    	strActionText = "{BusyStateActionText}";
	    }
		
		// onCreate has not run when this returns. busyActivity and the view references stay unset
		// until the system starts the activity.
		Intent intent = new Intent(parent, BusyStateActivity.class);
		parent.startActivity(intent);
	}
    
	/**
	 * Sets the max progress value and resets the current progress to zero
	 * @param max the max bytes that need to be downloaded
	 */
	public static void setMaxProgress(long max)
	{
		// Current progress drops to 0 before the new maximum is set, and the listener is told 0.
		BusyStateActivity.nCurrProgress = 0;
		BusyStateActivity.nMaxProgress = max;
		
		// Pass this to the listener
    	if (LiveTuningUpdateManager.listener != null)
    	{
    		LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
    	}

    	update();
	}
	
    /**
     * Sets the progress step.
     * @param step the step size to be used by increment.
     */
    public static void setStep(long step)
    {
    	// Used only by increment(); reset() restores 1.
    	BusyStateActivity.nStep = step;
    }
	
	/** Increments the current step value by the set step size */
	public static void increment()
	{
		// The sum is not limited to the maximum. For example, a step of 4096 applied 3 times from
		// 0 gives 12288.
		BusyStateActivity.nCurrProgress += BusyStateActivity.nStep;
		
		// Pass this to the listener
    	if (LiveTuningUpdateManager.listener != null)
    	{
    		LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
    	}

    	update();
	}
	
	/**
	 * Sets the current progress
	 * @param currentProgress number indicating how many bytes out of total have been downloaded/copied/moved
	 */
	public static void setCurrentProgress(long currentProgress)
	{
		// Counted in bytes, on the same scale as the value given to setMaxProgress.
		BusyStateActivity.nCurrProgress = currentProgress;

		// Pass this to the listener
    	if (LiveTuningUpdateManager.listener != null)
    	{
    		LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
    	}

		update();
	}
    
	/**
     * "Comma" formatting of numbers, grouping digits by three.
     * @param n number to be formatted
     * @return String representation of the number with proper formatting so it'll show up better in the progress text
     */
    private static String commaFormat(int n)
    {
    	// For non-negative n, a comma goes before each group of three digits counted from the
    	// right. 1234567 becomes "1,234,567" and 999 stays "999".
    	String tmp = n + "";
    	String rez = "";
    	int ln = tmp.length();
    	for(int i = 0; i < ln; i++)
    	{
    		if(i > 0 && ((ln - i) % 3) == 0)
    		{
    			rez += ",";
    		}
    		rez += tmp.charAt(i);
    	}
    	
    	return rez;
    }
    
    /**
	 * Sets the state of the LiveTuning process
	 * @param state the new state
	 */
	public static void setState(eNLTStates state)
	{
		// The listener is told on every call, even when the state does not change.
		m_State = state;

		// Pass this to the listener
    	if (LiveTuningUpdateManager.listener != null)
    	{
    		LiveTuningUpdateManager.listener.onStateChange(m_State);
    	}
	}
    
	/**
     * Pauses the download and, if wifi is not connected, pops up a dialog asking if you want to go to the wifi settings screen, or continue over your carrier.
     */
    static void showWifiDialog()
    {
    	// The dialog work runs later on mHandler's thread; see WifiDialogRunnable.
    	mHandler.post(new WifiDialogRunnable());
    }
    
	/**
     * Signals start of the progress view
     * @param bDownload operation was download
     */
    public static void startProgress(final boolean bDownload)
    {
    	// All view changes are posted, so this returns before the screen changes.
    	mHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
    	        // Make horizontal layout invisible if valid
                if (llHorizontalLayout != null) {
                	llHorizontalLayout.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonInternal != null) {
                	bButtonInternal.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonExternal != null) {
                	bButtonExternal.setVisibility(View.GONE);
                }

                // Make button invisible if valid
                if (bButtonConfirm != null) {
                	bButtonConfirm.setVisibility(View.GONE);
                }

                // This check must come before setState(DOWNLOAD) below, which changes the state. A
                // download that starts while still in CHECK_UPDATES is treated as optional. The
                // action text then shows, which enables Back cancel, and mandatoryUpdate stays
                // false for the later install step.
                if (bDownload && m_State == eNLTStates.CHECK_UPDATES)
                {
	                if (tvActionText != null)
	                {
	                	tvActionText.setVisibility(View.VISIBLE);
	                }
                	
                	mandatoryUpdate = false;
                }

    			if (bDownload)
    			{
    				setState(eNLTStates.DOWNLOAD);

    				if (tvInfoText != null)
                	{
    					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_DOWNLOAD"));
                	}
    			}
    			else
    			{
    				setState(eNLTStates.INSTALL);

    				if (tvInfoText != null)
                	{
    					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_INSTALL"));
                	}

    				// During install, Back cancel is offered only for an optional update.
    				if (mandatoryUpdate == false)
                    {
	    				if (tvActionText != null)
	    				{
	    					tvActionText.setVisibility(View.VISIBLE);
	    				}
                    }
    			}
    			
                // Make progress visible
                if (pbProgress != null)
                {
                	pbProgress.setVisibility(View.VISIBLE);
                }

                // Make progress visible
                if (tvProgressText != null)
                {
                	tvProgressText.setVisibility(View.VISIBLE);
                }
    		}
    	});
    }

    /**
     * Shows the install location choice
     * @param requiredBytes number in bytes of required storage to complete the operation
     * @param availableBytes number in bytes of remaining memory in local memory
     * @param slot number in bytes of remaining memory on a selected external source
     */
    public static void startChooseLocation(final long requiredBytes, final long availableBytes, final long slot)
    {
    	mHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
    			setState(eNLTStates.INSTALL);
    			
				if (tvInfoText != null)
            	{
    				String fmt = LocalizedStringManager.getLocalizedString("NLT_INSTALL_CHOICE");
    				// Sizes arrive in bytes, and >> 10 gives whole KB, so 5,242,880 bytes shows as
    				// "5,120". The arguments fill the format in the order available, slot,
    				// required.
    				tvInfoText.setText(String.format(fmt, commaFormat((int)(availableBytes >> 10)), commaFormat((int)(slot >> 10)), commaFormat((int)(requiredBytes >> 10))));
    			}

    	        // Make progress invisible if valid
                if (pbProgress != null)
                {
                	pbProgress.setVisibility(View.GONE);
                }

                // Make horizontal layout visible if valid
                if (llHorizontalLayout != null)
                {
                	llHorizontalLayout.setVisibility(View.VISIBLE);
                }
                
                // Make button visible if valid
                if (bButtonInternal != null)
                {
                	bButtonInternal.setVisibility(View.VISIBLE);
                }
                
                // Make button visible if valid
                if (bButtonExternal != null)
                {
                	bButtonExternal.setVisibility(View.VISIBLE);
                }                

                // Make button invisible if valid
                if (bButtonConfirm != null)
                {
                	bButtonConfirm.setVisibility(View.GONE);
                }

                // Make progress invisible on the busy activity
                if (tvProgressText != null)
                {
                	tvProgressText.setVisibility(View.GONE);
                }
    		}
    	});
    }
    
    /**
     * Signals that the download is complete and now the update is being installed to the USB, so the device needs to be unplugged.
     */
    public static void startRemoveUSBDialog()
    {
    	mHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
    			// HALTED while the user unplugs; the confirm button is the only control left
    			// visible.
    			setState(eNLTStates.HALTED);

    			if (tvInfoText != null)
            	{
    				tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_REMOVE_USB"));
    			}

    	        // Make progress invisible if valid
                if (pbProgress != null)
                {
                	pbProgress.setVisibility(View.GONE);
                }

                // Make horizontal layout invisible if valid
                if (llHorizontalLayout != null)
                {
                	llHorizontalLayout.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonInternal != null)
                {
                	bButtonInternal.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonExternal != null)
                {
                	bButtonExternal.setVisibility(View.GONE);
                }                

                // Make button visible if valid
                if (bButtonConfirm != null)
                {
                	bButtonConfirm.setVisibility(View.VISIBLE);
                }
                
                // Make progress invisible on the busy activity
                if (tvProgressText != null)
                {
                	tvProgressText.setVisibility(View.GONE);
                }
    		}
    	});
    }

    /**
     * Updates the Progress Bar and progress text.
     */
    private static void update()
    {
    	mHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
		        // Percent of bytes, rounded down: 512,000 of 2,048,000 gives 25. 100 *
		        // nCurrProgress is computed as a long before the division. When both values are
		        // zero the division yields NaN, which casts to 0.
		        int currProgress = (int) Math.floor((double) (100 * nCurrProgress) / nMaxProgress);
		        
		        // >> 10 converts bytes to KB and drops any remainder, so 1,536,000 bytes is 1500
		        // KB.
		        int currKb = (int) (nCurrProgress >> 10);
		        int maxKb = (int) (nMaxProgress >> 10);
		        
		        // A total under 1024 bytes is raised to 1 KB. While the total is 1 KB, a current
		        // value of 0 KB also shows as 1, so 0 of 700 bytes and 700 of 700 bytes both read
		        // "1 / 1 KB".
		        if (maxKb == 0)
		        {
		            maxKb = 1;
		        }
		        
		        if (currKb == 0 && maxKb == 1)
		        {
		            currKb = 1;
		        }
		        
		        String sCurrKb = commaFormat(currKb);
		        String sMaxKb = commaFormat(maxKb);
		        
    			// With no maximum, the wait text set in onCreate stays.
    			if (tvProgressText != null && nMaxProgress != 0)
    			{
    				tvProgressText.setText(sCurrKb + " / " + sMaxKb + " KB");
    			}
    			
		        if (pbProgress != null)
		        {
			        // The bar always works in percent, so its maximum is fixed at 100.
			        pbProgress.setMax(100);
			        pbProgress.setVisibility(View.VISIBLE);
			        pbProgress.setProgress(currProgress);
		        }
    		}
    	});
    }
    
    /**
     * Changes the text fields to reflect that the operation has completed and shows the confirm button.
     */
    public static void complete()
    {
    	mHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
    			// The COMPLETE, ERROR and HALTED screens all leave only the confirm button to act
    			// on.
    			setState(eNLTStates.COMPLETE);

    			if (tvInfoText != null)
            	{
    				tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_COMPLETE") + "\n" + LocalizedStringManager.getLocalizedString("NLT_UP_TO_DATE"));
    			}

    	        // Make progress invisible if valid
                if (pbProgress != null)
                {
                	pbProgress.setVisibility(View.GONE);
                }

                // Make horizontal layout invisible if valid
                if (llHorizontalLayout != null)
                {
                	llHorizontalLayout.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonInternal != null)
                {
                	bButtonInternal.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonExternal != null)
                {
                	bButtonExternal.setVisibility(View.GONE);
                }

                // Make button visible if valid
                if (bButtonConfirm != null)
                {
                	bButtonConfirm.setVisibility(View.VISIBLE);
                }
                
                // Make progress invisible on the busy activity
                if (tvProgressText != null)
                {
                	tvProgressText.setVisibility(View.GONE);
                }
    		}
    	});
    }

    /**
     * Shows a message stating that there wasn't enough space to install the download.
     * @param requiredBytes number in bytes of required storage to complete the operation
     * @param drive the location that ran out of space
     */
    public static void incomplete(final long requiredBytes, final String drive)
    {
    	mHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
    			setState(eNLTStates.ERROR);

    			if (tvInfoText != null)
            	{
    				// >> 10 turns requiredBytes into KB for the message.
    				String sizeReq = commaFormat((int)(requiredBytes >> 10));
    				String fmt = LocalizedStringManager.getLocalizedString("NLT_OUT_OF_MEM");
    				// The format takes the size first, then the drive.
    				tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_ABORTED") + "\n" + String.format(fmt, sizeReq, drive));
    			}

    	        // Make progress invisible if valid
                if (pbProgress != null)
                {
                	pbProgress.setVisibility(View.GONE);
                }

                // Make horizontal layout invisible if valid
                if (llHorizontalLayout != null)
                {
                	llHorizontalLayout.setVisibility(View.GONE);
                }

                // Make button invisible if valid
                if (bButtonInternal != null)
                {
                	bButtonInternal.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonExternal != null)
                {
                	bButtonExternal.setVisibility(View.GONE);
                }

                // Make button visible if valid
                if (bButtonConfirm != null)
                {
                	bButtonConfirm.setVisibility(View.VISIBLE);
                }
                
                // Make progress invisible on the busy activity
                if (tvProgressText != null)
                {
                	tvProgressText.setVisibility(View.GONE);
                }
    		}
    	});
    }

    /**
     * Shows a dialog stating that an error has occurred.
     * @param error string message containing the error description
     * @param clickListener the listener for when the error dialog is dismissed
     */
    public static void showCustomErrorDialog(String error, DialogInterface.OnClickListener clickListener)
    {
    	// The message is stored in the shared static before posting, and the runnable reads it
    	// only when it runs. A setErrorMessage or reset in between changes or empties the shown
    	// text.
    	strErrorMessage = error;
    	final CustomErrorDialogRunnable cedRunnable = new CustomErrorDialogRunnable();
    	cedRunnable.clickListener = clickListener;
    	mHandler.post(cedRunnable);
    }
    
    /**
     * Changes the text fields to reflect that the operation has failed.
     */
    public static void cancel()
    {
    	
    	// Reset the confirm OK flag
    	confirmOK = false;
    	
    	// The flag above is cleared at once on the caller's thread. The screen changes below run
    	// later on mHandler's thread.
    	mHandler.post(new Runnable() 
    	{
    		public void run() 
    		{
    			setState(eNLTStates.ERROR);

    			if (tvInfoText != null)
            	{
    				// An empty message falls back to the generic interrupt text, which then stays
    				// stored until reset().
    				if (strErrorMessage == null || "".equals(strErrorMessage))
    				{
    					strErrorMessage = LocalizedStringManager.getLocalizedString("NLT_UPDATE_INTERRUPT");
    				}

    				tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_ERROR") + "\n" +  strErrorMessage);
    			}

    	        // Make progress invisible if valid
                if (pbProgress != null)
                {
                	pbProgress.setVisibility(View.GONE);
                }

                // Make horizontal layout invisible if valid
                if (llHorizontalLayout != null)
                {
                	llHorizontalLayout.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonInternal != null)
                {
                	bButtonInternal.setVisibility(View.GONE);
                }
                
                // Make button invisible if valid
                if (bButtonExternal != null)
                {
                	bButtonExternal.setVisibility(View.GONE);
                }
                
                // Make button visible if valid
                if (bButtonConfirm != null)
                {
                	bButtonConfirm.setVisibility(View.VISIBLE);
                }
                
                // Make progress invisible on the busy activity
                if (tvProgressText != null)
                {
                	tvProgressText.setVisibility(View.GONE);
                }
                
            	if (tvActionText != null)
            	{
            		// Hiding the action text also stops Back from cancelling again.
            		tvActionText.setVisibility(View.INVISIBLE);
            	}
    		}
    	});
    }
    
    /**
     * Stops the busy screen and finishes the activity.
     */
    public static void stop()
    {
        // Dropping the view and listener references means a view not found by the next onCreate
        // stays null rather than pointing at this screen.
        reset();
    	
   		tvTitle = null;
   		ivIcon = null;
   		tvInfoText = null;
   		pbProgress = null;
   		llHorizontalLayout = null;
   		bButtonInternal = null;
   		bButtonExternal = null;
   	    bButtonConfirm = null;
		tvProgressText = null;
		tvActionText = null;
		listener = null;
    	// busyActivity must have been set by onCreate before this call; the finished screen is
    	// not kept.
    	busyActivity.finish();
    	busyActivity = null;
    }

    /**
     * Sets an error message to be shown by cancel() and the custom error dialog
     * @param errorMsg the error message
     */
	public static void setErrorMessage(String errorMsg) 
	{
		strErrorMessage = errorMsg;
	}
	
    /**
     * Resets default values used by the BusyActivity functions.
     */
    private static void reset()
    {
       // busyConfig, listener, locationSet, confirmOK, m_bSDCardOK, mandatoryUpdate and the state
       // are left untouched. The texts and orientation are not, so the next run needs init()
       // again.
       strTitle = "";
       strInfoText = "";
       strProgressText = "";
       strActionText = "";
       nMaxProgress = 0;
       nCurrProgress = 0;
       nStep = 1;
       strErrorMessage = "";
       nOrientation = 0;
    }

	/**
	 * Enumerated list of states that a BusyStateActivity can be in
	 */
	public enum eNLTStates
	{
		/**
		 * Initial value of m_State; onCreate moves the state to DOWNLOAD.
		 */
		CHECK_UPDATES,
		DOWNLOAD,
		INSTALL,
		HALTED,
		ERROR,
		COMPLETE
	}

    /**
	 * Sets the listener that can be used to respond to the state of the blocking screen
	 */
	public static void setListener(BusyStateListener l)
	{
		// null is allowed, since every use checks for it.
		BusyStateActivity.listener = l;
	}

	/**
     * Custom configuration class that allows someone using the BusyScreen to set the IDs of the views on the Busy layout (.xml) to be used by the BusyScreen code.
     */
    public static class BusyStateConfigInfo
    {
    	/**
    	 * Each id stays zero until the constructor sets it.
    	 */
    	private int BS_LAYOUT = 0;
	    private int BS_TITLE = 0;
	    private int BS_ICON = 0;
	    private int BS_INFO_TEXT = 0;
	    private int BS_PROGRESS = 0;
	    private int BS_INSTALL_LAYOUT = 0;
	    private int BS_BUTTON_INTERNAL = 0;
	    private int BS_BUTTON_EXTERNAL = 0;
	    private int BS_BUTTON_CONFIRM = 0;
	    private int BS_PROGRESS_TEXT = 0;
	    private int BS_ACTION_TEXT = 0;

        /**
         * Constructor that takes the IDs that show up in the Busy layout XML; which can be custom fitted for the game if desired.
         * 
         * @param mainLayoutID the id of the entire busy screen layout
         * @param titleTextViewID title text reference
         * @param infoTextViewID info text reference
         * @param actionTextViewID action text reference
         * @param progressTextViewID progress text reference
         * @param imageViewID the "display of an image to a user" reference
         * @param progressBarID progress bar reference
         * @param installLinearLayoutID the id of the layout that contains the install location buttons
         * @param installInternalButtonID the id of the internal button for selecting install location
         * @param installExternalButtonID the id of the external button for selecting install location
         * @param confirmButtonID the id of the confirm button for confirming some action
         * 
         * @see android.widget.TextView
         */
        public BusyStateConfigInfo(int mainLayoutID,
        		int titleTextViewID, 
        		int infoTextViewID, 
        		int actionTextViewID, 
        		int progressTextViewID, 
        		int imageViewID, 
        		int progressBarID,
        		int installLinearLayoutID,
        		int installInternalButtonID,
        		int installExternalButtonID,
        		int confirmButtonID)
        {
        	// The parameters come in a different order from the fields: the image id is the sixth
        	// argument, after the action and progress text ids.
        	BS_LAYOUT = mainLayoutID;
        	BS_TITLE = titleTextViewID;
        	BS_ICON = imageViewID;
        	BS_INFO_TEXT = infoTextViewID;
        	BS_PROGRESS = progressBarID;
        	BS_INSTALL_LAYOUT = installLinearLayoutID;
        	BS_BUTTON_INTERNAL = installInternalButtonID;
        	BS_BUTTON_EXTERNAL = installExternalButtonID;
        	BS_BUTTON_CONFIRM = confirmButtonID;
        	BS_PROGRESS_TEXT = progressTextViewID;
        	BS_ACTION_TEXT = actionTextViewID;			        	
        }
    }
    
    /**
     * Runnable posted to the UI thread that shows the error dialog and forwards the click event to its OnClickListener.
     */
    private static class CustomErrorDialogRunnable implements Runnable
	{
		public DialogInterface.OnClickListener clickListener = null;

		public void run()
		{
			// Same fallback as cancel(), so both show the same text when no message was set.
			if (BusyStateActivity.strErrorMessage == null || "".equals(BusyStateActivity.strErrorMessage))
			{
				BusyStateActivity.strErrorMessage = LocalizedStringManager.getLocalizedString("NLT_UPDATE_INTERRUPT");
			}
			// busyActivity must still be set when this runs, since the dialog is attached to it.
			NotificationUtil.showOKDialog(BusyStateActivity.busyActivity, NuCore.getConfigInfo().MAIN_ICON, LocalizedStringManager.getLocalizedString("NLT_ERROR"), BusyStateActivity.strErrorMessage, clickListener);
		}

	}
}
