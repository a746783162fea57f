package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.drabevan.say.ui.interfaces.SayUIImageInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.ImageInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Model for a photo question. The taken or picked photo is scaled, turned upright and stored as a
 * JPEG in the answer folder; the answer is the path of that file.
 */
public class SayUIImageInputReactorModel extends SayUIReactorModel implements SayUIImageInputInterface, SayUIReactorInterface {

	public SurveyController srvController;

	String validationErrorString = "";
	String imageAnswerFilePath = null;

	public SayUIImageInputReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc) {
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
		if (contentObject instanceof ImageInput) {
			question_text = re4ctorSection.getCompiledText(((ImageInput) contentObject).objectTitle).toString();
		}
		return question_text;
	}

	@Override
	public CharSequence getHtmlQuestionText() {
		CharSequence question_text = "";
		if (contentObject instanceof ImageInput) {
			question_text = re4ctorSection.getCompiledText(removeHtml(((ImageInput) contentObject).objectTitle, htmlTagsToKeep));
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
		// A null answer moves on without saving, which lets an optional question be skipped.
		if (answer != null) {
			srvController.saveAnswer((AnswerPacket) answer);
		}
		srvController.next(contentObject);
	}

	/**
	 * Restores the stored photo of a previous answer; returns its path, or "" when there is none.
	 */
	@Override
	public String setInitialValueFromAnswerPacket() {
		String file_path = "";
		if (srvController != null) {
			AnswerPacket ap = srvController.getCurrentlyShowingQuestion().getMainAnswer();
			if (ap instanceof MediaAnswerPacket) {
				imageAnswerFilePath = ((MediaAnswerPacket) ap).getFilePath();
				file_path = imageAnswerFilePath;
			}
		}
		return file_path;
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
		return contentObject.getBooleanProperty("optional_response", false);
	}

	/**
	 * Decodes the photo, fits its longer side into max-width/max-height (default 1280, never
	 * enlarged), rotates it by its EXIF orientation and writes it with the style's
	 * image-compression-ratio as JPEG quality.
	 */
	@Override
	public boolean saveImageAnswer(Uri photoUri) {
		if (photoUri == null) {
			return false;
		}
		String img_path = photoUri.getPath();
		int max_size = Math.max(contentObject.getPropertyInt("max-width", 1280), contentObject.getPropertyInt("max-height", 1280));
		int compression = Integer.parseInt(getStyleString(ATTRIBUTE_IMAGE_INPUT_COMPRESSION_RATIO, "80"));
		Bitmap bm = null;
		BufferedOutputStream bos = null;
		try {
			BitmapFactory.Options bm_options = new BitmapFactory.Options();
			bm_options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(img_path, bm_options);
			int width = bm_options.outWidth;
			int height = bm_options.outHeight;
			bm_options.inJustDecodeBounds = false;
			bm_options.inSampleSize = Math.max(1, Math.min(width / max_size, height / max_size));
			bm = BitmapFactory.decodeFile(img_path, bm_options);
			if (bm == null) {
				return false;
			}
			float scale = Math.min(1f, Math.min((float) max_size / bm.getWidth(), (float) max_size / bm.getHeight()));
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postRotate(exifToDegrees(new ExifInterface(img_path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
			if (!matrix.isIdentity()) {
				Bitmap transformed = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				bm.recycle();
				bm = transformed;
			}
			File image_answer_file = re4ctorSection.getReactorController().getAnswerStorage().getNewImageAnswerFile(contentObject.getObjectId());
			bos = new BufferedOutputStream(new FileOutputStream(image_answer_file));
			bm.compress(Bitmap.CompressFormat.JPEG, compression, bos);
			bos.flush();
			imageAnswerFilePath = image_answer_file.getAbsolutePath();
			return true;
		} catch (Throwable t) {
			Console.println("Could not save image answer", t);
			return false;
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
			}
			if (bm != null) {
				bm.recycle();
			}
		}
	}

	/**
	 * Maps an EXIF orientation tag to clockwise degrees; flips and undefined give 0.
	 */
	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) { return 180; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { return 270; }
		return 0;
	}

	@Override
	public boolean validateAnswer() {
		if (imageAnswerFilePath == null) {
			validationErrorString = re4ctorSection.getCompiledText(getStyleString(ATTRIBUTE_TOOLBAR_ADD_IMAGE_TXT, "Please add a photo")).toString();
			return false;
		}
		return true;
	}

	@Override
	public Object getAnswer() {
		return imageAnswerFilePath != null ? new MediaAnswerPacket(31, re4ctorSection.getId(), contentObject.getObjectId(), imageAnswerFilePath, "image/jpeg") : null;
	}

	@Override
	public String getValidationErrorString() {
		return validationErrorString;
	}

	@Override
	public String getCurrentPhotoPath() {
		return imageAnswerFilePath;
	}
}
