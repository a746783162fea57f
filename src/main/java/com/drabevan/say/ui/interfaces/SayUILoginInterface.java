/*
 * Model contract for the login screen. It handles login with a user name and password, forgotten
 * passwords, and opening the FAQ, terms, the demo survey or a URL. It also builds a country
 * Spinner with a given font.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Spinner;

public interface SayUILoginInterface extends SayUIInterface {
	public void forgotPassword();
	public void login(String userName, String password);
	public void openPanelFaq();
	public void openPanelTermsAndConditions();
	public void openDemoSurvey();
	
	public Spinner getCountrySpinner (Context context, Typeface fontToApply);

	public String getTextForIdentifierWithHtml(String textIdentifier);
	public void openURL(String url);
}
