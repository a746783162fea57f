package com.dorvovik.survey;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.net.AnswerPacket;
import com.drabevan.ks.AppRun;
import com.drabevan.lc.Lumi;
import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.say.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Compass surveys (content type 41): survey 2 of the server replacement (section survey2), answered on the SayUI question screens. */
@RunWith(RobolectricTestRunner.class)
public class CompassSurveyTest {
	private AppRun run;

	@Before
	public void startApp() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.com");
	}

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	/** Opens section survey2 as a server-sent section link does: its main object is the survey. */
	private void open() throws Exception {
		ReactorController.reactorController.openSection("survey2", null, false);
		waitShown("Your name?");
	}

	private String shown() {
		return run.shown();
	}

	private View root() {
		return run.root();
	}

	private static View find(View v, int id, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (id != 0 ? v.getId() == id : v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), id, text);
			if (f != null) return f;
		}
		return null;
	}

	private void waitShown(String title) throws Exception {
		assertTrue(shown(), run.waitFor(() -> shown().contains(title), 10000));
	}

	/** Types the text into the shown question, taps Next and waits for the given title. */
	private void answer(String text, String next_title) throws Exception {
		((EditText) find(root(), R.id.text_input, null)).setText(text);
		find(root(), R.id.next_button, null).performClick();
		waitShown(next_title);
	}

	/** Taps the choice row with this label (a single choice moves on by itself). */
	private void choose(String label, String next_title) throws Exception {
		View v = find(root(), 0, label);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		if (!run.waitFor(() -> shown().contains(next_title), 1000)) find(root(), R.id.next_button, null).performClick();
		waitShown(next_title);
	}

	private SurveyHandler handler() {
		return ((LumiCompassLibPlugin) ReactorController.reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class)).getSurveyHandler();
	}

	private SurveyInstance instance() {
		return handler().getSurveyInstance("s2");
	}

	private ReactorSection section() {
		return ReactorController.reactorController.getSection("survey2");
	}

	/** The survey as its checkpoint file on the device holds it. */
	private SurveyInstance checkpoint() {
		return SurveyInstance.resume((CompassSurveyObject) section().getObject("s2"), section(), handler());
	}

	private static String value(AnswerPacket ap, String id) {
		AnswerPacket sub = ap.getAnswerPacketWithObjectId(id);
		return sub == null ? null : sub.inputAnswer;
	}

	/** The single answer file the server wrote for survey 2 (the reassembled compassAnswerPart upload). */
	private String uploaded() throws Exception {
		assertTrue(run.waitFor(() -> run.server.getAnswersDir().list((d, n) -> n.contains("-compass-")).length > 0, 10000));
		File[] f = run.server.getAnswersDir().listFiles((d, n) -> n.contains("-compass-"));
		assertEquals(1, f.length);
		return new String(Files.readAllBytes(f[0].toPath()), "UTF-8");
	}

	private File[] saved() {
		return SurveyFileStore.listSurveyFiles("s2");
	}

	@Test
	public void startsAndResumesFromCheckpoint() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		ReactorController.reactorController.openSection("survey2", null, false);
		waitShown("Your nickname?");
		assertEquals("Ann", instance().getAnswer("name").inputAnswer);
		assertTrue(instance().getSurveyPropertyAnswers().getAnswer(SurveyInstance.PROPERTY_ANSWER_SURVEY_TIMESTAMPS).inputAnswer.contains("resumed_timestamps"));
	}

	@Test
	public void movesNextPreviousJumpAndLoops() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		find(root(), R.id.prev_button, null).performClick();
		waitShown("Your name?");
		answer("Ann", "Your nickname?");
		answer("Annie", "A pet's name?");
		answer("Rex", "A pet's name?");
		answer("Tom", "Your colour?");
		section().invokeTarget("__goto(#name)", section().getCurrentUI());
		waitShown("Your name?");
		assertEquals("Rex", instance().getAnswer(instance().questionStack.get(2).mainAnswerId).inputAnswer);
		assertEquals("Tom", instance().getAnswer(instance().questionStack.get(3).mainAnswerId).inputAnswer);
		assertFalse(instance().questionStack.get(2).mainAnswerId.equals(instance().questionStack.get(3).mainAnswerId));
	}

	/** A new answer to an earlier question drops the answers given after it. */
	@Test
	public void changedAnswerDropsLaterAnswers() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		answer("Annie", "A pet's name?");
		find(root(), R.id.prev_button, null).performClick();
		waitShown("Your nickname?");
		find(root(), R.id.prev_button, null).performClick();
		waitShown("Your name?");
		answer("Bob", "A pet's name?");
		assertEquals(null, instance().getAnswer("nick"));
		assertEquals("Bob", checkpoint().getAnswer("name").inputAnswer);
		assertEquals(null, checkpoint().getAnswer("nick"));
	}

	@Test
	public void conditionSkipsQuestionAndVariablesHoldValues() throws Exception {
		open();
		answer("Bob", "A pet's name?");
		assertFalse(shown().contains("Your nickname?"));
		section().invokeTarget("__setvar(pets,answer(name))", section().getCurrentUI());
		assertTrue(instance().evaluateCondition("var(pets) == 'Bob'"));
	}

	@Test
	public void checkpointsWhenSentToBackground() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		run.controller.pause().stop();
		assertTrue(checkpoint().getSurveyPropertyAnswers().getAnswer(SurveyInstance.PROPERTY_ANSWER_SURVEY_TIMESTAMPS).inputAnswer.contains("paused_timestamps"));
		run.controller.restart().start().resume();
	}

	@Test
	public void pausesFromOptionsMenu() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		Lumi.chooseOption(run, "Pause");
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitShown("Survey paused");
		assertEquals(1, saved().length);
		AnswerPacket ap = SurveyFileStore.loadSurvey(saved()[0]);
		assertEquals("paused", value(ap, "EntryType"));
		assertEquals("Ann", value(ap, "name"));
		assertEquals("Ann", checkpoint().getAnswer("name").inputAnswer);
		assertTrue(SurveyHandler.isSurveyPaused("2"));
	}

	@Test
	public void stopsFromOptionsMenu() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		Lumi.chooseOption(run, "Stop");
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitShown("Survey stopped");
		AnswerPacket ap = SurveyFileStore.loadSurvey(saved()[0]);
		assertEquals("incomplete", value(ap, "EntryType"));
		assertEquals(null, checkpoint());
	}

	@Test
	public void finishesSavesAndUploads() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		answer("Annie", "A pet's name?");
		answer("Rex", "A pet's name?");
		answer("Tom", "Your colour?");
		choose("Blue", "Favourite?");
		choose("Red", "Survey sent");
		String text = uploaded();
		assertTrue(text, text.contains("EntryType = complete") && text.contains("name = Ann") && text.contains("nick = Annie") && text.contains("= Rex") && text.contains("= Tom"));
		assertEquals(0, saved().length);
		assertEquals(null, checkpoint());
	}

	@Test
	public void savesEntryOnDevice() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		section().invokeTarget("__savesurvey(s2)", section().getCurrentUI());
		AnswerPacket ap = SurveyFileStore.loadSurvey(saved()[0]);
		assertEquals("Ann", value(ap, "name"));
		assertEquals("incomplete", value(ap, "EntryType"));
		assertEquals("incomplete", new RespondentState().getLatestEntryTypeForSurvey("2"));
	}

	@Test
	public void uploadsSavedEntriesInSegments() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		section().invokeTarget("__savesurvey(s2)", section().getCurrentUI());
		section().invokeTarget("__uploadsavedsurvey(s2,s2_sent,60000,__null,__null)", section().getCurrentUI());
		waitShown("Survey sent");
		String text = uploaded();
		assertTrue(text, text.contains("name = Ann") && text.contains("EntryType = incomplete"));
		assertTrue(text, Long.parseLong(text.replaceAll("(?s).*\\nsize: (\\d+).*", "$1")) > 2 * SurveyUploadHandler.SEGMENT_MIN_SIZE);
		assertEquals(0, saved().length);
	}

	/** Segments sent while the connection is down are lost: the new connection sends them again. */
	@Test
	public void uploadResendsUnconfirmedSegmentsAfterReconnect() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		section().invokeTarget("__savesurvey(s2)", section().getCurrentUI());
		ReactorController rc = ReactorController.reactorController;
		rc.disconnectServer();
		assertTrue(run.waitFor(() -> !rc.isConnectedOrConnecting(), 5000));
		section().invokeTarget("__uploadsavedsurvey(s2,s2_sent,60000,__null,__null)", section().getCurrentUI());
		rc.connectServer(false);
		waitShown("Survey sent");
		assertTrue(uploaded().contains("name = Ann"));
	}

	@Test
	public void uploadsRespondentState() throws Exception {
		open();
		answer("Ann", "Your nickname?");
		section().invokeTarget("__savesurvey(s2)", section().getCurrentUI());
		section().invokeTarget("__lc_upload_respondent_state", section().getCurrentUI());
		assertTrue(run.waitFor(() -> run.server.getAnswersDir().list((d, n) -> n.contains("respondent_state_packet")).length > 0, 10000));
		String text = Lumi.answer(run, "respondent_state_packet");
		assertTrue(text, text.contains("\"2\"") && text.contains("incomplete"));
	}

	@Test
	public void quotaFromServerEndsSurveyWhenFull() throws Exception {
		ReactorController.reactorController.getCurrentSection().invokeTarget("__lc_update_quotas(2)");
		assertTrue(run.waitFor(() -> Lumi.lcFile("Quota2").exists(), 10000));
		open();
		answer("Ann", "Your nickname?");
		answer("Annie", "A pet's name?");
		answer("Rex", "A pet's name?");
		answer("Tom", "Your colour?");
		choose("Red", "Survey sent");
		String text = uploaded();
		assertTrue(text, text.contains("EntryType = quota_full") && text.contains("color = 1"));
	}

	@Test
	public void diaryMenuSavesEachEntry() throws Exception {
		ReactorController.reactorController.openSection("survey3", null, false);
		waitShown("Add a meal");
		View row = find(root(), 0, "Add a meal");
		while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
		android.widget.ListView list = (android.widget.ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		waitShown("What did you eat?");
		answer("Soup", "Add a meal");
		String text = uploaded();
		assertTrue(text, text.contains("food = Soup") && text.contains("diary = diary.meal.1"));
	}
}
