/*
 * Stand-in for the H5+ runtime's plug-in interface, which no registry here serves: the runtime
 * calls init once, execute for each call from JavaScript, and dispose at the end.
 */
package io.dcloud.common.DHInterface;

public interface IFeature {
    void init(AbsMgr mgr, String name);

    String execute(IWebview webview, String action, String[] args);

    void dispose(String name);
}
