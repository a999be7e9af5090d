/*
 * Checks on a background thread whether the fixed keyword is licensed, then posts the integer
 * result to the UI thread through a Handler. There, setMessage picks the next step: start MBE,
 * hand off to the store through the vzw URI, or show a message with an OK button that closes the
 * screen. The worker thread writes retVal, and the posted runnable reads it only after the check
 * has returned.
 */
package com.syravan.mbedemo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.verizon.vcast.apps.LicenseAuthenticator;

public class VZWLicense extends Activity {
	
	private static final String LICENSE_KEYWORD = "MBEANDROIDDRM"; //full keyword
	/**
	 * Opened with ACTION_VIEW for LICENSE_NOT_FOUND and ERROR_CONTENT_HANDLER, so the store app
	 * can show and download the service.
	 */
	private static final String VCAST_URI = "vzw://s/" + LICENSE_KEYWORD;
	
	// return value passed to checkTestLicense() when DRMLicensing.DEBUG_VCAST_DRM is set
	public static int DEBUG_RET_VALUE = -1;
	
    public static final int LICENSE_OK = 0;
    public static final int LICENSE_TRIAL_OK = 1;
    public static final int ERROR_CONTENT_HANDLER = 100;          //content handler error.
	public static final int ERROR_ILLEGAL_ARGUMENT = 101;         //illegal argument returned by service
	public static final int ERROR_SECURITY = 102;                 //security exception
	public static final int ERROR_INPUT_OUTPUT = 103;             //I/O error
	public static final int ERROR_ILLEGAL_STATE = 104;            //illegal state error has occured
	public static final int ERROR_NULL_POINTER = 105;             //null pointer returned by service
	public static final int ERROR_GENERAL = 106;                  //general error
	public static final int ERROR_UNABLE_TO_CONNECT_TO_CDS = 107; //unable to connect to CDS 
	public static final int ITEM_NOT_FOUND = 51;
	public static final int LICENSE_NOT_FOUND = 52;
	public static final int LICENSE_VALIDATION_FAILED = 50;
	
	protected int licenseRequestCode = -1;
	protected LicenseAuthenticator licenseLib = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, where the views may be touched.
	 */
	private Handler licHandler = new Handler();
	
	private String message = "";
	/**
	 * Stays -1 if checkLicense throws; -1 matches no case, so setMessage falls to default and
	 * shows license_error.
	 */
	private int retVal = -1;
	private TextView textView;
	private ProgressBar progress;
	private Button okButton;
	private static final String LOG_TAG = "VZWLicense";
	private Intent intent;
	long currentTime;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vcastdrm);
		
		textView = (TextView)findViewById(R.id.drm_menu_text);

		progress = (ProgressBar)findViewById(R.id.progress_bar);
		progress.setVisibility(View.VISIBLE);
		
		// Shown only if setMessage takes a branch that leaves message unchanged, such as the
		// launch and hand-off branches.
		message = getResources().getString(R.string.drm_validating);
		
		okButton = (Button)findViewById(R.id.Button02);
		// Hidden until a result needs the user to acknowledge it; each message branch makes it
		// visible.
		okButton.setVisibility(View.INVISIBLE);
		okButton.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v){
				 VZWLicense.this.finish();
			 }
		});

		licenseLib = new LicenseAuthenticator(VZWLicense.this);
		
		new Thread(){
	      
		      public void run(){
		    	  try{
					if (DRMLicensing.DEBUG_VCAST_DRM == true)
					{
						// Zero equals LICENSE_OK and is handed to checkTestLicense as the value it
						// should return.
						DEBUG_RET_VALUE = 0;
						retVal = licenseLib.checkTestLicense(LICENSE_KEYWORD, DEBUG_RET_VALUE);
					}
					else
					{
					    try { 
							retVal = licenseLib.checkLicense(LICENSE_KEYWORD);
							
							DPRINT("***** RETURN VALUE FROM CHECK LICENSE ****** = " + retVal);

						}
						catch(Exception e)
						{
							DPRINT("*****************HANDLER EXCEPTION******************" + e.toString());
						}
					}
	    
			    	// Runs whether the inner check succeeded or threw, because the inner catch
			    	// swallows the exception.
			    	licHandler.post(mUpdateResults);

		    	  }catch(Throwable t){
		    		  t.printStackTrace();
		    	  }
		      }
		}.start();	
	}
	
    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	setMessage(retVal);
        	displayError();
        }
    };

    /**
     * Branches that start another activity also finish this one. Branches that only set message
     * rely on displayError, which runs next in mUpdateResults, to show the text.
     */
    protected void setMessage(int state){
    	
    	try{
	    	switch(state){
	    	case LICENSE_OK:
	    	case LICENSE_TRIAL_OK:
	            intent = new Intent(this, MBE.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            finish();
	    		break;	  
	    	case LICENSE_VALIDATION_FAILED:
	    		// failure in license validation. User has not purchased the service
	    		okButton.setVisibility(View.VISIBLE);
	    		message = this.getResources().getString(R.string.license_no_purchased);
	    		break;
	    	case LICENSE_NOT_FOUND:
	    		// Let Vcast handle the display and download of  DRM enabled service
	    		intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setData(Uri.parse(VCAST_URI));
	    		startActivity(intent);
	    		finish();
	    		break;	    			    		
	    	case ITEM_NOT_FOUND:
	    		// This item was not found
	    		okButton.setVisibility(View.VISIBLE);
	    		message = this.getResources().getString(R.string.license_not_found);	    	
	    	break;
	    	case ERROR_ILLEGAL_ARGUMENT:
	    	case ERROR_SECURITY:
	    	case ERROR_GENERAL:	
	    		// general error
	    		okButton.setVisibility(View.VISIBLE);
	    		message = this.getResources().getString(R.string.license_error);
	    		break;
	    	case ERROR_CONTENT_HANDLER:
	    		
	    		// Let Vcast handle the display and download of DRM enabled service
	    		okButton.setVisibility(View.VISIBLE);
	    		intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setData(Uri.parse(VCAST_URI));
	    		startActivity(intent);
	    		finish();
	    		break;
	    	case ERROR_UNABLE_TO_CONNECT_TO_CDS:	    	    	
	    		// The grace count is kept in DRMLicensing and saved, so it persists across
	    		// launches. With a count of 2, the app still launches and 3 is saved; on the next
	    		// connection failure 3 > 2, so connect_error is shown instead.
	    		if (DRMLicensing.drmGraceRun <= 2)
	    		{ // three chances, 0,1,2
	    		  DRMLicensing.drmGraceRun++;
	    		  DRMLicensing.savePrefs(this.getApplication());
	    		  
	              intent = new Intent(this, MBE.class);	         
	              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	          
	              startActivity(intent);
                  finish();
	    		}
	    	    else
	    	    {	
	    	      okButton.setVisibility(View.VISIBLE);
	              message = this.getResources().getString(R.string.connect_error);
	    	    }
	    		break;
	    		
	    	default:
	    		okButton.setVisibility(View.VISIBLE);
	    		message = this.getResources().getString(R.string.license_error);
	    		break;
	    	}
    	}catch(ActivityNotFoundException e){
			okButton.setVisibility(View.VISIBLE);
			message = this.getResources().getString(R.string.vcast_not_installed);
    	}

	    	
    }
    
	private void displayError() {
		// On branches that already called finish, this still updates the views before the activity
		// closes.
		textView.setText(message);
		progress.setVisibility(View.GONE);
	}
	
	private void DPRINT(String value){
		Log.d(LOG_TAG, value);
	}
}
