/*
 * Runs a runtime permission prompt in its own activity. The static requestPermissions stores the
 * permissions and callback in static fields and then starts the activity. onCreate reads those
 * fields and shows the system prompt under request code 1001. The result handler calls onGranted
 * only when every permission was granted, otherwise onDenied, and then finishes. Only one request
 * can be pending at a time, because a second call before the result overwrites the fields.
 */
package com.teltevia.app.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class PermissionActivity extends Activity {
    /**
     * Shared between the static entry point and the activity instance it starts. Set before
     * startActivity, and cleared once the 1001 result arrives.
     */
    private static PermissionHelper.Callback staticCallback;
    private static String[] staticPermissions;

    public static void requestPermissions(Activity activity, String[] permissions, PermissionHelper.Callback callback) {
        staticCallback = callback;
        staticPermissions = permissions;
        Intent intent = new Intent(activity, PermissionActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields must be set. If either is missing, the activity closes at once without
        // prompting.
        if (staticPermissions != null && staticCallback != null) {
            ActivityCompat.requestPermissions(this, staticPermissions, 1001);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code skip the callback and only finish.
        if (requestCode == 1001) {
            // An interrupted or cancelled prompt delivers no results, which grants nothing.
            boolean allGranted = grantResults.length > 0;
            // Stops at the first refusal. For example, results {GRANTED, DENIED} give onDenied.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // The request is done: the fields let go of the callback and what it holds before it
            // runs, so that a request it makes stays pending.
            PermissionHelper.Callback callback = staticCallback;
            staticCallback = null;
            staticPermissions = null;
            if (allGranted) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
        // Runs after every result, whatever its code, so the activity stays open only as long as
        // the prompt.
        finish();
    }
}
