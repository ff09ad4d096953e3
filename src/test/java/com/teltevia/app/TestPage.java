package com.teltevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.teltevia.app.permissions.PermissionActivity;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the H5+ page over a Robolectric activity: keeps each callback that JSUtil hands it.
 */
public class TestPage implements IWebview {
    private final Activity activity;
    public final List<JSONObject> callbacks = new ArrayList<>();

    public TestPage(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void evalJS(String js) {
        try {
            callbacks.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /**
     * Plays Android's part when the plug-in started PermissionActivity: launches it and answers its
     * prompt. Returns the permissions asked, or null when no PermissionActivity was started.
     */
    public String[] answerPermissionPrompt(boolean allow) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null || !PermissionActivity.class.getName().equals(started.getComponent().getClassName())) {
            return null;
        }
        PermissionActivity prompt = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the system's prompt
        String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        prompt.onRequestPermissionsResult(1001, asked, results);
        return asked;
    }

    /** The callbacks to one id so far, after running what the main looper holds. */
    public List<JSONObject> to(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject callback : new ArrayList<>(callbacks)) {
            if (callbackId.equals(callback.optString("callbackId"))) {
                found.add(callback);
            }
        }
        return found;
    }

    /** The message of the count-th callback to one id, waiting up to five seconds for it. */
    public Object await(String callbackId, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<JSONObject> found = to(callbackId);
            if (found.size() >= count) {
                return found.get(count - 1).opt("message");
            }
        }
        throw new AssertionError("no callback " + count + " to " + callbackId + " in " + callbacks);
    }
}
