/*
 * Builds and runs a scrollable form screen: a vertical LinearLayout inside a ScrollView holds one
 * item view per form item, and each item view comes from a FormItemController that either a hook
 * or the item's content type supplies. The item controllers' answers are gathered into one nested
 * AnswerPacket. invokeTarget's script macros send that packet, send it encrypted, store it through
 * FormFileStore, send a single sub-answer or post the item data over HTTP. Validation of text
 * inputs, date ranges and sliders decides whether answer commands go through. A "single text
 * input" mode changes how answers are read and written and focuses the keyboard on show. An
 * optional scroll-down hint image is shown or hidden from layout measurement and scroll gestures.
 * initialValueAnswerPacket is kept so values can be reapplied whenever the item controllers are
 * rebuilt.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorHTTPRequest;
import com.dorvovik.Script;
import com.dorvovik.content.AudioInput;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageInput;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.TextInput;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.controller.form.AudioInputItemController;
import com.dorvovik.ui.controller.form.FormItemController;
import com.dorvovik.ui.controller.form.ImageInputItemController;
import com.dorvovik.ui.controller.form.VideoInputItemController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

/**
 * View controller for a Form content object; it also serves as the InputViewController that item
 * controllers and HTTP requests call back into.
 */
public class FormViewController extends Re4ctorViewController implements InputViewController{

	private LinearLayout formLayout;
	/**
	 * Ten scaled pixels on every side; used as the starting formInsets and as the fallback when no
	 * "form-insets" style is set.
	 */
	public static final Insets DEFAULT_FORM_INSETS =
		new Insets(StyleClass.getScaledPixelValue(10),StyleClass.getScaledPixelValue(10),StyleClass.getScaledPixelValue(10),StyleClass.getScaledPixelValue(10));
	public static final Insets DEFAULT_ITEM_INSETS =
		new Insets(0,0,StyleClass.getScaledPixelValue(5),0);
	/**
	 * Zero margins, used when no "form-item-margin" style is set for the item views.
	 */
	public static final Insets DEFAULT_FORM_ITEM_MARGINS =
		new Insets(0,0,0,0);
	/**
	 * Filled in formItems order by createItems; validateAnswer pairs itemControllers.get(i) with
	 * formItems[i], and setValuesFromAnswerPacket acts only while the sizes match, so any hook
	 * that edits this list affects both.
	 */
	public Vector<FormItemController> itemControllers =
		new Vector<FormItemController>();
	/**
	 * Remembered by setInitialValueFromAnswerPacket so recreateFormItemControllers can apply the
	 * same values again to freshly built items.
	 */
	AnswerPacket initialValueAnswerPacket = null;
	private Insets formInsets = DEFAULT_FORM_INSETS;
	/**
	 * Static, so one value is shared by every FormViewController; when it is above zero, each
	 * built answer packet gets a "FormSaveId" sub-answer.
	 */
	public static long formSaveId = 0;
	/**
	 * Set to the current time in milliseconds by the saveform macro and reset to 0 by the save
	 * macro; while above zero, answer packets carry it as "ClientStartTime".
	 */
	private long formSaveStartTime = 0;
	/**
	 * Created in the field initializer, so getContext() must already work when the constructor
	 * runs; formLayout is added into it and it is the view that createContentView returns.
	 */
	final ScrollView sv = new ScrollView(getContext());
	/**
	 * Stays null unless a "scroll-down-img" drawable is styled; onMeasure and revalidate check for
	 * null before using it.
	 */
	ImageView scrollDownImage = null;
	/**
	 * Reset to false at the start of each rebuild in recreateFormItemControllers.
	 */
	public boolean hasAddedFirstRow = false;

