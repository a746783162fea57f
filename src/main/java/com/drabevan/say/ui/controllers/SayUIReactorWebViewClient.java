/*
 * Keeps the two web-view toolbars and a shared button-enable flag in step with page loading, and
 * watches each finished page's URL for configured finish markers. The markers and the target to
 * invoke come from the content object's properties. On the first match, the configured target is
 * invoked on the section, or "__back" if none is set.
 */
package com.drabevan.say.ui.controllers;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabevan.say.ui.items.SayUIWebViewBottomToolbar;
import com.drabevan.say.ui.items.SayUIWebViewTopToolbar;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;

class SayUIReactorWebViewClient extends WebViewClient {
	
	// When one of these is found in a finished page's URL, call reactor with onFinishTarget id 
	String finishCriteria[];
	String onFinishTarget; // target to call when detected finish
	ReactorSection reactorSection;
	ContentObject contentObject;
	private SayUIWebViewTopToolbar topToolbar;
	private SayUIWebViewBottomToolbar bottomToolbar;
	
	public SayUIReactorWebViewClient(ReactorSection section, ContentObject co, SayUIWebViewTopToolbar top_toolbar, SayUIWebViewBottomToolbar bottom_toolbar) {
		reactorSection = section;
		contentObject = co;
		topToolbar = top_toolbar;
		bottomToolbar = bottom_toolbar;
		// A comma-separated list; an empty property splits into a single empty string, which
		// onPageFinished skips.
		finishCriteria = contentObject.getPropertyString("content-web-finish-criteria","").split(",");
		onFinishTarget = contentObject.getPropertyString("content-web-on-finish","");
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
	}

	@Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return super.shouldOverrideKeyEvent(view, event);
	}

	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        synchronized (SayUIWebViewController.webViewButtonsActive) {
        	// Buttons are disabled while a page loads and enabled again in onPageFinished.
        	SayUIWebViewController.webViewButtonsActive = false;
        }
		topToolbar.setLoading(true);
        bottomToolbar.setLoading(true);
	}
	
	public void	onPageStarted (WebView view, String url) {
		
	}

    public void onPageFinished(WebView view, String url) {
        synchronized (SayUIWebViewController.webViewButtonsActive) {
        	SayUIWebViewController.webViewButtonsActive = true;
        }
        topToolbar.setLoading(false);
        bottomToolbar.setLoading(false);
		for (int i=0; i<finishCriteria.length; i++) {
			if (finishCriteria[i].equals("")) continue;
		    // A plain substring match; only the first matching marker fires, so the target runs at
		    // most once per page.
		    if (url.contains(finishCriteria[i])) {
		    	runEndTarget();
		    	break;
		    }
		}
    }
	
	private void runEndTarget() {
		if (!onFinishTarget.equals("")) {
			reactorSection.invokeTarget(onFinishTarget);
		}
		else {
			// default action: return to previous screen
			reactorSection.invokeTarget("__back");
		}
	}
}
