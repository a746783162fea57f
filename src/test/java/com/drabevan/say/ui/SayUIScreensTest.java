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

	private void next() throws Exception {
		Screens.settle();
		run.activity.findViewById(R.id.next_button).performClick();
		Screens.settle();
	}

	private void open() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		run.server.push("sayui2-link");
		run.server.pushEvent("open_sayui2");
	}

	/** F14: a text page that the server sends is shown as the SayUI text screen. */
	@Test
	public void textPage() throws Exception {
		run = AppRun.start(false);
		Screens.login(run, "ann@example.com");
		run.server.push("sayui2-link");
		run.server.pushEvent("sayui_note");
		Screens.waitText(run, "Surveys are kept on this device until they are sent.");
	}

	/** F1 ranking and alphabetical list, F3 several text fields, F4 multi-question page: ranked by taps, the countries listed A to Z beside
	 * a letter index, the fields must all be filled, the page's number must lie in its range; the answers reach the server. */
	@Test
	public void rankingListFieldsAndPage() throws Exception {
		open();
		Screens.waitText(run, "Rank these brands, best first.");
		Screens.tap(run, "Gamma");
		Screens.tap(run, "Alpha");
		assertEquals("1", ((android.widget.TextView) ((android.view.View) Screens.text(run, "Gamma").getParent()).findViewById(R.id.ranking_number)).getText().toString());
		next();
		Screens.waitText(run, "Where do you live?");
		assertTrue(Screens.shown(run), Screens.shown(run).contains("Austria\nBelgium\nFinland\nNorway\nA\n"));
		Screens.tap(run, "Finland");
		next();
		Screens.waitText(run, "How can we reach you?");
		java.util.List<EditText> fields = Screens.all(Screens.root(run), EditText.class);
		fields.get(0).setText("12345");
		assertEquals("Please fill in all fields", nextLabel());
		fields.get(1).setText("Oslo");
		next();
		Screens.waitText(run, "About your visit");
		Screens.find(Screens.root(run), EditText.class).setText("60");
		assertEquals("How many times this year?: enter a number from 0 to 50", nextLabel());
		Screens.find(Screens.root(run), EditText.class).setText("4");
		next();
		String answer = Screens.answer(run, "compass");
		for (String a : new String[] { "text rank = 3,1", "choice country = 3", "contact.phone = 12345", "contact.city = Oslo", "page.visits = 4" })
			assertTrue(answer, answer.contains(a));
	}

	private String nextLabel() {
		return ((android.widget.TextView) run.activity.findViewById(R.id.next_button)).getText().toString();
	}
}
