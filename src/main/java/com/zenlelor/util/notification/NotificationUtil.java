package com.zenlelor.util.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenlelor.util.LocalizedString.LocalizedStringManager;

/**
 * Dialogs shown by the NuSDK modules.
 */
public class NotificationUtil {
    /**
     * Shows a dialog with one OK button, which hands its click to the listener.
     */
    public static AlertDialog showOKDialog(Activity activity, int icon, String title, String message,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(LocalizedStringManager.getLocalizedString("NLT_OK"), listener)
                .show();
    }
}
