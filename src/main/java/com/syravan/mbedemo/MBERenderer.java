/*
 * Connects a GL surface to a native engine and serves as the engine's bridge to Android services.
 * On the GL thread, onSurfaceCreated starts the engine with the APK path, the files directory and
 * the display size. Each onDrawFrame then pushes any changed text from the six edit boxes to
 * native code before rendering. The other public methods do three jobs. Sound ids below SOUNDS_NB
 * play through a shared SoundPool and higher ids through one MediaPlayer. Input boxes are placed,
 * shown and hidden on the UI thread. Online account calls are handed to OGC, and uploadProfile
 * polls for a reply until a countdown runs out. Shared state includes the static sound tables,
 * boxText (the last text sent for each box) and the static timeout counters.
 */
package com.syravan.mbedemo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlelor.nusdk.adbar.AdBar;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The stored Context must be the MBE activity, because nearly every method casts it to MBE to
 * reach its display, its edit boxes editText0 to editText5, its current editText and the layout
 * rl.
 */
public class MBERenderer implements GLSurfaceView.Renderer {

    /**
     * Splits sound ids into two ranges. Ids 0 to 9 index the SoundPool tables. Any id of 10 or
     * more takes the music path and loads resource R.raw.fx_clicking_number + id into musicPlayer.
     */
    public static final int    SOUNDS_NB = 10;

	/**
	 * The one music player used by the sound methods. playSound creates it, stopSound releases it,
	 * and appDestroy releases it and sets it to null.
	 */
	public static MediaPlayer  musicPlayer;
	public static MediaPlayer musicPlayerProfile;

