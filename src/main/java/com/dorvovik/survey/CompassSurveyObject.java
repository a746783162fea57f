/*
 * Wraps a compass-survey XML element as a content object. Survey settings are read on demand from
 * attributes of that element or of its "survey" sub-element, and the CompassSurveyItem tree is
 * parsed from the survey sub-element when the object is built from a stream or cloned.
 * writeObjectToStream writes the object id followed by the element. The quota JSON is held only in
 * memory and is not part of that written form.
 */
package com.dorvovik.survey;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.bxml.BinaryXmlReader;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Holds a reference to a survey definition and other settings.
 */
public class CompassSurveyObject extends ContentObject
{
	/**
	 * XML element of compass-survey object.
	 */
	public BinaryXmlElement xmlElement;
	
	/**
	 * Root folder of the parsed item tree; an empty item after the id constructor, and left unset
	 * by the stream constructor when there is no survey sub-element.
	 */
	public CompassSurveyItem surveyItemsRoot;
	
	public boolean includeProcessed = false;
	
	private JSONObject surveyQuota;

	/**
	 * Values compared against the survey element's "type" attribute by the isDiary, isCAPI,
	 * isDemoSurvey and isOneTimeSurvey checks.
	 */
	public static final String TYPE_DEMO = "demo";
	public static final String TYPE_SURVEY = "survey";
	public static final String TYPE_MINIPOLL = "mini-poll";
	public static final String TYPE_DIARY = "diary";
	public static final String TYPE_CAPI = "capi";

	/**
	 * Constructs an empty object with the given id.
	 */
	public CompassSurveyObject(String object_id)
	{
		super(object_id);
		xmlElement = new BinaryXmlElement();
		surveyItemsRoot = new CompassSurveyItem();
	}
	/**
	 * Constructs the object from input stream.
	 */
	public CompassSurveyObject(DataInputWrapper in)
	{
		super(in);
		
		// Reads the element after the base-class constructor has consumed its own fields from the
		// same stream.
		BinaryXmlReader reader = new BinaryXmlReader();
		try {
			xmlElement = reader.readXml(in);
		}
		catch (IOException e) { 
			e.printStackTrace();
		}
		
		BinaryXmlElement survey_xe = getSurveyXml();
		if(null != survey_xe)
			surveyItemsRoot = CompassSurveyItem.parseFolder(survey_xe, this);
	}

	@Override
	public Object clone()
	{
		CompassSurveyObject object;
		try {
			object = (CompassSurveyObject)super.clone();
			
			// The copy gets its own clone of the element, and its item tree is re-parsed from that
			// clone's survey sub-element.
			object.xmlElement = (BinaryXmlElement)this.xmlElement.clone();
			
			BinaryXmlElement survey_xe = object.getSurveyXml();
			if(null != survey_xe)
				object.surveyItemsRoot = CompassSurveyItem.parseFolder(survey_xe, this);
		}
		catch (Exception e) {
			// Any exception during cloning makes the result null rather than a partly copied
			// object.
			object = null;
		}
		return object;
	}
	
	public BinaryXmlElement getObjectXml()
	{
		return xmlElement;
	}
	@Override
	public void writeObjectToStream(DataOutputStream out) throws IOException 
	{
		out.writeUTF(objectId);
		BinaryXmlElement.writeElement(xmlElement, out);
	}
	
