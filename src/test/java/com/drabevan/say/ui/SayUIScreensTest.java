package com.drabevan.say.ui;

import android.widget.EditText;

import com.drabevan.ks.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SayUI screens of survey 52 (sections/sayui2.txt), opened by a section link that the server pushes. */
@RunWith(RobolectricTestRunner.class)
public class SayUIScreensTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	private void open() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		run.server.push("sayui2-link");
		run.server.pushEvent("open_sayui2");
	}

	/** A text page that the server sends is shown as the SayUI text screen. */
	@Test
	public void textPage() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		run.server.push("sayui2-link");
		run.server.pushEvent("sayui_note");
		Screens.waitText(run, "Surveys are kept on this device until they are sent.");
	}

	/** Ranking, choices generated from another answer, alphabetical list, several text and number fields, multi-question page: ranked by
	 * taps, a generated choice ticked alone, the countries listed A to Z beside a letter index, the fields must all be filled, the decimal
	 * numbers add up to their total, the page's number must lie in its range, its yes/no item ticked; the answers reach the server. */
	@Test
	public void rankingListFieldsAndPage() throws Exception {
		open();
		Screens.waitText(run, "Rank these brands, best first.");
		Screens.tap(run, "Gamma");
		Screens.tap(run, "Alpha");
		assertEquals("1", ((android.widget.TextView) ((android.view.View) Screens.text(run, "Gamma").getParent()).findViewById(R.id.ranking_number)).getText().toString());
		Screens.next(run);
		Screens.waitText(run, "Which brands do you know?");
		Screens.tap(run, "Alpha");
		Screens.tap(run, "Gamma");
		Screens.next(run);
		Screens.waitText(run, "Which of them do you buy?");
		Screens.tap(run, "Alpha");
		Screens.next(run);
		Screens.waitText(run, "Where do you live?");
		assertTrue(run.shown(), run.shown().contains("Austria\nBelgium\nFinland\nNorway\nA\n"));
		Screens.tap(run, "Finland");
		Screens.next(run);
		Screens.waitText(run, "How can we reach you?");
		java.util.List<EditText> fields = AppRun.all(run.root(), EditText.class);
		fields.get(0).setText("12345");
		assertEquals("Please fill in all fields", nextLabel());
		fields.get(1).setText("Oslo");
		Screens.next(run);
		Screens.waitText(run, "Split 6.6 hours");
		fields = AppRun.all(run.root(), EditText.class);
		fields.get(0).setText("1.1");
		fields.get(1).setText("2.2");
		fields.get(2).setText("3");
		assertTrue(nextLabel(), nextLabel().startsWith("Current 6.3"));
		fields.get(2).setText("3.3");
		Screens.next(run);
		Screens.waitText(run, "About your visit");
		AppRun.find(run.root(), null, EditText.class).setText("60");
		assertEquals("How many times this year?: enter a number from 0 to 50", nextLabel());
		AppRun.find(run.root(), null, EditText.class).setText("4");
		AppRun.find(run.root(), null, android.widget.CheckBox.class).performClick();
		Screens.next(run);
		String answer = run.answer("compass");
		for (String a : new String[] { "text rank = 3,1", "fav.brands = 1,3(not selected)", "fav.fav = 1(not selected)", "choice country = 3", "contact.phone = 12345", "contact.city = Oslo", "hours.rest = 3.3", "page.visits = 4", "page.member = 1" })
			assertTrue(answer, answer.contains(a));
	}

	/** Robolectric's own TabHost stand-in builds no tabs from a layout's TabWidget (its getTabWidget looks in the activity only); these empty shadows let Android's TabHost code run. */
	@org.robolectric.annotation.Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@org.robolectric.annotation.Implements(className = "android.widget.TabHost$TabSpec")
	public static class RealTabSpec {
	}

	/** The list of barcodes shows its input kinds as tabs; a code typed in the manual tab reaches the server with its input kind. */
	@Test
	@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void barcodeListTypedCode() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		run.server.push("sayui3-link");
		run.server.pushEvent("open_sayui3");
		Screens.waitText(run, "Camera");
		assertEquals("No Barcode", nextLabel());
		Screens.tap(run, "Scanner");
		Screens.tap(run, "Type");
		AppRun.find(run.root(), null, EditText.class).setText("4006381333931");
		Screens.next(run);
		String answer = run.answer("compass");
		assertTrue(answer, answer.contains("4006381333931"));
	}

	/** The video screen hands the video resource that the server sent to the media player, and its play button starts it. */
	@Test
	public void videoPlaysServerResource() throws Exception {
		byte[] clip = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/res/clip.mp4"));
		// The device's player reads what the descriptor holds: the data source is named by the bytes behind it.
		org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return java.util.Base64.getEncoder().encodeToString(new java.io.FileInputStream(fd).readAllBytes());
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		org.robolectric.shadows.util.DataSource resource = org.robolectric.shadows.util.DataSource.toDataSource(java.util.Base64.getEncoder().encodeToString(clip));
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(resource, new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		org.robolectric.shadows.ShadowMediaPlayer[] player = new org.robolectric.shadows.ShadowMediaPlayer[1];
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		run.server.push("sayui3-link");
		run.server.pushEvent("open_sayui3_clip");
		Screens.waitText(run, "Watch this clip.");
		android.view.SurfaceView surface = AppRun.find(run.root(), null, android.view.SurfaceView.class);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		}
		Screens.frames(run);
		android.view.View play = run.activity.findViewById(R.id.play_video);
		assertEquals(Screens.dump(run.root(), ""), android.view.View.VISIBLE, play.getVisibility());
		play.performClick();
		Screens.settle();
		assertEquals(resource, player[0].getDataSource());
		assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, player[0].getState());
	}

	/** The diary's in-survey menu lists the items in their state (an item of another state is hidden), an item opens its folder's question,
	 * and the folder answered returns to the menu, with the item in its new state. */
	@Test
	public void surveyMenuItemOpensFolder() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		run.server.push("sayui3-link");
		run.server.pushEvent("open_sayui3_diary");
		Screens.waitText(run, "Morning entry");
		assertTrue(run.shown(), !run.shown().contains("Evening entry"));
		Screens.tap(run, "Morning entry");
		Screens.waitText(run, "How do you feel this morning?");
		AppRun.find(run.root(), null, EditText.class).setText("Fine");
		Screens.next(run);
		Screens.waitText(run, "Evening entry");
		assertTrue(run.shown(), !run.shown().contains("Morning entry"));
	}

	private String nextLabel() {
		return ((android.widget.TextView) run.activity.findViewById(R.id.next_button)).getText().toString();
	}
}
