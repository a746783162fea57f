/*
 * Shows a WebView for a content object, loading its "content-web-url" property, or an empty string
 * if the property is unset, and handing page events to ReactorWebViewClient. JavaScript and zoom
 * are enabled only when "enable-javascript" or "enable-zoom" equals "1". The "webgoback" and
 * "webgoforward" macro targets move through the view's history, and every other target goes to the
 * base controller.
 */
package com.dorvovik.ui.controller;

import android.view.View;
import android.webkit.WebView;

import com.dorvovik.Console;
import com.dorvovik.Script;

public class WebViewController extends Re4ctorViewController {

    private final static String WEB_GO_BACK = "webgoback";

    private final static String WEB_GO_FORWARD = "webgoforward";

    WebView webView;

    @Override
    public View createContentView() {
        webView = new WebView(getSection().getReactorController()
                .getRootActivity());

        String url = getObject().getPropertyString("content-web-url", "");
        // The load is requested before the client and settings below are applied.
        webView.loadUrl(url);

        webView.setWebViewClient(new ReactorWebViewClient(getSection(),
                getObject()));

        webView.requestFocus(View.FOCUS_DOWN);

        String enable_javascript = getObject().getProperty(
                "enable-javascript");
        if (enable_javascript != null && enable_javascript.equals("1")) {
            webView.getSettings().setJavaScriptEnabled(true);
        } else {
            webView.getSettings().setJavaScriptEnabled(false);
        }

        String enable_zoom = getObject().getProperty("enable-zoom");
        if (enable_zoom != null && enable_zoom.equals("1")) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
        } else {
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
        }

        return webView;
    }

    @Override
    public void invokeTarget(String target) {
        if (Script.isMacro(target, WEB_GO_BACK)) {
            goBack();
        } else if (Script.isMacro(target, WEB_GO_FORWARD)) {
            goForward();
        } else {
            super.invokeTarget(target);
        }
    }

    // region: Navigation
    public void goBack() {
        // With no history in that direction the call only logs a message, so on the first page the
        // target does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            Console.println("No back history item, can't go back!");
        }
    }

    public void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        } else {
            Console.println("No forward history item, can't go forward!");
        }
    }
    // endregion: Navigation

}
