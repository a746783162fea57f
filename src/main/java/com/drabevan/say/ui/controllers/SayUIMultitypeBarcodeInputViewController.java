/*
 * Builds a tabbed screen that collects one barcode answer by camera, by "clicker" key input or by
 * typed text, with the tabs and their labels taken from the model's item list. Each tab's content
 * view is built only when the tab is first shown, so the input fields and picker may still be
 * null. Every input path writes the shared scannedBarcodeText and barcodeFormat fields;
 * validateAnswer turns them into the toolbar's next or skip state, and getAnswer packs them
 * through the model. The camera path either drives a picker view obtained through hook calls, or
 * runs a ZXing loop: timer tasks on the model's timer arm a one-shot preview callback and
 * autofocus, and onPreviewFrame decodes the framing area. That loop ends once scanSucceeded sets
 * lastSuccessfulResult.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIMultitypeBarcodeInputReactorModel;
import com.drabevan.say.ui.interfaces.SayUICameraPreviewCallback;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUICameraPreview;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.controller.CameraFrameLuminanceSource;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements the camera preview and autofocus callbacks itself, so the timer tasks can pass this
 * controller straight to setOneShotPreviewCallback and autoFocus.
 */
public class SayUIMultitypeBarcodeInputViewController extends SayUIViewController implements SayUICameraPreviewCallback, Camera.PreviewCallback, Camera.AutoFocusCallback {
	
	//Storing Question Model
	private SayUIMultitypeBarcodeInputReactorModel multitypeBarcodeInputReactorModel;
	
	
	//Initial State Params
	private String initialState				= "";
	/**
	 * Toolbar label shown in the skip state, while the answer text is null or empty.
	 */
	private String nobarcodeCmdText			= "";
	/**
	 * Toolbar label shown while the manual tab is current and holds text.
	 */
	private String okCmdText				= "";
	/**
	 * Set in initViews; used to create every view and indicator built later.
	 */
	private Context currentactivitycontext;
	private TabHost	tabHost					= null;
	/**
	 * Indicator view highlighted last, so the tab change listener can repaint it in the unselected
	 * colours.
	 */
	View previousTab						= null;
	
	/**
	 * Current answer text; null or empty means no barcode, which makes getAnswer switch inputType
	 * to the no-barcode identifier.
	 */
	private String scannedBarcodeText 		= null;
	/**
	 * Picker view handed back by the initScandit hook, or null; many branches choose between the
	 * picker and the preview-frame loop by this null check.
	 */
	View scanditBarcodePicker 				= null;
	private boolean scanditScannerEnabled 	= false;
	private String scanditNotEnabledText 	= "";

	EditText manualInputView;
	EditText clickerInputView;
	View cameraPreviewLayout;
	FramingRectView framingRectView;
	private ImageView imagePreview;
	/**
	 * Text of the last ZXing decode; while non-null the preview and autofocus tasks do nothing.
	 * resetBarcodeInput clears it.
	 */
	String lastSuccessfulResult 			= null;
	private SayUICameraPreview cameraPreview;
	String barcodeFormat					= null;
	private SayUIBarcodePreview barcodePreview;
	/**
	 * Watchdog timer that re-requests a preview frame when the one-shot callback has not fired
	 * after 3 seconds.
	 */
	Timer onPreviewFrameTimer				= null;
	/**
	 * Watchdog timer that re-requests autofocus when onAutoFocus has not been called after 3
	 * seconds.
	 */
	Timer onAutoFocusTimer					= null;
	/**
	 * Delay in milliseconds before asking for the next frame after a frame that did not decode.
	 */
	private long frameSleep					= 1000;
	/**
	 * Stays false while addTabs runs, because adding the first tab can already fire the tab change
	 * listener; the start and stop hooks are skipped until then.
	 */
	boolean tabsSetup						= false;
	/**
	 * Id of the current tab (the tab tag); starts as the initial state and may be overwritten with
	 * the no-barcode identifier by getAnswer.
	 */
	private String inputType;
	
	/**
	 * Maps the id of each added tab to true; an id with no entry was not added.
	 */
	HashMap<String, Boolean> tabStatus;

	/**
	 * Runs on each tab switch: moves the highlight, starts or stops the matching input source,
	 * then clears the answer.
	 */
	private TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
		
		@Override
		public void onTabChanged(String tabId) {
			// findViewById(1) finds the label TextView, because getTabIndicatorView gives it id 1;
			// every label is reset to the unselected text colour before the new one is
			// highlighted.
			if (previousTab != null && previousTab.isEnabled()) {
				previousTab.setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C6"));
				for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
					TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(1);
					tv.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
				}	
			}
			// The selected tab uses the two colours swapped, C8 background with C6 text.
			tabHost.getCurrentTabView().setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
			TextView tv = (TextView)tabHost.getCurrentTabView().findViewById(1);
			tv.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C6"));
			previousTab = tabHost.getCurrentTabView();
			
