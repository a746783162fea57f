package com.dorvovik.survey;

import com.dorvovik.content.ContentObject;
import com.dorvovik.net.AnswerPacket;

/**
 * What a question screen asks of the running survey: moving between questions,
 * storing the answer and reading the state of the question on screen.
 */
public interface SurveyController
{
	public void next(ContentObject obj);
	public void previous(ContentObject obj, boolean is_precondition);
	public void saveAnswer(AnswerPacket ap);
	public String setInitialValueFromAnswerPacket();
	public void invokeTarget(String target, ContentObject obj);
	public boolean isBackButtonDisabled();
	public boolean isAutoAdvance();
	public String getSurveyMenuItemStateFromAnswer(String menuId, String itemId, boolean clear_on_answer);
	public AnswerPacket getAnswerPacket();
	public SurveyInstance.QuestionInstance getCurrentlyShowingQuestion();
	public SurveyInstance.AutoConditionBean getAutoConditionBean();
	public SurveyInstance.AutoConditionBean removeAutoConditionBean();
}
