package com.zenlelor.nusdk.alertwindow;

import android.content.DialogInterface;

/**
 * Handles the buttons of a modal alert: each button's click comes to the method of its kind.
 */
public abstract class ModalAlertClickHandler implements DialogInterface.OnClickListener {

    public abstract void onModalPositive(DialogInterface dialog);

    public abstract void onModalNegative(DialogInterface dialog);

    public abstract void onModalNeutral(DialogInterface dialog);

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onModalPositive(dialog);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onModalNegative(dialog);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                onModalNeutral(dialog);
                break;
        }
    }
}
