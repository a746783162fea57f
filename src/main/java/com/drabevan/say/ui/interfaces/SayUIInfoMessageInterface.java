/*
 * Model contract for an info message that exposes a countdown string item, its survey instance and
 * its reactor section.
 */
package com.drabevan.say.ui.interfaces;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.StringItem;
import com.dorvovik.survey.SurveyInstance;

public interface SayUIInfoMessageInterface extends SayUIQuestionInterface {


	public StringItem getCountDownStringItem();

	public SurveyInstance getSurveyInstance();

	public ReactorSection getReactorSection();

}
