package com.dorvovik;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvovik.content.SurveyObject;
import com.drabevan.ks.AppRun;
import com.drabevan.lc.Lumi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Quiz surveys (SurveyObject, content type 35) of section quiz1, answered on the native form screens. */
@RunWith(RobolectricTestRunner.class)
public class QuizSurveyTest {
	private AppRun run;

	@Before
	public void openQuiz() throws Exception {
		run = AppRun.start(false);
		assertTrue(run.waitFor(() -> run.shown().length() > 0, 20000));
		ReactorController.reactorController.openSection("quiz1", null, false);
		assertTrue(run.waitFor(() -> run.shown().contains("Your name"), 20000));
	}

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	private void answer(String text, String button) {
		View root = run.root();
		if (text != null) AppRun.find(root, null, EditText.class).setText(text);
		AppRun.find(root, button, Button.class).performClick();
	}

	private SurveyObject quiz() {
		return (SurveyObject) ReactorController.reactorController.getSection("quiz1").getObject("q");
	}

	@Test
	public void runsNextPreviousAndJump() throws Exception {
		answer("Ann", "Next");
		assertTrue(run.waitFor(() -> run.shown().contains("Your city"), 5000));
		answer(null, "Back");
		assertTrue(run.waitFor(() -> run.shown().contains("Your name"), 5000));
		ReactorController.reactorController.getSection("quiz1").invokeTarget("__quizjump(q,q.city)");
		assertTrue(run.waitFor(() -> run.shown().contains("Your city"), 5000));
		assertEquals("q.city", quiz().getCurrentItemId());
	}

	@Test
	public void recordsAnswerFromScreenAndScript() throws Exception {
		answer("Ann", "Next");
		assertTrue(run.waitFor(() -> run.shown().contains("Your city"), 5000));
		ReactorController.reactorController.getSection("quiz1").invokeTarget("__setquizanswer(q.city,Oslo,text)");
		assertEquals("Ann", quiz().getAnswer("q.name").getAnswerPacketWithObjectId("q.name.text").inputAnswer);
		assertEquals("Oslo", quiz().getAnswer("q.city").inputAnswer);
		ReactorController.reactorController.getSection("quiz1").invokeTarget("__setquizanswer(q.city,(7,10,2),multichoice)");
		assertArrayEquals("every listed id is recorded", new int[] { 7, 10, 2 }, quiz().getAnswer("q.city").answerIds);
	}

	@Test
	public void savesUploadsAndConfirms() throws Exception {
		answer("Ann", "Next");
		assertTrue(run.waitFor(() -> run.shown().contains("Your city"), 5000));
		answer("Oslo", "Next");
		assertTrue(run.waitFor(() -> run.shown().contains("Answers sent"), 10000));
		File[] got = run.server.getAnswersDir().listFiles((d, n) -> n.endsWith("-form-quiz1.txt"));
		assertEquals(1, got.length);
		String text = new String(Files.readAllBytes(got[0].toPath()), "UTF-8");
		assertTrue(text, text.contains("q.name.text = Ann") && text.contains("q.city.text = Oslo") && text.contains("ClientStartTime"));
		assertEquals(0, SurveyFileStore.listSurveyFiles("q").length);
	}
}
