/*
 * Plugin that connects the host framework to ClientLogStore. initPlugin registers the plugin as a
 * section listener, and destroyPlugin removes it. Script targets that match the plugin's macros
 * send, delete, expire or toggle logging. Named hooks handle incoming binary packets, sending
 * logs, storing a message, and an application reset. A reset empties both the log table and the
 * private log folder.
 */
package com.evbevia.reactor.clientloglib;

import android.content.Context;
import android.util.Log;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.UserInterface;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plugin that stores client log messages and handles sending and
 * deleting them.
 */
public class ClientLogLibPlugin extends Re4ctorPlugin implements SectionListener {

	public static final String HOOK_BINARY_PACKET_ARRIVED = "binaryPacketArrived";
	public static final String HOOK_CLIENT_LOG_SEND_LOGS = "clientLogSendLogs";
	public static final String HOOK_CLIENT_LOG_STORE_LOG_MESSAGE = "clientLogStoreLogMessage";
	public static final String HOOK_COMPASS_RESET_APPLICATION = "compassResetApplication";
	
	public static final String PROJECT_NAME = "clientlog";
	private static final String BINARY_TYPE_CLIENT_LOG_ADDED_LOG_MESSAGE_IDS = "client-log-added-log-message-ids";
	
	public static final String TARGET_MACRO_ENABLE_LOG_MESSAGING = "client_log_enable_logging";
	public static final String TARGET_MACRO_SEND_CLIENT_LOGS = "client_log_send_logs";
	public static final String TARGET_MACRO_DELETE_CLIENT_LOGS = "client_log_delete_logs";
	public static final String TARGET_MACRO_DELETE_EXPIRED_LOGS = "client_log_delete_expired_logs";
	
	private static final String TAG = "ClientLogLibPlugin";
	
	Re4ctorApplication reactorApplication;
	ReactorController reactorController;
	
	private ClientLogStore clientLogStore = ClientLogStore.getInstance();
	
	@Override
	public void initPlugin(Re4ctorApplication app) {
		Log.d(TAG, "ClientLogLibPlugin, init.");
		
		reactorApplication = app;
		ReactorController rc = app.getController();
		rc.registerSectionListener(this);
		// destroyPlugin relies on this field, so it must only run after initPlugin.
		reactorController = rc;
	}

	@Override
	public void destroyPlugin() {
		Log.d(TAG, "ClientLogLibPlugin, destroy.");
		reactorController.removeSectionListener(this);
	}

	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui,
			String target) {
		boolean handled = false;
		
		if (Script.isMacro(target, TARGET_MACRO_SEND_CLIENT_LOGS)) {
			clientLogStore.sendClientLogMessages(false);
			handled = true;
		} else if (Script.isMacro(target, TARGET_MACRO_DELETE_CLIENT_LOGS)) {
			clientLogStore.deleteAllClientLogMessages();
			handled = true;
		} else {
			// These two macro checks are separate ifs rather than else branches. Only the enable
			// macro sets handled here.
			if (Script.isMacro(target, TARGET_MACRO_DELETE_EXPIRED_LOGS)) {
				clientLogStore.deleteExpiredLogs();
			}
			
			if (Script.isMacro(target, TARGET_MACRO_ENABLE_LOG_MESSAGING)) {
				// Only a parameter value of 1 turns logging on. Any other value in the accepted
				// range turns it off.
				int enable_log_messaging = Script.getIntParameter(target, 0, Integer.MAX_VALUE);
				
				if (enable_log_messaging == 1) {
					clientLogStore.setEnableLogging(true);
				} else {
					clientLogStore.setEnableLogging(false);
				}
				handled = true;
			}
		}
		
		return handled;
	}

	@Override
	public void handleHook(String hook_name, Map<String, Object> data) {
		// Each hook name is compared separately against its own constant. The data map must carry
		// the keys each branch reads.
		if (hook_name.equals(HOOK_BINARY_PACKET_ARRIVED)) {
			BinaryPacket bin_packet = (BinaryPacket) data.get("packet");
			
			try {
				binaryPacketArrived(bin_packet);
			} catch (IOException e) {
				Log.d(TAG, "Could not handle binary packet", e);
			} catch (JSONException e) {
				Log.d(TAG, "Could not handle binary packet", e);
			}
		}
		
		if (hook_name.equals(HOOK_CLIENT_LOG_SEND_LOGS)) {
			clientLogStore.sendClientLogMessages(false);
		}
		
		if (hook_name.equals(HOOK_CLIENT_LOG_STORE_LOG_MESSAGE)) {
			// The casts require an Integer and two Strings in the map. A value of another type
			// throws ClassCastException.
			Integer log_level = (Integer) data.get("log_level");
			String log_tag = (String) data.get("log_tag");
			String log_message = (String) data.get("log_message");
			clientLogStore.storeClientLogMessage(log_level, log_tag, log_message);
		}
		
		if (hook_name.equals(HOOK_COMPASS_RESET_APPLICATION)) {
			clientLogStore.deleteAllClientLogMessages();
			// A reset clears stored rows and then empties and recreates the log folder.
			clearClientLogFolder();
		}
	}
	
	private void binaryPacketArrived(BinaryPacket bin_packet) throws IOException, JSONException {
		if (bin_packet.getBinaryType().equals(BINARY_TYPE_CLIENT_LOG_ADDED_LOG_MESSAGE_IDS)) {
			// The payload is decoded as UTF-8 JSON, and every id in the array is passed to the
			// store for deletion.
			String json_string = new String(bin_packet.getBinaryData(), "UTF-8");
			JSONArray log_message_ids = new JSONArray(json_string);
			clientLogStore.deleteClientLogMessages(log_message_ids);
		}
	}
	
	/**
	 * Creates the client log folder if it does not exist.
	 * @return the client log folder
	 */
	public static File createClientLogFolder() {
		File dir;
		
		try {
			// getDir with MODE_PRIVATE returns an app-private directory. If it throws, the
			// fallback is a relative File named after PROJECT_NAME that is not created.
			dir = Re4ctorApplication.currentApp.getDir(PROJECT_NAME, 
					Context.MODE_PRIVATE);
			
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			 dir = new File(PROJECT_NAME);
		}
		
		return dir;
	}
	
	public static void clearClientLogFolder() {
		// The folder is deleted along with its contents, then recreated so it exists again after
		// clearing.
		SurveyFileStore.deleteRecursive(createClientLogFolder());
		createClientLogFolder();
	}
}
