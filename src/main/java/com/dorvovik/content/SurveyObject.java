package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.survey.ExpressionEvaluator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class implements surveys. A survey is a sequence of questions. This class supports the "previous question" command.
 */
public class SurveyObject extends ContentObject {
	public SurveyItem[] surveyItems;
	public AnswerPacket[] answerPackets;
	public String sectionId;
	public String scheduleId;
	public int roundNumber;
	public String endTarget;
	public String answerOnceTarget;
	public String uploadSuccessTarget;
	public String uploadFailTarget;
	public int currentItem;
	public long surveyEndTime = -1;
	public ReactorSection reactorSection;
	
	public boolean surveyFinished = false; // Set once the survey has run past its last item
	public String nextEndTarget = null; // Setting this to non-null makes the end of the survey go to this target instead of the end target; it is cleared once used
	
	public Vector invocationHistory = new Vector(); //keeps track of visited objects for allowing "previous" navigation
	public long surveyStartTime = -1; //set when the first object is shown
	
	public static final String PROPERTY_GENERATE_FROM_QUESTION_ANSWER = "generate-from-answer";
	public static final String PROPERTY_EXCLUDE_FROM_QUESTION_ANSWER = "exclude-from-answer";
	public static final String PROPERTY_GENERATE_IF_EXISTS_IN_CONTENT_ITEM = "generate-if-exists-in-content-item";	
	public static final String PROPERTY_INPUT_OBJECT = "input-obj";
	public static final String PROPERTY_POSTCONDITION_QUIZNEXT = "postcondition_quiznext";
	public static final String PROPERTY_MANDATORY_ANSWERS = "mandatory-answers";
	public static final String PROPERTY_SUMMARY_LABEL = "summary-label";
    public static final String PROPERTY_ADDITIONAL_ANSWERS = "additional-answers";
    public static final String PROPERTY_PREVIOUS_TARGET = "previous-target";
	public static final String PROPERTY_ANSWER_QUESTION_ID = "answer_qid";
	public static final String TARGET_SUFFIX = "-target";
	public static final String POSTCONDITION_PREFIX = "postcondition";
	public static final String TARGET_MACRO_QUIZ_ANSWER = "quizanswer";
    public static final String TARGET_MACRO_QUIZ_NEXT = "quiznext";
    public static final String TARGET_MACRO_QUIZ_PREVIOUS = "quizprevious";
    public static final String TARGET_MACRO_QUIZ_JUMP = "quizjump";
    public static final String TARGET_MACRO_QUIZ_RESET = "quizreset";
    public static final String TARGET_MACRO_QUIZ_SAVE = "quizsave";
    public static final String TARGET_MACRO_QUIZ_HAS_SAVED = "quizhassaved";
    public static final String TARGET_MACRO_QUIZ_CLEAR_SAVED = "quizclearsaved";
    public static final String TARGET_MACRO_QUIZ_UPLOAD = "quizupload";
    public static final String TARGET_MACRO_QUIZ_UPLOAD_SAVED = "quizuploadsaved";
    public static final String TARGET_MACRO_SAVE_SURVEY = "savesurvey";
    public static final String TARGET_MACRO_HAS_SAVED_ENTRIES = "hassavedentries";
    public static final String TARGET_MACRO_CLEAR_SAVED_SURVEY = "clearsavedsurvey";
    public static final String TARGET_MACRO_UPLOAD_SAVED_SURVEY = "uploadsavedsurvey";
    public static final String TARGET_MACRO_SET_QUIZ_ANSWER = "setquizanswer";
   
    // Parent survey when this survey is nested in another one
    public SurveyObject parentSurvey = null; 

	/**
	 * Reset the survey to start over again
	 * @param rs The ReactorSection that the survey will reset the lastanswer for
	 */
	public void resetSurvey(ReactorSection rs) {
		Console.println("Resetting survey " + this.getObjectId());
		
		this.surveyStartTime = -1;
		this.surveyEndTime = -1;

		this.surveyFinished = false;
		
		// A new array is sized from the current surveyItems, so answers stay aligned with items
		// even after items were regenerated.
		this.answerPackets = new AnswerPacket[surveyItems.length];
		this.currentItem = 0;
		
		if (rs != null) {
			rs.resetLastAnswers(this); // Reset the last answers kept by the section
		} else {
			Console.println("ReactorSection is null, cannot reset lastanswer!");
		}
		
	    // History is cleared so that "previous" cannot lead back into the abandoned run.
	    this.invocationHistory.removeAllElements();
        
        // find and reset all nested/child surveys...
	    for (int i=0; i < surveyItems.length; i++) {
	        SurveyObject sub_survey = getItemSubSurvey(i);
	        if (sub_survey != null) {
	            sub_survey.resetSurvey(rs);
	        }
	    }
        
    }

    /**
     * Creates the survey from the stream data encoded in the content file
     * @param in DataInputWrapper from the ContentLoader containing the object information
     */
    public SurveyObject(DataInputWrapper in) {
        super(in);
        try {
            sectionId = in.readUTF();
            scheduleId = in.readUTF();
            roundNumber = in.readInt();
            endTarget = in.readUTF();
            answerOnceTarget = in.readUTF();
            uploadSuccessTarget = in.readUTF();
            uploadFailTarget = in.readUTF();
            
            // answerPackets gets the same length as surveyItems, and every index-based lookup in
            // this class depends on that.
            short item_count = in.readShort();
            surveyItems = new SurveyItem[item_count];
            answerPackets = new AnswerPacket[item_count];

            for (int i = 0; i < item_count; i++) {
                surveyItems[i] = new SurveyItem(in);
            }
            
            // Properties come after the items in the stream, so they are read last.
            super.readPropertiesSafe(in);

        } catch (Exception e) {
            // read errors are ignored
        }
    }

    /** 
     * Retrieves the content object ID type
     * @return the object type as a int
     */
    @Override
    public int getObjectType() {
        return TYPE_SURVEY_OBJECT;
    }
    
    /**
     * Retrieves a questions object ID to be rendered given the current index of the survey.
     * @return Returns the current question ID. This may be a group input ID so do not use this to retrieve information for this object - always use getCurrentObjectId() for that.
     */
    public String getCurrentItemId() {
    	return (currentItem >= 0 && currentItem < surveyItems.length) ? surveyItems[currentItem].objId : null;
    }
    
