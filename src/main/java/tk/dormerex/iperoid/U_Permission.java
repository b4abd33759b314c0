/*
 * Static helpers for Android runtime permissions. checkAndRequest tests each permission through
 * checkPermission and, when any is missing, shows a cancelable dialog with the caller's text whose
 * positive button calls ActivityCompat.requestPermissions. showPermissionDialog makes that same
 * request without a dialog.
 */
package tk.dormerex.iperoid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public abstract class U_Permission {

    /**
     * Aliases of Manifest permission names for building the arrays passed to the request methods.
     */
    public static final String P_Record_audio = Manifest.permission.RECORD_AUDIO;
    public static final String P_Storage_write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String P_Storage_read = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String P_Location_coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String P_Location_fine = Manifest.permission.ACCESS_FINE_LOCATION;

    public static boolean checkPermission(final Context context, final String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showPermissionDialog(final Activity activity, final String[] permissions, final int permission_code) {
        // Asks directly with no explanation; the result arrives in the activity's
        // onRequestPermissionsResult with permission_code.
        ActivityCompat.requestPermissions(activity, permissions, permission_code);
    }

    public static void checkAndRequest(final Activity activity, final String[] permissions, final int permission_code, final String permission_message) {

        // Starting at true means an empty array counts as granted and returns without showing a
        // dialog.
        boolean granted = true;
        for (final String permission : permissions) {
            if (!checkPermission(activity, permission))
                granted = false;
        }

        if (granted) return;

        // Explain why the permissions are needed before asking for them
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
        // Cancelling dismisses the dialog without requesting, so the activity receives no result
        // callback.
        alertbox.setCancelable(true);
        alertbox.setTitle("Permissions");
        alertbox.setMessage(permission_message);
        // The full array is requested, including permissions already granted.
        alertbox.setPositiveButton(android.R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, permission_code));
        alertbox.create().show();
    }
}
