package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIReactorModel;
import com.drabevan.say.ui.interfaces.SayUIBarcodeInputInterface;
import com.drabevan.say.ui.interfaces.SayUICameraPreviewCallback;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUICameraPreview;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.Console;
import com.dorvovik.ui.controller.CameraFrameLuminanceSource;

import java.util.TimerTask;

/**
 * Single barcode question: the camera preview is decoded frame by frame inside a framing rectangle
 * until a barcode is found. The result (or a previous answer) is shown over the preview with a
 * Re-scan bar; Next saves it, Skip answers without a barcode.
 */
public class SayUIBarcodeInputViewController extends SayUIViewController implements SayUICameraPreviewCallback, Camera.PreviewCallback, Camera.AutoFocusCallback {

	private SayUIBarcodeInputInterface barcodeInputModel;

	private SayUICameraPreview cameraPreview;
	private FramingRectView framingRectView;
	private View resultLayout;
	private TextView scannedText;
	private TextView scannedNumber;

	/** The scanned value; while set, no more frames or autofocus are requested. */
	String lastSuccessfulResult = null;
	String barcodeFormat = null;
	/** True while the screen is shown; frame and autofocus requests stop when it turns false. */
	boolean scanning = false;
	private long frameSleep = 1000;

	public SayUIBarcodeInputViewController(Context context, SayUIBarcodeInputInterface barcode_input_model) {
		super(context);
		this.barcodeInputModel = barcode_input_model;
		initViews(context, null);
	}

	@Override
	public SayUIInterface getModel() {
		return barcodeInputModel;
	}

