/*
 * Backs the video-recording question: it supplies title and duration text, builds a
 * MediaAnswerPacket for a recorded file, and requires a recording before the answer is valid.
 * videoAnswerFilePath is the shared state: getAnswer, setCurrentVideoPath and a restored
 * MediaAnswerPacket set it, while validateAnswer and getCurrentVideoPath read it. The survey
 * controller given to the constructor receives saves and navigation.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.interfaces.SayUIVideoInputInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.io.File;

public class SayUIVideoInputReactorModel extends SayUIReactorModel implements SayUIVideoInputInterface, SayUIReactorInterface {
	public SurveyController srvController;
	
	String validationErrorString = "";
	/**
	 * Fallback for the video_max_duration property, read by getVideoDuration.
	 */
	private int DEFAULT_VIDEO_DURATION_LIMIT = 120;
    /**
     * Static, so setVideoFormat changes the format that every instance sees.
     */
    private static String videoFormat = "video/3gpp";
    
    String videoAnswerFilePath = null;
	
    public SayUIVideoInputReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc) {
		contentObject = cobj;
		re4ctorSection = rs;
		srvController = sc;
	}
    
	@Override
	public Bitmap getQuestionImage(Context context) {
		return null;
	}

	@Override
	public String getQuestionText() {
		String question_text = "";
		if(contentObject instanceof VideoInput) {
			VideoInput vi = (VideoInput)contentObject;
			question_text = re4ctorSection.getCompiledText(vi.objectTitle).toString();
		}
		return question_text;
	}

	@Override
	public CharSequence getHtmlQuestionText() {
		CharSequence question_text = "";
		if(contentObject instanceof VideoInput) {
			VideoInput vi = (VideoInput)contentObject;
			question_text = removeHtml(vi.objectTitle, htmlTagsToKeep);
			question_text = re4ctorSection.getCompiledText(question_text.toString());
		}
		return question_text;
	}
	
	@Override
	public String getMaxVideoLengthText() {
		// The style text's $length placeholder gets the duration, so with 120 "$length" becomes
		// "120"; a missing style value gives an empty string.
		String subtitle = getStyleValue("sayui-max-video-duration-txt");
		if (subtitle != null) {
			subtitle = subtitle.replace("$length", String.valueOf(getVideoDuration()));
		}
		else {
			subtitle = "";
		}

		return subtitle;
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
		// A null answer skips saving but still moves on; a non-null answer must be an
		// AnswerPacket, or the cast throws.
		if(answer != null) {
			AnswerPacket ap = (AnswerPacket)answer;
			srvController.saveAnswer(ap);
		}
		srvController.next(contentObject);
	}

	@Override
	public String setInitialValueFromAnswerPacket() {
		String initial_question_answer = "";
		if(srvController != null) {
			// Reads the main answer of the question now shown, so a revisited question restores
			// its recorded path.
			AnswerPacket ap = srvController.getCurrentlyShowingQuestion().getMainAnswer();
			if(ap != null) {
				initial_question_answer = setInitialValueFromAnswerPacket(ap);
			}
		}
		return initial_question_answer;
	}

	public String setInitialValueFromAnswerPacket(AnswerPacket ap) {
		String video_answer_path = "";
		// Only a MediaAnswerPacket carries a file path, and storing it lets validateAnswer pass
		// without a new recording. Other packets return empty and leave the stored path as it was.
		if(ap instanceof MediaAnswerPacket) {
			MediaAnswerPacket media_answer = (MediaAnswerPacket)ap;
			videoAnswerFilePath = media_answer.getFilePath();
			video_answer_path = videoAnswerFilePath;
		}
		return video_answer_path;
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
	public boolean isOptionalResponse() {
		boolean is_optional = false;
		is_optional = contentObject.getBooleanProperty("optional_response", false);
		return is_optional;
	}

	@Override
	public Object getAnswer(String video_file_path, String video_format) {
		// Storing the path here is what lets validateAnswer succeed after recording.
		videoAnswerFilePath = video_file_path;
		return new MediaAnswerPacket(35, re4ctorSection.getId(), contentObject.getObjectId(), video_file_path, video_format);
	}

	@Override
	public boolean validateAnswer() {
		boolean valid = false;
		
		// Any non-null path counts as answered, without checking the file.
		if(videoAnswerFilePath == null) {
			validationErrorString = getStyleString("sayui-toolbar-validate-add-video", "Please record a video");
			validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
		}
		else {
			valid = true;
		}
		
		return valid;
	}
	
	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}
	
	/**
     * Get the maximum video recording duration
     * @return the video_max_duration property, or the default limit. 
     */
	@Override
    public int getVideoDuration() {
    	int duration = contentObject.getPropertyInt("video_max_duration", DEFAULT_VIDEO_DURATION_LIMIT);
    	return duration;
    }

	@Override
	public String getCurrentVideoPath() {
		return videoAnswerFilePath;
	}

	@Override
	public String getVideoFormat() {
		return videoFormat;
	}

	@Override
	public void setVideoFormat(String format) {
		videoFormat = format;
	}

	@Override
	public File getNewVideoAnswerFile() {
		// The answer storage supplies the file, keyed by this question's object id.
		return re4ctorSection.getReactorController().getAnswerStorage().getNewVideoAnswerFile(contentObject.getObjectId());
	}
	
	@Override
	public void onStopRecording() {
		// The stop target is invoked before the max-duration target.
		re4ctorSection.invokeTarget("__stop");
		re4ctorSection.invokeTarget("video_capture_max_duration_reach");
	}

	@Override
	public void setCurrentVideoPath(String file_path) {
		videoAnswerFilePath = file_path;
	}
}