    /**
     * Retrieves a questions object ID to be rendered given the current index of the survey.
     * @return Returns the current question ID
     */
    public String getCurrentObjectId() {
        if (currentItem < 0)
            return null;
        else if (currentItem < surveyItems.length) {
            String cid = surveyItems[currentItem].objId;
            // nested surveys get a link back to this survey, other
            // objects get the debugging title
            ContentObject item_cobj = reactorSection.getObject(cid);
            // Linking the child back here is what lets getRootSurveyObject climb from a nested
            // survey.
            if (item_cobj instanceof SurveyObject) {
                item_cobj = (SurveyObject) item_cobj; // this line is only here to specifically start using the item_cobj var as a SurveyObject
                ((SurveyObject) item_cobj).parentSurvey = this;
            } else {
            	setSurveyDebugging(cid,item_cobj);
            	
            }
            // __groupinput macros render an input object for an item generated from an answer
            if (cid.startsWith("__groupinput(")) {
                
                // We can get more than one list of input objects here. Check for
                // the property...
                String input_object_string = getProperty(PROPERTY_INPUT_OBJECT);
                String[] input_cids = ReactorController.splitString(input_object_string, ",");
                
                // iterate over each input object...
                for (int i=0; i < input_cids.length; i++) {
                    String input_cid = input_cids[i];
                    
                    // render only the input object that matches the autogen choice
                    if (input_cids.length > 1) {
                        
                        // cleanup info and retrieve the choice object for the auto
                        // gen list...
                        String group_input = ReactorController.replaceStr(ReactorController.replaceStr(cid, "__groupinput(", ""), ")", "");
                        String[] info = ReactorController.splitString(group_input, ",");
                        // autogen array contains [0] the base question, [1] the base answer
                        // and [2] the related Input object
                        
                        if (info.length > 2 && !info[2].equals(input_cid)) {
                            continue; 
                        }
                    }
                    
                    ContentObject input_cobj = (ContentObject) reactorSection.getObject(input_cid);
                    if (input_cobj instanceof Form) {
                        Form f = (Form) input_cobj;
                        if (f.formItems.length == 2) {
                            ContentObject obj1 = (ContentObject) reactorSection.getObject(f.formItems[0].objectId);
                            ContentObject obj2 = (ContentObject) reactorSection.getObject(f.formItems[1].objectId);
                            if ((obj1 instanceof StringItem)
                                    && (obj2 instanceof TextInput)) {
                                
                                StringItem si = (StringItem) obj1;
                            // "original-txt" keeps the first, unmodified label, so repeated visits
                            // build the label from it instead of stacking labels.
                            String original_label = si.getProperty("original-txt");
                            if (original_label == null) {
                                si.setProperty("original-txt", si.itemText);
                                original_label = si.itemText;
                            }
                            // Fetch the optional $altlabel macro
                            String label;
                            // A "$altlabel" placeholder is replaced with the generated item's
                            // label; without one, the label goes on a new line below.
                            if (original_label.indexOf("$altlabel") != -1) {
                                label = ReactorController.replaceStr(original_label, "$altlabel",
                                        getAutogenItemLabel(cid));
                            } else {
                                label = original_label + "\n"
                                        + getAutogenItemLabel(cid);
                            }
                                si.itemText = label;
                                
                                TextInput ti = (TextInput) obj2;
                                ti.objectTitle = label;
                                
                                // set the answer question id for the object...
								// change the form answer to be set to the corresponding
								// inputobject answer
								String input_qid = 
									getGroupAnswerQuestionId(cid);
								f.setProperty(PROPERTY_ANSWER_QUESTION_ID,
										input_qid);

								Console.println("set qid redirect property on " 
										+ f.objectId + " to "
										+ f.getProperty("answer_qid"));
								
								// return the input object id
								return input_cid;
								
                            }
                        }
                        // Forms that are not a label plus a text input are shown unchanged.
                        return input_cid;
                    } else if (input_cobj instanceof TextInput) {
                        TextInput ti = (TextInput) input_cobj;
                        ti.objectTitle = getAutogenItemLabel(cid);
                        
                        // set the answer question id for the object...
                        // change the TextInput answer to be set to the corresponding
                        // inputobject answer
                        String input_qid = getGroupAnswerQuestionId(cid);
                        input_cobj.setProperty(PROPERTY_ANSWER_QUESTION_ID,
                        		input_qid);
                        
							Console.println("set qid redirect property on TextInput " 
								+ input_cobj.objectId + " to "
								+ input_cobj.getProperty("answer_qid"));
						
						return input_cid;
					} else if (input_cobj instanceof ChoiceInput) {
                        ChoiceInput ci = (ChoiceInput) input_cobj;
                        
                        String original_label = ci.getProperty("original-txt");
                        if (original_label == null) {
                            ci.setProperty("original-txt", ci.getTitle());
                            original_label = ci.getTitle();
                         }
                        // Fetch the optional $altlabel macro
                        String label;
                        if (original_label.indexOf("$altlabel") != -1) {
                            label = ReactorController.replaceStr(original_label, "$altlabel",
                                    getAutogenItemLabel(cid));
                        } else {
                            label = original_label + "\n"
                                    + getAutogenItemLabel(cid);
                        }
                        ci.setTitle(label);
                        
                        // set the answer question id for the object...
                        // change the ChoiceInput answer to be set to the corresponding
                        // inputobject answer
                        String answerid = getGroupAnswerQuestionId(cid);
                        input_cobj.setProperty(PROPERTY_ANSWER_QUESTION_ID,
                        		answerid);
                        
							return input_cid;
						} else if (input_cobj instanceof MultiChoiceInput) {
                        MultiChoiceInput ci = (MultiChoiceInput) input_cobj;
                        
                        String original_label = ci.getProperty("original-txt");
                        if (original_label == null) {
                            ci.setProperty("original-txt", ci.getTitle());
                            original_label = ci.getTitle();
                         }
                        // Fetch the optional $altlabel macro
                        String label;
                        if (original_label.indexOf("$altlabel") != -1) {
                            label = ReactorController.replaceStr(original_label, "$altlabel",
                                    getAutogenItemLabel(cid));
                        } else {
                            label = original_label + "\n"
                                    + getAutogenItemLabel(cid);
                        }

                        ci.setTitle(label);
                        
                        // set the answer question id for the object...
                        // change the MultiChoiceInput answer to be set to the corresponding
                        // inputobject answer
                        String answerid = getGroupAnswerQuestionId(cid);
                        
                       input_cobj.setProperty(
                                PROPERTY_ANSWER_QUESTION_ID,answerid);

							return input_cid;
							
						} else {
							Console.println("groupinput cannot be used for " +
									"object " + input_cid);
							return input_cid;
	                    }
                }
                
            }
            
            return cid;
            
        }

      	// Past the last item: the survey is finished
      	surveyFinished = true;
      	if (nextEndTarget != null) {
      		String next_target = nextEndTarget;
      		nextEndTarget = null;
      		return next_target;
      	} else {
            // Quiz macros are switched on only when the end is reached through endTarget.
            reactorSection.quizMacrosEnabled = true;
      		// return the quiz endtarget
      		return endTarget;
      	}
    }
    
    /**
     * Returns the text after the last dot, or the whole id when there is no dot: "s.q1" becomes
     * "q1".
     */
    public static String getShortItemId(String id) {
    	int last_dot = id.lastIndexOf('.');
    	if(last_dot != -1) {
    		return id.substring(last_dot+1);
    	} else {
    		return id;
    	}
    }
    
    /**
     * Returns the text before the last dot, or the whole id when there is no dot: "s.q1" becomes
     * "s".
     */
    public static String getPreFixItemId(String id) {
    	int last_dot = id.lastIndexOf('.');
    	if(last_dot != -1) {
    		return id.substring(0,last_dot);
    	} else {
    		return id;
    	}
    }
    
    
    /**
     * Builds the answer id from the survey's short id and the macro arguments. For survey "a.s"
     * and "__groupinput(x.q1,c2,in1)" the result is "s.q1.c2.in1".
     */
    public String getGroupAnswerQuestionId(String group_input_macro) {
    	// Do not assume anything about the ID, expect a group input macro as the input
       return getShortItemId(objectId) + "." +
       	getShortItemId(Script.getFirstParameter(group_input_macro)) +
       	 "." + Script.getSecondParameter(group_input_macro) + "." + 
       		Script.getThirdParameter(group_input_macro);
    }
    
