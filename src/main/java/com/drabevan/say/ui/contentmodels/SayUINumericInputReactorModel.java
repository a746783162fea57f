/*
 * Models a single numeric input on top of the text input model, checking that the typed text is a
 * number within the base class's min and max and building a compiled error message when it is not.
 * When built from a Form, it uses the last TextInput among the form's items as its content object
 * and reads the question text from the form instead.
 */
package com.drabevan.say.ui.contentmodels;

import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.survey.SurveyController;

public class SayUINumericInputReactorModel extends SayUITextInputReactorModel
{

	/**
	 * Set only when the constructor receives a Form; it switches both question-text methods to the
	 * form's "si" text.
	 */
	private Form parentFormObject = null;
	
	public SayUINumericInputReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc) 
	{
		super();
		this.re4ctorSection = rs;
		this.srvController = sc;
		// Content objects that are neither TextInput nor Form leave contentObject unset.
		if(cobj instanceof TextInput){ contentObject = cobj; }
		else if(cobj instanceof Form)
		{
			parentFormObject = ((Form)cobj);
			for(FormItem fi : this.parentFormObject.formItems)
			{
				ContentObject co = re4ctorSection.getObject(fi.getItemObjectId());
				// When several items are TextInput, the last one in form order wins.
				if(co instanceof TextInput){ this.contentObject = co; }
			}
		}
	}
	
	@Override 
	public String getQuestionText() 
	{ 
		return (parentFormObject != null)?
				SayUIThemeReactorModel.getTextFromId(parentFormObject.objectId+"si" ,parentFormObject, re4ctorSection):
					super.getQuestionText();
	}
	
	@Override 
	public CharSequence getHtmlQuestionText() 
	{ 
		CharSequence compiledText = null;
		if(parentFormObject != null)
		{
			String question_text = SayUIThemeReactorModel.getTextFromId
										(parentFormObject.objectId+"si" ,parentFormObject, re4ctorSection, false);
			// Tags other than those listed in htmlTagsToKeep are removed before the text is
			// compiled.
			question_text = removeHtml(question_text, super.htmlTagsToKeep);
			compiledText = re4ctorSection.getCompiledText(question_text); 
		}
		else
			compiledText = super.getHtmlQuestionText();	
		return compiledText;
	}
	
	@Override
	public boolean validateAnswer(String input_text)
	{
		if (isDecimalField() || isNumericField())
		{
		    // Integer.MIN_VALUE and Integer.MAX_VALUE are treated as "no lower bound" and "no
		    // upper bound" when the message is chosen.
		    int min = getInputMinSize();
		    int max = getInputMaxSize();
	        Double answer = null;
	        try
	        {
	        	// Input that does not parse leaves answer null, which always fails below.
	        	answer = Double.parseDouble(input_text);
	        }
	        catch(Exception e)
	        {
	        	Console.println("Could not parse double "+input_text);
	        }
			// Bounds are inclusive; for example, with min 1 and max 10, "11" fails with "between 1
			// and 10". Fields that are neither decimal nor numeric always pass.
			if (answer == null || answer > max || answer < min)			   			
	        {
				if((min == Integer.MIN_VALUE) &&  (max == Integer.MAX_VALUE))
				{
					validationErrorString = getStyleString("sayui-toolbar-numinput-no-min-max-txt", 
							"Please enter a value");				  
				  
					// Every message branch compiles the text through the section after the
					// placeholders are replaced.
					validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
					return false;
				}
				else if(min == Integer.MIN_VALUE)
				{
					validationErrorString = getStyleString("sayui-toolbar-numinput-no-max-txt", 
							"Please enter a value less than $max").replace("$max", Integer.toString(max));
					
					validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
					return false;
				}
				else if(max == Integer.MAX_VALUE)
				{
					validationErrorString = getStyleString("sayui-toolbar-numinput-no-min-txt", 
							"Please enter a value greater than $min").replace("$min", Integer.toString(min));
					
					validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
					return false;
				}
				else
				{
					validationErrorString = getStyleString("sayui-toolbar-numinput-invalidnum-txt", 
							"Please enter a value between $min and $max").replace("$min", Integer.toString(min)).replace("$max", Integer.toString(max));
					
					validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
					return false;
				}
	        }
		}		
	    
		return true;
	}
}
