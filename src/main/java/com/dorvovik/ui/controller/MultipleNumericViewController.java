/*
 * Lays out numeric form rows through the multiple-text controller. For each form item whose
 * TextInput has isSumToTarget set, it adds a read-only total row below the table. createRootView
 * hands bottom_views to the superclass layout. createTableItems then adds the total row into it
 * and gives every row listeners that call calculateSum on each edit or focus change, so it relies
 * on createRootView having run first. getAnswerPacket appends the total as an extra answer. In
 * sum-to-target mode, validateAnswer compares the shown total with the form's total property in
 * place of the superclass checks.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

public class MultipleNumericViewController extends MultipleTextViewController
{
	/**
	 * Form property that holds the target total, compiled before parsing.
	 */
	private static final String XML_ATTRIBUTE_TOTAL = "total";
	
	/**
	 * Does nothing here; row focus changes are handled by listeners added in createTableItems.
	 */
	public void itemGotFocus(View item_view)
	{
		
		
	} 
	
	private LinearLayout bottom_views = null;
	/**
	 * Set once any form item has isSumToTarget; while false, calculateSum does nothing and
	 * validation falls through to the superclass.
	 */
	private boolean is_sum_to_target = false;
	private EditText et_total = null;
	/**
	 * With several flagged items, this and et_total end up pointing at the last one's row.
	 */
	private TextInput total_ti = null;
	
	/**
	 * Reads column 1 of each row as an EditText, skips empty text, adds the values that parse,
	 * then writes the result. For example, rows "2", "3.7" and "" give 5.7, shown as "5.7" in
	 * decimal mode or truncated to "5" otherwise.
	 */
	public void calculateSum()
	{
		float total_value = 0f;
		if (is_sum_to_target)
		{
			for (TableRow row : this.tableRows)
			{	
				EditText et = (EditText) row.getChildAt(1);
				if (!et.getText().toString().equalsIgnoreCase(""))
				{
					// Any row text that is not a plain number, such as a lone "-" while typing a
					// sign, is skipped until it becomes a number.
					try
					{
						total_value += Float.parseFloat((et.getText().toString()));
					}
					catch (NumberFormatException ex)
					{
					}
				}
			}
			if (et_total != null)
			{
				if (input_type == INPUT_TYPE_DECIMAL)
				{
					et_total.setText(Float.toString(total_value), TextView.BufferType.EDITABLE);
				}
				else {
					et_total.setText(Integer.toString((int)total_value), TextView.BufferType.EDITABLE);
				}
			}
		}
	}
	
	public View createRootView()
	{
		bottom_views = new LinearLayout(getContext());
		LinearLayout.LayoutParams lay_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT); 
		lay_param.gravity = Gravity.FILL;
		bottom_views.setOrientation(LinearLayout.VERTICAL);
		
		// The superclass places bottom_views in its layout; createTableItems adds the total row
		// into it afterwards.
		View super_view = super.createRootView(bottom_views);
		return super_view; 
	}
	
	public void viewWillAppear() 
	{
		super.viewWillAppear();
	}

	public void viewDidAppear()
	{
		super.viewDidAppear();
	}
	
	public void viewWillDisappear() 
	{
		// Focus is cleared and the keyboard hidden before the superclass's disappear handling
		// runs.
		contentView.clearFocus();
		InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		super.viewWillDisappear();
	}
	
	
	public void createTableItems() 
	{
		super.createTableItems();
		Form f  = (Form)getObject();
		for (FormItem fi: f.formItems) 
		{
			ContentObject co = getSection().getObject(fi.getItemObjectId());
			if (co instanceof TextInput) 
			{
				TextInput ti = (TextInput)co;
				if (ti.getBooleanProperty("isSumToTarget", false)) 
				{
					is_sum_to_target = true; 
					total_ti = ti;
		 			TextProperties txt_font = getSection().getStyleFont("txt-font", getItemStyleClass(co));
		 			txt_font.setTextColor(getSection().getStyleColor("txt-clr", getItemStyleClass(co), 0xff000000));
					TableLayout tl = new TableLayout(getContext());
					TableRow tr = new TableRow(getContext());
					EditText et = new EditText(getContext());
					ReactorTextView tv = new ReactorTextView(getContext());
					// The total field gets the same input type and filters as its TextInput.
					TextInputController.setConstraints(et, ti);
					tl.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
					tl.setStretchAllColumns(true);
					tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
					tv.setTextProperties(txt_font);
					tv.setText(fi.itemLabel);
					tv.setGravity(Gravity.CENTER);
					tv.setTypeface(null, Typeface.BOLD);
					
					
	
					// An empty initialText starts the total at "0.0" or "0" by mode; other initial
					// text is shown as given until the first recalculation.
					if ("".equals(ti.initialText))
					{	
						if (input_type == INPUT_TYPE_DECIMAL)
						{
							et.setText("0.0");
						}
						else 
						{
							et.setText("0");
						}
					}
					else 
					{
						et.setText(ti.initialText);
					}
					// Disabled, with no key listener and not focusable, so only calculateSum
					// changes this text.
					et.setEnabled(false);
					et.setKeyListener(null);
					et.setFocusable(false);
					et.clearFocus();
					et.setGravity(Gravity.CENTER);
					et.setBackgroundColor(Color.TRANSPARENT);
					et.setTextColor(txt_font.textColor);
					et.setTypeface(txt_font.getFontFace());
					et.setTextSize(txt_font.getPointSize());
					et.setTypeface(null, Typeface.BOLD);
					et_total = et;
					
					tr.addView(tv);
					tr.addView(et);
					tl.addView(tr);
					bottom_views.addView(tl);
				}
			}
		}
		
		// afterTextChanged sums only in sum-to-target mode, and the focus listener's call to
		// calculateSum checks the same flag itself.
		for (TableRow row: this.tableRows) {
	 		EditText et = (EditText) row.getChildAt(1);
	 		et.addTextChangedListener(new TextWatcher() 
	 		{
			    public void afterTextChanged(Editable s) 
			    {
			    	if (is_sum_to_target) 
			    	{
			    		calculateSum();
			    	}
			    	
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			     
			    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        });
	 		
	 		et.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
				public void onFocusChange(View v, boolean hasFocus) 
				{
					 calculateSum();
				}
	        }); 
		}
	}
	

	
	/**
	 * Copies the superclass's sub-packets into an array one slot longer and puts the total's text
	 * answer in the last slot.
	 */
	public AnswerPacket getAnswerPacket(String section_id) 
	{
		AnswerPacket sap = (AnswerPacket) super.getAnswerPacket(section_id);
		if ( total_ti != null && et_total != null)
		{
			AnswerPacket[] ap_result = new AnswerPacket[(sap.ansPackets.length + 1)];
			// The last index falls outside the copied range here and is filled after the loop.
			for (int i = 0; i < ap_result.length; i++)
			{
				if (i < sap.ansPackets.length)
				{
				  ap_result[i] = (AnswerPacket) sap.ansPackets[i];
				}
			}

			// An id such as "sec1.total" becomes "total"; an id with no dot gives indexOf -1, so
			// the whole id is kept.
			ap_result[sap.ansPackets.length] = total_ti.getTextAnswer(section_id, et_total.getText().toString().trim());
			// keep only the part of the answer id after the first dot
			ap_result[sap.ansPackets.length].answerId = ap_result[sap.ansPackets.length].answerId.substring(ap_result[sap.ansPackets.length].answerId.indexOf(".") + 1).trim();
			sap.ansPackets = ap_result;
		}
		
		return (sap);
	}
	
	protected void setValuesFromAnswerPacket(AnswerPacket ap) 
	{
		super.setValuesFromAnswerPacket(ap);
	}
	
	/**
	 * Builds a packet for the given section and object with the fixed value "multiple_numeric".
	 */
	public AnswerPacket addMultipleAnswerPacket(String section_id, String object_id)
	{
		return new AnswerPacket(section_id, object_id, "multiple_numeric" );
	}
	
	/**
	 * In sum-to-target mode the superclass's per-row checks are skipped; only the shown total is
	 * compared with the form's total property.
	 */
	public boolean validateAnswer(boolean show_message)
	{
		Form f = (Form) getObject();
		if (!is_sum_to_target) 
		{
			 return super.validateAnswer(show_message);
		}
		String resolved_total = getCompiledText(f.getProperty(XML_ATTRIBUTE_TOTAL)).toString();
		float total = 0f;
		int total_truncated = 0;
		try
		{
			if (input_type == INPUT_TYPE_DECIMAL) 
			{
				total = Float.parseFloat(resolved_total);
				
				// The float sum may be off by a rounding step per row, e.g. 1.1 + 2.2 + 3.3 gives
				// 6.6000004, so it matches the total within that.
				if (et_total != null && Math.abs(Float.parseFloat(et_total.getText().toString()) - total) <= Math.ulp(total) * tableRows.size()) 
				{
					return true;
				}
			}
			else {
				// Integer mode needs exact equality: a target of "10" with rows 4 and 6 passes,
				// while a target of "10.5" throws and so passes below.
				total_truncated = Integer.parseInt(resolved_total);
				if (et_total != null && Integer.parseInt(et_total.getText().toString()) == total_truncated) 
				{
					return true;
				}
			}
			
			if (show_message)
			{
				String alert = null;
				if (input_type == INPUT_TYPE_DECIMAL)
					alert = reactorSection.getStyleString("must-meet-total-txt", getStyleClass(), "The total needs to add up to $total").replace("$total", Float.toString(total));
				else
					alert = reactorSection.getStyleString("must-meet-total-txt", getStyleClass(), "The total needs to add up to $total").replace("$total", Integer.toString(total_truncated));

				// Unlike the single-field messages, this Toast keeps the default gravity.
				Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		catch (NumberFormatException ex) 
		{
			// A target or shown total that does not parse as a number counts as valid.
			return true;
		}
	}
}
