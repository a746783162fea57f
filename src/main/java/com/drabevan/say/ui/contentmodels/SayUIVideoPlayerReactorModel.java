/*
 * Backs the video-player question: it supplies the player's title and its autostart and replay
 * settings, and blocks the Next step until the video has finished at least once.
 * playerCompletedOnce is the shared state: the caller sets it through setPlayerCompletedOnce, and
 * validateAnswer and shouldPlayImageBeActive read it. Answers carry empty text and are saved
 * through the survey controller before it moves on.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUIVideoPlayerInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.VideoPlayer;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

public class SayUIVideoPlayerReactorModel extends SayUIReactorModel implements SayUIVideoPlayerInterface, SayUIReactorInterface {
	public SurveyController srvController;
	
	String validationErrorString = "";
	private boolean playerCompletedOnce = false;
	
	public SayUIVideoPlayerReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc) {
		contentObject = cobj;
		re4ctorSection = rs;
		srvController = sc;
	}
    
	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}
	
	public Context getApplicationContext()
	{
		return super.getCurrentApplication().getApplicationContext();
	}
	

	@Override
	public String getQuestionText() {
		String question_text = "";
		if(contentObject instanceof VideoPlayer) {
			VideoPlayer vp = (VideoPlayer)contentObject;
			question_text = re4ctorSection.getCompiledText(vp.playerTitle).toString();
		}
		return question_text;
	}

	@Override
	public CharSequence getHtmlQuestionText() {
		CharSequence question_text = "";
		if(contentObject instanceof VideoPlayer) {
			VideoPlayer vp = (VideoPlayer)contentObject;
			question_text = removeHtml(vp.playerTitle, htmlTagsToKeep);
			question_text = re4ctorSection.getCompiledText(question_text.toString());
		}
		return question_text;
	}

	@Override
	public void invokeMenuButton() {
		ReactorController.reactorController.rootActivity.openOptionsMenu();
	}

	@Override
	public void invokePreviousButton() {
		srvController.previous(contentObject, false);
	}

	@Override
	public void invokeNextButton(Object answer) {
		// The answer must be an AnswerPacket, such as the one getAnswer builds, or the cast
		// throws; it is saved before next().
		AnswerPacket ap = (AnswerPacket)answer;
		srvController.saveAnswer(ap);
		srvController.next(contentObject);
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		// Unlike the text and video-input models, this returns null rather than empty when there
		// is no controller or stored answer.
		String initial_question_answer = null;
		if(srvController != null) {
			AnswerPacket ap = srvController.getCurrentlyShowingQuestion().getMainAnswer();
			if(ap != null) {
				initial_question_answer = ap.inputAnswer;
			}
		}
		return initial_question_answer;
	}
	
	public Object getAnswer()
	{
		String section_id = re4ctorSection.getId();
		return new AnswerPacket(section_id, getModelObjectId(), "");
	}

	@Override
	public String getModelObjectId() {
		return contentObject.objectId;
	}

	@Override
	public boolean isBackButtonDisabled() {
		return srvController.isBackButtonDisabled();
	}
	
	@Override
	public boolean isAllowReplay()
	{
		// Replay is off unless compass-allow-video-replay is set true.
		return contentObject.getBooleanProperty("compass-allow-video-replay",false);
	}
	
	public boolean isAutoStart() {
		boolean autostart = false;
		// False when the object is not a VideoPlayer.
		if(contentObject instanceof VideoPlayer) {
			VideoPlayer vp = (VideoPlayer)contentObject;
			autostart = vp.isAutostartEnabled();
		}
		return autostart;
	}
	
	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}

	@Override
	public boolean validateAnswer() {
		boolean valid = false;
		// Valid only once playback has been reported finished; otherwise the must-watch message is
		// stored.
		if(isPlayerCompletedOnce()) {
			valid = true;
		}
		else {
			validationErrorString = getStyleString("sayui-toolbar-validate-must-watch-video-txt", "Please watch the video before continuing");
			validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
		}
		
		return valid;
	}

	public void setPlayerCompletedOnce(boolean b) {
		playerCompletedOnce = b;
	}
	
	public boolean shouldPlayImageBeActive() {
		// The play control stays active until the first completion, and after that only if replay
		// is allowed: with replay off and a finished video this returns false.
		return isAllowReplay() || !playerCompletedOnce;
	}
	
	public boolean isPlayerCompletedOnce() {
		return playerCompletedOnce;
	}
	
}