    /**
     * If the current item is a nested survey/quiz it will be returned.
     * 
     * @return The nested survey object, or null if the current item is not a
     *         nested survey/quiz.
     */
    public SurveyObject getCurrentItemSubSurvey() {
        return getItemSubSurvey(this.currentItem);
    }

    /**
     * If the item at the given index is a nested survey/quiz it will be returned.
     * 
     * @param item_index the index of any survey/quiz object
     * @return The nested survey object, or null if the item is not a
     *         nested survey/quiz.
     */
    public SurveyObject getItemSubSurvey(int item_index) {
        if(reactorSection == null)
            return null;
        else if (item_index >= 0 && item_index < surveyItems.length) {
            String cid = surveyItems[item_index].objId;
            ContentObject item_cobj = reactorSection.getObject(cid);
            if (item_cobj instanceof SurveyObject)
                return (SurveyObject) item_cobj;
            else
                return null;
        } else
            return null;
    }
    
    /**
     * Replaces surveyItems with one generated item per selected, non-excluded choice of each
     * question listed in generate-from-answer. Answers are carried over where an object id stays
     * the same.
     */
    private void generateItemsFromAnswer() {
        Console.println("generating survey items");
        String [] generate_from = ReactorController.splitString(getProperty(PROPERTY_GENERATE_FROM_QUESTION_ANSWER), ",");
        String exclude_from = getProperty(PROPERTY_EXCLUDE_FROM_QUESTION_ANSWER);
        String if_exists_in = getProperty(PROPERTY_GENERATE_IF_EXISTS_IN_CONTENT_ITEM);
        String[] exclude_generated_from_list = null;
        if(exclude_from != null) {
        	exclude_generated_from_list = ReactorController.splitString(exclude_from, ",");
        }
        
        if(exclude_generated_from_list != null) {
        	Console.println("exclude_generated_from_list count: " + exclude_generated_from_list.length);
        }
        
        String[] if_exists_in_list;
        if(if_exists_in !=null) {
        	if_exists_in_list = ReactorController.splitString(if_exists_in, ",");
        } else {
        	if_exists_in_list = new String[0];
        }
        // When generate-if-exists-in-content-item lists choice inputs, only choices whose numeric
        // id appears in one of them are generated. When the list is empty, this filter does not
        // apply.
        Vector generateIfItemExists = new Vector();
        for(int i=0;i<if_exists_in_list.length;i++) {
        	ContentObject co = reactorSection.getObject(if_exists_in_list[i]);
        	if(co instanceof MultiChoiceInput) {
        		MultiChoiceInput input = (MultiChoiceInput)co;
	        	MenuItem[] mitems = input.choiceItems;
				int choiceItemId = -1;
				for(int k=0;k<mitems.length;k++) {
					choiceItemId = mitems[k].getNumericId();
					generateIfItemExists.addElement(new Integer(choiceItemId));
				}
        	} else if(co instanceof ChoiceInput) {
        		ChoiceInput input = (ChoiceInput)co;
	        	MenuItem[] mitems = input.choiceItems;
				int choiceItemId = -1;
				for(int k=0;k<mitems.length;k++) {
				choiceItemId = mitems[k].getNumericId();
					generateIfItemExists.addElement(new Integer(choiceItemId));
				}
        	}
        }
        
        // Choices selected in the exclude-from-answer questions are skipped, and they are matched
        // by numeric choice id.
        Vector excludeItems = new Vector();
        
        if(exclude_generated_from_list != null) {
        	MultiChoiceInput input;
	        ChoiceInput sinput;
	        for(int l=0;l<exclude_generated_from_list.length;l++) {
		        ContentObject base_ex_obj = (ContentObject)reactorSection.getObject(exclude_generated_from_list[l]);
		        if(base_ex_obj == null) {
		        	Console.println("Exclude base_ex_obj not found!");
		        } else if( base_ex_obj instanceof MultiChoiceInput) {
		        	input = (MultiChoiceInput)base_ex_obj;
		        	if(input.lastAnswer != null) {
		        		Console.println("Exclude Generating from input id: " + input.objectId + " with answers: " + input.getChoiceSelects().length + ", last answer: " + input.lastAnswer);
		        	}
		        	if(input.lastAnswer != null) {
						if(input.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_MULTI_CHOICE_ANSWER) {
							AnswerPacket ap = (AnswerPacket)input.lastAnswer;
							int choiceItemId = -1;
							for(int k=0;k<ap.answerIds.length;k++) {
								choiceItemId = ap.answerIds[k];
								if(ap.answerSelects[k]) {
									excludeItems.addElement(new Integer(choiceItemId));
								}
							}
						} else if(input.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_FORM_ANSWER) {
							Console.println("Not supported. Implement if needed!");
						} else {
							Console.println("Packet type not supported!");
						}
					}
		        } else if(base_ex_obj instanceof ChoiceInput) {
		        	sinput = (ChoiceInput)base_ex_obj;
		        	if(sinput.lastAnswer != null) {
		        		Console.println("Exclude Generating from input id: " + sinput.objectId + " with lastAnswerId: " + sinput.lastAnswer.answerId + ", last answer: " + sinput.lastAnswer);
		        		if(sinput.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_CHOICE_ANSWER) {
							AnswerPacket ap = (AnswerPacket)sinput.lastAnswer;
							Console.println("Exclude createItems ap is PACKET_TYPE_CHOICE_ANSWER!");
							Integer i = new Integer(ap.answerNumber);
							excludeItems.addElement(i);
							Console.println("excludeItems: Added element: " + i.intValue());
						}
		        	}
				} else {
		        	Console.println("Input type not supported! input is: " + base_ex_obj.toString());
		        }
	        }
        }
        if(excludeItems == null || excludeItems.size() == 0) {
        	Console.println("ExcludeItems does not contain any items!");
		}
        
        Vector v = new Vector(); 
        MultiChoiceInput input;
       	int j;
        for(j=0;j<generate_from.length;j++) {
        	ContentObject base_obj = reactorSection.getObject(generate_from[j]);
        	if(base_obj == null) {
        		Console.println("Base question object not found");
        	} else {
        		if( base_obj instanceof MultiChoiceInput) {
					input = (MultiChoiceInput)base_obj;
					if(input.lastAnswer == null) {
						Console.println("generate_from: input.lastAnswer is null!");
					} else {
						Console.println("generate_from: input.choiceItems.length: " + input.choiceItems.length);
						int[] selectedAnswers = input.lastAnswer.getSelectedAnswers();
						for(int i=0;i<selectedAnswers.length;i++) {
                        }
                        // Form answers produce two-argument macros that refer to a question
                        // derived from this survey's id prefix. Other answers produce
                        // three-argument macros, one per entry in input-obj.
                        if(input.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_FORM_ANSWER) {
                            Console.println("if (input.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_FORM_ANSWER)");
                            ReactorPacket[] faprps = input.lastAnswer.ansPackets;
                            for(int p=0;p<faprps.length;p++) {
                            	AnswerPacket ap = (AnswerPacket)faprps[p];
            					if(ap.getType() == ReactorPacket.PACKET_TYPE_MULTI_CHOICE_ANSWER) {
            						Console.println("createItems ap is PACKET_TYPE_MULTI_CHOICE_ANSWER!");
            						for(int k=0;k<ap.answerIds.length;k++) {
            							int choiceItemId = ap.answerIds[k];
            							boolean skipCurrent = false;
            							for(int q=0;q<excludeItems.size();q++) {
            								if(choiceItemId == ((Integer)(excludeItems.elementAt(q))).intValue()) {
            									Console.println("EXCLUDE MATCH choiceItemId: " + choiceItemId);
            									skipCurrent = true;
            									break;
            								}
            							}
            							
            							if(!skipCurrent && ap.answerSelects[k]) {
            								String refid = ap.answerId;
            								Console.println("refid: " + ap.answerId);
            								if(refid != null && refid.length() != 0) {
            									String[] split = ReactorController.splitString(refid,".");
            									String base_qid = split[split.length -1];
            									base_qid = getPreFixItemId(objectId) + "." + base_qid;
            									
            									Console.println("Retrieving multichoiceinput contentitem from base_qid: " + base_qid);
            									ContentObject base_co = reactorSection.getObject(base_qid);
            									MultiChoiceInput mci = (MultiChoiceInput)base_co;
            									if(mci == null) {
													Console.println("createItems mci is null! for base_qid: " + base_qid);
													continue;
												}
            									boolean excl = false;
            									MenuItem mi = mci.getMenuItemWithId(choiceItemId); 
            									// A choice marked "autogen-exclude" is never
            									// generated, whatever the other lists say.
            									excl = mi.getBooleanProperty("autogen-exclude",false);
            									if(!excl) {
            										if(generateIfItemExists.size() > 0) {
            											boolean itemFound = false;
            											for(int i=0;i<generateIfItemExists.size();i++) {
            												if(choiceItemId == ((Integer)(generateIfItemExists.elementAt(i))).intValue()) {
            													itemFound = true;
            													break;
            												}
            											}
            											
            											if(itemFound) {
            												excl = false;
            											} else {
            												excl = true;
            											}
            										}
            									}
            									if(!excl) {
													SurveyItem new_item = new SurveyItem();
													new_item.objId = "__groupinput(" + base_qid + "," + mi.objectId + ")";
													new_item.condition = "";
													Console.println("Adding __groupinput(" + base_qid + "," + mi.objectId + ")");
													v.addElement(new_item);
            									}
            								} else {
            									Console.println("createItems refid is null or empty! for answer id: " + ap.answerId);
            								}
            							}
            						}
            					} else {
            						Console.println("Current packet type not supported!");
            					}
                            }
                        } else {
							for(int i=0;i<input.choiceItems.length;i++) {
								boolean excl = false;
								excl = input.choiceItems[i].getBooleanProperty("autogen-exclude",false);
								int choiceItemId = input.choiceItems[i].getNumericId();
								boolean skipCurrent = false;
								for(int q=0;q<excludeItems.size();q++) {
									if(choiceItemId == ((Integer)(excludeItems.elementAt(q))).intValue()) {
										Console.println("EXCLUDE MATCH choiceItemId: " + choiceItemId);
										skipCurrent = true;
										break;
									}
								}
								
								if(!skipCurrent) {
									if(!excl) {
										if(generateIfItemExists.size() > 0) {
											boolean itemFound = false;
											for(int i2=0;i2<generateIfItemExists.size();i2++) {
												if(choiceItemId == ((Integer)(generateIfItemExists.elementAt(i2))).intValue()) {
													itemFound = true;
													break;
												}
											}
											
											if(itemFound) {
												excl = false;
											} else {
												excl = true;
											}
										}
									}
									
									if(input.lastAnswer.isSelected(input.choiceItems[i].getNumericId()) && !excl) {
										// Get the __groupinput() rendering object
										String input_object_string = getProperty(PROPERTY_INPUT_OBJECT);
										String[] input_cids = ReactorController.splitString(input_object_string, ",");
										for(int k=0;k<input_cids.length;k++) {
											String input_cid = input_cids[k];
											SurveyItem new_item = new SurveyItem();
											new_item.objId = "__groupinput(" + generate_from[j] + "," + input.choiceItems[i].objectId + "," + input_cid + ")";
											new_item.condition = "";
											v.addElement(new_item);
										}
									}
								}
			                 }
						}
					}
				} else {
					Console.println("Base question is of an unsupported type");
				}
			}
        }
        
        // Copy all items in the vector to the survey items
        SurveyItem[] new_items = new SurveyItem[v.size()];
        for (int i = 0 ; i < v.size() ; i++) {
        	new_items[i] = (SurveyItem)v.elementAt(i);
        }
        
        // Carry existing answers over to the new items
		// by comparing the objId of the new item with the old one
		int i;
		AnswerPacket[] new_answers = new AnswerPacket[new_items.length];
		for(i=0;i<new_items.length;i++) {
			for(j=0;j<answerPackets.length;j++) {
				if(new_items[i].objId.equals(surveyItems[j].objId)) {
					new_answers[i] = answerPackets[j];
				}
			}
		}
        
        // Finally replace and remove old items
        surveyItems = new_items;
        answerPackets = new_answers;
        
        dumpItems();
        
    }
    
