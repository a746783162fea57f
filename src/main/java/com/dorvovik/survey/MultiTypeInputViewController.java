/*
 * Builds a scrollable form screen from the current Form's items: label, numeric and boolean items
 * become rows in a table, and button items become equal-width buttons in a bar pinned to the
 * bottom. Saved answers enter through setInitialValueFromAnswerPacket or setInitialValue into
 * initial_data_map, which is read while rows are built, so they must be set before
 * createContentView runs. A button press stores an action value in action_answer and calls
 * resolveAndInvokeTarget. That method runs validateAnswer on the required numeric rows and either
 * invokes the next command or shows a styled toast. getAnswerPacket reads the widgets in tableRows
 * back into one nested answer packet.
 */
package com.dorvovik.survey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.DecimalInputFilter;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiTypeInputViewController extends Re4ctorViewController implements InputViewController {

	private FormItem[] items = null;
	private LinearLayout bottomButtonLayout = null;
	private RelativeLayout mainLayout=null;

	private Button otherButton=null;
	private Button barcodeButton=null;

	private TableLayout tableLayout = null;
	/**
	 * Holds only numeric and boolean rows, never label rows, so only these are validated and
	 * answered. In every row, child 0 is the text view and child 1 is the input (an EditText, or a
	 * LinearLayout wrapping a CheckBox); validateAnswer and getAnswerPacket rely on that layout.
	 */
	protected ArrayList<TableRow> tableRows = null;

	/**
	 * Maps an action index string ("0", "1", ...) to its raw label text, filled by
	 * createActionMenu and compiled only when shown.
	 */
	HashMap<String,String> action_labels=null;

	/**
	 * Keyed by the full object id, including the section prefix, because rows look values up by
	 * item.getObjectId().
	 */
	HashMap<String,String> initial_data_map=null;

	private ArrayList<String> actions = null;
	/**
	 * Holds "button" after the plain button, a 1-based index string after a multibutton choice, or
	 * null if no action was taken. It is sent as the "action" answer, with "" in place of null.
	 */
	private String action_answer=null;

	private Context currentactivitycontext;
	/**
	 * Set only by makeToastTextReplaceVariables and reset to null at the start of each
	 * validateAnswer run, so it always describes the latest failure.
	 */
	private String toastText=null;

	/**
	 * Must run before createContentView, because row and button creation add to these collections.
	 */
	public void initController(){
		super.initController();

		tableRows = new ArrayList<TableRow>();
		actions = new ArrayList<String>();

		action_labels = new HashMap<String,String>();
		initial_data_map = new HashMap<String,String>();
	}

	/**
	 * The ids 1, 2 and 3 give the RelativeLayout rules something to reference. bottomButtonLayout
	 * is created before createItems because createButtonView adds buttons straight into it.
	 */
	public View createContentView(){
		ScrollView srv = new ScrollView(getContext());
		srv.setId(2);

		tableLayout=new TableLayout(getContext());
		tableLayout.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tableLayout.setStretchAllColumns(true);
		tableLayout.setShrinkAllColumns(true);
		tableLayout.setScrollContainer(true);
		tableLayout.setVerticalScrollBarEnabled(true);

		bottomButtonLayout = new LinearLayout(getContext());
		bottomButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomButtonLayout.setId(3);

		mainLayout = new RelativeLayout(getContext());
		mainLayout.setBackgroundColor(getSection().getStyleColor("bkg-clr", getStyleClass(), Color.argb(80, 244, 244, 244)));
		mainLayout.setId(1);

		createItems();
		srv.addView(tableLayout);

		RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Keeps the scroll view above the button bar, so the last table rows are never drawn
		// underneath the buttons.
		slp.addRule(RelativeLayout.ABOVE, bottomButtonLayout.getId());
		// For this parent-alignment rule the second argument only has to be non-zero to switch the
		// rule on; mainLayout's id 1 satisfies that.
		slp.addRule(RelativeLayout.ALIGN_PARENT_TOP, mainLayout.getId());
		mainLayout.addView(srv,slp);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mainLayout.getId());
		mainLayout.addView(bottomButtonLayout,lp);
		return mainLayout;
	}

	public Form getForm(){
		// Throws ClassCastException if the controller's content object is not a Form.
		return (Form) contentObject;
	}

	/**
	 * Each item is resolved through the section. Items that are missing, are not StringItems, or
	 * lack a "type" property are skipped silently, and unknown type values add nothing. Type names
	 * match case-insensitively, and button types add to the bottom bar instead of the table.
	 */
	public void createItems(){
		items = new FormItem[getForm().formItems.length];
		items = getForm().formItems;
		TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		for(FormItem item : items){
			ContentObject cobj = getSection().getObject(item.getItemObjectId());
			if(cobj != null){
				if(cobj instanceof StringItem){
					if(cobj.hasProperty("type")){
						if(cobj.getProperty("type").equalsIgnoreCase("label")){
							tableLayout.addView(createLabelViews((StringItem)cobj),tlp);
						}
						if(cobj.getProperty("type").equalsIgnoreCase("numeric")){
							tableLayout.addView(createNumericInputViews((StringItem)cobj),tlp);
						}
						if(cobj.getProperty("type").equalsIgnoreCase("boolean")){
							tableLayout.addView(createBooleanInputViews((StringItem)cobj),tlp);
						}
						if(cobj.getProperty("type").equalsIgnoreCase("multibutton") || cobj.getProperty("type").equalsIgnoreCase("button")){
							createButtonView((StringItem)cobj);
						}
					}
				}
			}
		}
	}

	/**
	 * Spans both columns so the label lines up across the label-plus-input layout of the input
	 * rows. The row is not put in tableRows, so it is never validated or answered.
	 */
	public TableRow createLabelViews(StringItem item){
		TableRow tr = new TableRow(getContext());
		ReactorTextView tview = new ReactorTextView(getContext());
		tview.setText(getCompiledText(item.itemText));

		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.span=2;
		tview.setLayoutParams(params);

		// Font and colour come from the section's "txt-font" and "txt-clr" styles, with black as
		// the colour fallback.
		TextProperties textProperties = reactorSection.getStyleFont("txt-font", getStyleClass(), new TextProperties());
		textProperties.setTextColor(getSection().getStyleColor("txt-clr", getStyleClass(), Color.BLACK));
		textProperties.setOnTextView(tview);

		tr.addView(tview,params);
		tr.setPadding(10, 20, 10, 20);
		tr.setTag(item.getObjectId());
		return tr;
	}

	/**
	 * The text takes weight 0.75 and the EditText takes weight 0.25 of the row. The default value
	 * is normalised to the field's number form before display, and an initial value, when present,
	 * replaces it.
	 */
	public TableRow createNumericInputViews(StringItem item){
		TableRow tr = new TableRow(getContext());
		ReactorTextView tview = new ReactorTextView(getContext());
		tview.setText(getCompiledText(item.itemText));

		TextProperties textProperties = reactorSection.getStyleFont("txt-font", getStyleClass(), new TextProperties());
		textProperties.setTextColor(getSection().getStyleColor("txt-clr", getStyleClass(), Color.BLACK));
		textProperties.setOnTextView(tview);
		tview.setGravity(Gravity.CENTER_VERTICAL);

		EditText edit_text = new EditText(getContext());

		// A non-numeric default makes the Double.parseDouble calls below throw
		// NumberFormatException while the view is being built.
		String default_value = getCompiledText(item.getPropertyString("default", "")).toString();

		if(item.getPropertyString("input_type", "").equalsIgnoreCase("decimal")){
			// When this property is not blank it must be an integer string, or Integer.parseInt
			// throws.
			String decimal_places = item.getPropertyString("decimal_places_allowed", "");
			if(!decimal_places.trim().equals("")){
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new DecimalInputFilter(Integer.parseInt(decimal_places));
				edit_text.setFilters(FilterArray);
			}
			edit_text.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if(!default_value.equals(""))
			default_value=String.valueOf(Double.parseDouble(default_value));
		}
		else{
			edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
			if(!default_value.equals(""))
			default_value=String.valueOf((int)Double.parseDouble(default_value));
		}

		// A saved answer takes priority over the default; for example, an initial "12" is shown
		// even when the default is "0".
		if(getInitialValue(item.getObjectId())!=null){
			edit_text.setText(getInitialValue(item.getObjectId()));
		}
		else{
			edit_text.setText(default_value);
		}

		final String final_default_value = default_value;

		// Clear the default value on touch and restore it when the field is left empty
		edit_text.setOnTouchListener(new View.OnTouchListener(){
			// Clears the field only when the text exactly equals the normalised default, so a
			// default of "5.0" is cleared but a typed "5" is not. Returning false lets the
			// EditText still handle the touch for focus and cursor placement.
			public boolean onTouch(final View v, final MotionEvent event) {
				final EditText et = (EditText)v;
				if(et.getText().toString().equals(final_default_value)){
					et.setText("");
				}
				return false;
			}
		});

		edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				final EditText et = (EditText)v;
				// Restoring the default on focus loss means a required field with a non-empty
				// default is submitted with that default rather than blank.
				if(!hasFocus){
					if(et.getText().toString().equals("")){
						et.setText(final_default_value);
					}
				}			
			}
		});

		edit_text.setGravity(Gravity.CENTER_VERTICAL);

		tr.addView(tview,new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.75f));
		tr.addView(edit_text, new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.25f));
		tr.setPadding(10, 10, 10, 10);
		tr.setTag(item.getObjectId());
		tableRows.add(tr);
		return tr;
	}

	/**
	 * The CheckBox is wrapped in a centred LinearLayout, and getAnswerPacket looks for that
	 * wrapper to find it. The box starts checked only when the initial value is exactly "1"; any
	 * other value, or none, leaves it unchecked.
	 */
	public TableRow createBooleanInputViews(StringItem item){
		TableRow tr = new TableRow(getContext());
		ReactorTextView tview = new ReactorTextView(getContext());
		tview.setText(getCompiledText(item.itemText));
		tview.setGravity(Gravity.CENTER_VERTICAL);
		TextProperties textProperties = reactorSection.getStyleFont("txt-font", getStyleClass(), new TextProperties());
		textProperties.setTextColor(getSection().getStyleColor("txt-clr", getStyleClass(), Color.BLACK));
		textProperties.setOnTextView(tview);

		CheckBox checkBox = new CheckBox(getContext());

		if(getInitialValue(item.getObjectId())!=null){
			checkBox.setChecked(getInitialValue(item.getObjectId()).equals("1"));
		}

		LinearLayout ll = new LinearLayout(getContext());
		ll.setGravity(Gravity.CENTER);
		ll.addView(checkBox);

		TableRow.LayoutParams params =  new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.25f);
		tr.addView(tview,new TableRow.LayoutParams(0,LayoutParams.MATCH_PARENT,0.75f));
		tr.addView(ll,params);
		tr.setPadding(10, 10, 10, 10);
		tr.setTag(item.getObjectId());
		tableRows.add(tr);
		return tr;
	}

	public void createButtonView(StringItem item){
		// A width of 0 with weight 1 makes every bottom button share the bar's width equally.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		p.weight=1;
		p.width=0;
		if(item.getProperty("type").equalsIgnoreCase("multibutton")){
			otherButton= new ReactorButton(getContext());

			otherButton.setText(getCompiledText(item.itemText));
			otherButton.setTextColor(getSection().getStyleColor("cmd-txt-clr", getStyleClass(), Color.BLACK));

			otherButton.setLayoutParams(p);	
			bottomButtonLayout.addView(otherButton);

			createActionMenu(item);
			// Two or more actions open a chooser dialog. Exactly one relabels the button and
			// records "1". None just advances, leaving action_answer as it was.
			if(!actions.isEmpty() && actions.size()>1){
				otherButton.setOnClickListener(new View.OnClickListener() {						
					public void onClick(View v)
					{
						// The dialog is built on the clicked view's root context, which belongs to
						// the window that hosts the button.
						currentactivitycontext=v.getRootView().getContext();
						AlertDialog.Builder  builder  = new AlertDialog.Builder(currentactivitycontext);
						List<String> listItems =new ArrayList<String>();

						for(String action:actions){
							if(action_labels.get(action)!=null){
								listItems.add(getCompiledText(action_labels.get(action)).toString());
							}
						}

						// Dialog entries follow the order of the actions list, which is the order
						// createActionMenu found them.
						final CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);

						builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {   
							public void onClick(DialogInterface dialog, int which){
								// which is 0-based, so adding 1 makes the first entry "1", the
								// same value the single-action branch records.
								action_answer = String.valueOf(which+1);
								resolveAndInvokeTarget(null);
							}
						});

						// Cancel takes its text from the "cmd-close-txt" style, defaulting to
						// "Cancel". It only closes the dialog, so nothing is recorded and nothing
						// navigates.
						builder.setNegativeButton(reactorSection.getStyleString("cmd-close-txt", getStyleClass(), "Cancel"),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						AlertDialog alertdialog = builder.create();
						alertdialog.show();	    
					}}
						);
			} 
			else if(!actions.isEmpty()){
				// With one action, its label is stored under key "0" by createActionMenu.
				otherButton.setText(getCompiledText(action_labels.get("0")));
				otherButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						action_answer = String.valueOf(1);
						resolveAndInvokeTarget(null);
					}
				});
			}
			else{
				otherButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With no actions, action_answer keeps any earlier value, so it is still
						// null (sent as "") if nothing was chosen before.
						resolveAndInvokeTarget(null);
					}
				});
			}
		}
		else if(item.getProperty("type").equalsIgnoreCase("button")){
			barcodeButton= new ReactorButton(getContext());

			barcodeButton.setText(getCompiledText(item.itemText));
			barcodeButton.setTextColor(getSection().getStyleColor("cmd-txt-clr", getStyleClass(), Color.BLACK));
			barcodeButton.setLayoutParams(p);
			barcodeButton.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					action_answer="button";
					resolveAndInvokeTarget(null);
				}
			});
			bottomButtonLayout.addView(barcodeButton);
		}
	}

	// Collects consecutive "id_action_N" properties and their "label_action_N" labels
	public void createActionMenu(StringItem item){
		// Makes a single pass, and the counter advances only on a match, so the result depends on
		// the order getPropertyNames returns. For example, names id_action_0, id_action_1,
		// id_action_3 yield "0" and "1": id_action_3 is skipped because "id_action_2" is expected
		// next. A label_action_N that is absent gives the label "".
		String[] props = item.getPropertyNames();
		int action_number = 0;
		for(String prop : props){
			if(prop.contains("_action_") && prop.equalsIgnoreCase("id_action_"+action_number)){
				actions.add(String.valueOf(action_number));
				action_labels.put(String.valueOf(action_number), item.getPropertyString("label_action_"+action_number, ""));
				action_number++;
			}
		}
	}

	/**
	 * A null target means the form's "next_cmd" command target. On failure the toast appears at
	 * the top, shifted down by the bottom bar's top position.
	 */
	public void resolveAndInvokeTarget(String target){
		if(validateAnswer()){
			if(target==null){
				super.invokeTarget(getForm().getCommandTarget("next_cmd"));
			}
			else{
				super.invokeTarget(target);
			}
		}
		else if(toastText!=null){
			Toast t = Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,bottomButtonLayout.getTop());
			t.show();
		}
	}

	/**
	 * Checks only rows whose input is an EditText and whose item sets optional_response to false;
	 * items without that property count as optional. The integer and decimal branches each test
	 * the min/max bounds that are present and return false at the first failing row. An input_type
	 * other than these two is not checked.
	 */
	public boolean validateAnswer(){
		boolean result = true;
		toastText=null;
		for(TableRow row:tableRows){
			if(row.getChildAt(1) instanceof EditText){
				ContentObject cobj = getSection().getObject(row.getTag().toString());
				if(cobj!=null){
					if(cobj instanceof StringItem){
						if(cobj.getProperty("type").equalsIgnoreCase("numeric")){
							String min = cobj.getPropertyString("min", "").trim();
							String max = cobj.getPropertyString("max", "").trim();
							if(!cobj.getBooleanProperty("optional_response", true)){
								EditText et = (EditText) row.getChildAt(1);
								ReactorTextView tv = (ReactorTextView) row.getChildAt(0);
								String ans=et.getText().toString();
								// Integer checks compare truncated values. For example, min "1.5"
								// and answer "1.2" both become 1, so the answer passes. The answer
								// is parsed directly, so a non-numeric answer or bound throws
								// NumberFormatException out of this method.
								if(cobj.getProperty("input_type").equalsIgnoreCase("integer")){
									if(!min.equals("") && !max.equals("")){
										// For example, with min "1" and max "10", an answer of "0"
										// or "" fails with the invalidnum-txt message.
										if(ans.trim().equals("") || (int)Double.parseDouble(ans)<(int)Double.parseDouble(min) || (int)Double.parseDouble(ans)>(int)Double.parseDouble(max)){
											makeToastTextReplaceVariables("multitype-numinput-invalidnum-txt",tv.getText().toString(),min,max);
											return false;
										}
									}
									else if(!min.equals("")){
										if(ans.trim().equals("") || (int)Double.parseDouble(ans)<(int)Double.parseDouble(min)){
											makeToastTextReplaceVariables("multitype-numinput-invalidnum-min-txt",tv.getText().toString(),min,max);
											return false;
										}
									}
									else if(!max.equals("")){
										if(ans.trim().equals("") || (int)Double.parseDouble(ans)>(int)Double.parseDouble(max)){
											makeToastTextReplaceVariables("multitype-numinput-invalidnum-max-txt",tv.getText().toString(),max,max);
											return false;
										}
									}
									else if(min.equals("") && max.equals("")){
										if(ans.trim().equals("")){
											makeToastTextReplaceVariables("multitype-numinput-invalid-txt",tv.getText().toString(),min,max);
											return false;
										}
									}
								}
								else if(cobj.getProperty("input_type").equalsIgnoreCase("decimal")){
									if(!min.equals("") && !max.equals("")){
										// isParsableDouble is checked before parsing, so
										// non-numeric text fails validation instead of throwing.
										// For example, with min "0.5" and max "2", the answer
										// "2.25" fails because it is greater than 2.
										if(ans.trim().equals("") || !isParsableDouble(ans) || Double.parseDouble(ans)<Double.parseDouble(min) || Double.parseDouble(ans)>Double.parseDouble(max)){
											makeToastTextReplaceVariables("multitype-numinput-invalidnum-txt",tv.getText().toString(),min,max);
											return false;
										}
									}
									else if(!min.equals("")){
										if(ans.trim().equals("") || !isParsableDouble(ans) || Double.parseDouble(ans)<Double.parseDouble(min)){
											makeToastTextReplaceVariables("multitype-numinput-invalidnum-min-txt",tv.getText().toString(),min,max);
											return false;
										}
									}
									else if(!max.equals("")){
										if(ans.trim().equals("") || !isParsableDouble(ans) || Double.parseDouble(ans)>Double.parseDouble(max)){
											makeToastTextReplaceVariables("multitype-numinput-invalidnum-max-txt",tv.getText().toString(),min,max);
											return false;
										}
									}
									else if(min.equals("") && max.equals("")){
										if(ans.trim().equals("")){
											makeToastTextReplaceVariables("multitype-numinput-invalid-txt",tv.getText().toString(),min,max);
											return false;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Looks up the message template by style key, defaulting to "". For example, "$item_text must
	 * be between $min and $max" with "Age", "18" and "99" gives "Age must be between 18 and 99".
	 * Null arguments leave their placeholders untouched.
	 */
	public void makeToastTextReplaceVariables(String toast_text, String item_text, String min, String max){
		toastText=reactorSection.getStyleString(toast_text, getStyleClass(), "");
		if(item_text!=null){
			toastText = toastText.replace("$item_text", item_text);
		}
		if(min!=null){
			toastText = toastText.replace("$min",min);
		}
		if(max!=null){
			toastText = toastText.replace("$max",max);
		}
	}

	/**
	 * Returns true for anything Double.parseDouble accepts, including input with surrounding
	 * whitespace, and false only on NumberFormatException.
	 */
	private boolean isParsableDouble(String s){
		try{
			Double.parseDouble(s);
			return true;
		}
		catch(NumberFormatException e){
			return false;
		}
	}

	public void viewWillAppear(){
		// The shared "next_cmd" button is hidden because this screen advances through its own
		// bottom buttons.
		getCommandButton("next_cmd").setVisibility(View.GONE);

		super.viewWillAppear();
	}

	public void viewDidAppear() {

	}

	public void viewWillDisappear() {
		// Clearing focus fires the numeric fields' focus-loss listener, which restores defaults in
		// empty fields before the soft keyboard is hidden.
		contentView.clearFocus();
		InputMethodManager mgr = (InputMethodManager) Re4ctorApplication.currentApp.
				getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
	}

	public void setInitialValue(String id, String text) {
		initial_data_map.put(id, text);		
	}

	/**
	 * Returns null both when the id is absent and when null was stored for it.
	 */
	public String getInitialValue(String id) {
		if(!initial_data_map.isEmpty() && initial_data_map.containsKey(id)){		
			return initial_data_map.get(id);
		}
		else
			return null;
	}

	/**
	 * Answer ids have no section prefix, so "sec.q1" is looked up as "q1" but stored under
	 * "sec.q1" to match the row tags. An id without a dot is used whole, because indexOf returns
	 * -1 and adding 1 gives 0. A null packet is ignored.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
		if(ap!=null){
			for(FormItem fi : getForm().formItems){
				ContentObject cobj = getSection().getObject(fi.getItemObjectId());
				if(cobj instanceof StringItem){
					String id = cobj.getObjectId().substring(cobj.getObjectId().indexOf(".")+1).trim();
					if(ap.getAnswerPacketWithObjectId(id)!=null)
						setInitialValue(cobj.getObjectId(), ap.getAnswerPacketWithObjectId(id).inputAnswer);
				}
			}
		}
	}

	/**
	 * The buttons go through the no-argument validateAnswer; this overload returns true without
	 * checking anything.
	 */
	public boolean validateAnswer(boolean show_message) {
		return true;
	}

	@Override
	public AnswerPacket getAnswerPacket() {
		ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();

		for(TableRow row : tableRows){
			if(row.getChildAt(1) instanceof EditText ){
				EditText et = (EditText) row.getChildAt(1);
				packets.add(new AnswerPacket(reactorSection.getId(), row.getTag().toString(), et.getText().toString()));
			}
			// An EditText is not a LinearLayout, so a row matches at most one of these two checks.
			if(row.getChildAt(1) instanceof LinearLayout){
				LinearLayout ll = (LinearLayout) row.getChildAt(1);
				for(int i=0; i<ll.getChildCount();i++){
					if(ll.getChildAt(i) instanceof CheckBox){
						CheckBox cb = (CheckBox) ll.getChildAt(i);
						packets.add(new AnswerPacket(reactorSection.getId(),row.getTag().toString(),cb.isChecked()?"1":"0"));
					}
				}
			}
		}

		packets.add(new AnswerPacket(reactorSection.getId(), "action", action_answer!=null ? action_answer : ""));
		packets.add(new AnswerPacket(reactorSection.getId(), "type", "multitype"));

		// Strip the section prefix from each answer id
		for(AnswerPacket ap : packets){
			// For example, "sec.q1" becomes "q1", while "action" and "type", which have no dot,
			// stay unchanged.
			ap.answerId = ap.answerId.substring(ap.answerId.indexOf(".")+1).trim();
		}

		return new AnswerPacket(reactorSection.getId(),getForm().getObjectId(),packets.toArray(new AnswerPacket[packets.size()]));
	}
}
