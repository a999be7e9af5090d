package com.zenlelor.nusdk.livetuning;

import android.content.DialogInterface;

/**
 * Listener for when the Wifi dialog's cancel button is pressed.
 */
class ResumeDownloadListener implements DialogInterface.OnClickListener
{
	final WifiDialogRunnable owner;

	ResumeDownloadListener(WifiDialogRunnable owner)
	{
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Resumes over the current connection, then closes the dialog without changing wifi.
		LiveTuningUpdateManager.resumeDownload();
		dialog.dismiss();
	}
}
