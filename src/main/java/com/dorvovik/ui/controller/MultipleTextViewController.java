/*
 * Builds a scrollable table for a Form, turning each form item that is not excluded into a row:
 * string items become labels, and text inputs become a label beside an EditText. Only the input
 * rows are kept in tableRows, each tagged with its object id, and getAnswerPacket and
 * validateAnswer both read their fields back from there. Initial values go from
 * setInitialValueFromAnswerPacket into initialDataMap, and createTableItems reads that map while
 * building, so values must be set before createContentView runs. checkAlternativeVisibility sets
 * the isExcluded flags that createTableItems skips on, so it must also run before the table is
 * built.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * com.dorvovik.ui.controller.MultipleTextViewController
 * A class for controlling a form of several text fields.
 * Extends com.dorvovik.ui.controller.Re4ctorViewController
 * Implements com.dorvovik.ui.controller.InputViewController
 */
public class MultipleTextViewController extends Re4ctorViewController implements InputViewController{
	
	public static final String XML_ATTRIBUTE_TOP_TITLE				= "top-title";

	private static final int DEF_PADDING = 15;
	public static int INPUT_TYPE_DECIMAL = 5;
	/**
	 * Holds the input type of the last text input built and is overwritten for each row.
	 */
	protected int input_type;

	protected TableLayout table_layout;
	/**
	 * Holds only text-input rows, in display order. Child 0 of each row is the label and child 1
	 * is the EditText, and getAnswerPacket and validateAnswer cast child 1 by that position.
	 */
	protected ArrayList<TableRow> tableRows = new ArrayList<TableRow>();
	AnswerPacket initialValueAnswerPacket = null;
	
	/**
	 * Keyed by the full objectId of each TextInput, such as "s1.age".
	 */
	private Map<String, String> initialDataMap = new HashMap<String, String>();

	
	public static final String XML_ATTRIBUTE_IS_QUESTION_TEXT = "is_question_text";

	/**
	 * Needs table_layout to exist already, so it is only called from createContentView after the
	 * layout is made.
	 */
	public void createTableItems(){
		Form f = (Form)this.getObject();
		for(FormItem fi: f.formItems){
			if(!fi.isExcluded){
			TableRow tr = new TableRow(this.getContext());
			ContentObject co = this.getSection().getObject(fi.getItemObjectId());
			if(co instanceof StringItem){
				ReactorTextView tv = new ReactorTextView(this.getContext());
				TextProperties txt_font = this.getSection().getStyleFont("txt-font", this.getItemStyleClass(co));
				txt_font.setTextColor(this.getSection().getStyleColor("txt-clr", this.getItemStyleClass(co), Color.BLACK));
				StringItem si = ((StringItem)co);
				if(!si.getBooleanProperty(XML_ATTRIBUTE_IS_QUESTION_TEXT, false)){
					// Text that is not question text is scaled down, so 20pt becomes 18pt.
					txt_font.setPointSize((float) ((txt_font.getPointSize()*0.9)) );
				}
				tv.setTextProperties(txt_font);
				// An empty label is hidden, but its row is still added to the table.
				if("".equals(si.itemText)){
					tv.setVisibility(View.GONE);
				}
				tv.setText(this.getCompiledText(si.itemText));
				// An id containing "toplabel" in any case puts the label in the second column next
				// to an empty first cell, so it lines up above the input fields.
				if(si.objectId.toLowerCase().indexOf("toplabel") != -1){
					ReactorTextView tv_empty = new ReactorTextView(this.getContext());
					tv.setTextColor(this.getSection().getStyleColor("subtitle-text-clr", this.getItemStyleClass(co), Color.BLACK));
					tv.setPadding(0, 0, 0, 0);
					tv.setGravity(Gravity.CENTER);
					tr.addView(tv_empty, new TableRow.LayoutParams(0, -1, 1f));
					tr.addView(tv, new TableRow.LayoutParams(0, -1, 1f));
				}
				else{
					TableRow.LayoutParams params = new TableRow.LayoutParams();
					// Spanning both columns lets an ordinary label fill the full row width.
					params.span = 2;
					tv.setLayoutParams(params);
					if(!si.getBooleanProperty("is_question_text", false)){
						tv.setTypeface(tv.getTypeface(), Typeface.ITALIC);
						tv.setGravity(Gravity.CENTER);
					}
					tv.setPadding(MultipleTextViewController.DEF_PADDING, MultipleTextViewController.DEF_PADDING, MultipleTextViewController.DEF_PADDING, MultipleTextViewController.DEF_PADDING);
					tr.addView(tv, params);
				}
			}else if(co instanceof TextInput){
				TextInput ti = (TextInput)co;
				// text inputs that sum to a target are not shown here
				if(!ti.getBooleanProperty("isSumToTarget", false)){
					EditText et = new EditText(this.getContext());
					ReactorTextView tv = new ReactorTextView(this.getContext());
					TextProperties txt_font = this.getSection().getStyleFont("txt-font", this.getItemStyleClass(co));				
					txt_font.setTextColor(this.getSection().getStyleColor("txt-clr", this.getItemStyleClass(co), Color.BLACK));
					tv.setTextProperties(txt_font);
					tv.setGravity(Gravity.CENTER);
					tv.setText(this.getCompiledText(fi.itemLabel));
					tv.setSingleLine(false);
					tv.setPadding(0, 0, 5, 0);
	
					TextInputController.setConstraints(et, ti);
					// getInitialValue returns null when no value was stored, and setText treats
					// null as empty text.
					et.setText(this.getInitialValue(ti.objectId));
					et.setGravity(Gravity.CENTER);
					et.setPadding(5, 0, 0, 0);
	
					input_type = ti.getInputType();
					// Type 5 is the value of INPUT_TYPE_DECIMAL and switches the keyboard to
					// decimal numbers, replacing whatever input type setConstraints chose.
					if (input_type == 5)
						et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	
					tr.setPadding(10, 0, 10, 0);
					// The tag lets getAnswerPacket match this row back to its form item.
					tr.setTag(ti.getObjectId());
					// Zero width with weight 1 on both children splits the row into equal halves.
					tr.addView(tv, new TableRow.LayoutParams(0, -1, 1f));
					tr.addView(et, new TableRow.LayoutParams(0, -1, 1f));
						
					tableRows.add(tr);
				}
			}
			// Every non-excluded item adds a row here, even one left empty because its object is a
			// sum-to-target input or some other type.
			table_layout.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
		}
	}
	
	@Override
	public ScrollView createContentView() {		
		ScrollView sr = new ScrollView(this.getContext());
		table_layout = new TableLayout(this.getContext());
		table_layout.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		table_layout.setStretchAllColumns(true);
		table_layout.setShrinkAllColumns(true);
		table_layout.setScrollContainer(true);
		table_layout.setVerticalScrollBarEnabled(true);
		
		createTableItems();
		
		sr.addView(table_layout);	
		
		return sr;
	}
	
	@Override
	public void viewWillAppear(){
		super.viewWillAppear();
	}
	
	@Override
	public void viewDidAppear(){
		super.viewDidAppear();
	}
	
	@Override
	public void viewWillDisappear(){
		// Clearing focus and hiding the keyboard before the superclass call keeps the soft
		// keyboard from staying open over the next view.
		this.contentView.clearFocus();
		InputMethodManager imm = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.contentView.getWindowToken(), 0);
		super.viewWillDisappear();
	}
	
