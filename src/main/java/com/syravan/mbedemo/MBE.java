/*
 * Hosts the game in an MBEGLSurfaceView whose renderer is backed by the native library "mbe", with
 * a RelativeLayout laid over it for six hidden EditTexts and the AdBar. onCreate builds both
 * layers, a reusable timeout dialog and the NuCore session. The lifecycle callbacks forward to
 * NuCore, while window focus changes pause or resume the GL view, set IS_PAUSED and show the
 * dialog when SHOW_ALERTDIALOG is set. quitApp ends the run: it stores the DRMLicensing counters,
 * sends a Flurry event with the seconds played, and kills the process.
 */
package com.syravan.mbedemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.CoreEvents;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;

import java.util.HashMap;
import java.util.Map;

public class MBE extends Activity {
	
	public static final boolean FLURRY_ENABLED = true;

	
	public static final int DEMO_VERSION = 1;

	
	public static final String BUY_URL = "market://search?q=pname:com.syravan.mbedemo";

	/**
	 * Runs once at class load, so the native library is bound before any native method such as
	 * nativeHandleKeyboard is called; if the library can't be loaded, class initialisation fails
	 * with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("mbe");
	}

	
	public static final int AMAZON_BUILD = 0;
	// Flurry
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	
	public static final String FLURRY_KEY_DEMO = "YOUR_FLURRY_KEY_DEMO";


	// the nookcolor flag - 0 = not a nookcolor, 1 = is a nookcolor
	public static int NOOK_COLOR = 0;
	
	// Pause flag
	public static boolean IS_PAUSED = false;
	
	// keyboard state
	public static boolean keyboard_state = false;
	
	// show the timeout alert dialog when the window regains focus
	public static boolean SHOW_ALERTDIALOG = false;
	
	public static final int LAYOUT_REQUEST_NAME = 0;
	public static final int LAYOUT_CREATE_ACCOUNT = 1;

	private MBEGLSurfaceView	mGLView;
	/**
	 * The six numbered boxes are created in onCreate, added to rl and hidden with GONE.
	 */
	public EditText editText, editText0,editText1,editText2,editText3,editText4,editText5;
	
	public RelativeLayout rl;
	public RelativeLayout rlAd;
	
	public Display display;
    
	/**
	 * Set on every onStart and read by quitApp to compute the GAMEPLAY seconds.
	 */
	long startGameplay = 0;

	public AlertDialog.Builder		alertbox;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i("MBE","onCreate()");	
		super.onCreate(savedInstanceState);
		
		// rl must exist before any lifecycle callback, because it is passed to AdBar.init and to
		// NuCore.onResume.
		rl = new RelativeLayout(this);
		IS_PAUSED = false;
		
		// Android requires window features to be requested before setContentView, which is called
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setBackgroundDrawable(null);	
		
		
		// The test is an exact, case-sensitive match on the model string; the flag is static and
		// is never set back to 0 here.
		if(Build.MODEL.equals("NOOKcolor")){
	    	NOOK_COLOR = 1;    	
	    }
		
		rlAd = new RelativeLayout(this);
		
		// the OpenGL view hosting the game
		mGLView = new MBEGLSurfaceView(this);
		mGLView.setFocusable(true);
		mGLView.setFocusableInTouchMode(true);
		// The GL view becomes the base content, and addContentView below layers rl on top of it,
		// so the edit boxes and ads draw over the game.
		setContentView(mGLView);
	    
