/*
 * The Android activity that hosts the reactor UI. onCreate makes sure the reactor is initialised,
 * registers itself as root activity, and shows either the current view controller or the splash.
 * It also restores listeners still waiting for activity results. Each lifecycle callback throws a
 * named hook carrying the activity through the hook manager. setScreen swaps controller views
 * inside one ReactorViewFlipper, with optional slide animations, and calls appear and disappear
 * callbacks around the swap. Result listeners are keyed by rising request codes, saved in
 * onSaveInstanceState and rebuilt in onCreate.
 */
package com.dorvovik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Re4ctorActivity extends Activity {

	public static final String TRANSITION_NONE = "none";
	public static final String TRANSITION_NEXT = "next";
	public static final String TRANSITION_PREVIOUS = "previous";
	/**
	 * Static, so the orientation captured by the first activity instance survives later instances;
	 * -1 means it has not been captured yet.
	 */
	protected static int initialRequestedOrientation = -1;
	
	public ReactorViewFlipper mainActivityView = null;
	protected boolean isSplashScreenVisible = false;
	/**
	 * Maps request codes to the listener waiting for that result; an entry is removed when its
	 * result arrives.
	 */
	private HashMap<Integer, ActivityResultListener> resultListeners = new HashMap<Integer, ActivityResultListener>();
	/**
	 * Next request code to hand out; the first one is 100 and each call increases it by one.
	 */
	private int currentRequestCode = 100;
	/**
	 * Ensures the intent's data URI is thrown as the appOpenURL hook only once per intent.
	 * onNewIntent resets it and the saved instance state keeps it.
	 */
	private boolean hasFiredIntentURI = false;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Checked first so initRe4ctor runs only when the reactor is not already running, for
		// example on the first launch.
		boolean was_running = Re4ctorApplication.currentApp.isRe4ctorRunning();
		
		if (!was_running) {
			// Initialize the reactor if not running
			Re4ctorApplication.currentApp.initRe4ctor();
		}
		
		Console.println("onCreate");
		// Registered before any screen is shown, so code reached from setScreen or the hooks can
		// find this activity through the controller.
		ReactorController.reactorController.setRootActivity(this);
		
		// Save initial orientation 
		if (initialRequestedOrientation == -1)
			initialRequestedOrientation = getRequestedOrientation();
		
        getWindow().setSoftInputMode(16);

        // Remove title if the custom title bar is enabled
		if (Re4ctorApplication.currentApp.getRe4ctorConfig().isCustomTitleEnabled())
	        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		// Set full screen if the status bar is disabled
		if (!Re4ctorApplication.currentApp.getRe4ctorConfig().isStatusBarEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}
		
		// Show the old view controller if it is available
		Re4ctorViewController rvc = ReactorController.reactorController.uiController.getCurrentViewController();
		// The window settings above come first because both branches call setContentView, and
		// Android requires requestWindowFeature before content is set. A recreated activity reuses
		// the controller's current view with no transition; otherwise the splash is shown.
		if (rvc != null) {
			Console.println("Showing old view controller");
			setScreen(rvc, null, TRANSITION_NONE);
		} else {
			Console.println("Showing splash screen");
			showSplashScreen();
		}
		
		super.onCreate(savedInstanceState);
		
		// Started only after the first content view is in place.
		Re4ctorApplication.currentApp.startRe4ctor();
		
        deleteTempFiles();
        
        if (savedInstanceState != null) {
        	hasFiredIntentURI = savedInstanceState.getBoolean("HasFiredIntentURI", false);
        	// Reads the request codes written by onSaveInstanceState; each listener is stored
        	// under "ActivityResultListener#" plus its code. Entries that come back null are
        	// skipped. handlePostDeserialize receives the current view controller so the listener
        	// can link to it again.
        	int[] keys = savedInstanceState.getIntArray("ActivityResultListeners");
        	for (int i=0;i<keys.length;i++) {
        		Serializable s = savedInstanceState.getSerializable("ActivityResultListener#"+keys[i]);
        		if (s != null) {
        			ActivityResultListener arl = (ActivityResultListener)s;
        			arl.handlePostDeserialize(ReactorController.reactorController.uiController.getCurrentViewController());
        			resultListeners.put(keys[i], arl);
        		}
        	}
        }
        
        // Throw hook
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("activity", this);
        Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnCreate", hook_data);
	}

	/**
	 * Empty here, so onCreate puts no splash content on screen unless this method is overridden.
	 */
	public void showSplashScreen() {
	}

	
	/**
	 * Shows the image centred on a plain background as the whole content. It also marks the splash
	 * as visible, so the back key exits the app.
	 */
	public void showSplashScreen(int image_resource, int bkg_color) {
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(bkg_color);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		iv.setImageResource(image_resource);
		
		setContentView(iv);

		isSplashScreenVisible = true;
	}
	
	
	@Override
	protected void onStart() {
		Console.println("onStart");
		super.onStart();

        // Throw hook
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("activity", this);
        hook_data.put("intent", getIntent());
        Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnStart", hook_data);
	}
	
	
	@Override
	protected void onRestart() {
		Console.println("onRestart");
		super.onRestart();
		
        // Throw hook
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("activity", this);
        Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnRestart", hook_data);
	}

	
	@Override
	protected void onResume() {
		Console.println("onResume");

        // Throw hook
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("activity", this);
        Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnResume", hook_data);
        
		// The application is told of the resume before super.onResume, after the resume hook.
		Re4ctorApplication.currentApp.onActivityResume(this);
		super.onResume();

		// The flag is set even when the intent carries no URI, so a later resume of the same
		// intent does not check again.
		if (!hasFiredIntentURI) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				HashMap<String, Object> hook_data1 = new HashMap<String, Object>();
				hook_data1.put("uri", uri);
				hook_data1.put("activity", this);		        
				Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("appOpenURL", hook_data1);
			}
			hasFiredIntentURI = true;
		}
	}
	
	
	@Override
	protected void onPause() {
		Console.println("onPause");
        // Throw hook
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("activity", this);
        Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnPause", hook_data);

        // Denied certificates are forgotten each time the activity pauses.
        Re4ctorApplication.currentApp.reactorController.getSecurityHandler().resetDeniedCertificates();
		Re4ctorApplication.currentApp.onActivityPause(this);
		super.onPause();
	}
	
	
	@Override
	protected void onStop() {
		Console.println("onStop");

        // Throw hook
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("activity", this);
        Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnStop", hook_data);
        
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy() {
		Console.println("onDestroy");

        // Throw hook
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("activity", this);
        Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnDestroy", hook_data);
        
      // Detaches the controller views so a later activity instance can add them to its own
      // flipper; setScreen still recovers if a view kept an old parent.
      if (mainActivityView != null) {
         mainActivityView.removeAllViews();
         mainActivityView = null;
      }
      
      // Delete temp files
      deleteTempFiles();
        
	  super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Console.println("key pressed: "+keyCode);
		
		boolean consume = false;
		
		// Back always consumes the event. With the splash visible it calls exitApp, and it then
		// still passes the key to the current view controller, if any.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSplashScreenVisible)
				ReactorController.reactorController.exitApp();
			
			Re4ctorViewController vc = ReactorController.reactorController.uiController.getCurrentViewController();
			if (vc != null) {
				vc.backSelected();
			}
			
			consume = true;
		} else if (keyCode == 47) {
			// This other key code only dumps the UI stack for inspection and is not consumed.
			ReactorController.reactorController.uiController.dumpUiStack();
		}
		
		return consume;
	}
	
	
	@Override
	protected void onNewIntent(Intent intent)   {
        // Throw hook
        HashMap<String, Object> hook_data = new HashMap<String, Object>();
        hook_data.put("activity", this);
        hook_data.put("intent", intent);
        Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnNewIntent", hook_data);

        super.onNewIntent(intent);
		// Replaces the stored intent so getIntent in onResume sees the new data, and re-arms the
		// URI hook for it.
		setIntent(intent);
		hasFiredIntentURI = false;
	}
	
	
	/**
	 * Shows vc's view, with prev_vc as the view being replaced or null. The order is:
	 * viewWillDisappear on prev_vc, viewWillAppear on vc, the view swap, then viewDidAppear on vc
	 * and viewDidDisappear on prev_vc.
	 */
	public void setScreen(Re4ctorViewController vc, Re4ctorViewController prev_vc, String transition_action) {
		View controller_view = vc.getView();
		
		// Call disappear-method
		if (prev_vc != null)
			prev_vc.viewWillDisappear();
		
		// Call appear-method
		vc.viewWillAppear();

		// For the first screen the flipper is created and set as content. IllegalStateException is
		// taken to mean the view still has an earlier flipper as parent, so the view is detached
		// from that parent and the add is retried.
		if (mainActivityView == null) {
			mainActivityView = new ReactorViewFlipper(this);
			// Inserts the controller view into mainActivityView
         try {
            mainActivityView.addView(controller_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            setContentView(mainActivityView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
         } catch (IllegalStateException e) {
            Console.println("Controller view still had an old view flipper set as parent, removing the old parent view...");
            ((ReactorViewFlipper)controller_view.getParent()).removeView(controller_view);
            mainActivityView.addView(controller_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            setContentView(mainActivityView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
         }
		} else {
			// All children are cleared only when both controllers' transition style is none.
			// Otherwise the new view is added beside the old one so the flipper can animate
			// between them, and the old view is removed at the end.
			boolean no_transition = false;
			
			// Remove all child views if both views and the previous view has no transition
			if (prev_vc != null && prev_vc.getSection().getStyleString("transition", prev_vc.getStyleClass(), TRANSITION_NONE).equals(TRANSITION_NONE) 
					&& vc.getSection().getStyleString("transition", vc.getStyleClass(), TRANSITION_NONE).equals(TRANSITION_NONE))
				mainActivityView.removeAllViews();
			
			// Inserts the new controller view
         mainActivityView.addView(controller_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

         // Sets the transition
			if (transition_action != null && !transition_action.equals(TRANSITION_NONE)) {
				// "next" slides only if the new controller's transition style is SLIDE, and
				// "previous" only if the previous controller's style is SLIDE. Every other case
				// sets no_transition, except "previous" with no prev_vc, which changes nothing.
				if (transition_action.equals(TRANSITION_NEXT)) {
					if (vc.getSection().getStyleString("transition", vc.getStyleClass(), TRANSITION_NONE).equals("SLIDE")) {
						mainActivityView.setInAnimation(inFromRightAnimation());
						mainActivityView.setOutAnimation(outToLeftAnimation());
						mainActivityView.showNext();
					} else {
						no_transition = true;
					}
				} else if (transition_action.equals(TRANSITION_PREVIOUS)) {
					if (prev_vc != null) {
						if (prev_vc.getSection().getStyleString("transition", prev_vc.getStyleClass(), TRANSITION_NONE).equals("SLIDE")) {
							mainActivityView.setInAnimation(inFromLeftAnimation());
							mainActivityView.setOutAnimation(outToRightAnimation());
							mainActivityView.showPrevious();
						} else {
							no_transition = true;
						}
					}
				} else {
					no_transition = true;
				}
			} else {
				no_transition = true;
			}

			// Clear any animations from previous views
			if (no_transition) {
				// Clears the animations so ones left from an earlier slide do not play on this or
				// a later flip.
				mainActivityView.setInAnimation(null);
				mainActivityView.setOutAnimation(null);
			}
			
			// Remove only the previous view
         if (prev_vc != null)
            mainActivityView.removeView(prev_vc.getView());
		}
		// Once a controller view is shown, the back key goes to controllers instead of exiting.
		isSplashScreenVisible = false;

		// Call did-appear method
		vc.viewDidAppear();
		
		// Call did-disappear method
		if (prev_vc != null)
			prev_vc.viewDidDisappear();
	}
	
	
	/**
	 * Restores the orientation captured by the first onCreate; that value is -1 if no onCreate has
	 * run yet.
	 */
	public void resetToInitialRequestedOrientation() {
		setRequestedOrientation(initialRequestedOrientation);
	}
	
	
	public int getInitialRequestedOrientation() {
		return initialRequestedOrientation;
	}
	

	/**
	 * Loads the recorder view class by name and calls its static deleteTempFiles with a null
	 * receiver. Any Throwable, including a missing class, is logged and ignored, so failure never
	 * stops the lifecycle call.
	 */
	public void deleteTempFiles() {
	    try {	    	
	        Class<?> cl = Class.forName("com.dorvovik.ui.view.ReactorVideoRecorderView");
	        Method m = cl.getMethod("deleteTempFiles", (Class[])null);
	        m.invoke((Object[])null, (Object[])null);
	    } catch(Throwable e) {
         Console.println("Could not delete temp video files, probably running on old Android version");
	    }
	}

	
	/**
	 * The listener is stored before the activity starts, so the result can always be matched to
	 * it. Returns the request code used.
	 */
	public int startActivityWithListener(Intent intent, ActivityResultListener arl) {
		int req_code = currentRequestCode;
		currentRequestCode++;
		
		resultListeners.put(req_code, arl);
		
		startActivityForResult(intent, req_code);
		
		return req_code;
	}
	
	
	@Override
	protected void onActivityResult(int req_code, int res_code, Intent intent) {
		super.onActivityResult(req_code, res_code, intent);
		// Removed before the call so each listener fires at most once. A Throwable from the
		// listener is logged, not passed on.
		ActivityResultListener arl = resultListeners.remove(req_code);
		
		if (arl != null) {
			try {
				arl.onActivityResult(req_code, res_code, intent);
	        } catch (Throwable t) {
	            Console.println("Could not perform onActivityResult", t);
	        }
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes one serialized listener per request code plus the list of codes, in the layout
		// onCreate reads back.
		int[] keys = new int[resultListeners.keySet().size()];
		
		int iterator = 0;
		Set<Map.Entry<Integer, ActivityResultListener>> resultListenerSet = resultListeners.entrySet();
		for (Map.Entry<Integer, ActivityResultListener> entry : resultListenerSet) {
			Integer key = entry.getKey();
			ActivityResultListener arl = entry.getValue();

			outState.putSerializable("ActivityResultListener#"+key, arl);
			keys[iterator] = key;
			iterator++;
		}
		
		outState.putIntArray("ActivityResultListeners", keys);
		outState.putBoolean("HasFiredIntentURI", hasFiredIntentURI);
	}
	
	// These two functions enables the Re4ctor Activity to handle context menues
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both context menu callbacks pass the work to whichever view controller is current at
		// that moment.
		Re4ctorViewController rvc = ReactorController.reactorController.uiController.getCurrentViewController();
		rvc.onCreateContextMenu(menu, v, menuInfo);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Re4ctorViewController rvc = ReactorController.reactorController.uiController.getCurrentViewController();
		return rvc.onContextItemSelected(item);
	}

	/**
	 * Returning true lets the menu be shown; its items come from hook handlers in
	 * onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Default true
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("menu", menu);
		hook_data.put("activity", this);
		ReactorController.reactorController.getHookManager().throwHook("onPrepareOptionsMenu", hook_data);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HashMap<String, Object> hook_data = new HashMap<String, Object>();
		hook_data.put("menu_item", item);
		hook_data.put("activity", this);
		ReactorController.reactorController.getHookManager().throwHook("onOptionsItemSelected", hook_data);
		// Returns true whatever the hook handlers did.
		return true;
	}
	
	/**
	 * The four animations each run 300 ms, accelerate, and move a full parent width sideways:
	 * "next" brings the new view in from the right as the old leaves left, and "previous" is the
	 * mirror.
	 */
	private Animation inFromRightAnimation() {

	      Animation inFromRight = new TranslateAnimation(
	      Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	      );
	      inFromRight.setDuration(300);
	      inFromRight.setInterpolator(new AccelerateInterpolator());
	      return inFromRight;
	   }

	  private Animation outToLeftAnimation() {
	      Animation outtoLeft = new TranslateAnimation(
	      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
	      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	      );
	      outtoLeft.setDuration(300);
	      outtoLeft.setInterpolator(new AccelerateInterpolator());
	      return outtoLeft;
	   }

	  private Animation inFromLeftAnimation() {
	      Animation inFromLeft = new TranslateAnimation(
	      Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	      );
	      inFromLeft.setDuration(300);
	      inFromLeft.setInterpolator(new AccelerateInterpolator());
	      return inFromLeft;
	   }

	  private Animation outToRightAnimation() {
	      Animation outtoRight = new TranslateAnimation(
	      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
	      Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	      );
	      outtoRight.setDuration(300);
	      outtoRight.setInterpolator(new AccelerateInterpolator());
	      return outtoRight;
	   }
	
}
