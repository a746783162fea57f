/*
 * Turns one form item's content object into an Android view tree and later reads the user's answer
 * back out of it. createItemView picks a layout from the object's class: text box, string item or
 * button, text input, image, single or multiple choice, or date input. It stores the widget that
 * holds the value in inputView, getItemContainerView wraps the built view with the item's label,
 * and revalidate applies section styles to what was built. The answer methods (getAnswerPacket,
 * setFromAnswerPacket, getHTTPSubmitData) decide how to read or write the value by testing
 * inputView's widget class, so they only give results after the view has been created. The class
 * also listens to seek bars, rating bars and checkable buttons, keeping the shown value label in
 * step and setting valueChanged when the user edits.
 */
package com.dorvovik.ui.controller.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.StateSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.ToggleButton;

import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.StylingManager;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.ReactorEditText;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.controller.TextInputController;
import com.dorvovik.ui.view.FixedSpinner;
import com.dorvovik.ui.view.ReactorTextView;
import com.dorvovik.utility.contacts.ContactAccessor;
import com.dorvovik.utility.contacts.ContactInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/** 
 * Builds and manages the view of a single form item.
 */
public class FormItemController  implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, RatingBar.OnRatingBarChangeListener  {

	/**
	 * Corner radius in pixels, used for all eight radii of the rounded rectangles drawn on the
	 * deprecated button background path.
	 */
	private static final int BKG_RAD = 8;	
	/**
	 * Cached result of getItemContainerView: a LinearLayout holding the item view and its label,
	 * or the item view itself when the form item has no label.
	 */
	private View itemContainerView = null;
	/**
	 * Cached result of createItemView; revalidate chooses which styles to apply by testing this
	 * view's class.
	 */
	private View itemView = null;
	/**
	 * Widget that holds the user's value, set by createItemView for each input type and left null
	 * for text boxes, buttons, images and plain string items. Every answer getter and setter
	 * branches on its class, so changing which widget is stored here changes how answers are read
	 * and written.
	 */
	private View inputView = null;
	/**
	 * Text view showing the current slider value, set only by the two slider layouts;
	 * onProgressChanged and onRatingChanged do nothing while it is null.
	 */
	private ReactorTextView inputLabelView = null;
	private FormItem formItem;
	private ContentObject contentObject;  //overrides formItem.objectId
	private FormViewController formController;
	/**
	 * Reset to false each time createItemView runs; the seek bar, checked-change and image button
	 * click handlers set it to true.
	 */
	private boolean valueChanged;  //set when the user changes the value
	
	/**
	 * Only stores the references; no view exists until getItemView or getItemContainerView is
	 * called.
	 */
	public FormItemController(FormViewController form_controller, FormItem fi) {
		this.formItem = fi;
		formController = form_controller;
	}
	
	public ReactorSection getSection() {
		return formController.getSection();
	}
	
	/**
	 * Has an empty body, so nothing is released here.
	 */
	public void disposeItem() {
	}
	


	/**
	 * Builds the style class string handed to every section style lookup: the item's own style, a
	 * space, then the form's class. Example: item style "big" in a form with class "main" gives
	 * "big main". Objects that are neither displayable nor string items, including a null object,
	 * get only the form's class.
	 */
	public String getItemStyleClass() {
		ContentObject co = getItemObject();
		if (co instanceof DisplayableObject) {
			return ((DisplayableObject)co).getStyle() + " " + formController.getStyleClass();
		} else if (co instanceof StringItem) {
			return ((StringItem)co).itemStyle + " " + formController.getStyleClass();
		} else {
			return formController.getStyleClass();
		}
	}

	/**
	 * Builds the item view on first call and then calls createLabel(16), which wraps it with the
	 * label above it in a vertical layout. When the item has no label createLabel leaves the
	 * container as the bare item view.
	 */
	public View getItemContainerView() {		
		if (itemContainerView != null) {
			return itemContainerView;
		} else {
			itemContainerView = getItemView();
			createLabel(16);
		}			
		return itemContainerView;
	}

	/**
	 * Lazily builds the item view once; later calls return the same instance even if the content
	 * object changed.
	 */
	public View getItemView() {
		if (itemView != null) {
			return itemView;
		} else {
			itemView = createItemView();					
		}			
		return itemView;
	}
	
