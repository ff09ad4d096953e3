/*
 * Requests only the permissions the app does not already hold. It filters the array through
 * checkSelfPermission, then either calls onGranted straight away or passes the rest to
 * PermissionActivity along with the same callback.
 */
package com.teltevia.app.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    public interface Callback {
        void onGranted();
        void onDenied();
    }

    public static void requestPermissions(Activity activity, String[] permissions, Callback callback) {
        // Below Android 6.0 permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }

        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        // An empty input array also ends here as granted. The callback then runs synchronously
        // inside this call, whereas otherwise it runs later, after the prompt.
        if (permissionList.isEmpty()) {
            callback.onGranted();
        } else {
            PermissionActivity.requestPermissions(activity, permissionList.toArray(new String[0]), callback);
        }
    }
}
