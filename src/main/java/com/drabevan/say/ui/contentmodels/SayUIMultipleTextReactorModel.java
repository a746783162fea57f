/*
 * Backs a form question made of string items and text inputs. It turns the form's items into JSON
 * rows for the view, restores earlier values from a saved answer into a map keyed by input object
 * id, checks the typed texts, and packs them into one nested AnswerPacket that is saved before
 * moving on. getItemList must run before getTextInputModel, because it rebuilds the list of input
 * models. validateAnswer leaves its message in a field that getValidationErrorString reads, and
 * the numeric subclass reuses that field.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIMultipleTextInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUITextInputInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMultipleTextReactorModel extends SayUIReactorModel implements SayUIMultipleTextInterface, SayUIReactorInterface {

	public SurveyController srvController;
	/**
	 * Holds a model per shown input and is rebuilt by each getItemList call; it stays null until
	 * that first call.
	 */
	private ArrayList<SayUITextInputReactorModel> text_inputs;
	/**
	 * Keys are full TextInput object ids; values are the stored texts, or numbers turned into
	 * text.
	 */
	private Map<String, String> initialDataMap = new HashMap<String, String>();
	/**
	 * Holds the last packet given to setInitialValueFromAnswerPacket, after its child ids get the
	 * form's prefix again.
	 */
	AnswerPacket initialValueAnswerPacket = null;
	
	public String getModelObjectId() {
		return contentObject.objectId;
	}
	
	public String getQuestionText() {
		Form f = (Form) contentObject; 
		// The question text comes from the item whose id is the form's id followed by "si".
		return SayUIThemeReactorModel.getTextFromId(f.objectId +"si", contentObject, re4ctorSection);
	}

	/**
	 * Takes the text of the first StringItem in form order only. If the form has none, the empty
	 * string is stripped and compiled.
	 */
	public CharSequence getHtmlQuestionText() {
		Form form = (Form) contentObject;
        String question_text = "";
		for (int i = 0; i < form.formItems.length; i++) {
			FormItem fi = form.formItems[i];
			ContentObject cont_obj = (ContentObject) re4ctorSection.getObject(fi.objectId);
			if (cont_obj instanceof StringItem) {
				question_text += ( (StringItem) cont_obj ).itemText;
				break;
			}
		}
        question_text = removeHtml( question_text, htmlTagsToKeep);
		return re4ctorSection.getCompiledText(question_text);
	}
	
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}
	
	public void invokeNextButton(Object answer) {
		// The answer must be an AnswerPacket such as getAnswer builds; it is saved before the
		// controller advances.
		AnswerPacket ap = (AnswerPacket) answer;
		srvController.saveAnswer(ap);
		srvController.next(contentObject);
	}
	
	public void invokeMenuButton() {
		ReactorController.reactorController.rootActivity.openOptionsMenu();
	}

	/**
	 * Looks the saved answer up under the current question's main answer id. It returns the empty
	 * string whether or not a packet was found.
	 */
	public String setInitialValueFromAnswerPacket() {
		if ( srvController != null ) {
			AnswerPacket ap = ((SurveyInstance)srvController).getAnswer(srvController.getCurrentlyShowingQuestion().getMainAnswerId());
			if( ap != null ) {
				setInitialValueFromAnswerPacket(ap);
			}
		}
		return "";
	}
	public void setInitialValueFromAnswerPacket( AnswerPacket ap ) {
		AnswerPacket packets[] = (AnswerPacket[])ap.ansPackets;
		
		// Values are read first, while child ids still lack the form prefix that
		// setValuesFromAnswerPacket strips when it matches.
		setValuesFromAnswerPacket( ap );
		
		for (AnswerPacket ans_pkg : packets) {
			// Puts back the form's prefix through its first dot, e.g. form "s1.f2" and child "ti3"
			// give "s1.ti3". If the form id has no dot, the prefix is empty and ids stay as they
			// are.
			ans_pkg.answerId = contentObject.getObjectId().subSequence(0, contentObject.getObjectId().indexOf(".") + 1) + ans_pkg.answerId;
		}
		ap.ansPackets = packets;
		
		initialValueAnswerPacket = ap;
	}
	
	public void setInitialValue(String id, String text) {
		initialDataMap.put(id, text);
	}
	
	public String getInitialValue(String id) {
		// Returns null when no value was stored for the id.
		if ( !initialDataMap.isEmpty() ) {
			if ( initialDataMap.containsKey(id) ) {
				return (String) initialDataMap.get(id);
			}
		}
		return null;
	}
	
	protected void setValuesFromAnswerPacket( AnswerPacket ap ) {
		if (ap != null) {
			Form f = (Form) contentObject;
			for (FormItem fi : f.formItems) {
				ContentObject co = re4ctorSection.getObject(fi.getItemObjectId());
				if (co instanceof TextInput) {
					TextInput ti = (TextInput) co;
					// Children are matched by the input id with everything through its first dot
					// removed, the form that getAnswer writes.
					AnswerPacket fap = ap.getAnswerPacketWithObjectId( ti.objectId.substring( ti.objectId.indexOf(".") + 1 ) );
					if (fap != null) {
						// Packets of type 11 carry a number in answerNumber; every other type
						// carries text in inputAnswer.
						if (fap.getType() == 11) {
							setInitialValue(ti.objectId, Integer.toString(fap.answerNumber));
						} else {
							setInitialValue(ti.objectId, fap.inputAnswer);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one JSON object per form item, in form order. Each carries isExcluded; string items
	 * add their text and flags, and inputs add id and label and get a model. Other object kinds
	 * appear with isExcluded only. On a JSON error the partial item is still added.
	 */
	public List<JSONObject> getItemList() {
		Form f = (Form) contentObject;
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		text_inputs = new ArrayList<SayUITextInputReactorModel>();

		for( FormItem fi : f.formItems ) {
			ContentObject co = (ContentObject) re4ctorSection.getObject(fi.getItemObjectId());
			JSONObject item = new JSONObject();
			try {				
				item.put("isExcluded", fi.isExcluded);
				
				if ( co instanceof StringItem ) {
					StringItem si = (StringItem) co;
					item.put("type", "string");
					item.put("is_question_text", si.getBooleanProperty("is_question_text", false));
					item.put("is_top_label", si.getObjectId().equals(f.objectId +"siTopLabel"));
					item.put("itemText", re4ctorSection.getCompiledText( si.itemText ));
				} else if ( co instanceof TextInput ) {
					TextInput ti = (TextInput) co;
                    if (ti.getBooleanProperty("isSumToTarget", false)) {
                        // Skips the hidden sum-to-target input entirely, so it gets neither a row
                        // nor a model.
                        continue;
                    }
					item.put("type", "input");
					item.put("id", ti.objectId );
					item.put("itemLabel", re4ctorSection.getCompiledText( fi.itemLabel ));
					SayUITextInputReactorModel tirm = new SayUITextInputReactorModel();
					tirm.contentObject = ti;
					
					text_inputs.add( tirm );
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list.add(item);
		}
		
		return list;
	}
	
	public boolean isOptionalResponse() {
		return ((Form) contentObject).getBooleanProperty("optional_response",
				false);
	}

	@SuppressWarnings("unchecked")
	public Object getAnswer( JSONObject answer_texts ) {

		Form f = (Form) contentObject;
		FormItem fi = null;
		ContentObject co = null;
		AnswerPacket ap = null;
		ArrayList<AnswerPacket> packets = new ArrayList<AnswerPacket>();
	
		// Each key is a form item's object id. Keys that match no item are ignored.
		Iterator<String> keys = answer_texts.keys();
		while( keys.hasNext() ) {
			String object_id = keys.next();
			try {
				String answer = answer_texts.optString( object_id ).toString();
			
				co = null;
				for ( FormItem item : f.formItems ) {
					if( object_id.equals( item.getItemObjectId() ) ) {
						fi = item;
						co = (ContentObject) re4ctorSection.getObject(fi.getItemObjectId());
						break;
					}
					
				}
			
				if( co != null ) {
					if( co instanceof TextInput ) {
						TextInput ti = (TextInput) co;
						// Type 5 inputs answer with text and type 7 with an integer; a non-numeric
						// value for type 7 throws, and the catch below drops that key.
						if( ti.getObjectType() == 5 ) {
							ap = ti.getTextAnswer(re4ctorSection.getId(), answer );
							packets.add( ap );
						} else if( ti.getObjectType() == 7 ) {
							ap = ti.getAnswer( re4ctorSection.getId(), Integer.parseInt( answer ) );
							packets.add( ap );
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		
		for ( AnswerPacket si_ap : packets ) {
			// Strips the section prefix, e.g. "s1.ti3" becomes "ti3";
			// setInitialValueFromAnswerPacket adds it back.
			si_ap.answerId = si_ap.answerId.substring(si_ap.answerId.indexOf(".")+1).trim();
		}
		
		// The "type" marker is appended after stripping, so its id is left as passed.
		packets.add( addMultipleAnswerPacket( re4ctorSection.getId(), "type" ) );
		
		return new AnswerPacket( re4ctorSection.getId(), contentObject.objectId, packets.toArray( new AnswerPacket[packets.size()] ) );
	}
	
	/**
	 * To be able to make validation of this map further down the road
	 * 'type' is added as key and value is fixed 'multiple_text'
	 * @param section_id SectionId
	 * @param object_id ObjectId
	 * @return new AnswerPacket which is not part of objects list
	 */
	public AnswerPacket addMultipleAnswerPacket( String section_id, String object_id ) {
		AnswerPacket ap = new AnswerPacket( section_id, object_id, "multiple_text" );
		return ap;
	}

	public SayUITextInputInterface getTextInputModel( String object_id ) {
		// Linear search by object id; it returns null when nothing matches.
		for (SayUITextInputReactorModel input : text_inputs) {
			if ( input.getModelObjectId().equals( object_id ) ) {
				return input;
			}
		}
		return null;
	}

	/**
	 * Keeps the message from the last failed check and is not cleared when a later check passes.
	 */
	String validationErrorString = "";
	
	@Override
	public boolean validateAnswer( String answers[] ) {
		// The first empty answer fails the whole form with the compiled "fill in all fields"
		// message; elements must be non-null.
		for ( String answer : answers ) {
			if (answer.equalsIgnoreCase("")) {
				validationErrorString 	= getStyleString("sayui-toolbar-fill-in-all-fields-txt", "Please fill in all fields");
				validationErrorString 	= re4ctorSection.getCompiledText(validationErrorString).toString();
				return false;
			}
		}
		return true;
	}

	public String getValidationErrorString() {
		return validationErrorString;
	}
	
	/**
	 * Does nothing here; the numeric subclass overrides it to recompute its running sum.
	 */
	public void onTextChanged( String answers[] ) {
		
	}

    /**
     * check alternative visibility for questions, according to xml document properties
     */
    @Override
    public void checkAlternativeVisibility(Object survey_object) {
        Form f = (Form) contentObject;
        for( FormItem fi : f.formItems ) {
            ContentObject co = (ContentObject) re4ctorSection.getObject(fi.getItemObjectId());

            String if_property = co.getProperty("if");
            String condition_property = co.getProperty("condition");

            // Only items with an "if" or a "condition" property are re-evaluated; the others keep
            // their current exclusion.
            if (fi != null && (if_property != null || condition_property != null)) {
                boolean eval = false;

                HashMap<String, Object> hook_data = new HashMap<String, Object>();
                hook_data.put("survey_object", survey_object);
                hook_data.put("if_property", if_property);
                hook_data.put("condition_property", condition_property);
                // Listeners of the hook may put a Boolean under "eval" in the same map, which
                // becomes the result.
                re4ctorSection.getReactorController().getHookManager().throwHook("checkAlternativeVisibility", hook_data);

                if (hook_data.get("eval") instanceof Boolean) {
                    eval = (Boolean) hook_data.get("eval");
                }

                // For a SurveyObject, the evaluated "if" expression replaces any hook result;
                // "condition" only reaches the hook.
                if (survey_object instanceof SurveyObject) {
                    eval = ((SurveyObject) survey_object).evaluateAndOrExpression(if_property);
                }

                // getItemList passes this flag to the view as "isExcluded".
                fi.isExcluded = !eval;
            }
        }

    }
	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}
	
	@Override
	public boolean isBackButtonDisabled() {
		return srvController.isBackButtonDisabled();
	}
	
}
