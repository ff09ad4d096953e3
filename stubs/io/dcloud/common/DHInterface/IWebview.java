/*
 * Stand-in for the H5+ runtime's webview, which no registry here serves: the page that calls the
 * plug-in, its Android context, and the way results reach the page's JavaScript.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Context getContext();

    Activity getActivity();

    /** Runs a JavaScript statement in the page. JSUtil hands every callback this way. */
    void evalJS(String js);
}
