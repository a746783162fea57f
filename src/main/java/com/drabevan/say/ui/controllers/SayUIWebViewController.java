/*
 * Controls the web-content screen. The constructor stores the model, builds a SayUIWebViewLayout
 * that inflates and configures the WebView, and then allows the activity to rotate. Back, forward
 * and reload calls go straight to the layout's WebView. Leaving through backSelected locks the
 * activity to portrait again.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;

public class SayUIWebViewController extends SayUIViewController {
	
	/**
	 * Same object as rootView, kept with its concrete type so callers need no cast.
	 */
	public SayUIWebViewLayout sayUIRootView;
	
	private SayUIWebViewReactorModel webviewModel;

	/**
	 * Static, so one flag is shared by every instance: goBack and goForward act only while it is
	 * true.
	 */
	static Boolean webViewButtonsActive = true;

	public SayUIWebViewController(Context context, SayUIWebViewReactorModel webview_model) {
		super(context);
		
	    webviewModel = webview_model;
	    
		// Must follow the model assignment, because the layout constructor calls getModel to build
		// its toolbars.
		initViews(context);
		
		ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);   // allow the webview to be rotated
		
	}
	
	private void initViews(Context context) {
		rootView = new SayUIWebViewLayout (context, this);
		((SayUIWebViewLayout)rootView).initViews();
		
		sayUIRootView = (SayUIWebViewLayout)rootView;
	}

	public void goBack() {
		synchronized(webViewButtonsActive) {
			if (webViewButtonsActive) {
				// With no history entry in that direction, a message is logged and the page stays
				// as it is.
				if (((SayUIWebViewLayout)rootView).getWebView().canGoBack())
					((SayUIWebViewLayout)rootView).getWebView().goBack();
				else
					Console.println("No back history item, can't go back!");
			}
		}
	}

	public void goForward() {
		synchronized(webViewButtonsActive) {
			if (webViewButtonsActive) {
				if (((SayUIWebViewLayout)rootView).getWebView().canGoForward())
					((SayUIWebViewLayout)rootView).getWebView().goForward();
				else
					Console.println("No forward history item, can't go forward!");
			}
		}
	}

	public void reload() {
		((SayUIWebViewLayout)rootView).getWebView().reload();
	}
	
	@Override
	public boolean backSelected() {
		ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   // lock screen to portrait mode
		
		return true;
	}
	
	@Override
	public SayUIInterface getModel() {
		return webviewModel;
	}
}
