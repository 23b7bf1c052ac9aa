package renvavia.filemanager.hsphubstore.RENVAVIA;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import renvavia.filemanager.hsphubstore.R;

/**
 * Runs callback when the listed permissions are already held. Otherwise it asks for them, and the
 * answer arrives in the Activity's onRequestPermissionsResult with requestCode.
 */
public class PermissionRequester {

    /** Permissions that should be requested */
    String[] permissions = new String[]{};

    /** When all permissions are granted this function will be run */
    Runnable callback;

    /** The requestCode to use for this request */
    int requestCode;

    /**
     * Creates a new PermissionRequester
     * @param permissions Array of Strings of permissions that should be requested
     * @param callback The function that is run if all permissions are granted
     * @param requestCode What request code that is to be assigned
     */
    public PermissionRequester(String[] permissions, Runnable callback, int requestCode) {
        this.permissions = permissions;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    /**
     * Checks if the permission been granted, if it then runs callback function.
     * If the permissions is not granted a request for permissions will be made
     */
    public void checkAndRequest(Activity activity) {
        // Runtime permissions start at API 23 (M); below it they are granted at install. An empty
        // permissions array also counts as fully granted and runs callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This version of Android needs permission checking.
            String[] toRequest = new String[]{};
            for (String perm : permissions) {
                // Every permission that is still lacking is kept for the request.
                if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                    toRequest = Arrays.copyOf(toRequest, toRequest.length + 1);
                    toRequest[toRequest.length - 1] = perm;
                }
            }
            // If we have atleast one permission to request
            if (toRequest.length > 0)
                // A request will be made
                ActivityCompat.requestPermissions(activity, toRequest, requestCode);
            else
                // We have been granted all permissions, run callback
                callback.run();
        } else {
            // This version of Android does not need permission checking, run callback
            callback.run();
        }
    }

    /**
     * This function creates a toast that states you must grant permission.
     */
    public void showPermissionDeniedToast(Activity activity) {
        // Creating and displaying the toast
        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.toast_10), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
