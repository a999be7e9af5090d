package com.syravan.mbedemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class DRMLicensing extends Activity {

	// You must predefine the same array of 20 random bytes in each of your
	// obfuscating applications
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	private static boolean ENABLE_DRM = true;
	public static boolean ENABLE_VCAST_DRM = false;
	public static boolean DEBUG_VCAST_DRM = false;
	public static boolean ENABLE_BN_DRM = false;
	private static boolean QA_BUILD = false;

	// number of times launching the app
	public static int timesAppLaunched = 0;

	static int drmGraceRun = 0;

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final String DRM_VALIDATION_EVENT = "drm_validation";
	private static final String GOOGLE_DRM_STR = "google_drm";

	// A handler on the UI thread.
	final Handler mHandler = new Handler();

	private ProgressBar progress;
	private TextView textview;

	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i("DRMLicensing", "onCreate()");

		// Get application ID for AES encryption
		obfuscator = new AESObfuscator(SALT, getPackageName(), getAndroidID());

		// Load the app prefs
		loadPrefs(getApplication());

		
		// make sure drm option is enabled
		if (ENABLE_DRM) {

			// initialize the custom obfuscator
			customObfuscator = new CustomObfuscator();

			if (ENABLE_VCAST_DRM) {
				finish();
				Intent mainIntent = new Intent(DRMLicensing.this,
						VZWLicense.class);
				DRMLicensing.this.startActivity(mainIntent);
			} else if (ENABLE_BN_DRM) {
				finish();
				Intent mainIntent = new Intent(DRMLicensing.this,
						BNLicense.class);
				DRMLicensing.this.startActivity(mainIntent);
			} else {
				setContentView(R.layout.drmmenu);

				progress = (ProgressBar) findViewById(R.id.progress_bar);
				textview = (TextView) findViewById(R.id.drm_menu_text);

				// perform a silent DRM check
				// instantiate the callback
				mLicenseCheckerCallback = new MyLicenseCheckerCallback();

				// feed in the ServerManagedPolicy to the license checker
				mChecker = new LicenseChecker(
						this, new ServerManagedPolicy(DRMLicensing.this,
								new AESObfuscator(SALT, getPackageName(),
										getAndroidID())), BASE64_PUBLIC_KEY);

				// ask the licensing service whether the app is allowed;
				// the result is reported back to the callback
				mChecker.checkAccess(mLicenseCheckerCallback);

				// show the progress bar
				progress.setVisibility(View.VISIBLE);

				textview.setText(getResources().getString(
						R.string.drm_validating));
			}

		} else { // DRM not enabled
			finish();
			Intent mainIntent = new Intent(DRMLicensing.this, MBE.class);
			DRMLicensing.this.startActivity(mainIntent);
		}
	}

	// Shows a result message on the UI thread and hides the progress bar
	private void displayResult(final String result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				DPRINT(result);
				textview.setText(result);
				progress.setVisibility(View.GONE);
			}
		});
	}

	// Returns the device's Android ID, or null if it is unavailable
	public String getAndroidID() {
		try {
			if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) != null)
				return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			else
				return null;
		} catch (Exception e) {
			DPRINT("Error Retrieveing Android ID" + e.toString());
			return null;
		}
	}

	public static void savePrefs(Context context) {
		SharedPreferences pref;
		try {
			pref = context.getSharedPreferences("DRM_ONE", MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = pref.edit();

			// add all the new prefs
			String drmGraceRunObfuscated = obfuscator.obfuscate(String
					.valueOf(drmGraceRun));
			String timesAppLaunchedObfuscated = obfuscator.obfuscate(String
					.valueOf(timesAppLaunched));

			prefsPrivateEditor.putString("GraceRunOne", drmGraceRunObfuscated);
			prefsPrivateEditor.putString("AppLaunch",
					timesAppLaunchedObfuscated);

			prefsPrivateEditor.commit();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public static void loadPrefs(Context context) {
		SharedPreferences pref;
		String drmGraceRunObfuscated = "";

		try {
			pref = context.getSharedPreferences("DRM_ONE", MODE_PRIVATE);
			drmGraceRunObfuscated = pref.getString("GraceRunOne", "");

			String timesAppLaunchedObfuscated = pref.getString("AppLaunch", "");

			drmGraceRun = Integer.valueOf(obfuscator
					.unobfuscate(drmGraceRunObfuscated));
			timesAppLaunched = Integer.valueOf(obfuscator
					.unobfuscate(timesAppLaunchedObfuscated));

		} catch (Exception e) {
			System.out.println("loadprefs() " + e.toString());

			if (drmGraceRunObfuscated == "") {
				// Allow the user to use the grace-period
				drmGraceRun = 0;
			} else {
				// Grace-Period is OVER!
				drmGraceRun = 3;
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("DRMLicensing", "onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("DRMLicensing", "onResume()");
	}

	@Override
	public void onStart() {
		super.onStart();

		if (ENABLE_DRM)
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// GENERAL UTILITY FUNCTIONS
	public static void DPRINT(String string) {
		Log.d("DEBUG", string);
	}

	// License check results
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow() {
			if (isFinishing()) {
				Log.i("MBE", "allow() isFinishing()");
				// Don't update UI if Activity is finishing.
				return;
			} else {
				Log.i("MBE", "allow() ");
				
				// if you're here then you're licensed, proceed to MBE activity
								
				// show flurry event
				HashMap<String, String> flurry_drm_check = new HashMap<String, String>();
				flurry_drm_check.put(GOOGLE_DRM_STR, "LICENSED");
				FlurryAgent.onEvent(DRM_VALIDATION_EVENT, flurry_drm_check);
				
				finish();
				Intent mainIntent = new Intent(DRMLicensing.this, MBE.class);
				DRMLicensing.this.startActivity(mainIntent);				
			}
		}

		@Override
		public void dontAllow() {
			if (isFinishing()) {
				Log.i("DRMLicensing", "dontAllow() isFinishing()");
				// Don't update UI if Activity is finishing.
				return;
			} else {
				Log.i("DRMLicensing", "dontAllow() ");

				// if you're here then you're not licensed, show buy screen
				
				// show flurry event
				HashMap<String, String> flurry_drm_check = new HashMap<String, String>();
				flurry_drm_check.put(GOOGLE_DRM_STR, "NOT_LICENSED");
				FlurryAgent.onEvent(DRM_VALIDATION_EVENT, flurry_drm_check);

				finish();

				Intent mainIntent; 
				
				if (QA_BUILD) {
					// ignore the drm check, and continue playing
					mainIntent = new Intent(DRMLicensing.this, MBE.class);
				} else {
					// proceed onto buy screen
					mainIntent = new Intent(DRMLicensing.this, BuyScreen.class);
				}

				DRMLicensing.this.startActivity(mainIntent);					

			}
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) {
				Log.i("DRMLicensing", "applicationError isFinishin()");
				// Don't update UI if Activity is finishing.
				return;
			} else {	
				Log.i("MBE", "applicationError " + errorCode + " "
						+ drmGraceRun);

				// show flurry event
				HashMap<String, String> flurry_drm_check = new HashMap<String, String>();
				flurry_drm_check.put(GOOGLE_DRM_STR, errorCode.toString());
				FlurryAgent.onEvent(DRM_VALIDATION_EVENT, flurry_drm_check);

				// check to see if I've exceeded the grace period
				if (drmGraceRun > 2) {
					// Grace-Period is OVER!

					Log.i("DRMLicensing", "applicationError not grace run ");

					// proceed onto buy screen
					finish();
					Intent mainIntent = new Intent(DRMLicensing.this,
							BuyScreen.class);
					DRMLicensing.this.startActivity(mainIntent);

				} else {
					Log.i("DRMLicensing", "applicationError allow play");

					// Run count has not been reached yet allow the app to pass
					drmGraceRun++;

					// store the updated grace run count
					savePrefs(getApplication());

					// finish this activity and go to the game
					finish();
					Intent mainIntent = new Intent(DRMLicensing.this, MBE.class);
					DRMLicensing.this.startActivity(mainIntent);

					Log.i("DRMLicensing", "applicationError finish activity");
				}
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (mChecker != null) {
			mChecker.onDestroy();
		}
	}

	public static AESObfuscator obfuscator;
	private static CustomObfuscator customObfuscator;
}
