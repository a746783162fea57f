/*
 * Hands all URL loading to the WebView itself and, after each page finishes, checks the page URL
 * against comma-separated substrings read from the content object. The first match invokes the
 * configured finish target on the section, or "__back" when no target is set.
 */
package com.dorvovik.ui.controller;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;

class ReactorWebViewClient extends WebViewClient {

	ReactorSection reactorSection;
	ContentObject contentObject;
	String[] finishCriteria;
	String onFinishTarget;

	public ReactorWebViewClient(ReactorSection section, ContentObject co) {
		super();
		reactorSection = section;
		contentObject = co;
		// An empty property splits into one empty string, which onPageFinished skips.
		finishCriteria = contentObject.getPropertyString(
				"content-web-finish-criteria", "").split(",");
		onFinishTarget = contentObject.getPropertyString(
				"content-web-on-finish", "");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every URL itself.
		return false;
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return super.shouldOverrideKeyEvent(view, event);
	}
	
	public void onPageStarted(WebView view, String url) {
		Console.println("onPageStarted: " + url);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		for (int i = 0; i < finishCriteria.length; i++) {
			if (finishCriteria[i].equals("")) {
				continue;
			}
			// The break makes the target run at most once per finished page.
			if (url.contains(finishCriteria[i])) {
				runEndTarget();
				break;
			}
		}
	}
		
	private void runEndTarget() {
		if (!onFinishTarget.equals("")) {
			reactorSection.invokeTarget(onFinishTarget);
		} else {
			reactorSection.invokeTarget("__back");
		}
	}
}