	@Override
	public
	View createContentView() {
		Context context = getContext();
		// Overrides onMeasure so that each measure pass updates the scroll hint: max is the scroll
		// child's height minus the viewport height. For example, a child of 1200 in an 800
		// viewport gives 400, so the hint is shown; a child of 800 gives 0, so it is hidden.
		formLayout = new LinearLayout(context){

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				if ((FormViewController.this.scrollDownImage)!=null){
					int max = (FormViewController.this.sv.getChildAt(0).getMeasuredHeight() - FormViewController.this.contentView.getMeasuredHeight());
					if (max==0){
						FormViewController.this.scrollDownImage.setVisibility(View.GONE);
					}else{
						FormViewController.this.scrollDownImage.setVisibility(View.VISIBLE);
					}
				}
			}
			
		};
		formLayout.setOrientation(LinearLayout.VERTICAL);
		// formLayout must be assigned before this call, because the rebuild clears formLayout and
		// adds the item views to it.
		recreateFormItemControllers();
		formLayout.setPadding(formInsets.left(), formInsets.top(),
				formInsets.right(), formInsets.bottom());
		sv.addView(formLayout);
		// Only the gesture handling is set up here; the image itself is added to the root view in
		// createRootView.
		Drawable d = getSection().getStyleDrawable("scroll-down-img",getStyleClass());
		if (d!=null){
			setUpScrollDownImageHandling();
		}
		return sv;
	}
	

	
	/**
	 * Makes one controller per form item, in array order, through createFormItemController so that
	 * hooks get a chance to replace each one.
	 */
	public ArrayList<FormItemController> createItems() {
		ArrayList<FormItemController> items = new ArrayList<FormItemController>();
		for (int i = 0; i < getForm().formItems.length; i++) {
			FormItem fi = getForm().formItems[i];
			FormItemController fic = createFormItemController(fi);
			items.add(fic);
		}
		return items;
	}
	
	/**
	 * Acts only in single text input mode. It takes the packet's inputAnswer, or else the first
	 * child AnswerPacket whose asString is non-null. A non-empty answer enables the edit command;
	 * an empty or missing one leaves it enabled only if "optional_response" (default true) is set.
	 */
	public void checkSignleTextInputAnswerCommand(){
		if (isSingleTextInput()){
			  boolean optinal_response = getObject().getBooleanProperty("optional_response", true);
			  String text_answer = getAnswerPacket().inputAnswer;
			  if (text_answer==null){
				  for (ReactorPacket rp:getAnswerPacket().ansPackets){
					  // Stops the scan at the first child that produced a non-null string.
					  if (text_answer!=null) break;
					  if (rp instanceof AnswerPacket){
						  text_answer = ((AnswerPacket)rp).asString();
					  }
				  }				  
			  }
			  if (text_answer==null || text_answer.length()<=0){
				  setAnswerCommandEnabled(optinal_response);
			  }else{
				  setAnswerCommandEnabled(true);
			  }
		  }		
	}
	
	public void setAnswerCommandEnabled(boolean enabled){
	  	  // Finds the command whose target contains "edit" and switches it on or off.
	  	  String answerCmd = getCommandIdContainingTarget("edit");
	  	  setCommandEnabled(answerCmd, enabled);
	}



	/**
	 * Raises the "createformitemview" hook with the item, the section, the looked-up object (only
	 * if found) and this controller. A FormItemController the hook stores under "form_item_view"
	 * wins. Otherwise the object's type picks the video, audio or image controller, and any other
	 * type, or a missing object, gets the generic controller.
	 */
	public FormItemController createFormItemController(FormItem fi) {
		String obj_id = fi.getItemObjectId();
		ContentObject co = getSection().getObject(obj_id);
		HashMap<String,Object> hook_data = new HashMap<String,Object>();
		hook_data.put("form_item", fi);
		hook_data.put("section", getSection());
		if (co!=null){
			hook_data.put("form_item_object",co);
		}
		hook_data.put("form_view_controller", this);
		getSection().getReactorController().getHookManager().throwHook("createformitemview", hook_data);
		
		// The instanceof test also ignores a non-controller value a hook may have put under that
		// key.
		if ( hook_data.get("form_item_view")!=null &&
				hook_data.get("form_item_view") instanceof FormItemController){
			
				return (FormItemController) hook_data.get("form_item_view");
		
		} else if (co instanceof VideoInput) {
			return new VideoInputItemController(this, fi);
		} else if (co instanceof AudioInput) {

			return new AudioInputItemController(this, fi);
		} else if (co instanceof ImageInput) {
			return new ImageInputItemController(this, fi);
		} else {
			return new FormItemController(this, fi);
		}
	}

	/**
	 * Casts the content object; it must be a Form or this throws ClassCastException.
	 */
	public Form getForm() {
		return (Form) contentObject;
	}

	@Override
	public void revalidate() {
		// Items are revalidated before the form's own insets and alpha are read again from the
		// current style.
		super.revalidate();
		for (int i = 0; i < itemControllers.size(); i++) {
			itemControllers.elementAt(i).revalidate();
		}
		formInsets = getSection().getStyleInsets("form-insets",
				getStyleClass(), FormViewController.DEFAULT_FORM_INSETS);
		if (formLayout!=null)
			formLayout.setPadding(formInsets.left(), formInsets.top(),
					formInsets.right(), formInsets.bottom());
		if (scrollDownImage!=null){
			// Alpha comes from "scroll-img-transparency", defaulting to 255, which is fully
			// opaque.
			int alpha = getSection().getStyleInteger("scroll-img-transparency", getStyleClass(), 255);
			scrollDownImage.setAlpha(alpha);
		}
	}

	@Override
	public void commandSelected(String cmd_target) {
		// Only "answer" and "quizanswer" commands are held back by slider validation; all other
		// commands pass straight to the superclass.
		if ((doesTargetContainTarget(cmd_target, "answer")) ||
				doesTargetContainTarget(cmd_target, "quizanswer")) {
			if (validateSliders()) {
				super.commandSelected(cmd_target);
			} else {
				String alert = reactorSection.getStyleString(
						"must-move-sliders-txt", getStyleClass(),
						"You must move all sliders to move on");
				Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
			}
		} else {
			super.commandSelected(cmd_target);
		}
	}

	/**
	 * Returns false when an item marked must_change "1" is still unchanged, or when
	 * optional_response is false and a slider ChoiceInput is unchanged. ChoiceInputs without a
	 * choice-type are skipped, as are TextInputs that are not numbers-only sliders; items of any
	 * other type still get the must_change check.
	 */
	private boolean validateSliders() {
		for (int i = 0; i < itemControllers.size(); i++) {
			ContentObject itemobj = itemControllers.elementAt(i).getItemObject();
			if (itemobj instanceof ChoiceInput) {
				if (itemobj.getProperty("choice-type") == null) {
					continue;
				}
			}
			if (itemobj instanceof TextInput) {
				TextInput ti = (TextInput) itemobj;
				if (ti.getProperty("input-type") == null || 
						!ti.getProperty("input-type").equals("slider") || 
						!ti.acceptNumbersOnly()) {
					continue;
				}
			}
			if (itemobj.getProperty("must_change") != null
					&& itemobj.getProperty("must_change").equals("1")
					&& itemControllers.elementAt(i).getValueChanged() == false) {
				return false;
			}
			if (getObject().getBooleanProperty("optional_response", true) == false) {
				// A ChoiceInput can only reach here with a non-null choice-type, because the
				// earlier check skipped null ones, so equals is called on a real value.
				if (itemobj instanceof ChoiceInput
						&& ((ChoiceInput) itemobj).getProperty("choice-type")
								.equals("slider")) {
					if (itemControllers.elementAt(i).getValueChanged() == false) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void resourceLoaded(MidpResource rs) {
		// Each item sees the loaded resource before revalidate reapplies styles that may depend on
		// it.
		super.resourceLoaded(rs);
		for (int i = 0; i < itemControllers.size(); i++) {
			itemControllers.elementAt(i).resourceLoaded(rs);
		}
		revalidate();
	}

	public void save() {
		// Sends the full answer packet for the current section through the reactor controller.
		getSection().getReactorController().sendPacket(getAnswerPacket());
	}

	public void saveEncrypted() {
		getSection().getReactorController().sendEncryptedPacket(getAnswerPacket());
	}

	@Override
	public void invokeTarget(String target) {
		// Macros are tested in order and the first match wins; targets that match no macro go to
		// the superclass.
		if (Script.isMacro(target, "save")) {
			// Clearing the start time keeps "ClientStartTime" out of the packet sent by a plain
			// save.
			formSaveStartTime = 0;
			save();
		} else if (Script.isMacro(target, "saveform")) {
			// The same timestamp goes into the stored form and into every later answer packet
			// until a save macro clears it.
			formSaveStartTime = System.currentTimeMillis();
			FormFileStore.saveForm(getAnswerPacket(),formSaveStartTime );
		} else if (Script.isMacro(target, "encryptsave")) {
			saveEncrypted();
			
		}else if (Script.isMacro(target, "edit")){
			// The first parameter names the object to edit; if that object is not a TextInput, the
			// form's single text input, when there is one, is used instead.
			String edit_obj_id = Script.getFirstParameter(target);
			DisplayableObject disp = (DisplayableObject) reactorSection.getObject(edit_obj_id);
			if (disp==null || !(disp instanceof TextInput)){
				DisplayableObject ti = getSingleTextInput();
				if (ti!=null){
					disp = ti;
				}
			}
			if (disp!=null && (disp instanceof TextInput || disp instanceof DateInput)){
				if (disp instanceof TextInput) {
					Console.println("Invoking edit macro on TextInput");					
				}else{
					Console.println("Invoking edit macro on DateInput");										
				}
				// Next/back is disabled before the input's default target runs, so the edit flow
				// is not skipped.
				reactorSection.disableNextBack = true;
				String input_target = disp.getDefaultTarget();
				if (input_target!=null)		
					reactorSection.invokeTarget(input_target,this);
			}
		} else if (Script.isMacro(target, "ifsubanswer")) {
			// Parameters are the object id, the expected answer, the target to run on a match and
			// an optional else target. If the expected value starts with "$subanswer(", it is
			// replaced by that sub-answer's string before compiling. For example, if q1 answered
			// "yes" and the expected value is "yes", the third parameter runs and the method
			// returns.
			String obj_id = Script.getFirstParameter(target);
			String ans = Script.getSecondParameter(target);
			if (ans.startsWith("$subanswer(")){
				AnswerPacket fap = getAnswerPacket();
				String sub_ans_id = Script.getFirstParameter(ans);
				AnswerPacket ap = fap.getAnswerPacketWithObjectId(sub_ans_id);
				if (ap!=null){
					ans  = ap.asString();
				}
			}
			ans = reactorSection.getCompiledText(ans).toString();
			String iftarget = Script.getParameter(target, 2);
			String elsetarget = Script.getParameter(target, 3);
			AnswerPacket fap = getAnswerPacket();
			AnswerPacket ap = fap.getAnswerPacketWithObjectId(obj_id);
			if (ap!=null){
				String ap_ans = ap.asString();
				Console.println("ifanswer: " + ap_ans + " == " + ans);
				if (ap_ans!=null && ap_ans.equals(ans)){
					invokeTarget(iftarget);
					return;
				}
			}
			if (elsetarget!=null)
				invokeTarget(elsetarget);
		} else if (Script.isMacro(target, "subanswer")) {
			// Sends only one sub-answer of the form, and first sets its answerSection to the
			// second parameter when that parameter is given.
			String obj_id = Script.getFirstParameter(target);
			String section_id =  Script.getSecondParameter(target);
			AnswerPacket fap = getAnswerPacket();
			AnswerPacket ap = fap.getAnswerPacketWithObjectId(obj_id);
			if (ap!=null){
				if (section_id!=null)
					ap.answerSection = section_id;
				getSection().getReactorController().sendPacket(ap);
			}
		} else if (Script.isMacro(target, "httpsubmit")) {
			// First parameter is the success target, second the failure target.
			doHTTPSubmit(Script.getFirstParameter(target),Script.getSecondParameter(target));
		} else if (Script.isMacro(target, "clearfields")) {
			clearFields();
		}else{
			super.invokeTarget(target);
		}
	}

	public void clearFields(){
		for (int i = 0; i < itemControllers.size(); i++) {
			itemControllers.get(i).clearField();
		}
	}
	
	/**
	 * Joins the non-null submit strings of the items with "&"; for example "a=1", null and "b=2"
	 * give "a=1&b=2", and no items give an empty string.
	 */
	public String getHTTPSubmitData() {
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < itemControllers.size(); i++) {
			String submit_data = itemControllers.get(i).getHTTPSubmitData();
			if (submit_data != null) {
				if (sbuf.length() > 0) {
					sbuf.append("&");
				}
				sbuf.append(submit_data);
			}
		}
		return sbuf.toString();
	}

	public void doHTTPSubmit(String success_target, String fail_target) {
		// The URL comes from the "http-url" property, defaulting to an empty string; the request
		// reports back to this controller.
		String url_str = contentObject.getPropertyString("http-url",
				"");
		String submit_data = getHTTPSubmitData();
		ReactorHTTPRequest http_request = new ReactorHTTPRequest(url_str);
		http_request.setSubmitData(submit_data);
		http_request.setSuccessTarget(success_target);
		http_request.setFailTarget(fail_target);
		http_request.setSourceViewController(this);
		http_request.startRequest();
	}

	@Override
	public AnswerPacket getAnswerPacket() {
		// Uses the id of the section this form belongs to.
		return getAnswerPacket(getSection().getId());
	}

	/**
	 * Builds one wrapper packet with the form's object id. Optional ClientStartTime and FormSaveId
	 * packets come first, followed by either the single input answer or each item's non-null
	 * answer and then the additional answers. For example, a start time, a save id of 0 and two
	 * answering items give [ClientStartTime, item1, item2].
	 */
	public AnswerPacket getAnswerPacket(String section_id) {
		AnswerPacket ret_ans = null;
		if (isSingleTextInput() || isSingleDateInput()) {
			Console.println("FormViewController.getAnswerPacket() getting survey text input answer");
			ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();
			if (formSaveStartTime>0){
				packets.add(new AnswerPacket(section_id, "ClientStartTime", Long.toString(formSaveStartTime)));				
			}
			if (formSaveId>0){
				packets.add(new AnswerPacket(section_id, "FormSaveId", Long.toString(formSaveId)));				
			}
			// In single input mode the items are not queried one by one; only the first text or
			// date item's answer is used.
			packets.add(getSingleInputAnswerPacket());
			AnswerPacket single_text_input_packet = new AnswerPacket(
					section_id, contentObject.objectId, packets
							.toArray(new AnswerPacket[packets.size()]));
			ret_ans = single_text_input_packet;
		} else {
			Console.println("FormViewController.getAnswerPacket()");
			ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();
			if (formSaveStartTime>0){
				packets.add(new AnswerPacket(section_id, "ClientStartTime", Long.toString(formSaveStartTime)));				
			}
			if (formSaveId>0){
				packets.add(new AnswerPacket(section_id, "FormSaveId", Long.toString(formSaveId)));				
			}
			for (int i = 0; i < itemControllers.size(); i++) {
				AnswerPacket ap = itemControllers.get(i).getAnswerPacket(
						section_id);
				if (ap != null) {
					packets.add(ap);
				}
			}
			// Values fixed in the content's JSON are appended after the item answers.
			ArrayList<AnswerPacket> additional_answers =  getAdditionalAnswers(section_id);
			if (additional_answers!=null){
				packets.addAll(additional_answers);
			}
			ret_ans = new AnswerPacket(section_id, contentObject.objectId,
					packets.toArray(new AnswerPacket[packets.size()]));
		}
		return ret_ans;
	}

	/**
	 * Reads the "additional-answers" JSON property and turns each key with a String value into an
	 * answer keyed by that name. For example, {"src":"app","n":3} yields one packet for "src",
	 * because the number is skipped. Returns null when the property is absent.
	 */
	private ArrayList<AnswerPacket> getAdditionalAnswers(String section_id) {
		ArrayList<AnswerPacket> packets = null;
		JSONObject json = contentObject.getPropertyJSON("additional-answers",null);
		if (json!=null){
			packets = new ArrayList<AnswerPacket>();
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object value = json.opt(key);
				if (value instanceof String) {
					AnswerPacket ap = new AnswerPacket(section_id,key,(String) value);
					packets.add(ap);
				} 
			}
		}
		return packets;
	}

	@Override
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
		// Stored first, so a later rebuild can apply it again even if applying it now does
		// nothing.
		initialValueAnswerPacket = ap;
		setValuesFromAnswerPacket(ap);
	}

	/**
	 * Does nothing unless there is one controller per form item. Type 38 packets go to the date
	 * items, single text input mode gets the text path, and otherwise each item gets the
	 * sub-packet that matches its object id. Slider choices are the exception: they receive the
	 * whole packet.
	 */
	private void setValuesFromAnswerPacket(AnswerPacket ap) {
		if (ap != null && itemControllers.size()==getForm().formItems.length) {
			if (ap.getType() == 38) {
				setDateInputValueFromAnswerPacket(ap);
			}else if (isSingleTextInput()) {
				setSingleTextInputValueFromAnswerPacket(ap);
			} else {
				for (int i = 0; i < itemControllers.size(); i++) {

					FormItemController form_item = itemControllers.elementAt(i);
					ContentObject obj = form_item
							.getItemObject();
					if (obj instanceof ChoiceInput) {
						if ("slider".equals(((ChoiceInput) obj)
								.getProperty("choice-type"))) {
							// A slider choice gets the full form packet rather than a sub-packet
							// looked up by its own id.
							form_item.setFromAnswerPacket(ap);
						} else {

							AnswerPacket item_ans = ap
									.getAnswerPacketWithObjectId(form_item
											.getFormItem().getItemObjectId());
							if (item_ans != null) {
								form_item.setFromAnswerPacket(item_ans);
							}
						}
					} else {

						AnswerPacket item_ans = ap
								.getAnswerPacketWithObjectId(form_item
										.getFormItem().getItemObjectId());
						if (item_ans != null) {
							form_item.setFromAnswerPacket(item_ans);
						}
					}

				}
			}
		}
	}

	private void setDateInputValueFromAnswerPacket(AnswerPacket ap) {
		// Every DateInput item is set from the same dateAnswer, and only when that answer is
		// non-null.
		for (int i = 0; i < itemControllers.size(); i++) {
			FormItemController form_item = itemControllers.elementAt(i);
			ContentObject date_object = form_item.getContentObject();
			if (date_object instanceof DateInput) {
				if (ap.dateAnswer != null)
					form_item.setDateInputValues((DateInput) date_object, ap.dateAnswer);
			}
		}

	}

	/**
	 * Every item that has a TextInput is set: object type 5 gets the packet's inputAnswer text,
	 * and other types get answerNumber as a decimal string, for example 42 becomes "42".
	 */
	private void setSingleTextInputValueFromAnswerPacket(AnswerPacket ap) {
		for (int i = 0; i < itemControllers.size(); i++) {
			FormItemController form_item = itemControllers.elementAt(i);
			TextInput text_input = form_item.getTextInput();
			if (text_input != null) {
				if (text_input.getObjectType() == 5) {
					form_item
							.setTextInputText(ap.inputAnswer);
				} else {
					form_item.setTextInputText(Integer.toString(ap.answerNumber));
				}
			}
		}
	}

	/**
	 * True when the form has one or two items, some command target contains "__edit", and the last
	 * item's object is a TextInput. For example, [label, TextInput] with an "__edit" command gives
	 * true, and three items give false. It is worked out again on every call.
	 */
	public boolean isSingleTextInput() {
		boolean result = false;
		Form form = getForm();
		if (form.formItems.length <= 2 && form.formItems.length != 0) {
			for (int i = 0; i < form.commandTargets.length; i++) {
				if (form.commandTargets[i].indexOf("__edit") != -1) {
					ContentObject obj = reactorSection
							.getObject(form.formItems[form.formItems.length - 1].objectId);
					if (obj instanceof TextInput) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same test as isSingleTextInput, except that the last item's object must be a DateInput.
	 */
	public boolean isSingleDateInput() {
		boolean result = false;
		Form form = getForm();
		if (form.formItems.length <= 2) {
			for (int i = 0; i < form.commandTargets.length; i++) {
				if (form.commandTargets[i].indexOf("__edit") != -1) {
					ContentObject obj = reactorSection
							.getObject(form.formItems[form.formItems.length - 1].objectId);
					if (obj instanceof DateInput) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * True as soon as any form item's object is a TextInput.
	 */
	public boolean hasTextInputs() {
		boolean result;
		Form form = getForm();
		result = false;
		for (int i = 0; i < form.formItems.length; i++) {
			ContentObject obj = reactorSection.getObject(form.formItems[i].objectId);
			if (obj instanceof TextInput) {
				result = true;
				break;
			}
		}
		return result;
	}
	

	
	public TextInput getSingleTextInput() {
		// Returns the last form item's TextInput in single text input mode and null otherwise.
		TextInput input;
		if (!isSingleTextInput()) {
			input = null;
		} else {
			Form form = getForm();
			input = (TextInput) reactorSection
					.getObject(form.formItems[form.formItems.length - 1].objectId);
		}
		return input;
	}

	/**
	 * should be only one
	 */
	public AnswerPacket getSingleInputAnswerPacket() {
		// The first item whose object is a TextInput or DateInput supplies the answer: type 5
		// gives a text answer, other text types give a numeric one. Its answerId is replaced by
		// the form's object id, so the answer is reported under the form. Returns null when no
		// such item exists.
		AnswerPacket textAnswer = null;
		for (int i = 0; i < itemControllers.size(); i++) {
			FormItemController form_item = itemControllers.elementAt(i);
			ContentObject cobj = form_item.getItemObject();
			if (cobj instanceof TextInput) {
				TextInput text_input = (TextInput) cobj;
				if (text_input.getObjectType() == 5) {
					textAnswer = text_input.getTextAnswer(reactorSection.getId(),
							form_item.getTextAnswer());
					textAnswer.answerId = contentObject.objectId;
					Console.println("Getting answer: " + textAnswer.answerSection
							+ "," + textAnswer.answerId + ","
							+ textAnswer.inputAnswer + ","
							+ textAnswer.answerNumber);
				} else {
					textAnswer = text_input.getAnswer(reactorSection.getId(), form_item
							.getNumericAnswer());
					textAnswer.answerId = contentObject.objectId;
					Console.println("Getting numeric answer: "
							+ textAnswer.answerSection + ","
							+ textAnswer.answerId + ","
							+ textAnswer.inputAnswer + ","
							+ textAnswer.answerNumber);
				}
				break;
			}
			else if (cobj instanceof DateInput) {
				DateInput date_input = (DateInput) cobj;
				textAnswer = date_input.getAnswer(reactorSection.getId(), form_item.getDateAnswer());
				textAnswer.answerId = contentObject.objectId;
				break;
			}
		}
		return textAnswer;
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		// Forms with text inputs let the user rotate the screen while they are shown;
		// viewWillDisappear restores the original orientation.
		if (hasTextInputs()){
			ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			checkInputMethod();
		}
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
			// Restores the orientation unconditionally, clears focus from each item's input view
			// and disposes every item.
			ReactorController.reactorController.getRootActivity().resetToInitialRequestedOrientation();
		for(FormItemController fic: itemControllers)
		{
		
			if(fic.getInputView()!=null)
				 fic.getInputView().clearFocus();
			
			fic.disposeItem();
		}
		
		// Hides the soft keyboard using the window token of the content view, when one exists.
		if (contentView!=null){
			InputMethodManager imm =  (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(contentView.getWindowToken(),0);
		}
	}
	
	@Override
	public void viewDidAppear() {
		// Focus is cleared from every item first, so that only the input chosen below ends up
		// focused.
		for(FormItemController fic: itemControllers)
		{
			if(fic.getInputView()!=null)
				 fic.getInputView().clearFocus();
		}
		
		//automatically show the soft keyboard, when only single text input
		if(isSingleTextInput() && itemControllers.size()>=2){
		
			 // Index 1 is the text input when the form is a label followed by the input.
			 itemControllers.get(1).getInputView().requestFocus();
			 
			 //sleep in order to can the soft keyboard to be created
			 try {
				// Blocks the calling thread for 200 ms before asking for the keyboard.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			 
			 InputMethodManager imm =  (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
			 imm.showSoftInput(itemControllers.get(1).getInputView(), 0);
		 	}
	}

	@Override
	public boolean validateAnswer(boolean show_message) {
		// Goes through the items in order and stops at the first failure. Each TextInput is
		// checked by TextInputController.validateAnswer, and date inputs are checked only in
		// single date input mode. After that the single text answer check and then the slider
		// check run, each showing a styled toast only when show_message is true.
		FormItem[] items = this.getForm().formItems;
		for (int i = 0; i < items.length; i++) {
			FormItem fi = items[i];
			ContentObject obj = this.reactorSection.getObject(fi.objectId);				
			if (obj != null && obj instanceof TextInput) {
				// Depends on itemControllers being in the same order as formItems.
				FormItemController item = itemControllers.get(i);
				if (!TextInputController.validateAnswer(this.reactorSection, (TextInput) obj, item.getTextAnswer(), item.getItemStyleClass(), show_message, getContext())) {
					return false;
				}
			}
			if (isSingleDateInput() && obj != null && obj instanceof DateInput) {
				AnswerPacket ap = getSingleInputAnswerPacket();
				if(!validateDateInput((DateInput)obj,  ap, show_message))
					return false;
			}
		}
		boolean result;
		if (!validateNumericTextInput()) {
			if (show_message) {
				String alert = reactorSection.getStyleString(
						"must-enter-minchar-txt", getStyleClass(),
						"You must enter at least 1 character");
				Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
			}
			result = false;
		} else if (!validateSliders()) {
			if (show_message) {
				String alert = reactorSection.getStyleString(
						"must-move-sliders-txt", getStyleClass(),
						"You must move all sliders to continue");
				Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
			}
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Mode 1 compares dates only, mode 2 compares times only, and any other mode compares full
	 * date-times. In time mode, missing bounds are filled in: for "inside", an empty bound becomes
	 * "00:00"; for "outside", an empty start takes the end value and the end becomes "00:00", for
	 * example "", "08:00" becomes "08:00", "00:00".
	 */
	private boolean validateDateInput(DateInput di, AnswerPacket ap, boolean show_message){
		int input_mode = di.getMode();
		String input_string = "date/time";
		Calendar date_cal = Calendar.getInstance();
		String validity_type = di.getProperty("validity_type");
		String validity_start = di.getProperty("validity_start");
		String validity_end = di.getProperty("validity_end");
		if (input_mode == 2) {
			if ("inside".equals(validity_type)) {
				if ( validity_start == null || validity_start.equals(""))
					validity_start = "00:00";
				if ( validity_end == null || validity_end.equals(""))
					validity_end = "00:00";
			}
			if ("outside".equals(validity_type)) {
				if ( validity_start == null || validity_start.equals("")) {
					validity_start = validity_end;
					validity_end = "00:00";
				}
				if ( validity_end == null || validity_end.equals("")) {
					validity_end = validity_start;
					validity_start = "00:00";
				}
			}
		}
		//parse the limits and reset the parts not relevant for the input mode
		Date[] dates = new Date[]{
				DateInput.formattedStringToDate(validity_start, di.dateFormatString),
				DateInput.formattedStringToDate(validity_end, di.dateFormatString),
				ap.dateAnswer};
		for (int i = 0; i < dates.length; i++) {
			if(dates[i]!=null)
			{
				// The calendar is reused, but setTime replaces its whole value each time, so no
				// field carries over from the previous date.
				date_cal.setTime(dates[i]);
				switch(input_mode){
				case 1:
					//date only: reset the time
					date_cal.set(Calendar.HOUR_OF_DAY, 0);
					date_cal.set(Calendar.MINUTE, 0);
					date_cal.set(Calendar.SECOND, 0);
					input_string = "date";
					break;
				case 2:
					//time only: put every value on the same day
					date_cal.set(Calendar.YEAR, 2000);
					date_cal.set(Calendar.MONTH, 0);
					//an end of 00:00 means midnight at the end of the day, so use 2.1.2000
					if(i==1 && "00:00".equals(validity_end)){
						date_cal.set(Calendar.DAY_OF_MONTH, 2);
					}else{
						date_cal.set(Calendar.DAY_OF_MONTH, 1);
					}
					
					input_string = "time";
					break;
				}
				// Writes the normalised value back in place of the original, in the same start,
				// end, answer order.
				dates[i] =  date_cal.getTime();
			}
		}
		// start, end and answer are all given
		if(dates[0] != null
				&& dates[1] != null
						&& dates[2] != null)
		{
			String mode_txt = null;
			String validity_type_txt = null;
			if(input_string.equals("date/time"))
				mode_txt = reactorSection.getStyleString("date-time-txt",getStyleClass(), input_string);
			else if(input_string.equals("date"))
				mode_txt = reactorSection.getStyleString("date-txt",getStyleClass(), input_string);
			else if(input_string.equals("time"))
				mode_txt = reactorSection.getStyleString("time-txt",getStyleClass(), input_string);
			
			if (validity_type.equals("inside"))
					validity_type_txt = reactorSection.getStyleString(
							"inside-txt", getStyleClass(),validity_type);
			else if (validity_type.equals("outside"))
					validity_type_txt = reactorSection.getStyleString(
							"outside-txt", getStyleClass(),
							validity_type);
			// The message template fills $mode, $validity-type, $start and $end from styled texts
			// and the raw bound strings.
			String alert = reactorSection.getStyleString(
						"invalid-datetime-txt", getStyleClass(),
						"Please enter a $mode $validity-type $start and $end")
						.replace("$mode", mode_txt)
						.replace("$validity-type",validity_type_txt)
						.replace("$start",validity_start)
						.replace("$end",validity_end);
			//don't compare date part in case of time input
			if(input_string.equals("time")){
				if(validity_type.equals("inside")){
					// For "inside", an answer is rejected only if it is strictly before the start
					// or after the end, so both bounds are allowed.
					if (dates[2].compareTo(dates[0]) < 0
							|| dates[2].compareTo(dates[1]) > 0) {
						if (show_message) {
							Toast.makeText(getContext(), alert,
									Toast.LENGTH_LONG).show();
						}
						return false;
					}
				}else if(validity_type.equals("outside")){
					// In time mode, "outside" rejects the closed range, so an answer equal to
					// either bound also fails.
					if (dates[2].compareTo(dates[0]) >= 0
						 && dates[2].compareTo(dates[1]) <= 0) {
						if (show_message) {
							Toast.makeText(getContext(), alert,
									Toast.LENGTH_LONG).show();
						}
						return false;
					}		
				}
					
			}
			else
			{
				if(validity_type.equals("inside")){
					if (dates[2].before(dates[0])
							|| dates[2].after(dates[1])) {
						if (show_message) {
							Toast.makeText(getContext(), alert,
									Toast.LENGTH_LONG).show();
						}
						return false;
					}
				}else if(validity_type.equals("outside")){
					// In date modes, "outside" rejects only answers strictly between the bounds,
					// so the bounds themselves pass.
					if (dates[2].after(dates[0]) && dates[2].before(dates[1])) {
						if (show_message) {
							Toast.makeText(getContext(), alert,
									Toast.LENGTH_LONG).show();
						}
						return false;
					}
				}
			}
		}
		//single value begin
		if(dates[0] != null
				&& dates[1] == null
					&& dates[2] != null)
		{
			String mode_txt = null;
			if(input_string.equals("date/time"))
				mode_txt = reactorSection.getStyleString("date-time-txt",getStyleClass(), input_string);
			else if(input_string.equals("date"))
				mode_txt = reactorSection.getStyleString("date-txt",getStyleClass(), input_string);
			String alert = reactorSection.getStyleString(
					"invalid-datetime-singlevalue-txt", getStyleClass(),
					"Please enter a $mode $validity-type $value")
					.replace("$mode", mode_txt)
					.replace("$value",validity_start);
			if (validity_type.equals("inside")){
				String validity_type_txt = reactorSection.getStyleString("after-txt",getStyleClass(), "after");
				alert = alert.replace("$validity-type",validity_type_txt);
				// With only a start, "inside" means the answer must not be before it, and the
				// message uses the "after" text.
				if (dates[2].before(dates[0])) {
							if (show_message) {
								Toast.makeText(getContext(), alert,
										Toast.LENGTH_LONG).show();
							}
							return false;
						}
			}else if (validity_type.equals("outside")){
						String validity_type_txt =  reactorSection.getStyleString("before-txt",getStyleClass(), "before");
						alert = alert.replace("$validity-type",validity_type_txt);
						// With only a start, "outside" means the answer must not be after it, and
						// the message uses the "before" text.
						if (dates[2].after(dates[0])) {
							if (show_message) {
								Toast.makeText(getContext(), alert,
										Toast.LENGTH_LONG).show();
							}
							return false;
						}
			}
		}
		//single value end
		if(dates[0] == null
				&& dates[1] != null
				&& dates[2] != null)
		{
			String mode_txt = null;
			if(input_string.equals("date/time"))
				mode_txt = reactorSection.getStyleString("date-time-txt",getStyleClass(), input_string);
			else if(input_string.equals("date"))
				mode_txt = reactorSection.getStyleString("date-txt",getStyleClass(), input_string);
			String alert = reactorSection.getStyleString(
					"invalid-datetime-singlevalue-txt", getStyleClass(),
					"Please enter a $mode $validity-type $value")
					.replace("$mode", mode_txt)
					.replace("$value",validity_end);
			if (validity_type.equals("inside")){
				String validity_type_txt =  reactorSection.getStyleString("before-txt",getStyleClass(), "before");
				alert = alert.replace("$validity-type",validity_type_txt);
				// With only an end, "inside" means the answer must not be after it, and the
				// message uses the "before" text.
				if (dates[2].after(dates[1])) {
						if (show_message) {
							Toast.makeText(getContext(), alert,
									Toast.LENGTH_LONG).show();
						}
						return false;
					}	
			}else if (validity_type.equals("outside")){
					String validity_type_txt =  reactorSection.getStyleString("after-txt",getStyleClass(), "after");
					alert = alert.replace("$validity-type",validity_type_txt);
					// With only an end, "outside" means the answer must not be before it, and the
					// message uses the "after" text.
					if (dates[2].before(dates[1])) {
						if (show_message) {
							Toast.makeText(getContext(), alert,
									Toast.LENGTH_LONG).show();
						}
						return false;
					}
			}
		}
		// Reached when no rule failed, including when the answer date is missing, because every
		// check needs the answer.
		return true;
	}

	/**
	 * Outside single text input mode this is always true. In that mode an answer is required only
	 * when the input's inputMin is above 0 or optional_response is false. It then passes only for
	 * a non-empty answer, and no longer minimum length is enforced here. For example, inputMin 3
	 * with an empty answer fails, but one character passes.
	 */
	private boolean validateNumericTextInput() {
		boolean optinal_response;
		if (!isSingleTextInput()) {
			optinal_response = true;
		} else {
			optinal_response = getObject().getBooleanProperty(
					"optional_response", true);
			TextInput text_input = getSingleTextInput();
			if (!(text_input.inputMin > 0 || optinal_response == false)) {
				optinal_response = true;
			}else{
				String text_answer = getAnswerPacket().inputAnswer;
				if (text_answer==null){
					for (ReactorPacket rp:getAnswerPacket().ansPackets){
						if (text_answer!=null) break;
						if (rp instanceof AnswerPacket){
							text_answer = ((AnswerPacket)rp).asString();
						}
					}
				}
				if (text_answer!=null && text_answer.length()>0){
					optinal_response = true;
				}
			}
		}
		return optinal_response;
	}

	public void createScrollDownImage(Drawable scroll_down_img){
		// Needs the root layout and the content container that createRootView has already set up;
		// if either is null, no image is created.
		RelativeLayout rl = this.controllerView;
		View content_view = contentContainer;
			if (rl!=null && content_view!=null){
				createScrollDownImage(rl,content_view, scroll_down_img);
		}
	}
	
	public void createScrollDownImage(RelativeLayout rl, View content_view, Drawable scroll_down_img) {
			scrollDownImage = new ImageView(getContext());
			scroll_down_img.setVisible(true, true);
			scrollDownImage.setImageDrawable(scroll_down_img);
			int alpha = getSection().getStyleInteger("scroll-img-transparency", getStyleClass(), 255);
			scrollDownImage.setAlpha(alpha);
			// The image sits at the bottom-right of the content view with a 5 pixel margin on each
			// side; these margins are not scaled.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, content_view.getId());
			lp.addRule(RelativeLayout.ALIGN_RIGHT, content_view.getId());
			lp.setMargins(5, 5, 5, 5);
			rl.addView(scrollDownImage, lp);
	}
	
	@Override
	public View createRootView() {
		// The superclass builds the root first, so controllerView and contentContainer exist when
		// the image is added.
		View sv = super.createRootView();
		String style_class = getStyleClass();
		Drawable d = getSection().getStyleDrawable("scroll-down-img",style_class);
		if (d!=null){
			createScrollDownImage(d);
		}
		return sv;
	}
	
	public void setUpScrollDownImageHandling(){
		// The layout listener only removes itself on the first global layout and does nothing
		// more.
		ViewTreeObserver vto = sv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
					FormViewController.this.sv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		
		// While the user scrolls, the hint is hidden within 10 pixels of the bottom or when
		// nothing can scroll. For example, max 400 with scrollY 395 hides it, because 395 is more
		// than 390.
		final GestureDetector gd = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
				int max = (FormViewController.this.sv.getChildAt(0).getMeasuredHeight() - FormViewController.this.contentView.getMeasuredHeight());
				if (FormViewController.this.sv.getScrollY()>(max-10) || max==0){
					FormViewController.this.scrollDownImage.setVisibility(View.GONE);
				}else{
					FormViewController.this.scrollDownImage.setVisibility(View.VISIBLE);
				}
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		});
		sv.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent ev) {
						gd.onTouchEvent(ev);
						// Returning false leaves the touch to the ScrollView, so it still scrolls
						// normally.
						return false;
					}

				});
	}

	public void onTextInputKeyPressed(int keyCode, KeyEvent event) {
		
	}

	/**
	 * Clears the layout, adds the inline title first when there is one, and rebuilds every item
	 * controller. The "recreateFormItemsForForm" hook receives the live vector, so any change it
	 * makes decides which item views are added.
	 */
	public void recreateFormItemControllers() {
		hasAddedFirstRow = false;
		formLayout.removeAllViews();
		//inline title
		if (hasInlineTitle()){
			formLayout.addView(createInlineTitleView());
		}
		itemControllers.removeAllElements();
		itemControllers.addAll(createItems());
		HashMap<String,Object> hook_data  = new HashMap<String,Object>();
		hook_data.put("view_controller",this);
		hook_data.put("form_item_controllers", itemControllers);
		hook_data.put("section", reactorSection);
		reactorSection.getReactorController().getHookManager().throwHook("recreateFormItemsForForm", hook_data);
		for (int i = 0; i < itemControllers.size(); i++) {
			// Items without a container view are skipped.
			View v = itemControllers.get(i).getItemContainerView();
			if (v!=null){
				Insets margins = getSection().getStyleInsets("form-item-margin", getStyleClass(), DEFAULT_FORM_ITEM_MARGINS);
				// The margins are set on formLayout's own LinearLayout params, and that one params
				// object is passed for every item view; when formLayout has other params or none,
				// items are added with default params.
				if (formLayout.getLayoutParams() instanceof LinearLayout.LayoutParams){
					LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams) formLayout.getLayoutParams();
					if (lp==null)
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					lp.setMargins(margins.left(), margins.top(), margins.right(), margins.bottom());
					formLayout.addView(v,lp);
				}else
					formLayout.addView(v);
			}
		}
		// Rebuilt controllers start out empty, so the remembered initial answer is applied again.
		if (initialValueAnswerPacket!=null){
			setValuesFromAnswerPacket(initialValueAnswerPacket);
		}
	}

	
	
}