	/** Create view for this Form Item, exposed as getItemView() 
	 *  this method will also set up click listeners that perform the button target/command.
	 */	
	public View createItemView() {
		// Each branch below sets item_view to the outer view and, for inputs, inputView to the
		// value widget; a branch that builds nothing leaves item_view null and the method returns
		// null.
		View item_view = null;
		ContentObject co = getItemObject();		
		// The whole item is made clickable only when the form item lists at least one command; the
		// choice branches turn this off because their own widgets take the clicks.
		boolean makeClickable = (formItem.commandIds.length > 0);
		valueChanged = false; //only set to true when field has changed

		// A text box becomes a read-only text view whose text and gravity come from setupTextView.
		if (co instanceof TextBox) {
			ReactorTextView tv = new ReactorTextView(getContext());
			setupTextView(tv, co);
			
			item_view = tv;

		} else if (co instanceof StringItem) {

			// String items flagged as buttons become a ReactorButton; all other string items
			// become one text view or a multi-column row.
			if (formItem.isButton()) {

				//button layout

				ReactorButton button = new ReactorButton(getContext());

				// Only the exact string "true" disables the button; any other value, or no
				// property, leaves it enabled.
				String disabled_str = co.getProperty("disabled");
				if (disabled_str != null && disabled_str.equals("true")) {
					button.setEnabled(false);
				}

				setupTextView(button, co); 

				String style_class = getItemStyleClass();
				boolean use_deprecated_button_bkg_clr = true; //rounded corner background

				// These lookups return null when a color is not defined. If btn-clr2 is missing,
				// btn-clr-highlighted is read instead and the newer styling path is chosen, so the
				// rounded deprecated background is used only when btn-clr2 is defined.
				Integer btn_clr = getSection().getStyleColor("btn-clr", style_class);
				Integer btn_clr2 = getSection().getStyleColor("btn-clr2", style_class);
				Integer btn_border_clr = getSection().getStyleColor("btn-border-clr", style_class);

				if ((btn_clr2 == null )) {
					// btn-clr-highlighted is the newer style, btn-clr2 is deprecated
					btn_clr2 = getSection().getStyleColor("btn-clr-highlighted", style_class);
					use_deprecated_button_bkg_clr = false;
				}

				// Text colors cascade: btn-txt-clr defaults to txt-clr (itself defaulting to 0),
				// and the highlighted color defaults to btn-txt-clr, so defining only txt-clr
				// colors both states of the button text.
				int txt_clr = getSection().getStyleColor("txt-clr", style_class, 0);					
				int btn_txt_clr = getSection().getStyleColor("btn-txt-clr", style_class, txt_clr);					
				int btn_txt_clr_highlighted = getSection().getStyleColor("btn-txt-clr-highlighted", style_class, btn_txt_clr);					

				if (use_deprecated_button_bkg_clr) {
					// Both colors must be defined; if btn-clr is missing the button keeps its
					// default background and layout parameters.
					if (btn_clr != null && btn_clr2 != null) {
						StateListDrawable state_colors = new StateListDrawable();

						int state_pressed[] = {android.R.attr.state_pressed};
						int state_focused[] = {android.R.attr.state_focused};
						int state_selected[] = {android.R.attr.state_selected};

						float r = BKG_RAD;
						float[] outer_radius = new float[] {r,r,r,r,r,r,r,r};

						ShapeDrawable bkg = new ShapeDrawable(new RoundRectShape(outer_radius,null,null));
						bkg.getPaint().setColor(btn_clr);

						ShapeDrawable bkg2 = new ShapeDrawable(new RoundRectShape(outer_radius,null,null));
						bkg2.getPaint().setColor(btn_clr2);

						// A StateListDrawable uses the first entry whose states match, so the
						// wildcard entry must be added last; added earlier it would match every
						// state and the highlight color would never show.
						state_colors.addState(state_pressed, bkg2);						
						state_colors.addState(state_focused, bkg2);
						state_colors.addState(state_selected, bkg2);
						state_colors.addState(StateSet.WILD_CARD, bkg);
						button.setBackgroundDrawable(state_colors);

						// Fills the parent in both directions with margins of 2, 2, 2 and 5
						// pixels; buttons on the newer path keep their default layout parameters.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT); 
						lp.setMargins(2, 2, 2, 5);
						button.setLayoutParams(lp);
					}
				}
				else {					
					// The newer path hands every color, including any that are null, to the
					// ReactorButton helpers instead of building a drawable here.
					button.applyButtonTextColors(btn_txt_clr, btn_txt_clr_highlighted);
					button.applyButtonBackgroundAndBorderColors(btn_clr, btn_clr2, null, btn_border_clr);
				}					
				item_view = button;

			} else {

				StringItem item = (StringItem) co;
				// A second text turns the item into a row of two or three columns with dividers,
				// instead of a single text view.
				if (item.itemText2 != null) {
					//two text items on one row, split
					//create LinearLayouts divided in two, textview on left, textview on right
					android.widget.FrameLayout.LayoutParams container_params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					container_params.gravity = Gravity.CENTER_VERTICAL;
					LinearLayout containerLayout = new LinearLayout(getContext());
					containerLayout.setLayoutParams(container_params);
					containerLayout.setOrientation(LinearLayout.VERTICAL);

					android.widget.LinearLayout.LayoutParams text_icon_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

					LinearLayout textIconLayout = new LinearLayout(getContext());
					textIconLayout.setOrientation(LinearLayout.HORIZONTAL);
					textIconLayout.setLayoutParams(text_icon_params);
					textIconLayout.setVisibility(View.VISIBLE);

					// hasAddedFirstRow lives on the form controller and is shared by all item
					// controllers of the form. Only the first such row adds a divider on top; each
					// row adds one at its bottom, so stacked rows are separated by single lines.
					if (!formController.hasAddedFirstRow) {

						View divider = new View(getContext());
						divider.setBackgroundColor(Color.LTGRAY);
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
						p.weight = 0;
						p.height = 1;
						containerLayout.addView(divider, p);

						formController.hasAddedFirstRow = true;

					}

					// All columns share the txt-font style; revalidate later gives the third
					// column txt2-font.
					TextProperties txt_font = getSection().getStyleFont("txt-font", getItemStyleClass());

					ReactorTextView tv1 = new ReactorTextView(getContext());
					tv1.setTextProperties(txt_font);
					setupTextView(tv1, co);
					tv1.setGravity( Gravity.LEFT| Gravity.CENTER_VERTICAL);

					ReactorTextView tv2 = new ReactorTextView(getContext());
					tv2.setTextProperties(txt_font);
					setupTextView2(tv2, co);
					tv2.setGravity( Gravity.RIGHT| Gravity.CENTER_VERTICAL);

					// The third column gets id 3, which revalidate uses to pick it out and apply
					// the second font.
					if (item.itemText3 != null) {

						ReactorTextView tv3 = new ReactorTextView(getContext());
						tv3.setTextProperties(txt_font);
						setupTextView3(tv3, co);
						tv3.setGravity( Gravity.CENTER| Gravity.CENTER_VERTICAL);

						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
						p.weight = 4;
						p.gravity = Gravity.FILL|Gravity.FILL_VERTICAL;
						tv3.setId(3);
						textIconLayout.addView(tv3, 0, p);

					}

					// Insertion order sets the column order: tv3 is put at index 0, tv2 appended,
					// then tv1 put at index 0, giving tv1, tv3, tv2 with weights 3, 4 and 5.
					// Without a third text the row is tv1 then tv2, weighted 3 and 5.
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					p.weight = 5;
					textIconLayout.addView(tv2, p);

					LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					p1.weight = 3;
					p1.gravity = Gravity.FILL|Gravity.FILL_VERTICAL;
					textIconLayout.addView(tv1, 0, p1);

					containerLayout.addView(textIconLayout);						

					View divider = new View(getContext());
					divider.setBackgroundColor(Color.LTGRAY);
					LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					p2.weight = 0;
					p2.height = 1;
					containerLayout.addView(divider, p2);

					item_view = containerLayout;
				}
				else if (!item.hasProperty("compass_timer")) {
					//compass timer items get no view

					ReactorTextView tv = new ReactorTextView(getContext());
					// LinkMovementMethod makes links inside the text respond to taps.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					TextProperties txt_font = getSection().getStyleFont("txt-font", getItemStyleClass());
					tv.setTextProperties(txt_font); 
					setupTextView(tv, co);
					item_view = tv;
				}				
			}
		} else if (co instanceof TextInput) {
			TextInput ti = (TextInput) co;

			String input_type = ti.getProperty("input-type");

			// A missing input-type is treated as the empty string so the equals checks below need
			// no null test; it leads to the plain edit text.
			if (input_type == null) {
				input_type = "";
			}

			// The slider is built only when the input accepts numbers only; an input-type of
			// slider on another input still gets an edit text.
			if (input_type.equals("slider") && ti.acceptNumbersOnly()) {

				RelativeLayout rl = new RelativeLayout(getContext());

				Integer slider_container_bkg_color = getSection().getStyleColor("slider-container-bkg-color", getItemStyleClass());
				Integer slider_container_border_color = getSection().getStyleColor("slider-container-border-clr", getItemStyleClass());

				// A border is drawn only when both container colors are defined; with only the
				// background color it is filled plainly, and with neither the container is left
				// unstyled.
				if (slider_container_bkg_color != null && slider_container_border_color != null) {
					StylingManager.createBorder(rl, slider_container_border_color, 1, 0, slider_container_bkg_color);
				}
				else if (slider_container_bkg_color != null) {
					rl.setBackgroundColor(slider_container_bkg_color);
				}	

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(5,0,5,0);

				ProgressBar progress_bar = new SeekBar(getContext());
				((SeekBar)progress_bar).setOnSeekBarChangeListener(this);
				((SeekBar)progress_bar).setPadding(StyleClass.getScaledPixelValue(8), 0, StyleClass.getScaledPixelValue(8), 0);
				inputView = progress_bar;
				// The id is needed because the value and side labels below are placed with
				// RelativeLayout.BELOW rules that refer to it.
				progress_bar.setId(getNextUniqueViewId());
				// The bar runs from 0 to inputMaxSize minus inputMin, and values are stored
				// shifted by inputMin. Example: inputMin 10 and inputMaxSize 50 give max 40;
				// initial text "25" gives progress 15, and getNumericAnswer reads 15 + 10 = 25.
				// Non-empty initial text must parse as an int, or parseInt throws here.
				progress_bar.setMax(ti.inputMaxSize - ti.inputMin);				
				if (ti.initialText.length() > 0) {
					int progress = Integer.parseInt(ti.initialText) - ti.inputMin;
					HashMap<String, Object> hook_data = new HashMap<String, Object>();
					hook_data.put("formItemController", this);
					hook_data.put("textInput", ti);
					hook_data.put("initialValue", progress);
					// Hook handlers may replace "initialValue" in the map, and the bar takes
					// whatever Integer is left there. With empty initial text the hook is not
					// called and progress stays 0, which reads back as inputMin.
					formController.getSection().getReactorController().getHookManager().throwHook("getInitialValueForSlider", hook_data);
					progress_bar.setProgress(((Integer)hook_data.get("initialValue")).intValue());
				}

				// A color of 0 counts as unset. The progress layer is tinted with a SRC_ATOP color
				// filter, and the background layer is tinted only when the progress color is set
				// as well.
				int slider_color = getSection().getStyleColor("slider-color", getItemStyleClass(), 0);		
				int slider_bkg_color = getSection().getStyleColor("slider-bkg-color", getItemStyleClass(), 0);		

				if (slider_color != 0) {
					// The progress drawable is cast to LayerDrawable so its progress and
					// background layers can be found by their platform ids and tinted separately.
					LayerDrawable layerDrawable = (LayerDrawable)((SeekBar)progress_bar).getProgressDrawable();
					Drawable d = layerDrawable.findDrawableByLayerId(android.R.id.progress);
					d.setColorFilter(slider_color, Mode.SRC_ATOP);
					layerDrawable.setDrawableByLayerId(android.R.id.progress, d);
					if (slider_bkg_color != 0) {
						Drawable d_bkg = layerDrawable.findDrawableByLayerId(android.R.id.background);
						d_bkg.setColorFilter(slider_bkg_color, Mode.SRC_ATOP);
						layerDrawable.setDrawableByLayerId(android.R.id.background, d_bkg);
					}
					((SeekBar)progress_bar).setProgressDrawable(layerDrawable);
				}

				rl.addView(progress_bar, lp);					

				//value label below the slider, updated as the slider moves
				ReactorTextView tv = new ReactorTextView(getContext());
				inputLabelView = tv;
				// getNumericAnswer can already read the bar here because inputView was set to it
				// above.
				inputLabelView.setText("" + getNumericAnswer());

				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.BELOW, progress_bar.getId());

				tv.setGravity(Gravity.CENTER);
				rl.addView(tv, lp1);

				//labels on left and right of seekbar
				String slider_label_left = ti.getProperty("slider-label-left");
				String slider_label_right = ti.getProperty("slider-label-right");

				// Both side labels share one set of layout params below the bar; the left and
				// right gravity inside their full-width views keeps them apart. Their text color
				// is fixed to black.
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp2.addRule(RelativeLayout.BELOW, progress_bar.getId());

				if (slider_label_left != null) {
					ReactorTextView left = new ReactorTextView(getContext());
					left.setGravity(Gravity.LEFT);
					left.setText(slider_label_left);
					left.setTextColor(Color.BLACK);
					rl.addView(left, lp2);
				}

				if (slider_label_right != null) {
					ReactorTextView right = new ReactorTextView(getContext());
					right.setGravity(Gravity.RIGHT);
					right.setText(slider_label_right);
					right.setTextColor(Color.BLACK);
					rl.addView(right, lp2);
				}

				item_view = rl;				
			} else {

				// Every text input that is not a numeric slider gets this edit text, wrapped below
				// for phone numbers and dollar amounts.
				ReactorEditText et = new ReactorEditText(getContext());
				
				// The style integer defaults to -1 when undefined. Undefined or 1 gives the field
				// a focused border color; any other value clears both border colors.
				if(getSection().getStyleInteger("textinput-show-focused-border", getItemStyleClass(),-1)!=-1) {
					if(getSection().getStyleInteger("textinput-show-focused-border", getItemStyleClass(),-1)==1) {
						et.setBorderColors( null, getSection().getStyleColor("textinput-border-clr-focused", getItemStyleClass()));
					} else {
						et.setBorderColors( null, null);
					}
						
				} else {
					et.setBorderColors( null, getSection().getStyleColor("textinput-border-clr-focused", getItemStyleClass()));
				}					
				// setConstraints runs after the single-line and sentence-capitalization defaults,
				// so any of those it sets replaces them.
				et.setLines(1);
				et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
				TextInputController.setConstraints(et, ti);
				// The initial text goes through the form controller's getCompiledText before it is
				// shown, as do labels and titles elsewhere in this class.
				et.setText(formController.getCompiledText(ti.initialText));
				et.setHint(ti.getProperty("placeholder"));

				// Returning false lets the edit text still handle the key normally; the form
				// controller is only notified.
				et.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						formController.onTextInputKeyPressed(keyCode, event);
						return false;
					}
				});
				et.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView arg0, int arg1,
							KeyEvent arg2) {
						// The Done action hides the soft keyboard and consumes the event by
						// returning true; other actions return false so the default handling runs.
						if (arg1 == EditorInfo.IME_ACTION_DONE) {
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);											
							return true;
						}
						return false;
					}							
				});

				// Phone inputs put the edit text (weight 1) and a "+" contacts button (weight 0)
				// side by side, so the button keeps its natural width and the field takes the
				// rest.
				if (ti.isPhoneNumber()) {

					LinearLayout ll = new LinearLayout(getContext());
					ll.setOrientation(LinearLayout.HORIZONTAL);

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
					lp.weight=1f;
					lp.gravity = Gravity.FILL | Gravity.FILL_HORIZONTAL;					
					ll.addView(et, lp);

					ReactorButton contact_btn = new ReactorButton(getContext());		
					contact_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							//open contact picker dialog
							Console.println("Open Contacts");

							// The pick-contact intent is started through the root activity
							// together with a result listener. On RESULT_OK the chosen contact is
							// loaded and its phone number replaces the field's text; any other
							// result leaves the field unchanged.
							final ContactAccessor mContactAccessor = ContactAccessor.getInstance();
							Intent intent = mContactAccessor.getPickContactIntent();
							ReactorController.reactorController.rootActivity.startActivityWithListener(intent, new ActivityResultListener() {
								@Override
								public void onActivityResult(int req_code, int res_code, Intent intent) {
									if (res_code == Activity.RESULT_OK) {
										Uri contact_data = intent.getData();
										ContactInfo contact = mContactAccessor.loadContact(getContext().getContentResolver(), contact_data);
										String number = contact.getPhoneNumber();
										et.setText(number);					
									}
								}
								@Override
								public void handlePostDeserialize(
										Re4ctorViewController rvc) {
								}

								// nothing of this listener is serialized
								private void writeObject(ObjectOutputStream out) throws IOException {
								}

								private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
								}
							});
						}					
					});
					contact_btn.setText("+");

					android.widget.LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
					lp1.weight = 0f;
					lp1.gravity = Gravity.FILL | Gravity.FILL_VERTICAL;					

					ll.addView(contact_btn, lp1);

					item_view = ll;
					
				} 
				else if (input_type.equals("dollars")) {
					// Dollar inputs show a "$" text view, styled with txt-font and txt-clr
					// (default black), at its natural width to the left of the edit text, which
					// takes the remaining space.
					String style_class = this.getItemStyleClass();
					TextProperties tp = getSection().getStyleFont("txt-font", style_class);
					tp.setTextColor(getSection().getStyleColor("txt-clr", style_class, Color.BLACK));
					
					LinearLayout ll = new LinearLayout(getContext());
					ll.setOrientation(LinearLayout.HORIZONTAL);
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
					lp.weight = 0f;
					lp.gravity = Gravity.FILL | Gravity.FILL_VERTICAL;
					
					TextView tv = new TextView(getContext());
					tv.setText("$");
					tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					tv.setHorizontallyScrolling(false);
					tp.setOnTextView(tv);
					ll.addView(tv, lp);
					
					android.widget.LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
					lp1.weight = 1f;
					lp1.gravity = Gravity.FILL | Gravity.FILL_VERTICAL;					
					ll.addView(et,lp1);
					
					item_view = ll;
				} 
				else {
					item_view = et;
				}

				// inputView is the edit text for the phone, dollar and plain variants alike, even
				// when item_view is the wrapping LinearLayout, so the text answer methods always
				// find it. revalidate tests itemView, so only the unwrapped edit text gets the
				// form insets there.
				inputView = et;
			}
		}
		else if (co instanceof ImageItem) {
			// A missing bitmap leaves the image view empty; revalidate sets the bitmap again from
			// the section.
			ReactorSection section = getSection();			
			co = (ImageItem) co;
			Bitmap bm = section.getBitmapImage(((ImageItem)co).itemImage);
			ImageView ii = new ImageView(getContext());
			ii.setAdjustViewBounds(true);
			if (bm != null) {
				ii.setImageBitmap(bm);
			}	
			item_view = ii;			
		}
		else if (co instanceof ChoiceInput) {
			ChoiceInput ci = (ChoiceInput) co;
			makeClickable = false; //each item has its own click handler.

			// The object's choice-type property wins; otherwise the form-input-style style is
			// used, defaulting to "", which falls through to the radio group at the end.
			String cistyle2  = getSection().getStyleString("form-input-style", getItemStyleClass(), "");
			String choice_type = co.getProperty("choice-type");

			if (choice_type == null)
				choice_type = cistyle2;

			if (choice_type.equals("check")) {

				LinearLayout rl = new LinearLayout(getContext());
				rl.setOrientation(LinearLayout.HORIZONTAL);

				CheckBox checkbox = new CheckBox(getContext());

				String checked_img =getSection().getStyleValue("checked-img", getItemStyleClass());
				String unchecked_img =getSection().getStyleValue("unchecked-img", getItemStyleClass());
			
				// The image check box replaces the plain one only when both checked and unchecked
				// image names are styled.
				if (checked_img != null && unchecked_img != null) {
					
					checkbox = new CustomImageCheckBox(getContext(), getSection().getDrawable(checked_img),
																	 getSection().getDrawable(unchecked_img));
					
				}

				checkbox.setBackgroundColor(getSection().getStyleColor("bkg-clr", getItemStyleClass(), 0));
				checkbox.setTextColor(getSection().getStyleColor("txt-clr",getItemStyleClass(), Color.BLACK));

				Console.println("initial selection: " + ci.getInitiallySelectedIndex());
				// Checked means the first choice: the box starts checked only when the initial
				// selection is index 0, and getAnswerPacket maps checked to item 0 and unchecked
				// to item 1.
				if (ci.getInitiallySelectedIndex() == 0) {
					checkbox.setChecked(true);
				}
				else {
					checkbox.setChecked(false);
				}

				// Links in the compiled title respond to taps because of the LinkMovementMethod.
				checkbox.setText(formController.getCompiledText(ci.getTitle()));
				checkbox.setMovementMethod(LinkMovementMethod.getInstance());				

				rl.addView(checkbox);

				item_view = rl;
				inputView = checkbox;
			}
			else if (choice_type.equals("slider") || choice_type.equals("rating")) {

				RelativeLayout rl = new RelativeLayout(getContext());

				ProgressBar progress_bar = null;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				// Rating bars are editable unless the editable property is false; only
				// non-editable bars read rating-bar-style, where "small" picks the small platform
				// style and anything else the indicator style.
				if (choice_type.equals("rating")) {
					String rating_bar_style;
					boolean is_indicator = !ci.getBooleanProperty("editable", true);
					if (is_indicator) {
						rating_bar_style = getSection().getStyleString("rating-bar-style", getItemStyleClass(), "");
						Console.println("rating_bar_style: " + rating_bar_style);
					}
					else {
						rating_bar_style = "";
					}
					RatingBar rating_bar;
					if (is_indicator) {
						if (rating_bar_style.equals("small")) {
							Console.println("SMALL RATING!!!");
							rating_bar = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall);
						}
						else {
							rating_bar = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleIndicator);
						}
					}
					else {
						rating_bar = new RatingBar(getContext());
					}
					rating_bar.setOnRatingBarChangeListener(this);
					// Stars and max are both the number of choices minus one, with step 1, so each
					// star is one choice step. Example: 6 choices give 5 stars and progress values
					// 0 to 5.
					rating_bar.setNumStars(ci.choiceItems.length-1);
					rating_bar.setMax(ci.choiceItems.length-1);					
					rating_bar.setStepSize(1);
					progress_bar = rating_bar;
					rating_bar.setIsIndicator(is_indicator);
					rating_bar.setOnRatingBarChangeListener(this);
					lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);					
				}
				else {
					// Choice seek bars get 20 scaled pixels of side padding, and the same tinting
					// and container styling as the numeric slider above.
					progress_bar = new SeekBar(getContext());
					progress_bar.setPadding(StyleClass.getScaledPixelValue(20), 0, StyleClass.getScaledPixelValue(20), 0);							
					int slider_color = getSection().getStyleColor("slider-color", getItemStyleClass(), 0);		
					int slider_bkg_color = getSection().getStyleColor("slider-bkg-color", getItemStyleClass(), 0);		

					if (slider_color != 0) {
						LayerDrawable layerDrawable = (LayerDrawable)((SeekBar)progress_bar).getProgressDrawable();
						Drawable d = layerDrawable.findDrawableByLayerId(android.R.id.progress);
						d.setColorFilter(slider_color, Mode.SRC_ATOP);
						layerDrawable.setDrawableByLayerId(android.R.id.progress, d);
						if (slider_bkg_color != 0) {
							Drawable d_bkg = layerDrawable.findDrawableByLayerId(android.R.id.background);
							d_bkg.setColorFilter(slider_bkg_color, Mode.SRC_ATOP);
							layerDrawable.setDrawableByLayerId(android.R.id.background, d_bkg);
						}
						((SeekBar)progress_bar).setProgressDrawable(layerDrawable);
					}

					Integer slider_container_bkg_color = getSection().getStyleColor("slider-container-bkg-color", getItemStyleClass());
					Integer slider_container_border_color = getSection().getStyleColor("slider-container-border-clr", getItemStyleClass());

					if (slider_container_bkg_color != null && slider_container_border_color != null) {
						StylingManager.createBorder(rl, slider_container_border_color, 1, 0, slider_container_bkg_color);
					}
					else if (slider_container_bkg_color != null) {
						rl.setBackgroundColor(slider_container_bkg_color);
					}	
				}

				// The id lets the value label and side labels be positioned relative to the bar.
				progress_bar.setId(getNextUniqueViewId());

				// The initial index is scaled onto the bar's range by max × index / (choices − 1).
				// Example: a seek bar's default max of 100 with 5 choices and index 2 gives 50; a
				// rating bar with 6 choices (max 5) and index 3 gives 3. Index -1, or fewer than
				// two choices, puts the bar in the middle.
				if (ci.choiceItems.length > 1) {
					if (ci.getInitiallySelectedIndex() == -1) {
						//use middle value
						progress_bar.setProgress(progress_bar.getMax() / 2);
					}
					else {					
						progress_bar.setProgress((progress_bar.getMax()*ci.getInitiallySelectedIndex()) /(ci.choiceItems.length-1));
					}
				}

				else {
					progress_bar.setProgress(progress_bar.getMax() / 2);
				}

				// A rating-value property overrides the position: max becomes 1000 and progress is
				// the rating times 1000, so "0.75" gives 750. The property must parse as a float.
				String rating_value = ci.getProperty("rating-value");
				if (rating_value != null && rating_value.length() > 0) {
					float rating = Float.parseFloat(rating_value);
					progress_bar.setMax(1000);
					progress_bar.setProgress((int)(rating*1000));
				}

				inputView = progress_bar;
				// Only seek bars get this listener here; rating bars were given the rating
				// listener above.
				if (inputView instanceof SeekBar) {
					((SeekBar)inputView).setOnSeekBarChangeListener(this);
				}

				// Rating bars are centered alone, without a value label or side labels.
				if (choice_type.equals("rating")) {
					//progressBar = RatingBar
					rl.addView(progress_bar, lp);
				}
				else {

					// Measures itself normally, then again with each label text set, and keeps the
					// largest width and height before restoring its real text, so the value label
					// keeps one size as the slider moves between labels.
					class SliderLabelView extends ReactorTextView {
						private String [] labelTexts;
						SliderLabelView(Context context) {
							super(context);
						}
						void setLabelTexts(String [] label_texts) {
							labelTexts = label_texts;
						}
						@Override
						protected void onMeasure(int width_spec, int height_spec) {
							super.onMeasure(width_spec, height_spec);
							if (labelTexts != null) {
								int w = getMeasuredWidth();
								int h = getMeasuredHeight();
								CharSequence label_text = getText();
								for (String text : labelTexts) {
									setText(text);
									super.onMeasure(width_spec, height_spec);
									if (getMeasuredWidth() > w)
										w = getMeasuredWidth();
									if (getMeasuredHeight() > h)
										h = getMeasuredHeight();
								}
								setText(label_text);
								setMeasuredDimension(w,h);
							}
						}
						
					}										

					SliderLabelView tv = new SliderLabelView(getContext());

					inputLabelView = tv;
					// The id is needed when the label sits above the bar, since the bar is then
					// placed BELOW it.
					tv.setId(getNextUniqueViewId());

					String slider_label_left = ci.getProperty("slider-label-left");
					String slider_label_right = ci.getProperty("slider-label-right");

					// When the side label properties are absent they default to the first and last
					// choice labels; with no choices they stay as read.
					if (ci.choiceItems.length > 0) {
						if (slider_label_left == null)
							slider_label_left = ci.choiceItems[0].itemLabel;
						if (slider_label_right == null)
							slider_label_right = ci.choiceItems[ci.choiceItems.length-1].itemLabel;
					}

					TextProperties txt_font = getSection().getStyleFont("txt-font", getItemStyleClass());
					tv.setTextProperties(txt_font);
					// slider-value-label-pos "above" places the value label over the bar and sizes
					// it for every choice label; "hide" keeps the label view but leaves its text
					// empty; any other value, or none, places it below the bar.
					String labelprop = co.getProperty("slider-value-label-pos");
					boolean labelabove = "above".equalsIgnoreCase(labelprop);
					boolean showlabel = !"hide".equalsIgnoreCase(labelprop);				

					tv.setText("");
					if (labelabove) {
						RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						
						// measure all choice labels so the label above the slider keeps a constant size
						String [] label_texts = new String[ci.choiceItems.length];
						for (int i = 0; i < label_texts.length; ++i) {
							label_texts[i] = ci.choiceItems[i].getLabel();
						}
						tv.setLabelTexts(label_texts);						
						vlp.addRule(RelativeLayout.ALIGN_TOP);	
						rl.addView(tv, vlp);
						RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						slp.addRule(RelativeLayout.BELOW, tv.getId());
						rl.addView(progress_bar, slp);
					}
					else {
						rl.addView(progress_bar, lp);
						RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						vlp.addRule(RelativeLayout.BELOW, progress_bar.getId());
						rl.addView(tv, vlp);
					}

					if (showlabel) {						
						// The label shows the choice the bar's current position maps to, read back
						// through getSelectedChoiceLabel.
						tv.setText(getSelectedChoiceLabel());
					}

					tv.setGravity(Gravity.CENTER);					

					//item labels to left and right...
					lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.BELOW, progress_bar.getId());									

					// The side labels sit in a row whose weight sum is 1, each taking a half
					// through the shared 0.5 weight params.
					if (slider_label_left != null || slider_label_right != null) {
												
						LinearLayout ll = new LinearLayout(getContext());												
						ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.setWeightSum(1.0f);
						
						android.widget.LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
						
						if (slider_label_left != null) {
							ReactorTextView left = new ReactorTextView(getContext());
							left.setGravity(Gravity.LEFT);							
							left.setText(slider_label_left);							
							left.setTextProperties(txt_font);				
							ll.addView(left, llp);
						}

						if (slider_label_right != null) {
							
							//hack, add dummy view to evenly space left and right views
							if (slider_label_left == null) {
								View fake_left = new View(getContext());
								ll.addView(fake_left, llp);
							}
							
							ReactorTextView right = new ReactorTextView(getContext());
							right.setGravity(Gravity.RIGHT);
							right.setText(slider_label_right);
							right.setTextProperties(txt_font);		
							ll.addView(right, llp);
						}
						rl.addView(ll, lp);
					}
				}
				item_view = rl;				
			}
			else if (choice_type.equals("buttons")) {

				// Each choice becomes one button in a horizontal row, optionally wrapped in a
				// scroll view below.
				LinearLayout rl = new LinearLayout(getContext());
				rl.setOrientation(LinearLayout.HORIZONTAL);

				String scrolling_buttons = co.getProperty("scrolling-buttons");

				boolean use_images = false;

				// Whether images are used is decided by the first item alone: if it has a
				// non-empty image name every button is an image button, otherwise all are toggle
				// buttons.
				for (int i = 0; i < ci.choiceItems.length; ++i) {

					if (i == 0 &&  ci.choiceItems[i].itemImage != null && !"".equals(ci.choiceItems[i].itemImage))
						use_images = true;

					if (use_images) {
						final ChoiceItemButton btn = new ChoiceItemButton(getContext());

						BitmapDrawable image = (BitmapDrawable) getSection().getDrawable(ci.choiceItems[i].itemImage);
						// The checked image name comes from the property "item_icon_id_" followed
						// by the choice's object id. Drawables that are not available yet are
						// filled in later by resourceLoaded.
						BitmapDrawable image_sel = (BitmapDrawable) getSection().getDrawable(ci.getProperty("item_icon_id_" + ci.choiceItems[i].objectId));

						btn.setId(getNextUniqueViewId());
						btn.setGravity(Gravity.CENTER);

						if (image != null)
							btn.setUncheckedBitmap(image);	
						if (image_sel != null)
							btn.setCheckedBitmap(image_sel);

						// The first image button starts checked; toggle buttons start unchecked.
						if (i == 0)
							btn.setChecked(true);	

						btn.setOnClickListener(new OnClickListener() {													
							@Override
							public void onClick(View arg0) {
								if (arg0.isSelected()) {
									Console.println("setting checked false");
									btn.setChecked(false);
								}
								else {
									Console.println("setting checked true");
									btn.setChecked(true);
								}
								// Any tap on an image button counts as a change of value.
								valueChanged = true;
							}
						});

						// The checked-change listener lets onCheckedChanged uncheck the other
						// buttons, so only one choice stays selected.
						btn.setOnCheckedChangeListener(this);							

						android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
						lp.weight = 1f;

						// Margins of 5 pixels are added only when the buttons scroll.
						if (scrolling_buttons != null && scrolling_buttons.equals("true")) {							
							lp.setMargins(5, 5, 5, 5);							
						}

						rl.addView(btn, lp);

					} else {

						final ToggleButton btn = new ToggleButton(getContext());

						btn.setOnCheckedChangeListener(this);
						btn.setId(getNextUniqueViewId());
						// The label is used as normal, on and off text, so the toggle keeps
						// showing the choice label in both states.
						btn.setText(ci.choiceItems[i].itemLabel);
						btn.setTextOn(ci.choiceItems[i].itemLabel);
						btn.setTextOff(ci.choiceItems[i].itemLabel);

						btn.setGravity(Gravity.CENTER);

						android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
						lp.weight = 1f;
						rl.addView(btn, lp);										

					}

				}

				// With scrolling the row is wrapped in a HorizontalScrollView and inputView
				// becomes the scroll view; the answer and checked-change code therefore also looks
				// one level deeper to reach the buttons.
				if (scrolling_buttons != null && scrolling_buttons.equals("true")) {					
					HorizontalScrollView hsw = new HorizontalScrollView(getContext());
					RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					rl.setGravity(Gravity.CENTER_HORIZONTAL);
					hsw.addView(rl,hlp);
					item_view = hsw;
					inputView = hsw;
				}
				else {
					item_view = rl;
					inputView = rl;
				}
			}
			else if (choice_type.equals("dropdown")) {

				// When a no-selection text is styled a FixedSpinner with that prompt is used;
				// otherwise a plain Spinner. Both are built on the root activity rather than the
				// form's context.
				String prompt_txt = getSection().getStyleString("choice-no-selection-txt", getItemStyleClass(), null);
				Spinner spinner;
				if (prompt_txt != null) {
					spinner = new FixedSpinner(ReactorController.reactorController.rootActivity);
					spinner.setPrompt(prompt_txt);
				}
				else {
					spinner = new Spinner(ReactorController.reactorController.rootActivity);			
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ReactorController.reactorController.rootActivity, 
						android.R.layout.simple_spinner_item);


				// Adapter positions follow choiceItems order, so the selected position is the
				// choice index used by the answer methods.
				for (int i = 0; i < ci.choiceItems.length; ++i) {					
					adapter.add(ci.choiceItems[i].itemLabel);
				}

				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

				int initial_index = ci.getInitiallySelectedIndex();

				// Passing false selects the initial index without animation.
				spinner.setSelection(initial_index, false);
				item_view = spinner;		
				inputView = spinner;
			}
			else  {
				
				// Choice types not handled above, including the default "", become a vertical
				// radio group.
				RadioGroup rg = new RadioGroup(getContext());

				rg.setOrientation(RadioGroup.VERTICAL);

				int initial_index = ci.getInitiallySelectedIndex();

				RadioButton selected_button = null;

				MenuItem[] items = ci.getItems();				
				for (int i=0; i< items.length; ++i) {

					MenuItem item = items[i];

					RadioButton radio = new RadioButton(getContext());

					// The button at the initial index is remembered; with index -1 or one out of
					// range no button is checked.
					if (initial_index == i) {
						selected_button = radio;
					}

					radio.setText(item.itemLabel);

					android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					
					rg.addView(radio,lp);
					
				}

				if (selected_button != null) {
					// The radio buttons were given no ids here; RadioGroup assigns one to each
					// child without an id when it is added, which makes check by id work.
					rg.check(selected_button.getId());
					
				}
				
				item_view = rg;
				
				inputView = rg;
			}

		}
		else if (co instanceof MultiChoiceInput) {
			MultiChoiceInput mci = (MultiChoiceInput) co;
			makeClickable = false; //each item has its own click handler.

			String cistyle2  = getSection().getStyleString("form-input-style", getItemStyleClass(), "");
			String choice_type = co.getProperty("choice-type");

			if (choice_type == null)
				choice_type = cistyle2;

			// A multiple-choice check type becomes one check box with the title; its state is
			// recorded into the choice items by onCheckedChanged.
			if (choice_type.equals("check")) {

				LinearLayout rl = new LinearLayout(getContext());
				rl.setOrientation(LinearLayout.HORIZONTAL);

				CheckBox checkbox = new CheckBox(getContext());
				checkbox.setText(mci.getTitle());
				checkbox.setOnCheckedChangeListener(this);
				rl.addView(checkbox);

				item_view = rl;
				inputView = checkbox;

			} else if (choice_type.equals("buttons")) {

				LinearLayout rl = new LinearLayout(getContext());
				rl.setOrientation(LinearLayout.HORIZONTAL);

				String scrolling_buttons = co.getProperty("scrolling-buttons");

				boolean use_images = false;

				// Built like the single-choice button row, but no button starts checked. The image
				// buttons' click listener only logs; the checked state changes because a
				// CompoundButton toggles itself when clicked.
				for (int i = 0; i < mci.choiceItems.length; ++i) {

					if (i == 0 &&  mci.choiceItems[i].itemImage != null && !"".equals(mci.choiceItems[i].itemImage))
						use_images = true;

					if (use_images) {
						final ChoiceItemButton btn = new ChoiceItemButton(getContext());

						BitmapDrawable image = (BitmapDrawable) getSection().getDrawable(mci.choiceItems[i].itemImage);
						BitmapDrawable image_sel = (BitmapDrawable) getSection().getDrawable(mci.getProperty("item_icon_id_" + mci.choiceItems[i].objectId));

						btn.setOnCheckedChangeListener(this);
						btn.setId(getNextUniqueViewId());
						btn.setGravity(Gravity.CENTER);

						if (image != null)
							btn.setUncheckedBitmap(image);	
						if (image_sel != null)
							btn.setCheckedBitmap(image_sel);

						btn.setOnClickListener(new OnClickListener() {													
							@Override
							public void onClick(View arg0) {
								if (btn.isChecked()) {
									Console.println("setting checked false");									
								}
								else {
									Console.println("setting checked true");									
								}
							}
						});

						android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
						lp.weight = 1f;

						if (scrolling_buttons != null && scrolling_buttons.equals("true")) {							
							lp.setMargins(5, 5, 5, 5);							
						}

						rl.addView(btn, lp);

					} else {

						final ToggleButton btn = new ToggleButton(getContext());

						btn.setOnCheckedChangeListener(this);
						btn.setId(getNextUniqueViewId());
						btn.setText(mci.choiceItems[i].itemLabel);
						btn.setTextOn(mci.choiceItems[i].itemLabel);
						btn.setTextOff(mci.choiceItems[i].itemLabel);

						btn.setGravity(Gravity.CENTER);

						android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
						lp.weight = 1f;
						rl.addView(btn, lp);										

					}

				}

				if (scrolling_buttons != null && scrolling_buttons.equals("true")) {					
					HorizontalScrollView hsw = new HorizontalScrollView(getContext());
					RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					rl.setGravity(Gravity.CENTER_HORIZONTAL);
					hsw.addView(rl,hlp);
					item_view = hsw;
					inputView = hsw;
				}
				else {
					item_view = rl;
					inputView = rl;
				}

			}
		}
		else if (co instanceof DateInput) {
			// Mode 1 builds a date picker, mode 2 a time picker and mode 3 both stacked
			// vertically; any other mode only logs and leaves item_view and inputView null.
			DateInput di = (DateInput) co;

			if (di.getMode() == 1) {
				DatePicker dp = new DatePicker(getContext());
				item_view = dp;
				inputView = dp;
			}
			else if (di.getMode() == 2) {

				TimePicker tp = createTimePicker();
				item_view = tp;
				inputView = tp;
			}
			else if (di.getMode() == 3) {

				DatePicker dp = new DatePicker(getContext());
				TimePicker tp =  createTimePicker();

				LinearLayout ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				// The date picker is added first and the time picker second; setDateInputValues
				// and getDateAnswer read children 0 and 1 in that order.
				ll.addView(dp); ll.addView(tp);
				item_view = ll;
				inputView = ll;
			}
			else {
				Console.w("DateInput mode " + di.getMode() + " not implemented");
			}			

			// Hook handlers may replace "initialDate" in the map; a null date left there makes
			// setDateInputValues use the current date and time.
			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			hook_data.put("formItemController", this);
			hook_data.put("dateInput", di);
			hook_data.put("initialDate", di.getInitialDate());
			formController.getSection().getReactorController().getHookManager().throwHook("getInitialValueForDateInput", hook_data);
			setDateInputValues(di, (Date)hook_data.get("initialDate"));
			
		} else {
			// A null content object is skipped without a log, and the method returns a null view.
			if (co != null) {
				Console.w("Unknown form item type " + co.getClass().getName() + 
						" for object " + formItem.objectId);
			}
		}

		// The click handler runs the form item's first command target only. The shared
		// uiController's button-clicked flag blocks a second click while one is being handled,
		// canClickButtonInUI can refuse the click, and the finally block clears the flag even if
		// invokeTarget throws.
		if (makeClickable && item_view != null) {
			item_view.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					if (!getSection().getReactorController().uiController.getButtonClicked()) {				
						try {
							getSection().getReactorController().uiController.setButtonClicked(true);
							if (getSection().getReactorController().uiController.canClickButtonInUI(formController))
								formController.invokeTarget(formItem.commandTargets[0]);
						} finally {						
							getSection().getReactorController().uiController.setButtonClicked(false);
						}
					}
				}
			});
		}

		return item_view;
	}

	/**
	 * Builds a time picker whose listener snaps the picked minute to the minute-interval style of
	 * the item.
	 */
	public TimePicker createTimePicker() {
		TimePicker tp = new TimePicker(getContext());
		tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {														
			@Override
			public void onTimeChanged(TimePicker tp_view, int hour, int minute) {
				
				// A do-nothing listener installed while the picker is adjusted below.
				OnTimeChangedListener mNullTimeChangedListener = 
						new OnTimeChangedListener() {
				        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				        }
				    };
				
				
				//round to minute interval
				int interval = getSection().getStyleInteger("minute-interval", getItemStyleClass(), 1);
				
				// The do-nothing listener stops the setCurrentHour and setCurrentMinute calls
				// below from re-entering this handler; the last line puts the handler back, where
				// this refers to this anonymous listener, not the controller.
				tp_view.setOnTimeChangedListener(mNullTimeChangedListener);
				
				// A minute already on a multiple is left alone: interval 15 and minute 30 give
				// result 0 and comparison 15, which equals the interval, so neither branch changes
				// it.
				if (interval > 1) {
					int current_minute = minute;
					// Rounds the picked minute to the nearest multiple of the interval. Example:
					// interval 15, minute 8: multiplier 0, result 8, comparison 7, which is not
					// below 7, so it rounds up to 15. Minute 52: multiplier 3, result 7,
					// comparison 8, so it rounds up to 60, which becomes 0 of the next hour below.
					int multiplier = (int) ( (double)current_minute/interval); 
					int subtract = multiplier * interval;
					int result = current_minute - subtract;
					int comparison = interval - result; 
					if (comparison < (interval/2)) {
						current_minute = multiplier*interval;
					}
					else if (comparison != interval) {
						current_minute = (multiplier*interval + interval);
					}
					minute = current_minute;
				}
						
				// Rounding up from the last interval yields 60, which the picker cannot show. The
				// hour is advanced instead.
				if (minute == 60) {//wrapped around
					minute = 0;
					// The hour wraps too, so 23:60 becomes 0:00.
					hour = (hour + 1) % 24;
				}
				tp_view.setCurrentHour(hour);
				tp_view.setCurrentMinute(minute);
				tp_view.setOnTimeChangedListener(this);
				
			}
		});
		return tp;
	}

	/**
	 * Finds the pickers in inputView by the same mode numbers createItemView used and sets them
	 * from the date; a null date means the current date and time. Calendar months and DatePicker
	 * months both count from 0, so the month passes through unchanged.
	 */
	public void setDateInputValues(DateInput di, Date date) {
		Console.println("setDateInputValues: " + (date==null ? "null" : date.toString()));
		Calendar cal = Calendar.getInstance();  // default to current date
		if (date != null) {
			cal.setTime(date);
		}
		DatePicker dp = null;
		TimePicker tp = null;
		if (di.getMode() == 1) {									
			dp = (DatePicker) inputView;									
		}
		else if (di.getMode() == 2) {
			tp = (TimePicker) inputView;
		}
		else if (di.getMode() == 3) {									

			dp = (DatePicker) ((ViewGroup)inputView).getChildAt(0);
			tp = (TimePicker) ((ViewGroup)inputView).getChildAt(1);
		}
		else {
			Console.println("Cannot set date input value, mode " + di.getMode() + " not implemented");
		}
		if (dp != null) {
			Console.println("Setting DatePicker date to " + cal.getTime()); 
			dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));									
		}
		if (tp != null) {
			Console.println("Setting TimePicker time to " + cal.getTime());
			tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(cal.get(Calendar.MINUTE)); 									
		}			
	}



	/**
	 * All view ids come from the static counter on Re4ctorViewController.
	 */
	public int getNextUniqueViewId() {
		return Re4ctorViewController.getNextUniqueViewId();
	}

	public Context getContext() {
		return formController.getContext();
	}

	

	/**
	 * Wraps itemView with the item's label and makes the result the container view; with no label
	 * text, or no item view yet, the container is left unchanged. Positions 4 and 8 lay the two
	 * out horizontally and others vertically; 4 and 16 put the label first and others after the
	 * item. Example: 16, as used by getItemContainerView, gives a vertical layout with the label
	 * on top.
	 */
	public void createLabel(int label_position) {
		if (formItem.itemLabel == null  || formItem.itemLabel.length() == 0) {
			return;
		} else if (itemView == null) {
			return;
		} else {
			TextView tv = new TextView(getContext());
			// With a null object setupTextView sets only the gravity from the layout flags; the
			// text is set on the next line.
			setupTextView(tv, null);
			tv.setText(formController.getCompiledText(formItem.itemLabel));

			// The label uses txt-font with txt-clr, defaulting to black.
			TextProperties tp = getSection().getStyleFont("txt-font", getItemStyleClass());
			tp.setTextColor(getSection().getStyleColor("txt-clr",getItemStyleClass(), Color.BLACK));

			tp.setOnTextView(tv);

			LinearLayout ll = new LinearLayout(getContext());
			if (label_position == 4 || label_position == 8)
				ll.setOrientation(LinearLayout.HORIZONTAL);
			else
				ll.setOrientation(LinearLayout.VERTICAL);
			
			if (label_position == 4 || label_position == 16) {
				ll.addView(tv);
				ll.addView(itemView);
			} else {
				ll.addView(itemView);
				ll.addView(tv);
			}
			itemContainerView = ll;
		}
	}



	/**
	 * Sets the compiled text of a text box or string item, then the gravity from the form item's
	 * layout flags: flags 1 and 2 together center it, 2 alone right-aligns it, 3 centers it, and
	 * otherwise the gravity is left as it was.
	 */
	public void setupTextView(TextView tv, ContentObject co) {

		if (co instanceof TextBox) {
			tv.setText(formController.getCompiledText(((TextBox)co).textBoxText));
		} else if (co instanceof StringItem) {
			tv.setText(formController.getCompiledText(((StringItem)co).itemText));
		}
		if (formItem.hasLayout(1) && formItem.hasLayout(2)) {
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (formItem.hasLayout(2)) {
			tv.setGravity(Gravity.RIGHT);
		} else if (formItem.hasLayout(3)) {
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	
	/**
	 * Same as setupTextView but for the string item's second text; the gravity rules are
	 * identical.
	 */
	public void setupTextView2(TextView tv, ContentObject co) {

		if (co instanceof StringItem) {
			tv.setText(formController.getCompiledText(((StringItem)co).itemText2));
		}
		if (formItem.hasLayout(1) && formItem.hasLayout(2)) {
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (formItem.hasLayout(2)) {
			tv.setGravity(Gravity.RIGHT);
		} else if (formItem.hasLayout(3)) {
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	
	/**
	 * Same as setupTextView but for the string item's third text, shown in the middle column.
	 */
	public void setupTextView3(TextView tv, ContentObject co) {

		if (co instanceof StringItem) {
			tv.setText(formController.getCompiledText(((StringItem)co).itemText3));
		}
		if (formItem.hasLayout(1) && formItem.hasLayout(2)) {
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (formItem.hasLayout(2)) {
			tv.setGravity(Gravity.RIGHT);
		} else if (formItem.hasLayout(3)) {
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}




	/**
	 * Applies the current section styles to the built views; does nothing until the container view
	 * exists. It reads padding, fonts, colors and images again from the section each time it runs.
	 */
	public void revalidate() {

		if (itemContainerView != null) {

			String style_class = getItemStyleClass();
			// Item insets are the default padding; a bare edit text gets the form insets instead,
			// and an item-pad style overrides either.
			Insets default_insets = FormViewController.DEFAULT_ITEM_INSETS;

			//text inputs use the form insets
			if (itemView instanceof EditText) {
				default_insets = FormViewController.DEFAULT_FORM_INSETS; 
			}

			Insets item_padding = getSection().getStyleInsets("item-pad", style_class, default_insets);

			itemContainerView.setPadding(item_padding.left(), item_padding.top(), item_padding.right(), item_padding.bottom());

			TextProperties txt_font = getSection().getStyleFont("txt-font", style_class);
			TextProperties txt_font2 = getSection().getStyleFont("txt2-font", style_class);
			int txt_color = getSection().getStyleColor("txt-clr",style_class, Color.BLACK);
			// Buttons keep their own text colors from the btn- styles, so txt-clr is folded into
			// the font only for other items.
			if(!formItem.isButton()) {
				txt_font.setTextColor(txt_color);
			}

			// The object is looked up by the form item's object id directly, not through
			// setContentObject's override.
			ContentObject co = getSection().getObject(formItem.objectId);
			// Covers plain text views and buttons; edit texts are excluded because Button and
			// ReactorButton extend TextView while EditText is styled elsewhere.
			if (itemView instanceof TextView && !(itemView instanceof EditText)) {
				TextView tv = (TextView) itemView;						
				setupTextView(tv, co);
				txt_font.setOnTextView(tv);

				if (!(itemView instanceof Button)) {						
					// Plain text items get text-item-bkg-color, defaulting to 0, which is a fully
					// transparent color.
					tv.setBackgroundColor(getSection().getStyleColor("text-item-bkg-color", style_class, 0));
				} else {

					// btn-font is optional: with a null default nothing is applied when it is not
					// styled.
					TextProperties btn_tp = getSection().getStyleFont("btn-font", style_class, null);
					if (btn_tp != null)
						btn_tp.setOnTextView((TextView) itemView);	

					if (itemView instanceof ReactorButton) {

						int btn_txt_color = getSection().getStyleColor("btn-txt-clr", style_class, txt_color);
						int btn_txt_color2 = getSection().getStyleColor("btn-txt-clr-highlighted", style_class, btn_txt_color);					

						((ReactorButton) itemView).applyButtonTextColors(btn_txt_color, btn_txt_color2);	
						// The theme is applied after the text colors, using the section's theme
						// resource object id.
						ReactorButton.applyTheme((ReactorButton) itemView, getSection().getThemeResource().getTheme().objectId );

					} else if (itemView instanceof Button) {

						int btn_txt_color = getSection().getStyleColor("btn-txt-clr", style_class, txt_color);					
						((Button) itemView).setTextColor(btn_txt_color);
					}

					// Button padding defaults to 15 scaled pixels on every side.
					Insets pad = getSection().getStyleInsets("btn-pad", style_class, 
							new Insets(StyleClass.getScaledPixelValue(15),
									StyleClass.getScaledPixelValue(15),
									StyleClass.getScaledPixelValue(15),
									StyleClass.getScaledPixelValue(15)));

					tv.setPadding(pad.left(), pad.top(), pad.right(), pad.bottom());
				}
			}
			else if ((itemView instanceof ImageView) && co instanceof ImageItem) {
				ImageView ii = (ImageView) itemView;
				ii.setAdjustViewBounds(true);
				Bitmap bm = getSection().getBitmapImage(((ImageItem)co).itemImage);
				ii.setImageBitmap(bm);
			}					
			// Check boxes, plain or image, get typeface, size and color from txt-font and txt-clr,
			// defaulting to black.
			if (inputView instanceof CheckBox) {		
				TextProperties tp = getSection().getStyleFont("txt-font", style_class);
				tp.setTextColor(getSection().getStyleColor("txt-clr", style_class, Color.BLACK));
				CheckBox cb = (CheckBox) inputView;
				cb.setTypeface(tp.getFontFace());
				cb.setTextSize(tp.getPointSize());
				cb.setTextColor(tp.getTextColor());
			}
			if (inputLabelView != null) {
				inputLabelView.setTextProperties(txt_font);
			}


			// Only the object's choice-type property is read here, not the form-input-style
			// fallback used when building.
			if (co instanceof ChoiceInput || co instanceof MultiChoiceInput) {

				String choice_type;
				choice_type = co.getProperty("choice-type");

				if (itemView instanceof ViewGroup) {				

					ViewGroup vgi = (ViewGroup) itemView;				
					for (int i = 0; i < vgi.getChildCount(); ++i) {
						View v = vgi.getChildAt(i);
						if (v instanceof TextView && !(v instanceof EditText)) {
							// In a slider, a text view that is the first child of the item view
							// takes slider-choice-clr; other text children take txt-clr, both
							// defaulting to black.
							if (choice_type != null && choice_type.equals("slider")) {
								if (i == 0)
									((TextView) v).setTextColor(getSection().getStyleColor("slider-choice-clr", style_class, Color.BLACK));
								else
									((TextView) v).setTextColor(getSection().getStyleColor("txt-clr", style_class, Color.BLACK));
							}
							else
								((TextView) v).setTextColor(getSection().getStyleColor("txt-clr", style_class, Color.BLACK));
						}
					}
				}

				// Buttons directly inside inputView, or a button that is inputView itself, get the
				// text font.
				if (inputView instanceof ViewGroup) {				

					ViewGroup vg = (ViewGroup) inputView;				
					for (int i = 0; i < vg.getChildCount(); ++i) {
						View v = vg.getChildAt(i);
						if (v instanceof Button) {
							Button b = (Button) v;
							txt_font.setOnTextView(b);
						}
					}
				} else if (inputView instanceof Button){
					txt_font.setOnTextView((Button)inputView);				
				}
			}					
			else if (co instanceof StringItem && ((StringItem)co).itemText2 != null && itemView instanceof ViewGroup) { 

				//itemView is Linear Layout, one child is another Layout containing two textviews

				ViewGroup vgi = (ViewGroup) itemView;	

				for (int i = 0; i < vgi.getChildCount(); ++i) {
					View v = vgi.getChildAt(i);
					if (v instanceof ViewGroup) {
						ViewGroup vgi2 = (ViewGroup) v;
						for (int j = 0; j < vgi2.getChildCount(); ++j) {							
							View v2 = vgi2.getChildAt(j);
							if (v2 instanceof TextView) {
								TextView tv = (TextView) v2;
								// Id 3 marks the middle column built for itemText3, which takes
								// txt2-font.
								if (tv.getId() == 3){
									txt_font2.setOnTextView(tv);
								}
								else {
									txt_font.setOnTextView(tv);
								}
								// Columns get btn-pad padding, defaulting to 10 scaled pixels on
								// every side.
								Insets pad = getSection().getStyleInsets("btn-pad", style_class, 
										new Insets(StyleClass.getScaledPixelValue(10),
												StyleClass.getScaledPixelValue(10),
												StyleClass.getScaledPixelValue(10),
												StyleClass.getScaledPixelValue(10)));

								tv.setPadding(pad.left(), pad.top(), pad.right(), pad.bottom());

							}
						}
					}
				}
			}		
		}
		
	}


	/**
	 * Reapplies drawables once resources have arrived: every image button's unchecked and checked
	 * images, and the image check box's two images, are looked up again by name and set when
	 * found.
	 */
	public void resourceLoaded(MidpResource rs) {
		ContentObject co = getItemObject();
		if (co instanceof ChoiceInput || co instanceof MultiChoiceInput) {

			ChoiceInput ci = null;
			MultiChoiceInput mci = null;
			if (co instanceof ChoiceInput)
				ci = (ChoiceInput) co;
			else
				mci = (MultiChoiceInput) co;

			if (inputView instanceof ViewGroup) {

				ViewGroup vg = (ViewGroup) inputView;				
				// In scrolling mode the buttons are inside the scroll view's single child row.
				if (inputView instanceof HorizontalScrollView)
					vg = (ViewGroup) vg.getChildAt(0);
				for (int i = 0; i < vg.getChildCount(); ++i) {
					View v = vg.getChildAt(i);
					if (v instanceof ChoiceItemButton) {

						BitmapDrawable image = null;
						BitmapDrawable image_sel = null;
						
						if (co instanceof ChoiceInput) {
							// The child index i is assumed to match the choice index. This holds
							// for the button row, including one taken from inside a
							// HorizontalScrollView above.
							image = (BitmapDrawable) getSection().getDrawable(ci.choiceItems[i].itemImage);
							image_sel = (BitmapDrawable) getSection().getDrawable(ci.getProperty("item_icon_id_" + ci.choiceItems[i].objectId));
						}
						else {
							image = (BitmapDrawable) getSection().getDrawable(mci.choiceItems[i].itemImage);
							image_sel = (BitmapDrawable) getSection().getDrawable(mci.getProperty("item_icon_id_" + mci.choiceItems[i].objectId));
						}						

						if (image != null)
							((ChoiceItemButton) v).setUncheckedBitmap(image);
						if (image_sel != null)
							((ChoiceItemButton) v).setCheckedBitmap(image_sel);
													
					}
				}
			}
			else if (inputView instanceof CustomImageCheckBox){
				CustomImageCheckBox checkbox = (CustomImageCheckBox) inputView;
				
				String checked_img =getSection().getStyleValue("checked-img", getItemStyleClass());
				String unchecked_img =getSection().getStyleValue("unchecked-img", getItemStyleClass());
				
				Drawable checked_image = getSection().getDrawable(checked_img);
				Drawable unchecked_image = getSection().getDrawable(unchecked_img);
				
				if (checked_image != null)
					checkbox.buttonChecked = checked_image;
				if (unchecked_image != null)
					checkbox.buttonUnChecked = unchecked_image;
			}
		}
	}
	
	/**
	 * Returns the item's object as a TextInput, or null when it is another type.
	 */
	public TextInput getTextInput() {
		ContentObject co = getSection().getObject(formItem.objectId);
		if (co instanceof TextInput) {
			co = (TextInput) co;
		} else {
			co = null;
		}
		
		return (TextInput)co;
	}
	
	/**
	 * Builds the answer for the current section id.
	 */
	public AnswerPacket getAnswerPacket() {
		return getAnswerPacket(getSection().getId());
	}

	/**
	 * Reads the value out of inputView according to the object's class and returns it as an answer
	 * packet; any case it cannot read returns null.
	 */
	public AnswerPacket getAnswerPacket(String section_id) {
		ContentObject co = getSection().getObject(formItem.objectId);
		if (co instanceof TextInput) {

			TextInput ti = (TextInput) co;			
			// Object type 5 answers with text, hashed when the object asks for it through
			// getTextAnswer; type 7 answers with the number. Other types fall through to null.
			if (ti.getObjectType() == 5) {
				//text answer, hashed if requested
				return ti.getTextAnswer(section_id, getTextAnswer());
			}
			else if (ti.getObjectType() == 7) {
				return ti.getAnswer(section_id, getNumericAnswer());
			}		

		}
		else if (co instanceof ChoiceInput) {

			ChoiceInput ci = (ChoiceInput) co;
			// A two-choice check box answers item 0 when checked and item 1 when unchecked; a
			// check box with any other number of choices falls through to null.
			if (inputView instanceof CheckBox && ci.choiceItems.length == 2) {
				//0 or 1
				int itemindex=0;
				if ( !((CheckBox)inputView).isChecked())
					itemindex = 1;
				return ((ChoiceInput)co).getAnswer(section_id, ci.choiceItems[itemindex].getNumericId());
			}		
			else if (inputView instanceof ProgressBar) {		

				ProgressBar progress_bar = (ProgressBar) inputView;
				// The bar's position is mapped back to a choice index by getSelectedChoiceIndex,
				// which never returns a negative index for a ChoiceInput.
				int itemindex = getSelectedChoiceIndex(progress_bar);
				if (itemindex >= 0)
					return ((ChoiceInput)co).getAnswer(section_id, ci.choiceItems[itemindex].getNumericId());				
			}
			else if (inputView instanceof Spinner) {
				Spinner spinner = (Spinner) inputView;
				int selected_index = spinner.getSelectedItemPosition();
				// The range check also covers a spinner with nothing selected, whose position is
				// negative; that case logs and falls through to null.
				if (selected_index >= 0 && selected_index < ci.choiceItems.length) {
					return ((ChoiceInput)co).getAnswer(section_id, ci.choiceItems[selected_index].getNumericId());
				}
				else {
					Console.println("Could not get answer packet, selected spinner item outside of choice items array range");
				}
			}
			else if (inputView instanceof ViewGroup) {
				// Covers radio groups, button rows and scroll views: the last checked button found
				// wins, and buttons inside a nested row use their position in that row as the
				// choice index.
				int itemindex = -1;
				ViewGroup vg = (ViewGroup) inputView;
				for (int i = 0; i < vg.getChildCount(); ++i) {
					View v = vg.getChildAt(i);
					if (v instanceof CompoundButton) {
						CompoundButton cb = (CompoundButton) v;
						if (cb.isChecked())
							itemindex  = i;
					}
					if (v instanceof ViewGroup) {
						ViewGroup vg2 = (ViewGroup) v;	
						for (int j = 0; j < vg2.getChildCount(); ++j) {							
							View v2 = vg2.getChildAt(j);
							if (v2 instanceof CompoundButton) {
								CompoundButton cb = (CompoundButton) v2;
								if (cb.isChecked())
									itemindex = j;
							}							
						}
					}
				}
				return itemindex >= 0 && itemindex < ci.choiceItems.length ? 
						((ChoiceInput)co).getAnswer(section_id, ci.choiceItems[itemindex].getNumericId()) :
							null;
			}
		}
		else if (co instanceof MultiChoiceInput) {
			MultiChoiceInput mci = (MultiChoiceInput) co;
			// Both the check box and button paths build the answer from getChoiceSelects, which
			// reads the isSelected flags onCheckedChanged keeps on the choice items.
			if (inputView instanceof CheckBox && mci.choiceItems.length == 2) {
				//0 or 1	
				return ((MultiChoiceInput)co).getAnswer(section_id, mci.getChoiceSelects());
			}			
			else if (inputView instanceof ViewGroup) {
				int itemindex = -1;
				ViewGroup vg = (ViewGroup) inputView;
				for (int i = 0; i < vg.getChildCount(); ++i) {
					View v = vg.getChildAt(i);
					if (v instanceof CompoundButton) {
						CompoundButton cb = (CompoundButton) v;
						if (cb.isChecked())
							itemindex  = i;
					}
					if (v instanceof ViewGroup) {
						ViewGroup vg2 = (ViewGroup) v;	
						for (int j = 0; j < vg2.getChildCount(); ++j) {							
							View v2 = vg2.getChildAt(j);
							if (v2 instanceof CompoundButton) {
								CompoundButton cb = (CompoundButton) v2;
								if (cb.isChecked())
									itemindex = j;
							}							
						}
					}
				}
				// The row only decides whether to answer at all: at least one checked button is
				// needed, and the answer itself comes from getChoiceSelects.
				return itemindex >= 0 && itemindex < mci.choiceItems.length ? 
						((MultiChoiceInput)co).getAnswer(section_id, mci.getChoiceSelects()) :
							null;
			}
		}
		else if (co instanceof DateInput) {
			DateInput di = (DateInput)co;
			return di.getAnswer(section_id, getDateAnswer());
		} else {
			Console.println("Could not get answer packet for item " + formItem.objectId);
		}


		return null;
	}

	/**
	 * Writes an answer packet back into the widgets, mirroring getAnswerPacket's cases;
	 * unsupported combinations only log or do nothing.
	 */
	public void setFromAnswerPacket(AnswerPacket ap) {
		ContentObject co = getSection().getObject(formItem.objectId);
		if (co instanceof TextInput) {

			TextInput ti = (TextInput) co;			
			if (ti.getObjectType() == 5) {
				setTextInputText(ap.inputAnswer);
			}
			else if (ti.getObjectType() == 7) {
				// Numeric answers are turned into text, which setTextInputText parses again for a
				// slider.
				setTextInputText(Integer.toString(ap.answerNumber));
			}		

		}
		else if (co instanceof ChoiceInput) {

			ChoiceInput ci = (ChoiceInput) co;
			if (inputView instanceof CheckBox && ci.choiceItems.length == 2) {
				// Item 0 is shown as checked and any other index as unchecked, matching how
				// getAnswerPacket reads the box.
				int item_index = ci.indexOfItemWithId(ap.getChoiceAnswerId());
				((CheckBox)inputView).setChecked(item_index == 0); //0 or 1
			}		
			else if (inputView instanceof ProgressBar) {		
				int item_index = ci.indexOfItemWithId(ap.getChoiceAnswerId());
				ProgressBar progress_bar = (ProgressBar) inputView;
				if (ci.choiceItems.length > 1) {
					// Uses the same scaling as createItemView, so reading the bar back gives the
					// same index.
					progress_bar.setProgress((progress_bar.getMax()*item_index) /(ci.choiceItems.length-1));
				}
				else {
					progress_bar.setProgress(progress_bar.getMax() / 2);				
				}
			}
			else if (inputView instanceof Spinner) {
				Spinner spinner = (Spinner) inputView;
				int item_index = ci.indexOfItemWithId(ap.getChoiceAnswerId());
				spinner.setSelection(item_index, false);
			}
			else if (inputView instanceof ViewGroup) {
				// Checks only the button whose position matches the answer's index and unchecks
				// the rest, one level deep as in getAnswerPacket.
				int item_index = ci.indexOfItemWithId(ap.getChoiceAnswerId());
				ViewGroup vg = (ViewGroup) inputView;
				for (int i = 0; i < vg.getChildCount(); ++i) {
					View v = vg.getChildAt(i);
					if (v instanceof CompoundButton) {
						CompoundButton cb = (CompoundButton) v;
						cb.setChecked(i == item_index);
					}
					if (v instanceof ViewGroup) {
						ViewGroup vg2 = (ViewGroup) v;	
						for (int j = 0; j < vg2.getChildCount(); ++j) {							
							View v2 = vg2.getChildAt(j);
							if (v2 instanceof CompoundButton) {
								CompoundButton cb = (CompoundButton) v2;
								cb.setChecked(j == item_index);
							}							
						}
					}
				}				
			}
		}
		else if (co instanceof DateInput) {
			if (ap.dateAnswer != null)
				setDateInputValues((DateInput)co, ap.dateAnswer);
			else
				Console.println("Could not set DateInput date, date answer is null");
		}
		else {
			Console.w("setFromAnswerPacket not implemented for item type of " + formItem.objectId);
		}
	}		

	/**
	 * Returns the edit text's content unhashed, or null when the input is not an edit text.
	 */
	public String getRawTextAnswer() { //raw from widget
		return (inputView instanceof EditText) ?
				((EditText)inputView).getText().toString() : null;
	}

	/**
	 * Returns the text, the text unchanged when no hash is requested, or the salted digest as
	 * lower-case hex; a hashing failure logs and returns null.
	 */
	public static String getHashedText(String text, String hash_function, String hash_salt) {
		if (text == null) { 
			return null;
		} else if (hash_function == null || hash_function.equals("") || hash_function.equals("none")) {
			return text;
		} else {
			
			// The short names are mapped to the Java algorithm names; any other name is passed to
			// MessageDigest as given, and an unknown one throws and yields null through the catch.
			if (hash_function.equals("sha256")) {
				hash_function = "SHA-256";
			} else if (hash_function.equals("sha1")) {
				hash_function = "SHA-1";
			}

			//salted digest, returned as lower case hex
			try {
				String pass_hash = "";
				MessageDigest sha = MessageDigest.getInstance(hash_function);
				// The salt is digested before the text, both as UTF-8 bytes. A null salt makes
				// getBytes throw, which the catch turns into a null result.
				sha.update(hash_salt.getBytes("UTF-8"));
				sha.update(text.getBytes("UTF-8"));			

				byte[] pass_bytes = sha.digest();

				for (int i = 0; i < pass_bytes.length; ++i) {
					// %02X prints each byte as two upper-case hex digits, treating negative bytes
					// as unsigned, so a byte of -1 becomes "FF" and then "ff" below; a SHA-256
					// digest gives 64 characters.
					pass_hash += String.format("%02X", pass_bytes[i]);
				}
				
				text = pass_hash.toLowerCase();
				return text;
			}
			catch (Exception e) {
				Console.println("Could not hash input value, returning null", e);
				return null;
			}
		}
	}

	/**
	 * Hashes the raw edit text with the hash-function and hash-salt properties of the content
	 * object; non-text inputs return null.
	 */
	public String getTextAnswer() { //hashed, if requested
		String ans = getRawTextAnswer();
		if (ans != null) {
			ContentObject co = getContentObject();
			String hash_function = null;
			String hash_salt = null;
			if (co != null) {
				// The properties come from getContentObject, so an object set with
				// setContentObject is honored here.
				hash_function = co.getPropertyString("hash-function", null);
				hash_salt = co.getPropertyString("hash-salt", null);
			}
			return getHashedText(ans, hash_function, hash_salt);
		} else {
			return null;
		}
	}

	/**
	 * Puts a value into a text input: edit texts take the text as is, sliders take it parsed as an
	 * int and shifted down by inputMin, the reverse of getNumericAnswer.
	 */
	public void setTextInputText(String text) {
		if (inputView instanceof EditText) {
			((EditText)inputView).setText(text);
		} else if (inputView instanceof ProgressBar) {
			ProgressBar pb = (ProgressBar)inputView;
			// Writes the number as progress shifted by inputMin, which getNumericAnswer
			// adds back when reading.
			TextInput ti = getTextInput();
			pb.setProgress(Integer.parseInt(text) - (ti != null ? ti.inputMin : 0));
		}
	}

	/**
	 * Reads an int from the edit text, or from the slider as progress plus inputMin; text that
	 * does not parse, a non-numeric widget, or any other failure gives -1.
	 */
	public int getNumericAnswer() { //raw from widget
		try {
			if (inputView instanceof EditText) {
				return Integer.parseInt(((EditText)inputView).getText().toString());
			} else if (inputView instanceof ProgressBar) {
				ProgressBar pb = (ProgressBar) inputView;
				// The object is cast to TextInput; a ClassCastException is caught by the catch
				// below and gives -1.
				TextInput ti = (TextInput) getSection().getObject(formItem.objectId);
				return pb.getProgress() + ti.inputMin;
			}
		} 
		catch (Exception e) {
			Console.println("Could not get selected number", e);
		}
		
		return -1;
	}
	
	/**
	 * Builds a Date from whichever pickers inputView holds, using the same child order as
	 * createItemView; returns null when there are none.
	 */
	public java.util.Date getDateAnswer() {

		DatePicker dp = null;
		TimePicker tp = null;

		if (inputView instanceof DatePicker) {
			dp = (DatePicker) inputView;
		} else if (inputView instanceof TimePicker) {
			tp = (TimePicker) inputView;
		} else if (inputView instanceof ViewGroup) {
				dp = (DatePicker) ((ViewGroup)inputView).getChildAt(0);
				tp = (TimePicker) ((ViewGroup)inputView).getChildAt(1);					
		}

		Date time = null;

		if (dp != null) {
			dp.clearFocus();
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			// A configuration flag switches the calendar to GMT instead of the device's time zone.
			if (Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix) {
				c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			}
			// clear resets every field first, so a date-only answer falls at midnight of the
			// picked day.
			c.clear();
			c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
			if (tp != null) {					
				c.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
				c.set(Calendar.MINUTE, tp.getCurrentMinute());
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
			}
			time = c.getTime();
		}
		else if (tp != null) {					
			tp.clearFocus();
			Calendar c = Calendar.getInstance(TimeZone.getDefault());
			c.setTime(new java.util.Date(System.currentTimeMillis()));
			c.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
			c.set(Calendar.MINUTE, tp.getCurrentMinute());
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			time = c.getTime();
		}		   
		
		return time;
		
	}


	/**
	 * Returns the choice index of a slider or rating bar, and -1 for any other widget.
	 */
	public int getSelectedChoiceIndex() { //raw from widget
		if (inputView instanceof ProgressBar) {
			return getSelectedChoiceIndex((ProgressBar)inputView);
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns the override object if set, otherwise the object named by the form item's objectId;
	 * getItemObject instead falls back to getItemObjectId.
	 */
	public ContentObject getContentObject() {
		if (contentObject != null) {
			return contentObject;
		} else {
			return getSection().getObject(formItem.objectId);
		}
	}
	
	/**
	 * Maps the bar position to a choice index by progress × choices / max, clamped into the valid
	 * range; objects that are not a ChoiceInput give -1.
	 */
	public int getSelectedChoiceIndex(ProgressBar seek_bar) { //raw from widget

		int itemindex = -1;
		ContentObject co = getSection().getObject(formItem.objectId);
		if (co instanceof ChoiceInput) {
			ChoiceInput ci = (ChoiceInput) co;
			// Example: 5 choices on a max-100 seek bar: progress 50 gives 250 / 100 = 2, and
			// progress 100 gives 5, clamped to 4. With rating-value set (max 1000), progress 750
			// and 5 choices give 3.
			itemindex = (seek_bar.getProgress()*ci.choiceItems.length / (seek_bar.getMax()));
			if (itemindex < 0) {
				itemindex = 0;
			}
			if (itemindex >= ci.choiceItems.length) {
				itemindex = ci.choiceItems.length-1;
			}
		} else {
			//multi-choice not supported
		}
		return itemindex;
	}

	/**
	 * Returns the label of the choice the bar points at, or null when the object is not a
	 * ChoiceInput or the input is not a bar.
	 */
	public String getSelectedChoiceLabel() {
		String label = null;
		ContentObject co = getSection().getObject(formItem.objectId);

		if (co instanceof ChoiceInput) {
			ChoiceInput ci = (ChoiceInput) co;
			if (inputView instanceof ProgressBar) {		

				ProgressBar progress_bar = (ProgressBar) inputView;
				int item_index = getSelectedChoiceIndex(progress_bar);
				if (item_index >= 0 && item_index < ci.choiceItems.length) {
					label = ci.choiceItems[item_index].itemLabel;
				}
			}
		}
		return label;
	}

	public boolean getValueChanged() {
		return valueChanged;
	}

	/**
	 * Updates the value label as the bar moves: the choice label for choice sliders unless hidden,
	 * the number for numeric sliders. valueChanged is set only when a value label exists.
	 */
	@Override
	public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
		if (inputLabelView != null) {


			ContentObject co = getSection().getObject(formItem.objectId);
			if (co instanceof ChoiceInput) {

				String labelprop = co.getProperty("slider-value-label-pos");
				boolean showlabel = !"hide".equalsIgnoreCase(labelprop);
				if (showlabel) 
					inputLabelView.setText(getSelectedChoiceLabel());

			} else if (co instanceof TextInput) {	

				inputLabelView.setText("" + getNumericAnswer());

			}
			
			Console.println("onProgressChange setting valueChanged");
			valueChanged = true;
		}
	}

	/**
	 * Refreshes the value label when the rating changes, unless its position is "hide";
	 * valueChanged is not set here.
	 */
	@Override
	public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {
		if (inputLabelView != null) {
			

			ContentObject co = getSection().getObject(formItem.objectId);
			boolean showlabel = true;
			if (co instanceof ChoiceInput) {
				String labelprop = co.getProperty("slider-value-label-pos");
				showlabel = !"hide".equalsIgnoreCase(labelprop);
			} 
			
			if (showlabel)
				inputLabelView.setText(getSelectedChoiceLabel());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		ContentObject co = getSection().getObject(formItem.objectId);	
		if (co instanceof MultiChoiceInput) {
			// Records what the user checks in the items, which getChoiceSelects reads: a button of
			// the row for its own item; a lone check box for two items, checked for item 0 and
			// unchecked for item 1, as for a ChoiceInput.
			MenuItem[] items = ((MultiChoiceInput) co).choiceItems;
			// The lone check box uses index 0; any other button uses its position in its parent,
			// which is the row even inside a scroll view.
			int index = (btn == inputView) ? 0 : ((ViewGroup) btn.getParent()).indexOfChild(btn);
			if (index < items.length) items[index].isSelected = isChecked;
			if (btn == inputView && items.length == 2) items[1].isSelected = !isChecked;
		}
		if (isChecked) {

			// Single-choice rows behave like radio buttons: checking one unchecks every other
			// button in inputView and one level down. Each uncheck re-enters this method with
			// isChecked false, which only sets valueChanged.
			if (co instanceof ChoiceInput) {
				//one at a time
				if (inputView instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) inputView;

					for (int i = 0; i < vg.getChildCount(); ++i) {
						View v = vg.getChildAt(i);
						if (v instanceof CompoundButton) {
							CompoundButton cb = (CompoundButton) v;
							if(cb != btn) cb.setChecked(false);
						}
						if (v instanceof ViewGroup) {
							ViewGroup vg2 = (ViewGroup) v;	
							for (int j = 0; j < vg2.getChildCount(); ++j) {							
								View v2 = vg2.getChildAt(j);
								if (v2 instanceof CompoundButton) {
									CompoundButton cb = (CompoundButton) v2;
									if(cb != btn) cb.setChecked(false);
								}							
							}
						}	
					}
				}
			}
		}
		Console.println("onCheckedChanged setting valueChanged");
		valueChanged = true;
	}

	/**
	 * Returns the override object if set, otherwise the object named by the form item's
	 * getItemObjectId.
	 */
	public ContentObject getItemObject() {
		if (contentObject != null) {
			return contentObject;
		} else {
			return getSection().getObject(formItem.getItemObjectId());
		}
	}

	public View getInputView() {
		return inputView;
	}

	/**
	 * A checkable button drawn only through its background: the unchecked or checked bitmap,
	 * whichever matches its state.
	 */
	class ChoiceItemButton extends CompoundButton {
		BitmapDrawable checkedBitmap;
		BitmapDrawable uncheckedBitmap;

		public ChoiceItemButton(Context context) {
			super(context);
		}

		public void setCheckedBitmap(BitmapDrawable bitmap) {
			bitmap.setGravity(Gravity.CENTER);
			checkedBitmap = bitmap;			
		}

		public void setUncheckedBitmap(BitmapDrawable bitmap) {
			bitmap.setGravity(Gravity.CENTER);
			uncheckedBitmap = bitmap;		
			// Setting the unchecked image shows it at once; the checked image only appears when
			// the state changes.
			setBackgroundDrawable(uncheckedBitmap);
		}
		
		@Override
		public void drawableStateChanged() {
			// Called by the view when its drawable state changes, including when it is checked or
			// unchecked, so the background follows the checked state.
			setBackgroundDrawable(this.isChecked() ? checkedBitmap : uncheckedBitmap);
			
			super.drawableStateChanged();
	        
	    }
	}
	
	/**
	 * Custom CheckBox that draws images as the button state
	 * for a ChoiceInput item
	 */
	protected class CustomImageCheckBox extends CheckBox {

		/**
		 * Images drawn in place of the platform check mark; resourceLoaded may replace them.
		 */
		private Drawable buttonChecked;
		private Drawable buttonUnChecked;
		private Rect bounds;

		public CustomImageCheckBox(Context context, Drawable checked, Drawable unchecked) {
			super(context);
			buttonChecked = checked;
			buttonUnChecked = unchecked;
			this.bounds = new Rect(); 
			// Any exception from setting the initial button drawable is ignored, leaving the
			// default button.
			try { 
				setButtonDrawable(this.buttonUnChecked);

			} catch(Exception e) {}
		}


		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// When the current state has no image, the default check box drawing is left as it is.
			Drawable buttonDrawable = isChecked() ? this.buttonChecked : this.buttonUnChecked;

			if(buttonDrawable != null) {
				// The platform button is made transparent so it does not show under the drawn
				// image.
				setButtonDrawable(android.R.color.transparent);
				// vertical gravity of the checkbox
				final int verticalGravity = this.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
				// Checks current horizontal gravity
				final int horizontalGravity = this.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;

				int buttonWidth = buttonDrawable.getIntrinsicWidth();
				int buttonHeight = buttonDrawable.getIntrinsicHeight();

				int x = 0;

				int y = 0;
				// Top gravity, or any other vertical gravity, keeps y at 0.
				switch(verticalGravity) {
				case Gravity.CENTER_VERTICAL:
					y = (this.getHeight() - buttonHeight) / 2;
					break;
				case Gravity.BOTTOM:
					y = (this.getHeight() - buttonHeight);
					break;
				}
				// horizontally centered: place the image left of the centered text
				switch(horizontalGravity) {
				case Gravity.CENTER_HORIZONTAL:
					String text = this.getText().toString();
					Paint textPaint = this.getPaint();
					textPaint.getTextBounds(text, 0, text.length(), bounds);
					// The image is placed just left of the centered text. Example: width 300, text
					// 100 wide and image 40 wide give (300 − 100 − 40) / 2 − 5 = 75; negative
					// results are clamped to 0.
					x = (this.getWidth() - bounds.width() - buttonWidth) / 2 - 5;
					if(x<0) x = 0;
					break;
				}

				// The left padding moves the text clear of the image, and the minimum height keeps
				// the whole image visible.
				this.setPadding(buttonWidth+5, 0, 0, 0);
				this.setMinHeight(buttonHeight);
				buttonDrawable.setBounds(x, y, x + buttonWidth, y + buttonHeight);

				buttonDrawable.draw(canvas);
			}
		}


	}
	
	public FormItem getFormItem() {
		return formItem;
	}
	
	/**
	 * Returns "name=value" with both parts URL-encoded as UTF-8, or null when there is no answer.
	 * The name is the http-param-name property, defaulting to the item object id. Example: name "q
	 * 1" and value "a&b" give "q+1=a%26b".
	 */
	public String getHTTPSubmitData() {
		String s = null;
		AnswerPacket ap = getAnswerPacket();
		if (ap != null) {			
			String v = ap.asString();
			String name = formItem.getItemObjectId();
			ContentObject obj = getItemObject();
			if (obj != null) {
				name = obj.getPropertyString("http-param-name", formItem.getItemObjectId());
			}
			
			try {
				// UTF-8 is a charset every Java platform must support, so the catch below does not
				// run in practice and s keeps its value.
				s = URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
			}
		}
		return s;
	}
	
	/**
	 * Only edit texts are cleared; other widgets keep their values.
	 */
	public void clearField() {
		if (inputView instanceof EditText) {
			((EditText)inputView).setText("");
		}
	}
	
	/**
	 * Only getItemObject and getContentObject consult this override; methods that look the object
	 * up through getSection().getObject still use formItem.objectId.
	 */
	public void setContentObject(ContentObject contentObject) {
		this.contentObject = contentObject;
	}
}
