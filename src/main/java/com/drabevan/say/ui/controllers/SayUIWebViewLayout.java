/*
 * Builds the web-content screen as a RelativeLayout. It inflates the XML content, inserts the top
 * and bottom toolbars, and configures the WebView from the model's content properties. The
 * controller creates it and then calls initViews. The toolbars already exist by then, because the
 * constructor makes them. Both toolbars are passed to the SayUIReactorWebViewClient, and
 * configuration changes hide or show the bottom toolbar according to orientation.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.items.SayUIWebViewBottomToolbar;
import com.drabevan.say.ui.items.SayUIWebViewTopToolbar;

class SayUIWebViewLayout extends RelativeLayout {

	private WebView webView;

	// Top toolbar to display actions and navigation buttons
	private SayUIWebViewTopToolbar topToolbar;
	/**
	 * Created in the constructor from the controller's model; it is hidden in landscape.
	 */
	private SayUIWebViewBottomToolbar bottomToolbar;
	
	/**
	 * Owning controller; the casts in this class expect its getModel to return a
	 * SayUIWebViewReactorModel.
	 */
	private SayUIWebViewController webViewController;

	public SayUIWebViewLayout(Context context, SayUIWebViewController webViewController) {
		super(context);

		this.webViewController = webViewController;

		// The controller's model must already be set here, since both toolbars are built from
		// getModel.
		topToolbar = new SayUIWebViewTopToolbar (context, (SayUIWebViewReactorModel)webViewController.getModel(), webViewController);
		bottomToolbar = new SayUIWebViewBottomToolbar (context, (SayUIWebViewReactorModel)webViewController.getModel(), webViewController);
	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Only the new orientation is used; other configuration fields are ignored.
		rewriteViews(newConfig.orientation);
	}

	// Hides the bottom toolbar in landscape and shows it otherwise
	private void rewriteViews(int orientation) {
		// A view from the inflated XML, separate from the toolbar object; the two are always shown
		// or hidden together.
		View bottomToolbarView = findViewById(R.id.view_bottom_toolbar);
		// ORIENTATION_LANDSCAPE sets both to GONE so they take no space; portrait or any other
		// value makes both VISIBLE.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWebViewBottomToolbar().setVisibility(View.GONE);
			bottomToolbarView.setVisibility(View.GONE);
		}
		else {
			getWebViewBottomToolbar().setVisibility(View.VISIBLE);
			bottomToolbarView.setVisibility(View.VISIBLE);
		}
	}

	public void initViews() {

		SayUIWebViewReactorModel webviewModel = (SayUIWebViewReactorModel)webViewController.getModel();
		
		// Inflate the single-layout. All views are present in this layout
		LayoutInflater.from(getContext()).inflate(R.layout.say_ui_web_view_layout, this);

		// The layout fills its parent in both directions.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);
		
		this.setBackgroundColor(webviewModel.getColorForIdentifier("C5"));

		// Placed at positions 0 and 1, ahead of the children added by the inflate call.
		this.addView(getWebViewTopToolbar(), 0);
		this.addView(getWebViewBottomToolbar(), 1);

		// Only the first call finds webView null, loads the page and applies the settings.
		if (webView == null) {
			webView = (WebView) findViewById(R.id.web_view);
			// Loads the content-web-url property, falling back to the empty string when the
			// property is missing.
			webView.loadUrl(webviewModel.contentObject.getPropertyString("content-web-url", ""));
			webView.setWebViewClient(new SayUIReactorWebViewClient(webviewModel.re4ctorSection, webviewModel.contentObject, topToolbar, bottomToolbar));
			webView.requestFocus(View.FOCUS_DOWN);
			
			// JavaScript is on only when enable-javascript is exactly "1"; null, "0", "true" or
			// any other value turn it off.
			String enable_javascript = webviewModel.contentObject.getProperty("enable-javascript");
			if (enable_javascript != null && enable_javascript.equals("1")) {
				webView.getSettings().setJavaScriptEnabled(true);
			}
			else {
				webView.getSettings().setJavaScriptEnabled(false);
			}

			String enable_zoom = webviewModel.contentObject.getProperty("enable-zoom");
			// The same exact "1" rule switches zoom support, built-in zoom controls, wide viewport
			// and overview mode on together; any other value switches all four off.
			if (enable_zoom != null && enable_zoom.equals("1")) {
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.getSettings().setLoadWithOverviewMode(true);
			}
			else {
				webView.getSettings().setSupportZoom(false);
				webView.getSettings().setBuiltInZoomControls(false);
				webView.getSettings().setUseWideViewPort(false);
				webView.getSettings().setLoadWithOverviewMode(false);
			}
		}
	}

	public SayUIWebViewTopToolbar getWebViewTopToolbar() {
		return topToolbar;
	}

	public SayUIWebViewBottomToolbar getWebViewBottomToolbar() {
		return bottomToolbar;
	}
}
