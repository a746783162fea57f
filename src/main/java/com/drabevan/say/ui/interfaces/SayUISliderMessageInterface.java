/*
 * Model contract for a slider question. It provides left and right labels and images, a bitmap per
 * choice index, the choice list as menu items and as strings, and the number of choices. It also
 * supplies the initial position as an int read from the stored answer, and validates the answer.
 */
package com.drabevan.say.ui.interfaces;

import android.graphics.Bitmap;

import com.dorvovik.content.MenuItem;

import java.util.List;

public interface SayUISliderMessageInterface extends SayUIQuestionInterface {

	public String getSliderRightLabel();

	public Bitmap getSliderRightImage();

	public String getSliderLeftLabel();

	public Bitmap getSliderLeftImage();

	public Bitmap getSliderImageForIndex(int index);

	public String getValidationErrorString();

	public boolean isOptionalResponse();

	public boolean validateAnswer();

	public boolean displayChoiceIconsOnly();

	public int setInitialIntValueFromAnswerPacket();

	public List<MenuItem> getChoiceList();

	public List<String> getChoiceListString();

	public int getNumOfChoices();

}
