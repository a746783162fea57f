package com.drabevan.lc;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.drabevan.ks.AppRun;
import com.dorvovik.Re4ctorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Open an anonymous survey from a link. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousLinkTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void linkOpensItsSurveyWithoutLogin() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("com.drabevan.ks://survey.example/survey?sid=1&token=tok42&global(wave)=2"));
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(Re4ctorActivity.class.getName(), ri.activityInfo.name);
		run = AppRun.start(false, view);
		assertTrue(run.waitFor(() -> run.shown().contains("This test survey has one question of each kind."), 20000));
		assertTrue(run.server.properties.contains("sysprop ls-survey-token=tok42"));
	}

	@Test
	public void linkAssignsItsSurveyToTheSignedInRespondent() throws Exception {
		run = AppRun.start(false);
		Lumi.logIn(run, "ann@example.org");
		run.controller.pause();
		run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.drabevan.ks://survey.example/survey?sid=1&token=tok42&global(wave)=2")));
		run.controller.resume();
		assertTrue(run.waitFor(() -> run.server.properties.contains("message=__msg(__lc_assign_survey(1,({\"wave\":\"2\"}),))"), 5000));
	}
}
