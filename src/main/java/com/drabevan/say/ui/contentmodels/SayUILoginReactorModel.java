/*
 * Drives a login form. login stores the credentials, applies the country drop-down rules when that
 * drop-down exists, shows loading and starts a timeout, then either sends the login answer packet
 * at once or asks the controller to connect first. The packet bundles the user id, the password
 * and, when a country is chosen, its numeric id as children of one packet for the form. A Spinner
 * built by getCountrySpinner lists the country labels, shows a prompt in place of the first entry
 * until the user chooses, and records the chosen index in countryIndexSelected, the state that
 * validation and packet building share. Links and buttons are mapped to targets looked up by
 * identifier.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabevan.say.ui.interfaces.SayUILoginInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SayUILoginReactorModel extends SayUIReactorModel implements SayUILoginInterface, SayUIReactorInterface {
	
	private String firstCountryText;
	private String loginUsername;
	private String loginPassword;
	/**
	 * Stays -1 until the spinner's listener reports a choice; any value of 0 or more counts as a
	 * valid country selection.
	 */
	private int countryIndexSelected = -1;

	public void login(String username, String password) {
		loginUsername = username;
		loginPassword = password;
		
		// Country checks apply only when the section holds a login.country_choice object: the
		// username must then be an email and a country must be chosen, and each failure invokes
		// its own target and stops the login.
		if (hasCountryDropDown())
		{
			if (validateEmail(loginUsername))
			{			
				if (!validateCountrySelect())
				{
					re4ctorSection.invokeTarget("terms_privacy_policy_no_country");
					return;
				}
			}
			else
			{
				re4ctorSection.invokeTarget("terms_privacy_policy_not_email");
				return;
			}
		}
		
        // Loading feedback and the timeout start before any network work, so the direct send and
        // the connect-first path both run under the same timeout.
        re4ctorSection.invokeTarget("__load");
        re4ctorSection.invokeTarget("__starttimeout(start_login,no_connection,15000)");
        
        if (re4ctorSection.getReactorController().isConnectedOrConnecting()) {
        	Console.println("connected or connecting");
        	SendLoginPacket();
        } else {
        	Console.println("not connected");
        	// When not connected, the connection attempt is handed to the controller together with
        	// the targets to invoke afterwards; no packet is sent from here on this path.
        	re4ctorSection.getReactorController().tryConnectWithSuccessTarget(re4ctorSection, "__sayuilogin", "no_connection_stop_login_timeout", "__null");
        }
	}
	
	private boolean validateEmail(String email)
	{
		boolean isEmail = false;
		// Null or empty input is never treated as an email.
		if (email != null && email.length() != 0)
		{
			// Accepts a local part of letters, digits and the listed symbols in dot-separated
			// runs, then @, then either dot-terminated domain labels or a bracketed dotted-number
			// prefix, and it must end in letters or one to three digits. Matching ignores case and
			// must cover the whole string.
			Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$", Pattern.CASE_INSENSITIVE);
			Matcher emailMatcher = emailPattern.matcher(email);
			if (emailMatcher.matches())
			{
				isEmail = true;
			}
		}
		return isEmail;
	}
	
	private boolean validateCountrySelect()
	{
		return (countryIndexSelected >= 0);
	}
	
	public void SendLoginPacket()
	{		
        re4ctorSection.getReactorController().sendPacket(getAnswerPacket());
	}
	
	private ReactorPacket getAnswerPacket() {
		Console.println("SayUILoginReactorModel.getAnswerPacket()");
		String section_id = re4ctorSection.getId();

		ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();
		AnswerPacket username_ap = new AnswerPacket(section_id, "login.userid", loginUsername);
		packets.add(username_ap);
		AnswerPacket password_ap = new AnswerPacket(section_id, "login.password", loginPassword);
		packets.add(password_ap);
        if (hasCountryDropDown())
        {
        	// The country is added only when the index maps to a numeric id; -1 from
        	// getCountryIdFromIndex leaves it out.
        	if (getCountryIdFromIndex(countryIndexSelected) != -1)
        	{
		        AnswerPacket country_ap = new AnswerPacket(10, section_id, "login.country_choice", getCountryIdFromIndex(countryIndexSelected)); 
				packets.add(country_ap);
        	}
        }
		// Wraps the two or three field packets as children of one packet addressed to the form's
		// object id.
		return new AnswerPacket(section_id, contentObject.objectId, packets.toArray(new AnswerPacket[packets.size()]));
	}

	public void openURL(String url)
	{
		re4ctorSection.getReactorController().openURL(url);
	}
	
	public void forgotPassword()
	{
		re4ctorSection.invokeTarget(findTargetFromId("login.link_help_centre"));
	}
	
	public void openDemoSurvey()
	{
		re4ctorSection.invokeTarget(findTargetFromId("login.button_demo_survey"));
	}
	
	public String getTextForIdentifierWithHtml(String identifier) {
		
	    return SayUIThemeReactorModel.getTextFromId(identifier, contentObject, re4ctorSection, false);
	}
	
     
	public String getTextForIdentifier(String identifier) {
    	
        return SayUIThemeReactorModel.getTextFromId(identifier, contentObject, re4ctorSection);
	}
  
    
    public String getModelObjectId() {
    	return contentObject.objectId;
    }

	@Override
	public void openPanelFaq() {
        re4ctorSection.invokeTarget(findTargetFromId("login.link_faq"));
	}

	@Override
	public void openPanelTermsAndConditions() {
        re4ctorSection.invokeTarget(findTargetFromId("login.link_privacy_policy"));
	}
	
	public boolean hasCountryDropDown() {
        ContentObject cobj = re4ctorSection.getObject("login.country_choice");
        return cobj != null;
	}
	
	/**
	 * Shows the prompt text in place of the first country while nothing is chosen, and restores
	 * that country's label once index 0 is selected.
	 */
	private class CustomArrayAdapter extends ArrayAdapter<String>
	{
		Typeface myFont = null;
		String promptText = null;
		boolean promptShown = false;
		Context context;
		
		public CustomArrayAdapter(Context context, int textViewResourceId, Typeface myfont, String prompt_text) {
		    super(context, textViewResourceId);
		    myFont = myfont;
		    this.context = context;
		    promptText = prompt_text;
		}

		public TextView getView(int position, View convertView, ViewGroup parent) {
		    TextView v = (TextView) super.getView(position, convertView, parent);
		    v.setTypeface(myFont);
		    v.setTextSize(18.0f);
		    
		    // While nothing is chosen, the first row's real label is saved in firstCountryText and
		    // then replaced by the prompt in colour C3.
		    if (position == 0 && countryIndexSelected == -1)
		    {
		    	firstCountryText = v.getText().toString();
		    	promptShown = true;
		    	v.setText(promptText);
			    v.setTextColor(getColorForIdentifier("C3"));
		    }
		    else if (position == 0 && countryIndexSelected == 0)
		    {
		    	// Choosing the first country restores its saved label; the single
		    	// notifyDataSetChanged redraws rows that still show the prompt, and clearing
		    	// promptShown keeps that redraw from triggering another one.
		    	v.setText(firstCountryText);
		    	if (promptShown)
		    	{
		    		promptShown = false;
		    		notifyDataSetChanged();
		    	}
		    }
		    
		    return v;
		}
		
		public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
		    // Calls the base getView, so the prompt substitution above never applies to dropdown
		    // rows, which always show the real labels.
		    TextView v = (TextView) super.getView(position, convertView, parent);
		    v.setTypeface(myFont);
			float scale = context.getResources().getDisplayMetrics().density;
			// Converts 10dp to pixels with rounding, e.g. density 2.0 gives 20 px and 1.5 gives 15
			// px.
			int px = (int) (10 * scale + 0.5f);
			v.setPadding(px, px, px, px);
		    v.setTextSize(18.0f);
		    return v;
		}
	}
	
	private class CustomSpinner extends Spinner 
	{
		public CustomSpinner(Context context) {
			super(context);
		}
		
	    @Override
	    public void setSelection(int position) {
	        // sameSelected must be read before super.setSelection changes the current position.
	        boolean sameSelected = position == getSelectedItemPosition();
	        super.setSelection(position);
	        if (sameSelected) {
	            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
	            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	        }
	    }
	}
	
	/**
	 * Maps a spinner index to the numeric objectId of that choice in login.country_choice. It
	 * returns -1 when the form has no such input, when the index is out of range (such as the
	 * unchosen -1) or when the id is not numeric, because the exception is caught and logged.
	 */
	public int getCountryIdFromIndex(int index) {
		if (contentObject instanceof Form) {
			Form form = (Form)contentObject;
	        for(int i=0;i<form.formItems.length;i++) {
	            FormItem fi = form.formItems[i];
	            ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
	            if (cont_obj instanceof ChoiceInput && cont_obj.objectId.equals("login.country_choice")) {
	            	ChoiceInput ci = (ChoiceInput)cont_obj;
	            	try
	            	{
	            		return Integer.parseInt(ci.choiceItems[index].objectId);
	            	}
	            	catch (Exception e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
	        }
		}
    	return -1;
	}

	public Spinner getCountrySpinner(Context context, Typeface typeface) {
		if (!hasCountryDropDown())
			return null;
		
		// The spinner and its adapter are built on the root activity held by the static
		// ReactorController.
		final Spinner spinner = new CustomSpinner(ReactorController.reactorController.rootActivity);

		if (contentObject instanceof Form) {
			Form form = (Form)contentObject;
			String prompt_txt = re4ctorSection.getStyleString("choice-no-selection-txt",form.getStyle(), null);
			
			final CustomArrayAdapter adapter = new CustomArrayAdapter(ReactorController.reactorController.rootActivity, android.R.layout.simple_spinner_item, typeface, prompt_txt);
			
			for(int i=0;i<form.formItems.length;i++) {
				FormItem fi = form.formItems[i];
				ContentObject cont_obj = re4ctorSection.getObject(fi.objectId);
				if (cont_obj instanceof ChoiceInput && cont_obj.objectId.equals("login.country_choice")) {
					ChoiceInput ci = (ChoiceInput)cont_obj;
					for(int j=0;j<ci.choiceItems.length;j++)
						adapter.add(ci.choiceItems[j].itemLabel);
				}
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// Shows index 0 without animation; no listener is attached yet, so
			// countryIndexSelected stays -1 and the prompt is displayed.
			spinner.setSelection(0, false);
			spinner.setPrompt(prompt_txt);
			
			final Spinner spinnerCopy = spinner;
			
			// The listener is attached from the spinner's message queue instead of immediately, so
			// it only sees selection events delivered after this point.
			spinner.post(new Runnable() {
				public void run() {
					spinnerCopy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> arg0, View arg1,  int arg2, long arg3) {
							// ArrayAdapter uses the position as the row id, so the cast gives the
							// chosen index.
							countryIndexSelected = (int)arg3;
							return;
						}
						
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
				}
			});

		}
		
		return spinner;
	}
	
}
