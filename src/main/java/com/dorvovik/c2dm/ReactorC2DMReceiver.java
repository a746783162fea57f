/*
 * Receives C2DM broadcasts. Registration results are passed to C2DMPlugin.currentPlugin. Incoming
 * messages become a system notification, unless the stored "c2dm.enabled" flag is "NO". The JSON
 * payload supplies the notification's title and text. Tapping the notification opens the app's
 * launch activity with the raw payload attached.
 */
package com.dorvovik.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dorvovik.Console;
import com.dorvovik.StorageManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactorC2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any other action is ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			try {
				handleMessage(context, intent);
			} catch (JSONException e) {
				Console.println("Could not parse notification JSON", e);
			}
		}

	}


	public void handleMessage(Context context, Intent intent) throws JSONException {

		// Check if notifications are enabled


		StorageManager sm = new StorageManager();
		try {
			sm.loadPersistentProperties(context);
			// Only an explicit "NO" blocks the notification; a missing flag or a failed load lets
			// it through.
			if (sm.getPersistentProperty("c2dm.enabled") != null && sm.getPersistentProperty("c2dm.enabled").equals("NO")) {
				return;
			}
		} catch (IOException e) {
		}


		Console.println("Handle C2DM remote notification");
		if (!intent.hasExtra("payload")) {
			return;
		}

		String payload = intent.getExtras().getString("payload");
		Console.println("C2DM payload: " + payload);


		if (shouldShowNotification(payload)) {
			showNotification(context, payload);
		}

	}


	public boolean shouldShowNotification(String payload) {

		// Always true, so every payload that arrives is shown.
		return true;
	}


	public void showNotification(Context context, String payload) throws JSONException {

		JSONObject payload_json = new JSONObject(payload);

		// Read aps params

		JSONObject aps = payload_json.optJSONObject("aps");

		String aps_text = null;
		if (aps != null) {
			Object aps_alert = aps.opt("alert");
			if (aps_alert instanceof JSONObject) {
				// An object alert must have a "body" key; without it getString throws a
				// JSONException, which onReceive logs.
				aps_text = ((JSONObject) aps_alert).getString("body");
			}
			else if (aps_alert instanceof String) {
				aps_text = (String) aps_alert;
			}

		}

		// Payload

		String title = null;
		String text = null;
		String ticker = null;

		// Extract c2dm parameters
		JSONObject c2dm = payload_json.optJSONObject("c2dm");
		if (c2dm != null) {
			title = c2dm.optString("title", null);
			text = c2dm.optString("text", null);
			ticker = c2dm.optString("ticker", null);
		}

		// Text from "c2dm" wins over the aps alert. For example, {"aps":{"alert":"Hi"}} gives the
		// text "Hi" and, with no "c2dm" title, the application label as the title.
		if (text == null) {
			text = aps_text;
		}

		if (title == null) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		// Intent

		Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // Use only one instance
		// The receiving activity can read the full payload from the "notification.payload" extra.
		launch_intent.putExtra("notification.payload", payload);

		// Use compatibility notification builder
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.ic_menu_info_details)
				.setContentTitle(title)
				.setContentText(text);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(title);
		bigTextStyle.bigText(text);
		builder.setStyle(bigTextStyle);

		Notification notification = builder.build();

		// Set notification properties

		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.contentIntent = PendingIntent.getActivity(context, 0, launch_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.tickerText = text;

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id of 0 means each new notification replaces the previous one.
		nm.notify(0, notification);

		Console.println("Showing notification");
	}

	public void handleRegistration(Context context, Intent intent) {
		Console.println("C2DM handleRegistration");
		String registration_id = intent.getStringExtra("registration_id");
		// An error is checked first, so it wins even when the intent also carries an id or an
		// "unregistered" extra.
		if (intent.getStringExtra("error") != null) {
			Console.println("C2DM Registation failed " + intent.getStringExtra("error"));

			if (C2DMPlugin.currentPlugin != null) {
				C2DMPlugin.currentPlugin.registrationFailed();
			}
		}
		else if (intent.getStringExtra("unregistered") != null) {
			Console.println("C2DM Unregistered");
		}
		else if (registration_id != null) {
			if (C2DMPlugin.currentPlugin != null) {
				C2DMPlugin.currentPlugin.registrationSuccess(registration_id);
			}
		}
	}

}
