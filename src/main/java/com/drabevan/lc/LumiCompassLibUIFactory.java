/*
 * Steers UI creation for three kinds of content object and otherwise returns null. Checkbox forms
 * get the initial selections of their GPS and notification choice inputs from stored acceptance
 * flags. Forms typed "multitype" get a MultiTypeInputViewController, the one case that returns a
 * UI. Settings menus get on or off checkbox images and action targets on their items from stored
 * acceptance states or persistent properties, and each changed item is written back to the
 * section. Private helpers filter survey menu items by demo flag, plugin availability, publish
 * window and paused style.
 */
package com.drabevan.lc;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.MultiTypeInputViewController;
import com.dorvovik.ui.AndroidUIFactory;
import com.dorvovik.ui.UserInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LumiCompassLibUIFactory extends AndroidUIFactory
{
	/**
	 * Asked by showThisMenuItem whether a one-time survey should be listed.
	 */
	private LumiCompassLibPlugin lumiCompassPlugin; 
	
	/**
	 * Persistent-property keys a settings item can name through "lc-checkbox-property-key";
	 * wifi-only falls back to the app config when nothing is stored.
	 */
	public static final String CHECKBOX_PROPERTY_WIFI_ONLY = "wifi-only";
	public static final String CHECKBOX_PROPERTY_GOOGLE_ANALYTICS = "google-analytics";

    private static final String LIST_MINIPOLLS_PREFIX = "list_minipolls_prefix"; 
    private static final String LIST_SURVEYS_PREFIX = "list_surveys_prefix";
    private static final String LIST_MINIPOLL_MAX = "list_minipolls_max";

	public LumiCompassLibUIFactory(LumiCompassLibPlugin lumiCompassPlugin)
	{
		this.lumiCompassPlugin = lumiCompassPlugin;
	}

	@Override
	public UserInterface createUserInterface(DisplayableObject contentObject, ReactorSection parentSection)
	{
		// 9 = form, 1 = menu
		if(contentObject.getObjectType()==9 && contentObject.getProperty("checkbox_form")!=null)
		{
			Form form = (Form) contentObject;

            FormItem[] formItems = form.formItems;

            // Each form item is resolved to its content object through the section by objectId,
            // since the form holds only references.
            for(FormItem formItem : formItems)
            {
                ContentObject contObj = parentSection.getObject(formItem.objectId);
                if(contObj instanceof ChoiceInput)
                {
                    ChoiceInput ci= (ChoiceInput) contObj;
                    if(contObj.getProperty("gps_choice")!=null)
                    {
                    	// No stored flag and true both select index 0; only an explicit false
                    	// selects index 1.
                    	Boolean isAccepted = LumiCompassLibPlugin.getDataAsBoolean("gps_accepted");
                    	if(isAccepted==null)
                    	{
                            ci.initialSelection = 0;
                    	}
                    	else 
                    	if(isAccepted)
                    	{
                            ci.initialSelection = 0;
                    	}
                    	else
                    	{
                            ci.initialSelection = 1;
                    	}
                    		
                    }
                    // An input carrying both properties goes through both checks, and the
                    // notification result overwrites the GPS one.
                    if(contObj.getProperty("notification_choice")!=null)
                    {
                    	Boolean isAccepted = LumiCompassLibPlugin.getDataAsBoolean("notification_accepted");
                    	if(isAccepted==null)
                    	{
                            ci.initialSelection = 0;
                    	}
                    	else 
                    	if(isAccepted)
                    	{
                            ci.initialSelection = 0;
                    	}
                    	else
                    	{
                            ci.initialSelection = 1;
                    	}
                    		
                    }
                }
            }   
		}
		else if(contentObject.getObjectType()==9 && contentObject.getProperty("type")!=null)
		{
			if(contentObject.getProperty("type").equals("multitype"))
			{
				UserInterface ui = new MultiTypeInputViewController();
				if(ui!=null)
					ui.create(contentObject, parentSection, null);
				return ui;
			}
		}
		else if(contentObject.getObjectType()==1 && contentObject.getProperty("settings_menu")!=null)
		{
            Menu menu = (Menu) contentObject;
            
            TargetedMenuItem[] tmis = menu.menuItems; 
            
             // Both images come from the menu's own properties and are shared by every item it
             // toggles.
             String checkboxOnImg = menu.getProperty("checkbox_on_img");
             String checkboxOffImg = menu.getProperty("checkbox_off_img");

            for(TargetedMenuItem tmi : tmis)
            {
                ContentObject contObj = parentSection.getObject(tmi.itemId);
                if(contObj instanceof MenuItem)
                {
                	MenuItem menuItem = (MenuItem) contObj;
                	if(menuItem.objectId.indexOf("settings_gps")>=0)
                	{
                		Integer isAccepted = LumiCompassLibPlugin.getData("gps_accepted");
                		
                		// ACCEPTED_YES and ACCEPTED_YES_PENDING both show as checked; any other
                		// state, including no stored value, shows as unchecked.
                		if(isAccepted == LumiCompassLibPlugin.ACCEPTED_YES || isAccepted == LumiCompassLibPlugin.ACCEPTED_YES_PENDING)
                			menuItem.itemRightImage = checkboxOnImg;
                		else
                    		menuItem.itemRightImage = checkboxOffImg;

                		// The changed item is put back into the section so later lookups by its id
                		// get the new image.
                		parentSection.addReplaceObject(menuItem);
                	}
                	if(menuItem.objectId.indexOf("settings_notification")>=0)
                	{
                		Integer isAccepted = LumiCompassLibPlugin.getData("notification_accepted");
                		
                		if(isAccepted == LumiCompassLibPlugin.ACCEPTED_YES || isAccepted == LumiCompassLibPlugin.ACCEPTED_YES_PENDING)
                			menuItem.itemRightImage = checkboxOnImg;
                		else
                    		menuItem.itemRightImage = checkboxOffImg;

                		parentSection.addReplaceObject(menuItem);
                	}
                	// This block runs after the GPS and notification checks, so an item that also
                	// has a property key ends with the image chosen here.
                	String key = menuItem.getProperty("lc-checkbox-property-key");
                	
                	if(key!=null)
                	{
                		// For key "wifi-only" the target becomes
                		// "__lc_checkbox_property(wifi-only) __revalidate".
                		tmi.itemTarget= "__lc_checkbox_property(" + key + ") " + "__" + "revalidate";
                		
                		String value = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(key);
                		// A stored "1" means checked and any other stored value unchecked; with
                		// nothing stored, wifi-only follows the config's wifiOnlyEnabled and every
                		// other key is unchecked.
                		if(value==null)
                		{ 
                			if(key.equals(CHECKBOX_PROPERTY_WIFI_ONLY))
                			{
                				if(Re4ctorApplication.currentApp.getRe4ctorConfig().wifiOnlyEnabled)
                				{
                					menuItem.itemRightImage = checkboxOnImg;
                				}
                				else
                				{
                					menuItem.itemRightImage = checkboxOffImg;
                				}
                			}
                			else
                				menuItem.itemRightImage = checkboxOffImg;
                		}
                		else if("1".equals(value))
                			menuItem.itemRightImage = checkboxOnImg;
                		else
                			menuItem.itemRightImage = checkboxOffImg;
                		
                		parentSection.addReplaceObject(menuItem);
                	}	
                }
            }            
			
		}
		
		// Checkbox forms and settings menus also end here, after their objects were changed in
		// place.
		return null;
	}
	
	/**
	 * Builds a new array, in the menu's order, holding the items whose target object passes
	 * showThisMenuItem or whose menu item is styled as paused.
	 */
	private TargetedMenuItem[] checkIfSurveysValid(ReactorSection parentSection, Menu menu)
	{
		TargetedMenuItem [] tmis = menu.menuItems;

		List<TargetedMenuItem> tmis_new = new ArrayList<TargetedMenuItem>();

		for(TargetedMenuItem tmi :  tmis)
		{
			
			String itemId = tmi.getItemTarget();
			
			
			// The target object is found by the item's target, while the menu item itself is found
			// by itemId below.
			ContentObject co = parentSection.getObject(itemId);
			boolean isSurveyPaused = false;
			
            ContentObject contobj = parentSection.getObject(tmi.itemId);
            
            if(contobj instanceof MenuItem)
            {
                String pausedStyle = parentSection.getStyleString(LumiCompassStyleClass.ATTRIBUTE_PAUSED_SURVEY_STYLE, menu.getStyle(), null);
                MenuItem mi = (MenuItem) contobj;
                // A substring match, so an item style that merely contains the resolved paused
                // style counts as paused.
                if(pausedStyle!=null && mi.itemStyle.indexOf(pausedStyle)>=0)
                	isSurveyPaused = true; 
            }
			
			if(showThisMenuItem(co) || isSurveyPaused)
				tmis_new.add(tmi);
			
		}

		return tmis_new.toArray(new TargetedMenuItem[]{});
		
	}

	/**
	 * Objects that are not compass surveys, null among them, are always shown. For surveys the
	 * first deciding check wins: demo flag 1, then the plugin's non-null answer for non-diary
	 * surveys, then the publish window.
	 */
	private boolean showThisMenuItem(ContentObject co)
	{
		boolean show_object = true;
		
		if(co instanceof CompassSurveyObject)
		{
			CompassSurveyObject cso = (CompassSurveyObject) co;				
			
			if(cso.xmlElement.getPropertyInt("demo-survey", 0)==1)
				return show_object; // demo surveys are always visible
			
			if(!cso.isDiary())
			{
				Boolean content_availability  = lumiCompassPlugin.showMenuItemForOneTimeSurveyWithObjectId(cso.getObjectId());
				if(content_availability!=null)
				{
					return content_availability;
				}
			}
			
			Date sp = cso.getStartPublish();
			Date ep = cso.getStopPublish();
			// A survey with neither start nor stop date is always listed.
			if(sp==null && ep==null)
				return show_object;
			
			Date now = new Date();
			// Both bounds are inclusive: exactly at the start date before() is false, so the
			// survey shows; with a stop date of yesterday after() is true and it is hidden.
			if(sp!=null && now.before(sp))
				show_object= false;
			else if(ep!=null && now.after(ep))
				show_object = false;
		}
		
		
		return show_object;
	}
}
