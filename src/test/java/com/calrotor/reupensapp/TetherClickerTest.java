package com.calrotor.reupensapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.drabevan.ks.AppRun;
import com.drabevan.ks.PluginScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TetherClickerTest.Clicker.class)
public class TetherClickerTest {
	/** The clicker on the other end of the USB connection: answers OptoComms' commands with frames from its memory. */
	@Implements(UsbDeviceConnection.class)
	public static class Clicker extends ShadowUsbDeviceConnection {
		static final ArrayDeque<byte[]> frames = new ArrayDeque<byte[]>();
		static final List<Integer> commands = new ArrayList<Integer>();
		static boolean released;
		static byte[] memory;

		@Implementation
		protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
			if (request == 1) {
				commands.add((int) buffer[0]);
				if (buffer[0] == 7) {
					// Barcode data in two frames: the second starts with the 0 that ends the list, then the CRC.
					frames.add(cat(new byte[] { 0, 0 }, Arrays.copyOf(memory, memory.length - 3)));
					frames.add(cat(new byte[] { 0, 0 }, Arrays.copyOfRange(memory, memory.length - 3, memory.length)));
				} else if (buffer[0] == 2) {
					frames.add(withCrc(new byte[] { 0, 0 }, new byte[] { 6, 0, 1 }));
				}
			}
			return length;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			byte[] f = frames.poll();
			if (f == null) return -1;
			System.arraycopy(f, 0, buffer, 0, f.length);
			return f.length;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf) {
			released = true;
			return true;
		}
	}

	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) run.stop();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static byte[] withCrc(byte[] head, byte[] data) {
		int crc = CRC16Opto.calcCRC16Opto(data);
		return cat(head, cat(data, new byte[] { (byte) (crc >>> 8), (byte) crc }));
	}

	/** 2 header bytes, serial number, records (length, symbology, barcode, timestamp), 0, CRC. */
	static byte[] memory(String... barcodes) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(6);
		b.write(1);
		b.write("SN000001".getBytes(), 0, 8);
		// 2024-05-17 10:30:15: year since 2000, month, day, hour, minute, second in bit fields.
		int ts = 24 | 5 << 6 | 17 << 10 | 10 << 15 | 30 << 20 | 15 << 26;
		for (String code : barcodes) {
			b.write(code.length() + 5);
			b.write(1);
			b.write(code.getBytes(), 0, code.length());
			b.write(ts >>> 24);
			b.write(ts >>> 16);
			b.write(ts >>> 8);
			b.write(ts);
		}
		b.write(0);
		return withCrc(new byte[0], b.toByteArray());
	}

	private static void attach() {
		Context app = RuntimeEnvironment.getApplication();
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "clicker", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] { in });
		UsbConfiguration conf = new UsbConfiguration(1, "clicker", 0, 0);
		conf.setInterfaces(new UsbInterface[] { intf });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Opticon", "Clicker", "1.0",
				new UsbConfiguration[] { conf }, "SN000001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "SN000001";
					}
				});
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		Clicker.frames.clear();
		Clicker.commands.clear();
		Clicker.released = false;
		Clicker.memory = memory("4006381333931", "5901234123457");
	}

	private static long rows() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("clickerdb_s902").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return android.database.DatabaseUtils.queryNumEntries(db, "clickerdbs902");
		} finally {
			db.close();
		}
	}

	private void next(String text) throws Exception {
		PluginScreens.tap(run, "NEXT");
		assertTrue(run.shown(), run.waitFor(() -> PluginScreens.shown(run, text), 5000));
	}

	private void download() throws Exception {
		attach();
		run = PluginScreens.open("plugins_menu", "Plug-ins");
		PluginScreens.tap(run, "Clicker");
		assertTrue(run.shown(), run.waitFor(() -> PluginScreens.shown(run, "Downloaded: 1"), 5000));
	}

	@Test
	public void downloadsBarcodesIntoDatabaseAndClearsClicker() throws Exception {
		download();
		assertEquals(2, rows());
		assertEquals(Arrays.asList(7, 2), Clicker.commands);
	}

	@Test
	public void readsNextStoredBarcode() throws Exception {
		download();
		next("Next: 4006381333931 (1)");
	}

	@Test
	public void deletesBarcode() throws Exception {
		download();
		next("Next: 4006381333931 (1)");
		next("Deleted barcode 1");
		assertEquals(1, rows());
	}

	@Test
	public void releasesClicker() throws Exception {
		download();
		next("Next: 4006381333931 (1)");
		next("Deleted barcode 1");
		next("Clicker released");
		assertTrue(Clicker.released);
		assertEquals(0, rows());
	}
}
