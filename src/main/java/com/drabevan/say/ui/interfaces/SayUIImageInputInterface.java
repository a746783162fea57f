/*
 * Model contract for a photo question: it stores an image answer from a Uri, reports the current
 * photo path, and validates the answer.
 */
package com.drabevan.say.ui.interfaces;

import android.net.Uri;

public interface SayUIImageInputInterface extends SayUIQuestionInterface {

	public boolean isOptionalResponse();

    public boolean saveImageAnswer(Uri photoUri);

    public boolean validateAnswer();

	public Object getAnswer();

	public String getValidationErrorString();

	public String getCurrentPhotoPath();
}
