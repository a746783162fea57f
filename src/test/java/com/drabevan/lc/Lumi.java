package com.drabevan.lc;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import com.drabevan.ks.AppRun;
import com.drabevan.say.ui.R;

import org.robolectric.fakes.RoboMenu;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Test support for the LumiCompass jobs: the app in a new process, the login screen, taps on shown texts, the options menu. */
public class Lumi {
	/** Signs in on the login screen and waits for the home screen with the downloaded test survey. */
	public static void logIn(AppRun run, String email) throws Exception {
		assertTrue("login screen", run.waitFor(() -> run.activity.findViewById(R.id.login_btn) != null, 20000));
		((EditText) run.activity.findViewById(R.id.username)).setText(email);
		((EditText) run.activity.findViewById(R.id.password)).setText("secret");
		run.activity.findViewById(R.id.login_btn).performClick();
		assertTrue("home screen", run.waitFor(() -> run.shown().contains("Test survey"), 20000));
	}

	/** Taps the shown text (scrolling the lists down to it as the user does): the view itself or its nearest parent that takes clicks. */
	public static void tap(AppRun run, String text) throws InterruptedException {
		View root = run.root();
		if (AppRun.find(root, text) == null) {
			scrollLists(root);
			run.waitFor(() -> AppRun.find(root, text) != null, 3000);
		}
		View v = AppRun.find(root, text);
		assertNotNull("shown: " + text, v);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
	}

	private static void scrollLists(View v) {
		if (v instanceof AbsListView) ((AbsListView) v).setSelection(((AbsListView) v).getCount() - 1);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollLists(((ViewGroup) v).getChildAt(i));
	}

	/** Chooses an item of the options menu, as the menu key does: the menu is prepared, then the item selected. */
	public static void chooseOption(AppRun run, String title) {
		RoboMenu menu = new RoboMenu(run.activity);
		run.activity.onPrepareOptionsMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) item = menu.getItem(i);
		}
		assertNotNull("option " + title, item);
		run.activity.onOptionsItemSelected(item);
	}

	/** The file of the app's LumiCompass folder. */
	public static File lcFile(String name) {
		return new File(LumiCompassLibPlugin.createLCFolder(), name);
	}

	/** The text of the first answer file at the server whose name contains the part, or null. */
	public static String answer(AppRun run, String part) throws Exception {
		File[] files = run.server.getAnswersDir().listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.getName().contains(part)) return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
		}
		return null;
	}
}