    /**
     * Returns the label of the choice named by the macro's second argument. Generated choices
     * (with "genansqid") are matched by their own id too. Returns null when nothing matches.
     */
    public String getAutogenItemLabel(String group_input_macro) {
    	String alt_id = Script.getSecondParameter(group_input_macro);
    	MultiChoiceInput input;
       	ContentObject base_obj = reactorSection.getObject(Script.getFirstParameter(group_input_macro));
       	if( base_obj instanceof MultiChoiceInput) {
			input = (MultiChoiceInput)base_obj;

			String gen_from;
			for(int i=0;i<input.choiceItems.length;i++) {
				MenuItem mi = input.getMenuItemWithId(input.choiceItems[i].getNumericId());
				gen_from = mi.getProperty("genansqid");
				if(gen_from != null) {
					String[] split = ReactorController.splitString(gen_from,".");
					String base_qid = split[split.length -1];
					base_qid = getPreFixItemId(objectId) + "." + base_qid;
					// The macro names a generated choice by its own id, like a plain one.
					if(mi.objectId.equals(alt_id)) {
						return mi.itemLabel;
					}
				} else {
					if(input.choiceItems[i].objectId.equals(alt_id)) {
						return input.choiceItems[i].itemLabel;
					}
				}
			}
       	}

       	return null;
    }
    
    public void dumpItems() {
    	SurveyItem item;
    	for(int i=0;i<surveyItems.length;i++) {
    		item = surveyItems[i];
    	}
    }

    /**
     * Initializes the survey so that at the end of the method, the current item pointer is pointing at the first item of the survey
     * @param section The ReactorSection to initialise this object for
     * @return Returns the first object Id
     */
    public String getFirstObjectId(ReactorSection section) {
        // set the local reactor section variable
        reactorSection = section;

		// A finished survey that has an answer-once target is not started again.
		if(surveyFinished && 
				(answerOnceTarget != null && answerOnceTarget.length() > 0)
				) {
			return answerOnceTarget;
		} else {
			// Check for generation properties here and generate new survey items 
			if(getProperty(PROPERTY_GENERATE_FROM_QUESTION_ANSWER) != null) {
	    		generateItemsFromAnswer();
	    	}

	        currentItem = 0;
	        
	        if (surveyStartTime == -1)
	            surveyStartTime = System.currentTimeMillis();
	        // This loop always ends, because indexes past the end validate as true and then show
	        // the end target.
	        while (validateItemCondition(currentItem) == false)
	            currentItem++;
	        return getCurrentObjectId();
		}
    }

