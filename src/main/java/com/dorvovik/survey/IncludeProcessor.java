/*
 * Expands "include" entries so that a question's choice list can pull in the choices of another
 * survey question. recurseIncludes walks the survey item tree depth-first, and processInclude
 * resolves each leaf to its content object; choice-bearing objects then have each menu item that
 * names an include-from source replaced by prefixed copies of that source's choices, optionally
 * narrowed by include-only/include-exclude lists and given a generated answer condition. Per-item
 * state ensures each survey item is expanded at most once, while a stack of content object ids
 * being expanded detects include cycles. Grid rows and columns are rebuilt separately from their
 * XML, where an include can keep or drop choices by the last answer given to the source question.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ChoiceIncludible;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.MenuItem;
import com.dorvovik.net.AnswerPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class IncludeProcessor {

	public static final String PROPERTY_HAS_INCLUDE="has-include";
	public static final String PROPERTY_INCLUDE_FROM="include-from";
	public static final String PROPERTY_INCLUDE_ONLY="include-only";
	public static final String PROPERTY_INCLUDE_EXCLUDE="include-exclude";
	public static final String PROPERTY_INCLUDE_FILTER="include-filter";
	public static final String PROPERTY_INCLUDE_FILTER_INVERT="include-filter-invert";
	
	public static final String FILTER_NONE="false";
	public static final String FILTER_REPLACE="replace";
	public static final String FILTER_AND="and";
	public static final String FILTER_OR="or";
	
	public static final int STATE_NONE=0;
	public static final int STATE_FAILED=-1;
	public static final int STATE_DONE=2;
	
	/**
	 * Keyed by survey item id; a missing key reads as STATE_NONE, and processInclude writes DONE
	 * or FAILED, so later visits to the same item skip it.
	 */
	private Map<String, Integer> includeState=new HashMap<String, Integer>();
	
	/**
	 * Ids of content objects whose choices are being expanded right now, innermost on top; meeting
	 * an id that is already here means nested includes loop back.
	 */
	private Stack<String> includeStack=new Stack<String>();
	
	private SurveyInstance surveyInstance;
	
	public IncludeProcessor(SurveyInstance si) {
		this.surveyInstance=si;
	}
	
	public void recurseIncludes() {
		this.recurseIncludes(surveyInstance.surveyObject.surveyItemsRoot);
	}
	
	/**
	 * Folders only recurse into their sub-items; non-folder items are the ones whose includes are
	 * expanded.
	 */
	public void recurseIncludes(CompassSurveyItem csi) {
		if (csi.isFolder()) {
			Console.println("INC recurse F ");
			for (CompassSurveyItem sub :csi.subItems) {
				recurseIncludes(sub);
			}
		} else {
			Console.println("INC recurse I "+csi.itemId);
			processInclude(csi);
		}
	}
	
	public void processInclude(CompassSurveyItem csi) {
		int newstate=STATE_DONE;
		
		// Items already marked DONE or FAILED are skipped, so a source expanded early through a
		// nested include is not expanded again.
		if (getState(csi.itemId)==STATE_NONE) {
			// the state is recorded on every exit path, including a detected cycle
			process_include:
			try {
				// A missing invoke target or content object breaks out of the labeled block and
				// leaves the item marked DONE with nothing changed.
				String cobj_id=surveyInstance.getInvokeTarget(csi);				
				if (cobj_id==null) break process_include;
				ContentObject cobj=surveyInstance.reactorSection.getObject(cobj_id);
				if (cobj==null) break process_include;
				if (cobj instanceof ChoiceIncludible) {
					// The cycle check runs before pushing, so the repeated id is not pushed a
					// second time and its choices stay unexpanded on this path.
					if (includeStack.contains(cobj_id)) {
						Console.w("dependency cycle detected, bailing out of "+cobj_id);
						StringBuilder sb = new StringBuilder();
						for (String s : includeStack)
						{
						    sb.append(s);
						    sb.append(" ");
						}
						Console.w("stack: '"+sb+"'");
						newstate=STATE_FAILED;
						break process_include;
					}
					// Pushed before includeChoices because that call can reach processInclude
					// again through includeProcessMenuItem, and those nested calls must see this
					// id on the stack.
					includeStack.push(cobj_id);
					
					includeChoices(cobj);
					
					// Nested calls should leave the stack balanced; a mismatch is only logged and
					// the top is popped regardless.
					String top=includeStack.peek();
					if (!top.equals(cobj_id)) Console.w("top of stack mismatch, got '"+top+"' expected '"+cobj_id+"'");
					includeStack.pop();
				}
				
			} finally {
				setState(csi.itemId, newstate);
			}
		}
	}
	
	/**
	 * Rebuilds the item list in order, putting each include's expansion where the include item
	 * stood; e.g. [a, inc, b] with inc expanding to [Q7:x, Q7:y] becomes [a, Q7:x, Q7:y, b]. An
	 * empty expansion removes the include item. Items and has-include are written only when at
	 * least one include was found.
	 */
	public void includeChoices(ContentObject cobj) {
		if (cobj instanceof ChoiceIncludible) {
			ChoiceIncludible ci=(ChoiceIncludible)cobj;
			MenuItem[] mis=ci.getItems();

			List<MenuItem> rv=new ArrayList<MenuItem>();
			
			boolean changed=false;
		
			for (MenuItem mi : mis) {
				List<MenuItem> replacement=includeProcessMenuItem(mi, cobj);
			
				// A null result means the item is not an include, or its source could not be used,
				// so the item is kept as it is.
				if (replacement==null) {					
					rv.add(mi);
				} else {
					changed = true;
					for (MenuItem newmi : replacement) {
						rv.add(newmi);
					}
				}
			}

			if (changed) {
				cobj.setProperty(PROPERTY_HAS_INCLUDE, "true");
				MenuItem[] newitems = rv.toArray(new MenuItem[rv.size()]);
				ci.setItems(newitems);
			}
		}

	}
	
	/**
	 * Returns null when the item is not an include or its source cannot be resolved or used;
	 * otherwise returns the list of copied choices, which may be empty.
	 */
	public List<MenuItem> includeProcessMenuItem(MenuItem mi, ContentObject cobj_to) {
		String include_from=mi.getProperty(PROPERTY_INCLUDE_FROM);
		
		List<MenuItem> rv;
		
		if (include_from==null || include_from.length()==0) {
			rv=null;
		} else {
			CompassSurveyItem from=surveyInstance.surveyObject.surveyItemsRoot.findQuestion(include_from);			
			if (from==null) {
				Console.w("cannot include from nonexistent item "+include_from);
				rv=null;
			} else {
				// Expanding the source first means its own includes are already flattened into its
				// items before they are copied here.
				processInclude(from);
						
				String cobj_id=surveyInstance.getInvokeTarget(from);
				ContentObject cobj=surveyInstance.reactorSection.getObject(cobj_id);

				
				
				if (cobj==null) {
					Console.w("cannot include from item "+from+" nonexistent contentobject "+cobj_id);
					rv=null;
				} else {
					
					// The source's anchor and single_choice lists are appended to the target's,
					// prefixed with the source item id so they match the renamed copies.
					inheritListProperty(cobj_to, cobj, "anchor", from.itemId);
					inheritListProperty(cobj_to, cobj, "single_choice", from.itemId);
					
					String include_only=mi.getProperty(PROPERTY_INCLUDE_ONLY);
					String include_exclude=mi.getPropertyString(PROPERTY_INCLUDE_EXCLUDE, "");
					// include-filter defaults to "false", meaning no filter; any other non-empty
					// value turns filtering on, with "and"/"or" combining with an existing
					// condition and other values replacing it.
					String include_filter=mi.getPropertyString(PROPERTY_INCLUDE_FILTER, FILTER_NONE);
					boolean filter_invert=mi.getBooleanProperty(PROPERTY_INCLUDE_FILTER_INVERT, false);
					
					boolean do_filter = include_filter.length()>0 && !include_filter.equals(FILTER_NONE);					
					
					// A missing include-only gives an empty list, which means every source choice
					// is taken.
					String[] includes_only = include_only==null ? new String[]{} : include_only.split(","); 
					
					boolean include_all= includes_only.length==0;
					
					String[] excludes = include_exclude==null ? new String[]{} : include_exclude.split(",");
					
					rv=new ArrayList<MenuItem>(); 
					
					if (!(cobj instanceof ChoiceIncludible)) {
						Console.w("cannot include from contentobject "+cobj_id+" incompatible type");
						rv=null;
					} else {
						ChoiceIncludible chi=(ChoiceIncludible)cobj;
						
						MenuItem[] mis=chi.getItems();
						for (MenuItem cmi : mis) {
							MenuItem newitem=new MenuItem(cmi);
							String id=cmi.objectId;
							
							// Exclusion is tested before include-only, so an id in both lists is
							// left out.
							if (!arraySearch(excludes, id)) {
								if (include_all || arraySearch(includes_only, id)) {
									// Ids that already contain ':' are kept, since they were
									// qualified by an earlier include; others are prefixed, e.g.
									// choice "3" from item Q7 becomes "Q7:3" with original-id "3",
									// and alias "red" becomes "color:red" when the source alias is
									// "color".
									if (!id.contains(":")) {
										newitem.objectId=from.itemId+":"+id;
										newitem.setProperty("original-id", id);
										String alias=newitem.getProperty("alias");
										if (alias!=null) {
											newitem.setProperty("original-alias", alias);
											if (from.alias!=null && from.alias.length()>0) 
												alias=from.alias+":"+alias;
											else
												alias=from.itemId+":"+alias;
											newitem.setProperty("alias", alias);
										}
									}
									
									if (do_filter) {
										Console.w("do_filter");
										// Uses the source's unprefixed choice id; e.g. alias
										// "color", choice "3", no invert gives "answer(color) ==
										// 3", without an alias "answer(#Q7) == 3", and with "and"
										// an existing condition c becomes "(c) && answer(color) ==
										// 3".
										String new_if="answer("+(from.alias!=null && from.alias.length()>0 ? from.alias : "#"+from.itemId)+") "+(filter_invert ? "!= " : "== ")+cmi.objectId;
										String old_if=newitem.getProperty("condition");
										if (old_if!=null) {
											Console.w("old cond: "+old_if);
											if (FILTER_AND.equals(include_filter)) {
												new_if="("+old_if+") && "+new_if;
											} else if (FILTER_OR.equals(include_filter)) {
												new_if="("+old_if+") || "+new_if;
											}
										}
										Console.w("new cond: "+new_if);
										newitem.setProperty("condition", new_if);
									}
									rv.add(newitem);
								}
							}
						}
					}
				}
			}
		}		
		
		return rv;
	}
	
	/**
	 * E.g. source anchor "a,Q2:b" with prefix Q7 yields "Q7:a,Q2:b", appended after a comma to any
	 * existing target value; an absent or empty source value leaves the target unchanged.
	 */
	public static void inheritListProperty(ContentObject to, ContentObject from, String propname, String prefix) {
		String prop=from.getProperty(propname);
		
		if (prop==null || prop.length()==0) return;
		
		String[] fs=prop.split(",");

		fs=canonicalizeArray(fs, prefix);
		
		String processed=join(fs, ",");
		
		String prop_to=to.getProperty(propname);
		
		if (prop_to==null)
			prop_to=processed;
		else
			prop_to=prop_to+","+processed;
		
		to.setProperty(propname, prop_to);
	}
	
	/**
	 * Returns a new array; entries with no ':' get "prefix:" in front, the rest are copied
	 * unchanged.
	 */
	public static String[] canonicalizeArray(String[] haystack, String prefix) {
		String[] rv=new String[haystack.length];
		for (int i=0; i<rv.length; i++) {
			String s=haystack[i];
			if (!haystack[i].contains(":"))
				s=prefix+":"+s;
			rv[i]=s;
		}
		
		return rv;
	}
	

	
	/**
	 * Exact, case-sensitive linear match; an empty haystack always gives false.
	 */
	public static boolean arraySearch(String[] haystack, String needle) {
		boolean rv=false;
		for (String s : haystack) {
			if (s.equals(needle)) {
				rv=true; break;
			}
		}		
		return rv; 
	}
	
	private void setState(String id, int state) {
		includeState.put(id, state);
	}
	
	private int getState(String id) {
		return includeState.containsKey(id) ? (int)includeState.get(id) : STATE_NONE;
	}
	
	
	/**
	 * The delimiter goes only between elements, so an empty collection yields "" and one element
	 * yields just that element.
	 */
	public static String join(Collection<?> s, String delimiter) {
	     StringBuilder builder = new StringBuilder();
	     Iterator<?> iter = s.iterator();
	     while (iter.hasNext()) {
	         builder.append(iter.next());
	         if (iter.hasNext()) {
	             builder.append(delimiter);
	         }
	     }
	     return builder.toString();
	}
	
	public static String join(String[] s, String delimiter) {
	     StringBuilder builder = new StringBuilder();
	     for (int i=0; i<s.length; i++) {
	         builder.append(s[i]);
	         if (i<s.length-1) {
	             builder.append(delimiter);
	         }
	     }
	     return builder.toString();
	}
	
	
	/**
	 * Rows are rebuilt before columns; each is rebuilt independently from its own XML element.
	 */
	public void processGridQuestionIncludes(GridQuestion grid) {
		processGridQuestionIncludes(grid, "rows");
		processGridQuestionIncludes(grid, "columns");		
	}
	
	
	/**
	 * Sub-elements are visited in document order and includes append to the same list as plain
	 * choices, so included choices land where the include element stood; the finished list
	 * replaces the grid's rows or columns.
	 */
	public void processGridQuestionIncludes(GridQuestion grid, String choice_type) {
		BinaryXmlElement xe=grid.xmlElement.getSubElement(choice_type);
		
		ArrayList<GridChoiceItem> items=new ArrayList<GridChoiceItem>();
		for (int i=0; i<xe.getSubElementCount(); i++) {
			if (GridChoiceItem.isChoiceElement(xe.getSubElement(i))) 
				items.add(new GridChoiceItem(xe.getSubElement(i)));
			
			if (GridChoiceItem.isIncludeElement(xe.getSubElement(i))) 
				processGridQuestionInclude(grid, items, xe.getSubElement(i));
		}
		
		GridChoiceItem[] new_items = items.toArray(new GridChoiceItem[items.size()]);
		
		if (choice_type.equals("rows")) grid.setRowItems(new_items);			
		if (choice_type.equals("columns")) grid.setColumnItems(new_items);			

	}
	
	
	/**
	 * Unlike the menu path, this does not call processInclude on the source; it copies the
	 * source's items as they currently stand and filters by a recorded answer instead of writing a
	 * condition.
	 */
	private void processGridQuestionInclude(GridQuestion grid, ArrayList<GridChoiceItem> items, BinaryXmlElement include) {
		String include_from = surveyInstance.resolveItemReference(GridChoiceItem.getIncludeFrom(include));						
		
		if (include_from==null || include_from.length()==0) return;
		
		CompassSurveyItem from=surveyInstance.surveyObject.surveyItemsRoot.findQuestion(include_from);			
		
		if (from==null) {
			Console.w("cannot include from nonexistent item "+include_from);
			return;
		} 

		String include_filter=GridChoiceItem.getIncludeFilter(include);
		
		AnswerPacket filter_answer=null;
		SurveyInstance.QuestionInstance include_from_qi=null;
		// Only the value "true" enables filtering; a reset answer counts as no answer, so with
		// filtering on every choice is dropped, or every choice is kept when inverted.
		if (include_filter!=null && include_filter.equals("true")) {
			include_from_qi=surveyInstance.getLastQuestionInstance(include_from);
			if (include_from_qi!=null) {
				filter_answer=include_from_qi.getMainAnswer();
				if (SurveyInstance.isResetAnswerPacket(filter_answer)) {
					filter_answer=null;
				}
			}
		}
						
		String cobj_id=surveyInstance.getInvokeTarget(from);
		ContentObject cobj=surveyInstance.reactorSection.getObject(cobj_id);

		if (cobj==null) {
			Console.w("cannot include from item "+from+" nonexistent contentobject "+cobj_id);
			return;
		}

		
		// Both lists are prefixed with the source item id so they can be matched against the
		// renamed copies below.
		String[] anchors = getPropertiesToInherit(grid, cobj, "anchor", from.itemId);
		String[] exclusives = getPropertiesToInherit(grid, cobj, "single_choice", from.itemId);

		
		
		String include_only=GridChoiceItem.getIncludeInclude(include);
		boolean filter_invert=GridChoiceItem.getIncludeFilterInvert(include);
		
		boolean do_filter = include_filter!=null && include_filter.equals("true");
		
		// include_from_qi is set only when filtering is on and the source has an instance, so
		// references are normalized only then. The null check above stops equals from being
		// reached on a null include_only.
		String[] includes_only = include_only==null ? new String[]{} : normalizeInContext(include_only.split(","), include_from_qi); 
		
		boolean include_all= includes_only.length==0 || include_only.equals("*");
		
		String include_exclude = GridChoiceItem.getIncludeExclude(include);
		String[] excludes = include_exclude==null ? new String[]{} : normalizeInContext(include_exclude.split(","), include_from_qi);
		
		if (!(cobj instanceof ChoiceIncludible)) {
			Console.w("cannot include from contentobject "+cobj_id+" incompatible type");
		} else {
			ChoiceIncludible chi=(ChoiceIncludible)cobj;
			
			MenuItem[] mis=chi.getItems();
			for (MenuItem cmi : mis) {
				String id=cmi.objectId;
					
				// Exclusion, include-only and the answer filter are all applied before a choice is
				// copied.
				if (arraySearch(excludes, id)) continue;
				
				if (!include_all && !arraySearch(includes_only, id)) continue;			
				
				if (do_filter) {					
					// E.g. selected answer ids ["1","3"] keep choice "3" and drop "2"; with invert
					// the result is reversed.
					boolean filter = checkFilter(filter_answer, id);					
					if (filter_invert) filter=!filter;
					if (!filter) continue;
				}
				
				MenuItem newitem=new MenuItem(cmi);
											
				if (!id.contains(":")) {
					newitem.objectId=from.itemId+":"+id;
					newitem.setProperty("original-id", id);
					String alias=newitem.getProperty("alias");
					if (alias!=null) {
						newitem.setProperty("original-alias", alias);
						if (from.alias!=null && from.alias.length()>0) 
							alias=from.alias+":"+alias;
						else
							alias=from.itemId+":"+alias;
						
						newitem.setProperty("alias", alias);
					}
				}

				// Anchor and exclusive flags are looked up by the final id, e.g. "Q7:3", matching
				// the prefixed lists.
				items.add(new GridChoiceItem(newitem, arraySearch(anchors, newitem.objectId), arraySearch(exclusives, newitem.objectId)));
							    
				
			}				
		}			

	}
	
	private boolean checkFilter(AnswerPacket ap, String id) {
		if (ap==null) return false;
		return arraySearch(ap.getSelectedStringAnswerIds(), id);
	}
	
	/**
	 * Without a context the values are returned unchanged and untrimmed. With one, plain values
	 * are trimmed; "ref:choice" is resolved by reference and becomes the bare choice id when it
	 * names the context question, e.g. "color:3" gives "3" if color resolves to it, otherwise
	 * "itemId:choice"; unresolved references are dropped.
	 */
	public String[] normalizeInContext(String[] values, SurveyInstance.QuestionInstance context) {
		if (context!=null) {					
			List<String> rv=new ArrayList<String>();
			for (String v : values) { 
				if (v.indexOf(':')==-1) { 
					rv.add(v.trim());					
					continue; 
				}
				String[] parts=v.split(":", 2);
				if (parts.length!=2) continue;
				String from_ref=parts[0].trim();
				String choice_id=parts[1].trim();
				
				CompassSurveyItem from=surveyInstance.surveyObject.surveyItemsRoot.findQuestionByReference(from_ref);
				
				if (from==null) continue;
				
				if (from.itemId.equals(context.itemId))
					rv.add(choice_id);
				else
					rv.add(from.itemId + ":" + choice_id);
				
			}
			
			values=rv.toArray(new String[rv.size()]);
		}
		
		return values;
	}
	
	/**
	 * Returns the source's comma-separated property with each entry prefixed as in
	 * canonicalizeArray, or the shared empty array when the property is missing or empty.
	 */
	public String[] getPropertiesToInherit(GridQuestion grid, ContentObject from, String propname, String prefix) {
		String prop=from.getProperty(propname);
		
		String[] ss;
		
		if (prop==null || prop.length()==0) {
			return ReactorController.EMPTY_STRING_ARRAY;		
		} else {
			String[] fs=prop.split(",");
			ss=canonicalizeArray(fs, prefix);
		}
		
							
		return ss;
	}
	
}
