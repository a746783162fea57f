/*
 * Manages one editable text field for a TextInput content object: it builds an EditText with
 * initial text and input constraints, moves focus and the soft keyboard as the view appears and
 * disappears, packages the entered text as an AnswerPacket, and validates it. Object type 7 is
 * handled as an integer field throughout: answers are parsed to int, the restored value comes from
 * answerNumber, and range checks use an integer parse. setConstraints and validateAnswer are
 * static and take the input model and context explicitly, so they can be used without a controller
 * instance. createContentView must run before the lifecycle, revalidate and answer methods, since
 * they all read inputView.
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

public class TextInputController extends Re4ctorViewController implements InputViewController{
    public static final int DEFAULT_TEXT_COLOR = 0xff000000;
    /**
     * Created in createContentView and read without null checks by the lifecycle, styling and
     * answer methods.
     */
    protected EditText inputView;
    /**
     * Set by setInitialValueFromAnswerPacket before the view is built; when present it replaces
     * the configured initial text.
     */
    protected String initialValue;

    @Override
    public View createContentView() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(10, 10, 10, 10);

        inputView = new EditText(getContext());
        inputView.setText(getCompiledText(getTextInput().initialText).toString());
        inputView.setGravity(Gravity.TOP | Gravity.LEFT);
        inputView.setVerticalScrollBarEnabled(true);
        // The configured initial text is set first and then overwritten by a previously given
        // answer, if there is one.
        if (initialValue!=null) inputView.setText(getCompiledText(initialValue));
        setConstraints(inputView, getTextInput());

        ll.addView(inputView);
        return ll;
    }

    /**
     * Later steps overwrite earlier ones: the decimal filter replaces the length filter, and each
     * setInputType call replaces the last. For example, a field that accepts only numbers and is
     * also a phone number ends up with the phone input type. Numeric kinds skip the length filter
     * because inputMaxSize serves as their upper value bound in validateAnswer.
     */
    public static void setConstraints(EditText edit_text, TextInput text_input) {
        // object type 7 is the numeric input field
        if (text_input.inputMaxSize >= 0 && text_input.getObjectType()!=7 &&
                !text_input.isDecimalField() && !text_input.isNumericField()) {
            // A negative inputMaxSize fails the test above and leaves the text length unlimited.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(text_input.inputMaxSize);
            edit_text.setFilters(FilterArray);
        }
        if (text_input.acceptNumbersOnly()) {
            edit_text.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
        }
        if (text_input.isPasswordField()) {
            Console.println("setting passwordtransformation method for "+text_input.objectId);
            edit_text.setTransformationMethod(PasswordTransformationMethod.getInstance());
            edit_text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (text_input.isPhoneNumber()) {
            edit_text.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        if (text_input.isDecimalField()) {
            int decimal_places_allowed = text_input.getDecimalPlacesAllowed();
            // With zero or fewer decimal places allowed, the field gets a signed integer keyboard
            // and no decimal filter.
            if (decimal_places_allowed > 0) {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new DecimalInputFilter(decimal_places_allowed);
                edit_text.setFilters(FilterArray);
                edit_text.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
            } else {
                edit_text.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    public TextInput getTextInput() {
        return (TextInput) contentObject;
    }

    public void invokeTarget(String target) {
        // The answer macro sends this field's packet through the reactor controller; any other
        // target is handled by the superclass.
        if (Script.isMacro(target, "answer")) {
            getSection().getReactorController().sendPacket(getAnswerPacket());
        } else super.invokeTarget(target);
    }

    public void viewWillDisappear() {
        super.viewWillDisappear();
        // Clearing focus before hiding the keyboard stops the field from holding input after it
        // leaves the screen.
        inputView.clearFocus();
        ((InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    public void viewWillAppear() {
        super.viewWillAppear();
    }

    public void viewDidAppear() {
        super.viewDidAppear();
        // Disabled fields get neither focus nor the soft keyboard.
        if (inputView.isEnabled()) {
            inputView.requestFocus();
            ((InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public FrameLayout.LayoutParams getContentViewLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        return lp;
    }

    public void revalidate() {
        super.revalidate();
        String style_class = getStyleClass();
        inputView.setPadding(10, 10, 10, 10);
        TextProperties tp = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
        tp.setTextColor(reactorSection.getStyleColor("txt-clr", style_class, DEFAULT_TEXT_COLOR));
        tp.setOnTextView(inputView);
    }

    public AnswerPacket getAnswerPacket() {
        return getAnswerPacket(reactorSection.getId());
    }

    public AnswerPacket getAnswerPacket(String section_id) {
        AnswerPacket answer;
        TextInput ti = getTextInput();
        // For type 7, text that does not parse as an int, such as "" or "abc", is sent as 0
        // through ti.getAnswer.
        if (ti.getObjectType()==7) {
            int ans_num = 0;
            try { ans_num = Integer.parseInt(inputView.getText().toString()); } catch (Exception e) {}
            answer = ti.getAnswer(section_id, ans_num);
        } else {
            answer = new AnswerPacket(section_id, contentObject.objectId, inputView.getText().toString());
        }
        return answer;
    }

    /**
     * A null packet, or a non-numeric packet with no inputAnswer, leaves initialValue unchanged.
     */
    public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
        if (ap != null) {
            TextInput ti = getTextInput();
            if (ti.getObjectType()==7) {
                initialValue = Integer.toString(ap.answerNumber);
            } else if (ap.inputAnswer != null) {
                initialValue = ap.inputAnswer;
            }
        }
    }

    public boolean validateAnswer(boolean show_message) {
        return validateAnswer(reactorSection, getTextInput(), 
                inputView.getText().toString(), getStyleClass(), show_message, getContext());
    }

    /**
     * Checks run in order: email format, minimum length, numeric range. The first failure shows a
     * toast when show_message is true and returns false. Toast text and gravity come from the
     * style, with the literal defaults used when they are missing.
     */
    public static boolean validateAnswer(ReactorSection rs, TextInput ti, String text_answer, String style_class, boolean show_message, Context ctx) {
        if (ti.isEmailField()) {
            String emailRegexPattern = "^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$";
            // The whole text must match, ignoring case, so empty text or text without an @ and a
            // domain part fails.
            Pattern pattern = Pattern.compile(emailRegexPattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text_answer);
            if (!matcher.matches()) {
                if (show_message) {
                    String alert = rs.getStyleString("textinput-email-invalid-txt", style_class,
                            "Please enter a valid e-mail address");
                    Toast t = Toast.makeText(ctx, alert, Toast.LENGTH_SHORT);
                    t.setGravity(rs.getStyleGravity("toast-orientation",style_class,Gravity.BOTTOM), 0, 0);
                    t.show();
                }
                return false;
            }
        }
        if (ti.getProperty("min_len") != null) {
            // A min_len property that is not an integer falls back to inputMin.
            int min_len;
            try { min_len = Integer.parseInt(ti.getProperty("min_len")); }
            catch (NumberFormatException nfe) { min_len = ti.inputMin; }
            // Example: min_len "5" and text "abc" gives 3 < 5, so the check fails and the message
            // reads "Please enter at least 5 characters". A min_len of zero or less turns the
            // check off.
            if (min_len > 0 && text_answer.length() < min_len) {
                if (show_message) {
                    String alert = rs.getStyleString("textinput-writemore-txt", style_class,
                                "Please enter at least $min_len characters").replace("$min_len", Integer.toString(min_len));
                    Toast t = Toast.makeText(ctx, alert, Toast.LENGTH_SHORT);
                    t.setGravity(rs.getStyleGravity("toast-orientation",style_class,Gravity.BOTTOM), 0, 0);
                    t.show();
                }
                return false;
            }
        }
        // check that numeric input field responses are within the approved range
        if (ti.getObjectType()==7||ti.isDecimalField()||
                ti.isNumericField()) {
            // The lower bound is inputMin and the upper bound reuses inputMaxSize.
            int min = ti.inputMin, max = ti.inputMaxSize;
            double answer;
            try {
                // Type 7 uses an integer parse, so "2.5" fails to parse here, while decimal and
                // numeric fields accept it.
                answer = ti.getObjectType()==7 ? Integer.parseInt(text_answer) : Double.parseDouble(text_answer);
            } catch (Exception ex) {
                Console.println("Could not parse double "+text_answer);
                // Text that does not parse as a number, including empty text, passes the range
                // check, except typed text in object type 7, where it is checked as the 0 that is
                // sent. A form slider gives null text and keeps its value in range itself.
                if (ti.getObjectType()!=7 || text_answer == null) return true;
                answer = 0;
            }
            // A max below min, such as a negative size limit, sets no upper bound.
            if ((max >= min && answer > max) || answer < min) {
                if (show_message) {
                    String alert = rs.getStyleString("numinput-invalidnum-txt", style_class,
                            "Please enter a value between $min and $max").replace("$min", Integer.toString(min)).replace("$max", Integer.toString(max));
                    Toast t = Toast.makeText(ctx, alert, Toast.LENGTH_SHORT);
                    t.setGravity(rs.getStyleGravity("toast-orientation",style_class,Gravity.BOTTOM), 0, 0);
                    t.show();
                }
                return false;
            }
        }
        return true;
    }
}
