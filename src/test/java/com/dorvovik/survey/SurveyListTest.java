package com.dorvovik.survey;


import com.dorvovik.ReactorController;
import com.drabevan.ks.AppRun;
import com.drabevan.lc.LumiCompassLibPlugin;
import com.drabevan.lc.Lumi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Receive the survey list and download its surveys, refresh it, open a survey from it. */
@RunWith(RobolectricTestRunner.class)
public class SurveyListTest {
	private static final String UPDATE = "message=__msg(__lc_update_survey_list)";
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void listArrivesAndItsSurveyIsDownloaded() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		assertTrue(run.server.properties.contains(UPDATE));
		assertTrue(run.waitFor(() -> Lumi.lcFile("compass-survey-1-reminders.rp").exists(), 10000));
		try (DataInputStream in = new DataInputStream(new FileInputStream(Lumi.lcFile("compass-surveylist.json")))) {
			JSONObject survey = new JSONObject(in.readUTF()).getJSONArray("surveys").getJSONObject(0);
			assertEquals("Test survey", survey.getString("name"));
			assertEquals("s1", survey.getString("obj_id"));
		}
		// a list past 64 KB is saved and read back too
		SurveyListController list = ((LumiCompassLibPlugin) ReactorController.reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class)).getSurveyListController();
		list.getSurveyList().getJSONArray("surveys").getJSONObject(0).put("description", new String(new char[70000]).replace('\0', 'x'));
		list.saveSurveyList();
		list.clearSurveyList();
		list.loadSurveyList();
		assertEquals(70000, list.getSurveyList().getJSONArray("surveys").getJSONObject(0).getString("description").length());
	}

	@Test
	public void tappingASurveyOpensIt() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		Lumi.tap(run, "Test survey");
		assertTrue(run.waitFor(() -> run.shown().contains("This test survey has one question of each kind."), 10000));
	}
}