	private void initViews(Context context, AttributeSet attrs) {
		View tb = getBottomToolbar(context);

		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(barcodeInputModel.getColorForIdentifier("C5"));
		LayoutInflater.from(context).inflate(R.layout.say_ui_barcode_layout, rootView);

		LinearLayout barcode_layout = (LinearLayout) rootView.findViewById(R.id.barcode_layout);
		TextView question_view = getQuestionTextView(context, barcodeInputModel.getHtmlQuestionText(), barcodeInputModel.getColorForIdentifier("C2"));
		int DP_20 = getDpInPx(context, 20);
		question_view.setPadding(DP_20, DP_20, DP_20, DP_20);
		barcode_layout.addView(question_view, 0);

		FrameLayout preview_layout = (FrameLayout) rootView.findViewById(R.id.barcode_preview);
		try {
			cameraPreview = new SayUICameraPreview(context, this, barcodeInputModel);
			preview_layout.addView(cameraPreview, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			framingRectView = new FramingRectView(context);
			((FrameLayout) rootView.findViewById(R.id.barcode_rect)).addView(framingRectView);
		} catch (Throwable t) {
			TextView msgview = new TextView(context);
			msgview.setText("Camera not supported on this device");
			setCustomFontForView(context, msgview);
			preview_layout.addView(msgview);
		}

		FrameLayout result_layout = (FrameLayout) rootView.findViewById(R.id.barcode_result_layout);
		LayoutInflater.from(context).inflate(R.layout.say_ui_barcode_result_view, result_layout);
		resultLayout = result_layout;
		View scanned_layout = result_layout.findViewById(R.id.scanned_layout);
		scanned_layout.setBackgroundColor(barcodeInputModel.getColorForIdentifier("C2"));
		scanned_layout.getBackground().setAlpha(127);
		scannedText = (TextView) result_layout.findViewById(R.id.scanned_text);
		scannedNumber = (TextView) result_layout.findViewById(R.id.scanned_number);
		View rescan_layout = result_layout.findViewById(R.id.rescan_layout);
		rescan_layout.setBackgroundColor(barcodeInputModel.getColorForIdentifier("C2"));
		rescan_layout.getBackground().setAlpha(127);
		TextView rescan_text = (TextView) result_layout.findViewById(R.id.rescan_text);
		rescan_text.setText(barcodeInputModel.getStyleString(SayUIReactorModel.ATTRIBUTE_BARCODE_RESCAN, "Re-scan"));
		TextView[] result_texts = {scannedText, scannedNumber, rescan_text};
		for (TextView tv : result_texts) {
			tv.setTextColor(barcodeInputModel.getColorForIdentifier("C5"));
			setCustomFontForView(context, tv);
		}
		rescan_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetBarcodeInput();
			}
		});

		rootView.addView(tb);

		// A previous answer is shown as the result; scanning starts only without one.
		String[] initial_barcode = barcodeInputModel.getInitialBarcodeValueFromAnswerPacket();
		if (initial_barcode != null && initial_barcode[0] != null && !initial_barcode[0].equals("")) {
			showResult(initial_barcode[0], initial_barcode[1]);
		} else {
			resultLayout.setVisibility(View.GONE);
			validateAnswer();
		}
	}

	private void showResult(String text, String format) {
		lastSuccessfulResult = text;
		barcodeFormat = format;
		scannedText.setText(format == null ? "" : format);
		scannedNumber.setText(text);
		resultLayout.setVisibility(View.VISIBLE);
		if (framingRectView != null) {
			framingRectView.setVisibility(View.GONE);
		}
		validateAnswer();
	}

	/**
	 * Drops the scanned value and starts scanning again.
	 */
	public void resetBarcodeInput() {
		lastSuccessfulResult = null;
		barcodeFormat = null;
		resultLayout.setVisibility(View.GONE);
		if (framingRectView != null) {
			framingRectView.setVisibility(View.VISIBLE);
			startScanning();
		}
		validateAnswer();
	}

	public void validateAnswer() {
		if (lastSuccessfulResult == null) {
			toolbar.updateNextButton(barcodeInputModel.getToolbarText("SKIP"), SayUIToolbar.ToolbarState.StateSkip);
		} else {
			toolbar.updateNextButton(barcodeInputModel.getToolbarText("NEXT"), SayUIToolbar.ToolbarState.StateNext);
		}
	}

	@Override
	public Object getAnswer() {
		return barcodeInputModel.getAnswer(lastSuccessfulResult, barcodeFormat);
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		startScanning();
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		scanning = false;
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		scanning = false;
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		// The camera is reopened with the surface, so the frame requests start again.
		startScanning();
	}

	@Override
	public void invokeNextButton() {
		scanning = false;
		if (cameraPreview != null) {
			cameraPreview.stopCamera();
		}
		super.invokeNextButton();
	}

	@Override
	public void invokePreviousButton() {
		scanning = false;
		if (cameraPreview != null) {
			cameraPreview.stopCamera();
		}
		super.invokePreviousButton();
	}

	private void startScanning() {
		if (lastSuccessfulResult == null && cameraPreview != null) {
			scanning = true;
			requestPreviewFrame(500);
			requestAutoFocus(1000);
		}
	}

	/**
	 * Asks the camera for one preview frame after the delay; while the camera is not open yet the
	 * request is repeated every 500 ms.
	 */
	public void requestPreviewFrame(long delay) {
		barcodeInputModel.getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (!scanning || lastSuccessfulResult != null) {
					return;
				}
				Camera cam = cameraPreview.previewCamera;
				if (cam == null || !cameraPreview.isCameraOpen()) {
					requestPreviewFrame(500);
					return;
				}
				try {
					// One frame is delivered to onPreviewFrame, which asks for the next one.
					cam.setOneShotPreviewCallback(SayUIBarcodeInputViewController.this);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, delay);
	}

	public void requestAutoFocus(long delay) {
		barcodeInputModel.getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (!scanning || lastSuccessfulResult != null) {
					return;
				}
				Camera cam = cameraPreview.previewCamera;
				if (cam == null || !cameraPreview.isCameraOpen()) {
					requestAutoFocus(500);
					return;
				}
				try {
					cam.autoFocus(SayUIBarcodeInputViewController.this);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, delay);
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		requestAutoFocus(success ? 2000 : 200);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!scanning || !cameraPreview.isCameraOpen() || lastSuccessfulResult != null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		int preview_format = cameraPreview.getPreviewFormat();
		if (preview_format == 0) preview_format = camera.getParameters().getPreviewFormat();
		String preview_format_string = cameraPreview.getPreviewFormatString();
		if (preview_format_string == null || preview_format_string.equals("")) preview_format_string = camera.getParameters().get("preview-format");

		// The framing rect is computed in display orientation; in portrait its edges are swapped
		// back into the camera's landscape frame.
		int disp_rot = cameraPreview.getImageOrientationRotation();
		Rect framing_rect;
		if (disp_rot == 0 || disp_rot == 2) {
			framing_rect = getFramingRect(size.width, size.height);
		} else {
			framing_rect = getFramingRect(size.height, size.width);
			framing_rect.set(framing_rect.top, framing_rect.left, framing_rect.bottom, framing_rect.right);
		}
		CameraFrameLuminanceSource cfls = CameraFrameLuminanceSource.createLuminanceSource(data, size.width, size.height, framing_rect, preview_format, preview_format_string);
		// Rotations 1, 2 and 3 are undone by 3, 2 and 1 quarter turns counter-clockwise.
		if (disp_rot != 0) {
			cfls = cfls.rotateDataCounterClockwise(4 - disp_rot);
		}
		Result result = null;
		try {
			result = barcodeInputModel.getMultiFormatReader().decodeWithState(new BinaryBitmap(new HybridBinarizer(cfls)));
		} catch (ReaderException ex) {
		} finally {
			barcodeInputModel.getMultiFormatReader().reset();
		}

		if (result != null) {
			Console.println("RESULT = " + result.getText());
			showResult(result.getText(), result.getBarcodeFormat().name());
		} else {
			requestPreviewFrame(frameSleep);
		}
	}

	/**
	 * A centred rectangle 75 % (landscape rotations) or 80 % of the width wide and half as high,
	 * clamped to the height.
	 */
	public Rect getFramingRect(int w, int h) {
		int disp_rot = cameraPreview.getImageOrientationRotation();
		float framescale = (disp_rot == 0 || disp_rot == 2) ? 0.75f : 0.8f;
		int new_w = (int) (w * framescale);
		int new_h = Math.min(new_w / 2, h);
		int left = (w - new_w) / 2;
		int top = (h - new_h) / 2;
		return new Rect(left, top, left + new_w, top + new_h);
	}

	@Override
	public ImageView getImagePreview() {
		return null;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
	}

	@Override
	public Bitmap createScaledRotatedBitmap(byte[] data) {
		return barcodeInputModel.createScaledRotatedBitmap(data, cameraPreview.getImageOrientationAngle());
	}

	@Override
	public void onCameraSurfaceViewSizeChanged(int width, int height, int oldw, int oldh) {
		Console.println("Camera SurfaceView size changed to " + width + "x" + height);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (framingRectView != null) {
			framingRectView.invalidate();
		}
	}

	/**
	 * Draws the framing rectangle over the preview.
	 */
	private class FramingRectView extends View {
		private Paint framePaint = new Paint();

		public FramingRectView(Context context) {
			super(context);
			framePaint.setColor(barcodeInputModel.getColorForIdentifier("C7"));
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(getDpInPx(context, 4));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(getFramingRect(getWidth(), getHeight()), framePaint);
		}
	}
}
