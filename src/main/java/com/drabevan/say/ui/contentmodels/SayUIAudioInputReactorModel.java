/*
 * Backs an audio-recording question. It reads the label, duration limit and styles from the
 * content object, and it records the answer file path. That path is set from a saved answer, from
 * a new recording or directly by the view, and validation, getCurrentAudioPath and the answer
 * packet all read it. Navigation and answer saving are passed to the survey controller.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIAudioInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.AudioInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.io.File;

public class SayUIAudioInputReactorModel extends SayUIReactorModel
    implements SayUIAudioInputInterface, SayUIReactorInterface {

  public SurveyController srvController;
  
  String validationErrorString = "";
  
  /**
   * Static, so setAudioFormat changes the format for every instance, not just this question.
   */
  private static String audioFormat = "audio/3gpp";
  private int DEFAULT_AUDIO_DURATION_LIMIT = 600;

  String audioAnswerFilePath = null;

  public SayUIAudioInputReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc) {
    this.re4ctorSection = rs;
    this.srvController = sc;
    this.contentObject = cobj;
  }
  
  @Override
  public String getModelObjectId() { return contentObject.objectId; } 

  @Override
  public boolean isBackButtonDisabled() {
    return srvController.isBackButtonDisabled();
  }
  
  @Override
  public Bitmap getQuestionImage(Context context) {
    return null;
  }

  @Override
  public String getQuestionText() {
    String s = "";
    if (contentObject instanceof AudioInput) {
      AudioInput ai = (AudioInput) contentObject;
      s = re4ctorSection.getCompiledText(ai.inputLabel).toString();
    }
    return s;
  }
  
  @Override
  public CharSequence getHtmlQuestionText() {
    CharSequence s = "";
    if (contentObject instanceof AudioInput) {
      AudioInput ai = (AudioInput) contentObject;
      String question_text = removeHtml(ai.inputLabel, htmlTagsToKeep);
      s = re4ctorSection.getCompiledText(question_text);
    }
    return s;
  }

  @Override
  public boolean isOptionalResponse() {
    return contentObject.getBooleanProperty("optional_response", false);
  }
  
  @Override
  public String getMaxAudioLengthText() {
    // "$length" in the style string is replaced by the duration limit. For example, "Max $length
    // s" with the default 600 becomes "Max 600 s"; a missing style gives "".
    String subtitle = getStyleValue("sayui-max-audio-duration-txt");
    if (subtitle != null) {
      subtitle = subtitle.replace("$length", String.valueOf(getAudioDuration()));
    } else {
      subtitle = "";
    }
    return subtitle;
  }
  
  @Override
  public void invokeMenuButton() {
    ReactorController re4ctorController = ReactorController.reactorController;
    re4ctorController.rootActivity.openOptionsMenu();
  }
  
  @Override
  public void invokePreviousButton() {
    srvController.previous(contentObject, false);
  }

  @Override
  public void invokeNextButton(Object answer) {
    // A null answer skips saving but still moves to the next question.
    if (answer != null) {
      AnswerPacket ap = (AnswerPacket) answer;
      srvController.saveAnswer(ap);
    }
    srvController.next(contentObject);
  }
  
  @Override
  public String setInitialValueFromAnswerPacket() {
    String file_path = "";
    if (srvController != null) {
      // Reads the main answer of the question currently shown; if there is none, "" is returned
      // and the stored path is left as is.
      AnswerPacket ap = srvController.getCurrentlyShowingQuestion().getMainAnswer();
      if (ap != null) {
        file_path = setInitialValueFromAnswerPacket(ap);
      }
    }
    return file_path;
  }
  
  public String setInitialValueFromAnswerPacket(AnswerPacket ap) {
    String file_path = "";
    // Only a MediaAnswerPacket carries a file path; other packet types return "" and leave
    // audioAnswerFilePath unchanged.
    if (ap instanceof MediaAnswerPacket) {
      MediaAnswerPacket media_answer = (MediaAnswerPacket) ap;
      audioAnswerFilePath = media_answer.getFilePath();
      file_path = audioAnswerFilePath;
    }
    return file_path;
  }
  
  @Override
  public Object getAnswer(String audio_file_path, String audio_format_) {
    // The path is recorded before the packet is built, so a later validateAnswer sees the answer
    // as present.
    audioAnswerFilePath = audio_file_path;
    return new MediaAnswerPacket(36, re4ctorSection.getId(), contentObject.getObjectId(), audio_file_path, audio_format_);
  }

  @Override
  public boolean validateAnswer() {
    // Fails only while no path has been recorded from any source. The error text comes from a
    // style string, falls back to a default, and is compiled by the section; call this before
    // getValidationErrorString, which only returns the last result.
    boolean validated = true;
    if (audioAnswerFilePath == null) {
      validationErrorString = getStyleString("sayui-toolbar-validate-add-audio", "Please record a audio");
      validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
      validated = false;
    }
    return validated;
  }

  @Override
  public String getValidationErrorString() {
    return validationErrorString;
  }

  @Override
  public int getAudioDuration() {
    // Falls back to 600 when the "audio_max_duration" property is absent.
    int duration = contentObject.getPropertyInt("audio_max_duration", DEFAULT_AUDIO_DURATION_LIMIT);
    return duration;
  }

  @Override
  public String getCurrentAudioPath() {
    return audioAnswerFilePath;
  }

  @Override
  public String getAudioFormat() {
    return audioFormat;
  }

  @Override
  public void setAudioFormat(String audio_format_) {
    audioFormat = audio_format_;
  }

  @Override
  public File getNewAudioAnswerFile() {
    return re4ctorSection.getReactorController().getAnswerStorage().getNewAudioAnswerFile(contentObject.getObjectId());
  }
  
  @Override
  public void onStopRecording() {
    // Both targets are invoked in this order each time recording stops.
    re4ctorSection.invokeTarget("__stop");
    re4ctorSection.invokeTarget("audio_capture_max_duration_reach");
  }
  
  @Override
  public void setCurrentAudioPath(String file_path) {
    audioAnswerFilePath = file_path;
  }
  
}
