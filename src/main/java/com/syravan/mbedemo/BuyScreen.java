package com.syravan.mbedemo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Shown when the licence is refused: tells the user the game is not purchased and opens its store
 * page (MBE.BUY_URL).
 */
public class BuyScreen extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyscreen);

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MBE.BUY_URL)));
		} catch (ActivityNotFoundException e) {
			// No store on this device: the screen stays with its message.
			Log.i("BuyScreen", "no store for " + MBE.BUY_URL);
		}
	}
}
