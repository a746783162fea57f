/*
 * Sends one text message when an SMS object is handed to the constructor, and turns the radio's
 * result into a call to the message's success or fail target in the reactor section. sendSMS
 * builds two broadcast PendingIntents, one for the sent report and one for the delivered report.
 * It registers a one-shot receiver for each on the root activity, then asks SmsManager to send.
 * Each receiver unregisters itself on its first broadcast and reads getResultCode to pick a
 * target, which is invoked with the user interface that started the send. On an emulator nothing
 * is sent and no target runs.
 */
package com.dorvovik;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.dorvovik.content.SMS;
import com.dorvovik.ui.UserInterface;

public class SMSHandler {
		
		private ReactorSection reactorSection;
		/**
		 * The message being handled. Its successTarget and failTarget strings name what to run,
		 * and an empty string means nothing is run for that outcome.
		 */
		private SMS handlingSMS;
		private UserInterface sourceInterface;
		
		public SMSHandler(ReactorSection rs, SMS sms, UserInterface ui) {
			reactorSection = rs;
			handlingSMS = sms;
			sourceInterface = ui;
			// Sending starts inside the constructor, so building a handler is the send. The fields
			// above must be set first because the receivers read them.
			sendSMS(sms.smsNumber, sms.smsText);
		}
		
		    public void sendSMS(String phoneNumber, String message)
		    {		    	
		    	// On an emulator the whole method is skipped: no receiver is registered, nothing
		    	// is sent and neither target is invoked.
		    	if (!ReactorController.isEmulator()) {
		    		    	
			        // These action strings tie each PendingIntent to its IntentFilter below. The
			        // sent report fires when the message leaves the device, and the delivered
			        // report fires when the recipient confirms it.
			        String DELIVERED = "SMS_DELIVERED";        
			        String SENT = "SMS_SENT";
			        
			        /** Create the sentPI pending intent object */
			        PendingIntent sentPI = PendingIntent.getBroadcast(reactorSection.getReactorController().getRootActivity(), 0, 
			                new Intent(SENT), 0);
			                
			        /** Create the deliverPI pending intent object */
			        PendingIntent deliveredPI = PendingIntent.getBroadcast(reactorSection.getReactorController().getRootActivity(), 0,
			                new Intent(DELIVERED), 0);
			
			        /** Register for SENT event */
			        reactorSection.getReactorController().getRootActivity().registerReceiver(new BroadcastReceiver(){
			                @Override
			                public void onReceive(Context context, Intent intent) {
			                        // Unregistering first makes this receiver one-shot, so it
			                        // handles only the first SENT broadcast it sees.
			                        reactorSection.getReactorController().getRootActivity().unregisterReceiver(this);
			                        switch (getResultCode())
			                        {
			                                case Activity.RESULT_OK:
			                                {
			                                	if (handlingSMS.successTarget.length() > 0) reactorSection.invokeTarget(handlingSMS.successTarget, sourceInterface);
			                                	break;
			                                }
			                                // Generic failure, radio off, null PDU and no service
			                                // all lead to the fail target; any other result code
			                                // runs nothing.
			                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			                                {
			                                	if (handlingSMS.failTarget.length() > 0) reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
			                                	break;
			                                }
			                                case SmsManager.RESULT_ERROR_RADIO_OFF:
			                                {
			                                	if (handlingSMS.failTarget.length() > 0) reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
			                                	break;
			                                }
			                                case SmsManager.RESULT_ERROR_NULL_PDU:
			                                {
			                                	if (handlingSMS.failTarget.length() > 0) reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
			                                	break;
			                                }
			                                case SmsManager.RESULT_ERROR_NO_SERVICE:
			                                {
			                                	if (handlingSMS.failTarget.length() > 0) reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
			                                	break;
			                                }
			                        }
			                }
			        }, new IntentFilter(SENT));
			        
			      
			        /** Register for DELIVERED event */
			        reactorSection.getReactorController().getRootActivity().registerReceiver(new BroadcastReceiver(){
			                @Override
			                public void onReceive(Context context, Intent intent) {
			                        reactorSection.getReactorController().getRootActivity().unregisterReceiver(this);
			                        switch (getResultCode())
			                        {
			                                case Activity.RESULT_OK:
			                                {
			                                       	if (handlingSMS.successTarget.length() > 0) {}
			                                       	break;
			                                }
			                                // A canceled delivery report leads to the fail target.
			                                // A message can therefore reach the success target
			                                // from the sent report and later the fail target from
			                                // this one.
			                                case Activity.RESULT_CANCELED:
			                                {
			                                       	if (handlingSMS.failTarget.length() > 0) reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
			                                       	break;
			                                }                        
			                        }
			                }
			        }, new IntentFilter(DELIVERED));        
			
			        /** Send a text based SMS */
			        SmsManager sms = SmsManager.getDefault();
			        // sendTextMessage throws IllegalArgumentException for an empty number or text.
			        // No report will then arrive, so the fail target is invoked here directly.
			        try {
			        	sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
		        	} catch (IllegalArgumentException e) {
		        		 e.printStackTrace();
		        		 reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
		        		 
		        	}
		    	}
		    }
}