	    editText0 = new EditText(this);
	    editText1 = new EditText(this);
	    editText2 = new EditText(this);
	    editText3 = new EditText(this);
	    editText4 = new EditText(this);
	    editText5 = new EditText(this);
			
	    
	    rl.addView(editText0);
	    rl.addView(editText1);
	    rl.addView(editText2);
	    rl.addView(editText3);
	    rl.addView(editText4);
	    rl.addView(editText5);
	    	    
	    
	    // hide the edit text boxes
	    editText0.setVisibility(View.GONE);
	    editText1.setVisibility(View.GONE);
	    editText2.setVisibility(View.GONE);
	    editText3.setVisibility(View.GONE);
	    editText4.setVisibility(View.GONE);
	    editText5.setVisibility(View.GONE);
	    editText0.requestLayout();
		editText1.requestLayout();
		editText2.requestLayout();
		editText3.requestLayout();
		editText4.requestLayout();
		editText5.requestLayout();
	    rl.requestLayout();
	    addContentView(rl,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		display = getWindowManager().getDefaultDisplay();	   
	
		System.out.println("##############################"+Build.DEVICE+" "+Build.MODEL+" "+Build.PRODUCT);
		  
		// The dialog is built once and shown later from onWindowFocusChanged; because it can't be
		// cancelled, the Ok button is the only way to close it, and that button calls the
		// renderer's appDestroy.
		alertbox = new AlertDialog.Builder(this);
		
		alertbox.setMessage("More Brain Exercise is a time based application and since it has been interrupted for more than 10 minutes it has closed.");
		alertbox.setCancelable(false);
		
		alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mGLView.mRenderer.appDestroy();
			}
		}); 

	    // GTO 
		NuCore.init (new NuCore.ConfigInfo (MBE.class, R.drawable.icon, "1.0.1", "YOUR_NUCORE_APP_ID",Config.eMarket.Google), this, new NuListener() {
            @Override
            public void onNotify(NuNotifyEvent event) 
            {  
                if (event instanceof CoreEvents.CoreInitSuccess) 
                {
                	AdBar.init(MBE.this, rl);
                	
                	AdBar.enableGto (true);
                	AdBar.start();
                	AdBar.setAdVisible (true);


                }
            }

            @Override
            public void onError (NuError error) 
            {
                // Log the error
                Log.i ("DEBUGGING", error.getName() + " " + error.getDescription() + " " + error.getDetails() + " " + error.getDomain());
            }
        });
		
	}

	/**
	 * Each lifecycle callback first calls super and then passes the same event to NuCore, so
	 * NuCore sees the same sequence as the activity.
	 */
	@Override
	protected void onPause()
		{
	        super.onPause();
	        NuCore.onPause (this);
		}

	@Override
	protected void onResume()
	{
		super.onResume();
        
		NuCore.onResume(this, rl);
	}
	
	
	@Override
    protected void onRestart() {
        super.onRestart();
        NuCore.onRestart (this);
    }

	@Override
	protected void onDestroy()
	{
		Log.i("MBE","onDestroy()");
		
		super.onDestroy();		
		NuCore.onDestroy (this);
	}
	
	 @Override
	    public void onLowMemory() {
	     
	     Log.i ("MBE", "onLowMemory()");
	     
	 }
	
	@Override
	protected void onStart()
    {
      super.onStart();
      
      NuCore.onStart (this);
      
      FlurryAgent.onStartSession(this, FLURRY_KEY_DEMO);
      // Resetting on each onStart means quitApp measures from the latest start: started at
      // 1,000,000 ms and quit at 1,125,500 ms gives 125,500 / 1000 = 125 seconds, because long
      // division drops the fraction.
      startGameplay = System.currentTimeMillis();      
      // The launch count only lives in memory until quitApp calls DRMLicensing.savePrefs.
      DRMLicensing.timesAppLaunched++;
    }
	
	@Override
    protected void onStop()
    {
      Log.i("MBE","onStop()");
      
      super.onStop();
      NuCore.onStop (this);
    }
	
	public boolean isKeyboardFocused() {
		return keyboard_state;
	}
	
	/**
	 * keyboard_state records how many times the keyboard was toggled here, not whether the soft
	 * keyboard is actually on screen.
	 */
	public void toggle_keyboard(){
		 InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);				       
		 mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
		 System.out.println("[Java] toggle soft");
		 keyboard_state = !keyboard_state;
		 System.out.println("[Java] out of toggle");
	}
	 public void show_keyboard() {
		Log.v("keyboard","show");
		}

	
	/**
	 * Toggles only when keyboard_state says the keyboard is shown, so calling this twice doesn't
	 * open it again.
	 */
	public void hide_keyboard() {
		Log.v("keyboard","hide");
		 if(keyboard_state)toggle_keyboard();
	}
	
	public native void nativeHandleKeyboard();
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i("MBE","onWindowFocusChanged() START :"+hasFocus+" "+mGLView);
		super.onWindowFocusChanged(hasFocus);
		
		if ( hasFocus )
            {	
				if(mGLView!=null){
            	mGLView.onResume();
            	
            	// following force the re-draw of the OpenGLES surface
            	mGLView.setVisibility(View.VISIBLE);
            	mGLView.requestLayout();
            	
            	IS_PAUSED = false;
            	
            	if(MBE.SHOW_ALERTDIALOG)
            	{
            		alertbox.show();
            		// Clearing the flag right after show() keeps the dialog from opening again at
            		// the next focus gain.
            		MBE.SHOW_ALERTDIALOG = false;
            	}

            	nativeHandleKeyboard();
				}
            }
		 else
	            {
			 	if(mGLView==null){
			 		Log.i("MBE","onWindowFocusChanged() END FORCE :"+hasFocus);
			 		return;
			 	}
			 	IS_PAUSED = true;
			 	
	             mGLView.onPause();
	            }
		
		Log.i("MBE","onWindowFocusChanged() END :"+hasFocus);
		
	}

	public void quitApp(){
		
	Log.i("MBE","quitApp()");
		// The DRM counters are saved before anything else, so the counts persist even though the
		// process is killed at the end.
		DRMLicensing.savePrefs(getApplication());		
		Log.i("App::lifecycle","finish "+Thread.activeCount());
		
		finish();
		
    	super.onDestroy();
    	super.onStop();
    	
		Log.i("MBE","adding data to flurry");
		
		long endGameplay = System.currentTimeMillis();
		// The gap is measured from the most recent onStart, not from onCreate.
		long timeGameplay = (endGameplay - startGameplay) / 1000;
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("DEVICE", Build.DEVICE);
		map.put("MODEL", Build.MODEL);
		map.put("PRODUCT", Build.PRODUCT);
		map.put("BUILD_TYPE", "no_drm_no_mng");
		map.put("VERSION_TYPE", "demo_version");
		map.put("GAMEPLAY", "" + timeGameplay);
		
		FlurryAgent.onEvent("INFO", map);
		FlurryAgent.onEndSession(this);
		
		 
		// Killing the process ends the run at once, and every static field, including the DRM
		// counters, is lost unless it was saved above.
		android.os.Process.killProcess(android.os.Process.myPid());

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(null);
	}

	
}