    /**
     * Moves the pointer to the next item based on the invocation history
     * @return Returns the next valid object ID or null if no more questions
     * @see #getPreviousObjectId
     */
    public String getNextObjectId() {
    	// The index being left is pushed before moving on, so the previous command can come back
    	// to it.
    	invocationHistory.addElement(Integer.toString(currentItem));
        currentItem++;
        while (validateItemCondition(currentItem) == false)
            currentItem++;
        return getCurrentObjectId();
    }
    /**
     * Moves the pointer to the previous item based on the invocation history
     * @return Returns the previous valid object ID or null if current index is the first question
     * @see #getNextObjectId
     */
    public String getPreviousObjectId() {

    	// Pops entries until one still passes its condition, since answers given later may have
    	// made earlier items skipped. An empty history sets currentItem to -1 and returns null.
    	while(invocationHistory.size() != 0) {
			currentItem = Integer.parseInt((String)invocationHistory.lastElement());
			removeLastInvocationHistoryItem();
			if (validateItemCondition(currentItem)) {
				return getCurrentObjectId();
			}
    	}
        currentItem = -1;
        return null;
    }
    
	public void removeLastInvocationHistoryItem() {
		if(invocationHistory.size() > 0) {
			invocationHistory.removeElementAt(invocationHistory.size()-1);
		}
	}
	
	/**
     * Moves the pointer back to the previous item based on the invocation 
     * history but does not actually perform the move so current question 
     * remains the same.
     * 
     * @return Returns the previous valid object ID or null if current index is
     *         the first question.
     * @see #getNextObjectId
	 */
	public String getPreviousObjId() {
		if (invocationHistory.size() > 0) {
			int i = Integer.parseInt((String) invocationHistory
					.get(invocationHistory.size() - 1));
			return surveyItems[i].objId;
		} else
			return null;
	}
	
	
	/**
	 * resets any answers by removing it from the answerpackets and by resetting it in the RS by
	 * reacting to it as if the answer was never made.
	 * @param item_id The question Id to be reset
	 */
	public void resetAnswer(String item_id) {
		for (int i=0; i < this.surveyItems.length; i++) {
			SurveyItem si = surveyItems[i];
			
			// Generated items are matched through their redirected answer id and cleared without
			// stopping, so every match is cleared. A plain item also resets the section's last
			// answer and stops at the first match.
			if(si.objId.startsWith("__groupinput")) {
				String group_input_question = getGroupAnswerQuestionId(si.objId);
				if(group_input_question.equals(item_id)) {
					answerPackets[i] = null;
				}
			} else {
			
				if (si.objId.equals(item_id)) {
					reactorSection.resetLastAnswer(this, item_id);
					// Also remove answer from answerPackets local list
					this.answerPackets[i] = null;
					break;
				}
			}
		}
	}
	
	/**
	 * Copies by position, so ans_packets must be no longer than answerPackets.
	 */
	public void setAnswers(AnswerPacket[] ans_packets) {
		for (int i = 0; i < ans_packets.length; i++) {
			this.answerPackets[i] = ans_packets[i];
		}
	}
	
	/**
	 * Clears the range from index1 up to but not including index2. When index1 >= index2 nothing
	 * is cleared.
	 */
	public void resetAnswersBetween(int index1, int index2) {
		for (int i=index1; i < index2; i++) {
			this.answerPackets[i] = null;
		}
	}
	
	/**
	 * Jumps to the question with the specified ID. Changes the current item index and updates the invocation history
	 * @param item_id The ID to which to jump
	 */
	public String jumpToItemId(String item_id, boolean reset_answers_between) {
		for (int i=0; i < this.surveyItems.length; i++) {
			if (surveyItems[i].objId.equals(item_id)) {
				if (reset_answers_between) 
					this.resetAnswersBetween(i, this.currentItem);
				
				
				invocationHistory.addElement(Integer.toString(currentItem));
                
				currentItem = i;
                return item_id;
			}
		}
		
		return null;
	}
	
	/**
	 * Splits an expression by AND / OR operators and return a vector with the pieces.
	 * @param expr The expression
	 * @return The vector with the parts or an empty vector if the expression is empty or invalid
	 */
	private Vector splitAndOrExpression(String expr) {
		String s = expr.trim();
		if (s.length() == 0)
			return new Vector();
		
		Vector ret = new Vector();
		StringBuffer buf = new StringBuffer();
		int bracket_count = 0;

		for (int i=0; i < s.length(); i++) {
			char c = s.charAt(i);
			String tmp = removeExcessSeparator(buf.toString().trim());

			if (c == '[') {
				if (tmp.length() != 0 && bracket_count == 0) {
					ret.addElement(tmp);
					buf = new StringBuffer();
				} else if (bracket_count != 0)
					buf.append(c);
				
				bracket_count++;
			} else if (c == ']') {
				bracket_count--;
				
				if (tmp.length() != 0 && bracket_count == 0) {
					ret.addElement(tmp);
					buf = new StringBuffer();					
				} else if (bracket_count != 0)
					buf.append(c);
			} else if ((c == 'A' || c == 'D') && i == s.length()-1) {
				if (bracket_count != 0) {
					Console.println("Invalid expression: " + s);
					return new Vector();
				} 
					
				if (tmp.length() != 0) {
					ret.addElement(tmp);
					buf = new StringBuffer();
					ret.addElement(String.valueOf(c));
				} else {
					ret.addElement(String.valueOf(c));
					buf = new StringBuffer();
				}
				
			} else if (ExpressionEvaluator.isOperatorAt(s, i, "OR")) {
				if (bracket_count == 0) {
					if (tmp.length() != 0) {
						ret.addElement(tmp);
						buf = new StringBuffer();
						ret.addElement("OR");
					} else {
						ret.addElement("OR");
						buf = new StringBuffer();
					}
				} else {
					buf.append("OR");
				}
				// Together with the loop's own increment, this skips both letters of "OR"; the i
				// += 2 below does the same for the three letters of "AND".
				i++;
			} else if (ExpressionEvaluator.isOperatorAt(s, i, "AND")) {
				if (bracket_count == 0) {
					if (tmp.length() != 0) {
						ret.addElement(tmp);
						buf = new StringBuffer();
						ret.addElement("AND");
					} else {
						ret.addElement("AND");
						buf = new StringBuffer();
					}
				} else {
					buf.append("AND");
				}
				i += 2;
			} else if (c != ' ') {
				buf.append(c);
			}					
		}
		
		if (buf.toString().trim().length() != 0 && bracket_count == 0) {
			ret.addElement(removeExcessSeparator(buf.toString().trim()));
		}
		
		if (bracket_count != 0) {
			Console.println("Invalid expression: " + s);
			ret = new Vector();
		}
		
		return ret;
	}
	
