/*
 * Turns a form content object into row descriptions for a multi-field input screen, and turns that
 * screen's rows back into one composite answer. getItemList resolves each form item to its
 * StringItem in the section and emits one JSON object per recognised type.
 * setInitialValueFromAnswerPacket fills initial_data_map with earlier answers, which
 * getInitialValue then reads back. validateAnswer and getAnswerPacket walk the same TableRow
 * layout and use each row's tag as the item's object id. invokeNextButton saves the packet that
 * getAnswerPacket builds and then advances the survey.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drabevan.say.ui.interfaces.SayUIMultitypeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMultitypeInputReactorModel extends SayUIReactorModel 
implements SayUIMultitypeInputInterface, SayUIReactorInterface
{
	/**
	 * Cached items of the form, or null when the content object is not a Form; the loops in
	 * setInitialValueFromAnswerPacket and hasOptionalNumericInputs iterate it without a null
	 * check, so they require a Form.
	 */
	FormItem[] formItems = null;
	/**
	 * Prior answers keyed by the full object id of the item, prefix included; values are the
	 * stored inputAnswer strings.
	 */
	HashMap<String, String> initial_data_map = null;
	/**
	 * Holds the message from the most recent failed check; a later successful validation does not
	 * clear it.
	 */
	String validationErrorString = "";
	public SurveyController srvController = null;
	
	public SayUIMultitypeInputReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc)
	{
		contentObject = cobj;
		re4ctorSection = rs;
		srvController = sc;
		formItems = getFormItems();
		initial_data_map = new HashMap<String, String>();
	}
	
	@Override public String getModelObjectId(){ return contentObject.objectId; }

	@Override
	public List<JSONObject> getItemList()
	{
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try
		{
			// The item array is read again so the list reflects the form's current items, not only
			// the ones cached in the constructor.
			formItems = getFormItems();
			//get the items from the formItem
			for(FormItem fi : formItems)
			{
				// A form item only points at the real item through getItemObjectId; items that are
				// missing or are not StringItem are left out of the list.
				ContentObject cobj = re4ctorSection.getObject(fi.getItemObjectId());
				
				//item
				if(cobj!=null && cobj instanceof StringItem)
				{
					// Items without a "type" property, or whose type matches none of the branches
					// below, produce no entry.
					if(cobj.hasProperty("type"))
					{
						JSONObject item = new JSONObject();
						
						// The entry id is the form item's own id, not the id of the StringItem it
						// points to.
						item.put("id", fi.objectId);		//add id
						item.put("label", re4ctorSection.getCompiledText(((StringItem)cobj).itemText));
						
						if(cobj.getProperty("type").equalsIgnoreCase("label"))
						{
							item.put("type", "label");
							list.add(item);
						}
						else if(cobj.getProperty("type").equalsIgnoreCase("numeric"))
						{
							item.put("type", "numeric");
							// Constraints are passed on as raw strings, with "" when absent; they
							// are only parsed later, in validateAnswer.
							item.put("default", cobj.getPropertyString("default",""));
							item.put("input_type", cobj.getPropertyString("input_type",""));
							item.put("decimal_places_allowed", cobj.getPropertyString("decimal_places_allowed",""));
							item.put("max", cobj.getPropertyString("max",""));
							item.put("min", cobj.getPropertyString("min",""));
							item.put("optional_response", cobj.getPropertyString("optional_response",""));
							list.add(item);
						}
						else if(cobj.getProperty("type").equalsIgnoreCase("boolean"))
						{
							item.put("type", "boolean");
							list.add(item);
						}
						else if(cobj.getProperty("type").equalsIgnoreCase("multibutton"))
						{
							item.put("type", "multibutton");
							JSONArray action_labels = new JSONArray();
							//traverse through properties to get the labels
							String[] props = ((StringItem)cobj).getPropertyNames();
							// Labels are collected only while the id_action_N names appear in
							// ascending order from 0; for example, names ordered id_action_0,
							// id_action_1 give two labels, while id_action_1 listed before
							// id_action_0 gives just one.
							int action_number = 0;
							for(String prop : props)
							{								
								if(prop.contains("_action_") && prop.equalsIgnoreCase("id_action_"+action_number))
								{
									// The label text comes from the matching label_action_N
									// property and is run through the section's text compiler,
									// with "" when that property is absent.
									action_labels.put(action_number, re4ctorSection.getCompiledText
											(((StringItem)cobj).getPropertyString("label_action_"+action_number,"")));
									action_number += 1;
								}
							}
							item.put("action_labels", action_labels);
							list.add(item);
						}
						else if(cobj.getProperty("type").equalsIgnoreCase("button"))
						{
							item.put("type", "button");
							list.add(item);
						}
					}
				}	
			}
		}
		catch(JSONException e)
		{
			// A JSON failure ends the loop, and the items added so far are still returned.
			e.printStackTrace();
		}
		return list;
	}

	public FormItem[] getFormItems()
	{
		FormItem[] ret_val = null;
		
		if(contentObject instanceof Form)
		{
			Form f = ((Form)contentObject);
			ret_val = f.formItems;
		}
		return ret_val;
	}
	
	public void setInitialValue(String id, String text)
	{
		initial_data_map.put(id, text);
	}
	
	@Override
	public String getInitialValue(String id)
	{
		// Null means no earlier answer exists for this id.
		if(initial_data_map.isEmpty() || !initial_data_map.containsKey(id))
			return null;
		return initial_data_map.get(id);
	}
	
	@Override
	public String setInitialValueFromAnswerPacket() 
	{
		// Returns "" when an earlier main answer was applied, and null when there is no controller
		// or no main answer.
		if(this.srvController != null)
		{
			AnswerPacket ap = srvController.getCurrentlyShowingQuestion().getMainAnswer();
			
			if(ap != null)
			{
				setInitialValueFromAnswerPacket(ap);
				return "";
			}
		}
		return null;
	}

	public void setInitialValueFromAnswerPacket(AnswerPacket ap) 
	{
		if(ap != null)
		{
			for(FormItem fi : formItems)
			{
				ContentObject cobj = re4ctorSection.getObject(fi.getItemObjectId());

				//item
				if(cobj instanceof StringItem)
				{
					// The id is cut after its first '.', so "sec.q1" becomes "q1"; an id with no
					// '.' gives indexOf -1 and stays whole. This matches how getAnswerPacket
					// strips child ids.
					String id = cobj.getObjectId().substring(cobj.getObjectId().indexOf(".")+1).trim();
					if(ap.getAnswerPacketWithObjectId(id) != null)
					{
						// The map key keeps the full object id, which is the form callers use in
						// getInitialValue.
						setInitialValue(cobj.getObjectId(), ap.getAnswerPacketWithObjectId(id).inputAnswer);
					}					
				}
			}
		}
	}

	/**
	 * Each row's first child must be a LinearLayout. An EditText inside it yields its text, and a
	 * nested LinearLayout whose first child is a CheckBox yields "1" or "0". Every value is filed
	 * under the row's tag.
	 */
	public AnswerPacket getAnswerPacket(ArrayList<TableRow> table_rows, String action_answer) 
	{
		ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();
		//get the value back
		for(TableRow row: table_rows)
		{				
			if(row.getChildAt(0) instanceof LinearLayout)
			{
				LinearLayout ll = (LinearLayout)row.getChildAt(0);
				for(int i = 0; i < ll.getChildCount(); i++)
				{
					if(ll.getChildAt(i) instanceof EditText)
					{
						EditText et = (EditText)ll.getChildAt(i);
						packets.add(new AnswerPacket(re4ctorSection.getId(), row.getTag().toString() , et.getText().toString()));					 
					}
					
					//if checkbox
					if(ll.getChildAt(i) instanceof LinearLayout)
					{
						LinearLayout ll_cb = (LinearLayout)ll.getChildAt(i);
						if(ll_cb.getChildAt(0) instanceof CheckBox)
						{
							CheckBox cb = (CheckBox)ll_cb.getChildAt(0);
							packets.add(new AnswerPacket(re4ctorSection.getId(), row.getTag().toString() , ((cb.isChecked())?"1":"0") ));
						}
					}
				}
			}
		}
		
		//action
		packets.add(new AnswerPacket(re4ctorSection.getId(), "action" , (action_answer==null)?"":action_answer   ));
		
		//add tag to make sure we get a ans from multitype
		packets.add(new AnswerPacket(re4ctorSection.getId(), "type" , "multitype"));
		
		//strip the prefix up to the first '.' from the answer ids
		for(AnswerPacket ap : packets)
		{
			// Strips everything up to the first '.', so "sec.q1" becomes "q1"; "action" and "type"
			// have no '.', and indexOf returns -1, giving substring(0), so they stay unchanged.
			ap.answerId = ap.answerId.substring(ap.answerId.indexOf(".")+1).trim();
		}		
		
		// The wrapper packet carries the content object's id, with the field answers, the action
		// ("" when none) and the "multitype" marker as its children.
		return new AnswerPacket(re4ctorSection.getId(), contentObject.getObjectId(), 
				packets.toArray(new AnswerPacket[packets.size()]));
	}

	/**
	 * Only EditText fields whose row tag resolves to a StringItem of type "numeric" are checked.
	 * The method stops at the first failure, after setting validationErrorString, and returns true
	 * when every field passes.
	 */
	@Override
	public boolean validateAnswer(ArrayList<TableRow> table_rows) 
	{
		//check for numeric values
		for(TableRow row: table_rows)
		{				
			if(row.getChildAt(0) instanceof LinearLayout)
			{
				LinearLayout ll = (LinearLayout)row.getChildAt(0);
				for(int i = 0; i < ll.getChildCount(); i++)
				{
					if(ll.getChildAt(i) instanceof EditText)
					{
						ContentObject cobj = re4ctorSection.getObject(row.getTag().toString());
						if(cobj!=null && cobj instanceof StringItem)
						{
							if(cobj.getProperty("type").equalsIgnoreCase("numeric"))
							{
								//check validation of min and max
								String min = cobj.getPropertyString("min","").trim();
								String max = cobj.getPropertyString("max","").trim();
							
								EditText et = (EditText)ll.getChildAt(i);
								// The layout's first child is taken to be the field's label; its
								// text fills $item_text in the message.
								TextView tv = (TextView)ll.getChildAt(0);
							
								String ans = et.getText().toString();
								
								// A field counts as optional unless the property says otherwise.
								boolean optional_response = cobj.getBooleanProperty("optional_response", true);
								
								try
								{
									// A bound that does not parse is treated as absent; for
									// example, min "abc" becomes "".
									if("".equals(min)) 
										{}
									else
										Double.parseDouble(min);
	  						}
	  						catch(NumberFormatException e)
	  						{
	  							min = "";
	  						}
								
								try
								{
									if("".equals(max)) 
										{}
									else
										Double.parseDouble(max);
	  						}
	  						catch(NumberFormatException e)
	  						{
	  							max = "";
	  						}
								
								// Unparseable input is treated as empty, so an optional field
								// passes and a required one falls into the empty-answer checks
								// below.
								if(!"".equals(ans))
								{
									try
									{
										Double.parseDouble(ans);
									}
									catch(Exception e)
									{
										Console.println("Could not parse double "+ans+", setting ans to empty value");
										ans = "";
									}
								}
								
								// Values outside the int range are rejected before the integer
								// branch casts them to int.
								if(!"".equals(ans) && (Double.parseDouble(ans) > 2147483647 || Double.parseDouble(ans) < -2147483648)) //max of int
								{
									this.validationErrorString = getStyleString("sayui-toolbar-numinput-no-min-max-txt","Please enter a value");
									return false;
								}
								
								// Required fields are always checked; optional ones only when
								// something was entered.
								if(!optional_response || (optional_response && !("".equals(ans))))
								{
									// Both the answer and the bounds are truncated by the int
									// cast: with min 5, the answer 4.9 becomes 4 and fails; with
									// max 5, the answer 5.9 becomes 5 and passes.
									if(cobj.getProperty("input_type").equalsIgnoreCase("integer"))
									{
										// With a single bound, only that bound is tested; with no
										// bound, only an empty answer fails, using the generic
										// invalid message.
										if(min.equals("") || max.equals(""))
										{
											//check for min
											if(!(min.equals("")))
											{
												if(ans.trim().equals("")  || 
													(int)Double.parseDouble(ans) < (int)Double.parseDouble(min))
												{
													getValidateTextReplaceVariables("multitype-numinput-invalidnum-min-txt",
															tv.getText().toString(), min, max);
													return false;
												}
											}
											//check for max
											else if(!(max.equals("")))
											{
												if(ans.trim().equals("") || 
														(int)Double.parseDouble(ans) > (int)Double.parseDouble(max))
												{
													getValidateTextReplaceVariables("multitype-numinput-invalidnum-max-txt",
															tv.getText().toString(), max, max);
													return false;
												}
											}
											else if((min.equals("") || max.equals("")) && ans.trim().equals(""))
											{
												getValidateTextReplaceVariables("multitype-numinput-invalid-txt",
														tv.getText().toString(), min, max);
												return false;
											}
										}
										else if(!min.equals("") && !max.equals(""))
										{
												// With both bounds set, an empty answer or one
												// outside [min, max] fails; both ends are inclusive.
												if(ans.trim().equals("") ||
													(int)Double.parseDouble(ans) < (int)Double.parseDouble(min) ||
													(int)Double.parseDouble(ans) > (int)Double.parseDouble(max))
												{
													getValidateTextReplaceVariables("multitype-numinput-invalidnum-txt",
															tv.getText().toString(), min, max);
													return false;
												}										
										}
									}
									else if(cobj.getProperty("input_type").equalsIgnoreCase("decimal"))
									{
										// Same structure as the integer branch, but values are
										// compared as doubles without truncation, so 4.9 fails
										// against min 5.
										if(min.equals("") || max.equals(""))
										{
											//check for min
											if(!(min.equals("")))
											{
												if(ans.trim().equals("")  || 
													Double.parseDouble(ans) < Double.parseDouble(min))
												{
													getValidateTextReplaceVariables("multitype-numinput-invalidnum-min-txt",
															tv.getText().toString(), min, max);
													return false;
												}
											}
											//check for max
											else if(!(max.equals("")))
											{
												if(ans.trim().equals("") || 
														Double.parseDouble(ans) > Double.parseDouble(max))
												{
													getValidateTextReplaceVariables("multitype-numinput-invalidnum-max-txt",
															tv.getText().toString(), min, max);
													return false;
												}
											}
											else if((min.equals("") || max.equals("")) && ans.trim().equals(""))
											{
												getValidateTextReplaceVariables("multitype-numinput-invalid-txt",
														tv.getText().toString(), min, max);
												return false;
											}
										}
										else if(!min.equals("") && !max.equals(""))
										{
												if(ans.trim().equals("") ||
														Double.parseDouble(ans) < Double.parseDouble(min) ||
														Double.parseDouble(ans) > Double.parseDouble(max))
												{
													getValidateTextReplaceVariables("multitype-numinput-invalidnum-txt",
															tv.getText().toString(), min, max);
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
		}		
		// Rows without a numeric field, and any input_type other than integer or decimal, pass.
		return true;
	}
	
	/**
	 * Fetches the style string for the key, with "" as the default, and substitutes $item_text,
	 * $min and $max; a null argument leaves its placeholder in place.
	 */
	public void getValidateTextReplaceVariables(String validate_text, String item_text, String min, String max)
	{
		this.validationErrorString = getStyleString(validate_text, "");
		if(item_text != null)
			this.validationErrorString = this.validationErrorString.replace("$item_text", item_text);
		if(min != null)
			this.validationErrorString = this.validationErrorString.replace("$min", min);
		if(max != null)
			this.validationErrorString = this.validationErrorString.replace("$max", max);
	}
	
	@Override public String getCompiledText(String text){ return re4ctorSection.getCompiledText(text).toString(); }
	
	@Override public Bitmap getQuestionImage(Context context) { return null; }

	/**
	 * Reads the text whose id is the form id plus "si"; the cast requires the content object to be
	 * a Form, and getHtmlQuestionText below does the same.
	 */
	@Override
	public String getQuestionText() 
	{
		Form f = ((Form)contentObject);
		return SayUIThemeReactorModel.getTextFromId(f.objectId+"si" ,contentObject, re4ctorSection);
	}

	@Override
	public CharSequence getHtmlQuestionText() 
	{
		Form f = ((Form)contentObject);
		return SayUIThemeReactorModel.getTextFromId(f.objectId+"si" ,contentObject, re4ctorSection);
	}

	@Override
	public void invokePreviousButton() 
	{
		this.srvController.previous(this.contentObject, false);		
	}

	/**
	 * A null answer is not saved, but the survey still advances.
	 */
	@Override
	public void invokeNextButton(Object answer) 
	{
		if(answer!=null)
		{
			AnswerPacket ap = ((AnswerPacket)answer);
			this.srvController.saveAnswer(ap);
		}
		this.srvController.next(this.contentObject);
	}
	
	@Override public void invokeMenuButton(){ ReactorController.reactorController.rootActivity.openOptionsMenu(); }

	/**
	 * The screen as a whole is never reported as optional; per-field optionality is handled in
	 * hasOptionalNumericInputs and validateAnswer.
	 */
	@Override public boolean isOptionalResponse() { return false; }
	
	/**
	 * Returns true as soon as one integer or decimal item is optional (optional is the default
	 * when the property is absent), and false otherwise.
	 */
	@Override
	public boolean hasOptionalNumericInputs() 
	{
		boolean result = true;
		for(FormItem fi : formItems)
		{
			ContentObject cobj = re4ctorSection.getObject(fi.objectId);
			if(cobj!=null && 
					("integer".equalsIgnoreCase(cobj.getProperty("input_type")) || 
							("decimal".equalsIgnoreCase(cobj.getProperty("input_type")))))
			{
				boolean optional_response = cobj.getBooleanProperty("optional_response", true);
				//check if optional
				if(optional_response)
				{
					return result;
				}
			}
		}
		return false;
	}
	
	/**
	 * May hold a message from an earlier failed check.
	 */
	@Override public String getValidationErrorString() { return this.validationErrorString; }
}
