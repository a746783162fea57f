package com.drabevan.ks;

import android.view.View;
import android.widget.AdapterView;

import com.dorvovik.Re4ctorApplication;

/** Test support for the plug-in jobs: opens the server's section "plugins" and taps shown texts. */
public class PluginScreens {
	/** Starts the app, waits for its first screen and opens an object of the section "plugins" as a section link would, until its title shows. */
	public static AppRun open(String entry, String title) throws Exception {
		return open("plugins", entry, title);
	}

	public static AppRun open(String section, String entry, String title) throws Exception {
		AppRun run = AppRun.start(false);
		run.waitFor(() -> run.shown().length() > 0, 20000);
		Re4ctorApplication.currentApp.getController().openSection(section, entry, false);
		if (!run.waitFor(() -> shown(run, title), 10000)) run.stop();
		if (!shown(run, title)) throw new AssertionError("no plug-ins screen: " + run.shown());
		return run;
	}

	public static boolean shown(AppRun run, String text) {
		return AppRun.find(run.root(), text) != null;
	}

	/** Taps the shown view with this text as a user would: the nearest view that takes clicks, or its list row. */
	public static void tap(AppRun run, String text) {
		View v = AppRun.find(run.root(), text);
		if (v == null) throw new AssertionError("not shown: " + text + " in " + run.shown());
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.hasOnClickListeners()) {
				c.performClick();
				return;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new AssertionError("nothing to tap at " + text);
	}
}
