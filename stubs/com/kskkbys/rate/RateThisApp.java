// Stand-in for the RateThisApp rating library, which is not served here. onStart counts the app's
// launches; showRateDialogIfNeeded asks to rate the app once enough launches have passed, until
// the user has answered.
package com.kskkbys.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {

    static final int LAUNCHES_BEFORE_ASKING = 10;
    private static final String PREFS_NAME = "RateThisApp";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_ANSWERED = "answered";

    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only the launch count and the answer decide; the stub keeps no install date, which the
        // library also tracks.
        if (prefs.getBoolean(KEY_ANSWERED, false) || prefs.getInt(KEY_LAUNCHES, 0) < LAUNCHES_BEFORE_ASKING)
            return;
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean(KEY_ANSWERED, true).apply())
                .setNeutralButton("Later", null)
                .show();
    }
}
