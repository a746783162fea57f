/*
 * Evaluates survey condition expressions and resolves function references such as answer(#q),
 * var(x) or random(1,6) against the current survey instance's answers. Each operand string is
 * resolved through resolveFunction. That method first offers the text to the
 * compassResolveFunction hook, then to the built-in function names, and finally to survey
 * variables and reactor replacements, producing an OperandValue. evaluateExpression compares two
 * such values in a fixed order: selection sets, membership of a value in an answer, numbers, then
 * strings. OperandValue objects are updated in place by later steps, and all lookups go through
 * the shared surveyInstance.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.net.AnswerPacket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class SurveyExpressionEvaluator implements ExpressionResolver.ExpressionEvaluator {
	/**
	 * Built with this evaluator as its ExpressionEvaluator; the eval and encode functions reach a
	 * resolver through surveyInstance.expressionEvaluator instead of this field.
	 */
	ExpressionResolver expressionResolver = new ExpressionResolver(this);
	SurveyInstance surveyInstance;
	
	public SurveyExpressionEvaluator(SurveyInstance si) {
		this.surveyInstance = si;
	}
	
	/**
	 * Resolves both operands, then tries set comparison, answer-packet membership, numeric
	 * comparison and string comparison in that order; the first branch that knows the operator
	 * returns. Operators that no branch handles, and any exception, end at the error log below and
	 * give false.
	 */
	@Override
	public boolean evaluateExpression(String left_op, String operator, String right_op, Map<String,Object> in_data) {
		try {
			OperandValue left_value = resolveFunctionOperand(left_op, in_data);
			OperandValue right_value = resolveFunctionOperand(right_op, in_data);
			
			// resolveFunctionOperand returns null only for a null right_op, so this is a unary
			// test; any operator other than "!" returns the parsed boolean unchanged.
			if (right_value==null) {
				// just op
					boolean eval = Script.parseBoolean(left_value.valueStr);
					return "!".equals(operator) ? !eval : eval;
			}
			
			// toSet returns null unless the operand is a type 45 packet, a type 9 choice,
			// multi-choice or grid answer, or a bracketed literal like "[1,2]", so this block runs
			// only when both sides give a set.
			Set<String> left_set = left_value.toSet();
			Set<String> right_set = right_value.toSet();
			
			// Ordering operators are subset tests: < means proper subset and <= means subset, e.g.
			// {1} < {1,2} is true and {1,2} < {1,2} is false; > and >= are the matching superset
			// tests. == and != compare whole sets regardless of order.
			if (left_set!=null && right_set!=null) {
				// if only one of the sets is based on an answer packet we need to resolve alternative ids back to regular ids
				// before we compare
				if (left_value.answerPacket!=null && right_value.answerPacket==null) {
					resolveAlternativeIds(right_set,left_value.answerPacket.answerId);
				}
	
				if (left_value.answerPacket==null && right_value.answerPacket!=null) {
					resolveAlternativeIds(left_set,right_value.answerPacket.answerId);
				}
				
				if (operator.equals("==")) {
					return left_set.equals(right_set);
				}
				else if (operator.equals("!=")) {
					return !left_set.equals(right_set);
				}
				else if (operator.equals("<")) {
					return right_set.containsAll(left_set) && !left_set.equals(right_set);
				}
				else if (operator.equals("<=")) {
					return right_set.containsAll(left_set);
				}
				else if (operator.equals(">")) {
					return left_set.containsAll(right_set)  && !right_set.equals(left_set);
				}
				else if (operator.equals(">=")) {
					return left_set.containsAll(right_set);
				}
			}
			
			// see if left op comes from answer packet
			if (left_value.answerPacket!=null && right_value.answerPacket==null) {
				// we aren't comparing multichoice answers between two different question
				// right hand side is normal operand, so just compare a multichoice set with value
				right_value.valueStr = surveyInstance.resolveChoiceReference(left_value.answerPacket.answerId,right_value.valueStr);
				
				// The plain value has already been mapped to a regular choice id above. For a type
				// 45 packet only == and != are handled, by parsing the value as an int and asking
				// isSelected. A non-numeric value throws, lands in the catch and yields false.
				if (left_value.answerPacket.getType()==45) {
					AnswerPacket mcap = (AnswerPacket) left_value.answerPacket;
					if (operator.equals("==")) {
						return mcap.isSelected(Integer.parseInt(right_value.valueStr));
					}
					else if (operator.equals("!=")) {
						return !mcap.isSelected(Integer.parseInt(right_value.valueStr));
					}
				}
				else if (left_value.answerPacket.getType()==9) {
					// Type 9 answers of multi-choice or grid objects hold a comma-separated id
					// list in inputAnswer; membership of the plain value is tested with
					// IncludeProcessor.arraySearch.
					if ((left_value.answerObj instanceof MultiChoiceInput) || (left_value.answerObj instanceof GridQuestion)){
						AnswerPacket tap = (AnswerPacket) left_value.answerPacket;
						String[] as = tap.inputAnswer.split(",");
						if (operator.equals("==")) {
							return IncludeProcessor.arraySearch(as, right_value.valueStr);
						}
						else if (operator.equals("!=")) {
							return !IncludeProcessor.arraySearch(as, right_value.valueStr);
						}
					}
				}
			}
			
			// see if right op comes from answer packet
			if (left_value.answerPacket==null && right_value.answerPacket!=null) {
				// we aren't comparing multichoice answers between two different question
				// left hand side is normal operand, so just compare value with a multichoice set
				left_value.valueStr = surveyInstance.resolveChoiceReference(right_value.answerPacket.answerId,left_value.valueStr);
				
				// Mirror of the left-side case with the operands swapped; other operators or
				// packet types fall through to the numeric and string comparison below.
				if (right_value.answerPacket.getType()==45) {
					AnswerPacket mcap = (AnswerPacket) right_value.answerPacket;
					if (operator.equals("==")) {
						return mcap.isSelected(Integer.parseInt(left_value.valueStr));
					}
					else if (operator.equals("!=")) {
						return !mcap.isSelected(Integer.parseInt(left_value.valueStr));
					}
				}
				else if (right_value.answerPacket.getType()==9) {
					if ((right_value.answerObj instanceof MultiChoiceInput) || (right_value.answerObj instanceof GridQuestion)) {
						AnswerPacket tap = (AnswerPacket) right_value.answerPacket;
						String[] as = tap.inputAnswer.split(",");
						if (operator.equals("==")) {
							return IncludeProcessor.arraySearch(as, left_value.valueStr);
						}
						else if (operator.equals("!=")) {
							return !IncludeProcessor.arraySearch(as, left_value.valueStr);
						}
					}
				}
			}
			
			
			// A side is numeric only when its text parsed as a double in the OperandValue
			// constructor, because valueNumeric otherwise keeps the Double.MIN_VALUE sentinel.
			if (left_value.isNumerical() && right_value.isNumerical()) {
				double left_number = left_value.valueNumeric;
				double right_number = right_value.valueNumeric;
	
				if (operator.equals("==")) {
					return left_number == right_number;
				}
				else if (operator.equals("!=")) {
					return left_number != right_number;
				}
				else if (operator.equals(">")) {
					return left_number > right_number;
				}
				else if (operator.equals(">=")) {
					return left_number >= right_number;
				}
				else if (operator.equals("<")) {
					return left_number < right_number;
				}
				else if (operator.equals("<=")) {
					return left_number <= right_number;
				}
			}
			else {
				// If exactly one side is quoted, the other is quoted too, so "abc" and abc compare
				// equal. Equality ignores case, while the ordering operators compare lengths only:
				// "abc" > "ab" is true, but "b" > "a" is false.
				String left = left_value.valueStr;
				String right = right_value.valueStr;
				
				if (Script.isQuoted(left) && !Script.isQuoted(right)) {
					right = Script.quoteString(right); 
				}
				
				if (!Script.isQuoted(left) && Script.isQuoted(right)) {
					left = Script.quoteString(left); 
				}
				
				int len1 = left.length();
				int len2 = right.length();
				
				if (operator.equals("==")) {
					return left.equalsIgnoreCase(right);
				}
				else if (operator.equals("!=")) {
					return !left.equalsIgnoreCase(right);
				}
				else if (operator.equals(">")) {
					return len1 > len2;
				}
				else if (operator.equals(">=")) {
					return len1 >= len2; 
				}
				else if (operator.equals("<")) {
					return len1 < len2;
				}
				else if (operator.equals("<=")) {
					return len1 <= len2;
				}
			}
		}
		catch (Exception e) {
			// Failed int parses, a null left operand and other runtime errors all end here and
			// fall through to the false return.
			Console.println("Could not evaluate", e);
		}
		
		// Reached after an exception or when no branch handled the operator, e.g. "<" between a
		// type 45 packet and a plain value.
		Console.println("Error: Could not evaluate expression "+left_op+" "+operator+" "+right_op);
		return false;
	}
	
	/**
	 * Resolves alternative ids in set to regular ids
	 * @param alt_ids
	 * @param question_id
	 */
	private void resolveAlternativeIds(Set<String> alt_ids, String question_id) {
		// Loops over an array copy because the set itself is changed inside the loop; each id is
		// removed and its resolved form added, so two ids that resolve to the same value collapse
		// into one entry.
		String[] ids = alt_ids.toArray(new String[alt_ids.size()]);
		
		for (int i=0; i<ids.length; i++) {
			String alt_id = ids[i];
			alt_ids.remove(alt_id);
			String resolved_id = surveyInstance.resolveChoiceReference(question_id, alt_id);
			alt_ids.add(resolved_id);
		}
	}
	
	
	/**
	 * Returns the resolved text, or f itself when resolveFunction yields null, as for empty input
	 * or answer() on a question without a packet; no in_data is passed.
	 */
	public String resolveFunctionString(String f,boolean format_for_user_display) {
		OperandValue val = resolveFunction(f,format_for_user_display,null);
		return val!=null ? val.valueStr : f;
	}
	
	/**
	 * A null f gives null, which evaluateExpression treats as a missing right operand; otherwise
	 * the result is never null, because unresolved text is wrapped as a literal OperandValue.
	 */
	public OperandValue resolveFunctionOperand(String f,Map<String,Object> in_data) {
		OperandValue value;		
		if (f==null) {
			value = null;		
		}
		else {
			value = resolveFunction(f,false,in_data);
			if (value==null) {
				value = new OperandValue(f);
			}
		}
		return value;
	}
	
	/**
	 * When resolution hands back exactly the input and it starts with $, the reactor section may
	 * still replace it; otherwise the resolved text is returned, or f when nothing resolved.
	 */
	public String resolveFunctionOrReactorVariable(String f) {
		OperandValue val = resolveFunction(f,false,null);
		String variableReplacement;
		if (val != null) {
			if (f.equals(val.valueStr) && f.startsWith("$")) {
				variableReplacement = surveyInstance.reactorSection.getVariableReplacement(f);
				if (variableReplacement != null) {
					return variableReplacement;
				}
			}
			
			variableReplacement = val.valueStr;
		}
		else {
			variableReplacement = f;
		}
		
		return variableReplacement;
	}

	
	/**
	 * Null or empty input gives null. Text starting with a digit, or quoted text, is a literal.
	 * Anything else is first offered to the hook, and only when the hook supplies no OperandValue
	 * are the built-in names matched by prefix, ending with survey variables, reactor replacements
	 * and finally the text itself.
	 */
	public OperandValue resolveFunction(String f, boolean format_for_user_display, Map<String,Object> in_data) {
		Console.println("resolveFunction("+f+","+format_for_user_display+")");
		OperandValue ov;
		
		// resolve function
		if (f==null || f.length()==0) {
			ov = null;
		}
		else {
			// Only the first character is checked, so "5abc" is also taken as a literal and simply
			// fails to parse as a number.
			if (Character.isDigit(f.charAt(0))) {
				ov = new OperandValue(f);
			}
			else if (Script.isQuoted(f)) {
				ov = new OperandValue(f);
			}
			else {
				// Each call builds a new map holding the function text, survey instance, display
				// flag and in_data when given. A handler answers by storing an OperandValue under
				// "value"; a value of any other type is ignored.
				HashMap<String,Object> hook_data = new HashMap<String,Object>();
				hook_data.put("function",f);
				hook_data.put("survey_instance",surveyInstance);
				if (in_data!=null) {
					hook_data.put("in_data",in_data);
				}
				hook_data.put("format_for_user_display", format_for_user_display);
				surveyInstance.reactorSection.getReactorController().getHookManager().throwHook("compassResolveFunction", hook_data);
				Object result = hook_data.get("value"); 
				if (result!=null && result instanceof OperandValue) {
					ov = (OperandValue) result;
				}
				else {
					// answerlabel always, and answer only when formatting for display, return
					// piped label text instead of the raw answer; an unresolved question yields
					// the function text itself.
					if (isFunction(f,"answerlabel")
					|| (isFunction(f,"answer") && format_for_user_display) ) {
						ov = getQuestionAnswerOperandValue(Script.getFirstParameter(f));
						
						if (ov==null) {
							Console.println("Could not resolve piped text for " + Script.getFirstParameter(f) + " , OperandValue = null");
							ov = new OperandValue(f);
						}
						else {
							ov.valueStr = getPipedAnswerText(ov,Script.getFirstParameter(f));
						}
					}
					else if (isFunction(f,"answer")) {
						// Raw answer used for comparisons; it is null when no packet exists, and
						// resolveFunctionOperand then falls back to the literal text.
						ov = getQuestionAnswerOperandValue(Script.getFirstParameter(f));
					}
					else {
						// Returns early for known shapes. A loop answer for a multi-choice item
						// wins, then type 45 and 10 packets use asString, and type 9 choice
						// answers and grid answers use inputAnswer. Any other answer matches none
						// of the later names, so it reaches the final branch, where ov is replaced
						// by the variable, reactor or plain-text lookup of f.
						if (isFunction(f,"answerid")) {
							ov = getQuestionAnswerOperandValue(Script.getFirstParameter(f));
							
							if (ov==null) {
								Console.println("Could not resolve answer id for " + Script.getFirstParameter(f) + " , OperandValue = null");
								return new OperandValue(f);
							}
							String loop_answer_id = getLoopAnswer(ov,Script.getFirstParameter(f));
							
							if (loop_answer_id != null) {
								ov.valueStr = loop_answer_id;
								// With the packet cleared, evaluateExpression treats the loop
								// answer as an ordinary value, not as a selection set or
								// membership source.
								ov.answerPacket = null;
								return ov;
							}
							
							// A missing answer has already returned above, so ov is set for the
							// type checks below.
							if (ov.answerPacket.getType()==45) {
								ov.valueStr = ov.answerPacket.asString();
								return ov;
							}
							
							if (ov.answerPacket.getType()==10) {
								ov.valueStr = ov.answerPacket.asString();
								return ov;
							}
							
							if (ov.answerPacket.getType()==9
									&& (ov.answerObj instanceof MultiChoiceInput || ov.answerObj instanceof ChoiceInput)) {
								ov.valueStr = ov.answerPacket.inputAnswer;
								return ov;
							}
							
							if (ov.answerObj instanceof GridQuestion) {
								ov.valueStr = ov.answerPacket.inputAnswer;
								return ov;
							}
							// any other answer continues with the checks below
						}
						
						// Replaces the answer with choice aliases. Single choice and form answers
						// use inputAnswer for type 9 and answerNumber otherwise, and multi-choice
						// joins the aliases of its ids with commas. Grids need a row after a dot,
						// e.g. answeralias(#q.r1), and map each column to its alias, its id, or ?
						// when the column is unknown.
						if (isFunction(f,"answeralias")) {
							ov = getQuestionAnswerOperandValue(Script.getFirstParameter(f));
							
							if (ov==null) {
								Console.println("Could not resolve answer alias for " + Script.getFirstParameter(f) + " , OperandValue = null");
								ov = new OperandValue(f);
							}
							else if (ov.answerObj instanceof ChoiceInput) {
								ChoiceInput ci = (ChoiceInput) ov.answerObj;
								if (ov.answerPacket.getType()==9) {
									ov.valueStr = surveyInstance.getChoiceItemAlias(ci.choiceItems, ov.answerPacket.inputAnswer);
								}
								else {
									ov.valueStr = surveyInstance.getChoiceItemAlias(ci.choiceItems, ov.answerPacket.answerNumber);
								}
							}
							else if (ov.answerObj instanceof Form) {
								// A form is mapped to its choice input; when it has none, the raw
								// answer text is kept.
								ChoiceInput ci = surveyInstance.getChoiceInputForContentObject(ov.answerObj);
								if (ci!=null) {
									if (ov.answerPacket.getType()==9) {
										ov.valueStr = surveyInstance.getChoiceItemAlias(ci.choiceItems, ov.answerPacket.inputAnswer);
									}
									else {
										ov.valueStr = surveyInstance.getChoiceItemAlias(ci.choiceItems, ov.answerPacket.answerNumber);
									}
								}
							}
							else if (ov.answerObj instanceof MultiChoiceInput) {
								MultiChoiceInput mci = (MultiChoiceInput) ov.answerObj;
								if (ov.answerPacket.getType()==45) {
									StringBuffer sb = new StringBuffer();
									
									// answerIds and answerSelects are read as parallel arrays;
									// only selected positions contribute an alias.
									for (int i=0; i<ov.answerPacket.answerIds.length;i++) {
										if (ov.answerPacket.answerSelects[i]) {
											if (sb.length() > 0) {
												sb.append(",");
											}
											sb.append(surveyInstance.getChoiceItemAlias(mci.choiceItems, ov.answerPacket.answerIds[i]));
										}
									}
									
									ov.valueStr = sb.toString();								
								}
								else if (ov.answerPacket.getType()==9) {
									StringBuffer sb = new StringBuffer();
									String[] as = ov.answerPacket.inputAnswer.split(",");
									for (int i=0; i<as.length; i++) {
										if (sb.length() > 0) {
											sb.append(",");
										}
										sb.append(surveyInstance.getChoiceItemAlias(mci.choiceItems, as[i]));
									}
									ov.valueStr = sb.toString();
								}
							}
							else if (ov.answerObj instanceof GridQuestion) {
								GridQuestion gq = (GridQuestion) ov.answerObj;
								String qref = Script.getFirstParameter(f);
								int dotpos = qref.indexOf(".");
								
								// Without a dot there is no row, so a message text is returned in
								// place of the answer.
								if (dotpos==-1) {
									ov.valueStr = "no row id defined";								
								}
								else {
									StringBuffer sb = new StringBuffer();
									String[] as = ov.answerPacket.inputAnswer.split(",");
									for (String ans : as) {
										if (sb.length() > 0) {
											sb.append(",");
										}
		
										GridChoiceItem item = gq.getColumnItem(ans);
										if (item == null) {
											sb.append("?");
										}
										else if (item.getAlias() != null) {
											sb.append(item.getAlias());
										}
										else {
											sb.append(item.getId());
										}
									}
									
									ov.valueStr = sb.toString();								
								}
							}
						}
						else if (isFunction(f,"anscount")) {
							String answerCount = surveyInstance.getAnswerCount(Script.getFirstParameter(f));
							ov = new OperandValue(answerCount);
						}
						else if (isFunction(f,"hasans") || isFunction(f,"hasanswer")) {
							String ans_id = Script.getFirstParameter(f);
							String answer_count = surveyInstance.getAnswerCount(ans_id);
							// The count arrives as text and is parsed here; a non-numeric count
							// throws out of resolveFunction, and evaluateExpression then returns
							// false.
							String s = Integer.parseInt(answer_count) > 0 ? "1" : "0";
							ov = new OperandValue(s);
						}
						else if (isFunction(f,"hasdisplayed")) {
							String ans_id = Script.getFirstParameter(f);
							// hasdisplayed resolves the reference before calling getAnswer, while
							// isset passes its parameter unchanged; both give "1" whenever a
							// packet exists.
							ans_id = surveyInstance.resolveItemReference(ans_id);
		
							AnswerPacket ap = surveyInstance.getAnswer(ans_id);
							
							String s = ap==null ? "0" : "1";
							
							ov = new OperandValue(s);
						}
						else if (isFunction(f,"isset")) {
							String var = Script.getFirstParameter(f);
							AnswerPacket ap = surveyInstance.getAnswer(var);
							
							String s = ap==null ? "0" : "1";
							
							ov = new OperandValue(s);
						}
						else if (isFunction(f,"loopcount")) {
							// The loop id is the first argument; the second argument is an int
							// that defaults to 0.
							String s = String.valueOf(surveyInstance.getLoopCount(Script.getFirstParameter(f),Script.getIntParameter(f, 1, 0)));
							ov = new OperandValue(s);
						}
						else if (isFunction(f,"random")) {
							int min = Script.getIntParameter(f, 0, 1);
							int max = Script.getIntParameter(f, 1, 10);
							
							// Picks an integer from min to max inclusive, with defaults of 1 and
							// 10. For min 3 and max 5, random*3 lies in [0,3), the int cast gives
							// 0 to 2, and the result is 3, 4 or 5.
							int rand = min + (int) java.lang.Math.abs(java.lang.Math.random() * ((max - min) + 1));
							String s = String.valueOf(rand);
							ov = new OperandValue(s);
						}
						else if (isFunction(f,"trunc")) {
							try {
								// The argument is resolved first, so trunc($x) works on a
								// variable. The int cast drops the fraction toward zero (-2.7
								// becomes -2), and any parse failure gives the error text.
								double value = Double.parseDouble(resolveFunctionOrReactorVariable(Script.getFirstParameter(f)).toString());
								String s = String.valueOf((int) value);
								ov = new OperandValue(s);
							}
							catch (Exception e) {
								ov = new OperandValue("TRUNCATE ERROR");
							}
						}
						else if (isFunction(f,"round")) {
							try {
								double value = Double.parseDouble(resolveFunctionOrReactorVariable(Script.getFirstParameter(f)).toString());
								// Decimal places come from the second argument, default 0; the
								// rounding itself is done by the reactor section.
								String s = surveyInstance.reactorSection.roundValue(value, Script.getIntParameter(f, 1, 0));
								ov = new OperandValue(s);
							}
							catch (Exception e) {
								ov = new OperandValue("ROUND ERROR");
							}
						}
						else if (isFunction(f,"var")) {
							// A missing variable yields visible text naming it instead of null,
							// and the result is passed through Script.unquoteString.
							String ret = surveyInstance.getVariable(Script.getFirstParameter(f), null);
							if (ret==null) {
								ret = "UndefinedVariable: " + Script.getFirstParameter(f);								
							}
							String s = Script.unquoteString(ret);
							ov = new OperandValue(s);
						}
						else if (isFunction(f,"isoverquota")) {
							String overQuota = surveyInstance.isOverQuota(Script.getFirstParameter(f));
							ov = new OperandValue(overQuota);
						}
						else if (isFunction(f,"entriestoday")) {
							int entries_today = surveyInstance.getSurveyHandler().getRespondentState().getEntriesToday( surveyInstance.surveyObject.getSurveyId());
							String s = String.valueOf(entries_today);
							ov = new OperandValue(s);
						}
						else if (isFunction(f,"respondentstatevar")) {
							String variable = Script.getFirstParameter(f);
							String value = surveyInstance.getSurveyHandler().getRespondentState().getVariable(variable);
							ov = new OperandValue(value);
						}
						else if (isFunction(f,"eval")) {
							String value = Script.getFirstParameter(f);
							// The argument is run through the expression resolver reached via
							// surveyInstance; encode then URL-encodes the result as UTF-8 and
							// keeps the unencoded text if encoding fails.
							String resolved_value = surveyInstance.expressionEvaluator.expressionResolver.resolveValue(value);
							ov = new OperandValue(resolved_value);
						}
						else if (isFunction(f,"encode")) {
							String value = Script.getFirstParameter(f);
							String resolved_value = surveyInstance.expressionEvaluator.expressionResolver.resolveValue(value);
							String encoded_value = null;
							
							try {
								encoded_value = URLEncoder.encode(resolved_value,"UTF-8");
							}
							catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							if (encoded_value!=null) {
								ov = new OperandValue(encoded_value);
							}
							else {
								ov = new OperandValue(resolved_value);
							}
						}
						else if (isFunction(f,"barcodeanswertype")) {
							ov = getBarcodeQuestionAnswerTypeOperandValue(Script.getFirstParameter(f));
						}
						else if (isFunction(f,"multitypeanswer")) {
							ov = getQuestionAnswerOperandValue(Script.getFirstParameter(f));
						}
						else if (isFunction(f,"getmenustate")) {
							String menuId = Script.getFirstParameter(f);
							menuId = surveyInstance.resolveItemReference(menuId);
							String itemId = Script.getSecondParameter(f);
							String clear_on_answer = Script.getThirdParameter(f);
							// A third argument of "1" requests clear-on-answer; when no state is
							// stored, the menu state defaults to "1".
							String menu_state = surveyInstance.getMenuStateFromAnswer(menuId, itemId, clear_on_answer!=null && clear_on_answer.equals("1"));
							if (menu_state==null) {
								menu_state = "1";
							}
							ov = new OperandValue(menu_state);
						}
						else {
							// finally just look for variables with this alias 
							String var = surveyInstance.getVariable(f,null);
							// When neither a variable nor, outside display mode, a reactor
							// replacement exists, the text itself becomes the operand.
							if (var!=null) {
								ov = new OperandValue(var);
							}
							else {
								// perform reactor variable replacement unless we are outputting to the user
								if (!format_for_user_display) {
									String ret = surveyInstance.reactorSection.getVariableReplacement(f);
									
									if (ret!=null) {
										ov = new OperandValue(ret);
										return ov;
									}
								}
								
								ov = new OperandValue(f);
							}
						}
					}
				}
			}
		}
		
		return ov;
	}
	
	/**
	 * Resolves the item like getQuestionAnswerOperandValue but discards any dotted suffix, and
	 * uses the active question when no reference is given. For a type 37 answer on a type 39
	 * object it switches to the input_type sub-answer, returning an empty value when that is
	 * absent.
	 */
	public OperandValue getBarcodeQuestionAnswerTypeOperandValue(String qref) {
		if (qref==null || qref.length()==0) {
			// if no parameter given, we use last item
			SurveyInstance.QuestionInstance qi = surveyInstance.getActiveQuestion();
			qref = "#" + qi.itemId;
		}
		
		int dotpos = qref.indexOf(".");
		if (dotpos!=-1) {
			qref = qref.substring(0, dotpos);
		}
		
		String item_id = surveyInstance.resolveItemReference(qref);
		String ans_id = item_id;
		
		// ensure we get last answer of repeating items 
		SurveyInstance.QuestionInstance qi = surveyInstance.getLastQuestionInstance(ans_id);
		if (qi!=null) {
			ans_id = qi.mainAnswerId;
		}
		
		ContentObject cobj = surveyInstance.reactorSection.getObject(surveyInstance.getInvokeTarget(item_id));
		AnswerPacket ap = surveyInstance.getAnswer(ans_id);
		
		if (ap!=null && ap.getType()==37
				&& cobj.getObjectType()==39) {
			// use the input type sub-answer of the multi answer
			AnswerPacket input_type_ap = ap.getAnswerPacketWithObjectId("input_type"); 
			
			if (input_type_ap==null) {
				return new OperandValue("");
			}
			
			ap = input_type_ap;
		}
		
		OperandValue val = new OperandValue(ap,cobj);
		return val;
	}

	/**
	 * Splits a reference like "#q.r1" into an item and a sub-reference, finds the latest answer,
	 * then narrows the packet. Grid answers go to the row packet, form types multiple_text,
	 * multiple_numeric and multitype go to item.sub (multitype without a sub goes to "action"),
	 * and type 37 answers on type 39 objects go to the sub-answer with the item id. Returns null
	 * when no packet remains.
	 */
	public OperandValue getQuestionAnswerOperandValue(String qref) {
		if (qref==null || qref.length()==0) {				
			// if no parameter given, we use last item
			SurveyInstance.QuestionInstance qi = surveyInstance.getActiveQuestion();
			qref = "#" + qi.itemId;
		}
		
		String subref = null;
		
		int dotpos = qref.indexOf(".");
		if (dotpos!=-1) {
			// may be dynamic grid id
			subref = qref.substring(dotpos+1);
			qref = qref.substring(0, dotpos);
		}
		
		String item_id = surveyInstance.resolveItemReference(qref);
		String ans_id = item_id;
		
		// ensure we get last answer of repeating items 
		SurveyInstance.QuestionInstance qi = surveyInstance.getLastQuestionInstance(ans_id);
		if (qi!=null) {
			ans_id = qi.mainAnswerId;
		}
		
		ContentObject cobj = surveyInstance.reactorSection.getObject(surveyInstance.getInvokeTarget(item_id));
		AnswerPacket ap = surveyInstance.getAnswer(ans_id);
		
		// first of all, look for grid items
		if (ap!=null && cobj instanceof GridQuestion && GridQuestion.isGridAnswerPacket(ap)) {
			GridQuestion gq = (GridQuestion) cobj;
			// The row reference is normalised by the grid, then joined to the answer id with a
			// dot; form sub-answers below use the item id instead.
			subref = gq.resolveRowReference(subref);
			ap = ap.getAnswerPacketWithObjectId(ans_id + "." + subref);
		}
		// now let's look for form items
		else if (ap!=null && cobj instanceof Form) {
			AnswerPacket type_ap = ap.getAnswerPacketWithObjectId("type");
			if (type_ap!=null) {
				String type_str = type_ap.asString();

				// extract sub ref for multiple_text and multiple_numerical input types
				if (type_str.equals("multiple_text") || type_str.equals("multiple_numeric")) {
					ap = ap.getAnswerPacketWithObjectId(item_id + "." + subref);
				}
				
				// extract sub ref for multitype
				if (type_str.equals("multitype")) {
					if (subref!=null) {
						ap = ap.getAnswerPacketWithObjectId(item_id + "." + subref);	
					}
					else {
						ap = ap.getAnswerPacketWithObjectId("action");
					}
				}
			}
		}

		// now get value from multitype sub-answer
		if (ap!=null && ap.getType()==37
		&& cobj.getObjectType()==39) {
			ap = ap.getAnswerPacketWithObjectId(item_id);
		}
		
		OperandValue val;
		
		if (ap==null) {
			Console.println("Answer packet not found for " + qref);
			val = null;
		}
		else {
			DateInput date_input = surveyInstance.getDateInputForItemId(item_id);
			
			val = new OperandValue(ap,cobj);
			
			// Type 38 answers of date inputs become text in the default locale: mode 1 gives the
			// date, mode 2 the time, mode 3 both. Any other mode leaves an empty string, and
			// valueNumeric is not recomputed.
			if (ap.getType()==38 && date_input!=null) {
				String date_string = "";
				
				if (date_input.getMode()==3) {
					SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
					date_string = simp.format(ap.dateAnswer);
				}
				
				if (date_input.getMode()==1) {
					SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					date_string = simp.format(ap.dateAnswer);
				}
				
				if (date_input.getMode()==2) {
					SimpleDateFormat simp = new SimpleDateFormat("HH:mm", Locale.getDefault());
					date_string = simp.format(ap.dateAnswer);
				}
				
				val.valueStr = date_string;
			}
		}
		
		return val;
	}
	
	/**
	 * Only multi-choice items with a reference consult the active loop state, keyed by the
	 * resolved item id; null is returned otherwise.
	 */
	public String getLoopAnswer(OperandValue val,String qref) {
		if (val.answerObj instanceof MultiChoiceInput) {
			MultiChoiceInput mci = (MultiChoiceInput) val.answerObj;
			if (qref!=null) {
				String loopAnswer = surveyInstance.getActiveLoopState().getLoopAnswer(surveyInstance.resolveItemReference(qref), mci);
				if (loopAnswer!=null) {
					return loopAnswer;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Turns the answer into user-facing labels, storing them in val.valueStr and returning them.
	 * Single choice and form answers map type 9 input or the answer number to an item label,
	 * keeping the raw text when no label is found. Multi-choice prefers loop pipe text, otherwise
	 * joining labels with ", ". Grids need a row reference and use the label, then the alias, then
	 * the id.
	 */
	public String getPipedAnswerText( OperandValue val,String qref) {
		if (val.answerObj instanceof ChoiceInput) {
			ChoiceInput ci = (ChoiceInput) val.answerObj;
			String lab = null;
			if (val.answerPacket.getType()==9) {
				lab = ci.getItemLabel(val.valueStr);
			}
			else {
				// A failed lookup by number is swallowed so the inputAnswer text can be tried
				// next.
				try {
					lab = ci.getItemLabel(val.answerPacket.answerNumber);
				}
				catch (Exception e) {
				}

				if (lab==null && val.answerPacket.inputAnswer!=null) {
					lab = ci.getItemLabel(val.answerPacket.inputAnswer);
				}
				
			}
			
			if (lab!=null) {
				val.valueStr = lab;
			}
		}
		else if (val.answerObj instanceof Form) {
			ChoiceInput ci = surveyInstance.getChoiceInputForContentObject(val.answerObj);
			if (ci!=null) {
				String lab = null;
				if (val.answerPacket.getType()==9) {
					lab = ci.getItemLabel(val.valueStr);
				}
				else {
					try {
						lab = ci.getItemLabel(val.answerPacket.answerNumber);
					}
					catch (Exception e) {
					}
					
					if (lab==null && val.answerPacket.inputAnswer!=null) {
						lab = ci.getItemLabel(val.answerPacket.inputAnswer);
					}
					
				}
				
				if (lab!=null) {
					val.valueStr = lab;
				}
			}
		}
		else if (val.answerObj instanceof MultiChoiceInput) {
			MultiChoiceInput mci = (MultiChoiceInput) val.answerObj;
			if (qref!=null) {
				// Loop pipe text is returned directly and is not stored in val.
				String pipe_text = surveyInstance.getActiveLoopState().getPipeText(surveyInstance.resolveItemReference(qref), mci);
				if (pipe_text!=null) {
					return pipe_text;
				}
			}

			StringBuffer sb = new StringBuffer();
			// Selected positions of a type 45 packet give the labels; for type 9 the comma list
			// already in valueStr is split instead.
			if (val.answerPacket.getType()==45) {
				for (int i=0; i<val.answerPacket.answerIds.length; i++) {
					if (val.answerPacket.answerSelects[i]) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(mci.getLabelForItemWithId(val.answerPacket.answerIds[i]));
					}
				}
			}
			else if (val.answerPacket.getType()==45 && val.answerPacket.inputAnswer!=null) {
				for (String s : val.answerPacket.inputAnswer.split(",")) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(mci.getLabelForItemWithId(s));
				}
			}
			else if (val.answerPacket.getType()==9 && val.valueStr!=null) {
				String[] answers = val.valueStr.split(",");
				
				for (String answer : answers) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(mci.getLabelForItemWithId(answer));
				}
			}
				
			// Packet types not handled above leave an empty string here.
			val.valueStr = sb.toString();
		}
		else if (val.answerObj instanceof GridQuestion) {
			GridQuestion gq = (GridQuestion) val.answerObj;
			// qref is the full reference including its dotted part, unlike the split form inside
			// getQuestionAnswerOperandValue.
			int dotpos = qref.indexOf(".");
			
			if (dotpos==-1) {
				val.valueStr = "no row id defined";								
			}
			else {
				StringBuffer sb = new StringBuffer();
				String[] as = val.answerPacket.inputAnswer.split(",");
				for (String ans : as) {
					if (sb.length() > 0) {
						sb.append(", ");
					}

					GridChoiceItem item = gq.getColumnItem(ans);
					if (item == null) {
						sb.append("?");
					}
					else if (item.getLabel() != null) {
						sb.append(item.getLabel());
					}
					else if (item.getAlias() != null) {
						sb.append(item.getAlias());
					}
					else {
						sb.append(item.getId());
					}
				}
				
				val.valueStr = sb.toString();								
			}
		}
		
		return val.valueStr;
	}
	
	/**
	 * Prefix match on name plus "(" with or without a leading $: "$var(x)" and "var(x)" both match
	 * "var", but "variable(x)" does not.
	 */
	public static boolean isFunction(String f,String function_name) {
		return f.startsWith("$" + function_name + "(") ? true : f.startsWith(function_name + "(");
	}
	
	/**
	 * Holds an operand as text plus, when it came from an answer, its packet and content object.
	 * valueNumeric keeps Double.MIN_VALUE unless the text parses, and isNumerical tests exactly
	 * that. Later code rewrites valueStr in place without recomputing valueNumeric.
	 */
	public class OperandValue {
		AnswerPacket answerPacket = null;
		ContentObject answerObj = null;
		double valueNumeric = Double.MIN_VALUE;
		String valueStr;
		
		/**
		 * ap must be non-null, since its asString text becomes the value.
		 */
		OperandValue(AnswerPacket ap,ContentObject input_obj) {
			answerPacket = ap;
			answerObj = input_obj;
			valueStr = ap.asString();
			
			try {
				valueNumeric = Double.parseDouble(valueStr);
			}
			catch (Exception e) {
			}
		}
		
		public OperandValue(String str) {
			valueStr = str;
			
			try {
				valueNumeric = Double.parseDouble(valueStr);
			}
			catch (Exception e) {
			}
		}
		
		public String getValueStr() {
			return valueStr;
		}
		
		/**
		 * @return set of ids selected / input
		 */
		public Set<String> toSet() {
			// Checked in priority order. Type 45 packets give their selected ids as strings, and
			// type 9 choice, multi-choice or grid answers split inputAnswer on commas. A literal
			// like "[1,,2]" gives {1,2} with empty parts dropped, and "[]" gives an empty set.
			// Anything else returns null.
			Set<String> set = null;
			
			if (answerPacket!=null && answerPacket.getType()==45) {
				set = new HashSet<String>();
				int[] selected_ids = answerPacket.getSelectedAnswers();
				for (int i=0; i<selected_ids.length; i++) {
					set.add(""+selected_ids[i]);
				}
			}
			else if (answerObj!=null && (answerObj instanceof MultiChoiceInput || answerObj instanceof ChoiceInput || answerObj instanceof GridQuestion)
					&& answerPacket!=null && answerPacket.getType()==9 && answerPacket.inputAnswer!=null) {
				set = new HashSet<String>();
				String[] values = answerPacket.inputAnswer.split(Pattern.quote(","));
				for (int i=0; i<values.length; i++) {
					set.add(values[i]);
				}
			}
			else if (valueStr!=null && valueStr.startsWith("[") && valueStr.endsWith("]")) {
				set = new HashSet<String>();
				String inner_value = valueStr.substring(1,valueStr.length()-1);
				if (inner_value.length()!=0) {
					String[] values = inner_value.split(Pattern.quote(","));
					for (int i=0; i<values.length; i++) {
						if (values[i].length()!=0) {
							set.add(values[i]);
						}
					}
				}
			}
			
			return set;
		}
		
		/**
		 * Double.MIN_VALUE is the smallest positive double and serves as the not-numeric sentinel,
		 * so text parsing to exactly that value also reads as non-numeric.
		 */
		boolean isNumerical() {
			return valueNumeric!=Double.MIN_VALUE;
		}
	}

	/**
	 * Variables from the expression resolver take the same path as functions, including the
	 * reactor fallback for unchanged $ names.
	 */
	@Override
	public String resolveVariable(String var) {
		return resolveFunctionOrReactorVariable(var);
	}
}
