package com.dorvovik.secuity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.dorvovik.StorageManager;
import com.dorvovik.TicketManager;
import com.dorvovik.net.TicketPacket;
import com.drabevan.ks.AppRun;
import com.drabevan.ks.KSApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server's unknown certificate (https entrance, ssl:// gateway as on SDK 35) is accepted or denied in the app's dialog. */
@RunWith(RobolectricTestRunner.class)
public class CertificateAcceptTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	/** Taps a button of the shown dialog with that title or positive button, once it is shown. */
	private void tap(String title, int button) throws Exception {
		AlertDialog[] found = new AlertDialog[1];
		assertTrue(title, run.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d instanceof AlertDialog && (title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
						|| title.equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()))) found[0] = (AlertDialog) d;
			}
			return found[0] != null;
		}, 20000));
		found[0].getButton(button).performClick();
	}

	private String sslInfo() throws Exception {
		File f = new File(KSApplication.currentApp.getDir("sslinfo", 0), "sslinfo.json");
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void acceptedCertificateLetsTheAppIn() throws Exception {
		run = AppRun.start(true);
		tap("Untrusted connection", DialogInterface.BUTTON_POSITIVE);
		tap("Accept certificate?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(run.waitFor(() -> run.shown().contains("Sign in"), 30000));
		assertTrue(sslInfo().contains(run.server.getCertificateThumbprint()));
	}

	@Test
	public void acceptedCertificateLetsAStoredTicketThroughTheGateway() throws Exception {
		// registered on an earlier start: only the ssl:// gateway meets the unknown certificate
		TicketManager.saveTicket(new StorageManager(), new TicketPacket(7, "secret"), "https://" + AppRun.URL_HOST + ":29443/reactor3-entrance/", KSApplication.DOMAIN);
		run = AppRun.start(true);
		tap("Untrusted connection", DialogInterface.BUTTON_POSITIVE);
		tap("Accept certificate?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(run.waitFor(() -> run.shown().contains("Sign in"), 30000));
		assertEquals(0, run.server.tickets.size());
	}

	@Test
	public void deniedCertificateKeepsItOut() throws Exception {
		run = AppRun.start(true);
		tap("Untrusted connection", DialogInterface.BUTTON_POSITIVE);
		tap("Accept certificate?", DialogInterface.BUTTON_NEGATIVE);
		tap("Retry", DialogInterface.BUTTON_POSITIVE); // the connect-failed alert; the denied certificate is not asked again
		run.waitFor(() -> false, 3000);
		assertFalse(run.shown().contains("Sign in"));
		assertFalse(sslInfo().contains(run.server.getCertificateThumbprint()));
		assertEquals(0, run.server.tickets.size());
	}
}
