package com.drabevan.say.ui;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabevan.ks.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The question screens of survey 1 (sections/survey1.txt), opened from the home screen's list. */
@RunWith(RobolectricTestRunner.class)
public class SayUIQuestionTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	private String nextLabel() {
		return ((TextView) run.activity.findViewById(R.id.next_button)).getText().toString();
	}

	/** Taps the photo area, chooses the camera and returns a picture as the camera app does. */
	private void takePhoto() throws Exception {
		Screens.tap(run, "Tap to take/upload");
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Screens.settle();
		android.content.Intent camera = org.robolectric.Shadows.shadowOf(run.activity).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new java.io.File(out.getPath()));
		org.robolectric.Shadows.shadowOf(run.activity).receiveResult(camera, android.app.Activity.RESULT_OK, new android.content.Intent());
		Screens.settle();
	}

	/** Records audio as the microphone does: the recorder's output file gets data, then "Stop recording". */
	private void recordAudio() throws Exception {
		org.robolectric.Shadows.shadowOf(run.activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		Screens.tap(run, "Tap to record audio");
		android.app.Dialog recording = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(recording.isShowing());
		java.io.File[] takes = run.activity.getFilesDir().listFiles((d, n) -> n.endsWith(".3gp"));
		assertEquals(1, takes.length);
		java.nio.file.Files.write(takes[0].toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4' });
		recording.findViewById(R.id.done_button).performClick();
		Screens.settle();
	}

	/** Records a video as the camera does: a back camera with a camcorder profile, the preview surface, data in the recorder's file. */
	private void recordVideo() throws Exception {
		org.robolectric.Shadows.shadowOf(run.activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_LOW, org.robolectric.shadows.ShadowCamcorderProfile.createProfile(
				30, 1, 2, 64000, 15, 176, 144, 3, 12200, 8000, 1, android.media.CamcorderProfile.QUALITY_LOW));
		Screens.tap(run, "Tap to take/upload");
		android.view.SurfaceView preview = AppRun.find(run.root(), null, android.view.SurfaceView.class);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = org.robolectric.Shadows.shadowOf(preview).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
		}
		android.widget.ImageButton record = null;
		for (android.widget.ImageButton b : AppRun.all(run.root(), android.widget.ImageButton.class)) if (b.getId() == android.view.View.NO_ID) record = b;
		record.performClick();
		Screens.settle();
		java.io.File[] takes = run.activity.getFilesDir().listFiles((d, n) -> n.startsWith("video") && n.endsWith(".3gp"));
		assertEquals(1, takes.length);
		java.nio.file.Files.write(takes[0].toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4' });
		record.performClick();
		Screens.settle();
	}

	/** Logs in, opens the survey and answers its questions up to the given one (0 = the welcome text). */
	private void walkTo(int question) throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		Screens.tap(run, "Test survey");
		Screens.waitText(run, "This test survey has one question of each kind.");
		String[] titles = { "How often do you shop online?", "Which devices do you use?", "What do you like about our store?",
				"How many people live in your household?", "When did you last visit a store?", "How satisfied are you with our service?", "Take a photo of your receipt.", "Tell us about your last purchase.", "Show us your favourite product.", "Scan the barcode of a product." };
		for (int i = 0; i < question; i++) {
			if (i == 1) Screens.tap(run, "Weekly");
			if (i == 2) Screens.tap(run, "Tablet");
			if (i == 3) AppRun.find(run.root(), null, EditText.class).setText("Fast delivery");
			if (i == 4) AppRun.find(run.root(), null, EditText.class).setText("3");
			if (i == 5) AppRun.find(run.root(), null, DatePicker.class).updateDate(2026, 10, 5);
			if (i == 6) AppRun.find(run.root(), null, SeekBar.class).setProgress(1);
			if (i == 7) takePhoto();
			if (i == 8) recordAudio();
			if (i == 9) recordVideo();
			Screens.next(run);
			Screens.waitText(run, titles[i]);
		}
	}

	/** The welcome text leads to the single choice, which needs an answer; its answer leads to the multiple choice, then to the text question. */
	@Test
	public void infoMessageAndChoices() throws Exception {
		walkTo(1);
		assertEquals("Please select one option only", nextLabel());
		Screens.tap(run, "Weekly");
		Screens.next(run);
		Screens.waitText(run, "Which devices do you use?");
		Screens.tap(run, "Tablet");
		Screens.tap(run, "Computer");
		Screens.next(run);
		Screens.waitText(run, "What do you like about our store?");
	}

	/** The text question refuses a text over its maximum size and takes a shorter one; the numeric question takes a number. */
	@Test
	public void textAndNumber() throws Exception {
		walkTo(3);
		AppRun.find(run.root(), null, EditText.class).setText(new String(new char[501]).replace('\0', 'a'));
		assertEquals("Please enter maximum 500 characters", nextLabel());
		AppRun.find(run.root(), null, EditText.class).setText("Fast delivery");
		Screens.next(run);
		Screens.waitText(run, "How many people live in your household?");
		AppRun.find(run.root(), null, EditText.class).setText("3");
		Screens.next(run);
		Screens.waitText(run, "When did you last visit a store?");
	}

	/** The date question needs a date; then the slider's choice goes on to the photo question. */
	@Test
	public void dateAndSlider() throws Exception {
		walkTo(5);
		assertEquals("Please select a date", nextLabel());
		AppRun.find(run.root(), null, DatePicker.class).updateDate(2026, 10, 5);
		Screens.next(run);
		Screens.waitText(run, "How satisfied are you with our service?");
		System.out.println("SLIDER:\n" + Screens.dump(run.root(), ""));
		SeekBar bar = AppRun.find(run.root(), null, SeekBar.class);
		bar.setProgress(bar.getMax());
		Screens.next(run);
		Screens.waitText(run, "Take a photo of your receipt.");
		System.out.println("PHOTO:\n" + Screens.dump(run.root(), ""));
	}

	/** The photo question takes a picture from the camera app, shows it and goes on to the audio question. */
	@Test
	public void photo() throws Exception {
		walkTo(7);
		assertEquals("Please add a photo", nextLabel());
		takePhoto();
		Screens.settle();
		Screens.waitText(run, "Re-take");
		assertEquals("NEXT", nextLabel());
		Screens.next(run);
		Screens.waitText(run, "Tell us about your last purchase.");
	}

	/** The audio question records from the microphone until "Stop recording", then goes on to the video question. */
	@Test
	public void audio() throws Exception {
		walkTo(8);
		recordAudio();
		Screens.waitText(run, "Play or re-record");
		Screens.next(run);
		Screens.waitText(run, "Show us your favourite product.");
	}

	/** The video question records from the camera until the stop button, then goes on to the barcode question. */
	@Test
	public void video() throws Exception {
		walkTo(9);
		assertEquals("Please record a video", nextLabel());
		recordVideo();
		Screens.waitText(run, "Play or re-take");
		Screens.next(run);
		Screens.waitText(run, "Scan the barcode of a product.");
	}

	/** The barcode question reads a QR code from a camera frame; while the app is paused it reads none, after resuming it does; the survey then ends and the answers of all its screens reach the server. */
	@Test
	public void barcodeAcrossPause() throws Exception {
		walkTo(10);
		assertEquals("SKIP", nextLabel());
		com.drabevan.say.ui.items.SayUICameraPreview preview = AppRun.find(run.root(), null, com.drabevan.say.ui.items.SayUICameraPreview.class);
		android.view.SurfaceView surface = AppRun.find(preview, null, android.view.SurfaceView.class);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		}
		android.hardware.Camera.Size size = preview.previewCamera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode("4006381333931", com.google.zxing.BarcodeFormat.QR_CODE, 87, 87);
		int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) for (int x = 0; x < code.getWidth(); x++) if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
		run.controller.pause();
		Thread.sleep(1000);
		org.robolectric.Shadows.shadowOf(preview.previewCamera).invokePreviewCallback(frame);
		Screens.settle();
		assertEquals("SKIP", nextLabel());
		run.controller.resume();
		Thread.sleep(1000);
		org.robolectric.Shadows.shadowOf(preview.previewCamera).invokePreviewCallback(frame);
		Screens.settle();
		Screens.waitText(run, "4006381333931");
		Screens.next(run);
		String answer = run.answer("compass");
		for (String a : new String[] { "choice single = 2", "multichoice multi = 1(not selected),2,3(not selected)", "text text = Fast delivery", "text number = 3",
				"date date = 1793836800000", "image photo = ", "audio audio = 12 bytes", "video video = 12 bytes", "text barcode = 4006381333931" })
			assertTrue(answer, answer.contains(a));
	}
}