	/**
	 * Strips commas left at either end of a token, so "ans,q1,=,2," becomes "ans,q1,=,2".
	 */
	private String removeExcessSeparator(String s) {
		s = s.trim();
		while (s.startsWith(",")) {
			s = s.substring(1);
		}
		while (s.endsWith(",")) {
			s = s.substring(0, s.length()-1);
		}
		return s;
	}
	
	/**
	 * Processes a vector containing the parts of an AND / OR separated expression
	 */
	private boolean evaluateAndOrVector(Vector expressionVector) {
		
		Vector expression = expressionVector;
		
		// A lone condition followed by a flag is evaluated here, because no operator loop would
		// touch it.
		if (expression.indexOf("AND") == -1 && expression.indexOf("OR") == -1 && expression.size() == 2) {
			// Special case: No "Anding" or "Oring", just a condition followed by its access flag
			if (evaluateAndOrExpression((String)expression.elementAt(0))) {
				expression.setElementAt("true", 0);
			} else {
				expression.setElementAt("false", 0);
			}
		}
		
		int i;
		
		while ((i = expression.indexOf("AND")) != -1) {
			if ("AND".equals((String) expression.elementAt(i))) {				
				if (evaluateAndOrExpression((String) expression.elementAt(i - 1))
						&& evaluateAndOrExpression((String) expression.elementAt(i + 1))) {
					expression.setElementAt("true", i);
				} else {
					expression.setElementAt("false", i);
				}
				expression.removeElementAt(i + 1);
				expression.removeElementAt(i - 1);
			}
		}
		
		while ((i = expression.indexOf("OR")) != -1) {
			if ("OR".equals((String) expression.elementAt(i))) {
				if (evaluateAndOrExpression((String) expression.elementAt(i - 1))
						|| evaluateAndOrExpression((String) expression.elementAt(i + 1))) {
					expression.setElementAt("true", i);
				} else {
					expression.setElementAt("false", i);
				}
				expression.removeElementAt(i + 1);
				expression.removeElementAt(i - 1);
			}
		}
			
		return "true".equals(expression.elementAt(0));		
	}

    // evaluates a single condition or an AND / OR expression against the collected answers
	public boolean evaluateAndOrExpression(String s) {
		String condition = s;
		
		if (condition.indexOf("[") != -1 || condition.indexOf("]") != -1 || ExpressionEvaluator.hasOperator(condition)) {
 		
			Vector splitCondition = splitAndOrExpression(condition);
			return evaluateAndOrVector(splitCondition);
			
		} else {
			
			// Just one condition
			
			if (condition.equals("true"))
				return true;
			else if (condition.equals("false"))
				return false;
	
			while (condition.indexOf(" ") != -1) {
				condition = condition.substring(0,condition.indexOf(" "))
					+ condition.substring(condition.indexOf(" ")+1);
			}
			
			condition = "("+condition+")";
						
			String p1 = Script.getFirstParameter(condition);
			
			if (p1.equals("ans")) {
			  String ans_id = Script.getSecondParameter(condition);
			  String operator = Script.getParameter(condition, 2);
			  String cmp_value = Script.getParameter(condition, 3);
			  if (ans_id == null || operator == null || cmp_value == null)
					Console.println("Invalid expression: " + condition);
				else {
				  for (int j=0; j < this.answerPackets.length; j++) {
						if (answerPackets[j] != null) {
						  // check the direct match first; for forms also
                            // check a sub-element matching the given id
                            if (answerPackets[j].answerId.equals(ans_id)) {
                                if (validateExpression(operator, cmp_value, answerPackets[j])) 
                                    return true;
                            }
                            // For a form answer, a sub-answer with the given id is also checked.
                            if ((answerPackets[j].getType() == ReactorPacket.PACKET_TYPE_FORM_ANSWER)) {
                                AnswerPacket sub_packet = answerPackets[j].getAnswerPacketWithObjectId(ans_id);
                                if (sub_packet != null) {
                                    if (sub_packet.answerId.equals(ans_id)) {
                                        if (validateExpression(operator, cmp_value, sub_packet)) 
                                            return true;
                                    }
                                }
                            }
                        }
					}
				}
			}
			
			if (p1.equals("hasans")) {
				String ans_id = Script.getSecondParameter(condition);
				if (ans_id != null) {
					for (int j=0; j < this.answerPackets.length; j++) {
						if (answerPackets[j] != null && answerPackets[j].answerId != null) {
							if (answerPackets[j].answerId.equals(ans_id)) {
								return true;
							}
						}						
					}
				} else {
					Console.println("Invalid expression: " + condition);
				}
			} 
		}

		return false;
	}
	
	// returns true if the given question should be asked, based on previous answers
	private boolean validateItemCondition(int item) {

		String cstr;
		
		// Items out of range or without a condition are always shown
		if (item < 0 || item >= surveyItems.length) {
			return true;
		} else {
			cstr = surveyItems[item].condition;
			if (cstr == null || cstr.length() == 0)
				return true;
		}
		
		String[] conditions = ReactorController.splitString(cstr,"|");
		
		for (int i = 0; i < conditions.length; i++) {
			String condition = conditions[i];
			
			if (condition.indexOf("[") != -1 || condition.indexOf("]") != -1 || ExpressionEvaluator.hasOperator(condition)) {
	 		
				Vector splitCondition = splitAndOrExpression(condition);
				boolean conditionIsTrue = evaluateAndOrVector(splitCondition);
				
				// A group only decides when it is true; a false group passes on to the next
				// condition.
				if (conditionIsTrue && "A".equals((String) splitCondition.lastElement())) {
					return true;
				} else if (conditionIsTrue && "D".equals((String) splitCondition.lastElement())) {
					return false;
				}
				
			} else {
			
			
				condition = "("+condition+")";
							
				String p1 = Script.getFirstParameter(condition);
				String ans_id = null;
				String cmp_value = null;
				
				if (p1 == null)
					continue;
				
				if (p1.equals("A")) {
					return true;
				}
				
				if (p1.equals("D")) {
					return false;
				}
				
				
				if (p1.equals("ans")) {
					ans_id = Script.getSecondParameter(condition);
					String operator = Script.getParameter(condition, 2);
					cmp_value = Script.getParameter(condition, 3);
					String access_flag = Script.getParameter(condition, 4);
					if (ans_id == null || operator == null || cmp_value == null || access_flag == null)
						Console.println("Invalid expression: " + condition);
					else {
						for (int j=0; j < this.answerPackets.length; j++) {
							if (answerPackets[j] != null && answerPackets[j].answerId != null) {
								if (answerPackets[j].answerId.equals(ans_id)) {
									if (validateExpression(operator, cmp_value, answerPackets[j])) {
										return access_flag.equals("A");
									}
								}
							}						
						}
						
					}
				}
				
				if (p1.equals("hasans")) {
					String ans_id2 = Script.getSecondParameter(condition);
					String access_flag = Script.getParameter(condition, 2);
					if (ans_id2 == null || access_flag == null)
						Console.println("Invalid expression: " + condition);
					else { 
						for (int j=0; j < this.answerPackets.length; j++) {
							if (answerPackets[j] != null && answerPackets[j].answerId != null) {
								if (answerPackets[j].answerId.equals(ans_id2)) {
									return access_flag.equals("A");
								}
							}						
						}
					}
				}				
			}
		}
		return false;
	}
	
