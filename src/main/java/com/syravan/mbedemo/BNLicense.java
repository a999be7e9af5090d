package com.syravan.mbedemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bn.licensing.BNLicenseChecker;
import com.zenlelor.util.Utils;

/**
 * Launch gate for Barnes & Noble builds (DRMLicensing.ENABLE_BN_DRM): asks the Barnes & Noble
 * licence service, then starts MBE, or shows bn_retry_fail (bn_retry_no_net without a network)
 * with a retry and an exit button.
 */
public class BNLicense extends Activity {

	private BNLicenseChecker checker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checker = new BNLicenseChecker(this);
		check();
	}

	private void check() {
		if (!Utils.isNetworkAvailable(this)) {
			showRetry(R.layout.bn_retry_no_net);
		} else if (checker.checkLicense(getPackageName())) {
			Intent intent = new Intent(this, MBE.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			showRetry(R.layout.bn_retry_fail);
		}
	}

	private void showRetry(int layout) {
		setContentView(layout);
		findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				check();
			}
		});
		findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
