package com.zensadex.wildfire.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Confirmation dialogs shared by the screens.
 */
public class Dialogs {

    /**
     * Asks before leaving the login flow. On yes the activity ends with result 900, the same
     * result as the plain back path of LoginActivity.
     */
    public static void loginCancelDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Cancel login?")
                .setMessage("You need to login to use WiFire. Do you want to exit?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.setResult(900);
                        activity.finish();
                    }
                })
                .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
