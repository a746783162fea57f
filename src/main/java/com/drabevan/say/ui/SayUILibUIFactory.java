/*
 * Turns displayable content objects into SayUI screens, choosing first by the object's numeric
 * type code and then by its objectId or its sayUIObjectType property. createUserInterface is the
 * instance entry point: it fetches the current survey instance from the registered
 * LumiCompassLibPlugin, and for each case it recognises it wraps the object in a
 * SayUIRe4ctorViewController and calls create on it. The static CreateSayUIViewController follows
 * the same branching but builds a concrete reactor model and its matching view controller, given
 * an Android Context and a SurveyController. The constructor stores the plugin in a static field
 * that both methods read, so a factory must be constructed before either runs.
 */
package com.drabevan.say.ui;

import android.content.Context;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.say.ui.contentmodels.SayUIAboutReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIAudioInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIBarcodeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIChoiceInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIDateTimeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIFormReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIImageInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIInfoMessageReactorModel;
import com.drabevan.say.ui.contentmodels.SayUILanguageReactorModel;
import com.drabevan.say.ui.contentmodels.SayUILoginReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMenuReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultipleNumericReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultipleTextReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeBarcodeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUINumericInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISettingsMenuReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISliderMessageReactorModel;
import com.drabevan.say.ui.contentmodels.SayUISurveyListCompassModel;
import com.drabevan.say.ui.contentmodels.SayUISurveyMenuReactorModel;
import com.drabevan.say.ui.contentmodels.SayUITextBoxReactorModel;
import com.drabevan.say.ui.contentmodels.SayUITextInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIVideoInputReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIVideoPlayerReactorModel;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.controllers.SayUIAboutViewController;
import com.drabevan.say.ui.controllers.SayUIAudioInputViewController;
import com.drabevan.say.ui.controllers.SayUIBarcodeInputViewController;
import com.drabevan.say.ui.controllers.SayUIChoiceInputViewController;
import com.drabevan.say.ui.controllers.SayUIDateTimeInputViewController;
import com.drabevan.say.ui.controllers.SayUIFormViewController;
import com.drabevan.say.ui.controllers.SayUIHomeViewController;
import com.drabevan.say.ui.controllers.SayUIImageInputViewController;
import com.drabevan.say.ui.controllers.SayUIInfoMessageViewController;
import com.drabevan.say.ui.controllers.SayUILanguageViewController;
import com.drabevan.say.ui.controllers.SayUILoginViewController;
import com.drabevan.say.ui.controllers.SayUIMultipleTextViewController;
import com.drabevan.say.ui.controllers.SayUIMultitypeBarcodeInputViewController;
import com.drabevan.say.ui.controllers.SayUIMultitypeInputViewController;
import com.drabevan.say.ui.controllers.SayUISettingsMenuViewController;
import com.drabevan.say.ui.controllers.SayUISliderMessageViewController;
import com.drabevan.say.ui.controllers.SayUISurveyMenuViewController;
import com.drabevan.say.ui.controllers.SayUITextBoxViewController;
import com.drabevan.say.ui.controllers.SayUITextInputViewController;
import com.drabevan.say.ui.controllers.SayUIVideoInputViewController;
import com.drabevan.say.ui.controllers.SayUIVideoPlayerViewController;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.controllers.SayUIWebViewController;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelContactMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelFaqItemReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelFaqMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelHelpMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelPollGraphMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelProfileMenuReactorModel;
import com.drabevan.say.ui.panel.contentmodels.SayUIPanelRewardReactorModel;
import com.drabevan.say.ui.panel.controllers.SayUIPanelContactMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelFaqItemViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelFaqMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelHelpMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelPollGraphMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelProfileMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelRewardViewController;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.Menu;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.ui.AndroidUIFactory;
import com.dorvovik.ui.UserInterface;

/**
 * Type codes are tested with separate if blocks in one method and a switch in the other; an object
 * has a single type code, so at most one branch builds a screen.
 */
public class SayUILibUIFactory extends AndroidUIFactory {
	
