/*
 * Builds and runs a survey screen with several labelled text or numeric inputs, described by a
 * list of JSON items that the model supplies. When constructed with a model, initViews inflates
 * the layout, adds the question text and loads the initial answers. It then calls addItems, which
 * turns each visible item into either a category header or an input row bordered as part of a
 * table. Each text or focus change sends all current texts to the model and reruns validateAnswer,
 * which sets the toolbar button to next, skip or an error message. getAnswer collects the texts
 * keyed by each input's tag, and invokeNextButton cycles focus between inputs.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIMultipleTextReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIMultipleNumericInterface;
import com.drabevan.say.ui.interfaces.SayUIMultipleTextInterface;
import com.drabevan.say.ui.interfaces.SayUITextInputInterface;
import com.drabevan.say.ui.items.SayUIToolbar.ToolbarState;
import com.dorvovik.ui.DecimalInputFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMultipleTextViewController extends SayUIViewController{
	
	/**
	 * Supplies items, colours, toolbar texts and validation. Only the model constructor sets it,
	 * and initViews builds nothing while it is null.
	 */
	private SayUIMultipleTextInterface multipleTextModel;
	/**
	 * Holds every rendered input in the order it was added, so index i here matches index i of the
	 * arrays that getInputTexts and validateAnswer pass to the model.
	 */
	protected ArrayList<EditText> textInputs;
	/**
	 * The last input that gained focus. It is not cleared when that input loses focus, so
	 * invokeNextButton and viewWillDisappear may act on an input that no longer has focus.
	 */
	private EditText currentlyFocusedInput;
	
	/**
	 * Constructor with model
	 * @param context
	 * @param multiple_text_model
	 */
	public SayUIMultipleTextViewController(Context context, SayUIMultipleTextInterface multiple_text_model) {
		super(context);
		// Assigned before initViews runs, because initViews returns at once when no model is set.
		this.multipleTextModel = multiple_text_model;
		initViews(context, null);
	}
	
	/**
	 * No model is set here, so initViews returns immediately and no content is built; the same
	 * holds for the two attribute constructors.
	 */
	public SayUIMultipleTextViewController(Context context)
	{
		super(context);
		initViews(context, null);
	}

	public SayUIMultipleTextViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public SayUIMultipleTextViewController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}
	
	@Override
	public SayUIInterface getModel() {
		return this.multipleTextModel;
	}
	
	/**
	 * Order matters here. Initial values are loaded before addItems reads them through
	 * getInitialValue, textInputs must exist before addItems fills it, and validateAnswer runs
	 * last because it reads every input.
	 */
	protected void initViews(Context context, AttributeSet attrs)
	{
		if(multipleTextModel == null)
		{
			return;
		}
			
		// The toolbar view is created here but added to rootView only after the item list, so it
		// comes later in rootView's child order.
		View tb = this.getBottomToolbar(context);
		
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(multipleTextModel.getColorForIdentifier("C5"));
		//get multiple text layout
		LayoutInflater.from(context).inflate(R.layout.say_ui_multiple_text_layout, rootView);	
		
		//set top padding
		int DP_20 = getDpInPx(context, 20);
		
		
		
		//add question text
		LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.multiple_text_layout);
		TextView question_text_view = getQuestionTextView(context, multipleTextModel.getHtmlQuestionText(), multipleTextModel.getColorForIdentifier("C2"));
		question_text_view.setPadding(DP_20, DP_20, DP_20, 0);
		// Index 0 puts the question ahead of whatever the inflated layout already holds. The
		// divider that follows is appended, so it sits before any item rows.
		ll.addView(question_text_view, 0);
		ll.addView(getDivider(context));
		
		//set inputs list
		this.multipleTextModel.setInitialValueFromAnswerPacket();
		this.textInputs = new ArrayList<EditText>();
		
		//check alternatives visibility
		checkAlternativeVisibility(((SayUIMultipleTextReactorModel)this.multipleTextModel).srvController);
		
		// Depends on the textInputs list created just above. The cast on the preceding call
		// requires the model to be a SayUIMultipleTextReactorModel; otherwise a ClassCastException
		// stops construction.
		addItems(context, ll);
		
		//add bottom toolbar
		rootView.addView(tb);	
		
		//set next button
		String alert = multipleTextModel.getToolbarText("NEXT");
		ToolbarState state = ToolbarState.StateNext;
		toolbar.updateNextButton(alert, state);
		// Validating once at the end sets the button from any preloaded answers, replacing the
		// plain next state set just above.
		this.validateAnswer(true);
		
	}
	
	/**
	 * Walks the model's items once. String items become category headers and input items become
	 * rows, grouped into tables whose top, middle, bottom or single-row borders come from
	 * start_of_table and end_of_table. Example: inputs A, B and C followed by a string. A gets the
	 * top shape, B keeps the side strokes, C gets the bottom shape, and a divider follows C.
	 */
	private void addItems(Context context, LinearLayout ll)
	{
		// Starts true so the first input row opens a table. It is set back to true after each
		// category and after each table's last row.
		boolean start_of_table = true;
		boolean end_of_table = false;
		boolean is_numeric = false;
		
		int sdk_version = Build.VERSION.SDK_INT;
		
		if(multipleTextModel instanceof SayUIMultipleNumericInterface)
		{
			is_numeric = true;
		}
		
		List<JSONObject> itemList = multipleTextModel.getItemList();
		
		// Holds the most recent top label. It is never reset, so it keeps applying to later
		// categories until another top-label item replaces it.
		String top_label = "";
		int DP_20;
		
		//Get rows
		for(JSONObject item : itemList)
		{
			// A JSONException, such as a missing type on this item or on the next one, abandons
			// only the current item; the loop goes on with the next item.
			try {
			// Excluded items produce no view and no input.
			if(!item.optBoolean("isExcluded", false))
			{
				//Get categories
				if(item.getString("type").equals("string") )
				{
					
					if(item.optBoolean("is_question_text", false))
					{
						continue;
					}
					else
					{
					
						String item_text = item.optString("itemText");
						
				
						//store the top label shown above the following numeric categories
						if(item.optBoolean("is_top_label", false))
						{
							top_label = item.optString("itemText");
							continue;
						}
						
						//item text is just empty (categories are skipped for multiple text but not for numeric)
						if(item_text.equals("") && !is_numeric)
						{
							continue;
						}
						
						// Only numeric mode gets this far with empty text. An empty category is
						// shown only when a top label is stored, as a header carrying just that
						// label.
						if(item_text.equals("") && top_label.equals(""))
						{
							continue;
						}
						
							View itemView = LayoutInflater.from(context).inflate(R.layout.say_ui_multiple_text_category_item, rootView, false);
							
							TextView tv_cat = (TextView)itemView.findViewById(R.id.text_category);
							setCustomFontForView(context, tv_cat);					
							tv_cat.setTextColor(multipleTextModel.getColorForIdentifier("C2"));						
							tv_cat.setText(item.optString("itemText"));  
							
							TextView tv_label = (TextView)itemView.findViewById(R.id.text_top_label);
							setCustomFontForView(context, tv_label);					
							tv_label.setTextColor(multipleTextModel.getColorForIdentifier("C9"));
							
							if(is_numeric)
							{
								tv_label.setText(top_label);
							}
							else
							{
								tv_label.setText("");
							}
							
							
							ll.addView(itemView);
							// Any input row after a category begins a new table.
							start_of_table = true;
						
			
					}
					
				}// end if category
				
				if(item.getString("type").equals("input") )
				{
					View itemView;
					
					//check if is sum to target
					boolean is_sum_to_target = item.optBoolean("isSumToTarget", false);
					// Sum-to-target inputs get no view and are not added to textInputs, so
					// validation and the answer leave them out.
					if(!is_sum_to_target)
					{
						if(is_numeric)
						{
							itemView = LayoutInflater.from(context).inflate(R.layout.say_ui_multiple_numeric_item, rootView, false);
						}
						else
						{
							itemView = LayoutInflater.from(context).inflate(R.layout.say_ui_multiple_text_item, rootView, false);
						}
						
						DP_20 = getDpInPx(context, 20);
						int DP_1 = getDpInPx(context, 1);
						itemView.setPadding(DP_20, 0, DP_20, 0);
						
						TextView itemText = (TextView)itemView.findViewById(R.id.text_label);
						itemText.setBackgroundColor(multipleTextModel.getColorForIdentifier("C6"));
						itemText.setTextColor((multipleTextModel.getColorForIdentifier("C9")));
						EditText itemInput = (EditText)itemView.findViewById(R.id.text_input);
						
						setCustomFontForView(context, itemText);					
						setCustomFontForView(context, itemInput);
					
						//if it is not start or end of the table, set default input borders
						if(!start_of_table && !end_of_table)
						{
							// At the check above, end_of_table still holds the previous row's
							// value; it is recomputed below. The side strokes mark a middle row
							// and may be replaced by a bottom shape further down.
							if(is_numeric)
							{
								LayerDrawable left_side_stroke = (LayerDrawable)context.getResources().getDrawable(R.drawable.left_side_stroke_shape);	
								GradientDrawable left_shape = (GradientDrawable) left_side_stroke.findDrawableByLayerId(R.id.left_side_stroke_shape_drawable);
								left_shape.mutate(); // only change this instance of the xml, not all others using this resource
								left_shape.setColor(multipleTextModel.getColorForIdentifier("C6"));
								left_shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemText.setBackgroundDrawable(left_side_stroke);
								
								LayerDrawable right_side_stroke = (LayerDrawable)context.getResources().getDrawable(R.drawable.right_side_stroke_shape);	
								GradientDrawable right_shape = (GradientDrawable) right_side_stroke.getDrawable(0);
								right_shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemInput.setBackgroundDrawable(right_side_stroke);
							}
							else
							{
								//set input layer drawable
								LayerDrawable input_side_strokes = (LayerDrawable)context.getResources().getDrawable(R.drawable.side_stroke_shape);	
								GradientDrawable input_shape = (GradientDrawable)input_side_strokes.getDrawable(0);
								input_shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemInput.setBackgroundDrawable(input_side_strokes);
								
								//set input text label layer drawable
								LayerDrawable text_side_strokes = (LayerDrawable)context.getResources().getDrawable(R.drawable.side_stroke_shape);	
								GradientDrawable text_shape = (GradientDrawable) text_side_strokes.findDrawableByLayerId(R.id.side_stroke_shape_drawable);
								text_shape.mutate(); // only change this instance of the xml, not all others using this resource
								text_shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								text_shape.setColor(multipleTextModel.getColorForIdentifier("C6"));
								itemText.setBackgroundDrawable(text_side_strokes);

							}
							
						}
						
						//check if it is the end of the table
						int nextItemIndex = itemList.indexOf(item)+1;
						end_of_table = false;
				
						if(nextItemIndex < itemList.size())
						{
							JSONObject nextItem = itemList.get(nextItemIndex);
							
							if(!nextItem.getString("type").equals("input"))
							{
								end_of_table = true;
							}
						} 
						else if(nextItemIndex == itemList.size())
						{
							end_of_table = true;
						}
						
						
						// Example: a category, then input A, then another category. A is both
						// start and end of its table, so both the label and the input get rounded
						// corners.
						if(start_of_table && end_of_table)
						{
							//case of table with only one line
							
							if(is_numeric)
							{
								LayerDrawable left;
								GradientDrawable right;
								
								// Devices at SDK level 10 or lower use the separate _api10
								// drawables.
								if(sdk_version > 10)
								{
									left= (LayerDrawable)context.getResources().getDrawable(R.drawable.left_rounded_shape);
									right = (GradientDrawable)context.getResources().getDrawable(R.drawable.right_rounded_shape);
								}
								else
								{
									left= (LayerDrawable)context.getResources().getDrawable(R.drawable.left_rounded_shape_api10);
									right = (GradientDrawable)context.getResources().getDrawable(R.drawable.right_rounded_shape_api10);
								}
								
								GradientDrawable shape = (GradientDrawable) left.findDrawableByLayerId(R.id.left_rounded_drawable);
								//Only change this instance of the xml, not all others using this resource
								shape.mutate(); 
								shape.setColor(multipleTextModel.getColorForIdentifier("C6"));
								shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								
								itemText.setBackgroundDrawable(left);
								right.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemInput.setBackgroundDrawable(right);
							}
							else
							{
								//set input text label layer drawable
								LayerDrawable top = (LayerDrawable)context.getResources().getDrawable(R.drawable.top_rounded_shape);
								GradientDrawable shape = (GradientDrawable) top.findDrawableByLayerId(R.id.top_rounded_drawable);
								shape.mutate(); // only change this instance of the xml, not all others using this resource
								shape.setColor(multipleTextModel.getColorForIdentifier("C6"));
								shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemText.setBackgroundDrawable(top);
								
								//set input layer drawable
								GradientDrawable bottom = (GradientDrawable)context.getResources().getDrawable(R.drawable.bottom_rounded_shape);
								bottom.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemInput.setBackgroundDrawable(bottom);
							}
							start_of_table = true;
							
							
						}
						else if(start_of_table || isFirstVisibleItem(itemList, item))
						{
							//first of the table
							if(is_numeric)
							{
								//set input text label layer drawable
								LayerDrawable top_left= (LayerDrawable)context.getResources().getDrawable(R.drawable.top_left_rounded_shape);	
								GradientDrawable left_shape = (GradientDrawable) top_left.findDrawableByLayerId(R.id.top_left_rounded_drawable);
								left_shape.mutate(); // only change this instance of the xml, not all others using this resource
								left_shape.setColor(multipleTextModel.getColorForIdentifier("C6"));
								left_shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemText.setBackgroundDrawable(top_left);
								
								//set input layer drawable
								LayerDrawable top_right = (LayerDrawable)context.getResources().getDrawable(R.drawable.top_right_rounded_shape);	
								GradientDrawable right_shape = (GradientDrawable)top_right.getDrawable(0);
								right_shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemInput.setBackgroundDrawable(top_right);
								
							}
							else
							{
								//set input text label layer drawable
								LayerDrawable top = (LayerDrawable)context.getResources().getDrawable(R.drawable.top_rounded_shape);	
								GradientDrawable shape = (GradientDrawable) top.findDrawableByLayerId(R.id.top_rounded_drawable);
								shape.mutate(); // only change this instance of the xml, not all others using this resource
								shape.setColor(multipleTextModel.getColorForIdentifier("C6"));
								shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemText.setBackgroundDrawable(top);
								
								//set input layer drawable
								LayerDrawable input_side_strokes = (LayerDrawable)context.getResources().getDrawable(R.drawable.vertical_side_stroke_shape);	
								GradientDrawable input_shape = (GradientDrawable)input_side_strokes.getDrawable(0);
								input_shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemInput.setBackgroundDrawable(input_side_strokes);
							}
							
							
							//In any case, it's not the beginning anymore
							start_of_table = false;
						}
						else if(end_of_table || isLastVisibleItem(itemList, item))
						{
							//last of the table
							
							if(is_numeric)
							{
								LayerDrawable bottom_left;
								GradientDrawable bottom_right;
								if(sdk_version > 10)
								{
									bottom_left = (LayerDrawable)context.getResources().getDrawable(R.drawable.bottom_left_rounded_shape);
									bottom_right = (GradientDrawable)context.getResources().getDrawable(R.drawable.bottom_right_rounded_shape);
								}
								else
								{
									bottom_left = (LayerDrawable)context.getResources().getDrawable(R.drawable.bottom_left_rounded_shape_api10);
									bottom_right = (GradientDrawable)context.getResources().getDrawable(R.drawable.bottom_right_rounded_shape_api10);
								}
								
								
								GradientDrawable shape = (GradientDrawable) bottom_left.findDrawableByLayerId(R.id.bottom_left_rounded_drawable);
								//Only change this instance of the xml, not all others using this resource
								shape.mutate(); 
								shape.setColor(multipleTextModel.getColorForIdentifier("C6"));
								shape.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemText.setBackgroundDrawable(bottom_left);
								
								bottom_right.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemInput.setBackgroundDrawable(bottom_right);
							}
							else
							{
								//set input layer drawable
								GradientDrawable bottom = (GradientDrawable)context.getResources().getDrawable(R.drawable.bottom_rounded_shape);						
								// In text mode only the input gets the bottom-rounded shape; the
								// label keeps the plain C6 background set earlier.
								bottom.setStroke(DP_1, multipleTextModel.getColorForIdentifier("C9"));
								itemInput.setBackgroundDrawable(bottom);
							}
						
							// The next input row, if there is one, starts a new table.
							start_of_table = true;
						}
						
						//add to list of inputs
						this.textInputs.add(itemInput);
						//add textWatcher to track changes
						itemInput.addTextChangedListener(new TextWatcher(){
				            // Each edit sends the texts of all inputs, not just this one, to the
				            // model and then revalidates.
				            public void afterTextChanged(Editable s) {
				            		
				            		multipleTextModel.onTextChanged(getInputTexts());
				      		  		validateAnswer(true);
									
						       }
						        public void beforeTextChanged(CharSequence s, int start,
						                int count, int after){
						        }
						     
						       public void onTextChanged(CharSequence s, int start,
						                int before, int count){
						        }
						    }); 
						
						//add on focus listener
						itemInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							
							// Runs both when the input gains focus and when it loses it; only
							// gaining focus updates currentlyFocusedInput.
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								//save focus camp to invoke next button
								if(hasFocus)
								{
									currentlyFocusedInput = (EditText) v;
								}
								
								//set jump inside question toolbar
								toolbar.setCurrentToolbarState(ToolbarState.StateJumpInsideQuestion);
								
								//treat onFocusChange as onTextChanged
								multipleTextModel.onTextChanged(getInputTexts());
					      		// The toolbar was switched to the jump state above; validateAnswer
					      		// now calls updateNextButton with a state of its own.
					      		validateAnswer(true);
								
							}
						});
						
						//set input type
						int input_type = item.optInt("input_type");
						// Items with input_type 5 get a decimal number keyboard. setConstraints
						// below may replace this input type.
						if(input_type == 5)
						{
							itemInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						}
						
						
						
						if(item.optString("itemLabel") != null)
						{
							itemText.setText(item.optString("itemLabel"));
						}
						
						String id1 = item.optString("id");
						if(id1 != null)
						{
							
							// The text is set before setConstraints installs input filters, so the
							// initial value is not cut by the length or decimal filter.
							itemInput.setText(multipleTextModel.getInitialValue(id1));
							// The tag is the key under which getAnswer stores this input's text.
							itemInput.setTag(id1);
							setConstraints(itemInput, id1);
						}
						
						
						ll.addView(itemView);
						// A divider follows each table unless the table ends on the last item of
						// the list.
						if(end_of_table && nextItemIndex != itemList.size()) //divisor
						{
							ll.addView(getDivider(context));
							end_of_table = false;
						}
					}// end not sum to target
					
					
				}// end if input
			}//end is not excluded
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}// for
		
	}
	
	/**
	 * Returns true when no non-excluded item of any type comes before current_item. For example,
	 * an excluded input followed by current gives true, and a category followed by current gives
	 * false. If current_item is not found, the result is true only when every item is excluded.
	 */
	private boolean isFirstVisibleItem(List<JSONObject> itemList, JSONObject current_item)
	{
		boolean is_first_visible = true;
		for(int i = 0; i < itemList.size(); i++)
		{
			JSONObject item = itemList.get(i);
			if(item.equals(current_item))
			{
				break;
			}
			else
			{
				if(!item.optBoolean("isExcluded", false))
				{
					is_first_visible = false;
					break;
				}
			}
		}
		
		return is_first_visible;
	}
	
	
	/**
	 * Returns true when no non-excluded item of any type follows current_item. If current_item is
	 * not in the list, nothing counts as coming after it, so the result is true.
	 */
	private boolean isLastVisibleItem(List<JSONObject> itemList, JSONObject current_item)
	{
		boolean after_current_item = false;
		
		for(int i = 0; i < itemList.size(); i++)
		{
			JSONObject item = itemList.get(i);
			if(item.equals(current_item))
			{
				after_current_item = true;
			}
			else if(after_current_item)
			{
				if(!item.optBoolean("isExcluded", false))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true when the model rejects the inputs and false when they pass, setting the button
	 * to match. A rejected optional question whose fields are all empty still returns true but
	 * shows SKIP with StateSkip. Any other rejection shows the model's validation error in the
	 * jump-inside-question state.
	 */
	public boolean validateAnswer(boolean show_message) {
		
		boolean has_error = false;
		
		
		String alert = multipleTextModel.getToolbarText("NEXT");
		ToolbarState state = ToolbarState.StateNext;
		
		// A rejection becomes a skip only when every field is empty; a single filled field keeps
		// the error message.
		boolean all_fields_are_empty = true;
		
		String[] inputs = new String[this.textInputs.size()];
		for(int i = 0; i < this.textInputs.size(); i++)
		{
			inputs[i] = this.textInputs.get(i).getText().toString();
			if(!inputs[i].equals(""))
				all_fields_are_empty = false;
		}
		
		if (!multipleTextModel.validateAnswer(inputs)) {
			if (multipleTextModel.isOptionalResponse() && all_fields_are_empty) {
				alert = multipleTextModel.getToolbarText("SKIP");
				state = ToolbarState.StateSkip;
				toolbar.updateNextButton(alert, state);	
				has_error = true;
			}
			else {
				alert = multipleTextModel.getValidationErrorString();
				state = ToolbarState.StateJumpInsideQuestion;
				toolbar.updateNextButton(alert, state);
				has_error = true;
			}
		}
		else {
			// An accepted answer shows the model's NEXT text in the next state.
			toolbar.updateNextButton(alert, state);
		}
		
		return has_error;
	}
	
	
	
	/**
	 * Builds a JSONObject that maps each input's tag to its text, then lets the model turn it into
	 * the answer. putOpt ignores a null key or value, so an untagged input is left out; if two
	 * inputs share a tag, the later text wins.
	 */
	@Override
	public Object getAnswer() {
		
		JSONObject answer_texts = new JSONObject();
		
		for(EditText et : this.textInputs)
		{
			try {
				answer_texts.putOpt((String)et.getTag(), et.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return this.multipleTextModel.getAnswer(answer_texts);

	}
	
	/**
	 * Check if some item must be invisible based on the object in the parameter
	 * @param survey_object object of the alternative visibility
	 */
	public void checkAlternativeVisibility(Object survey_object)
	{
		// initViews calls this before addItems reads the item list.
		multipleTextModel.checkAlternativeVisibility(survey_object);
	}
	
	/**
	 * Set constraints in case of the text input needs to be numeric, decimal, etc.
	 * @param inputView input field for sending the constraints
	 */
	public void setConstraints(EditText inputView, String object_id) {
		
		// The model must return a text-input model for every id; a null here would throw on the
		// next call.
		SayUITextInputInterface textInputModel = multipleTextModel.getTextInputModel(object_id);
		
		// The length limit applies only to plain text fields, so numeric and decimal fields get no
		// length filter. setFilters replaces any filters the view already had.
		if(textInputModel.getInputMaxSize() >= 0) {
			
			if(!textInputModel.isDecimalField() && !textInputModel.isNumericField()) {
				
				InputFilter[] FilterArray = new InputFilter[1];		
				FilterArray[0] = new InputFilter.LengthFilter(textInputModel.getInputMaxSize());
				inputView.setFilters(FilterArray);				
			}
		}
		
		// Later setInputType calls override earlier ones, so a phone or decimal setting wins over
		// numbers-only.
		if(textInputModel.acceptNumbersOnly()) {
				
				inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		
		if(textInputModel.isPasswordField()) {
			
			inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		if(textInputModel.isPhoneNumber()) {
			
			inputView.setInputType(InputType.TYPE_CLASS_PHONE);	
		}
		
		if(textInputModel.isDecimalField()) {
			
			int decimal_places_allowed = textInputModel.getDecimalPlacesAllowed();
			
			// With more than zero places, the DecimalInputFilter replaces the filter set. With
			// zero or fewer, only the signed number keyboard is set.
			if(decimal_places_allowed > 0) {
				InputFilter[] FilterArray = new InputFilter[1];	
				FilterArray[0] = new DecimalInputFilter(decimal_places_allowed);
				inputView.setFilters(FilterArray);				
				inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
			else {
				inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
		}
	}
	
	/**
	 * Returns a snapshot of all input texts in textInputs order, or an empty array when there are
	 * no inputs.
	 */
	private String[] getInputTexts()
	{
		String[] inputs = new String[this.textInputs.size()];
		for(int i = 0; i < this.textInputs.size(); i++)
		{
			inputs[i] = this.textInputs.get(i).getText().toString();
		}
			
		return inputs;
	}
	
	/**
	 * In the jump-inside-question state, moves focus to the input after the focused one, wrapping
	 * to the first; in any other state it defers to the superclass. Example: with three inputs and
	 * the third focused, index 3 is not below 3, so input 0 gets focus.
	 */
	public void invokeNextButton()
	{
		if(this.toolbar.getCurrentToolbarState() == ToolbarState.StateJumpInsideQuestion)
		{
			//go to next edit text
			//check if current input is not the last one
			if(currentlyFocusedInput != null)
			{
				// indexOf gives -1 for an input that is not in the list, which sends focus to
				// input 0.
				int current_input_index = this.textInputs.indexOf(currentlyFocusedInput);
				if(current_input_index + 1 >= this.textInputs.size())
				{
					textInputs.get(0).requestFocus();
				}
				else
				{
					textInputs.get(current_input_index + 1).requestFocus();
				}
			}
		}
		else
		{
			super.invokeNextButton();
		}
	}
	
	/**
	 * Creates a padded, empty TextView whose background is the custom_divider drawable, tinted
	 * with C6 by multiplying its colours.
	 */
	private View getDivider(Context context)
	{
		TextView divider = new TextView(context);
		int DP_10 = getDpInPx(context, 10);
		divider.setPadding(0, DP_10, 0, DP_10);
		
		Drawable divider_drawable = context.getResources().getDrawable(R.drawable.custom_divider);
		divider_drawable.setColorFilter(multipleTextModel.getColorForIdentifier("C6"), PorterDuff.Mode.MULTIPLY);
		divider.setBackgroundDrawable(divider_drawable);
		
		return divider;
	}
	
	
	/**
	 * Called when current view is disappearing
	 */
	@Override
	public void viewWillDisappear()
	{
		super.viewWillDisappear();
		
		//hide keyboard when view disappears
		if(currentlyFocusedInput != null)
		{
			// Clearing focus also fires the focus listener, which sets the jump state and
			// revalidates. The keyboard is then hidden through the application's input method
			// service.
			currentlyFocusedInput.clearFocus();
			InputMethodManager imm = (InputMethodManager)multipleTextModel.getCurrentApplication().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentlyFocusedInput.getWindowToken(), 0); 
		}
	}
	
	/**
	 * Called when current view appeared
	 */
	@Override
	public void viewDidAppear()
	{
		super.viewDidAppear();
	}

}