	/**
	 * SoundPool sample ids returned by load, one per effect slot, filled once by loadSounds from
	 * the constructor.
	 */
	public static int[] loadedSounds = new int[SOUNDS_NB];
	/**
	 * Stream id of the most recent play in each slot. A value of 0 means the slot has never
	 * played, and stopSound checks for that before stopping.
	 */
	public static int[] playedSounds = new int[SOUNDS_NB];
    /**
     * Created when the class loads and shared by every instance; it allows up to 12 streams at
     * once on the music stream. appDestroy releases it and sets it to null, which is why stop,
     * pause and resume each check for null first.
     */
    public static SoundPool soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);

    /**
     * Read by playSound to scale effects to the user's current music volume.
     */
    public static AudioManager mAudioManager;

    /**
     * Id of the track last started in musicPlayer, or -1 after a stop or a playback error.
     * playSound compares it with the requested id so it does not restart a track that is already
     * playing.
     */
    public static int lastPlayedMusic = -1;

    private float _red = 0.9f;
    private float _green = 0.2f;
    private float _blue = 0.2f;
    Context context;
    /**
     * Set on each onSurfaceCreated; the log line before it prints the old value, which shows
     * whether the surface is being created again.
     */
    public boolean created;

    /**
     * Filled by prepareLooper with the looper the calling thread had before preparation.
     */
    public Looper looper;
    
    OGCManager ogcMgr = new OGCManager();
    
    public boolean alreadyAdded = false;

    /**
     * Box type codes shared with native code. In order they map to editText0 through editText5,
     * and they are the keys of boxText.
     */
    public static int INPUT_BOX_NAME = -1;
    public static int INPUT_BOX_EMAIL = 0;
    public static int INPUT_BOX_PASSWORD = 1;
    public static int INPUT_BOX_SCREEN_NAME = 2;
    public static int INPUT_BOX_FIRST_NAME = 3;
    public static int INPUT_BOX_LAST_NAME = 4;
    
    /**
     * Last text sent to native code for each box type. onDrawFrame compares the live text against
     * it so nativeSetDisplayedText runs only when the text has changed. show_inputBox resets an
     * entry to empty when it preloads text, so the preloaded text is sent on the next frame.
     */
    public HashMap<Integer,String> boxText;
    
    /**
     * Raised at the start of playSound and stopSound and lowered at their end; both methods are
     * synchronized on this renderer.
     */
    public boolean ignoreInput = false;
    
    
    /**
     * Fixed value in ms; the shown code does not read it.
     */
    public static int CONNECTION_TIMEOUT = 15000;
    
    public int TIMEOUT_VALUE = 200;
    
    KeyguardManager.KeyguardLock lock;
    KeyguardManager keyguardManager;
    
    
     private static long lTimeout_;      // Timeout value in ms
     /**
      * Milliseconds left in the uploadProfile wait. updateTimeoutTimer counts it down, and once it
      * reaches 0 it stays there until uploadProfile sets it again.
      */
     private static long lTimeoutCounter_;

     /**
      * Wall-clock time in ms of the last AppResetTime call, so each call can return the time since
      * the previous one.
      */
     static long lAppLastFrameTime_;

    /**
     * Set to 2 when playSound starts music, to 1 while stopSound releases the player, and back to
     * 0 after release. The shown code only logs it.
     */
    int playerStatus = 0;
    
    
    /**
     * Loads all effects at once, so it relies on the static soundPool not yet being released. It
     * also caches the audio and keyguard services. It seeds boxText with an empty string for all
     * six box types so that the compareTo calls in onDrawFrame never get a null.
     */
    public MBERenderer(Context context) {
    	Log.i("MBE", "MBERenderer(Context context)");
        this.context = context;
        loadSounds(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        lock = keyguardManager.newKeyguardLock("keyguard");
        boxText = new HashMap<Integer,String>();
        boxText.put(INPUT_BOX_NAME,"");
        boxText.put(INPUT_BOX_EMAIL,"");
        boxText.put(INPUT_BOX_PASSWORD,"");
        boxText.put(INPUT_BOX_SCREEN_NAME,"");
        boxText.put(INPUT_BOX_FIRST_NAME,"");
        boxText.put(INPUT_BOX_LAST_NAME,"");
    }

    public void setColor(float red, float green, float blue) {
        this._red = red;
        this._green = green;
        this._blue = blue;
    }

    /**
     * Runs on the GL thread each time a surface is created. It looks up this app's own
     * ApplicationInfo to get the APK path (sourceDir), then passes that path, the private files
     * directory and the full display size to native code. The origin is fixed at 0,0, and mode 1
     * and MBE.NOOK_COLOR are passed as they are.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	Log.i("MBE", "onSurfaceCreated() created = " + created);
    	created = true;
    	final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
            appInfo = packageManager.getApplicationInfo("com.syravan.mbedemo", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without the APK path the native side has nothing to load assets from, so startup
            // stops here with an unchecked exception.
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        String apkFilePath = appInfo.sourceDir;
        System.out.println("context is " + context);
        String filesPath = context.getFilesDir().getAbsolutePath();
        // The size comes from MBE's display, not from the surface size later passed to
        // onSurfaceChanged.
        int width = ((MBE)context).display.getWidth();
        int height = ((MBE)context).display.getHeight();
        nativeInit(apkFilePath, filesPath, 0, 0, width, height, 1, MBE.NOOK_COLOR);
    }

    /**
     * Only logs the new size; no native call is made here.
     */
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	Log.i("MBE", "onSurfaceChanged() " + w + " " + h);
    }
    
    /**
     * Each frame checks every box that is currently shown. If its text differs from the copy in
     * boxText, the text and box type go to native code and the copy is updated, so the engine
     * learns about typing once per frame instead of once per keystroke. Rendering runs after all
     * six checks. Example: the user types "ab" into editText1 between frames. boxText holds "" for
     * code 0, so nativeSetDisplayedText("ab", 0) is sent once. On the next frame the texts are
     * equal and nothing is sent.
     */
    public void onDrawFrame(GL10 gl) {
    	
   
    	// isShown is false when the box or any ancestor, such as rl, is not visible. Hidden boxes
    	// are skipped and their text is not resent.
    	if(((MBE)context).editText0.isShown())
    	{
    		String displayedText = ((MBE)context).editText0.getText().toString();
    		if(displayedText.compareTo(boxText.get(INPUT_BOX_NAME)) != 0)
    		{
    			nativeSetDisplayedText(displayedText, INPUT_BOX_NAME);
    			boxText.put(INPUT_BOX_NAME, displayedText);
    		}
    	}
    	if(((MBE)context).editText1.isShown())
    	{
    		String displayedText = ((MBE)context).editText1.getText().toString();
    		if(displayedText.compareTo(boxText.get(INPUT_BOX_EMAIL)) != 0)
    		{
    			nativeSetDisplayedText(displayedText, INPUT_BOX_EMAIL);
    			boxText.put(INPUT_BOX_EMAIL, displayedText);
    		}
    	}
    	if(((MBE)context).editText2.isShown())
    	{
    		String displayedText = ((MBE)context).editText2.getText().toString();
    		if(displayedText.compareTo(boxText.get(INPUT_BOX_PASSWORD)) != 0)
    		{
    			nativeSetDisplayedText(displayedText, INPUT_BOX_PASSWORD);
    			boxText.put(INPUT_BOX_PASSWORD, displayedText);
    		}
    	}
    	if(((MBE)context).editText3.isShown())
    	{
    		String displayedText = ((MBE)context).editText3.getText().toString();
    		if(displayedText.compareTo(boxText.get(INPUT_BOX_SCREEN_NAME)) != 0)
    		{
    			nativeSetDisplayedText(displayedText, INPUT_BOX_SCREEN_NAME);
    			boxText.put(INPUT_BOX_SCREEN_NAME, displayedText);
    		}
    	}
    	if(((MBE)context).editText4.isShown())
    	{
    		String displayedText = ((MBE)context).editText4.getText().toString();
    		if(displayedText.compareTo(boxText.get(INPUT_BOX_FIRST_NAME)) != 0)
    		{
    			nativeSetDisplayedText(displayedText, INPUT_BOX_FIRST_NAME);
    			boxText.put(INPUT_BOX_FIRST_NAME, displayedText);
    		}
    	}
    	if(((MBE)context).editText5.isShown())
    	{
    		String displayedText = ((MBE)context).editText5.getText().toString();
    		if(displayedText.compareTo(boxText.get(INPUT_BOX_LAST_NAME)) != 0)
    		{
    			nativeSetDisplayedText(displayedText, INPUT_BOX_LAST_NAME);
    			boxText.put(INPUT_BOX_LAST_NAME, displayedText);
    		}
    	}
    	nativeRender();
    }

    /**
     * Pauses the native engine first, then every effect slot and the music player.
     */
    public void onPause() {
    	System.out.println("onpause");
       	nativePause();
    	pauseAllSounds();

    }

    /**
     * Resumes only the native side; sounds are resumed through resumeAllSounds.
     */
    public void onResume() {
    	Log.i("MBERenderer", "onResume()");
        nativeResume();
    }

    /**
     * Frees the audio objects before shutting down the native engine and asking the activity to
     * quit. soundPool and musicPlayer are set to null so that later sound calls take their null
     * branches instead of touching released objects.
     */
    public void appDestroy() {
    	Log.i("MBE", "appDestroy()");
    	if(soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

    	if(musicPlayer != null)
    	{
    		musicPlayer.release();
            musicPlayer = null;
    	}
        nativeDone();
        MBE.IS_PAUSED = false;
        ((MBE)context).quitApp();
    }

	/**
	 * Relies on the ten effect resources having consecutive ids that start at
	 * R.raw.fx_clicking_number, so slot i loads base + i; slot 3, for example, loads base + 3.
	 * Music ids use the same base, so music id 10 maps to base + 10.
	 */
	public void loadSounds(Context ctx) {
		for (int i = 0; i < loadedSounds.length; i++) {
			int resId = R.raw.fx_clicking_number + i;
            Log.d("MBE", "loadSounds(" + i + ") = " + resId);
			loadedSounds[i] = soundPool.load(ctx, resId, 1);
		}
	}

	/**
	 * For an effect slot, it first stops the slot's previous stream, so a repeated call restarts
	 * the sound instead of layering it, and then plays at the current music volume. For a music
	 * id, it creates a new player only when none exists, a different track was last started, or
	 * the current one is no longer playing. Asking again for the track that is playing therefore
	 * changes nothing. Ids below 0 take the effect branch.
	 */
	public synchronized void playSound(int soundId, int loop) {
		System.out.println("MBE [playSound] "+SOUNDS_NB+" " + soundId);
    	ignoreInput = true;
		if(soundId < SOUNDS_NB) {
            stopSound(soundId);
            Log.d("MBE-playSound", "playSound(" + soundId + ", " + loop + ")");
            // Volume is a 0 to 1 ratio used for both channels. Example: level 9 of a maximum of 15
            // gives 0.6.
            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            streamVolume = streamVolume / (float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Log.d("MBE-playSound", "streamVolume = " + streamVolume);
            // loop follows SoundPool's rule: -1 repeats forever and 0 plays once. The returned
            // stream id is kept so the slot can later be stopped, paused or resumed.
            playedSounds[soundId] = soundPool.play(loadedSounds[soundId], streamVolume, streamVolume, 1, loop, 1f);
            Log.d("MBE-playSound", "playedsound = " + playedSounds[soundId]);
        } else {
            System.out.println("MBE-playSound playerStatus = " + playerStatus);
            try	{
                System.out.println("music player " + musicPlayer + " " + lastPlayedMusic + " " + soundId);
                if (musicPlayer == null || lastPlayedMusic != soundId || !musicPlayer.isPlaying())
                {
                    // Releases any existing player before a new one is created, so only one music
                    // track plays at a time.
                    stopSound(soundId);
                    
                    Log.d("MBE", "playMusic(" + soundId + ", " + loop + ")");	                 
                    ignoreInput = true;
                    // MediaPlayer.create returns null when the resource cannot be prepared. The
                    // next call then throws into the catch below, which resets lastPlayedMusic to
                    // -1 so the next request tries again.
                    musicPlayer = MediaPlayer.create(context, R.raw.fx_clicking_number + soundId);
                    playerStatus = 2;
                    // Only loop == -1 makes music repeat; any other value plays the track once,
                    // which matches the SoundPool rule.
                    musicPlayer.setLooping(loop == -1);
                    musicPlayer.start();
                    lastPlayedMusic = soundId;
                    
                }
            } catch (Exception e)
            {
                lastPlayedMusic = -1;
                e.printStackTrace();
            }
        }
    	ignoreInput = false;
	}

	/**
	 * For an effect slot, it stops the slot's last stream only if the pool still exists and a
	 * stream was ever started. For music, it releases the player and logs any Throwable. The
	 * finally block always clears playerStatus and lastPlayedMusic, so the next playSound for any
	 * track builds a new player.
	 */
	public synchronized void stopSound(int soundId) {
        Log.d("MBE", "stopSound(" + soundId + ")");
    	ignoreInput = true;
		if(soundId < SOUNDS_NB) {
            System.out.println("sound stop " + soundId + " " + playedSounds[soundId] + " " + soundPool);
            if(soundPool != null && playedSounds[soundId] != 0)
                soundPool.stop(playedSounds[soundId]);
		}
        else {
            System.out.println("playerStatus = " + playerStatus);
            if(musicPlayer != null)
            {
                try
                {
                    System.out.println("before release");
                    playerStatus = 1;
                    musicPlayer.release();
                    System.out.println("after release");
                }
                catch (Throwable t) {
                    System.out.println("throwed exception");
                    t.printStackTrace();
                }
                finally {
                    System.out.println("####### finally");
                    playerStatus = 0;
                    lastPlayedMusic = -1;
                }
            }
		}
		Log.d("MBE", "stopped Sound(" + soundId + ")");
    	ignoreInput = false;
	}

	/**
	 * Pauses a slot's last stream or the music player. If pausing the music player throws, no
	 * track is marked current, so a later playSound for that id creates a new player.
	 */
	public void pauseSound(int soundId) {
        Log.d("MBE", "pauseSound(" + soundId + ")");
		if(soundId < SOUNDS_NB) {
            if(soundPool != null)
			    soundPool.pause(playedSounds[soundId]);
		} else {
            if(musicPlayer != null)
            {
                try {
                    musicPlayer.pause();
                } catch (Exception e)
                {
                    lastPlayedMusic = -1;
                    e.printStackTrace();
                }
            }
		}
	}

	/**
	 * Mirrors pauseSound: resumes the slot's last stream, or calls start on the music player. If
	 * the player throws, the current-track mark is cleared in the same way.
	 */
	public void resumeSound(int soundId) {
        Log.d("FC", "resumeSound(" + soundId + ")");
		if(soundId < SOUNDS_NB) {
            if (soundPool != null)
			    soundPool.resume(playedSounds[soundId]);
		} else {
            if(musicPlayer != null)
            {
                try {
                    musicPlayer.start();
                } catch (Exception e)
                {
                    lastPlayedMusic = -1;
                    e.printStackTrace();
                }
            }
		}
	}

	/**
	 * Goes through every effect slot and then passes SOUNDS_NB, which falls into the music branch
	 * and reaches musicPlayer.
	 */
	public void pauseAllSounds() {
		for(int i = 0; i < loadedSounds.length; i++) pauseSound(i);
		pauseSound(SOUNDS_NB);//musicPlayer
	}

	/**
	 * Same pattern as pauseAllSounds. The final call releases the music player and clears
	 * lastPlayedMusic.
	 */
	public void stopAllSounds() {
		for(int i = 0; i < loadedSounds.length; i++) stopSound(i);
		stopSound(SOUNDS_NB);
	}

	/**
	 * Resumes each effect slot and then music through id SOUNDS_NB.
	 */
	public void resumeAllSounds() {
		for(int i = 0; i < loadedSounds.length; i++) resumeSound(i);
		resumeSound(SOUNDS_NB);
	}

	/**
	 * Writes a static flag on MBEGLSurfaceView, so the change reaches every instance of that view.
	 */
	public void allowTouchMove(boolean touchMove) {
		Log.i("MBE", "allowTouchMove(" + touchMove + ")");
		MBEGLSurfaceView.allowTouchMove = touchMove;
	}

    /**
     * Starts an ACTION_VIEW intent for the fixed store URI below from the stored context; the
     * system picks which app handles that scheme.
     */
    public void openURLInBrowser(String url) {
        Log.i("MBE", "openURLInBrowser(" + url + ")");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
    			Uri.parse("market://search?q=pname:com.syravan.mbe"));

        context.startActivity(browserIntent);
    }
    
    /**
     * Show keyboard for different cases : text is an empty string, text is not null 
     */
    
    public void show_inputBox(final int len, final int inputType, final int box_type, final int x, final int y,final int width, final int height, final String initialText, final String hint){
        // All view work runs in a runnable on the UI thread. The runnable makes the box for
        // box_type the activity's current editText and positions it inside rl at x,y with the
        // given width and height. It then shows rl and the box and installs two listeners. An
        // editor action hides the keyboard and sends the box's text to nativeValidateEntry. The
        // Back key is handed to nativeBack. A box_type that matches none of the six codes changes
        // no box.
        Runnable runnable = new Runnable()
        {
        	boolean alreadyAdded = false;
            public void run()
            {
            	System.out.println("box_type e " + box_type);
                InputFilter filterInput = new InputFilter() {
                    // Returns "" to drop the whole inserted chunk when any character in it is not
                    // an ASCII letter, a digit, '-' or '_'. Returns null to accept the chunk
                    // unchanged. Example: pasting "ab!" inserts nothing, while "a-b_1" is kept
                    // whole.
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                       System.out.println("entered " + source);
                       for (int i = start; i < end; i++) {
                            if ( (source.charAt(i) >= 'a' && source.charAt(i) <= 'z') ||
                                (source.charAt(i) >= 'A' && source.charAt(i) <= 'Z') ||
                                (source.charAt(i) >= '0' && source.charAt(i) <= '9' ) || (source.charAt(i) == '-') || (source.charAt(i) == '_'))
                                    continue;
                        return "";
                        }
                    return null;
                    }
                };
                               
               // Caps the box at len characters. In the name box this filter runs before the
               // character filter.
               InputFilter filterLength = new InputFilter.LengthFilter(len);
               
               // The name box always starts empty and ignores initialText and hint. It is also the
               // only box whose characters are restricted.
               if(box_type == INPUT_BOX_NAME)
               {
            	   ((MBE)context).editText = ((MBE)context).editText0;
            	   ((MBE)context).editText0.setFilters(new InputFilter[] { filterLength,filterInput });        
            	   ((MBE)context).editText0.setSingleLine();
                   ((MBE)context).editText0.setText("");
                   ((RelativeLayout.LayoutParams)((MBE)context).editText0.getLayoutParams()).leftMargin = x;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText0.getLayoutParams()).topMargin = y;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText0.getLayoutParams()).width = width;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText0.getLayoutParams()).height = height;            
                   ((MBE) context).rl.setVisibility(View.VISIBLE);
                   ((MBE) context).rl.requestLayout();
                   ((MBE) context).editText0.setVisibility(View.VISIBLE);
                   ((MBE)context).editText0.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                       // Hides the keyboard through the current editText's window token, then
                       // sends the final text to native validation. Returning false does not
                       // consume the action, so the default handling for the action still runs.
                       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                           InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                           in.hideSoftInputFromWindow(((MBE)context).editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                           System.out.println("hide keyboard");
                           nativeValidateEntry(((MBE)context).editText0.getText().toString(), box_type);
                           return false;
                       }
                   });
                   ((MBE)context).editText0.setOnKeyListener(new View.OnKeyListener() {
                       // Consumes Back so the framework does not act on it; every other key falls
                       // through to normal handling.
                       public boolean onKey(View v, int keyCode, KeyEvent event) {
                           System.out.println("keycode " + keyCode);
                           if(keyCode == KeyEvent.KEYCODE_BACK) {
                               System.out.println("pressed back");
                               nativeBack();
                               return true;
                           }
                           return false;
                       }
                   });
                   
               }
               else if(box_type == INPUT_BOX_EMAIL)
               {
            	   ((MBE)context).editText = ((MBE)context).editText1;
                   ((MBE)context).editText1.setFilters(new InputFilter[] { filterLength });
                   ((MBE)context).editText1.setSingleLine();
                   // A non-empty initialText is shown in the box, and this box's boxText entry is
                   // reset to empty so the next onDrawFrame sees a difference and sends the
                   // preloaded text to native code. Otherwise a non-empty hint clears the text and
                   // shows the hint. With neither, the box keeps its earlier text.
                   if(initialText != null && initialText != "" && initialText.length() > 0)
                   {
                   	System.out.println("str not null");
                   	((MBE)context).editText1.setText(initialText);
                   	boxText.put(INPUT_BOX_EMAIL,"");
                   }
                   else if(hint != null && hint != "" && hint.length() > 0)
                   {
                   	System.out.println("hint not null");
                   	((MBE)context).editText1.setText("");
                   	((MBE)context).editText1.setHint(hint);
                   }
                   ((RelativeLayout.LayoutParams)((MBE)context).editText1.getLayoutParams()).leftMargin = x;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText1.getLayoutParams()).topMargin = y;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText1.getLayoutParams()).width = width;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText1.getLayoutParams()).height = height;            
                   ((MBE)context).editText1.requestLayout();
                   ((MBE) context).rl.setVisibility(View.VISIBLE);
                   ((MBE) context).rl.requestLayout();
                   ((MBE)context).editText1.setVisibility(View.VISIBLE);
                   ((MBE)context).editText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                       // Same flow as the name box. The keyboard is hidden through editText, which
                       // was just set to this box.
                       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                           InputMethodManager in  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                           System.out.println("got in " + in);
                           in.hideSoftInputFromWindow(((MBE)context).editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                           System.out.println("hide keyboard");
                           nativeValidateEntry(((MBE)context).editText1.getText().toString(), box_type);
                           return false;
                       }
                   });
                   ((MBE)context).editText1.setOnKeyListener(new View.OnKeyListener() {
                       public boolean onKey(View v, int keyCode, KeyEvent event) {
                           System.out.println("keycode " + keyCode);
                           if(keyCode == KeyEvent.KEYCODE_BACK) {
                               System.out.println("pressed back");
                               nativeBack();
                               return true;
                           }
                           return false;
                       }
                   });
               }
               else if(box_type == INPUT_BOX_PASSWORD)
               {
            	   ((MBE)context).editText = ((MBE)context).editText2;
                   ((MBE)context).editText2.setFilters(new InputFilter[] { filterLength });        
                   ((MBE)context).editText2.setSingleLine();
                   // Same preload rule as the email box. Further down, this box is always switched
                   // to masked password input, whatever inputType is.
                   if(initialText != null && initialText != "" && initialText.length() > 0)
                   {
                   	System.out.println("str not null");
                   	((MBE)context).editText2.setText(initialText);
                   	boxText.put(INPUT_BOX_PASSWORD,"");
                   }
                   else if(hint != null && hint != "" && hint.length() > 0)
                   {
                   	System.out.println("hint not null");
                   	((MBE)context).editText2.setText("");
                   	((MBE)context).editText2.setHint(hint);
                   }
                   ((RelativeLayout.LayoutParams)((MBE)context).editText2.getLayoutParams()).leftMargin = x;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText2.getLayoutParams()).topMargin = y;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText2.getLayoutParams()).width = width;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText2.getLayoutParams()).height = height;
                   ((MBE)context).editText2.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                   ((MBE)context).editText2.setTransformationMethod(new PasswordTransformationMethod());        
                   ((MBE) context).rl.setVisibility(View.VISIBLE);
                   ((MBE)context).editText2.requestLayout();
                   ((MBE) context).rl.requestLayout();
                   ((MBE)context).editText2.setVisibility(View.VISIBLE);
                   ((MBE)context).editText2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                           InputMethodManager in  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                           System.out.println("got in " + in);
                           in.hideSoftInputFromWindow(((MBE)context).editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                           System.out.println("hide keyboard");
                           nativeValidateEntry(((MBE)context).editText2.getText().toString(), box_type);
                           return false;
                       }
                   });
                   ((MBE)context).editText2.setOnKeyListener(new View.OnKeyListener() {
                       public boolean onKey(View v, int keyCode, KeyEvent event) {
                           System.out.println("keycode " + keyCode);
                           if(keyCode == KeyEvent.KEYCODE_BACK) {
                               System.out.println("pressed back");
                               nativeBack();
                               return true;
                           }
                           return false;
                       }
                   });
               }
               else if(box_type == INPUT_BOX_SCREEN_NAME)
               {
            	   ((MBE)context).editText = ((MBE)context).editText3;
                   ((MBE)context).editText3.setFilters(new InputFilter[] { filterLength });        
                   ((MBE)context).editText3.setSingleLine();
                   // Same preload rule as the email box, applied to the screen name entry.
                   if(initialText != null && initialText != "" && initialText.length() > 0)
                   {
                   	System.out.println("str not null");
                   	((MBE)context).editText3.setText(initialText);
                   	boxText.put(INPUT_BOX_SCREEN_NAME,"");
                   }
                   else if(hint != null && hint != "" && hint.length() > 0)
                   {
                   	System.out.println("hint not null");
                   	((MBE)context).editText3.setText("");
                   	((MBE)context).editText3.setHint(hint);
                   }
                   ((RelativeLayout.LayoutParams)((MBE)context).editText3.getLayoutParams()).leftMargin = x;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText3.getLayoutParams()).topMargin = y;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText3.getLayoutParams()).width = width;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText3.getLayoutParams()).height = height;
                   ((MBE)context).editText3.requestLayout();        
                   ((MBE) context).rl.setVisibility(View.VISIBLE);
                   ((MBE) context).rl.requestLayout();
                   ((MBE)context).editText3.setVisibility(View.VISIBLE);
                   ((MBE)context).editText3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                           InputMethodManager in  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                           System.out.println("got in " + in);
                           in.hideSoftInputFromWindow(((MBE)context).editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                           System.out.println("hide keyboard");
                           nativeValidateEntry(((MBE)context).editText3.getText().toString(), box_type);
                           return false;
                       }
                   });
                   ((MBE)context).editText3.setOnKeyListener(new View.OnKeyListener() {
                       public boolean onKey(View v, int keyCode, KeyEvent event) {
                           System.out.println("keycode " + keyCode);
                           if(keyCode == KeyEvent.KEYCODE_BACK) {
                               System.out.println("pressed back");
                               nativeBack();
                               return true;
                           }
                           return false;
                       }
                   });
               }
               else if(box_type == INPUT_BOX_FIRST_NAME)
               {
            	   ((MBE)context).editText = ((MBE)context).editText4;
                   ((MBE)context).editText4.setFilters(new InputFilter[] { filterLength });        
                   ((MBE)context).editText4.setSingleLine();
                   // Same preload rule as the email box, applied to the first name entry.
                   if(initialText != null && initialText != "" && initialText.length() > 0)
                   {
                   	System.out.println("str not null");
                   	((MBE)context).editText4.setText(initialText);
                   	boxText.put(INPUT_BOX_FIRST_NAME,"");
                   }
                   else if(hint != null && hint != "" && hint.length() > 0)
                   {
                   	System.out.println("hint not null");
                   	((MBE)context).editText4.setText("");
                   	((MBE)context).editText4.setHint(hint);
                   }
                   ((RelativeLayout.LayoutParams)((MBE)context).editText4.getLayoutParams()).leftMargin = x;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText4.getLayoutParams()).topMargin = y;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText4.getLayoutParams()).width = width;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText4.getLayoutParams()).height = height;
                   ((MBE)context).editText4.requestLayout();
                   ((MBE) context).rl.setVisibility(View.VISIBLE);
                   ((MBE) context).rl.requestLayout();
                   ((MBE)context).editText4.setVisibility(View.VISIBLE);
                   ((MBE)context).editText4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                           InputMethodManager in  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                           System.out.println("got in " + in);
                           in.hideSoftInputFromWindow(((MBE)context).editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                           System.out.println("hide keyboard");
                           nativeValidateEntry(((MBE)context).editText4.getText().toString(), box_type);
                           return false;
                       }
                   });
                   ((MBE)context).editText4.setOnKeyListener(new View.OnKeyListener() {
                       public boolean onKey(View v, int keyCode, KeyEvent event) {
                           System.out.println("keycode " + keyCode);
                           if(keyCode == KeyEvent.KEYCODE_BACK) {
                               System.out.println("pressed back");
                               nativeBack();
                               return true;
                           }
                           return false;
                       }
                   });


               }
               else if(box_type == INPUT_BOX_LAST_NAME)
               {
            	   ((MBE)context).editText = ((MBE)context).editText5;
                   ((MBE)context).editText5.setFilters(new InputFilter[] { filterLength });        
                   ((MBE)context).editText5.setSingleLine();
                   // Same preload rule as the email box, applied to the last name entry.
                   if(initialText != null && initialText != "" && initialText.length() > 0)
                   {
                   	System.out.println("str not null");
                   	((MBE)context).editText5.setText(initialText);
                   	boxText.put(INPUT_BOX_LAST_NAME,"");
                   }
                   else if(hint != null && hint != "" && hint.length() > 0)
                   {
                   	System.out.println("hint not null");
                   	((MBE)context).editText5.setText("");
                   	((MBE)context).editText5.setHint(hint);
                   }
                   ((RelativeLayout.LayoutParams)((MBE)context).editText5.getLayoutParams()).leftMargin = x;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText5.getLayoutParams()).topMargin = y;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText5.getLayoutParams()).width = width;
                   ((RelativeLayout.LayoutParams)((MBE)context).editText5.getLayoutParams()).height = height;
                   ((MBE)context).editText5.requestLayout();      
                   ((MBE) context).rl.setVisibility(View.VISIBLE);
                   ((MBE) context).rl.requestLayout();
                   ((MBE)context).editText5.setVisibility(View.VISIBLE);
                   ((MBE)context).editText5.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                           InputMethodManager in  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                           System.out.println("got in " + in);
                           in.hideSoftInputFromWindow(((MBE)context).editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                           System.out.println("hide keyboard");
                           nativeValidateEntry(((MBE)context).editText5.getText().toString(), box_type);
                           return false;
                       }
                   });
                   ((MBE)context).editText5.setOnKeyListener(new View.OnKeyListener() {
                       public boolean onKey(View v, int keyCode, KeyEvent event) {
                           System.out.println("keycode " + keyCode);
                           if(keyCode == KeyEvent.KEYCODE_BACK) {
                               System.out.println("pressed back");
                               nativeBack();
                               return true;
                           }
                           return false;
                       }
                   });

               }
               //SO that the set password works
               if(!alreadyAdded)
               {
            	   // An inputType of 1 gives whichever box was selected a password-type raw input
            	   // type. That changes the soft keyboard but, with no transformation method, not
            	   // how the text is drawn. Any other value leaves the input type as it was.
            	   if(inputType == 1)
                   {
                  	 System.out.println("setting input type ");
                  	 ((MBE)context).editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                   }
               }
               alreadyAdded = true;
               
            }
        };
        ((Activity) context).runOnUiThread(runnable);
    }
    
    /**
     * Hides all input boxes and the soft keyboard on the UI thread.
     */
    public void hide_inputBox() {
        // Only visible boxes are hidden. The keyboard is then dismissed using the window token of
        // the box layout, which is there even when no view has focus.
        Runnable runnable = new Runnable() {
            public void run() {
            	System.out.println("hide inputboxes");
            	// Hidden boxes keep both their text and their boxText entry. onDrawFrame stops
            	// syncing them until they are shown again.
            	if(((MBE)context).editText0.isShown())
            		((MBE)context).editText0.setVisibility(View.GONE);
            	if(((MBE)context).editText1.isShown())
            		((MBE)context).editText1.setVisibility(View.GONE);
            	if(((MBE)context).editText2.isShown())
            		((MBE)context).editText2.setVisibility(View.GONE);
            	if(((MBE)context).editText3.isShown())
            		((MBE)context).editText3.setVisibility(View.GONE);
            	if(((MBE)context).editText4.isShown())
            		((MBE)context).editText4.setVisibility(View.GONE);
            	if(((MBE)context).editText5.isShown())
            		((MBE)context).editText5.setVisibility(View.GONE);                
                InputMethodManager in  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                System.out.println("got in " + in);
                in.hideSoftInputFromWindow(((MBE)context).rl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                System.out.println("hide keyboard");
            }
        };
        // runOnUiThread runs the runnable at once if called on the UI thread and posts it
        // otherwise, so these log lines can print before the boxes are hidden.
        System.out.println("out of runnable");
        try	{
            ((Activity) context).runOnUiThread(runnable);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        System.out.println("after run on ui thread");
    }
    
    /**
     * Reads the box's current text directly, whether or not the box is shown. A box type matching
     * no code returns "".
     */
    public String getDisplayedText(final int box_type)
    {
     	if(box_type == INPUT_BOX_NAME)
     		return ((MBE)context).editText0.getText().toString();
     	else if(box_type == INPUT_BOX_EMAIL)
    		return ((MBE)context).editText1.getText().toString();
     	else if(box_type == INPUT_BOX_PASSWORD)
     	   return ((MBE)context).editText2.getText().toString();
     	else if(box_type == INPUT_BOX_SCREEN_NAME)
     	   return ((MBE)context).editText3.getText().toString();
     	else if(box_type == INPUT_BOX_FIRST_NAME)
     	   return ((MBE)context).editText4.getText().toString();
     	else if(box_type == INPUT_BOX_LAST_NAME)
     	   return ((MBE)context).editText5.getText().toString();            	
    	return "";
     }
    
    /**
     * Clears one box's text on the UI thread and leaves boxText as it is. Example: if the box is
     * shown and boxText holds "ab", the next frame sees "" differ and sends the empty string to
     * native code.
     */
    public void resetInputBoxText(final int box_type)
    {
    	 System.out.println("resetInputBoxText "+ box_type);
    	 Runnable runnable = new Runnable() {
             public void run() {
            	if(box_type == INPUT_BOX_NAME)
                     ((MBE)context).editText0.setText( "");
               else if(box_type == INPUT_BOX_EMAIL)
            	   ((MBE)context).editText1.setText( "");
               else if(box_type == INPUT_BOX_PASSWORD)
            	   ((MBE)context).editText2.setText( "");
               else if(box_type == INPUT_BOX_SCREEN_NAME)
            	   ((MBE)context).editText3.setText( "");
               else if(box_type == INPUT_BOX_FIRST_NAME)
            	   ((MBE)context).editText4.setText( "");
               else if(box_type == INPUT_BOX_LAST_NAME)
            	   ((MBE)context).editText5.setText( "");             	
             }
         };
         try
         {
            ((Activity) context).runOnUiThread(runnable);
         }
         catch(Throwable t)
         {
             t.printStackTrace();
         }
    }
    
    /**
     * visibility goes straight to rl, so it should be View.VISIBLE, INVISIBLE or GONE. The boxes'
     * own visibility flags are untouched, but while rl is hidden their isShown is false, so
     * onDrawFrame stops syncing them.
     */
    public void layout_visibility(final int visibility)
    {
    	System.out.println("set visibility " + visibility);
        Runnable runnable = new Runnable() {
            public void run() {
                ((MBE) context).rl.setVisibility(visibility);
                ((MBE) context).rl.requestLayout();
            }
        };
        ((Activity) context).runOnUiThread(runnable);
    }
    
    /**
     * Hides the soft keyboard on the UI thread.
     */
    public void hide_keyboard() {
    	System.out.println("hide_keyboard()");
        Runnable runnable = new Runnable() {
            public void run() {
                // Uses rl's window token, so this works whichever box last had focus.
                InputMethodManager in  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(((MBE)context).rl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        };
        ((Activity) context).runOnUiThread(runnable);
    }
    
    /**
     * Only raises a static flag on MBE; no dialog is built here.
     */
    public void show_alertDialog()
    {
    	System.out.println("show_alertDialog");
           MBE.SHOW_ALERTDIALOG = true;
    }


 	/**
 	 * The current looper is recorded before preparing, so looper is null on a thread that had
 	 * none. Looper.prepare throws a RuntimeException when the thread already has a looper.
 	 */
 	public void prepareLooper() {
 		System.out.println("[prepareLooper]");
 		try
        {
            looper = Looper.myLooper();
            Looper.prepare();
        } catch (RuntimeException e)
        {
            // This is caught if the looper may been prepared earlier.
            Log.i("MBE", "Only one looper may be created per thread");
        }
     }

    /**
     * Set a timeout.
     * @param val Timeout in ms
     */
    public static void setTimeout(long val)
    {
        lTimeout_ = val;
    }

    /**
     * Update Timeout Value
     * @param mils Update timeout timer
     */
    public void updateTimeoutTimer(long mils)
    {
        // A counter of 0 means no wait is running, so it is left alone. Otherwise mils is
        // subtracted and the result is clamped at 0. Example: 5000 left and 16 ms passed gives
        // 4984; 10 left and 16 ms passed gives 0.
        if(lTimeoutCounter_ != 0)
        {

            lTimeoutCounter_-= mils;
            if(lTimeoutCounter_ <= 0)
                lTimeoutCounter_ = 0;
        }
    }
    /**
     * Returns ms since the previous call and stores the current time for the next one. With the
     * field still 0 the first result would be time since the epoch, which is why uploadProfile
     * sets the field just before its loop.
     */
    public static long AppResetTime()	{
		long lAppNow_ = System.currentTimeMillis();
    long lDelay = lAppNow_ - lAppLastFrameTime_;
    lAppLastFrameTime_ = lAppNow_;
    return lDelay;
}
    
	/**
	 * Hands off to the static downloader held by OGCManager.
	 */
	public void ogcInit()
	{
		Log.i("ANA-Render", "ogcInit-before");
		OGCManager.wdlInt.wdlInit();
		Log.i("ANA-Render", "ogcInit-after");
	}
	 /**
	  * Reads the shared status kept by WebDownloaderIntemediary, which uploadProfile sets to
	  * WDL_ERROR when its wait times out.
	  */
	 public int getDownloaderStatus(int type)
	    {
		    return WebDownloaderIntemediary.wdlGetStatus();
	    }
	    
	    public int getDownloaderErrorStatus()
	    {
	    	return OGCManager.wdlInt.getErrorState();
	    }
	    
	    /**
	     * Pass-throughs to static OGCManager state, read on each call.
	     */
	    public int getOgcStatus()
	    {
	    	return OGCManager.getStatus();
	    }
	    public int getOgcState()
	    {
	    	return OGCManager.getState();
	    }

	    public int getOgcErrorCode()
	    {
	    	return OGCManager.getErrorCode();
	    }

	    public int getProfileInfo()
	    {
	    	return 0;
	    }
	    
	    
	    /**
	     * Starts the lost-password process in OGC and returns without waiting for a result.
	     */
	    public void retrievePassword(String email)
	    {
	    	OGC.runOGCLostPassword(email);
	    }
	    
	    /**
	     * Starts the login process in OGC and returns without waiting; unlike uploadProfile,
	     * nothing polls for the result here.
	     */
	    public void login(String userName, String password)
	    {
	    	OGC.runOGCLoginProcess(userName, password);
	    }
	    /**
	     * Starts the logout process in OGC and returns without waiting.
	     */
	    public void logout()
	    {
	    	OGC.runOGCLogoutProcess();
	    }
	    
	    /**
	     * Blocks the caller until OGC.getOnlineScoresXml is filled or
	     * WebDownloader.WDL_ONLINE_SCORES_TIMEOUT ms pass. The shared field is cleared first so a
	     * reply left over from an earlier request is not taken for this one. Then the request
	     * starts, the countdown is set and the frame clock is reset. Each pass of the loop reads
	     * the field, gets the elapsed ms from AppResetTime and lowers the counter. When the
	     * counter reaches 0, the downloader status is set to WDL_ERROR and the loop ends.
	     */
	    public byte[] uploadProfile(String url)
	    {	        
	        System.out.println("[Java::uploadProfile(String url)]");
	        
	        //reset to null

	        OGC.getOnlineScoresXml = null;
	        OGC.runOGCGetOnlineScoresProcess(url);
	        byte[] serverResponse = null;
            // Sets the countdown. With a value of 0, updateTimeoutTimer leaves it alone, and the
            // wait ends after the first read.
            lTimeoutCounter_ = WebDownloader.WDL_ONLINE_SCORES_TIMEOUT;
            System.out.println("[Java::uploadProfile(String url)] serverResponse first " + serverResponse);
            // Resets the clock so the first AppResetTime in the loop measures only the time since
            // this point.
            lAppLastFrameTime_=System.currentTimeMillis();
	        // wait for the response until the timeout counter runs out
	        while(serverResponse == null)
		    {
        		serverResponse = OGC.getOnlineScoresXml;
                long lTime = AppResetTime();
                updateTimeoutTimer(lTime );
                    if(lTimeoutCounter_ <= 0)
                    {
                        //status value for a timeout error
                        WebDownloaderIntemediary.wdlSetStatus(WebDownloader.WDL_ERROR);
                        System.out.println("[timeout occured]");
                        break;
                    }       	    
		    }
                
	        
	        if(serverResponse != null)
	        {
	        	// Logs the reply's length and, when there are at least two bytes, the first two.
	        	System.out.println("[Java::uploadProfile(String url)] serverResponse len = " + serverResponse.length + " " + serverResponse.toString() + (serverResponse.length > 1 ? " " + serverResponse[0] + " " + serverResponse[1] : ""));
	        }
	        else
	        	System.out.println("[Java::uploadProfile(String url)] serverResponse null");
	        
	        return serverResponse;
	    }
	    
	    /**
	     * Passes all five registration fields to OGC in this order and returns without waiting.
	     */
	    public void registerA(String username, String password, String email, String firstName, String lastName)
	    {
	    	OGC.runOGCRegisterProcess(username, password, email, firstName, lastName);
	    }
	    
 	/**
 	 * Native entry points. The boxtype arguments use the INPUT_BOX_ codes above.
 	 */
 	public native void nativeInit(String apkFilePath, String filesPath, int originX, int originY, int width, int height, int mode, int colourMode);
 	public native void nativeRender();
 	public native void nativeSetDisplayedText(String displayedText, int boxtype);
 	public native void nativeValidateEntry(String displayedText, int boxtype);
 	public native void nativeDone();
 	public native void nativePause();
 	public native void nativeResume();
 	public native void nativeBack();
    public native void nativeRemoveSplash();
    public native void nativeResize(int w, int h);
    public native void nativeKeyboardKeyDown(int key);
    public native void nativeUpdateAnimation();
    
    /**
     * Stores the value in TIMEOUT_VALUE, which starts at 200.
     */
    public void setTimeoutTouch(int val)
	{
		TIMEOUT_VALUE = val;
	}
    /**
     * Returns the ad bar height reported by the AdBar library.
     */
    public int getAdvertViewHeight() {
        return AdBar.getAdHeight();
    }

}