			// The tab id is the item's "id", set as the tag in addTab.
			inputType = tabId;
			// Leaving the camera tab stops picker scanning.
			if (!inputType.equals(multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA)) {
				stopScanditScanning();
			}
			
			// Clearing the manual field also fires its text watcher, which empties
			// scannedBarcodeText before the keyboard is hidden.
			if (!inputType.equals(multitypeBarcodeInputReactorModel.IDENTIFIER_MANUAL)) {
				if (manualInputView != null) {
					manualInputView.setText("");
				}
				InputMethodManager inputMethodManager = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(tabHost.getCurrentTabView().getWindowToken(), 0);
				// On the camera tab the picker is started when there is one; without it,
				// resetBarcodeInput starts the preview-frame loop.
				if (inputType.equals(multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA)) {
					if (scanditBarcodePicker != null) {
						startScanditScanning();
					} else {
						resetBarcodeInput();
					}
				}
			}
			
			// manualInputView is null until the manual tab's content has been created, so the
			// keyboard is shown only once it exists.
			if (inputType.equals(multitypeBarcodeInputReactorModel.IDENTIFIER_MANUAL) && manualInputView != null) {
				multitypeBarcodeInputReactorModel.checkInputMethod(currentactivitycontext);
				InputMethodManager inputMethodManager = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(manualInputView, 0);
			}
			
