/*
 * Runs a barcode entry screen that offers its answer through up to three tabs (camera scan,
 * clicker entry and numeric manual entry) plus a no-barcode button, all of which store the value
 * and end in invokeAfterScanCommand. The camera tab either embeds a picker view supplied through
 * hooks or decodes preview frames itself. In that case scheduled tasks ask the camera for one
 * frame and one autofocus at a time, and 3-second watchdog timers re-ask if a callback never
 * comes. onPreviewFrame crops the frame to the framing rectangle drawn on screen, rotates it and
 * decodes it with a reused ZXing reader, and a stored result stops the loops. initController must
 * run before createContentView, because the tab maps and enabled items it builds decide which tabs
 * exist and which one opens first.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.BarcodeInputItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.CameraPreviewInterface;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.Re4ctorTabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Camera callbacks and tab changes come back to this instance. The parent class provides the
 * camera preview used here through super.createContentView, getCameraPreview and setUseCamera.
 */
public class MultiTypeBarcodeInputController extends ImageInputViewController implements TabHost.OnTabChangeListener, Camera.PreviewCallback, Camera.AutoFocusCallback{

	/**
	 * Dark overlay stacked over the built-in camera preview; resetBarcodeInput hides it when
	 * scanning starts.
	 */
	View backgroundView;
	Re4ctorTabHost tabHost;
	TabHost.TabSpec[] specs;
	FramingRectView framingRectView;

	
	
	/**
	 * Only the enabled input items, in tab order. If none is enabled, it holds the single item
	 * whose id equals initialState. It stays null when the content object has no items, and then
	 * no tabs are added.
	 */
	BarcodeInputItem[] barcodeInputItems;
	/**
	 * Maps an item id to the tab position given in addTabs. createContentView uses it to find a
	 * tab's indicator view.
	 */
	HashMap<String,Integer> tabIndex;
	/**
	 * Maps each item id to its enabled flag, disabled items included. Camera restarts, the initial
	 * tab choice and showing the keyboard are all gated on it.
	 */
	HashMap<String,Boolean> tabStatus;
	
	public final String INPUT_TYPE_CAMERA = "camera";
	public final String INPUT_TYPE_CLICKER = "clicker";
	public final String INPUT_TYPE_MANUAL = "manual"; 
	public final String INPUT_TYPE_NOBARCODE = "nobarcode";
	
	/**
	 * Current mode. Tab changes, the no-barcode button and the two answer setters change it, and
	 * it is sent as the input_type answer.
	 */
	private String inputType;

	EditText clickerInputView;
	EditText manualInputView; 
	CustomButton noBarcodeButton;
	CustomButton okButton;

	private String nobarcodeCmdText = "";
	private String okCmdText = "";
	private String initialState = "";

	MultiFormatReader multiFormatReader = null;

	TextProperties textProperties; 
	
	/**
	 * Holds initialState only until the first onTabChanged call, which it then filters.
	 */
	private String initialStateCheckFirstTime;

	View previousTab = null;

	/**
	 * Delay in ms before the next preview frame is requested after a frame fails to decode, read
	 * from "frame-sleep" (default 1000).
	 */
	private long frameSleep;
	private boolean debugModeEnabled; 

	/**
	 * While this is non-null the preview and autofocus tasks do nothing, so a successful decode
	 * ends both loops until resetBarcodeInput clears it.
	 */
	Result lastSuccessfulResult = null;
	
    /**
     * Filled by camera decoding, clicker entry, manual entry or the hook query, and read by
     * getResult.
     */
    private String scannedBarcodeText = null; 
    private String barcodeFormat;
    
    /**
     * When non-null, FramingRectView draws this image in place of the stroked green rectangle.
     */
    NinePatchDrawable frameImage = null;
	Drawable retrieveFrame; 
 
    /**
     * Watchdogs, one per loop, that re-request a frame or a focus after 3 s if the camera callback
     * never arrives. Each callback cancels its own watchdog.
     */
    Timer onPreviewFrameTimer = null;
    Timer onAutoFocusTimer = null;
    
    /**
     * View returned by the "initScandit" hook. When non-null it replaces built-in decoding, the
     * framing overlay and the parent's camera.
     */
    View scanditBarcodePicker = null;
    private boolean scanditScannerEnabled = false;
    
	@Override
	public void initController(){
		super.initController(); 
		tabIndex = new HashMap<String,Integer>();
		tabStatus = new HashMap<String,Boolean>();

		// One reader is reused for every frame and reset after each decode attempt in
		// onPreviewFrame.
		multiFormatReader = new MultiFormatReader(); 
		multiFormatReader.setHints(createHints()); 

		debugModeEnabled = getObject().getBooleanProperty("debug-mode",false);

		frameSleep = getObject().getPropertyInt("frame-sleep",1000);

		nobarcodeCmdText = contentObject.getPropertyString("nobarcode_cmd_txt","No Barcode");
		okCmdText = contentObject.getPropertyString("ok_cmd_txt","OK");

		initialState = contentObject.getPropertyString("initial_state",INPUT_TYPE_CAMERA);

		scanditScannerEnabled = contentObject.getBooleanProperty("scandit_scanner_enabled", false); 
		createInputItems();

	}

