/*
 * Runs script macros that register, unregister, enable, disable and report Android C2DM push
 * notifications for a section. The stored "c2dm.enabled" property decides the route: when it is
 * missing, the register macro asks the user with a dialog, and the answer is stored before
 * registering or unregistering. Registration sends a service intent and keeps the calling section
 * and its success and fail targets in fields. ReactorC2DMReceiver later reaches the instance
 * through currentPlugin and calls registrationSuccess or registrationFailed, which run the stored
 * target.
 */
package com.dorvovik.c2dm;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.UserInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class C2DMPlugin extends Re4ctorPlugin {


	public static final String MACRO_TARGET_REGISTER_REMOTE_NOTIFICATIONS = "registerremotenotifications";
	public static final String MACRO_TARGET_UNREGISTER_REMOTE_NOTIFICATIONS = "unregisterremotenotifications";
	public static final String MACRO_TARGET_ENABLE_REMOTE_NOTIFICATIONS = "enableremotenotifications";
	public static final String MACRO_TARGET_DISABLE_REMOTE_NOTIFICATIONS = "disableremotenotifications";
	public static final String MACRO_TARGET_SEND_REMOTE_NOTIFICATION_TOKEN = "sendremotenotificationtoken";

	public static final String YES_VALUE = "YES";
	public static final String NO_VALUE = "NO";

	public static final String PROPERTY_GCM_ID = "gcm.id";

	public static final String PROPERTY_C2DM_SENDER = "c2dm.sender";
	public static final String PROPERTY_C2DM_REG_ID = "c2dm.reg.id";
	public static final String PROPERTY_C2DM_ENABLED = "c2dm.enabled";

	/**
	 * Set by the constructor, so it points at the most recently created plugin; the receiver calls
	 * back through it.
	 */
	public static C2DMPlugin currentPlugin;

	// Temp variables for register calls

	private String registerSuccessTarget = null;
	/**
	 * Shared with registrationSuccess and registrationFailed; both clear these after running a
	 * target.
	 */
	private String registerFailTarget = null;
	private ReactorSection registerSection = null;

	public C2DMPlugin() {
		super();
		currentPlugin = this;
	}


	public boolean invokeTarget(ReactorSection section, final UserInterface ui, String target) {

		if (Script.isMacro(target, MACRO_TARGET_REGISTER_REMOTE_NOTIFICATIONS)) {
			Re4ctorApplication app = Re4ctorApplication.currentApp;
			// With no stored choice, the answer comes from the user, so this returns true before
			// any registration happens.
			if (app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED) == null) {
				final ReactorSection fin_sec = section;
				final String fin_target = target;
				ReactorController.reactorController.runOnUiThread(new Runnable() {
					public void run() {
						// The original target goes along so its success and fail parameters still
						// apply once the user answers.
						DialogOnClickListener dialogListener = new DialogOnClickListener(currentPlugin, fin_sec, fin_target);
						AlertDialog.Builder dialog = new AlertDialog.Builder(fin_sec.getReactorController().getRootActivity());
						dialog.setTitle("Remote notifications");
						dialog.setMessage("Do you want to enable remote notifications?");
						dialog.setCancelable(false);
						dialog.setPositiveButton("Yes", dialogListener);
						dialog.setNegativeButton("No", dialogListener);
						dialog.show();
					}
				});
				return true;

			}
			else if (app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED).equals(YES_VALUE)) {
				return registerRemoteNotifications(section, target);
			}
			else {
				return unregisterRemoteNotifications(section);
			}
		}
		else if (Script.isMacro(target, MACRO_TARGET_UNREGISTER_REMOTE_NOTIFICATIONS)) {
			return unregisterRemoteNotifications(section);
		}
		else if (Script.isMacro(target, MACRO_TARGET_SEND_REMOTE_NOTIFICATION_TOKEN)) {
			// The token is written with writeUTF, so the packet body is a two-byte length followed
			// by the modified UTF-8 bytes.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			try {
				String reg_id = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(PROPERTY_C2DM_REG_ID);
				if (reg_id != null) {
					dout.writeUTF(reg_id);
					section.sendPacket(new BinaryPacket("remotenotification-gcmtoken", bout.toByteArray()));
				}
			} catch (IOException e) {
				Console.println("Could not send remote notification token", e);
			}
			// Execution continues after this

		}

		// Reached only after the send-token branch; that target matches neither macro below, so it
		// ends in super.invokeTarget.
		if (Script.isMacro(target, MACRO_TARGET_ENABLE_REMOTE_NOTIFICATIONS)) {
			Re4ctorApplication app = Re4ctorApplication.currentApp;
			// Acts only when the stored flag is not already "YES"; otherwise nothing is sent and
			// true is returned.
			if (app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED) == null
					|| !app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED).equals(YES_VALUE)) {
				app.getStorageManager().setPersistentProperty(PROPERTY_C2DM_ENABLED, YES_VALUE);
				return registerRemoteNotifications(section, target);
			}
		}
		else if (Script.isMacro(target, MACRO_TARGET_DISABLE_REMOTE_NOTIFICATIONS)) {
			Re4ctorApplication app = Re4ctorApplication.currentApp;
			// Mirrors the enable case: unregisters only when the stored flag is not already "NO".
			if (app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED) == null
					|| !app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED).equals(NO_VALUE)) {
				app.getStorageManager().setPersistentProperty(PROPERTY_C2DM_ENABLED, NO_VALUE);
				return unregisterRemoteNotifications(section);
			}
		}
		else {
			return super.invokeTarget(section, ui, target);
		}

		return true;
	}

	private void handleDialogAnswer(String answer, ReactorSection section, String target) {
		Re4ctorApplication app = Re4ctorApplication.currentApp;
		// Stores "YES" or "NO" first, so later register macros skip the dialog and take the stored
		// route.
		app.getStorageManager().setPersistentProperty(PROPERTY_C2DM_ENABLED, answer);
		if (answer.equals(YES_VALUE)) {
			registerRemoteNotifications(section, target);
		}
		else {
			unregisterRemoteNotifications(section);
		}
	}

	private class DialogOnClickListener implements DialogInterface.OnClickListener {

		private C2DMPlugin current_plugin;
		private ReactorSection current_section;
		private String current_target;

		public DialogOnClickListener(C2DMPlugin plugin, ReactorSection section, String target) {
			this.current_plugin = plugin;
			this.current_section = section;
			this.current_target = target;

		}

		public void onClick(DialogInterface dialog, int which) {

			if (which == DialogInterface.BUTTON_POSITIVE) {
				current_plugin.handleDialogAnswer(YES_VALUE, current_section, current_target);

			}
			else if (which == DialogInterface.BUTTON_NEGATIVE) {
				current_plugin.handleDialogAnswer(NO_VALUE, current_section, current_target);

			}
			// Both buttons dismiss the dialog; the dialog cannot be cancelled, so one of them must
			// be pressed.
			dialog.dismiss();
		}
	}


	public boolean registerRemoteNotifications(ReactorSection section, String target) {
		Console.println("Registering to C2DM notifications");
		registerSection = section;
		// For a target with no first parameter, the success target becomes
		// "__sendremotenotificationtoken".
		registerSuccessTarget = Script.getFirstParameter(target);
		if (registerSuccessTarget == null) {
			registerSuccessTarget = "__" + MACRO_TARGET_SEND_REMOTE_NOTIFICATION_TOKEN;
		}
		registerFailTarget = Script.getSecondParameter(target);


		Re4ctorApplication app = Re4ctorApplication.currentApp;
		String reg_id = app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_REG_ID);
		if (reg_id != null) {
			// A cached id skips the service call and runs the success target at once; the stored
			// fields are left set.
			section.invokeTarget(registerSuccessTarget);
		}
		else {

			Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
			intent.setPackage("com.google.android.gsf"); // the push service's package: Android 5+ starts no implicit service intent
			intent.putExtra("app", PendingIntent.getBroadcast(section.getContext(), 0, new Intent(), 0));

			// Sender id parameter

			String sender = section.getPropertyValue(PROPERTY_GCM_ID);
			if (sender == null || sender.length() == 0) {
				// The section property wins; an empty or missing value falls back to the
				// controller's config, and then to "".
				sender = section.getReactorController().getReactorConfig().getProperty(PROPERTY_GCM_ID);
			}
			if (sender == null) {
				sender = "";
			}
			intent.putExtra("sender", sender);
			section.getContext().startService(intent);
		}
		return true;
	}


	public boolean unregisterRemoteNotifications(ReactorSection section) {
		Console.println("Unregistering to C2DM notifications");

		Re4ctorApplication app = Re4ctorApplication.currentApp;
		if (app != null) {
			// The cached id is removed before the service call, so a later register always asks
			// the service again.
			app.getStorageManager().removePersistentProperty(PROPERTY_C2DM_REG_ID);
		}

		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(section.getContext(), 0, new Intent(), 0));
		section.getContext().startService(intent);

		return true;
	}


	public void registrationSuccess(String registration_id) {
		Console.println("C2DM registration_id: " + registration_id);

		Re4ctorApplication app = Re4ctorApplication.currentApp;
		if (app != null) {
			app.getStorageManager().setPersistentProperty(PROPERTY_C2DM_REG_ID, registration_id);
		}

		// Runs the success target once; clearing both fields makes a repeated registration
		// broadcast only store the id.
		if (registerSuccessTarget != null) {
			registerSection.invokeTarget(registerSuccessTarget);
			registerSuccessTarget = null;
			registerFailTarget = null;
		}
	}

	public void registrationFailed() {
		// With no fail target given, nothing runs and the success target stays set.
		if (registerFailTarget != null) {
			registerSection.invokeTarget(registerFailTarget);
			registerSuccessTarget = null;
			registerFailTarget = null;
		}
	}

}