	/**
	 * Makes the marker packet of type "multiple_text" that getAnswerPacket appends last, under the
	 * id "type".
	 */
	public AnswerPacket addMultipleAnswerPacket(String section_id, String object_id){
		return new AnswerPacket(section_id, object_id, "multiple_text");
	}
	
	@Override
	public void setInitialValueFromAnswerPacket(AnswerPacket ap){
		// ap is dereferenced here, so it must not be null.
		AnswerPacket[] packets = (AnswerPacket[]) ap.ansPackets;
		// Values are read before the ids are rewritten, because lookups use the short child ids.
		// The loop then adds the form's prefix, so with form id "s1.form" the child "age" becomes
		// "s1.age". With no dot in the form id, indexOf gives -1 and the prefix is empty.
		this.setValuesFromAnswerPacket(ap);

		for(AnswerPacket ans_pkg: packets){
			ans_pkg.answerId = contentObject.getObjectId().subSequence(0, contentObject.getObjectId().indexOf(".")+1) + ans_pkg.answerId;
		}
		ap.ansPackets = packets;
		this.initialValueAnswerPacket = ap; 
	}
	
	//sets the initial value of a field, whether it is a text or a number field
	public void setInitialValue(String id, String text) {
		initialDataMap.put(id, text);
	}
	
	public String getInitialValue(String id){
		if(!initialDataMap.isEmpty() && initialDataMap.containsKey(id)){
			return initialDataMap.get(id);
		}
		else {
			return null;
		}
	}
	
	protected void setValuesFromAnswerPacket(AnswerPacket ap){
		if(ap != null){
			Form f = (Form)this.getObject();
			for(FormItem fi: f.formItems){
				ContentObject co = this.getSection().getObject(fi.getItemObjectId());
				if(co instanceof TextInput){
					TextInput ti = (TextInput)co;
					// Drops everything up to the first dot, so "s1.age" is looked up as "age".
					AnswerPacket fap = ap.getAnswerPacketWithObjectId(ti.objectId.substring(ti.objectId.indexOf(".") + 1));
					if(fap != null){
						// Packets of type 11 carry an integer in answerNumber, and all other types
						// carry their text in inputAnswer.
						if(fap.getType() == 11)
							this.setInitialValue(ti.objectId, Integer.toString(fap.answerNumber));
						else 
							this.setInitialValue(ti.objectId, fap.inputAnswer);
					}
				}
			}
		}
	}
	