	/**
	 * Passes the content object to the hook and takes back whatever view the handler left under
	 * "scandit_barcode_picker". If the key is missing the field stays null and the built-in camera
	 * path is used.
	 */
	public void initScandit(){
		HashMap<String,Object> hook_data = new HashMap<String,Object>();
		hook_data.put("content_object", contentObject);
		ReactorController.reactorController.getHookManager().throwHook("initScandit", hook_data);
		scanditBarcodePicker = (View)hook_data.get("scandit_barcode_picker");
	}
	
	public void startScanditScanning(){
		HashMap<String,Object> hook_data = new HashMap<String,Object>();
		ReactorController.reactorController.getHookManager().throwHook("startScanditScanning", hook_data);
	}
	public void stopScanditScanning(){
		HashMap<String,Object> hook_data = new HashMap<String,Object>();
		ReactorController.reactorController.getHookManager().throwHook("stopScanditScanning", hook_data);
	}
	/**
	 * The hook handler is read back through the same map: the text and format it stores there
	 * become the scanned text and format. Keys left unset give null.
	 */
	public void getScanditBarcode(){
		HashMap<String,Object> hook_data = new HashMap<String,Object>();
		ReactorController.reactorController.getHookManager().throwHook("getScanditBarcode", hook_data);
		scannedBarcodeText = (String)hook_data.get("scanned_barcode_text");
		barcodeFormat = (String)hook_data.get("scanned_barcode_format");
	}
	