	/**
	 * Shared by every instance and by the static method, and overwritten by each constructor call,
	 * so the most recently constructed factory's plugin is the one in use. createUserInterface
	 * reads its reactorController and the login branch reads its logoImage.
	 */
	protected static SayUILibPlugin sayUIPlugin;
	/**
	 * Property key that picks a screen when objectId alone does not decide; it is read for type 9
	 * forms, type 1 menus and type 39 barcode questions.
	 */
	protected static String	CONTENT_OBJECT_SAYUI_OBJECT_TYPE = "sayUIObjectType";
	/**
	 * These values are compared with equals, so matching is case-sensitive, unlike the objectId
	 * tests, which use equalsIgnoreCase.
	 */
	protected static String	SAYUI_OBJECT_TYPE_INFO_MESSAGE = "info_message";
	protected static String	SAYUI_OBJECT_TYPE_TEXT = "text";
	protected static String	SAYUI_OBJECT_TYPE_NUMERIC = "numeric";
	protected static String	SAYUI_OBJECT_TYPE_MULTIPLE_TEXT = "multiple_text";
	/**
	 * Not matched against sayUIObjectType below: inside the multiple_text branch it is compared
	 * with a separate "type" property to choose the numeric model.
	 */
	protected static String	SAYUI_OBJECT_TYPE_MULTIPLE_NUMERIC = "multiple_numeric";
	protected static String SAYUI_OBJECT_TYPE_SURVEY_MENU = "survey_menu";
	protected static String SAYUI_OBJECT_TYPE_SLIDER = "slider";
	protected static String SAYUI_OBJECT_TYPE_VIDEO_PLAYER = "video";
	protected static String SAYUI_OBJECT_TYPE_DATE_TIME = "datetime";
	protected static String SAYUI_OBJECT_TYPE_MULTI_QUESTION = "multi_question";
	protected static String SAYUI_OBJECT_TYPE_MULTI_BARCODE_QUESTION = "multi_barcode_question";
	/**
	 * Refreshed from the plugin at the start of every createUserInterface call and passed to each
	 * SayUIRe4ctorViewController built there; the static method ignores it and takes its own
	 * SurveyController argument.
	 */
	private SurveyController surveyController;

	
	/**
	 * Writes the given plugin into the static field, replacing whatever an earlier factory stored
	 * there.
	 */
	public SayUILibUIFactory(SayUILibPlugin sayUILibPlugin)
	{
		super();
		sayUIPlugin = sayUILibPlugin;
	}
	
