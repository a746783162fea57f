package com.drabevan.say.ui.panel;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.drabevan.ks.AppRun;
import com.drabevan.lc.Lumi;
import com.drabevan.say.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The panel screens (SayUIPanelPlugin, panel models and views) with the server replacement's content. */
@RunWith(RobolectricTestRunner.class)
public class SayUIPanelScreensTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	/** Help menu -> FAQ menu -> FAQ item shows question and answer; back to help -> contact menu -> the mail app. */
	@Test
	public void helpLeadsToFaqAnswerAndContact() throws Exception {
		run = AppRun.start(false);
		Panel.tap(run, "Forgot your password?");
		Panel.tap(run, "Frequently asked questions");
		Panel.tap(run, "How do I answer a survey?");
		Panel.waitText(run, "Tap a survey in the list and answer the questions.");
		Panel.back(run);
		Panel.back(run);
		Panel.tap(run, "Contact support");
		Panel.tap(run, "E-mail support");
		Intent mail = shadowOf(run.activity.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@survey.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** The drawer's profile item shows the member's profile that the server sends on the reload. */
	@Test
	public void profileShowsMemberData() throws Exception {
		run = Panel.home("pat@panel.example");
		Panel.drawer(run, "MY PROFILE");
		Panel.waitText(run, "Pat Panel");
		assertTrue(run.server.properties.contains("message=__msg(__lc_lsr_update_profile)"));
	}

	/** The rewards screen shows the member's points and rewards; its perks button opens the perks page the server names. */
	@Test
	public void rewardsAndPerksPage() throws Exception {
		run = Panel.home("pat@panel.example");
		Panel.drawer(run, "MY REWARDS");
		Panel.waitText(run, "1250");
		Panel.waitText(run, "You also have 2 prize draw entries.");
		Panel.tap(run, "Redeem points for perks");
		assertTrue(Panel.waitFor(() -> webUrl() != null, 20000));
		assertEquals("https://perks.survey.example/login?token=4f2a", webUrl());
	}

	/** A web survey of the list opens its page and tells the server of the click (the list hides the mini-poll). */
	@Test
	public void webSurveyOpensItsPage() throws Exception {
		run = Panel.home("pat@panel.example");
		Panel.waitText(run, "Web study: your city");
		assertFalse(run.shown().contains("Quick poll"));
		Panel.tap(run, "Web study: your city");
		assertTrue(Panel.waitFor(() -> webUrl() != null, 20000));
		assertEquals("https://survey.example/web/lsr77", webUrl());
		assertTrue(run.server.properties.contains("message=__msg(__usermetric(web_survey_click,77))"));
	}

	/** The contact form passes both validators (__hasans, __isvalidemail) and sends its answers. */
	@Test
	public void contactFormIsSent() throws Exception {
		run = Panel.home("pat@panel.example");
		contact("My points", "pat@panel.example", "Where are my points?");
		assertEquals("Thank you, we will answer soon.", Panel.alert(run));
		String answer = Panel.answer(run, "-form-contact");
		assertTrue(answer, answer.contains("contact.topic = 1") && answer.contains("contact.email = pat@panel.example") && answer.contains("contact.message = Where are my points?"));
	}

	/** The validators' rejections: no topic chosen (__hasans), then an e-mail address without a domain (__isvalidemail). */
	@Test
	public void contactFormRejectsMissingTopicAndBadEmail() throws Exception {
		run = Panel.home("pat@panel.example");
		contact(null, "pat@panel.example", "Hello");
		assertEquals("Please choose a topic.", Panel.alert(run));
		contact("A survey", "pat@", "Hello");
		assertEquals("Please enter a valid e-mail address.", Panel.alert(run));
		assertEquals(0, run.server.getAnswersDir().list((d, n) -> n.contains("-form-contact")).length);
	}

	private void contact(String topic, String email, String message) throws Exception {
		if (!run.shown().contains("Contact us")) Panel.drawer(run, "CONTACT US");
		Panel.waitText(run, "Send");
		if (topic != null) Panel.tap(run, topic);
		java.util.List<EditText> fields = AppRun.all(run.root(), EditText.class);
		fields.get(0).setText(email);
		fields.get(1).setText(message);
		Panel.tap(run, "Send");
	}

	/** The drawer's mini-polls item opens the open mini-poll; its saved answer counts in the result graph, then goes to the server; the poll is marked done. */
	@Test
	public void miniPollShowsResultGraph() throws Exception {
		run = Panel.home("pat@panel.example");
		Panel.drawer(run, "MINI-POLLS");
		Panel.tap(run, "Weekly");
		Panel.tap(run, "NEXT");
		Panel.waitText(run, "36%");
		com.dorvovik.ReactorController app = com.dorvovik.ReactorController.reactorController;
		Object graph = app.uiController.getCurrentViewController();
		app.getSection("survey7").invokeTarget("s7_result"); // the results shown again
		assertTrue(Panel.waitFor(() -> app.uiController.getCurrentViewController() != graph && run.shown().contains("36%"), 5000));
		assertTrue("the saved answer counts once: " + run.shown(), run.shown().contains("40%") && run.shown().contains("24%"));
		Panel.tap(run, "NEXT");
		String answer = Panel.answer(run, "-compass-");
		assertTrue(answer, answer.contains("section: survey7") && answer.contains("choice poll = 2"));
		String list = new String(java.nio.file.Files.readAllBytes(Lumi.lcFile("compass-surveylist.json").toPath()), "UTF-8");
		assertTrue(list, list.contains("\"mini-poll-completed\":\"1\""));
	}

	/** After a list update the mini-poll, unmodified, counts as loaded: the app asks for it no more than a couple of times. */
	@Test
	public void listUpdateAsksForMiniPollOnce() throws Exception {
		run = Panel.home("pat@panel.example");
		Panel.waitText(run, "Web study: your city");
		int before = miniPollRequests();
		com.dorvovik.ReactorController.reactorController.getCurrentSection().invokeTarget("__msg(__lc_update_survey_list)"); // as a pull to refresh
		Panel.waitFor(() -> false, 4000);
		int asked = miniPollRequests() - before;
		assertTrue("the mini-poll was asked for " + asked + " times", asked <= 2);
	}

	private int miniPollRequests() {
		int n = 0;
		for (String id : run.server.resources) if (id.startsWith("__lc_survey(7,")) n++;
		return n;
	}

	/** Checks for a new member: profile without a name stays loading, no perks page, no open mini-poll. */
	@Test
	public void newMemberHasNoProfileNameNoPerksNoMiniPolls() throws Exception {
		run = Panel.home("new@example.com");
		Panel.drawer(run, "MINI-POLLS");
		assertEquals("There are no new mini-polls for you.", Panel.alert(run));
		Panel.drawer(run, "MY PROFILE");
		assertTrue(Panel.waitFor(() -> Lumi.lcFile("profile.json").exists(), 20000));
		Panel.waitText(run, "Loading. Please wait...");
		Panel.back(run);
		Panel.drawer(run, "MY REWARDS");
		Panel.tap(run, "Redeem points for perks");
		assertEquals("Perks are not available for your account yet.", Panel.alert(run));
	}

	private String webUrl() {
		java.util.List<WebView> w = AppRun.all(run.root(), WebView.class);
		return w.isEmpty() ? null : shadowOf(w.get(0)).getLastLoadedUrl();
	}
}
