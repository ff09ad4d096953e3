/*
 * Stand-in for the H5+ runtime's JSUtil, which no registry here serves. It turns a plug-in's
 * result into a JavaScript value, and a callback into the statement
 * callback({"callbackId":…,"status":…,"message":…,"keepCallback":…}) that the webview runs.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }

    public static String wrapJsVar(boolean value) {
        return String.valueOf(value);
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keep) {
        callback(webview, callbackId, message, status, keep);
    }

    public static void execCallback(IWebview webview, String callbackId, int message, int status, boolean keep) {
        callback(webview, callbackId, message, status, keep);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keep) {
        callback(webview, callbackId, message, status, keep);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keep) {
        callback(webview, callbackId, message, status, keep);
    }

    private static void callback(IWebview webview, String callbackId, Object message, int status, boolean keep) {
        JSONObject result = new JSONObject();
        try {
            result.put("callbackId", callbackId).put("status", status).put("message", message).put("keepCallback", keep);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        webview.evalJS("callback(" + result + ");");
    }
}