	// To be called by the Reactor Section when a question is answered
	public void questionAnswered(String quiz_item_id, String answer_question_id, AnswerPacket answerPacket) {
	    Console.println("questionAnswered "+ quiz_item_id);

		Console.println("section_id=" + this.sectionId +" answer_qid=" + answer_question_id);
		
		if (answerPacket != null) {
			answerPacket.answerSection = this.sectionId;
			answerPacket.answerId = answer_question_id;
			for (int i=0; i < this.surveyItems.length; i++) {
				if (surveyItems[i].objId.equals(quiz_item_id)) {
					answerPackets[i] = answerPacket;
					break;
				}
			}
		} else {
			resetAnswer(answer_question_id);
		}
	}
	
	/**
	 * Retrieves the answer packet of the given question
	 * @param obj_id The Question ID
	 * @return The answer packet for the specified question, or null if there is no match or no answer
	 */
	public AnswerPacket getAnswer(String obj_id) {
		for (int i=0; i < this.surveyItems.length; i++) {
			if (surveyItems[i].objId.equals(obj_id)) {
				return answerPackets[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Retrieves the answer of the given question as a string
	 * @param obj_id The Question ID
	 * @param rs The ReactorSection containing the survey 
	 * @return The answer string for the specified question, or an empty string if there is no match or no answer
	 */
	public String getAnswerString(String obj_id, ReactorSection rs) {
		for (int i=0; i < this.surveyItems.length; i++) {
			if (surveyItems[i].objId.equals(obj_id)) {
				
				// An item with this id but no answer yields "", the same as an unknown id.
				if (answerPackets[i] == null)
					return "";
									
				// Don't return the numeric answer from choice inputs but the answer string instead
				ContentObject cobj = rs.getObject(obj_id);
				
				if (cobj instanceof ChoiceInput) {
					ChoiceInput ci = (ChoiceInput) cobj;
					String s = ci.getItemLabel(answerPackets[i].answerNumber);
					if (s != null)
						return s;
				}
				 
				return answerPackets[i].asString();
			}
		}
		
		return "";
	}
	
	/**
	 * Four client fields come first, then the additional answers, then every stored answer in item
	 * order.
	 */
	public AnswerPacket getSurveyAnswerPacket() {
        ArrayList<AnswerPacket> answers = new ArrayList<AnswerPacket>();

		answers.add(new AnswerPacket(this.sectionId, "ClientStartTime",Long.toString(this.surveyStartTime))); // Time in millis for when the survey was started
		answers.add(new AnswerPacket(this.sectionId, "ClientEndTime",surveyEndTime != -1 ? String.valueOf(this.surveyEndTime) : Long.toString(System.currentTimeMillis()))); // Time in millis for when the survey was stopped
		answers.add(new AnswerPacket(this.sectionId, "ClientTz",TimeZone.getDefault().getID())); // Time zone ID
		answers.add(new AnswerPacket(this.sectionId, "ClientTzOfs",Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis())))); // Time offset compared to GMT	
		
        String additional_props = this.getProperty(PROPERTY_ADDITIONAL_ANSWERS);
        Console.println("additional_props: "+ additional_props);
        if (additional_props != null) {
            String[] proplist = ReactorController.splitString(additional_props, ",");
            for (int i = 0; i < proplist.length; i++) {
                // Entries look like "name=value", and entries without '=' are ignored. A "$" value
                // is taken from the first listener that resolves it, otherwise from a section
                // property; a value still null is dropped.
                int eqsign = proplist[i].indexOf('=');
                if (eqsign != -1) {
                    String name = proplist[i].substring(0, eqsign);
                    String value = proplist[i].substring(eqsign + 1);
                    if (value.startsWith("$")) {
                        String retval = null;
                        for (SectionListener sl : reactorSection.getReactorController().sectionListeners) {
                           retval = sl.getTextVariable(value, reactorSection);
                           if (retval != null) {
                               value = retval;
                               break;
                           }
                        }
                        if (retval == null) {
                            value = reactorSection.getPropertyValue(value.substring(1));
                        }
                    }
                    if (value != null) {
                        answers.add(new AnswerPacket(this.sectionId, name,
                                value));
                    }
                }
            }
        }
		
    	int i;
    	for (i=0; i < this.answerPackets.length; i++) {
			if(answerPackets[i] != null)
				answers.add(answerPackets[i]);		
    	}
    	
		return new AnswerPacket(this.sectionId, this.scheduleId, answers
				.toArray(new AnswerPacket[0]));
	}	
	
	/**
	 * Tests the condition against an answer to the current question
	 * @param operator the boolean operator
	 * @param cmp_value the value to compare to the answer
	 * @param answer the AnswerPacket
	 * @return true if condition is fulfilled
	 */
	public boolean validateExpression(String operator, String cmp_value, AnswerPacket answer) {
		
		boolean op_not_equal = operator.equals("!=");
		boolean op_equal = (operator.indexOf('=') != -1) && !op_not_equal;
		boolean op_gt = operator.startsWith(">");
		boolean op_lt = operator.startsWith("<");
		
		int anstype = answer.getType();
		
		if (anstype == ReactorPacket.PACKET_TYPE_CHOICE_ANSWER) {
			int cmpi = Integer.parseInt(cmp_value.trim());
			if (op_equal && answer.answerNumber == cmpi)
				return true;
			if (op_not_equal)
				return (answer.answerNumber != cmpi);
			if (op_gt)
				return (answer.answerNumber > cmpi);
			if (op_lt)
				return (answer.answerNumber < cmpi);
						
			return false;
		} else if (anstype == ReactorPacket.PACKET_TYPE_MULTI_CHOICE_ANSWER) {
			boolean selected = answer.isSelected(Integer.parseInt(cmp_value));
			
			if (op_equal)
				return selected;
			if (op_not_equal)
				return !selected;
		}

		boolean use_numeric_cmp = (anstype == 11);  
		int cmp_num = answer.answerNumber;
		
		// A text answer is compared as a number only when both sides parse as integers and the
		// test is not a contains test. Otherwise it is compared as text: = and != ignore case,
		// while "contains" is case-sensitive.
		if (anstype == 9) {
			try {
				cmp_num = Integer.parseInt(answer.inputAnswer);
				Integer.parseInt(cmp_value);
				use_numeric_cmp = operator.indexOf("contains") == -1;
			} catch (Exception e) {
			}

			if (!use_numeric_cmp) {
				// Ignore case even if the answers may be case sensitive
				if (op_equal)
					return answer.inputAnswer.equalsIgnoreCase(cmp_value);
				if (op_not_equal)
					return !answer.inputAnswer.equalsIgnoreCase(cmp_value);
				if (operator.startsWith("contains"))
					return answer.inputAnswer.indexOf(cmp_value) != -1;
				if (operator.startsWith("!contains"))
					return answer.inputAnswer.indexOf(cmp_value) == -1;
			}
		}
		
		if (use_numeric_cmp) {
			int cmpi = Integer.parseInt(cmp_value);
			if (op_equal && cmp_num == cmpi)
				return true;
			if (op_not_equal)
				return (cmp_num != cmpi);
			if (op_gt)
				return (cmp_num > cmpi);
			if (op_lt)
				return (cmp_num < cmpi);			
		}

		Console.println("Invalid condition or not implemented for answer type " + anstype);
		
		return false;		
	}
    
    
    /**
     * Retrieves the index of the first unanswered question in the survey. It ignores all question that evaluate to false so it can be used to find the first relevant question
     * @return The index of the first question that has no answer
     */
    public int getStartItemIndex() {
        for (int i=0; i < this.surveyItems.length; i++) {
            if (validateItemCondition(i) && this.answerPackets[i] == null)
                return i;
        }
        
        return 0;
    }
    
    /**
     * Retrieves the index of the question associated with the given ID
     * @param item_id The question ID to find index for
     * @return The index of the given question or -1 if invalid
     */
    public int getItemIndex(String item_id) {
        for (int i=0; i < this.surveyItems.length; i++) {
            if (this.surveyItems[i].objId.equals(item_id))
                return i;                
        }
        
        return -1;
    }
    
    /**
     * Returns true if the first given question is previous to the second one in the survey.
     * @param item The first question
     * @param previous_to_this The second question
     * @return true if the first question is asked before the second in this survey
     */
    public boolean isItemPreviousTo(String item, String previous_to_this) {
        // An unknown id gives index -1, so it counts as earlier than any known item.
        return (getItemIndex(item) < getItemIndex(previous_to_this));
    }
    
    /**
     * Only "nextendtarget" is handled; other fields are ignored.
     */
    @Override
    public void setField(String field, String value) {
    	if (field.equals("nextendtarget")) {
    		nextEndTarget = value;
    	}
    }
	
	/**
	 * @return The answers to all questions printed line by line
	 */
	public String getAnswerSummaryString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < this.answerPackets.length; i++) {
			if (answerPackets[i] != null) {
				ContentObject cobj = reactorSection.getObject(surveyItems[i].objId);
				String title = "";
				String value = answerPackets[i].asString();
				if (cobj instanceof TextInput) {
					title = ((TextInput) cobj).objectTitle;
				}
				
				if (cobj instanceof ChoiceInput) {
					ChoiceInput ci = (ChoiceInput) cobj;
					title = ci.getTitle();
					
					String lab = ci.getItemLabel(answerPackets[i].answerNumber);
					if (lab != null)
						value = lab;
				}
				
				if (cobj != null) {
					String p = cobj.getProperty(PROPERTY_SUMMARY_LABEL);
					if (p != null)
						title = p;
				}
				
				// A summary-label property overrides the title. A colon is added when it is
				// missing.
				if (title.length() > 0 && !title.endsWith(":"))
					title += ":";
				
				if (title.length() > 0)
					sb.append(title + " "); // If a title has been found we show it followed by the answer
				
				sb.append(value + "\n"); // The answer
			}			
		}
		return sb.toString();
	}	
	
