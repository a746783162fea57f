/*
 * Builds a form screen from the model's list of JSON items: label, numeric and boolean items
 * become rows in an inflated TableLayout, while button and multibutton items only configure the
 * bottom toolbar. The input rows carry their item id as a tag and are collected in tableRows,
 * which the model both validates and turns into the answer. Each keystroke, focus change or
 * checkbox toggle re-runs validateAnswer, which switches the toolbar between a next state and an
 * info state showing the model's error text. The order of construction matters: items must be
 * loaded before the toolbar is built, and the toolbar must exist before the first validation.
 */
package com.drabevan.say.ui.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeInputReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.DecimalInputFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SayUIMultitypeInputViewController extends SayUIViewController {

    private TableLayout tableLayout = null;
    /**
     * Holds the label, numeric and boolean rows in item order; the separator rows are not added
     * here.
     */
    protected ArrayList<TableRow> tableRows = null;
    /**
     * Stays null unless the custom next label is in use ("button") or an action label was chosen
     * (its 1-based position as a string).
     */
    private String action_answer = null;
    /**
     * Set when an initial answer exists, an input gains or keeps focus, a checkbox toggles or an
     * action label is chosen.
     */
    boolean anyValueChanged = false;
    private List<JSONObject> items = null;
    /**
     * Label of the last "button" item; when it is present and the form is valid, it replaces the
     * standard next text.
     */
    private String customNextButtonText = null;
    private boolean usingCustomNextButton = false;
    /**
     * Text for the toolbar's custom button, taken from the last "multibutton" item.
     */
    private String customButtonText = null;
    private JSONArray actionLabels = null;

    /**
     * The last numeric input that gained focus, so that the keyboard can be hidden when the view
     * goes away.
     */
    private EditText currentlyFocusedInput;

    private SayUIMultitypeInputReactorModel multitypeInputReactorModel;

    public SayUIMultitypeInputViewController(Context context, SayUIMultitypeInputReactorModel mtrm) {
        super( context);
        // The model is stored before initViews runs, because initViews reads the items and the
        // colours from it.
        multitypeInputReactorModel = mtrm;
        initViews(context, null);
    }

    @Override
    public SayUIInterface getModel() {
        return multitypeInputReactorModel;
    }

    protected void initViews(Context context, AttributeSet attrs) {

        items = multitypeInputReactorModel.getItemList();

        tableRows = new ArrayList<TableRow>();

        // The toolbar is built right after the items are loaded, because getBottomToolbar scans
        // them for button and multibutton entries.
        View tb = getBottomToolbar( context );
        rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        rootView.setLayoutParams( lp );
        rootView.setBackgroundColor(multitypeInputReactorModel.getColorForIdentifier("C5"));

        // Add TableLayout only
        LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_layout, rootView);
        tableLayout = (TableLayout) rootView.findViewById(R.id.multitypeLayout);

        // set initial value only if there is an answerPacket present for this item
        if (multitypeInputReactorModel.setInitialValueFromAnswerPacket() != null)
            anyValueChanged = true;

        createItems(context);

        // The toolbar is added after the inflated table, so it is the last child of the
        // RelativeLayout and is drawn over it.
        rootView.addView( tb );

        // Runs once up front so that the toolbar shows the right state before the user touches
        // anything.
        validateAnswer();
    }

    @Override
    public View getBottomToolbar(Context context) {
        // The return value of super is ignored; the inherited toolbar field is what gets adjusted
        // and returned.
        super.getBottomToolbar( context );

        // setup custom NEXT button for multitypes

        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (!item.optString("type", "").equals("")) {
                // Multibutton items wont make it to the choiceOptions layout.. they are used for this custom button
                if (item.optString("type").equalsIgnoreCase("multibutton")) {
                    actionLabels = item.optJSONArray("action_labels");
                    // check if we have more than one action label. If there is only one action label, render it just like the custom button instead of presenting a popup
                    if (actionLabels != null && actionLabels.length() > 1) {
                        customButtonText = item.optString("label");
                    } else if (actionLabels != null && actionLabels.length() == 1) {
                        customButtonText = actionLabels.optString(0);
                    }
                    // if we have the custom button label text, go ahead and set it in the bottom toolbar
                    if (!"".equals(customButtonText))
                        toolbar.updateCustomButton(customButtonText);
                }
                // A "button" item does not add a row; it only supplies the text that
                // validateAnswer puts on the next button.
                if (item.optString("type").equalsIgnoreCase("button")) {
                    customNextButtonText = item.optString("label");
                }
            }
        }

        return toolbar;
    }

    @Override
    public void invokeNextButton() {
        // If we're using a custom nextbutton label (in place of the regular button)
        if (usingCustomNextButton) action_answer = "button";

        super.invokeNextButton();
    }

    @Override
    public void invokeCustomButton(){
        // With several labels a chooser dialog is shown; with exactly one, the answer "1" is sent
        // at once without a dialog.
        if(actionLabels.length()>1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(multitypeInputReactorModel.getRootActivity());
            List <String> listItems = new ArrayList<String>();
            for (int i = 0; i < actionLabels.length(); i++) {
                // Empty labels are left out of the dialog, so the position passed to onClick
                // counts only the entries that are shown.
                if (!actionLabels.optString(i).equals("")) {
                    listItems.add(actionLabels.optString(i));
                }
            }
            CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
            builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The position is stored 1-based: the first entry gives "1", the third gives
                    // "3".
                    action_answer = String.valueOf(which + 1);
                    anyValueChanged = true;
                    // This calls the model directly rather than this class's invokeNextButton, so
                    // the chosen number is not replaced by "button".
                    multitypeInputReactorModel.invokeNextButton(getAnswer());
                }
            });
            // The cancel text comes from the style strings and falls back to "Cancel".
            builder.setNegativeButton(multitypeInputReactorModel.getStyleString("cmd-close-txt", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertdialog = builder.create();
            alertdialog.show();
        }
        else if(actionLabels.length()==1){
            action_answer="1";
            anyValueChanged = true;
            multitypeInputReactorModel.invokeNextButton(getAnswer());
        }
    }

    /**
     * Only label, numeric and boolean types create rows, and each is followed by a separator;
     * button, multibutton and unknown types are skipped.
     */
    public void createItems(Context context) {
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            if (!item.optString("type", "").equals("")) {
                if (item.optString("type").equalsIgnoreCase("label")) {
                    tableLayout.addView(createLabelView(item, context));
                    tableLayout.addView(getLineSeparator(context));
                } else if (item.optString("type").equalsIgnoreCase("numeric")) {
                    tableLayout.addView(createNumericInputView(item, context));
                    tableLayout.addView(getLineSeparator(context));
                } else if (item.optString("type").equalsIgnoreCase("boolean")) {
                    tableLayout.addView(createBooleanInputView(item, context));
                    tableLayout.addView(getLineSeparator(context));
                }
            }
        }
    }

    private TableRow getLineSeparator(Context context) {
        // A separator is one density-independent pixel tall, converted to pixels for this screen.
        int DP_1 = getDpInPx(context,1);

        TableRow tr = new TableRow(context);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // A span of 2 makes the single view cover both table columns; the content rows below use
        // the same span.
        params.span = 2;
        params.height = DP_1;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        View line = new View(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, DP_1);
        line.setLayoutParams(rlp);
        line.setBackgroundColor(multitypeInputReactorModel.getColorForIdentifier("C6"));
        tr.addView( line, params );

        return tr;
    }

    private TableRow createLabelView(JSONObject item, Context context) {
        // The layout is inflated without a parent; its layout params come from the TableRow when
        // it is added.
        LinearLayout text_item_layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_text_item, null);

        // Text View
        TextView text_view = (TextView) text_item_layout.findViewById(R.id.textItemLabel);
        text_view.setTextColor(multitypeInputReactorModel.getColorForIdentifier("C9"));
        setCustomFontForView(context, text_view);
        // Unlike numeric and boolean items, label text is set as given and not passed through
        // getCompiledText.
        if (item.optString("label") != null)
            text_view.setText(item.optString("label"));

        text_item_layout.setBackgroundColor(multitypeInputReactorModel.getColorForIdentifier("C5"));

        TableRow tr = new TableRow(context);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.span = 2;
        tr.addView( text_item_layout, params );
        tr.setPadding(10, 20, 10, 20);

        if (item.optString("id") != null)
            tr.setTag(item.optString("id"));

        // Label rows also go into tableRows, so the model receives them alongside the input rows.
        tableRows.add(tr);

        return tr;
    }

    private TableRow createNumericInputView(JSONObject item, Context context) {
        LinearLayout numeric_layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_numeric_item, null);
        TableRow tr = new TableRow(context);

        TextView itemText = (TextView) numeric_layout.findViewById(R.id.numericTextLabel);
        itemText.setTextColor(multitypeInputReactorModel.getColorForIdentifier("C9"));
        setCustomFontForView(context, itemText);
        if (item.optString("label") != null)
            itemText.setText(multitypeInputReactorModel.getCompiledText(item.optString("label")));

        EditText edit_text = (EditText) numeric_layout.findViewById(R.id.numericTextInput);

        // Set default value if specified in the json
        final String final_default_value;
        double default_value_double = 0;
        // The default may contain text the model compiles; if the result does not parse as a
        // number, the default is cleared and the field starts empty.
        String default_value =  multitypeInputReactorModel.getCompiledText(item.optString("default", ""));
        try {
            if (!"".equals(default_value)) {
                default_value_double = Double.parseDouble(default_value);
            }
        } catch (NumberFormatException e) {
            default_value = "";
        }

        // The default is reformatted to match the input type: "3" becomes "3.0" for decimal input,
        // and "3.7" becomes "3" for integer input, since the int cast drops the fraction.
        if(item.optString("input_type", "").equalsIgnoreCase("decimal")){
            // DECIMAL INPUT
            String decimal_places = item.optString("decimal_places_allowed", "");
            // A decimal-places filter is installed only when decimal_places_allowed is given and
            // not blank.
            if(decimal_places.trim().equals("")==false){
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new DecimalInputFilter(Integer.parseInt(decimal_places));
                edit_text.setFilters(FilterArray);
            }
            edit_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            if (!default_value.equals(""))
                default_value = String.valueOf(default_value_double);
        }else{
            // INTEGER INPUT
            edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);

            if (!default_value.equals(""))
                default_value = String.valueOf((int)default_value_double);
        }

        final_default_value = default_value;

        // A value from the model's initial answer takes precedence over the default.
        if (multitypeInputReactorModel.getInitialValue(item.optString("id")) != null) {
            edit_text.setText(multitypeInputReactorModel.getInitialValue(item.optString("id")));
        } else {
            edit_text.setText(default_value);
        }

        edit_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText et = (EditText) v;
                // Touching a field that still shows the default clears it so the user types fresh;
                // returning false lets the normal touch handling, such as focus and the cursor, go
                // on.
                if (et.getText().toString().equals(final_default_value))
                    et.setText("");
                return false;
            }
        });
        edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText et = (EditText) v;
                if (hasFocus) {
                    currentlyFocusedInput = (EditText) v;
                }
                // A field left empty on losing focus gets the default back, and that setText also
                // fires afterTextChanged; every other focus change marks the form as changed.
                if (!hasFocus && et.getText().toString().equals("")) {
                    et.setText(final_default_value);
                } else {
                    anyValueChanged = true;
                }
                validateAnswer();
            }
        });
        edit_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validation runs on every edit, so the toolbar tracks validity while the user
                // types.
                validateAnswer();
            }
        });

        int DP_2 = getDpInPx(context,2);
        // The input gets a 2dp border in colour C6 with a white fill.
        setGradientColorsWithStroke(edit_text, DP_2, multitypeInputReactorModel.getColorForIdentifier("C6"), Color.WHITE);
        setCustomFontForView(context, edit_text);

        numeric_layout.setBackgroundColor(multitypeInputReactorModel.getColorForIdentifier("C5"));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.span = 2;
        tr.addView( numeric_layout, params );
        tr.setPadding(10, 10, 10, 10);

        // Unlike label rows, this tag is always set; it is the item id, or "" when none is given.
        tr.setTag(item.optString("id"));

        tableRows.add(tr);

        return tr;

    }

    private TableRow createBooleanInputView(JSONObject item, Context context) {

        LinearLayout boolean_layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.say_ui_multitype_boolean_item, null);
        TableRow tr = new TableRow(context);

        TextView itemText = (TextView) boolean_layout.findViewById(R.id.booleanItemLabel);
        itemText.setTextColor(multitypeInputReactorModel.getColorForIdentifier("C9"));
        setCustomFontForView(context, itemText);
        if (item.optString("label") != null)
            itemText.setText(multitypeInputReactorModel.getCompiledText(item.optString("label")));

        CheckBox checkBox = (CheckBox) boolean_layout.findViewById(R.id.booleanItemAccessoryView);

        Drawable custom_button_drawable = context.getResources().getDrawable(R.drawable.checkbox_selector );
        // The checkbox drawable is tinted C9 when unchecked and C7 when checked, using MULTIPLY.
        custom_button_drawable.setColorFilter(multitypeInputReactorModel.getColorForIdentifier("C9"), PorterDuff.Mode.MULTIPLY);
        custom_button_drawable.mutate();
        checkBox.setButtonDrawable(custom_button_drawable);
        // The width is pinned to the drawable's minimum width so the box does not stretch.
        checkBox.getLayoutParams().width = custom_button_drawable.getMinimumWidth();

        if (multitypeInputReactorModel.getInitialValue(item.optString("id")) != null) {
            // Only the value "1" counts as checked; any other value leaves the box unchecked.
            checkBox.setChecked(multitypeInputReactorModel.getInitialValue(item.optString("id")).equals("1"));
            if (multitypeInputReactorModel.getInitialValue(item.optString("id")).equals("1")) {
                custom_button_drawable.setColorFilter(multitypeInputReactorModel.getColorForIdentifier("C7"), PorterDuff.Mode.MULTIPLY);
                checkBox.setButtonDrawable(custom_button_drawable);
            }
        }

        // The listener is attached after the initial setChecked, so restoring a saved value
        // neither fires validation nor marks a change.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                anyValueChanged = true;
                validateAnswer();

                if (isChecked) {
                    // A new drawable is loaded from the root activity's resources on every toggle
                    // and tinted for the new state.
                    Drawable custom_button_drawable = ReactorController.reactorController.getRootActivity().getResources().getDrawable(R.drawable.checkbox_selector);
                    custom_button_drawable.setColorFilter(multitypeInputReactorModel.getColorForIdentifier("C7"), PorterDuff.Mode.MULTIPLY);

                    custom_button_drawable.mutate();
                    buttonView.setButtonDrawable(custom_button_drawable);
                } else {
                    Drawable custom_button_drawable = ReactorController.reactorController.getRootActivity().getResources().getDrawable(R.drawable.checkbox_selector);
                    custom_button_drawable.setColorFilter(multitypeInputReactorModel.getColorForIdentifier("C9"), PorterDuff.Mode.MULTIPLY);

                    custom_button_drawable.mutate();
                    buttonView.setButtonDrawable(custom_button_drawable);
                }
            }
        });

        boolean_layout.setBackgroundColor(multitypeInputReactorModel.getColorForIdentifier("C5"));

        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.span = 2;
        tr.addView( boolean_layout, params );

        tr.setPadding(10, 10, 10, 10);
        tr.setTag(item.optString("id"));

        tableRows.add(tr);

        return tr;
    }

    /**
     * Returns whether the model accepts the current rows, and updates the toolbar text, state and
     * custom button to match.
     */
    public boolean validateAnswer() {
        boolean valid = false;
        String alert = multitypeInputReactorModel.getToolbarText("NEXT");
        SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;
        // The flag is reset on each call, so it is true only while the form is valid and the
        // custom next text is showing.
        usingCustomNextButton = false;

        if (multitypeInputReactorModel.validateAnswer(tableRows) == false) {
            alert = multitypeInputReactorModel.getValidationErrorString();
            state = SayUIToolbar.ToolbarState.StateInfo;
            toolbar.updateNextButton(alert, state);
            // While the form is invalid, the custom button is given null; it gets customButtonText
            // back once the form is valid.
            toolbar.updateCustomButton(null);
        } else {
            // If custom next button text is available, use it instead of the standard "next". Set a flag that the custom button is being used (when flag is set, the next button answers with "button")
            if (customNextButtonText != null && !"".equals(customNextButtonText)) {
                alert = customNextButtonText;
                usingCustomNextButton = true;
            }
            toolbar.updateCustomButton(customButtonText);
            toolbar.updateNextButton(alert, state);
            valid = true;
        }
        return valid;
    }

    @Override
    public Object getAnswer() {
        // action_answer is null here unless a custom next label or an action choice has set it.
        return multitypeInputReactorModel.getAnswerPacket(tableRows, action_answer);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

        // Clean up the keyboard whenever we leave.
        if (currentlyFocusedInput != null) {
            // clear focus from the input and hide the keyboard
            currentlyFocusedInput.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) multitypeInputReactorModel.getCurrentApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentlyFocusedInput.getWindowToken(), 0);
        }
    }

    @Override
    public void viewDidAppear()
    {
        super.viewDidAppear();
    }
}
