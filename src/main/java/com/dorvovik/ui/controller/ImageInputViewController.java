/*
 * Builds a camera capture screen and sends or saves the captured picture as an answer.
 * createContentView puts an optional inline title above a frame holding a hidden ImageView and the
 * camera preview. If building that layout fails it falls back to a landscape preview, and if that
 * fails too it shows a text message. Commands reach invokeTarget, which captures, uploads, resets
 * for a new picture or saves the form. The show-after-capture property, a comma-separated list of
 * command names, decides which buttons setupCommands, newImage and onPictureTaken hide or show.
 * Image bytes come from the preview, are scaled, rotated and re-encoded as JPEG, and only then are
 * sent or saved.
 */
package com.dorvovik.ui.controller;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Script;
import com.dorvovik.content.ImageInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.CameraPreview;
import com.dorvovik.ui.CameraPreviewInterface;
import com.dorvovik.ui.CameraPreviewLandscape;
import com.dorvovik.ui.view.InlineTitleView;

import java.io.ByteArrayOutputStream;

public class ImageInputViewController extends Re4ctorViewController implements InputViewController {

	public static final String PROPERTY_SHOW_AFTER_CAPTURE = "show-after-capture";
	public static final String PROPERTY_ON_CAPTURE_TARGET = "on-capture-target";
	
	/**
	 * Holds whichever preview createContentView built. The methods below call it without null
	 * checks, so they rely on createContentView having built a camera preview rather than the text
	 * message.
	 */
	CameraPreviewInterface cameraPreviewInterface;
	ImageView imagePreview;
	
	private ImageInputCallback imageCallback = null;
	
	public void setImageInputCallback(ImageInputCallback callback) {
		this.imageCallback = callback;
	}
	
	/**
	 * When false, viewWillAppear and viewWillDisappear neither restart nor stop the preview;
	 * newImage still restarts it.
	 */
	private boolean useCamera = true;
	
	@Override	
	public View createContentView() {
		// The outer try catches a failure of the landscape fallback and returns a plain text view,
		// so the preview fields may be left unset.
		try {
		try {
			View returnValue = null;
			if (hasInlineTitle()) {
			
				LinearLayout ll = new LinearLayout(getContext());
				returnValue = ll;
				ll.setOrientation(LinearLayout.VERTICAL);
				
				CameraPreview sv = new CameraPreview(getContext(), this);
				cameraPreviewInterface = sv;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
				
				FrameLayout fl = new FrameLayout(getContext());
				imagePreview = new ImageView(getContext());
				// The image view starts hidden under the preview, and nothing in this class makes
				// it visible; other code reaches it through getImagePreview.
				imagePreview.setVisibility(View.GONE);
				fl.addView(imagePreview, lp);
				fl.addView(sv, lp);
				
				InlineTitleView title = createInlineTitleView();
				LinearLayout.LayoutParams itvlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				ll.addView(title, itvlp);
				ll.addView(fl);
				
			} else {				
				// Without a title, the image view and preview share a LinearLayout left at its
				// default horizontal orientation.
				LinearLayout ll = new LinearLayout(getContext());
				returnValue = ll;
				
				CameraPreview sv = new CameraPreview(getContext(), this);
				cameraPreviewInterface = sv;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				imagePreview = new ImageView(getContext());
				imagePreview.setVisibility(View.GONE);
				ll.addView(imagePreview, lp);
				ll.addView(sv, lp);
			}
			return returnValue;
		} catch (Throwable e) {
			// Fall back to the landscape camera preview
			CameraPreviewLandscape sv = new CameraPreviewLandscape(getContext(), this);
			cameraPreviewInterface = sv;
			return sv;
		}
		} catch (Throwable ce) {
			TextView tv = new TextView(getContext());
			tv.setText("Camera not supported on this device");
			return tv;
		}
	}
		
	public CameraPreviewInterface getCameraPreview() {
		return cameraPreviewInterface;
	}
	
	public ImageView getImagePreview() {
		return imagePreview;
	}
	
