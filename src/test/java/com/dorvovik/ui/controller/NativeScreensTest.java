package com.dorvovik.ui.controller;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevan.ks.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native screens that AndroidUIFactory shows, from data/sections/nat.txt that the server pushes. */
@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	/** Starts the app; once the entry section is shown the server pushes nat.txt and invokes the object. */
	private void open(String object, String expected) throws Exception {
		run = AppRun.start(false);
		assertTrue(run.waitFor(() -> run.shown().contains("Sign in"), 20000));
		run.server.push("nat");
		run.server.pushEvent(object);
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains(expected), 10000));
	}

	private com.dorvovik.ui.view.MenuItemView row(String label) {
		android.view.View v = AppRun.find(run.root(), label);
		while (!(v instanceof com.dorvovik.ui.view.MenuItemView)) v = (android.view.View) v.getParent();
		return (com.dorvovik.ui.view.MenuItemView) v;
	}

	/** A native menu; tapping an item shows its target, a table with its cells. */
	@Test
	public void menuItemOpensTable() throws Exception {
		open("nat_menu", "Price table");
		run.tap("Price table");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Apples") && run.shown().contains("3.10"), 5000));
		// the table's style names no text colour: the default colour is opaque
		assertEquals(0xff, android.graphics.Color.alpha(((TextView) AppRun.find(run.root(), "Apples")).getCurrentTextColor()));
	}

	/** A native form; the user types a name, picks a colour, checks two buttons of a row and the news box, and sends: the form answer arrives. */
	@Test
	public void formSendsAnswer() throws Exception {
		open("nat_form", "Send");
		AppRun.find(run.root(), null, EditText.class).setText("Ann");
		run.tap("Blue");
		run.tap("Gift wrap");
		run.tap("Bag");
		run.tap("Send me news");
		run.tap("Send");
		String a = run.answer("-form-nat_form.txt");
		assertTrue(a, a.contains("nat_form.name = Ann") && a.contains("nat_form.colour = 2"));
		assertTrue(a, a.contains("nat_form.extras = 21,22(not selected),23") && a.contains("nat_form.news = 31,32(not selected)"));
	}

	/** A menu's search bar keeps the rows whose labels hold the typed text, whatever its case; a row bound again keeps its animated icon. */
	@Test
	public void menuSearchFiltersRows() throws Exception {
		open("nat_search", "Printable prices");
		com.dorvovik.ui.view.MenuItemView table = row("Price table");
		assertTrue(run.waitFor(() -> table.getAnimationDrawable() != null, 5000));
		EditText row = AppRun.find(run.root(), null, EditText.class); // the search row, whose overlay opens the search bar
		((ViewGroup) row.getParent()).getChildAt(1).performClick();
		assertTrue(run.waitFor(() -> AppRun.find(run.root(), null, com.dorvovik.ui.view.SearchBarView.class) != null, 5000));
		AppRun.find(run.root(), null, com.dorvovik.ui.view.SearchBarView.class).getEditTextView().setText("PRI");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100)); // the search runs once typing pauses
		assertTrue(run.shown(), run.waitFor(() -> !run.shown().contains("Ping the server"), 5000));
		assertTrue(run.shown(), run.shown().contains("Price table") && run.shown().contains("Printable prices"));
		// a row bound again shows its animated icon again
		assertEquals(android.view.View.VISIBLE, row("Price table").getIconView().getVisibility());
	}

	/** A menu shown as a tab bar (menu-type dock): a tab an item, the first showing its target. */
	@Test
	@Config(shadows = { com.drabevan.say.ui.SayUIScreensTest.RealTabHost.class, com.drabevan.say.ui.SayUIScreensTest.RealTabSpec.class })
	public void dockMenuShowsTabs() throws Exception {
		open("nat_dock", "Apples");
		assertTrue(run.shown(), run.shown().contains("Price table") && run.shown().contains("Ping the server"));
	}

	/** A grid of number fields (Form type=grid); the user fills two cells and answers: one number per cell arrives. */
	@Test
	public void gridSendsNumbers() throws Exception {
		open("nat_grid", "Shop B");
		List<EditText> cells = AppRun.all(run.root(), EditText.class);
		cells.get(0).setText("3");
		cells.get(3).setText("5");
		run.tap("Send");
		String a = run.answer("-form-nat_grid.txt");
		assertTrue(a, a.contains("nat_grid.1.a = 3") && a.contains("nat_grid.2.b = 5") && a.contains("nat_grid.1.b = 0"));
	}

	/** A grid without a totals row (no grid-sum) opens and its answer is sent, with no column totals to check. */
	@Test
	public void gridWithoutTotalsSendsNumbers() throws Exception {
		open("nat_grid_nosum", "Shop B");
		AppRun.all(run.root(), EditText.class).get(0).setText("12");
		run.tap("Send");
		String a = run.answer("-form-nat_grid_nosum.txt");
		assertTrue(a, a.contains("nat_grid_nosum.1.a = 12"));
	}

	/** A column total over the count's max (10) disables the answer command until the cells are within it again. */
	@Test
	public void gridHoldsBackColumnTotalOverMax() throws Exception {
		open("nat_grid", "Shop B");
		List<EditText> cells = AppRun.all(run.root(), EditText.class);
		android.widget.Button send = AppRun.find(run.root(), "Send", android.widget.Button.class);
		cells.get(0).setText("6");
		cells.get(2).setText("5");
		assertTrue(!send.isEnabled());
		cells.get(2).setText("4");
		assertTrue(send.isEnabled());
	}

	/**
	 * In a quiz survey: the user fills several text fields (Form type=multiple_text), then decimal
	 * fields that add up to their total (type=multiple_numeric), then steps the calendar (DateInput)
	 * to next month and taps a day; the uploaded answers hold them.
	 */
	@Test
	public void quizUploadsMultipleTextAndDate() throws Exception {
		open("nat_quiz_link", "Your household");
		List<EditText> fields = AppRun.all(run.root(), EditText.class);
		fields.get(0).setText("2");
		fields.get(1).setText("1");
		run.tap("Next");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Split 6.6 hours"), 5000));
		fields = AppRun.all(run.root(), EditText.class); // the total comes first
		fields.get(1).setText("1.1");
		fields.get(2).setText("2.2");
		fields.get(3).setText("3.3");
		run.tap("Next");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("When did you move in?"), 5000));
		List<TextView> steps = new ArrayList<TextView>();
		collectText(run.root(), "  >  ", steps);
		steps.get(1).performClick(); // the month row's ">" (the year row's comes first)
		View calendar = AppRun.find(run.root(), null, com.dorvovik.ui.view.CalendarView.class);
		calendar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 121, 79, 0)); // a day of the 3rd week
		run.tap("Next");
		String a = run.answer("-form-natquiz.txt");
		assertTrue(a, a.contains("multi.adults = 2") && a.contains("multi.pets = 1") && a.contains("hours.rest = 3.3"));
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("nq.date = (\\d+)").matcher(a);
		assertTrue(a, m.find());
		java.util.Calendar next = java.util.Calendar.getInstance(), got = java.util.Calendar.getInstance();
		next.add(java.util.Calendar.MONTH, 1);
		got.setTimeInMillis(Long.parseLong(m.group(1)));
		assertEquals(next.get(java.util.Calendar.MONTH), got.get(java.util.Calendar.MONTH));
	}

	private static void collectText(View v, String text, List<TextView> out) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), text, out);
	}

	/** An object with content-web-url that SayUI does not claim is shown in a web view loading that address. */
	@Test
	public void webPageLoadsUrl() throws Exception {
		open("nat_web", "Web page");
		android.webkit.WebView web = AppRun.find(run.root(), null, android.webkit.WebView.class);
		assertTrue(run.shown(), web != null);
		assertEquals("http://" + AppRun.HOST + ":29080/res/logo.png", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
	}

	/** An XML image object (type 38) is shown as a zoomable image of its image resource. */
	@Test
	public void zoomableImageShowsResource() throws Exception {
		open("nat_map", "Map");
		assertTrue(run.waitFor(() -> {
			List<android.widget.ImageView> images = AppRun.all(run.root(), android.widget.ImageView.class);
			for (android.widget.ImageView iv : images) {
				if (iv.getScaleType() == android.widget.ImageView.ScaleType.MATRIX && iv.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) return true;
			}
			return false;
		}, 5000));
	}

	/** The camera of the device: a picture taken is delivered to the JPEG callback as the photo file's bytes. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static byte[] picture;
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(picture, real);
		}
	}

	/** A photo item of a native form opens the camera screen; the user captures, returns and sends: the photo arrives in the form answer. */
	@Test
	@Config(shadows = DeviceCamera.class)
	public void formPhotoItemCapturesAndSends() throws Exception {
		DeviceCamera.picture = Files.readAllBytes(new File("stubs/server/data/res/logo.png").toPath());
		open("nat_photo_form", "Send");
		AppRun.find(run.root(), null, android.widget.ImageButton.class).performClick();
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Capture"), 5000));
		run.tap("Capture");
		run.tap("Done");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Send"), 5000));
		run.tap("Send");
		String a = run.answer("-form-nat_photo_form.txt");
		assertTrue(a, a.matches("(?s).*31 image nat_photo_form.img = [1-9][0-9]* bytes image/jpeg.*"));
	}

	/** The microphone, camera and encoder of the device: a recording writes its data to the output file when stopped. */
	@Implements(android.media.MediaRecorder.class)
	public static class DeviceRecorder extends org.robolectric.shadows.ShadowMediaRecorder {
		static final byte[] DATA = "#!AMR\n recorded data".getBytes();

		@Implementation
		@Override
		protected void stop() {
			try {
				new java.io.FileOutputStream(getOutputFileDescriptor()).write(DATA);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			super.stop();
		}
	}

	/** A sound item of a native form opens the recording screen; the user records, stops, returns and sends: the sound arrives. */
	@Test
	@Config(shadows = DeviceRecorder.class)
	public void formAudioItemRecordsAndSends() throws Exception {
		open("nat_audio_form", "Send");
		AppRun.find(run.root(), null, android.widget.ImageButton.class).performClick();
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Record"), 5000));
		run.tap("Record");
		run.tap("Stop");
		run.tap("Done");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Send"), 5000));
		run.tap("Send");
		String a = run.answer("-form-nat_audio_form.txt");
		assertTrue(a, a.contains("36 audio nat_audio_form.rec = " + DeviceRecorder.DATA.length + " bytes audio/3gpp"));
	}

	/** A video item of a native form opens the recording screen; the user records, stops, returns and sends: the video arrives. */
	@Test
	@Config(shadows = DeviceRecorder.class)
	public void formVideoItemRecordsAndSends() throws Exception {
		open("nat_video_form", "Send");
		AppRun.find(run.root(), null, android.widget.ImageButton.class).performClick();
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Record"), 5000));
		android.view.SurfaceView surface = AppRun.find(run.root(), null, android.view.SurfaceView.class);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback c : new ArrayList<android.view.SurfaceHolder.Callback>(holder.getCallbacks())) c.surfaceCreated(holder); // the system shows the surface
		run.tap("Record");
		run.tap("Stop");
		run.tap("Done");
		assertTrue(run.shown(), run.waitFor(() -> run.shown().contains("Send"), 5000));
		run.tap("Send");
		String a = run.answer("-form-nat_video_form.txt");
		assertTrue(a, a.contains("35 video nat_video_form.clip = " + DeviceRecorder.DATA.length + " bytes "));
	}
}
