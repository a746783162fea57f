package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.drabevan.ks.AppRun;
import com.drabevan.ks.KSApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The core content types arrive in one section packet from the server (data/sections/contents.txt), are read and opened by the app. */
@RunWith(RobolectricTestRunner.class)
public class ContentTypesTest {
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	@Test
	public void sectionWithEveryContentTypeIsReadAndOpened() throws Exception {
		run = AppRun.start(false);
		ReactorController rc = KSApplication.currentApp.getController();
		assertTrue(run.waitFor(() -> rc.getCurrentSection() != null, 20000));
		rc.openSection("contents", null, false);
		assertTrue(run.waitFor(() -> run.shown().contains("A table"), 20000));
		ReactorSection rs = rc.getSection("contents");
		String[] ids = { "contents", "contents.m_text", "contents.m_table", "contents.textbox", "contents.string", "contents.image", "contents.table", "contents.poll",
				"contents.album", "contents.viewer", "contents.spin" };
		for (String id : ids) {
			assertEquals(id, rs.getObject(id).getProperty("last")); // each object read to its end
		}
		Menu menu = (Menu) rs.getObject("contents");
		assertEquals("contents.table", menu.menuItems[1].getItemTarget());
		assertEquals("sms_failed", ((SMS) rs.getObject("contents.sms")).failTarget);
		assertTrue(((SectionLink) rs.getObject("contents.link")).persistentSection);
		assertEquals("https://survey.example/help", ((PlatformRequest) rs.getObject("contents.url")).requestUrl);
		assertEquals("contents.multi", ((MultiChoiceInput) rs.getObject("contents.multi")).getItems()[1].getProperty("last"));
		assertEquals(250, ((ResourceObject) rs.getObject("contents.image")).frameTime);
		BarcodeInput barcode = (BarcodeInput) rs.getObject("contents.barcode");
		assertEquals("contents.barcode.box", barcode.getID(barcode.getItems()[0]));
		rs.invokeTarget("contents.table");
		assertTrue(run.waitFor(() -> run.shown().contains("Value"), 10000));
		rs.invokeTarget("contents.poll");
		assertTrue(run.waitFor(() -> run.shown().contains("Yes"), 10000));
		rs.invokeTarget("contents.textbox");
		assertTrue(run.waitFor(() -> run.shown().contains("Plain text from the server."), 10000));
	}
}