	public void setUseCamera(Boolean useCamera) {
		this.useCamera = useCamera.booleanValue();
	}
	
	public ImageInput getImageInput() {
		return (ImageInput)this.contentObject;
	}
	
	public void revalidate() {
		super.revalidate();
	}
	
	public void viewWillAppear() {
		super.viewWillAppear();
		// A failing camera restart is only logged, so the screen still appears.
		try {
			if (useCamera)
				getCameraPreview().restartCamera();
		} catch (Throwable t) {
			Console.println("Could not restart camera", t);
		}
	}
	
	public void viewDidAppear() {
		Console.println("viewDidAppear " + this);
		super.viewDidAppear();
	}
	
	public void startCamera() {
		Console.println("starting camera");
	}
	
	public void stopCamera() {
		Console.println("stopping camera");
		try {
			getCameraPreview().stopCamera();
		} catch (Throwable t) {
			Console.println("Could not stop camera", t);
		}
	}
	
	public void viewWillDisappear() {
		Console.println("Image input viewWillDisappear");
		if (useCamera)
			stopCamera();
		super.viewWillDisappear();
	}
	
	public void setupCommands() {
		super.setupCommands();
		// Without show-after-capture, the upload and new buttons stay hidden until a picture is
		// taken. With it, each name, for example "upload_cmd,new_cmd", is looked up and hidden;
		// the names are not trimmed, so spaces after commas stay part of the name.
		String show_after_capture = contentObject.getProperty(PROPERTY_SHOW_AFTER_CAPTURE);
		if (show_after_capture == null) {
			Button upload_btn = getUploadButton();
			if (upload_btn != null)
				upload_btn.setVisibility(View.GONE);
			Button new_btn = getNewButton();
			if (new_btn != null)
				new_btn.setVisibility(View.GONE);
		} else {
			String[] btns = show_after_capture.split(",");			
			for (String btn: btns) {
				Button b = getCommandButton(btn);
				if (b != null)
					b.setVisibility(View.GONE);
			}
		}
		// The skip button is shown and enabled only for optional responses.
		boolean optinal_response = getObject().getBooleanProperty("optional_response", false);
		Button b_skip = getSkipButton();
		if (b_skip != null) {
			if (optinal_response) {
				b_skip.setEnabled(true);
				b_skip.setVisibility(View.VISIBLE);					
			} else {
				b_skip.setEnabled(false);
				b_skip.setVisibility(View.GONE);
			}
		}
	}
	
	public Button getCaptureButton() {
		return super.getCommandButtonContainingTarget("__capture");
	}
	
	public Button getUploadButton() {
		// The button is looked up by the command name first, then by a target containing
		// "__upload".
		Button b = getCommandButton("upload_cmd");
		if (b == null)
			b = super.getCommandButtonContainingTarget("__upload");
		return b;
	}
	
	public Button getNewButton() {
		return super.getCommandButtonContainingTarget("__new");
	}
	
	public Button getSkipButton() {
		Button b = getCommandButton("skip_cmd");
		return b;
	}
	
	/**
	 * Starts capturing an image. onPictureTaken is invoked once the image is available.
	 * 
	 * Disables the capture button and, for optional responses, the skip button.
	 */
	public void captureImage() {		
		// disable capture button
		Button btn = getCaptureButton();
		if (btn != null) {
			btn.setEnabled(false);
		}
		// For optional responses the skip button is disabled as well, so it can't be pressed while
		// a capture is pending; onPictureTaken or newImage sets it again.
		boolean optinal_response = getObject().getBooleanProperty("optional_response", false);
		if (optinal_response) {
			Button b = getSkipButton();
			if (b != null) {
				b.setEnabled(false);
			}
		}
		try {
		getCameraPreview().captureImage();
		} catch (Throwable t) {
			Console.println("Could not capture image from camera", t);
		}
	}
	
