/*
 * Turns a poll graph into percentage menu rows. The question id and survey id come from the
 * content object's properties, and the saved answers to that question are counted into copies of
 * the graph's bar values and scale. Each bar then becomes a row whose value is its share of that
 * scale. The previous, menu and next buttons look up a command target by command id on the
 * displayable object and pass it to the reactor section.
 */
package com.drabevan.say.ui.panel.contentmodels;

import com.drabevan.say.ui.SayUIPanelPlugin;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelPollGraphMenuInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.PollGraph;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.survey.SurveyController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelPollGraphMenuReactorModel
extends SayUIReactorModel
implements SayUIPanelPollGraphMenuInterface, SayUIReactorInterface {
	/**
	 * The same object as contentObject, cast once so the bar arrays can be read directly.
	 */
	public PollGraph pollGraph;
	public JSONObject itemTargets = new JSONObject();
	private SayUIPanelPlugin panelPlugin;
	
	public SayUIPanelPollGraphMenuReactorModel(ContentObject cobj,
																						ReactorSection rs,
																						SurveyController sc) {
		contentObject = cobj;
		re4ctorSection = rs;
		pollGraph = (PollGraph) contentObject;
		panelPlugin = (SayUIPanelPlugin)rs.getReactorController().getRegisteredPlugin(SayUIPanelPlugin.class);
	}
	
	public String getModelObjectId() {
		return contentObject.objectId;
	}
	
	/**
	 * When add_inline_title is true, a row of type "inline" with no other keys comes before the
	 * bar rows.
	 */
	public List<JSONObject> getMenuItemList(boolean add_inline_title) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject item;
		
		String question_id = contentObject.getProperty("minipolls_pollgraph_questionid");
		String survey_object_id = contentObject.getProperty("minipolls_pollgraph");
		
		// A null or empty result (no answers saved yet) skips counting, leaving the bar values and
		// scale as the poll graph already holds them.
		File[] survey_answers = SurveyFileStore.listSurveyFiles(survey_object_id);
		
		// Counts go into copies, so the poll graph keeps the server's values and a later call
		// does not count the saved answers again.
		int[] barValues = pollGraph.barValues.clone();
		int valueScale = pollGraph.valueScale;
		
		if (survey_answers != null && survey_answers.length > 0) {
			// Only the first file in the list is loaded.
			AnswerPacket answerPacket = SurveyFileStore.loadSurvey(survey_answers[0]);
			
			if (answerPacket.ansPackets != null) {
				AnswerPacket answer;
				for (ReactorPacket rp: answerPacket.ansPackets) {
					answer = (AnswerPacket)rp;
					// Answer ids are matched to the question id without regard to case.
					if (answer.answerId.equalsIgnoreCase(question_id)) {
						int barIndex = 0;
						for (String value: pollGraph.barValueLabels) {
							// A bar matches when its label equals the answer number as decimal
							// text. For example, answerNumber 3 matches the label "3". Every label
							// is checked, so a repeated label raises each of its bars.
							if (value.equals("" + answer.answerNumber)) {
								// Each match raises one bar and the scale together, so the
								// scale grows with the total of all matches.
								barValues[barIndex]++;
								valueScale++;
							}
							barIndex++;
						}
						// Prints all bar values after each answer to the question.
						for (int value: barValues) {
							Console.println("same value " + value);
						}
					}
				}
			}
		}

		try {
			if (add_inline_title) {
				item = new JSONObject();
				item.put("type", "inline");
				list.add(item);
			}
			
			// Rows are counted by barValueLabels, so barLegends and barValues must be at least as
			// long.
			for (int i = 0; i < pollGraph.barValueLabels.length; i++) {
				item = new JSONObject();
				item.put("type", "menuitem");
				item.put("itemLabel", pollGraph.barLegends[i]);
				// This is integer percent of the scale, truncated. For example, 3 of 12 gives
				// 300/12 = 25, and 5 of 12 gives 500/12 = 41.
				item.put("itemValue", (barValues[i] * 100)/valueScale);
				list.add(item);
			}
		}
		catch (JSONException e) {
			// A failed put ends the row building, and the rows built so far are returned.
			e.printStackTrace();
		}
		
		return list;
	}
	
	public String getQuestionText() {
		String s;
		// Only a displayable content object yields compiled title text; otherwise the text is
		// empty.
		if (contentObject instanceof DisplayableObject) {
			PollGraph pg = (PollGraph) contentObject;
			s = re4ctorSection.getCompiledText(pg.objectTitle).toString();
		}
		else
			s = "";

		return s;
	}
	
	public boolean isBackButtonDisabled() {
		return true;
	}
	
	/**
	 * The previous and menu buttons both invoke the "back_pollgraph_cmd" target.
	 */
	public void invokePreviousButton() {
		re4ctorSection.invokeTarget(findCommandTarget("back_pollgraph_cmd"));
	}
	
	public void invokeMenuButton() {
		re4ctorSection.invokeTarget(findCommandTarget("back_pollgraph_cmd"));
	}
	
	public void invokeNextButton() {
		re4ctorSection.invokeTarget(findCommandTarget("next_pollgraph_cmd"));
	}
	
	/**
	 * commandIds and commandTargets are parallel arrays, and the first matching id wins. It
	 * returns null when nothing matches or the content is not displayable.
	 */
	private String findCommandTarget(String command) {
		if (contentObject instanceof DisplayableObject) {
			DisplayableObject disp_obj = (DisplayableObject)contentObject;
			for (int i = 0; i < disp_obj.commandIds.length; i++) {
				if (disp_obj.commandIds[i].equals(command))
					return disp_obj.commandTargets[i];
			}
		}
		return null;
	}
}
