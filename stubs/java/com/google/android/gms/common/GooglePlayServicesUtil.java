/*
 * Stand-in for Google Play services' availability check: the device's status comes from
 * standin.SignInServices, and an error gets a dialog that says so.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import standin.SignInServices;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SignInServices.playServicesStatus;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        // requestCode is ignored; the real dialog starts its repair with it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .setOnCancelListener(cancelListener)
                .create();
        return dialog;
    }
}