			// Every switch starts with an empty answer, so the toolbar falls back to the skip
			// state.
			scannedBarcodeText = "";
			validateAnswer();
		}
	};

	
	
	public SayUIMultitypeBarcodeInputViewController(Context context, SayUIMultitypeBarcodeInputReactorModel reactorModel) {
		super(context);
		this.multitypeBarcodeInputReactorModel = reactorModel;
		
		this.tabStatus = new HashMap<String, Boolean>();
		
		// inputType starts as the initial state because no tab exists yet; the listener replaces
		// it once tabs are added.
		this.initialState = this.multitypeBarcodeInputReactorModel.getInitialState();
		this.inputType = this.initialState;
		this.nobarcodeCmdText = this.multitypeBarcodeInputReactorModel.getNoBarcodeCmdText();
		this.okCmdText = this.multitypeBarcodeInputReactorModel.getOkCmdText();
		this.scanditNotEnabledText = this.multitypeBarcodeInputReactorModel.getScanditNotEnabledText();
		this.scanditScannerEnabled = this.multitypeBarcodeInputReactorModel.isScanditScannerEnabled();
		
		// Must run after the fields above are set, since initViews reads the model texts and the
		// initial state.
		initViews(context, null);
	}
	

	/**
	 * Asks the hook manager for a Scandit barcode picker view and stores it, if one is provided.
	 */
	public void initScandit() {
		// The hook fills the map in place; a missing "scandit_barcode_picker" entry leaves the
		// picker null.
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("content_object", multitypeBarcodeInputReactorModel.contentObject);
		ReactorController.reactorController.getHookManager().throwHook("initScandit", hook_data);
		this.scanditBarcodePicker = (View)hook_data.get("scandit_barcode_picker");
	}
	
	/**
	 * This method starts the scandit barcode scan.
	 */
	public void startScanditScanning() {
		if (tabsSetup) {
			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			ReactorController.reactorController.getHookManager().throwHook("startScanditScanning", hook_data);
		}
	}
	
	/**
	 * This method stops the scandit barcode scan.
	 */
	public void stopScanditScanning() {
		if (tabsSetup) {
			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			ReactorController.reactorController.getHookManager().throwHook("stopScanditScanning", hook_data);
		}
	}
	
	/**
	 * Reads text and format from the map the hook filled; a missing key stores null, which counts
	 * as no barcode.
	 */
	public void getScanditBarcode() {
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		ReactorController.reactorController.getHookManager().throwHook("getScanditBarcode", hook_data);
		scannedBarcodeText = (String)hook_data.get("scanned_barcode_text");
		barcodeFormat = (String)hook_data.get("scanned_barcode_format");
	}
	
	/**
	 * Stores the picker's result and advances at once, passing the answer packet to the model's
	 * next button.
	 */
	public void scanditDidScanBarcode(String text, String format) {
		scannedBarcodeText = text;
		barcodeFormat = format;
		this.multitypeBarcodeInputReactorModel.invokeNextButton(getAnswer());
	}

	@Override
	public SayUIInterface getModel() {
		return this.multitypeBarcodeInputReactorModel;
	}

	/**
	 * initViews
	 * 
	 * This member function initializes the Views. This is called by the constructor.
	 * @param context - current activity context reference.
	 */
	protected void initViews(final Context context, AttributeSet attrs) {
		// Builds the screen in this order: root layout, inflated tab layout, tabs, colours,
		// initial tab, then toolbar and toolbar state.
		currentactivitycontext = context;
		
		// The toolbar is created first but added last, so it is laid out after the inflated
		// content inside the RelativeLayout.
		View tb = this.getBottomToolbar(context);
		
		rootView = new RelativeLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C5"));
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.say_ui_multitype_barcode_layout, rootView);
		
		tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
		// TabHost.setup() is required before tabs can be added to a TabHost inflated from a
		// layout.
		tabHost.setup();
		tabHost.setOnTabChangedListener(onTabChangeListener);
		tabHost.getTabWidget().setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
		addTabs();
		tabsSetup = true;
		
		// Paints every indicator as unselected before the initial tab is highlighted.
		for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C6"));
			TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(1);
			tv.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
		}	
		
		// Picks the first available tab by the fallback order of getValidatedInitialStatus; with
		// no tabs at all nothing is selected.
		if (this.getValidatedInitialStatus() != null) {
			tabHost.setCurrentTabByTag(this.getValidatedInitialStatus());
			tabHost.getCurrentTabView().setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
			TextView tv = (TextView)tabHost.getCurrentTabView().findViewById(1);
			tv.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C6"));
		}
		
		// inputType now holds whatever the tab change listener last set, or the initial state if
		// the listener did not run.
		if (this.inputType.equalsIgnoreCase(this.multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA)) {
			if (this.scanditBarcodePicker != null) {
				startScanditScanning();
			}
		}
		
		rootView.addView(tb);
		// Sets the first toolbar state; with no answer yet this is the skip state.
		validateAnswer();
	}
	
	
	/**
	 * Adds every item whose "enabled" is true, in list order. If none is enabled, it adds only
	 * items whose id equals the initial state; for example, with camera and manual both disabled
	 * and initial state "manual", only the manual tab appears, and with no match there are no
	 * tabs.
	 */
	private void addTabs() {
		List<JSONObject> items = multitypeBarcodeInputReactorModel.getItemList();
		boolean item_added = false;
		for(int i = 0; i < items.size(); i++) {
			JSONObject item = items.get(i);
			boolean enabled = item.optBoolean("enabled");
			if (enabled) {
				addTab(item);
				item_added = true;
			}
		}
		if (item_added == false) {
			for(int i = 0; i < items.size(); i++) {
				JSONObject item = items.get(i); 
				String id = item.optString("id");
				if (id.equals(this.initialState)) {
					addTab(item);
				}
			}
		}
	}
	
	/**
	 * The tab's content is created by the factory the first time TabHost shows that tab, not here;
	 * tabStatus records the id straight away.
	 */
	private void addTab(JSONObject item) {
		final String id = item.optString("id");
		final String text = item.optString("text");
		String label = item.optString("label");
		LinearLayout indicator = getTabIndicatorView(label);
		TabHost.TabSpec spec = tabHost.newTabSpec(id).setIndicator(indicator).setContent(
			new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return createInputView(id, text);
				}			
		});
		tabStatus.put(id, true);
		tabHost.addTab(spec);
	}
	
	/**
	 * Width 0 with weight 1 makes all indicators share the tab bar equally, each 50 dp high; the
	 * label's id 1 is what the tab change listener and initViews look up.
	 */
	private LinearLayout getTabIndicatorView(String label) {
		LinearLayout ll = new LinearLayout(currentactivitycontext);
		int DP_50 = getDpInPx(currentactivitycontext, 50);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
		TextView tv = new TextView(currentactivitycontext);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setMinLines(1);
		tv.setMaxLines(2);
		tv.setText(label);
		tv.setTextSize(17);
		tv.setId(1);
		tv.setGravity(Gravity.CENTER);
		this.setCustomFontForView(currentactivitycontext, tv);
		tv.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C8"));
		ll.addView(tv);
		
		ll.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, DP_50, 1);
		lp.setMargins(1, 0, 1, 0);
		ll.setLayoutParams(lp);

		return ll;
	}

	/**
	 * Chooses the input view by tab id; any id other than clicker or manual gets the camera view.
	 */
	protected View createInputView(String id, String text) {
		View view = null;
		
		if (id.equals(this.multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA)) {
			view = this.getCameraInputView(text);
		} else if (id.equals(this.multitypeBarcodeInputReactorModel.IDENTIFIER_CLICKER)) {
			view = this.getClickerInputView(text);
		} else if (id.equals(this.multitypeBarcodeInputReactorModel.IDENTIFIER_MANUAL)) {
			view = this.getManualInputView(text);
		} else {
			view = this.getCameraInputView(text);
		}
		
		return view;
	}
	
	/**
	 * Inflates the manual layout and keeps its EditText; the watcher copies every edit into
	 * scannedBarcodeText and refreshes the toolbar, so the answer follows the field as it is
	 * typed.
	 */
	private View getManualInputView(String text) {
		LinearLayout manual_input_layout = (LinearLayout)LayoutInflater.from(currentactivitycontext).inflate(R.layout.say_ui_multitype_barcode_manual_layout, null, false);
		TextView tv = (TextView)manual_input_layout.findViewById(R.id.text_label);
		tv.setText(text);
		this.setCustomFontForView(currentactivitycontext, tv);
		tv.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
		manualInputView = (EditText)manual_input_layout.findViewById(R.id.text_input);
		manualInputView.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
		this.setCustomFontForView(currentactivitycontext, manualInputView);
		manualInputView.addTextChangedListener(new TextWatcher() {
       		@Override
       		public void onTextChanged(CharSequence s, int start, int before, int count) {
       			scannedBarcodeText = s.toString();
       			validateAnswer();
       		}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//Non functional
			}

			@Override
			public void afterTextChanged(Editable s) {
				//Non functional
			}
		});
		return manual_input_layout;
	}
	
	/**
	 * Inflates the clicker layout; the image is shown only when the model supplies one. Text is
	 * taken only when the editor action fires, and the screen then advances at once.
	 */
	private View getClickerInputView(String text) {
		LinearLayout clicker_layout = (LinearLayout)LayoutInflater.from(currentactivitycontext).inflate(R.layout.say_ui_multitype_barcode_clicker_layout, null, false);
		TextView tv = (TextView)clicker_layout.findViewById(R.id.text_label);
		tv.setText(text);
		this.setCustomFontForView(currentactivitycontext, tv);
		tv.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));

		ImageView iv = (ImageView)clicker_layout.findViewById(R.id.clicker_image);
		Bitmap image = this.multitypeBarcodeInputReactorModel.getClickerImage();
		if (image != null) {
			iv.setImageBitmap(image);
			iv.setVisibility(View.VISIBLE);
		}
		else {
			iv.setVisibility(View.GONE);
		}
		
		clickerInputView = (EditText)clicker_layout.findViewById(R.id.text_input);
		clickerInputView.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
		this.setCustomFontForView(currentactivitycontext, clickerInputView);
		clickerInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // Accepts the search or done IME actions, or an Enter key-down event.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
	            	// IME actions arrive with a null event; Shift+Enter is not handled, so it does
	            	// not submit.
	            	if (event == null || !event.isShiftPressed()) {
	            		handled = true;
	            		scannedBarcodeText = clickerInputView.getText().toString();
	            		multitypeBarcodeInputReactorModel.invokeNextButton(getAnswer());
	            	}
	            }
	            return handled;
	        }
	    });
		// TYPE_NULL keeps the soft keyboard from opening for this field, so its text arrives from
		// key events.
		clickerInputView.setInputType(InputType.TYPE_NULL);

		return clicker_layout;
	}

	/**
	 * Asks for the picker only when the model enables it; without a picker the label shows the
	 * not-enabled text instead of the tab text.
	 */
	private View getCameraInputView(String text) {
		if (this.scanditScannerEnabled) {
			initScandit();
		}
		
		RelativeLayout camera_layout = (RelativeLayout)LayoutInflater.from(currentactivitycontext).inflate(R.layout.say_ui_multitype_barcode_camera_layout, null, false);
		TextView tv = (TextView)camera_layout.findViewById(R.id.barcode_label);
		tv.setText(text);
		this.setCustomFontForView(currentactivitycontext, tv);
		tv.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));

		//Place the scandit barcode scanner right here on the UI.
		if (scanditBarcodePicker != null) {
			RelativeLayout rl = ((RelativeLayout)camera_layout.findViewById(R.id.barcode_scandit));
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			rl.addView(scanditBarcodePicker, rlp);
		}
		else {
			tv.setText(this.scanditNotEnabledText);
		}
		
		return camera_layout;
	}
	
	/**
	 * Fallback order: the initial state if its tab exists, then camera, clicker, manual; null when
	 * no tab was added. For example, initial state "manual" with only camera and clicker tabs
	 * gives camera.
	 */
	public String getValidatedInitialStatus() {
		if (this.tabStatus.get(this.initialState) != null && this.tabStatus.get(this.initialState) == true)
			return this.initialState;
		else if (this.tabStatus.get(multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA) != null && this.tabStatus.get(multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA) == true)
			return multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA;
		else if (this.tabStatus.get(multitypeBarcodeInputReactorModel.IDENTIFIER_CLICKER) != null && this.tabStatus.get(multitypeBarcodeInputReactorModel.IDENTIFIER_CLICKER) == true)
			return multitypeBarcodeInputReactorModel.IDENTIFIER_CLICKER;
		else if (this.tabStatus.get(multitypeBarcodeInputReactorModel.IDENTIFIER_MANUAL) != null && this.tabStatus.get(multitypeBarcodeInputReactorModel.IDENTIFIER_MANUAL) == true)
			return multitypeBarcodeInputReactorModel.IDENTIFIER_MANUAL;
		else
			return null;
	}
	
	/**
	 * Hides the keyboard and stops picker scanning before the screen goes away.
	 */
	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		
		InputMethodManager inputMethodManager = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		if (scanditBarcodePicker != null) {
			stopScanditScanning();
		}
	}
	
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}

	
	/**
	 * On the manual tab the keyboard is requested again once the screen is shown.
	 */
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		if (inputType.equals(multitypeBarcodeInputReactorModel.IDENTIFIER_MANUAL) && manualInputView != null) {
			manualInputView.clearFocus();
			InputMethodManager inputMethodManager = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(manualInputView, 0);
		}
	}

	
	@Override
	public void onActivityPause() {
		super.onActivityPause();
		
		if (scanditBarcodePicker != null) {
			stopScanditScanning();
		}
	}

	/**
	 * Restarts picker scanning after a pause, but only while the camera tab is current.
	 */
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		
		if (inputType.equals(multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA)) {
			if (scanditBarcodePicker != null) {
				startScanditScanning();
			}
		}
	}
	
	/**
	 * An empty answer permanently sets inputType to the no-barcode identifier; it changes again
	 * only on the next tab switch. For example, an empty manual field yields a no-barcode packet
	 * with null or empty text.
	 */
	@Override
	public Object getAnswer() {
		if (scannedBarcodeText == null || "".equals(scannedBarcodeText)) {
			inputType = multitypeBarcodeInputReactorModel.IDENTIFIER_NO_BARCODE;
		}
		
		return multitypeBarcodeInputReactorModel.getAnswerPacket(inputType, scannedBarcodeText, this.barcodeFormat);
	}
	
	/**
	 * Three cases: no text gives the skip label and state; manual text gives the OK label; any
	 * other text gives the model's "NEXT" label. The result is always true.
	 */
	private boolean validateAnswer() {
		String alert = multitypeBarcodeInputReactorModel.getToolbarText("NEXT");
		SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;
		
		if (scannedBarcodeText == null || "".equals(scannedBarcodeText)) {
			alert = nobarcodeCmdText;
			state = SayUIToolbar.ToolbarState.StateSkip;
			this.toolbar.updateNextButton(alert, state);
		}
		else if(inputType.equals(multitypeBarcodeInputReactorModel.IDENTIFIER_MANUAL) && scannedBarcodeText != null && !scannedBarcodeText.equals("")) {
			alert = okCmdText;
			state = SayUIToolbar.ToolbarState.StateNext;
			this.toolbar.updateNextButton(alert, state);
		} else {
			this.toolbar.updateNextButton(alert, state);
		}
		return true;
	}

	
	/**
	 * Cancels the autofocus watchdog, then schedules the next focus 2000 ms after a success or 200
	 * ms after a failure; the loop stops once RequestAutoFocusTask sees a result.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (onAutoFocusTimer != null) {
			synchronized(onAutoFocusTimer) {
				onAutoFocusTimer.purge();
				onAutoFocusTimer.cancel();
			}
		}
		
		if (success) {
			this.requestAutoFocus(2000);
		}
		else {
			this.requestAutoFocus(200);
		}
	}

	/**
	 * Handles one frame from the one-shot callback: it cancels the frame watchdog, crops the
	 * framing area, rotates and binarizes it, and tries a ZXing decode.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		if (onPreviewFrameTimer != null) {
			synchronized(onPreviewFrameTimer) {
				onPreviewFrameTimer.purge();
				onPreviewFrameTimer.cancel();
			}
		}
		
		if (isCameraOpen()) {
			long start_time = System.currentTimeMillis();
			
			Camera.Size size = camera.getParameters().getPreviewSize();
			int preview_format = cameraPreview.getPreviewFormat();
			// A format of 0 or an empty format string from the preview falls back to the camera
			// parameters.
			if (preview_format == 0) preview_format = camera.getParameters().getPreviewFormat();
			String preview_format_string = cameraPreview.getPreviewFormatString();
			if (preview_format_string == null || preview_format_string.equalsIgnoreCase("")) preview_format_string = camera.getParameters().get("preview-format");
			Result result = null;
			CameraFrameLuminanceSource cfls;
			Rect framing_rect;
			
			int disp_rot = cameraPreview.getImageOrientationRotation();
			// For rotation 0 or 2 the framing rect is taken directly in sensor width and height.
			if (disp_rot == 0 || disp_rot == 2) {
				framing_rect = getFramingRect( 0, 0, size.width, size.height);
				cfls = CameraFrameLuminanceSource.createLuminanceSource(data, size.width, size.height, framing_rect, preview_format, preview_format_string);	
			}
			else {
				// Otherwise the rect is computed for the swapped size and then transposed back
				// into buffer space. For example, 1280x720 at rotation 1 gives (72,496,648,784),
				// transposed to (496,72,784,648): 288 wide and 576 high inside the buffer.
				framing_rect = getFramingRect( 0, 0, size.height, size.width);
				framing_rect.set(framing_rect.top, framing_rect.left, framing_rect.bottom, framing_rect.right);
				cfls = CameraFrameLuminanceSource.createLuminanceSource(data, size.width, size.height, framing_rect, preview_format, preview_format_string);	
			}

			// Rotation follows the crop, so the decoder sees the barcode upright for the display.
			cfls = getRotatedSurface(cfls);
			BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(cfls));
			try {
				// A ReaderException only means no barcode was found in this frame; the result
				// stays null.
				result = this.multitypeBarcodeInputReactorModel.getMultiFormatReader().decodeWithState(bmp);
			}
			catch(ReaderException ex) {
			}
			finally {
				// The reader is reset after every attempt, so state from one frame does not carry
				// into the next.
				multitypeBarcodeInputReactorModel.getMultiFormatReader().reset();
			}
			
			
			if (result != null) {
				scanSucceeded(result, cfls);
			} else {
				// Only a failed frame schedules another request; a success ends the loop through
				// lastSuccessfulResult.
				requestPreviewFrame(frameSleep);
			}

			Console.println("Handling of preview frame took " + (System.currentTimeMillis() - start_time) + "ms");
		}
	}
	
	/**
	 * Sleeps on the calling thread up to 10 times at 500 ms (about 5 seconds) waiting for the
	 * camera to open, then schedules the first frame and focus requests whether it opened or not.
	 */
	public void requestBarcodeStart(long preview_delay, long autofocus_delay) {	
		//Wait for cameraPreview.camera to finish opening
		SayUICameraPreview camera = cameraPreview;
		for(int i = 0; i < 10; i++ )
		{
			if(camera == null || !isCameraOpen() )
			{
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException ie) {}
			}
			else {
				break;
			}
		}
		
		requestPreviewFrame(preview_delay);
		requestAutoFocus(autofocus_delay);
	}
	
	/**
	 * Watchdog task: if no frame arrived within 3 seconds, it asks again after 500 ms.
	 */
	private class CallPreviewFrameTask extends TimerTask {

		@Override
		public void run() {
			Console.println("Calling requestPreviewFrame again!");
			requestPreviewFrame(500);
		}
		
	}
	
	/**
	 * Does nothing once a result exists. Otherwise it replaces the frame watchdog and arms a
	 * one-shot callback, so each request delivers at most one frame to onPreviewFrame.
	 */
	private class RequestPreviewFrameTask extends TimerTask {

		@Override
		public void run() {
			if (lastSuccessfulResult == null) {
				try {
					Camera cam = cameraPreview.previewCamera;
					if (cam != null && isCameraOpen()) {
						if (onPreviewFrameTimer != null) {
							synchronized(onPreviewFrameTimer) {
								onPreviewFrameTimer.purge();
								onPreviewFrameTimer.cancel();
							}
						}
						onPreviewFrameTimer = new Timer();
						onPreviewFrameTimer.schedule(new CallPreviewFrameTask(), 3000);
						Console.println("Setting one shot preview callback");
						cam.setOneShotPreviewCallback(SayUIMultitypeBarcodeInputViewController.this);
					}
				}
				catch(Exception ex) {
					// Exceptions are printed; if the watchdog was already scheduled, it still
					// retries.
					ex.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Uses the model's shared timer; the delay is in milliseconds.
	 */
	public void requestPreviewFrame(long delay) {
		Timer reactor_timer = this.multitypeBarcodeInputReactorModel.getTimer();
		reactor_timer.schedule(new RequestPreviewFrameTask(), delay);
	}
	
	/**
	 * Clears the previous result so the timer tasks run again. The frame loop restarts only
	 * without a picker, with a camera tab present and current, and with the framing view created.
	 */
	public void resetBarcodeInput() {
		lastSuccessfulResult = null;
		scannedBarcodeText = "";

		if (scanditBarcodePicker == null) {
			if (this.tabStatus.get(multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA) != null && this.tabStatus.get(multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA) == true) {
				if (inputType.equals(multitypeBarcodeInputReactorModel.IDENTIFIER_CAMERA) && framingRectView != null) {
					framingRectView.setVisibility(View.VISIBLE);
					framingRectView.bringToFront();
					requestBarcodeStart(500, 1000);
				}
			}		
		}
		
	}

	
	private boolean isCameraOpen() {
		return cameraPreview.isCameraOpen();
	}
	
	
	/**
	 * Centres a rect half as tall as it is wide, covering 75% of the width at rotation 0 or 2 and
	 * 80% otherwise, with the height capped at h. For example, 1280x720 at rotation 0 gives a
	 * width of 960 and a height of 480, so the rect is (160,120,1120,600).
	 */
	public Rect getFramingRect(int x, int y, int w, int h) {
		//hardcoded aspect ratio for now
		float framescale = 0.8f;
		int disp_rot = cameraPreview.getImageOrientationRotation();

		switch(disp_rot) {
		    case 0:
		    case 2:
		    	framescale = 0.75f;
		    	break;
		}
		
		int new_w = (int)(w*framescale);
		int new_h = new_w * 1 / 2;
		if(new_h > h) new_h = h;
		

		//centered
		int left = x + (w - new_w) / 2;
		int top = y + (h - new_h) / 2;

		return new Rect(left, top, left + new_w, top + new_h);
	}
	
	/**
	 * Wraps a new SayUICameraPreview, with this controller as its callback, in a layout; any
	 * Throwable during creation returns a text view instead.
	 */
	public View getCameraPreview(final Context context) {
		View camera_preview_layout;

		try {
			camera_preview_layout = new RelativeLayout(context);

			RelativeLayout.LayoutParams crlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			crlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			cameraPreview = new SayUICameraPreview(context, this, multitypeBarcodeInputReactorModel);
			((RelativeLayout) camera_preview_layout).addView(cameraPreview, crlp);
		} catch(Throwable t) {
			View msgview = new TextView(context);
			((TextView)msgview).setText("Camera not supported on this device");
			this.setCustomFontForView(context, msgview);
			camera_preview_layout = msgview;
		}

		return camera_preview_layout;
	}
	
	/**
	 * Keeps the new view in framingRectView; any Throwable returns a text view and leaves
	 * framingRectView unset.
	 */
	public View getFramingRectView(final Context context) {
		View frame_layout;

		try {
			framingRectView = new FramingRectView(context, this);
			frame_layout = (View)framingRectView;
		} catch(Throwable t) {
			View msgview = new TextView(context);
			((TextView)msgview).setText("Camera not supported on this device");
			this.setCustomFontForView(context, msgview);
			frame_layout = msgview;
		}
		return frame_layout;
	}

	/**
	 * Holds the views of the inflated result overlay; the rescan and scanned layouts use colour C2
	 * at alpha 127 of 255, about half transparent.
	 */
	private class SayUIBarcodePreview {
		public TextView scannedNumber;
		public LinearLayout scannedLayout;
		public TextView scannedText;
		public LinearLayout rescanLayout;
		public TextView rescanText;
		public FrameLayout previewLayout;
		
		public SayUIBarcodePreview(Context context) {
			previewLayout = new FrameLayout(context);
			LayoutInflater mInflater = LayoutInflater.from(context);
			mInflater.inflate(R.layout.say_ui_barcode_result_view, previewLayout);
			
			rescanLayout = (LinearLayout)previewLayout.findViewById(R.id.rescan_layout);
			rescanLayout.setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
			rescanLayout.getBackground().setAlpha(127);
			scannedLayout = (LinearLayout)previewLayout.findViewById(R.id.scanned_layout);
			scannedLayout.setBackgroundColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C2"));
			scannedLayout.getBackground().setAlpha(127);
			
			rescanText = (TextView)previewLayout.findViewById(R.id.rescan_text);
			rescanText.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C5"));
			setCustomFontForView(context, rescanText);
			rescanText.setText(multitypeBarcodeInputReactorModel.getStyleString("sayui-barcode-rescan", "Re-scan"));

			scannedText = (TextView)previewLayout.findViewById(R.id.scanned_text);
			scannedText.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C5"));
			setCustomFontForView(context, scannedText);

			scannedNumber = (TextView)previewLayout.findViewById(R.id.scanned_number);
			scannedNumber.setTextColor(multitypeBarcodeInputReactorModel.getColorForIdentifier("C5"));
			setCustomFontForView(context, scannedNumber);
		}
	}
	
	/**
	 * The padding is applied in a posted Runnable so it runs after layout; it pushes the overlay
	 * down by the top of the preview's first child, or by 0 if that lookup throws.
	 */
	public void initBarcodePreview(final Context context) {
		barcodePreview = new SayUIBarcodePreview(context);
		cameraPreview.post(new Runnable() {
		    public void run() {
		    	 int top = 0;
		         try {
		                 top = cameraPreview.getChildAt(0).getTop();
		         }
		         catch(Exception ex) {
		                 //do nothing
		         }
		         barcodePreview.previewLayout.setPadding(barcodePreview.previewLayout.getLeft(), barcodePreview.previewLayout.getTop() + top, barcodePreview.previewLayout.getRight(), barcodePreview.previewLayout.getBottom());
		    }
		});
	}
	
	@Override
	public ImageView getImagePreview() {
		return imagePreview;
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
	}
	
	@Override
	public Bitmap createScaledRotatedBitmap(byte[] data) {
		// The bitmap is rotated by the preview's current orientation angle.
		float rotation = cameraPreview.getImageOrientationAngle();
		return this.multitypeBarcodeInputReactorModel.createScaledRotatedBitmap(data, rotation);
	}
	
	@Override
	public void onCameraSurfaceViewSizeChanged(int width, int height, int oldw, int oldh) {
		Console.println("Camera SurfaceView size changed to " + width + "x" + height);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// framingRectView is null until getFramingRectView has created it, as without a camera tab.
		if(framingRectView != null) {
			framingRectView.requestLayout();
		}
	}
		
	/**
	 * Rotation index r is undone by 4 - r counter-clockwise steps, so 1, 2 and 3 give 3, 2 and 1;
	 * index 0 is left unchanged.
	 */
	public CameraFrameLuminanceSource getRotatedSurface(CameraFrameLuminanceSource cfls) {
		switch(cameraPreview.getImageOrientationRotation()) {
		    case 1: cfls = cfls.rotateDataCounterClockwise(3);
	    		break;
		    case 2: cfls = cfls.rotateDataCounterClockwise(2);
		    	break;
		    case 3: cfls = cfls.rotateDataCounterClockwise(1);
		    	break;
		}

		return cfls;
	}
	
	/**
	 * Sets lastSuccessfulResult first so pending frame and focus tasks stop, then stores text and
	 * format and advances with the answer.
	 */
	public void scanSucceeded(Result result, CameraFrameLuminanceSource cfls) {
		Console.println("RESULT = " + result.getText());
		lastSuccessfulResult = result.getText();
		scannedBarcodeText = result.getText();
		barcodeFormat = result.getBarcodeFormat().name();
		multitypeBarcodeInputReactorModel.invokeNextButton(getAnswer());
	}

	/**
	 * Watchdog task: if autofocus has not reported within 3 seconds, it asks again after 500 ms.
	 */
	private class CallAutoFocusTask extends TimerTask {

		@Override
		public void run() {
			Console.println("Calling requestAutoFocus again!");
			requestAutoFocus(500);
		}
		
	}

	
	/**
	 * Mirrors RequestPreviewFrameTask for focus: once a result exists it does nothing, otherwise
	 * it replaces the watchdog and starts one autofocus.
	 */
	private class RequestAutoFocusTask extends TimerTask {

		@Override
		public void run() {
			if (lastSuccessfulResult == null) {
				try {
					Camera cam = cameraPreview.previewCamera;
					if (cam != null && isCameraOpen()) {
						if (onAutoFocusTimer != null) {
							synchronized(onAutoFocusTimer) {
								onAutoFocusTimer.purge();
								onAutoFocusTimer.cancel();
							}
						}
						onAutoFocusTimer = new Timer();
						onAutoFocusTimer.schedule(new CallAutoFocusTask(), 3000);
						Console.println("Initiating autofocus");
						cam.autoFocus(SayUIMultitypeBarcodeInputViewController.this);
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Schedules on the model's shared timer; the delay is in milliseconds.
	 */
	public void requestAutoFocus(long delay) {
		Timer reactor_timer = this.multitypeBarcodeInputReactorModel.getTimer();
		reactor_timer.schedule(new RequestAutoFocusTask(), delay);
	}

	/**
	 * Draws the scan frame over the preview, using the same getFramingRect as the decoder so the
	 * drawn frame matches the decoded area.
	 */
	public class FramingRectView extends View {
		private ShapeDrawable framingShape, backgroundShape;
		private Paint textPaint = new Paint();
		private Paint textBkgPaint  = new Paint();
		
		public FramingRectView(final Context context, SayUIViewController controller) {
			super(context);
			this.framingShape = new ShapeDrawable(new RectShape());
			framingShape.getPaint().setColor(controller.getModel().getColorForIdentifier("C7"));
			framingShape.getPaint().setStyle(Paint.Style.STROKE);
			// The frame is stroked 4 dp wide in colour C7.
			framingShape.getPaint().setStrokeWidth(controller.getDpInPx(context, 4));
			
			textBkgPaint.setColor(0);
			textBkgPaint.setStyle(Paint.Style.FILL);
			
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(32);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Rect  framingShapeRect = getFramingRect(0, 0, getWidth(), getHeight());
			framingShape.setBounds(framingShapeRect);
			Path framePath = new Path();
			// The outer rect is clockwise and the hole counter-clockwise, so under the default
			// winding fill the area inside the frame is left unpainted.
			framePath.addRect(0, 0, getWidth(), getHeight(),  Path.Direction.CW);
			int frame_x = (getWidth()-framingShapeRect.width())/2;
			int frame_y = (getHeight()-framingShapeRect.height())/2;
			// The hole is 1 pixel larger on each side than the frame rect.
			framePath.addRect(frame_x-1, frame_y-1, frame_x+framingShapeRect.width()+1,frame_y+framingShapeRect.height()+1, Path.Direction.CCW);
			framePath.close();
			canvas.drawPath(framePath, textBkgPaint);
			framingShape.draw(canvas);
			if (lastSuccessfulResult == null) {
				textPaint.setTextSize(12);
				
				float textHeight = textPaint.descent() - textPaint.ascent();
				textPaint.setTextScaleX(1.0f);
			}
			requestLayout();
		}
		
	}

	/**
	 * Hides the framing view and removes the result overlay from the preview layout when both
	 * exist.
	 */
	private void hideViews() {
		if (framingRectView != null) {
			framingRectView.setVisibility(View.GONE);
		}
		if (barcodePreview != null && cameraPreviewLayout != null) {
			((RelativeLayout)cameraPreviewLayout).removeView(barcodePreview.previewLayout);
		}		
	}
	/**
	 * Hides the overlays and stops the camera before the base class advances; invokePreviousButton
	 * does the same before going back.
	 */
	@Override
	public void invokeNextButton() {
		hideViews();
		if(cameraPreview != null) {
			cameraPreview.stopCamera();
		}
		super.invokeNextButton();
	}

	@Override
	public void invokePreviousButton() {
		hideViews();
		if(cameraPreview != null) {
			cameraPreview.stopCamera();
		}
		super.invokePreviousButton();
	}
}
