package com.dorvovik;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;

import com.drabevan.ks.AppRun;
import com.drabevan.ks.PluginScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void sendsSmsAndRunsSuccessTarget() throws Exception {
		run = PluginScreens.open("ga_menu", "Analytics and SMS");
		PluginScreens.tap(run, "Send SMS");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+358401234567", sms.getDestinationAddress());
		assertEquals("Survey code 42 from ANDROID", sms.getText());
		// The radio reports the message as sent, as the system does through the sent intent.
		run.activity.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
		assertTrue(run.waitFor(() -> PluginScreens.shown(run, "Message sent"), 5000));
	}
}