	@Override
	public int getObjectType()
	{
		return TYPE_COMPASS_SURVEY;
	}
	public BinaryXmlElement getSurveyXml()
	{
		return xmlElement.getSubElement("survey");
	}
	public BinaryXmlElement getResourceListXml()
	{
		return xmlElement.getSubElement("resourcelist");
	}
	public BinaryXmlElement getGlobalVariableListXml()
	{
		return xmlElement.getSubElement("globalvariablelist");
	}
	public String getEndTarget()
	{
		return xmlElement.getAttribute("end_target");
	}
	public String getAnswerSectionId()
	{
		return xmlElement.getAttribute("answer_section_id");
	}
	public String getSurveyId()
	{
		return xmlElement.getAttribute("survey");
	}
	public String getSurveyName()
	{
		return getSurveyXml().getAttribute("name");
	}
	/**
	 * A missing "wave" attribute means wave 1, while format_version and revision default to 0.
	 */
	public int getWave()
	{
		return xmlElement.getIntAttribute("wave", 1);
	}
	public int getFormatVersion()
	{
		return xmlElement.getIntAttribute("format_version", 0);
	}
	public int getRevision()
	{
		return xmlElement.getIntAttribute("revision", 0);
	}
	public Date getStartPublish()
	{
		BinaryXmlElement survey_xe = getSurveyXml();
		// A missing survey element, or a missing or empty "start_publish" attribute, gives null;
		// other text is parsed by DateInput.
		return survey_xe!=null ? stringToDate(survey_xe.getAttribute("start_publish")) : null;
	}
	public Date getStopPublish()
	{
		BinaryXmlElement survey_xe = getSurveyXml();
		return survey_xe!=null ? stringToDate(survey_xe.getAttribute("stop_publish")) : null;
	}
	public boolean isBackButtonDisabled()
	{
		BinaryXmlElement survey_xe = getSurveyXml();
		return survey_xe==null ? false : survey_xe.getBooleanAttribute("back_button_disabled");
	}
	public boolean isAutoAdvance()
	{
		BinaryXmlElement survey_xe = getSurveyXml();
		return survey_xe==null ? false : survey_xe.getBooleanAttribute("auto_advance");
	}
	
	public boolean isDiary()
	{
	    return getSurveyType().equals(TYPE_DIARY);
	}
	
	public boolean isCAPI()
	{
		return getSurveyType().equals(TYPE_CAPI);
	}
	
	public boolean isDemoSurvey()
	{
		return getSurveyType().equals(TYPE_DEMO);
	}
	
	public boolean isOneTimeSurvey()
	{
		return isOneTimeSurvey(getSurveyType());
	}
	
	/**
	 * Only diary, CAPI and demo types are excluded, so "survey", "mini-poll" and the empty type
	 * returned without a survey element all count as one-time.
	 */
	public static boolean isOneTimeSurvey(String survey_type)
	{
		return !survey_type.equals(TYPE_DIARY) && !survey_type.equals(TYPE_CAPI) && !survey_type.equals(TYPE_DEMO);
	}
	
	public String getSurveyType()
	{
		BinaryXmlElement survey_xe = getSurveyXml();
        // The empty string stands for a missing survey element, so every type check then returns
        // false except isOneTimeSurvey.
        return (survey_xe == null) ? "" : survey_xe.getAttribute("type");
	}
	public boolean isStartGPS()
	{
		BinaryXmlElement survey_xe = getSurveyXml();
		return survey_xe==null ? false : survey_xe.getBooleanAttribute("track_gps");
	}
	public BinaryXmlElement[] getRemindersXml()
	{
		BinaryXmlElement survey_xe = getSurveyXml();
		return survey_xe==null ? null : survey_xe.getSubElements("reminder");
	}
	public SurveyReminder[] getSurveyReminders()
	{
		BinaryXmlElement[] reminder_xe = getRemindersXml();
		// One SurveyReminder is built from each "reminder" sub-element, keeping their order.
		SurveyReminder[] survey_reminders = new SurveyReminder[reminder_xe.length];
		for(int i=0;i<reminder_xe.length;i++) {
			survey_reminders[i] = new SurveyReminder(reminder_xe[i]);
		}
		return survey_reminders;
	}
	
	public static Date stringToDate(String date_str)
	{
		if(date_str==null || date_str.length()==0) return null;
		return DateInput.stringToDate(date_str);
	}

	/**
	 * Returns survey quota
	 */
	public JSONObject getQuota()
	{
		return surveyQuota;
	}
	public void setQuota(JSONObject quota)
	{
		surveyQuota = quota;
	}
}
