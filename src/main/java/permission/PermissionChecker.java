package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionChecker {
    /**
     * Returns checkSelfPermission's result and asks the user for the permission when it is not granted.
     */
    public static int checkPermission(Activity activity, String permission) {
        int result = ContextCompat.checkSelfPermission(activity, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Request code 0: the answer reaches the activity's onRequestPermissionsResult with
            // that code.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 0);
        }
        // This is the result from before the request; a grant is known only once the user answers.
        return result;
    }
}
