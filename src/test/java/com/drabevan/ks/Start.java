package com.drabevan.ks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvovik.ReactorController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start for a local run (not a test): starts the server replacement of stubs/server on
 * the loopback address stub.host, then the app under Robolectric as its launcher does, pointed at
 * the server, and prints the first screen once the entry section has arrived:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.drabevan.ks.Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Robolectric's native graphics (its own runtime, or android-all's) ship for some systems only;
		// without them views are listed but not drawn.
		String os = System.getProperty("os.name").toLowerCase().startsWith("mac") ? "mac" : "linux";
		String arch = System.getProperty("os.arch").replace("amd64", "x86_64").replace("arm64", "aarch64");
		String dir = "native/" + os + "/" + arch + "/", ext = os.equals("mac") ? ".dylib" : ".so";
		ClassLoader cl = Start.class.getClassLoader();
		boolean drawable = cl.getResource(dir + "librobolectric-nativeruntime" + ext) != null || cl.getResource(dir + "libandroid_runtime" + ext) != null;
		System.setProperty("robolectric.graphicsMode", drawable ? "NATIVE" : "LEGACY");
		if (!drawable) {
			System.out.println("[start] Robolectric has no native graphics for " + os + "/" + arch + ": no screenshot");
		}
		Result r = new JUnitCore().run(Start.class);
		for (Failure f : r.getFailures()) {
			System.out.println("[start] failed: " + f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		AppRun run = AppRun.start(false);
		try {
			final View root = run.root();
			final ReactorController rc = KSApplication.currentApp.getController();
			boolean shown = run.waitFor(() -> rc.getCurrentSection() != null
					&& KSApplication.ENTRY_SECTION.equals(rc.getCurrentSection().getId()) && AppRun.texts(root).length() > 0, 30000);
			if (!shown) {
				throw new AssertionError("the entry section did not arrive from the server at " + AppRun.HOST);
			}
			StringBuilder b = new StringBuilder("[start] first screen (section " + rc.getCurrentSection().getId() + "):\n");
			tree(root, "  ", b);
			System.out.print(b);
			if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				File png = new File(System.getProperty("buildDir", "target"), "start-screen.png").getAbsoluteFile();
				png.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("[start] screenshot: " + png);
			}
		} finally {
			run.stop();
		}
	}

	/** The shown views, one a line: type, id name and text. */
	private static void tree(View v, String indent, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		b.append(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				b.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception unnamed) {
				b.append(" #").append(v.getId());
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
		}
		if (v instanceof TextView && ((TextView) v).getHint() != null) {
			b.append(" hint \"").append(((TextView) v).getHint()).append('"');
		}
		b.append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				tree(((ViewGroup) v).getChildAt(i), indent + "  ", b);
			}
		}
	}
}
