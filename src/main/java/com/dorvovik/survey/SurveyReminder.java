package com.dorvovik.survey;

import com.dorvovik.bxml.BinaryXmlElement;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyReminder {

	public final static String ELEMENT_NAME 		= "reminder";
	public final static String REMINDER_TYPE_NOTIFICATION = "notification";
	/**
	 * This has the same string as ELEMENT_NAME but is a value of the "type" attribute, not an
	 * element name.
	 */
	public final static String REMINDER_TYPE_REMINDER 	= "reminder";

	public final static String ATTRIBUTE_ID 			= "id";
	public final static String ATTRIBUTE_TYPE 			= "type";
	public final static String ATTRIBUTE_COMPASS_SURVEY_ID 	= "compass_survey_id";
	public final static String ATTRIBUTE_SURVEY_OBJECT_ID 	= "survey_object_id";
	public final static String ATTRIBUTE_START_DATE 	= "start_date";
	public final static String ATTRIBUTE_END_DATE				= "end_date";
	public final static String ATTRIBUTE_TEXT 			= "text";
	public final static String ATTRIBUTE_TITLE 			= "title";
	public final static String ATTRIBUTE_VIBRATE 		= "vibrate";
	public final static String ATTRIBUTE_SOUND 			= "sound";
	public final static String ATTRIBUTE_OK_CMD 		= "ok_cmd";
	public final static String ATTRIBUTE_OK_TARGET 		= "ok_target";
	public final static String ATTRIBUTE_CANCEL_CMD		= "cancel_cmd";
	public final static String ATTRIBUTE_CANCEL_TARGET	= "cancel_target";

	public final static String ATTRIBUTE_IF = "if";
	public final static String ATTRIBUTE_THEN = "then";
	public final static String ATTRIBUTE_ELSE = "else";

	/**
	 * These are the values returned by SubReminder.getReminderType(). They are unrelated to the
	 * string "type" attribute.
	 */
	public static final int TYPE_INTERVAL = 0;
	public static final int TYPE_SINGULAR = 1;

	BinaryXmlElement binaryXmlElement;
	
	/**
	 * The element is stored by reference, not copied. Every setter writes straight into it, and
	 * anyone else holding it sees the change.
	 */
	public SurveyReminder( BinaryXmlElement ReminderElement ) {
		this.binaryXmlElement = ReminderElement;
	}

	public String getId() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_ID );
	}

	/**
	 * 
	 * @return reminder or notification (null -> notification)
	 */
	public String getType() {
		// An absent "type" counts as a notification. Only the literal "reminder" marks the other
		// kind.
		return binaryXmlElement.getAttribute( ATTRIBUTE_TYPE, REMINDER_TYPE_NOTIFICATION );
	}

	/**
	 * 
	 * @return The id of the COMPASS survey
	 */
	public String getCompassSurveyId() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_COMPASS_SURVEY_ID );
	}
	public void setCompassSurveyId( String compass_survey_id ) {
		binaryXmlElement.addAttribute( ATTRIBUTE_COMPASS_SURVEY_ID, compass_survey_id );
	}

	/**
	 * 
	 * @return The id of the survey object
	 */
	public String getSurveyObjectId() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_SURVEY_OBJECT_ID );
	}
	public void setSurveyObjectId( String survey_object_id ) {
		binaryXmlElement.addAttribute( ATTRIBUTE_SURVEY_OBJECT_ID, survey_object_id );
	}

	/**
	 * 
	 * @return start date
	 */
	public String getStartDate() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_START_DATE );
	}
	public void setStartDate( String start_date ) {
		binaryXmlElement.setAttribute( ATTRIBUTE_START_DATE, start_date );
	}

	/**
	 * 
	 * @return end date
	 */
	public String getEndDate() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_END_DATE );
	}
	public void setEndDate( String end_date ) {
		binaryXmlElement.setAttribute( ATTRIBUTE_END_DATE, end_date );
	}

	/**
	 * 
	 * @return The reminder's title
	 */
	public String getTitle() {
		// An absent title falls back to the fixed text "Reminder".
		return binaryXmlElement.getAttribute( ATTRIBUTE_TITLE, "Reminder" );
	}
	public void setTitle( String title ) {
		binaryXmlElement.setAttribute( ATTRIBUTE_TITLE, title );
	}

	/**
	 * 
	 * @return The message that will accompany the notification
	 */
	public String getText() {
		// An absent text falls back to a fixed default message.
		return binaryXmlElement.getAttribute( ATTRIBUTE_TEXT, "This is a reminder!" );
	}
	public void setText( String text ) {
		binaryXmlElement.setAttribute( ATTRIBUTE_TEXT, text );
	}

	/**
	 * 
	 * @return If true, vibration will accompany the notification
	 */
	public boolean isVibrate() {
		// An absent "vibrate" attribute means the notification vibrates.
		return binaryXmlElement.getBooleanAttribute( ATTRIBUTE_VIBRATE, true );
	}

	/**
	 * 
	 * @return If true, a sound will be played with the notification
	 */
	public boolean isPlaySound() {
		// An absent "sound" attribute means a sound is played.
		return binaryXmlElement.getBooleanAttribute( ATTRIBUTE_SOUND, true );
	}

	/**
	 * 
	 * @return The command to execute when the user taps the notification (default 'ok_cmd')
	 */
	public String getOkCmd() {
		// When the attribute is absent, the fallback is the attribute name itself, so the command
		// is the literal "ok_cmd".
		return binaryXmlElement.getAttribute( ATTRIBUTE_OK_CMD, ATTRIBUTE_OK_CMD );
	}

	/**
	 * 
	 * @return The target for the command to execute when the user taps the notification, or null
	 */
	public String getOkTarget() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_OK_TARGET, null );
	}

	/**
	 * 
	 * @return The command to execute when the user swipes the notification to delete it (default 'cancel_cmd')
	 */
	public String getCancelCmd() {
		// When absent, the command is the literal "cancel_cmd", which is the attribute name used
		// as a default.
		return binaryXmlElement.getAttribute( ATTRIBUTE_CANCEL_CMD, ATTRIBUTE_CANCEL_CMD );
	}

	/**
	 * 
	 * @return The target for the command to execute when the user swipes the notification to delete it, or null
	 */
	public String getCancelTarget() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_CANCEL_TARGET, null );
	}

	/**
	 * 
	 * @return An array of ReminderInterval types, describing the frequencies of the accompanying notifications (do not confuse with the <reminder> itself!)
	 */
	public ReminderInterval[] getReminderIntervals() {
		// Each wrapper is built through this instance because ReminderInterval and
		// SingularReminder are inner classes and need an enclosing SurveyReminder. The result has
		// the same length and order as the matching "interval" sub-elements.
		BinaryXmlElement[] intervals = binaryXmlElement.getSubElements( ReminderInterval.ELEMENT_NAME );
		ReminderInterval[] reminder_intervals = new ReminderInterval[ intervals.length ];
		for( int i = 0; i < intervals.length; i++ ) {
			reminder_intervals[ i ] = new ReminderInterval( intervals[ i ] );
		}
		return reminder_intervals;
	}


	/**
	 * 
	 * @return An array of scheduled one time notifications
	 */
	public SingularReminder[] getSingularReminders() {
		// Same pattern as getReminderIntervals, for "singular" sub-elements only. Interval
		// children are not included here.
		BinaryXmlElement[] singulars = binaryXmlElement.getSubElements( SingularReminder.ELEMENT_NAME );
		SingularReminder[] singular_reminders = new SingularReminder[ singulars.length ];
		for( int i = 0; i < singulars.length; i++ ) {
			singular_reminders[ i ] = new SingularReminder( singulars[ i ] );
		}
		return singular_reminders;
	}

	/**
	 * 
	 * @return The internal BinaryXmlElement representing this reminder
	 */
	public BinaryXmlElement getBinaryXmlElement() {
		return binaryXmlElement;
	}

	/**
	 * 
	 * @param json
	 * @return a new SurveyReminder converted from a json string
	 */
	public static SurveyReminder fromJSONString( String json ) {
		SurveyReminder survey_reminder = null;
		try {
			JSONObject json_obj = new JSONObject( json );
			BinaryXmlElement xml_elem = new BinaryXmlElement( json_obj );
			survey_reminder = new SurveyReminder( xml_elem );
		} catch( JSONException e ) {
			e.printStackTrace();
		} catch( NullPointerException e ) {
			e.printStackTrace();
		}
		return survey_reminder;
	}

	/**
	 * 
	 * @param json_string
	 * @return A new sub reminder either an interval or a singular
	 */
	public SubReminder createSubReminder( String json_string ) {
		SubReminder sub_reminder = null;
		try {
			JSONObject json_obj = new JSONObject( json_string );
			BinaryXmlElement xml_elem = new BinaryXmlElement( json_obj );
			sub_reminder = createSubReminder( xml_elem );
		} catch( JSONException e ) {
			e.printStackTrace();
		} catch( NullPointerException e ) {
			e.printStackTrace();
		}
		return sub_reminder;
	}
	
	/**
	 * 
	 * @param sub_reminder_xml
	 * @return	An instance of a sub reminder based on the type in the XML.
	 * 			null if the XML is not a sub reminder.
	 */
	public SubReminder createSubReminder( BinaryXmlElement sub_reminder_xml ) {
		if( ReminderInterval.ELEMENT_NAME.equals( sub_reminder_xml.getName() ) ) {
			return new ReminderInterval( sub_reminder_xml );
		} else if( SingularReminder.ELEMENT_NAME.equals( sub_reminder_xml.getName() ) ) {
			return new SingularReminder( sub_reminder_xml );
		}
		return null;
	}

	public String getIf() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_IF );
	}

	public String getThen() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_THEN );
	}

	public String getElse() {
		return binaryXmlElement.getAttribute( ATTRIBUTE_ELSE );
	}

	public interface SubReminder {
		public int getReminderType();
		public boolean getAlwaysShow();
		public BinaryXmlElement getBinaryXmlElement();
	}

	/**
	 * Non-static inner class, so outside code must create it as outer.new ReminderInterval(xml).
	 * Its string constants are allowed only because they are compile-time constants.
	 */
	public class ReminderInterval implements SubReminder {

		public final static String ELEMENT_NAME 			= "interval";

		public final static String ATTRIBUTE_ID					= "id";
		public final static String ATTRIBUTE_FREQUENCY			= "frequency";
		/**
		 * Always show the notification
		 */
		public final static String ATTRIBUTE_ALWAYS_SHOW		= "always_show";
		public final static String ATTRIBUTE_FROM				= "from";
		public final static String ATTRIBUTE_TO					= "to";
		public final static String ATTRIBUTE_IF					= "if";
		public final static String ATTRIBUTE_THEN				= "then";
		public final static String ATTRIBUTE_ELSE				= "else";

		private BinaryXmlElement intervalXml;

		public ReminderInterval( BinaryXmlElement interval_xml ) {
			this.intervalXml = interval_xml;
		}

		/**
		 * An absent "frequency" attribute is reported as "0", so this never returns null. The
		 * attribute is read twice, so the check and the returned value come from separate lookups.
		 */
		public String getFrequency() {
			return intervalXml.getAttribute( ATTRIBUTE_FREQUENCY ) == null ? "0" : intervalXml.getAttribute( ATTRIBUTE_FREQUENCY );
		}
		public void setFrequency( String freq ) {
			intervalXml.setAttribute( ATTRIBUTE_FREQUENCY, freq );
		}

		public String getFromHour() {
			return intervalXml.getAttribute( ATTRIBUTE_FROM );
		}
		public void setFromHour( String from_hour ) {
			intervalXml.setAttribute( ATTRIBUTE_FROM, from_hour );
		}

		public String getToHour() {
			return intervalXml.getAttribute( ATTRIBUTE_TO );
		}
		public void setToHour( String to_hour ) {
			intervalXml.setAttribute( ATTRIBUTE_TO, to_hour );
		}

		public String getIf() {
			return intervalXml.getAttribute( ATTRIBUTE_IF );
		}

		public String getThen() {
			return intervalXml.getAttribute( ATTRIBUTE_THEN );
		}

		public String getElse() {
			return intervalXml.getAttribute( ATTRIBUTE_ELSE );
		}

		@Override
		public int getReminderType() {
			return SurveyReminder.TYPE_INTERVAL;
		}

		@Override
		public boolean getAlwaysShow() {
			// An absent "always_show" attribute means false.
			return intervalXml.getBooleanAttribute( ATTRIBUTE_ALWAYS_SHOW, false );
		}

		@Override
		public BinaryXmlElement getBinaryXmlElement() {
			return intervalXml;
		}
	}

	/**
	 * Non-static inner class, like ReminderInterval. Create it through an enclosing SurveyReminder
	 * instance.
	 */
	public class SingularReminder implements SubReminder {

		public final static String ELEMENT_NAME 		= "singular";

		public final static String ATTRIBUTE_ID				= "id";
		public final static String ATTRIBUTE_DATE 			= "date";
		/**
		 * Always show the notification
		 */
		public final static String ATTRIBUTE_ALWAYS_SHOW	= "always_show";
		public final static String ATTRIBUTE_IF				= "if";
		public final static String ATTRIBUTE_THEN			= "then";
		public final static String ATTRIBUTE_ELSE			= "else";

		private BinaryXmlElement singularXml;

		public SingularReminder( BinaryXmlElement singular_xml ) {
			this.singularXml = singular_xml;
		}

		public String getDate() {
			return singularXml.getAttribute( ATTRIBUTE_DATE );
		}
		public void setDate( String date ) {
			singularXml.setAttribute( ATTRIBUTE_DATE, date );
		}

		public String getIf() {
			return singularXml.getAttribute( ATTRIBUTE_IF );
		}

		public String getThen() {
			return singularXml.getAttribute( ATTRIBUTE_THEN );
		}

		public String getElse() {
			return singularXml.getAttribute( ATTRIBUTE_ELSE );
		}

		@Override
		public int getReminderType() {
			return SurveyReminder.TYPE_SINGULAR;
		}

		@Override
		public boolean getAlwaysShow() {
			// An absent "always_show" attribute means false, the same as for intervals.
			return singularXml.getBooleanAttribute( ATTRIBUTE_ALWAYS_SHOW, false );
		}

		@Override
		public BinaryXmlElement getBinaryXmlElement() {
			return singularXml;
		}

	}

}
