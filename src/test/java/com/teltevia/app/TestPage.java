package com.teltevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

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
