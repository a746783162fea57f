/*
 * Decides whether an incoming push payload may raise a notification: it parses the JSON text, and
 * when it carries an "extra-data" object, shows it only if that object's "compass-resp-id" equals
 * the current user id ignoring case.
 */
package com.drabevan.lc;

import com.dorvovik.c2dm.ReactorC2DMReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class LumiCompassC2DMReceiver extends ReactorC2DMReceiver
{
	public LumiCompassC2DMReceiver(){
		super();
	}

	@Override
	public boolean shouldShowNotification(String notificationJson)
	{
        JSONObject c2dm_payload = null;

        try{
            c2dm_payload = new JSONObject(notificationJson);
        }
        catch(JSONException je)
        {
            je.printStackTrace();
            // A payload that is not valid JSON is suppressed instead of letting the parse error
            // escape.
            return false;
        }

        // Without an "extra-data" object no addressee check is made, so the payload is shown.
        JSONObject custom_data = c2dm_payload.optJSONObject("extra-data");

        if(custom_data!=null)
        {
            String msg_user_id = custom_data.optString("compass-resp-id");

            String user_id = LumiCompassLibPlugin.getUserId();

            // only show notifications addressed to the current user
            if(msg_user_id==null||!msg_user_id.equalsIgnoreCase(user_id))
            {
                return false;
            }
        }

		return true;
	}
	
}