	/**
	 * Limits decoding to the nine linear formats listed, so two-dimensional codes are never
	 * reported by the built-in path.
	 */
	public  Hashtable createHints() {
		Hashtable hints = new Hashtable(3);
		Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
		decodeFormats.add(BarcodeFormat.UPC_A); 
		decodeFormats.add(BarcodeFormat.UPC_E); 
		decodeFormats.add(BarcodeFormat.EAN_13);  
		decodeFormats.add(BarcodeFormat.EAN_8);
		decodeFormats.add(BarcodeFormat.RSS_14); 
		decodeFormats.add(BarcodeFormat.CODE_39); 
		decodeFormats.add(BarcodeFormat.CODE_93);  
		decodeFormats.add(BarcodeFormat.CODE_128);  
		decodeFormats.add(BarcodeFormat.ITF); 
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);  
		return hints;
	}
	
    /**
     * Builds the root with the tab host and a no-barcode button, adds one tab per enabled item,
     * styles the tab indicators and then selects the validated initial tab. The listener is
     * attached before addTabs, because TabHost selects the first tab as it is added and calls
     * onTabChanged for it.
     */
    public View createContentView(){
    	RelativeLayout rl = new RelativeLayout(getContext());
		rl.setId(1);
    	
        tabHost = new Re4ctorTabHost(getContext(),null);
    	tabHost.setTabLayout(contentObject.getPropertyString("menu-valign","top"));
    	tabHost.setOnTabChangedListener(this); 
    	tabHost.setId(2);
		
        textProperties = reactorSection.getStyleFont("txt-font",getStyleClass(),new TextProperties());
		textProperties.setTextColor(getSection().getStyleColor("txt-clr",getStyleClass(),Color.BLACK));

        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
		tlp.addRule(RelativeLayout.BELOW, rl.getId());
        rl.addView(tabHost,tlp);
        
		noBarcodeButton = new CustomButton(getContext()); 
		RelativeLayout.LayoutParams cblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT); 
		cblp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, tabHost.getId());
		rl.addView(noBarcodeButton, cblp);
		noBarcodeButton.setText(getCompiledText(nobarcodeCmdText));
		noBarcodeButton.setTextColor(getSection().getStyleColor("cmd-txt-clr",getStyleClass(),Color.BLACK));
		// Skips entry without setting scannedBarcodeText, so getResult reports whatever was stored
		// before, or "" if nothing was.
		noBarcodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputType = INPUT_TYPE_NOBARCODE; 
				invokeAfterScanCommand();
			}  		
		});

        addTabs(tabHost);
        tabHost.getTabWidget().setBackgroundColor(getSection().getStyleColor("bkg-clr",getStyleClass(),Color.argb(80,200,200,200)));
        
        // Enables and colours each item's indicator, which it finds through the position recorded
        // in tabIndex.
        if(barcodeInputItems != null){
	        for(int i = 0; i < barcodeInputItems.length ; i++){
			    if (tabIndex.get(barcodeInputItems[i].getId()) != null) {
					tabHost.getTabWidget().getChildTabViewAt(tabIndex.get(barcodeInputItems[i].getId()).intValue()).setEnabled(barcodeInputItems[i].isEnabled());
					tabHost.getTabWidget().getChildTabViewAt(tabIndex.get(barcodeInputItems[i].getId()).intValue()).setBackgroundColor(getSection().getStyleColor("tab-bkg-color",getStyleClass(),Color.argb(80,200,200,200)));
			    }
	        }
        }
        
        TabWidget tabWidget = tabHost.getTabWidget();
        int tabChildrenCount = tabWidget.getChildCount();
        // TabWidget is a LinearLayout, so each indicator's params can be cast to
        // LinearLayout.LayoutParams to add a 3 px margin.
        for (int i = 0; i < tabChildrenCount; i++) {
            View currentView = tabWidget.getChildAt(i);
            ((LinearLayout.LayoutParams) currentView.getLayoutParams()).setMargins(3, 3, 3, 0);
        }
        tabWidget.requestLayout();
		
        // When no known id is enabled, no tab is forced and no selection colour is applied.
        if(getValidatedInitialStatus() != null){
	    	tabHost.setCurrentTabByTag(getValidatedInitialStatus());
	        tabHost.getCurrentTabView().setBackgroundColor(getSection().getStyleColor("tab-select-clr",getStyleClass(),Color.argb(80,200,200,200)));
        }
        return rl;
    }
    
    /**
     * Compiles each item's status, label and text through getCompiledText, records its enabled
     * flag, and normalises initialState, which also becomes the first inputType. It then keeps
     * only the enabled items. If none is enabled, it falls back to the item matching initialState
     * and marks it enabled in tabStatus.
     */
    public void createInputItems(){
    	BarcodeInputItem[] items = new BarcodeInputItem[getBarcodeInput().inputItemsLength]; 
    	ArrayList<BarcodeInputItem> item_enabled_list = new ArrayList<BarcodeInputItem>();
    	BarcodeInputItem[] inputItems = getBarcodeInput().getItems();
    	if(inputItems != null){
	    	for(int i = 0; i < inputItems.length; i++){
				inputItems[i].setStatus(getCompiledText(inputItems[i].getStatus()).toString()); 
				inputItems[i].setLabel(getCompiledText(inputItems[i].getLabel()).toString());
				inputItems[i].setText(getCompiledText(inputItems[i].getText()).toString());
				tabStatus.put(inputItems[i].getId(), inputItems[i].isEnabled());
				if(inputItems[i].isEnabled()){item_enabled_list.add(inputItems[i]);}
			}
	    	
	    	initialState = getCompiledText(initialState).toString();
	    	
	    	// A non-blank state is only lowercased, so "Manual" becomes "manual" and an unknown
	    	// value is kept as is. A blank state falls through to the else branch and becomes
	    	// camera.
	    	if(initialState != null && !initialState.trim().equals("") ){
	    		initialState = initialState.toLowerCase();
	    	}else if(initialState == null || (initialState != INPUT_TYPE_CAMERA &&  initialState != INPUT_TYPE_CLICKER &&  initialState != INPUT_TYPE_MANUAL) ){
	    		initialState = INPUT_TYPE_CAMERA;
	    	}
	    	
	    	inputType = initialState;
	    	
			// For example, camera enabled, clicker disabled and manual enabled give [camera,
			// manual], so camera is tab 0 and manual is tab 1.
			if(item_enabled_list.size() > 0){
				barcodeInputItems = new BarcodeInputItem[item_enabled_list.size()];
				for(int index = 0; index < item_enabled_list.size(); index++){
					barcodeInputItems[index] = item_enabled_list.get(index);
				}
			}else{
				// If no item id matches initialState either, barcodeInputItems stays null and no
				// tabs are built.
				for(BarcodeInputItem item:inputItems){
					if(item.getId().equals(initialState)){
						barcodeInputItems = new BarcodeInputItem[1];
						barcodeInputItems[0] = item;
						tabStatus.put(item.getId(), true);
					}
				}
			}

    	}
	}
    
    /**
     * Picks the first enabled tag in the order initialState, camera, clicker, manual, and returns
     * null if none qualifies. For example, initialState "manual" with manual disabled and camera
     * enabled returns camera.
     */
    public String getValidatedInitialStatus(){
    	if(tabStatus.get(initialState) != null && tabStatus.get(initialState).booleanValue() == true){
    		return initialState;
    	}else if(tabStatus.get(INPUT_TYPE_CAMERA) != null && tabStatus.get(INPUT_TYPE_CAMERA).booleanValue() == true){
    		return INPUT_TYPE_CAMERA;
    	}else if(tabStatus.get(INPUT_TYPE_CLICKER) != null && tabStatus.get(INPUT_TYPE_CLICKER).booleanValue() == true){
    		return INPUT_TYPE_CLICKER;
    	}else if(tabStatus.get(INPUT_TYPE_MANUAL) != null && tabStatus.get(INPUT_TYPE_MANUAL).booleanValue() == true){
    		return INPUT_TYPE_MANUAL;
    	}
    	return null;
	}
    
    /**
     * Records initialState for the first-callback guard and adds one tab per item in array order.
     * Each tab's content comes from a factory that calls getInputTypeView with the captured id and
     * text, so each input view is built only when TabHost asks for that tab's content.
     */
    public void addTabs(Re4ctorTabHost th){
    	initialStateCheckFirstTime = initialState;
		if(barcodeInputItems != null && barcodeInputItems.length > 0){
            for(int i = 0; i < barcodeInputItems.length; i++){
                final String id = barcodeInputItems[i].getId();
                final String text = barcodeInputItems[i].getText();
                LinearLayout ll = new LinearLayout(getContext());
                ll.setOrientation(LinearLayout.VERTICAL);
                TextView tv = new TextView(getContext());
                tv.setText(barcodeInputItems[i].getLabel());
                tv.setGravity(Gravity.CENTER);
                reactorSection.getStyleFont("txt-font",getStyleClass(),textProperties).setOnTextView(tv);
                tv.setTextColor(getSection().getStyleColor("tab-txt-clr",getStyleClass(),textProperties.getTextColor()));
                ll.addView(tv);
                ll.setPadding(0, 20, 0, 20);
                // The tab tag is the item id, which is also the tabId that onTabChanged receives
                // and stores as inputType.
                TabHost.TabSpec spec = th.newTabSpec(id).setIndicator(ll).setContent(new TabHost.TabContentFactory() {
                        public View createTabContent(String tag) {
                                return getInputTypeView(id,text);
                        }
                });
                tabIndex.put(barcodeInputItems[i].getId(),i);
                th.addTab(spec);
            }
		}
    }

	/**
	 * Any id other than the three constants also gets the camera view.
	 */
	public View getInputTypeView(String type, String text){
		if(type.equals(INPUT_TYPE_CAMERA)){
			return getCameraInputView(text);
		}else if(type.equals(INPUT_TYPE_CLICKER)){
			return getClickerInputView(text);
		}else if(type.equals(INPUT_TYPE_MANUAL)){
			return getTextInputView(text);
		}else{
			return getCameraInputView(text);
		}
	}
	
    /**
     * Stacks a header label, then either the hook picker view or the parent's camera view, the
     * framing overlay and the dark background view, each positioned below the header. The hook is
     * called again each time this view is built.
     */
    public View getCameraInputView(String text){
    	
    	
    	if(scanditScannerEnabled){
    		initScandit();
    	}
    	
        RelativeLayout rl = new RelativeLayout(getContext());
		rl.setId(1);
    	    	
    	LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
		ll.setId(2);
    	TextView tv = new TextView(getContext());
    	tv.setGravity(Gravity.CENTER); 
    	ll.addView(tv);  
        ll.setPadding(0, 20, 0, 20);
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
		tlp.addRule(RelativeLayout.BELOW, rl.getId());
        rl.addView(ll,tlp);
        tv.setText(text);
        tv.setPadding(10, 10, 10, 10);
        textProperties.setOnTextView(tv); 
    	
    	
    	if(scanditBarcodePicker != null){
    		
            RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
			clp.addRule(RelativeLayout.BELOW, ll.getId());
            rl.addView(scanditBarcodePicker, clp);
            

    	}else{
	        // Camera preview supplied by the parent class. The overlay and background are added
	        // after it so they draw on top.
	        View camera_view = super.createContentView();
	        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
			clp.addRule(RelativeLayout.BELOW, ll.getId());
	        rl.addView(camera_view,clp);
	        
	        framingRectView = new FramingRectView(getContext());    
	        
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT); 
			lp.addRule(RelativeLayout.BELOW, ll.getId());
	        rl.addView(framingRectView, lp);
	
			backgroundView = new View(getContext());
			RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
			blp.addRule(RelativeLayout.BELOW, ll.getId());
	        rl.addView(backgroundView, blp);
	        backgroundView.setBackgroundColor(0xb0000000);
	        backgroundView.setPadding(10, 10, 10, 10);
        }

		return rl;
    }
    
    /**
     * Header, optional icon from the "clicker-choice-img" style, and an EditText with TYPE_NULL.
     * The input method does not treat that field as editable text, so entries arrive as key events
     * and submit on Enter.
     */
    public View getClickerInputView(String text){
        RelativeLayout rl = new RelativeLayout(getContext());
		rl.setId(1);
		
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setId(2);
	 	TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER); 
		ll.addView(tv);    
		ll.setPadding(0, 20, 0, 20);
		tv.setText(text); 
		tv.setPadding(10, 10, 10, 10);
		textProperties.setOnTextView(tv); 
		
		
		ImageView icon_view = new ImageView(getContext());
		 
		Drawable icon = getSection().getDrawable(getSection().getStyleString("clicker-choice-img",getStyleClass(),null));
		if(icon != null){
			icon_view.setImageDrawable(icon);
			icon_view.setPadding(10, 20, 10, 20);
			ll.addView(icon_view);
		}
		
		clickerInputView = new EditText(getContext());
		clickerInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search or done action, or an Enter key-down, submits. IME actions may come
                // with a null event.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                    (actionId == EditorInfo.IME_ACTION_DONE) ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                	// Shift+Enter is not handled and the method returns false, so no answer is
                	// stored.
                	if(event == null || !event.isShiftPressed()) {
	                	setInputClickerAnswer(v);
						invokeAfterScanCommand();
	                    handled = true;
                	}
                }
                return handled;
            }
		});
		
		clickerInputView.setBackgroundColor(Color.TRANSPARENT);
		clickerInputView.setGravity(Gravity.CENTER);
		clickerInputView.setInputType(InputType.TYPE_NULL);
		rl.addView(ll, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams elp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
		elp.addRule(RelativeLayout.BELOW, ll.getId());
		rl.addView(clickerInputView,elp);
		  
		return rl; 
    }
    
    /**
     * Builds the manual tab: header, numeric EditText and an OK button that starts invisible. A
     * text watcher switches between OK and the shared no-barcode button depending on whether the
     * field is empty.
     */
    public View getTextInputView(String text){
        RelativeLayout rl = new RelativeLayout(getContext());
		rl.setId(1);
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setId(2);
	 	TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		ll.addView(tv);   
		ll.setPadding(0, 20, 0, 20);
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
		tlp.addRule(RelativeLayout.BELOW, rl.getId());
        rl.addView(ll,tlp); 
		tv.setText(text); 
		tv.setPadding(10, 10, 10, 10);
		textProperties.setOnTextView(tv); 
		manualInputView = new EditText(getContext());
		RelativeLayout.LayoutParams elp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);  
		elp.addRule(RelativeLayout.BELOW, ll.getId());
    	rl.addView(manualInputView,elp);
		manualInputView.setInputType(InputType.TYPE_CLASS_NUMBER); 
		manualInputView.setPadding(20, 10, 20, 10);
		manualInputView.setFocusable(true); 
		
		okButton = new CustomButton(getContext()); 
		RelativeLayout.LayoutParams cblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT); 
		cblp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, rl.getId());
		rl.addView(okButton, cblp);
		okButton.setText(getCompiledText(okCmdText));
		okButton.setTextColor(getSection().getStyleColor("cmd-txt-clr",getStyleClass(),Color.BLACK));
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setInputTextAnswer(v); 
				invokeAfterScanCommand();
			}  		
		});
		
		// Stays hidden until the first character is typed, which makes the watcher show it.
		okButton.setVisibility(View.INVISIBLE); 
		manualInputView.addTextChangedListener(new addListenerOnTextChange(getContext(),manualInputView));

		return rl;
    }
    
	public class addListenerOnTextChange implements TextWatcher{
		EditText mEdittextview; 
		private Context mContext; 
		        
		public addListenerOnTextChange(Context context, EditText edittextview) {
	         mContext=context;
	         mEdittextview = edittextview;
	        }
	
		public void afterTextChanged(Editable s) {
		
		}
	
		public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
		}
	
		/**
		 * Empty text shows no-barcode and removes OK; any text does the reverse. For example,
		 * typing "1" shows OK, and deleting it brings back no-barcode.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
	
			if(s != null && s.toString().equals("")){
				noBarcodeButton.setVisibility(View.VISIBLE); 
				okButton.setVisibility(View.GONE); 
			}else{
				noBarcodeButton.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
    /**
     * Both setters store the value and the mode before invokeAfterScanCommand, so the answer
     * packet shows where the value came from.
     */
    void setInputTextAnswer(View view){
    	scannedBarcodeText = manualInputView.getText().toString();
    	inputType = INPUT_TYPE_MANUAL;
    }
    
    void setInputClickerAnswer(View view){
    	scannedBarcodeText = clickerInputView.getText().toString();
    	inputType = INPUT_TYPE_CLICKER;
    }
    
    public class CustomButton extends ReactorButton{ 
		public CustomButton(Context context) {
			super(context);
		}
    }
	
	/**
	 * Hides next_cmd, resets the scan state (which restarts decoding if the camera tab is active)
	 * and turns off the parent's camera when a hook picker exists. It then hides the keyboard and
	 * locks the activity to portrait.
	 */
	@Override
	public void viewWillAppear(){
		getCommandButton("next_cmd").setVisibility(View.INVISIBLE); 
		resetBarcodeInput();
		
		 if(scanditBarcodePicker != null){
			super.setUseCamera(false);
		 }
		 
		super.viewWillAppear();
		InputMethodManager imm = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Re4ctorApplication.currentApp.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0); 
		ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	public void viewDidAppear(){
		// Shows the keyboard only when the manual field exists, has focus and the manual tab is
		// enabled.
		if(manualInputView != null && manualInputView.isFocused() && tabStatus.get(INPUT_TYPE_MANUAL) != null && tabStatus.get(INPUT_TYPE_MANUAL).booleanValue() == true){
			InputMethodManager imm = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Re4ctorApplication.currentApp.INPUT_METHOD_SERVICE);
			imm.showSoftInput(manualInputView,0);
		}
		super.viewDidAppear();
	}

	@Override
	public void viewWillDisappear(){
		super.viewWillDisappear();
		
		InputMethodManager imm = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Re4ctorApplication.currentApp.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0); 
	    
		if(scanditBarcodePicker != null){
	    	stopScanditScanning();
	    }
	}

	public BarcodeInput getBarcodeInput(){
		// The content object must be a BarcodeInput, or this cast throws.
		return (BarcodeInput) contentObject;  
	}
	
	/**
	 * Every input path ends here and proceeds to the target of the "next_cmd" command.
	 */
	public void invokeAfterScanCommand(){
		 
		super.invokeTarget(getBarcodeInput().getCommandTarget("next_cmd")); 
	}
	
	/**
	 * Clears the last result so the frame and focus tasks run again, and hides the scan, new,
	 * upload and next commands. Built-in decoding restarts only without a hook picker, with camera
	 * enabled and with camera as the current mode: the first frame after 500 ms, the first focus
	 * after 1000 ms.
	 */
	public void resetBarcodeInput(){
        lastSuccessfulResult = null;

        setCommandVisibleContainingTarget("__scan", false); 
        setCommandVisibleContainingTarget("__new", false); 
        setCommandVisibleContainingTarget("__upload", false);
        
        setCommandVisible("upload_cmd",false);
        setCommandVisible("next_cmd",false); 
        
        if(scanditBarcodePicker == null && tabStatus.get(INPUT_TYPE_CAMERA) != null && tabStatus.get(INPUT_TYPE_CAMERA).booleanValue() == true && inputType.equals(INPUT_TYPE_CAMERA)){
	        backgroundView.setVisibility(View.GONE);
	        framingRectView.setVisibility(View.VISIBLE); 
	        framingRectView.bringToFront();
	       
	        requestBarcodeStart(500, 1000);
        }
    }

    public Camera getPreviewCamera(){
    	CameraPreviewInterface cpi = getCameraPreview();
    	return cpi == null?null:cpi.getPreviewCamera();
    }
    
    private boolean isCameraOpen(){
    	CameraPreviewInterface cpi = getCameraPreview();
    	return cpi != null && cpi.isCameraOpen();
    }
    
    /**
     * Rechecks up to 10 times, 500 ms apart (about 5 s in total), on the calling thread whether
     * the camera is open. Both requests are scheduled either way.
     */
    public void requestBarcodeStart(long preview_delay, long autofocus_delay){
    	Camera camera = getPreviewCamera();
    	for(int i = 0; i < 10; ++i){
    		if(camera != null && isCameraOpen()){
    			break;
    		}
    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
    	}
        requestPreviewFrame(preview_delay); 
    	requestAutoFocus(autofocus_delay); 
    }
    
    /**
     * Runs on the controller's shared Timer, so a task that blocks would delay other scheduled
     * work.
     */
    public void requestPreviewFrame(long delay){
   		Timer reactor_timer = reactorSection.getReactorController().getTimer();
   		reactor_timer.schedule(new RequestPreviewFrameTask(),delay);
    }
    
    public void requestAutoFocus(long delay){
   		Timer reactor_timer = reactorSection.getReactorController().getTimer();
    	reactor_timer.schedule(new RequestAutoFocusTask(), delay);
    }
    
    
    /**
     * Replaces the frame watchdog and then asks for one preview frame. A cancelled java.util.Timer
     * cannot schedule again, so a new Timer is made each time.
     */
    private class RequestPreviewFrameTask extends TimerTask{
		@Override
		public void run(){
			if(lastSuccessfulResult == null){
	    		try{
	    			Camera camera = getPreviewCamera(); 
		    		if(camera != null && isCameraOpen()){
		    			if (onPreviewFrameTimer != null){
		    				synchronized(onPreviewFrameTimer){
		    					onPreviewFrameTimer.purge();
		    					onPreviewFrameTimer.cancel();
		    				}
		    			}
		    			onPreviewFrameTimer = new Timer();
		    			onPreviewFrameTimer.schedule(new CallPreviewFrameTask(), 3000);
			    		camera.setOneShotPreviewCallback(MultiTypeBarcodeInputController.this);
		    		}
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
			}
    	}
    }
    
	/**
	 * Watchdog body: runs only when no frame callback cancelled it within 3 s, and re-requests a
	 * frame after 500 ms.
	 */
	private class CallPreviewFrameTask extends TimerTask{
		@Override
		public void run(){
    		requestPreviewFrame(500);
    	}
    }
    
    /**
     * Same pattern as the frame task, for autofocus. onAutoFocus chains the next focus, so the
     * loop runs until a result is stored.
     */
    private class RequestAutoFocusTask extends TimerTask{
		@Override
		public void run(){
			if(lastSuccessfulResult == null){
	    		try{
	    			Camera camera = getPreviewCamera();
		    		if(camera != null && isCameraOpen()){
		    			if (onAutoFocusTimer != null){
		    				synchronized(onAutoFocusTimer){
		    					onAutoFocusTimer.purge();
		    					onAutoFocusTimer.cancel();
		    				}
		    			}
		    			onAutoFocusTimer = new Timer();
		    			onAutoFocusTimer.schedule(new CallAutoFocusTask(), 3000); 
 	    				Console.println("Initiating autofocus");
		    			camera.autoFocus(MultiTypeBarcodeInputController.this);
		    		}
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
			}
    	}
    }
    
	private class CallAutoFocusTask extends TimerTask{
		@Override
		public void run(){
    		requestAutoFocus(500);
    	}
    }
    
    /**
     * Makes the overlay the same size as the camera surface, so the rectangle drawn there matches
     * the region cropped in onPreviewFrame.
     */
    private void setupFramingRectView(int view_width, int view_height){
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) framingRectView.getLayoutParams();
    	lp.width = view_width;
        lp.height = view_height; 
    }
    
    /**
     * Centres a box whose width is w times the scale and whose height is two thirds of that,
     * capped at h. For example, w=640, h=480 at rotation 0 gives 480x320 at (80,80), that is
     * Rect(80,80,560,400). w=1000, h=300 gives 750x500, which is capped to 750x300.
     */
    public Rect getFramingRect(int x, int y, int w, int h){

    	int disp_rot = getCameraPreview().getImageOrientationRotation();
    	
    	// Rotations 0 and 2 keep the landscape frame scale
    	float framescale;
    	if(disp_rot == 0 || disp_rot == 2){
        	framescale = 0.75f;
    	}else{
    		framescale = 0.9f; 
    	}
    	
    	int new_w = (int)(w*framescale);
    	int new_h = (new_w*2)/3;
    	if(new_h > h){
    		new_h = h;
    	}
    	
    	int left = x + (w - new_w)/2;
    	int top = y + (h - new_h)/2;

    	return new Rect(left,top,left + new_w, top+new_h);
    }
    
    /**
     * Dims everything outside the framing rectangle and outlines the rectangle, or draws
     * frameImage in it. It uses the same getFramingRect rule as the decoder so the two line up.
     */
    public class FramingRectView extends View{   
        private ShapeDrawable backgroundShape;
        private Paint textPaint = new Paint();
        private Paint textBkgPaint =  new Paint();
        
        private ShapeDrawable framingShape;
        public FramingRectView(Context context) {
            super(context);

	        framingShape = new ShapeDrawable(new RectShape());
            framingShape.getPaint().setColor(0xff74ac23);
            framingShape.getPaint().setStyle(Paint.Style.STROKE);
            framingShape.getPaint().setStrokeWidth(4);
            
            textBkgPaint.setColor(0x80000000);
            textBkgPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true); 
            textPaint.setTextSize(32); 

        }
        
        protected void onDraw(Canvas canvas) { 
        	Rect framingShapeRect = getFramingRect(0,0,getWidth(),getHeight()); 
        	framingShape.setBounds(framingShapeRect);

        	Path framePath = new Path();
            // The outer rectangle runs clockwise and the inner one counter-clockwise, so under the
            // default winding fill the inner area stays clear.
            framePath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);

            int frame_x = (getWidth() - framingShapeRect.width())/2;
            int frame_y = (getHeight() - framingShapeRect.height())/2;
            // The clear hole is one pixel larger on every side than the frame.
            framePath.addRect(frame_x-1, frame_y-1, frame_x+framingShapeRect.width()+1,
            		frame_y+framingShapeRect.height()+1, Path.Direction.CCW);
            framePath.close();
            
            canvas.drawPath(framePath, textBkgPaint); 
            
            if(frameImage != null){
            	frameImage.setBounds(framingShapeRect); 
                frameImage.draw(canvas); 
            }else{
	            framingShape.draw(canvas);
	        }
	            	        
	        this.requestLayout(); 
        }

    }
    
    @Override
	public void onAutoFocus(boolean success, Camera camera){
    	if (onAutoFocusTimer != null){
			synchronized(onAutoFocusTimer){
				onAutoFocusTimer.purge();
				onAutoFocusTimer.cancel(); 
			}
		}
    	if(success){
    		requestAutoFocus(2000); 
    	}else{
    		requestAutoFocus(200); 
    	}
    }
    
    /**
     * Cancels the frame watchdog and then, only while the camera is open, crops, rotates,
     * binarizes and decodes the frame. It then either reports success or asks for another frame
     * after frameSleep.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
    	
    	if (onPreviewFrameTimer != null){
			synchronized(onPreviewFrameTimer){
				onPreviewFrameTimer.purge();
				onPreviewFrameTimer.cancel(); 
			}
		}
    	
    	if(isCameraOpen()){
	    	Result result = null;
	    	CameraPreviewInterface cpi = getCameraPreview();
	    	long start = System.currentTimeMillis();
	    	Camera.Size size = camera.getParameters().getPreviewSize(); // Camera preview size
	        int preview_format = cpi.getPreviewFormat(); 
	        // A preview format of 0 from the preview interface means it is unset, so the camera
	        // parameters are used instead. An empty or null format string falls back in the same
	        // way.
	        if(preview_format == 0){
	        	preview_format = camera.getParameters().getPreviewFormat(); 
	        }
	        String preview_format_string = cpi.getPreviewFormatString(); 
	        if(preview_format_string == null || preview_format_string.equalsIgnoreCase("")){
	        	preview_format_string = camera.getParameters().get("preview-format");                  	
	        }
	      
	    	CameraFrameLuminanceSource source;
	    	
			int disp_rot = getCameraPreview().getImageOrientationRotation(); 
	        if(disp_rot == 0 || disp_rot == 2){
	        	Rect framing_rect = getFramingRect(0,0,size.width,size.height);
	            source = CameraFrameLuminanceSource.createLuminanceSource(data, size.width, size.height,framing_rect,preview_format,preview_format_string);
	        }else{
	        	// For rotations 1 and 3 the box is computed on swapped dimensions and then
	        	// transposed into sensor coordinates. For example, size 640x480 gives
	        	// Rect(24,176,456,464), which becomes Rect(176,24,464,456).
	        	Rect framing_rect = getFramingRect(0,0,size.height,size.width);
                framing_rect.set(framing_rect.top, framing_rect.left, framing_rect.bottom, framing_rect.right);     
	            source = CameraFrameLuminanceSource.createLuminanceSource(data, size.width, size.height,framing_rect,preview_format,preview_format_string);        
	        }
	        
	        source = getRotatedSurface(source); 
	
	      	BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
	      	
			try { 
				// A ReaderException just means no barcode was found in this frame, and the reset
				// in finally readies the reused reader for the next frame.
				result = multiFormatReader.decodeWithState(bitmap); 
			} catch(ReaderException re) {
			}finally {
				multiFormatReader.reset();
			}
			if(result !=  null){
				scanSucceeded(result,source);
			}else{
				requestPreviewFrame(frameSleep); 
			}
			
		}
    }
    
    /**
     * Storing the result stops both camera loops. Upload is then shown and the flow moves on to
     * next_cmd.
     */
    public void scanSucceeded(Result result, CameraFrameLuminanceSource source){
        Console.println("RESULT = " + result.getText());
    	lastSuccessfulResult = result;
        scannedBarcodeText = result.getText();
       
        setCommandVisibleContainingTarget("__new", false);
        setCommandVisibleContainingTarget("__upload", false); 
        setCommandVisible("upload_cmd",true);
        invokeAfterScanCommand();
    }
    
    /**
     * Maps rotations 1, 2 and 3 to arguments 3, 2 and 1. Rotation 0, or any other value, leaves
     * the source unchanged.
     */
    public CameraFrameLuminanceSource getRotatedSurface(CameraFrameLuminanceSource source) {
    	switch(getCameraPreview().getImageOrientationRotation()) {
    	case 1:
    		source = source.rotateDataCounterClockwise(3);
    		break;
    	case 2:
    		source = source.rotateDataCounterClockwise(2);
    		break;
    	case 3:
    		source = source.rotateDataCounterClockwise(1);
    		break;
    	}
    	return source;
    }
    
    
    /**
     * Keeps the overlay sized to the camera surface whenever that surface is resized.
     */
    @Override public void onCameraSurfaceViewSizeChanged(int w, int h, int oldw, int oldh){
    	setupFramingRectView(w, h); 
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig){
        if(framingRectView != null){
        	framingRectView.requestLayout();
        }
    };

	@Override
	public void onTabChanged(String tabId) {

		// The first callback comes from TabHost selecting tab 0 as it is added. It is dropped when
		// tab 0 is not the initial state, because the later setCurrentTabByTag triggers the real
		// one.
		if(initialStateCheckFirstTime != null){  
			String firstState = initialStateCheckFirstTime;
			initialStateCheckFirstTime = null; 
			
			if(!firstState.equals(tabId)){
				return;
			}
		} 
		
		if(!inputType.equals(INPUT_TYPE_CLICKER) && scanditBarcodePicker != null){
    		stopScanditScanning();
		}
	
		if(previousTab != null && previousTab.isEnabled()){
			previousTab.setBackgroundColor(getSection().getStyleColor("tab-bkg-color",getStyleClass(),Color.argb(80,200,200,200)));
		}
		tabHost.getCurrentTabView().setBackgroundColor(getSection().getStyleColor("tab-select-clr",getStyleClass(),Color.argb(80,200,200,200)));
		previousTab = tabHost.getCurrentTabView(); 
	
		inputType = tabId; 
		if(!inputType.equals("manual")){
			if(manualInputView != null){manualInputView.setText("");}
			InputMethodManager imm = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Re4ctorApplication.currentApp.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tabHost.getCurrentTabView().getWindowToken(), 0); 
			
			if(inputType.equals("camera")){
				if(scanditBarcodePicker != null){
		    		startScanditScanning();
		    	}else{
		    		resetBarcodeInput();
		    	}
			}
		}
		
		if(inputType.equals(INPUT_TYPE_MANUAL) && manualInputView != null){
			checkInputMethod(); 
			InputMethodManager imm = (InputMethodManager)Re4ctorApplication.currentApp.getSystemService(Re4ctorApplication.currentApp.INPUT_METHOD_SERVICE);
			imm.showSoftInput(manualInputView,0);
		}
	}
	
	@Override
	public void invokeTarget(String target){
		super.invokeTarget(target);
	}
	
	/**
	 * Builds three packets (type marker, barcode value with format, input type) and removes from
	 * each id everything up to and including the first dot, so "a.b" becomes "b". An id with no
	 * dot is kept whole, because indexOf returns -1 and substring(0) returns all of it.
	 */
	public AnswerPacket getAnswerPacket(){
		String format = getBarcodeFormat();
		AnswerPacket[] aps = {
			new AnswerPacket(reactorSection.getId(),"type","multitype_barcode"),
			getBarcodeInput().getAnswer(reactorSection.getId(),getResult(),format),
			new AnswerPacket(reactorSection.getId(),"input_type",inputType)
		};
		for(AnswerPacket ap:aps){
			ap.answerId = ap.answerId.substring(ap.answerId.indexOf(".")+1).trim();
		}
		return getBarcodeInput().getAnswer(reactorSection.getId(), aps); 
	}
	
	/**
	 * Returns "" when no path has stored a value.
	 */
	public String getResult(){
		return scannedBarcodeText != null?scannedBarcodeText:""; 
	}
	
	/**
	 * Prefers the format of the last built-in decode and otherwise asks the hook, which also
	 * overwrites scannedBarcodeText. Without either it returns "", so manual and clicker entries
	 * report a format only if an earlier decode result is still held.
	 */
	public String getBarcodeFormat(){
		if(lastSuccessfulResult != null && lastSuccessfulResult.getBarcodeFormat().name() != null){
			return lastSuccessfulResult.getBarcodeFormat().name();
		}else if(scanditBarcodePicker != null){
			getScanditBarcode();
			return barcodeFormat;
			
		}
		return "";
	}
	
}
