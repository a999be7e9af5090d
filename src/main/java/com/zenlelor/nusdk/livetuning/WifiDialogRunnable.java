package com.zenlelor.nusdk.livetuning;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlelor.util.LocalizedString.LocalizedStringManager;

/**
 * Runnable posted to the UI thread that shows the wifi dialog.
 */
class WifiDialogRunnable implements Runnable
{
	public void run()
	{
		// Pause the download while the user decides
		LiveTuningUpdateManager.pauseDownload();

		// Needs busyActivity to be set, since the system service is looked up through it.
		ConnectivityManager connManager = (ConnectivityManager)BusyStateActivity.busyActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// If Wifi is missing, or not connected OR connecting!
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting())
		{
			// A dialog is built only when wifi is missing or neither connected nor connecting. Yes
			// opens the wifi settings and No resumes the paused download.
			AlertDialog.Builder builder = new AlertDialog.Builder(BusyStateActivity.busyActivity);

			builder.setPositiveButton(LocalizedStringManager.getLocalizedString("NLT_YES"), new WifiSettingsListener(this));
			builder.setNegativeButton(LocalizedStringManager.getLocalizedString("NLT_NO"), new ResumeDownloadListener(this));

			AlertDialog alert = builder.create();

			alert.setTitle(LocalizedStringManager.getLocalizedString("NLT_WIFI_TITLE"));
			alert.setMessage(LocalizedStringManager.getLocalizedString("NLT_WIFI_BODY"));

			alert.show();
		}
		else
		{
			// Wifi came up before the dialog: nothing to ask, so the download goes on.
			LiveTuningUpdateManager.resumeDownload();
		}
	}
}
