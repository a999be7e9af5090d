package com.zenlelor.nusdk.livetuning;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Listener for when the Wifi dialog's OK button is pressed.
 */
class WifiSettingsListener implements DialogInterface.OnClickListener

{
	final WifiDialogRunnable owner;

	WifiSettingsListener(WifiDialogRunnable owner)
	{
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Opens the system wifi settings; the download stays paused until
		// BusyStateActivity.onResume resumes it.
		BusyStateActivity.busyActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	}
}
