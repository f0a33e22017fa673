/*
 * Window and dialog helpers for one BaseActivity: the status bar colour, the licence-verified
 * check and a blocking error dialog. isVerificationRequired reads the same preferences flag that
 * BaseActivity.StartupHandler.startVerified writes. Once that flag has been written, later starts
 * find that no verification is needed.
 */
package com.pelvivio.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelvivio.shirindavid.BaseActivity;
import com.pelvivio.shirindavid.R;

public class WindowStyler {

    // The record that this install's licence was verified.
    public static final String PREFS = "license";
    public static final String VERIFIED = "verified";

    private final BaseActivity activity;

    public WindowStyler(BaseActivity activity) {
        this.activity = activity;
    }

    public void styleWindow(Window window) {
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    public void refresh() {
        styleWindow(activity.getWindow());
    }

    public boolean isVerificationRequired() {
        // A missing key reads as false, so a fresh install needs verification.
        return !activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(VERIFIED, false);
    }

    /**
     * Back and outside touches cannot cancel the dialog. OK only dismisses it, and any dismissal
     * finishes the activity. The dialog is also stored in activity.dialog.
     */
    public void showError(String title, String message) {
        activity.dialog = new AlertDialog.Builder(activity, R.style.ThemeDialog)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                })
                .show();
    }
}