	/**
	 * The write order must match restoreState: index, finished flag, count, then for each slot a
	 * presence flag and packet, then an optional next end target.
	 */
	public void saveState(DataOutputStream out) throws IOException {
		out.writeInt(currentItem);
		out.writeBoolean(surveyFinished);
		out.writeShort(answerPackets.length);
		
		for (int i=0; i < answerPackets.length; i++) {
			if (answerPackets[i] == null)
				out.writeBoolean(false);
			else {
				out.writeBoolean(true);
				answerPackets[i].writePacket(out);
			}
		}
		
		if (nextEndTarget == null)
			out.writeBoolean(false);
		else {
			out.writeBoolean(true);
			out.writeUTF(nextEndTarget); 
		}
	}
	
	public void restoreState(DataInputStream in) throws IOException {
		currentItem = in.readInt();
		surveyFinished = in.readBoolean();
		int count = in.readShort();
		// The array takes the saved length. surveyItems is not touched, so both must describe the
		// same items.
		answerPackets = new AnswerPacket[count];
		
		for (int i=0; i < count; i++) {
			if (in.readBoolean())
				answerPackets[i] = (AnswerPacket) ReactorPacket.readParsePacket(in);
			else
				answerPackets[i] = null;
		}	
		
		// Cleared first, so a state without a target does not keep an old one.
		nextEndTarget = null;
		
		if (in.readBoolean()) {
			nextEndTarget = in.readUTF();
		}
	}

	/**
	 * Returns the ContentObject that is previous to the referenced cid in the
	 * array of SurveyItems.
	 * @param cid The id of the surveyitem to find the previous context-object for
	 * @return The ContentObject that is closest to the given id in the 'previous' direction in this survey
	 */
	public ContentObject getPreviousContentObject(String cid)
	{
		for(int i = 0; i < this.surveyItems.length; i++)
		{
			SurveyItem si = surveyItems[i];
			// The first item has no predecessor, so it yields null, as does an unknown id.
			if(si.objId.equals(cid) && i > 0)
			{
				SurveyItem prevSurveyItem = surveyItems[i - 1];
				ContentObject obj = reactorSection.getObject(prevSurveyItem.objId);
				return obj;
			}
		}
		return null;
	}
	
    /**
     * Depending on style flags, shows the question id and the last answer given in the top-right
     * title. The history stores item indexes as strings, so the last entry indexes answerPackets.
     */
    private void setSurveyDebugging(String cid, ContentObject obj) {
        if (obj != null) {
            String text = "";
            boolean showQuestionId = reactorSection.getStyleFlag(
                    "show-question-id", null, false);
            if (showQuestionId) {
                text = cid;
            }

            // If we want the last result name and value in the top-right corner
            boolean showPreviousAnswer = reactorSection.getStyleFlag(
                    "show-previous-answer", null, false);
            if (showPreviousAnswer && this.invocationHistory != null) {
                if (this.invocationHistory.size() > 0) {
                    // Previous question we want the answer to.
                    if (this.invocationHistory.lastElement() != null
                            && this.invocationHistory.lastElement() instanceof String) {
                        String qid = (String) this.invocationHistory
                                .lastElement();
                        // Find the previous question's answer packets
                        AnswerPacket ap = this.answerPackets[Integer
                                .parseInt(qid)];

                        if (ap != null
                                && ap.getType() == ReactorPacket.PACKET_TYPE_MULTI_CHOICE_ANSWER) {
                            for (int i = 0; i < ap.answerIds.length; i++) {
                                if (ap.answerSelects[i])
                                    text = text + " " + ap.answerIds[i];
                            }
                        } else if (ap != null
                                && ap.getType() == ReactorPacket.PACKET_TYPE_CHOICE_ANSWER) {
                            text = text + " " + ap.answerNumber;
                        } else if (ap != null
                                && ap.getType() == 9) {
                            text = text + " " + ap.inputAnswer;
                        }
                    }
                }
            }

            Console.println("SurveyDebugging: " + text);

            // Debugging text is not empty, show it on screen.
            if (!text.equals("")) {
                obj.setProperty("top-right-title", text);
            }
        }
    }

    /**
     * Retrieves the root survey object
     * Scans up through the parent surveys until it finds the original survey
     * if a survey is nested in another survey, this returns the original survey
     * if this is the root survey, then returns this survey.
     * 
     * @return the root survey object
     */
    public SurveyObject getRootSurveyObject() {
        if (this.parentSurvey != null) {
            return this.parentSurvey.getRootSurveyObject();
        } else {
            return this;
        }
    }

}