	public byte[] getProcessedImageData() {
		// If scaling or encoding throws, the preview's bytes are returned unchanged. A null from
		// the preview makes createScaledRotatedBitmap throw on its length, which is caught, so
		// null comes back and the callers skip sending.
		byte[] img_data = getCameraPreview().getImageData();
		try {
			Bitmap dst = createScaledRotatedBitmap(img_data);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			dst.compress(Bitmap.CompressFormat.JPEG, 75, bout);			
			img_data = bout.toByteArray();
			Console.println("new processed image size: " + img_data.length);
		} catch (Throwable e) {
			Console.println("Could not scale image");
		}
		return img_data;
	}
	
	public Bitmap createScaledRotatedBitmap(byte[] img_data) {
		int max_height = getImageInput().getPropertyInt("max-height", 400);
		// max-width defaults to max-height, which itself defaults to 400.
		int max_width = getImageInput().getPropertyInt("max-width", max_height);
		float rotation = getCameraPreview().getImageOrientationAngle();		
		Bitmap src = BitmapFactory.decodeByteArray(img_data, 0, img_data.length);
		// For example, a 1600x1200 picture with both limits at 400 gives scales 0.25 and 0.333;
		// the smaller one is used, so the result is 400x300. A small picture that only needs
		// rotating gets a scale above 1, which is clamped so the image is never enlarged. The
		// matrix scales first and then rotates by the preview's orientation angle.
		if (src.getWidth() > max_width || src.getHeight() > max_height || rotation != 0) {
			float scale_width = ((float) max_width) / src.getWidth();
			float scale_height = ((float) max_height)  / src.getHeight();
			float scale = Math.min(scale_width, scale_height);
			if (scale > 1)
				scale = 1.0f;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postRotate(rotation);
            src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);			
		}
		return src;
	}
	
	/**
	 * Disables the upload button and sends the processed image as the answer.
	 */
	public void uploadImage() {
		// The upload button stays disabled after sending; newImage or a new capture enables it
		// again.
		Button upload_btn = getUploadButton();
		if (upload_btn != null)
			upload_btn.setEnabled(false);
		try {
			byte[] img_data = getProcessedImageData();
			if (img_data != null) { 
				reactorSection.sendAnswer( getImageInput(), img_data, "image/jpeg");
			}
		} catch (Throwable t) {
			Console.println("Could not upload image data", t);
		}
	}
	
	public void newImage() {
		String show_after_capture = contentObject.getProperty(PROPERTY_SHOW_AFTER_CAPTURE);
		if (show_after_capture == null) {
			Button upload_btn = getUploadButton();
			if (upload_btn != null) {
				upload_btn.setEnabled(true);
				upload_btn.setVisibility(View.GONE);
			}
			Button capture_btn = getCaptureButton();
			if (capture_btn != null) {
				capture_btn.setEnabled(true);
				capture_btn.setVisibility(View.VISIBLE);
			}
			Button new_btn = getNewButton();
			if (new_btn != null) {
				new_btn.setEnabled(true);
				new_btn.setVisibility(View.GONE);
			}
		} else {
			String[] btns = show_after_capture.split(",");			
			for (String btn: btns) {
				Button b = getCommandButton(btn);
				if (b != null) {
					b.setEnabled(false);
					b.setVisibility(View.GONE);
				}
			}
			Button capture_btn = getCaptureButton();
			if (capture_btn != null) {
				capture_btn.setEnabled(true);
				capture_btn.setVisibility(View.VISIBLE);
			}
			boolean optinal_response = getObject().getBooleanProperty("optional_response", false);
			Button b_skip = getSkipButton();
			if (b_skip != null) {
				if (optinal_response) {
					b_skip.setEnabled(true);
					b_skip.setVisibility(View.VISIBLE);					
				} else {
					b_skip.setEnabled(false);
					b_skip.setVisibility(View.GONE);
				}
			}
		}
		// The restart runs even when useCamera is false and sits outside any try, so a preview
		// failure reaches the caller.
		getCameraPreview().restartCamera();		
	}
	
	public void invokeTarget(String target) {
		// Targets match by prefix, so any target starting with "__capture", "__upload" or "__new"
		// triggers that action.
		if (target.startsWith("__capture")) {
			captureImage();
		} else  if (target.startsWith("__upload")) {
			uploadImage();
		} else if (target.startsWith("__new")) {
			newImage();
		} else if (Script.isMacro(target, "saveform")) {
			// The start time is taken before the image is processed and is stored both inside the
			// packet and as the save time.
			long formSaveStartTime = System.currentTimeMillis();
			AnswerPacket ans_pack = this.getAnswerPacket();
			ReactorPacket[] ret = null;
			// getAnswerPacket can return null, and then nothing is saved.
			if (ans_pack == null) {
				Console.println("No image data to save");
				return;
			}
			// The saved packet holds the client start time and, when FormViewController.formSaveId
			// is positive, the form save id, followed by the image answer. All of these are
			// wrapped in one AnswerPacket under the image answer's id.
			if(FormViewController.formSaveId > 0){
				ret = new ReactorPacket[] {new AnswerPacket(this.getSection().getId(), "ClientStartTime", Long.toString(formSaveStartTime)), new AnswerPacket(this.getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId)), ans_pack};
			}else{
				ret = new ReactorPacket[] {new AnswerPacket(this.getSection().getId(), "ClientStartTime", Long.toString(formSaveStartTime)), ans_pack};
			}
			AnswerPacket newPacket = new AnswerPacket(this.getSection().getId(), ans_pack.answerId, ret);
			FormFileStore.saveForm(newPacket, formSaveStartTime);
		} else {
			super.invokeTarget(target);
		}
	}
	
	public void onCameraSurfaceViewSizeChanged(int w, int h, int oldw, int oldh) {
		
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		
	}
	
	public void onPictureTaken(byte[] img_data, Camera camera) {
		// Without show-after-capture, the upload and new buttons appear. Otherwise each listed
		// button is shown and enabled, and the skip button is hidden. In both cases the capture
		// button is hidden until newImage runs.
		String show_after_capture = contentObject.getProperty(PROPERTY_SHOW_AFTER_CAPTURE);
		if (show_after_capture == null) {
			Button upload_btn = getUploadButton();
			if (upload_btn != null) {
				upload_btn.setEnabled(true);
				upload_btn.setVisibility(View.VISIBLE);
			}
			Button new_btn = getNewButton();
			if (new_btn != null) {
				new_btn.setEnabled(true);
				new_btn.setVisibility(View.VISIBLE);
			}
		} else {
			String[] btns = show_after_capture.split(",");			
			for (String btn: btns) {
				Button b = getCommandButton(btn);
				if (b != null) {
					b.setEnabled(true);
					b.setVisibility(View.VISIBLE);
				}
			}
			
			Button b_skip = getSkipButton();
			if (b_skip != null) {
				b_skip.setEnabled(false);
				b_skip.setVisibility(View.GONE);
			}
		}
		Button capture_btn = getCaptureButton();
		if (capture_btn != null) {
			capture_btn.setVisibility(View.GONE);
		}
		// The callback runs before on-capture-target, so a target such as "__upload" sends the
		// picture right after the callback returns.
		if (imageCallback != null) {
			imageCallback.onPictureTaken(this);
		}
		String on_capture_target = contentObject.getProperty(PROPERTY_ON_CAPTURE_TARGET);
		if (on_capture_target != null) {
			invokeTarget(on_capture_target);
		}
	}

	@Override
	public AnswerPacket getAnswerPacket() {
		// The image is taken from the preview and processed again on each call, and saveform calls
		// this method, so every save re-encodes the picture.
		byte[] img_data = getProcessedImageData();
		return img_data == null ? null : new AnswerPacket(31, getSection().getId(), getObject().getObjectId(), img_data, "image/jpeg");
	}

	@Override
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
	}

	@Override
	public boolean validateAnswer(boolean show_message) {
		return true;
	}

}
