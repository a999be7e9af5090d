/*
 * Draws the game through an MBERenderer, passes filtered touch events to native code and sends key
 * presses to the renderer's native methods. The timing fields are static, so every instance shares
 * them: the last accepted touch-down time throttles repeated taps, and the creation time lets
 * onPause end the app when it pauses very early. onPause and onResume forward to GLSurfaceView and
 * to the renderer, in that order.
 */
package com.syravan.mbedemo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MBEGLSurfaceView extends GLSurfaceView
{
	public static native void nativeTouchEvent(int action,int x,int y);	
	public static boolean allowTouchMove = true;
	
	MBERenderer mRenderer;
	Context context;

	private static long		timeCreated;
	private static long		timePaused;
	private static long		lTimeoutCounter_;
	private static long		lTimeout_ = 100;	
	static long     lAppLastFrameTime_;// render loop	
	private static long 	lTimeout_last_touched; // for multiple touches
	boolean					doUp;
	float touchX,touchY;
	
	private boolean bAlreadyResumed = false;
	private boolean bAlreadyPaused = false;
	
	public MBEGLSurfaceView(Context _context)
	{
		super(_context);
		context = _context;
		mRenderer = new MBERenderer(context);
		// We want to receive touch events
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);		
		this.setKeepScreenOn (true);
		
		setRenderer(mRenderer);	
		
		this.setId(12345);
		// initialize the timer
		lTimeoutCounter_ = 0;		
		
		lTimeout_last_touched = System.currentTimeMillis();
		
		doUp = true;
		
		timeCreated = System.currentTimeMillis();		
	}
	
	public static  void setTimeout(long ms)
	{
		lTimeout_ = ms;
	}
	/**
	 * A counter of zero means inactive and is left alone; otherwise the counter is reduced and
	 * clamped, so 30 minus 50 becomes 0, not -20.
	 */
	public void updateTimeoutTimer( long mils )
	{
		
		if( lTimeoutCounter_ != 0 )
		{
			lTimeoutCounter_ -= mils;
						
			if( lTimeoutCounter_ <= 0 )
			{
				lTimeoutCounter_ = 0;
			}
		}
	}
	/**
	 * Returns the milliseconds since the previous call and stores the current time as the new
	 * reference; because the field starts at 0, the first call returns the whole epoch time.
	 */
	public static long AppResetTime ()
	{		
		long lAppNow_ = System.currentTimeMillis();
		long lDelay = lAppNow_ - lAppLastFrameTime_;
		lAppLastFrameTime_ = lAppNow_;		
		return lDelay;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )	
	{
		float x = event.getX();
		float y = event.getY();

      	// A move is forwarded only when it is more than 20 px away horizontally or more than 10 px
      	// vertically from the previous event, which is stored below for every action.
      	if(event.getAction() == MotionEvent.ACTION_MOVE)
    	{
    		if( allowTouchMove
    				&& (Math.abs(x - touchX) > 20 || Math.abs(y - touchY) > 10))
    		{
    			nativeTouchEvent(event.getAction(),(int)x,(int)y);
    			doUp = true;
    		}
    	}
	   	else if( event.getAction() == MotionEvent.ACTION_DOWN)
	   	{	
	        // The down time is stored, and the tap is forwarded only if more than TIMEOUT_VALUE ms
	        // have passed since the last forwarded down; if the tap is dropped, doUp stays false
	        // and the matching up is dropped as well.
	        lTimeoutCounter_ = System.currentTimeMillis();   
	        doUp = false;
        	
	        // only allows single touches (with the delay), not multiple touches at once  
        	if(lTimeoutCounter_ - lTimeout_last_touched > mRenderer.TIMEOUT_VALUE)
        	{
        		nativeTouchEvent(event.getAction(),(int)x,(int)y);
        		doUp = true;
        		lTimeout_last_touched = System.currentTimeMillis();     		        		
        	}
	   	}
	   	else if( event.getAction() == MotionEvent.ACTION_UP)
		{
	   		if(doUp)
			{	nativeTouchEvent(event.getAction(),(int)x,(int)y);}
		}
	   	
	   	touchX = x;
    	touchY = y;
    	
        try {
        	// throttle touch event handling
			Thread.sleep(50);
		} 
        catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public void onPause()
	{
	
		Log.i("MBEGLSurfaceView","onPause()");
		super.onPause();
		timePaused = System.currentTimeMillis();
		mRenderer.onPause(); 
		
		// A pause that comes less than 1000 ms after the view was created tells the renderer to
		// destroy the app.
		if( (timePaused - timeCreated) < 1000)
			mRenderer.appDestroy();
		
		System.out.println("glview out of pause "+(timePaused - timeCreated));
		
		bAlreadyResumed = false;
		bAlreadyPaused = true;
	}
	
	@Override
	public void onResume()
	{
		Log.i("MBEGLSurfaceView","onResume()");
		bAlreadyResumed = true;
		bAlreadyPaused = false;
		super.onResume();
		mRenderer.onResume();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {	    	
    	// Back goes to the renderer's nativeBack, and the method returns true so the system
    	// doesn't handle it.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
   			System.out.println("pressed back");	   			
   			mRenderer.nativeBack();
    	}  

    	else if(keyCode == KeyEvent.KEYCODE_SEARCH){
    		System.out.println("search");	
    	}
    	else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ){
        	mRenderer.nativeKeyboardKeyDown(keyCode);
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_UP ){
        	mRenderer.nativeKeyboardKeyDown(keyCode);
        }
        else if(keyCode == KeyEvent.KEYCODE_ENTER){
        	System.out.println("enter");
		}
        else if(keyCode == KeyEvent.KEYCODE_EXPLORER){
        	System.out.println("explorer");
		}
        else if(keyCode == KeyEvent.KEYCODE_CAMERA){
        	System.out.println("camera");
		}
        else if(keyCode == KeyEvent.KEYCODE_MENU){
        	System.out.println("menu");
		}
        else{
        	// For any other key the Unicode value is converted only for logging; the key code goes
        	// to native code, and the result is left to the base class.
        	char[] chs = Character.toChars(event.getUnicodeChar());
        	
        	String chr = Character.toString(chs[0]);
        	     
        	mRenderer.nativeKeyboardKeyDown(keyCode);
        	
        	System.out.println("pressed "+chr+" "+event.getUnicodeChar()+" "+keyCode);
        	return super.onKeyDown(keyCode,event);
        }
    	return true;
    }

   	
}
