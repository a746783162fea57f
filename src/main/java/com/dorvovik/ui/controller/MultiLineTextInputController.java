/*
 * Builds a scrolling screen with an inline title above a multi-line EditText, sets that field's
 * input type and filters from its TextInput content object, and turns its text into an answer
 * packet. createContentView fills the field from the compiled initialText, then from initialValue.
 * That means setInitialValueFromAnswerPacket must run before the view is created for a restored
 * answer to show. setConstraints and validateAnswer are static and take the field or its text and
 * the TextInput as arguments, so they need no controller instance. Focus and the soft keyboard
 * follow the appear and disappear callbacks.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.DecimalInputFilter;
import com.dorvovik.ui.TextProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiLineTextInputController extends Re4ctorViewController implements InputViewController
{
	/**
	 * Null until createContentView runs; only the instance validateAnswer checks for that, while
	 * the lifecycle, revalidate and getAnswerPacket methods use it directly.
	 */
	protected EditText inputView;
	/**
	 * Text restored from an earlier answer; null keeps the content object's own initialText.
	 */
	protected String initialValue;
	
	public static final int DEFAULT_TEXT_COLOR = 0xff000000;
	
	public View createContentView()
	{
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(10, 10, 10, 10);

		//input view
		inputView = new EditText(getContext());
		// Set first so that a non-null initialValue below can overwrite it.
		inputView.setText(getCompiledText(getTextInput().initialText).toString());
		inputView.setGravity( Gravity.TOP | Gravity.LEFT );
		inputView.setVerticalScrollBarEnabled(false);
		// setConstraints may later replace this whole input type with a number or phone type,
		// which also drops the multi-line flag.
		inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); 
		inputView.setMinLines(4);

		if (initialValue != null)
		{
			inputView.setText(getCompiledText(initialValue));
		}

		setConstraints(inputView, getTextInput()); 
		
		ScrollView sv = new ScrollView(getContext());

		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		ll.addView(createInlineTitleView());
		ll.addView( inputView );

		// The title and field scroll together inside the ScrollView, which is why the EditText's
		// own scroll bar is turned off.
		sv.addView(ll, lp);

		return sv;
	}

	
	/**
	 * The checks run in turn, so later ones win on input type: a numbers-only phone field ends as
	 * phone. A negative inputMaxSize means no length limit. No length filter is set for numeric,
	 * decimal or type 7 fields, because there inputMaxSize is the upper value bound that
	 * validateAnswer checks, not a character count.
	 */
	public static void setConstraints(EditText edit_text, TextInput text_input)
	{
		// object type 7 is a numeric input
		if (text_input.inputMaxSize >= 0 && text_input.getObjectType() != 7 && !text_input.isDecimalField() && !text_input.isNumericField())
		{
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(text_input.inputMaxSize);
			edit_text.setFilters(FilterArray);
		}
		if (text_input.acceptNumbersOnly())
		{
			edit_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		if ( text_input.isPasswordField() )
		{
			Console.println("setting passwordtransformation method for " + text_input.objectId);
			edit_text.setTransformationMethod( PasswordTransformationMethod.getInstance() );
		}
		if (text_input.isPhoneNumber() )
		{
			edit_text.setInputType( InputType.TYPE_CLASS_PHONE );
		}
		if( text_input.isDecimalField() )
		{
			int decimal_places_allowed = text_input.getDecimalPlacesAllowed();

			if( decimal_places_allowed > 0 )
			{
				// This replaces the whole filter array, but no length filter is set for decimal
				// fields, so none is lost.
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new DecimalInputFilter( decimal_places_allowed );
				edit_text.setFilters( FilterArray );
				edit_text.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL );
				
			}
			else
			{
				// if field is numeric but decimal places aren't allowed then just numbers are allowed
				edit_text.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED );
			}
		}
	}

	public TextInput getTextInput()
	{
		return (TextInput)this.contentObject;
	}

	public void invokeTarget(String targ)
	{
		// An "answer" macro sends this field's packet through the section's reactor controller;
		// any other target goes to the superclass.
		if (Script.isMacro(targ, "answer"))
		{
			this.getSection().getReactorController().sendPacket(getAnswerPacket());
		}
		else
		{
			super.invokeTarget(targ);
		}
	}

	public void viewWillDisappear()
	{
		super.viewWillDisappear();
		inputView.clearFocus();
		InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is cleared first and the keyboard is then hidden by the field's window token, so
		// it does not stay up over the next view.
		imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
	}
	
	public void viewWillAppear() 
	{
		super.viewWillAppear();
	}

	public void viewDidAppear()
	{
		super.viewDidAppear();
		
		// A disabled field gets neither focus nor the keyboard.
		if (inputView.isEnabled()) 
		{
			inputView.requestFocus();
			InputMethodManager imm = (InputMethodManager) Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(inputView,InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	public FrameLayout.LayoutParams getContentViewLayoutParams() 
	{
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		return lp;
	}
	
	public void revalidate()
	{
		super.revalidate();
		String style_class = getStyleClass();

		
		getInlineTitleView().setPadding(10, 10, 10, 20);
		inputView.setPadding(10, 10, 10, 10);

		// The font and colour come from the section style for this controller's style class, with
		// opaque black as the default colour.
		TextProperties tp = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
		tp.setTextColor(reactorSection.getStyleColor("txt-clr", style_class, DEFAULT_TEXT_COLOR));
		tp.setOnTextView(inputView);		
	}

	public AnswerPacket getAnswerPacket() 
	{
		return getAnswerPacket(reactorSection.getId());
	}
	
	/**
	 * For object type 7 the text is parsed as an int and passed to TextInput.getAnswer; text that
	 * does not parse, such as "" or "3.5", sends 0. Other types send the raw text keyed by the
	 * content object's id.
	 */
	public AnswerPacket getAnswerPacket(String section_id) 
	{
		TextInput ti = getTextInput();
		AnswerPacket answer = null;
		if (ti.getObjectType() == 7)
		{
			int ans_num = 0;
			try {ans_num = Integer.parseInt(inputView.getText().toString());} catch (Exception ex) {}
			answer = ti.getAnswer(section_id, ans_num);
		}
		else
		{
			answer =  new AnswerPacket(section_id,contentObject.objectId, inputView.getText().toString());
		}
		return answer;
	}

	/**
	 * Reverses getAnswerPacket: type 7 restores answerNumber as text, other types restore
	 * inputAnswer. A null packet or a null inputAnswer leaves initialValue as it was.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) 
	{
		if (ap != null)
		{
			TextInput ti = getTextInput();
			if (ti.getObjectType() == 7)
			{
				initialValue = Integer.toString(ap.answerNumber);
			}
			else if (ap.inputAnswer != null)
			{
				initialValue = ap.inputAnswer;
			}
		}
	}
	
	public boolean validateAnswer(boolean show_message) 
	{
		// With no view yet there is no text to check, so validation passes.
		if (inputView != null)
		{
			return validateAnswer(this.reactorSection, getTextInput(), inputView.getText().toString(), getStyleClass(), show_message, getContext());
		}
		else return true;
	}	
	

	/**
	 * The checks run in order (email, minimum length, numeric range), and the first one that fails
	 * shows its Toast if asked and returns false.
	 */
	public static boolean validateAnswer(com.dorvovik.ReactorSection rs, TextInput ti, String text_answer, String style_class, boolean show_message, Context ctx)
	{
		if (ti.isEmailField()) 
		{
    		Pattern pattern;
    		Matcher matcher;
    		
    		// matches() requires the whole text to fit this case-insensitive pattern.
    		pattern = Pattern.compile("^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$", Pattern.CASE_INSENSITIVE);
    		matcher = pattern.matcher(text_answer);
    		if (!matcher.matches()) 
    		{
    			if (show_message)
    			{
    				String alert = rs.getStyleString("textinput-email-invalid-txt", style_class, "Please enter a valid e-mail address");
    				Toast t = Toast.makeText(ctx, alert, Toast.LENGTH_SHORT);
    				t.setGravity(rs.getStyleGravity("toast-orientation", style_class, Gravity.BOTTOM), 0, 0);
    				t.show();
    			}
    			return false;
    		}
		}	
		
		if (ti.getProperty("min_len") != null)
		{
			int min_len;
			try { min_len = Integer.parseInt(ti.getProperty("min_len")); }
			catch (NumberFormatException nfe) { min_len = ti.inputMin; }
			// A min_len of 0 or below turns the check off; a non-numeric min_len falls back to
			// inputMin.
			if (min_len > 0 && text_answer.length() < min_len)
			{
				if (show_message)
				{
					// For example, a min_len of 5 gives "Please enter at least 5 characters".
					String alert = rs.getStyleString("textinput-writemore-txt", style_class, "Please enter at least $min_len characters").replace("$min_len", Integer.toString(min_len));
					Toast t = Toast.makeText(ctx, alert, Toast.LENGTH_SHORT);
					t.setGravity(rs.getStyleGravity("toast-orientation", style_class, Gravity.BOTTOM), 0, 0);
					t.show();
				}
				return false;
			}
		}	
		
		if (ti.getObjectType() == 7 || ti.isDecimalField() || ti.isNumericField())
		{
			// inputMin and inputMaxSize act as value bounds here; for example, with min 1 and max
			// 10, "12" fails and "7" passes.
			int min = ti.inputMin;
			int max = ti.inputMaxSize;
			double answer;
			try
			{
				answer = ti.getObjectType() == 7 ? Integer.parseInt(text_answer) : java.lang.Double.parseDouble(text_answer);
			} catch (Exception ex)
			{
				Console.println("Could not parse double " +text_answer);
				// Unparseable numeric text passes validation, except in object type 7, where it is
				// checked as the 0 that is sent.
				if (ti.getObjectType() != 7) return true;
				answer = 0;
			}
			// A max below min, such as a negative size limit, sets no upper bound.
			if ((max >= min && answer > max) || answer < min)
			{
				if (show_message)
				{
					// With min 1 and max 10 this reads "Please enter a value between 1 and 10".
					String alert = rs.getStyleString("numinput-invalidnum-txt", style_class, "Please enter a value between $min and $max")
						.replace("$min", Integer.toString(min))
						.replace("$max", Integer.toString(max));
					Toast t = Toast.makeText(ctx, alert, Toast.LENGTH_SHORT);
					t.setGravity(rs.getStyleGravity("toast-orientation", style_class, Gravity.BOTTOM), 0, 0);
					t.show();
				}
				return false;
			}
			
		}
		return true;
	}
}