	@Override
	public AnswerPacket getAnswerPacket(){
		return this.getAnswerPacket(this.reactorSection.getId());
	}
	
	public AnswerPacket getAnswerPacket(String section_id){

		Form f = (Form)this.getObject();
		ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();
		for(int i = 0; i < tableRows.size(); i++){
			// Relies on the EditText being the second child of the row.
			EditText et = (EditText)tableRows.get(i).getChildAt(1);
			ContentObject co = null;
			// Finds the form item by comparing each row's tag, which is a linear scan over all
			// items for each row.
			for(FormItem fi: f.formItems){		
				if(tableRows.get(i).getTag() != null && tableRows.get(i).getTag().equals(fi.getItemObjectId())){
					co = this.getSection().getObject(fi.getItemObjectId());
					break;
				}
			}
			if(co != null && co instanceof TextInput){
				TextInput ti = (TextInput)co;
				// Object type 5 always gives a text answer, even when the field is empty. Type 7
				// is only sent when the field is non-empty, and Integer.parseInt throws
				// NumberFormatException for text such as "3.5".
				if(ti.getObjectType() == 5){
					packets.add(ti.getTextAnswer(section_id, et.getText().toString()));
				}
				else if(ti.getObjectType() == 7 && et.getText().length() > 0){
					packets.add(ti.getAnswer(section_id, Integer.parseInt(et.getText().toString())));
				}
			}
		}
		// Reverses the prefixing done on load, so "s1.age" becomes "age", with surrounding spaces
		// trimmed.
		for(AnswerPacket ap: packets)
			ap.answerId = ap.answerId.substring(ap.answerId.indexOf(".")+1).trim();
		// Added after the stripping so the marker id "type" is left as it is.
		packets.add(this.addMultipleAnswerPacket(section_id, "type"));
		return new AnswerPacket(section_id, contentObject.objectId, packets.toArray(new AnswerPacket[packets.size()]));
		
	}
	
	/**
	 * Joins the item's own style and the controller's class with a space, so "bold" and "main"
	 * give "bold main". DisplayableObject is checked first.
	 */
	public String getItemStyleClass(ContentObject co){
		if(co instanceof DisplayableObject){
			return ((DisplayableObject)co).getStyle()+" "+this.getStyleClass();
		}
		else if(co instanceof StringItem){
			return ((StringItem)co).itemStyle+" "+this.getStyleClass();
		}
		return this.getStyleClass();
	}
	@Override
	public boolean validateAnswer(boolean show_message) {
		boolean passed = true;
		// Fields are only required when the form's optional_response property is false.
		if(!((Form)this.getObject()).getBooleanProperty("optional_response", false)){
			for(TableRow tb: tableRows){
				EditText et = (EditText) tb.getChildAt(1);
				// Only an exactly empty field fails; a space counts as filled. The loop stops at
				// the first empty field, so at most one toast is shown.
				if (et.getText().toString().equalsIgnoreCase("")){
					passed  = false;
					if(show_message){
						String alert = this.reactorSection.getStyleString("fill-in-all-fields-txt", this.getStyleClass(), "You must fill in all the fields");
						Toast.makeText(this.getContext(), alert, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		}
		return passed;
	}
	
	public void checkAlternativeVisibility(Object survey_object){
		Form f = (Form)this.getObject();
		for(FormItem fi: f.formItems){
			ContentObject co = this.getSection().getObject(fi.getItemObjectId());
			String if_property = co.getProperty("if");
			String condition_property = co.getProperty("condition");
			if(fi != null && (if_property != null || condition_property != null)){
				boolean eval = false;

				HashMap<String, Object> hook_data = new HashMap<String, Object>();
				hook_data.put("view_controller", this);
				hook_data.put("survey_object", survey_object);
				hook_data.put("if_property", if_property);
				hook_data.put("condition_property", condition_property);

				this.getSection().getReactorController().getHookManager()
				.throwHook("checkAlternativeVisibility", hook_data);
				
				// A hook listener may place a Boolean under "eval". A SurveyObject result, if
				// present, overrides it.
				if(hook_data.get("eval") instanceof Boolean){
					eval = (Boolean)hook_data.get("eval");
				}
				if(survey_object instanceof SurveyObject){
					eval = ((SurveyObject)survey_object).evaluateAndOrExpression(if_property);
				}
				// When no hook set eval and the object is not a SurveyObject, eval stays false and
				// the item is excluded.
				fi.isExcluded = !eval; 
			}
		}
	}}