	/**
	 * Returns the created controller, or null when the object's type, objectId and properties
	 * match no branch, or when anything in the body throws.
	 */
	@Override
	public UserInterface createUserInterface(DisplayableObject obj, ReactorSection rs) {
		// Stays null unless a branch below assigns it, which is how unrecognised objects end up as
		// a null result.
		UserInterface ui = null;
		try
		{
			// If this lookup or the survey-handler call on the next line throws, the catch at the
			// end logs it and the method returns null.
			LumiCompassLibPlugin plugin = (LumiCompassLibPlugin) sayUIPlugin.reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class);
			// Read again on every call, so each controller is built with the survey instance that
			// is current when the UI is requested.
			surveyController = plugin.getSurveyHandler().getCurrentSurveyInstance();
			// form
			if(obj.getObjectType() == 9) {
				// Forms are matched in a fixed order: five objectIds case-insensitively, then
				// sayUIObjectType, then the faq-item property. A form that passes none of these,
				// or whose sayUIObjectType is not one of the six values below, leaves ui null.
				if(obj.objectId.equalsIgnoreCase("login")) {
						ui = new SayUIRe4ctorViewController(surveyController);
						if(ui != null){
							ui.create(obj, rs, null);
						}
				}
				else if(obj.objectId.equalsIgnoreCase("about")){			
					ui = new SayUIRe4ctorViewController(surveyController);
					if(ui!=null)
						ui.create(obj, rs, null);
				}
				else if(obj.objectId.equalsIgnoreCase("langsettings")){			
					ui = new SayUIRe4ctorViewController(surveyController);
					if(ui!=null)
						ui.create(obj, rs, null);
				}
				else if(obj.objectId.equalsIgnoreCase("myreward_form")){			
					ui = new SayUIRe4ctorViewController(surveyController);
					if(ui!=null)
						ui.create(obj, rs, null);
				}
				else if(obj.objectId.equalsIgnoreCase("privacy")){
					ui = new SayUIRe4ctorViewController(surveyController);
					if(ui != null){
						ui.create(obj, rs, null);
					}
				}
				else if(obj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE) != null) {				
					// Compared with equals, so values such as "Numeric" or "slider " with a
					// trailing space match nothing and leave ui null.
					String sayui_object_type = obj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE);					
					if(SAYUI_OBJECT_TYPE_INFO_MESSAGE.equals(sayui_object_type)) {
						ui = new SayUIRe4ctorViewController(surveyController);
						if(ui!=null)
							ui.create(obj, rs, null);														
					}					
					else if(SAYUI_OBJECT_TYPE_NUMERIC.equals(sayui_object_type)) {
						ui = new SayUIRe4ctorViewController(surveyController);
						if(ui!=null)
							ui.create(obj, rs, null);														
					}

					else if(SAYUI_OBJECT_TYPE_MULTIPLE_TEXT.equals(sayui_object_type)) {
						ui = new SayUIRe4ctorViewController(surveyController);
						
						if(ui!=null)
							ui.create(obj, rs, null);														
					}
					else if(SAYUI_OBJECT_TYPE_SLIDER.equals(sayui_object_type)) {
						ui = new SayUIRe4ctorViewController(surveyController);
						
						if(ui!=null)
							ui.create(obj, rs, null);														
					}
					else if(SAYUI_OBJECT_TYPE_DATE_TIME.equals(sayui_object_type)) {
						ui = new SayUIRe4ctorViewController(surveyController);
						
						if(ui!=null)
							ui.create(obj, rs, null);														
					}
					else if(SAYUI_OBJECT_TYPE_MULTI_QUESTION.equals(sayui_object_type)) {
						ui = new SayUIRe4ctorViewController(surveyController);
						
						if(ui!=null)
							ui.create(obj, rs, null);														
					}
				}
				else if(obj.getProperty("faq-item") != null) {
					// Only whether faq-item is present matters, not its value; because it is
					// tested after sayUIObjectType, a form carrying both takes the branch above
					// instead.
					ui = new SayUIRe4ctorViewController(surveyController);
					if(ui!=null)
						ui.create(obj, rs, null);						
				}
			}
			
			// text / numeric question
			if(obj.getObjectType() == 5 || obj.getObjectType() == 7) {
				// Types 5 and 7 need no further test; every such object gets a controller.
				ui = new SayUIRe4ctorViewController(surveyController);
				if(ui!=null)
					ui.create(obj, rs, null);				
			}

			// menu
			if(obj.getObjectType() == 1) {					
				 // Menus follow the same order as forms: six fixed objectIds first, then
				 // sayUIObjectType, where only survey_menu is accepted; any other menu leaves ui
				 // null.
				 if(obj.objectId.equalsIgnoreCase("survey_list")) {
					 ui = new SayUIRe4ctorViewController(surveyController);
					 if(ui != null) {
						 ui.create(obj, rs, null);
					 }
				 } else if (obj.objectId.equalsIgnoreCase("settings_menu")) {
					 ui = new SayUIRe4ctorViewController(surveyController);
					 if (ui != null) {
						 ui.create(obj, rs, null);
					 }
				 } else if (obj.objectId.equalsIgnoreCase("myprofile")) {
					 ui = new SayUIRe4ctorViewController(surveyController);
					 if (ui != null) {
						 ui.create(obj, rs, null);
					 }
				 } else if (obj.objectId.equalsIgnoreCase("help")) {
					 ui = new SayUIRe4ctorViewController(surveyController);
					 if (ui != null) {
						 ui.create(obj, rs, null);
					 }	
				 } else if (obj.objectId.equalsIgnoreCase("faq_menu")) {
					 ui = new SayUIRe4ctorViewController(surveyController);
					 if (ui != null) {
						 ui.create(obj, rs, null);
					 }	 
				 } else if (obj.objectId.equalsIgnoreCase("support")) {
					 ui = new SayUIRe4ctorViewController(surveyController);
					 if (ui != null) {
						 ui.create(obj, rs, null);
					 }	
				 } else if (obj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE) != null) {
					 String sayui_object_type = obj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE);
					 if (SAYUI_OBJECT_TYPE_SURVEY_MENU.equals(sayui_object_type)) {
						 ui = new SayUIRe4ctorViewController(surveyController);
						 if(ui != null) {
							 ui.create(obj, rs, null);
						 }
					 }
				 }
			
				
			}
			// choice questions
			if(obj.getObjectType() == 6 || obj.getObjectType() == 24) {
				// Both choice codes get the same controller here; 6 and 24 are told apart only in
				// CreateSayUIViewController.
				ui = new SayUIRe4ctorViewController(surveyController);
				if(ui!=null)
					ui.create(obj, rs, null);				
			}
			
			// photo / barcode questions
			if(obj.getObjectType() == 15 || obj.getObjectType() == 39) {
				// Barcode objects are not split by sayUIObjectType here; the choice between single
				// and multi-barcode screens is made in the static method.
				ui = new SayUIRe4ctorViewController(surveyController);
				if(ui!=null)
					ui.create(obj, rs, null);				
			}
			// audio question
			if(obj.getObjectType() == 19) {
				ui = new SayUIRe4ctorViewController(surveyController);
				if(ui!=null)
					ui.create(obj, rs, null);				
			}
			
			// video question
			if(obj.getObjectType() == 16) {
				ui = new SayUIRe4ctorViewController(surveyController);
				if(ui!=null)
					ui.create(obj, rs, null);				
			}
			
			// video player
			if(obj.getObjectType() == 18) {
				ui = new SayUIRe4ctorViewController(surveyController);
				if(ui!=null)
					ui.create(obj, rs, null);				
			}
			
			// markup
			if(obj.getObjectType() == 2) {
				ui = new SayUIRe4ctorViewController(surveyController);
				if(ui!=null)
					ui.create(obj, rs, null);				
			}
			
			// poll graph
			if(obj.getObjectType() == 28) {
				ui = new SayUIRe4ctorViewController(surveyController);
				if(ui!=null)
					ui.create(obj, rs, null);
			}
			// Reached with ui null for type codes not tested above, such as 3, and for type 1 or 9
			// objects that matched no branch.
			return ui;
		}
		catch (Throwable e) {
			// Catching Throwable covers errors as well as exceptions, so any failure in the plugin
			// lookup or in create reaches the caller only as a null return.
			Console.println("Could not create UI ", e);
		}
		return null;
	}

	/**
	 * Each branch pairs a reactor model, built from the section, the object and usually the survey
	 * controller, with its view controller on the given context. Casts to Menu or Form are
	 * unchecked, so an object of the wrong class for its type code throws ClassCastException,
	 * which this method does not catch.
	 */
	public static SayUIViewController CreateSayUIViewController(ContentObject cobj,
			ReactorSection rs, Context context, SurveyController surveyController)
	{
		// Assigned only by cases that break out of the switch (39 without sayUIObjectType, 15, 16,
		// 19, 18, 6, 24, 28); case 9 also breaks but leaves it null, and the other cases return
		// directly.
		SayUIViewController resultVC = null;
		
		switch (cobj.getObjectType()) {
		
		// menu
		case 1:
		{		
			if(cobj.objectId.equalsIgnoreCase("survey_list")) {
				 // The home screen combines two menus: this survey list and the section's object
				 // stored under app_menu, which must also be a Menu for the cast to succeed.
				 Menu appMenu = (Menu) rs.getObject("app_menu");
				 SayUISurveyListCompassModel slm = new SayUISurveyListCompassModel(rs, (Menu) cobj);
				 SayUIMenuReactorModel mrm = new SayUIMenuReactorModel(rs, appMenu);
				 SayUIHomeViewController hvc = new SayUIHomeViewController(context, slm, mrm);
				 return hvc;
			 } else if (cobj.objectId.equalsIgnoreCase("settings_menu")) {
				 SayUISettingsMenuReactorModel ssm = new SayUISettingsMenuReactorModel(rs, (Menu) cobj);
				 SayUISettingsMenuViewController smvc = new SayUISettingsMenuViewController(context, ssm);
				 return smvc;	 
			 } else if (cobj.objectId.equalsIgnoreCase("myprofile")) {
				 // Unlike the neighbouring menu models, this constructor takes the menu before the
				 // section.
				 SayUIPanelProfileMenuReactorModel sppm = new SayUIPanelProfileMenuReactorModel((Menu) cobj, rs);
				 SayUIPanelProfileMenuViewController sppvc = new SayUIPanelProfileMenuViewController(context, sppm);	 
				 return sppvc;
			 } else if (cobj.objectId.equalsIgnoreCase("help")) {
				 SayUIPanelHelpMenuReactorModel sphm = new SayUIPanelHelpMenuReactorModel(rs, (Menu) cobj);
				 SayUIPanelHelpMenuViewController sphvc = new SayUIPanelHelpMenuViewController(context, sphm);
				 return sphvc;	 
			 } else if (cobj.objectId.equalsIgnoreCase("faq_menu")) {
				 SayUIPanelFaqMenuReactorModel spfm = new SayUIPanelFaqMenuReactorModel(rs, (Menu) cobj);
				 SayUIPanelFaqMenuViewController spfvc = new SayUIPanelFaqMenuViewController(context, spfm);
				 return spfvc;
			 } else if (cobj.objectId.equalsIgnoreCase("support")) {
				 SayUIPanelContactMenuReactorModel spcm = new SayUIPanelContactMenuReactorModel(rs, (Menu)cobj);
				 SayUIPanelContactMenuViewController spcvc = new SayUIPanelContactMenuViewController(context, spcm);
				 return spcvc;
			 } else if (cobj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE) != null ) {
				 String sayui_object_type = cobj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE);
				 if (SAYUI_OBJECT_TYPE_SURVEY_MENU.equals(sayui_object_type)) {
					 // survey_menu is the only sayUIObjectType accepted for menus, and this is the
					 // only menu model that receives the survey controller, with the flag passed
					 // as true.
					 SayUISurveyMenuReactorModel smm = new SayUISurveyMenuReactorModel(rs, (Menu) cobj, surveyController, true);
					 SayUISurveyMenuViewController smvc = new SayUISurveyMenuViewController(context, smm);
					 return smvc;
				 }
			 }
			 // Reached for a menu whose objectId and sayUIObjectType match none of the branches
			 // above; returning here also keeps control from running on into case 2.
			 return null;
		}
		// markup
		case 2:
		{
			// text web form
			if(cobj.getPropertyString("content-web-url","").length() > 0 )
			{
				// A markup object whose content-web-url is any non-empty string is shown in a web
				// view; when the property is absent the default "" has length 0, so the text box
				// below is used.
				SayUIWebViewReactorModel wvrm = new SayUIWebViewReactorModel(cobj,rs, surveyController);
				SayUIWebViewController wvvc = new SayUIWebViewController(context, wvrm);
				return wvvc;
			}
			else
			{				
				// Both branches return, so case 2 never falls through to the question cases.
				SayUITextBoxReactorModel tbrm = new SayUITextBoxReactorModel(cobj,rs);
				SayUITextBoxViewController tbvc = new SayUITextBoxViewController(context, tbrm);
				return tbvc;
		 } 
		}
		
		//question text/numeric
		case 5:
		// Text and numeric questions share one model built with the no-argument constructor; its
		// survey controller, object and section fields are filled in before it is handed to the
		// view controller.
		case 7:
		{
			SayUITextInputReactorModel tirm = new SayUITextInputReactorModel();
			tirm.srvController = surveyController;
			tirm.contentObject = cobj;
			tirm.re4ctorSection = rs;

			SayUITextInputViewController  tivc = new SayUITextInputViewController(context ,tirm);
			return tivc;
		} 
		//QR code
		case 39:
		{
			// When sayUIObjectType is multi_barcode_question, the multi-barcode screen is used.
			// Any other value, or no such property, gets the plain barcode input.
			if(cobj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE) != null) {
				// Read only after the null check, so sayui_object_type is never null here.
				String sayui_object_type = cobj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE);
				if(SAYUI_OBJECT_TYPE_MULTI_BARCODE_QUESTION.equals(sayui_object_type)) {
					SayUIMultitypeBarcodeInputReactorModel mbrm = new SayUIMultitypeBarcodeInputReactorModel(cobj, rs, surveyController);
					SayUIMultitypeBarcodeInputViewController mbvc = new SayUIMultitypeBarcodeInputViewController(context, mbrm);
					return mbvc;
				}
				// any other SayUI object type gets the plain barcode input screen
				SayUIBarcodeInputReactorModel airm = new SayUIBarcodeInputReactorModel(cobj,rs,surveyController);
				SayUIBarcodeInputViewController aivc = new SayUIBarcodeInputViewController(context, airm);
				return aivc;
			}
			// No sayUIObjectType at all: the plain barcode screen is stored in resultVC and
			// returned after the switch.
			SayUIBarcodeInputReactorModel birm = new SayUIBarcodeInputReactorModel(cobj,rs,surveyController);
			SayUIBarcodeInputViewController bivc = new SayUIBarcodeInputViewController(context, birm);
			resultVC = bivc;
		} break;
		
		// photo
		case 15:
		{
			
			SayUIImageInputReactorModel iirm = new SayUIImageInputReactorModel(cobj,rs,surveyController);
			SayUIImageInputViewController iivc = new SayUIImageInputViewController(context, iirm);
			
			resultVC = iivc;
					
		} break;
		
		// video input
		case 16:
		{
			SayUIVideoInputReactorModel virm = new SayUIVideoInputReactorModel(cobj,rs,surveyController);
			SayUIVideoInputViewController vivc = new SayUIVideoInputViewController(context, virm);
			resultVC = vivc;
		} break;
		
		// audio input
		case 19:
		{
			SayUIAudioInputReactorModel airm = new SayUIAudioInputReactorModel(cobj,rs,surveyController);
			SayUIAudioInputViewController aivc = new SayUIAudioInputViewController(context, airm);
			resultVC = aivc;
		} break;
		
		// video player
		case 18:
		{
			SayUIVideoPlayerReactorModel vprm = new SayUIVideoPlayerReactorModel(cobj,rs,surveyController);
			SayUIVideoPlayerViewController vpvc = new SayUIVideoPlayerViewController(context, vprm);
			resultVC = vpvc;
		} break;
		
		// choice questions
		case 24:
		case 6:
		{
			// True only for type 24; for type 6 the model receives false, so it knows which of the
			// two codes the object carried.
			boolean isChoiceQuestion = 
				cobj.getObjectType() == 24 ? true : false;
			
			SayUIChoiceInputReactorModel cirm = new SayUIChoiceInputReactorModel(cobj,rs,surveyController,isChoiceQuestion);
			SayUIChoiceInputViewController civc = new SayUIChoiceInputViewController(context, cirm);
			resultVC = civc;
		} break;
		
		// poll graph
		case 28:
		{
			SayUIPanelPollGraphMenuReactorModel ppgrm = new SayUIPanelPollGraphMenuReactorModel(cobj, rs, surveyController);
			SayUIPanelPollGraphMenuViewController ppgvc = new SayUIPanelPollGraphMenuViewController(context, ppgrm);
			resultVC = ppgvc;
		} break;
		
		//menu / form mappings	
		case 9:
		{			
			
			// Several form models here are created first and then have contentObject, and for
			// login and about also re4ctorSection, assigned afterwards.
			if(cobj.objectId.equalsIgnoreCase("login")) {
				SayUILoginReactorModel lrm = new SayUILoginReactorModel();
				lrm.contentObject = cobj;
				lrm.re4ctorSection = rs;

				// Reads the logo from the static plugin, so a SayUILibUIFactory must have been
				// constructed before a login form is built.
				SayUILoginViewController  lvc = new SayUILoginViewController(context ,lrm, sayUIPlugin.logoImage);
				return lvc;				
			}
			else if(cobj.objectId.equalsIgnoreCase("about")){						
				SayUIAboutReactorModel arm = new SayUIAboutReactorModel((Form) cobj);
				arm.contentObject = cobj;
				arm.re4ctorSection = rs;

				SayUIAboutViewController avc = new SayUIAboutViewController(context, arm);
				return avc;
			}
			else if(cobj.objectId.equalsIgnoreCase("langsettings")){						
				// The section goes into this constructor, so only contentObject is assigned
				// afterwards.
				SayUILanguageReactorModel lrm = new SayUILanguageReactorModel(
						(Form) cobj, rs);
				lrm.contentObject = cobj;

				SayUILanguageViewController lvc = new SayUILanguageViewController(context, lrm);
				return lvc;
			}
			else if(cobj.objectId.equalsIgnoreCase("myreward_form")){
				SayUIPanelRewardReactorModel lrm = new SayUIPanelRewardReactorModel((Form) cobj, rs);				
				lrm.contentObject = cobj;

				SayUIPanelRewardViewController lvc = new SayUIPanelRewardViewController(context, lrm);
				return lvc;
			}
			else if(cobj.objectId.equalsIgnoreCase("privacy")){
				SayUIFormReactorModel spprm = new SayUIFormReactorModel((Form) cobj, rs);
				spprm.contentObject = cobj;
				SayUIFormViewController sppvc = new SayUIFormViewController(context, spprm);
				return sppvc;
			}
			else if(cobj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE) != null) {
				String sayui_object_type = cobj.getProperty(CONTENT_OBJECT_SAYUI_OBJECT_TYPE);				
				// The value cannot be null here because the enclosing test excluded it, so calling
				// equals on it does not throw.
				if(sayui_object_type.equals(SAYUI_OBJECT_TYPE_INFO_MESSAGE)) {
					SayUIInfoMessageReactorModel imrm = new SayUIInfoMessageReactorModel(surveyController,(Form) cobj,rs);
					SayUIInfoMessageViewController imvc = new SayUIInfoMessageViewController(context, imrm);
					return imvc;
				}
				else if(SAYUI_OBJECT_TYPE_NUMERIC.equals(sayui_object_type)) {
					SayUINumericInputReactorModel nirm = new SayUINumericInputReactorModel(cobj,rs, surveyController);
					// A numeric form reuses the text input view controller with a numeric model,
					// the same view used for type 5 and 7 questions.
					SayUITextInputViewController  tivc = new SayUITextInputViewController(context ,nirm);
					return tivc;
				}
				else if(SAYUI_OBJECT_TYPE_MULTIPLE_TEXT.equals(sayui_object_type)) {
					SayUIMultipleTextReactorModel mtrm;
					// A second property picks the model: only the exact value multiple_numeric
					// gives the numeric variant; null or any other value gives the plain text
					// model, and both go to the same view controller.
					String type = (String) cobj.getProperty("type");
					if(type != null && type.equals(SAYUI_OBJECT_TYPE_MULTIPLE_NUMERIC)) {
						mtrm = new SayUIMultipleNumericReactorModel(cobj,rs, surveyController);						
					} else {
						// The plain model is filled through its fields, like the text input model
						// in case 5 and 7.
						mtrm = new SayUIMultipleTextReactorModel();
						mtrm.srvController = surveyController;
						mtrm.contentObject = cobj;
						mtrm.re4ctorSection = rs;
					}
					
					SayUIMultipleTextViewController mtvc = new SayUIMultipleTextViewController(context, mtrm);
					return mtvc;
				}
				else if(SAYUI_OBJECT_TYPE_SLIDER.equals(sayui_object_type)) {
					SayUISliderMessageReactorModel smrm = new SayUISliderMessageReactorModel(cobj,rs, surveyController);
					SayUISliderMessageViewController smvc = new SayUISliderMessageViewController(context, smrm);
					return smvc;
				}
				
				else if(SAYUI_OBJECT_TYPE_DATE_TIME.equals(sayui_object_type)) {
					SayUIDateTimeInputReactorModel dtrm = new SayUIDateTimeInputReactorModel(cobj,rs, surveyController);
					SayUIDateTimeInputViewController dtvc = new SayUIDateTimeInputViewController(context, dtrm);
					return dtvc;
				}
				
				else if(SAYUI_OBJECT_TYPE_MULTI_QUESTION.equals(sayui_object_type)) {
					// Holds several input kinds in one screen, and is chosen only by the exact
					// sayUIObjectType multi_question.
					SayUIMultitypeInputReactorModel mtrm = new SayUIMultitypeInputReactorModel(cobj, rs, surveyController);
					SayUIMultitypeInputViewController mtvc = new SayUIMultitypeInputViewController(context, mtrm);
					return mtvc;
				}	
			}
			else if(cobj.getProperty("faq-item") != null) {
					// Reached only when sayUIObjectType is absent; a form whose sayUIObjectType
					// matches none of the six values skips this test and leaves the switch with
					// resultVC still null.
					SayUIPanelFaqItemReactorModel spfrm = new SayUIPanelFaqItemReactorModel((Form) cobj, rs);
					SayUIPanelFaqItemViewController spfivc = new SayUIPanelFaqItemViewController(context, spfrm);
					return spfivc;
			}
							
		} break;
		
		}		
		
		// Null for case 9 forms that matched nothing and for type codes without a case, such as 3.
		return resultVC;
	}

}
