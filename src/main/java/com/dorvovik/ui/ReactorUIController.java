/*
 * Keeps a stack of view controllers whose top entry is the screen on display, and changes it
 * through push and pop task objects that runScreenTask runs at once on the calling thread. Every
 * visible change ends in runSetScreenTask, which tells the outgoing controller it is about to
 * disappear and queues a SetScreenTask on the UI thread; that task has the root activity set the
 * screen and then clears any loading dialog. Interfaces are built by asking the registered
 * factories in order, falling back to an AndroidUIFactory. A loading flag with its progress
 * dialog, and a button-clicked flag, are shared state read by callers.
 */
package com.dorvovik.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ReactorUIController {
	
	/**
	 * Supplies the root activity, sections by id, the current section and the app exit used when
	 * the last screen is popped.
	 */
	ReactorController reactorController;
	
	//Stack of the all the view controllers that have been loaded. The top of the stack
	//is the current view controller.
	private ArrayList<Re4ctorViewController> viewControllerStack = new ArrayList<Re4ctorViewController>();
	
	/**
	 * Consulted by createUI in registration order, ahead of the default factory.
	 */
	private ArrayList<UIFactory> uiFactories = new ArrayList<UIFactory>();
	
	private AndroidUIFactory defaultUIFactory;
	
	public ReactorUIController(ReactorController reac) {
		reactorController = reac;
		defaultUIFactory = new AndroidUIFactory();
	}
	
	/**
	 * Static, so shared by every instance: the first call returns 100, the next 101, and so on.
	 */
	static int nextUniqueViewId = 100;
	public static int getNextUniqueViewId() {
		return ReactorUIController.nextUniqueViewId++;
	}
	
	public Re4ctorActivity getRootActivity() {
		return reactorController.rootActivity;
	}
	
	public int getStackSize() {
		return viewControllerStack.size();
	}
	
	public Re4ctorViewController getCurrentViewController() {
		// Returns null when the stack is empty.
		return (viewControllerStack.size()==0 ? null : viewControllerStack.get(viewControllerStack.size()-1));
	}

	public Re4ctorViewController getViewController(int index) {
		// An out-of-range index is only logged; the list access below still runs for it.
		if (index<0 || index>=viewControllerStack.size()) 
			Console.w("Invalid view controller index "+index+", stack size = "+viewControllerStack.size());
		return viewControllerStack.get(index);
	}
	
	/**
	 * Walks from the top of the stack down and, at each level, tests the controller itself and
	 * then its sub-controllers; both object id and section id must match. The first hit found this
	 * way, that is the topmost one, is returned, or null if none matches.
	 */
	public Re4ctorViewController getUserInterface(String sectionId, String id) {
		Re4ctorViewController searchedVc = null;
		synchronized(viewControllerStack){
			for (int  i = viewControllerStack.size()-1; i >=0 ; i--) {
				Re4ctorViewController vc = viewControllerStack.get(i);
				if (vc.getObject().getObjectId().equals(id)  && vc.getSection().getId().equals(sectionId)){
					searchedVc = vc;
					break;
				}
				
				Collection<Re4ctorViewController> col = vc.getSubControllers();
				
				if (col != null) {
					for (Iterator iter = col.iterator(); iter.hasNext();) {
						vc = (Re4ctorViewController) iter.next();
						if (vc.getObject().getObjectId().equals(id)  && vc.getSection().getId().equals(sectionId)){
							return vc;
						}
					}
				}
			}
			return searchedVc;
		}
	}

	public void registerUIFactory(UIFactory ui_factory) {
		uiFactories.add(ui_factory);
	}
	
	/**
	 * The first factory that returns a non-null interface wins; the default factory is used only
	 * when every registered one declines.
	 */
	public UserInterface createUI(DisplayableObject dobj, ReactorSection section) {
		UserInterface ui;
		for (Iterator iter = uiFactories.iterator(); iter.hasNext();) {
			UIFactory uif = (UIFactory) iter.next();
			ui = uif.createUserInterface(dobj, section);
			if (ui!=null) return ui;
		}
		ui = defaultUIFactory.createUserInterface(dobj, section);
		return ui;
	}
	
	public AndroidUIFactory getDefaultUIFactory() {
		return defaultUIFactory;
	}
	
	public void runScreenTask(Runnable task) {
		// Runs on the caller's thread, so push and pop tasks change the stack before the calling
		// method returns.
		task.run();
	}
	
	public void runSetScreenTask(Re4ctorViewController rvc, Re4ctorViewController prev_rvc, String transition_action) {
		// Notified at once on the calling thread, before the screen change itself, which runs
		// later on the UI thread.
		if (prev_rvc!=null){
			prev_rvc.viewScheduledToDisappear();
		}
		// With no main view yet, the activity's runOnUiThread is used instead of posting to the
		// view.
		if (getRootActivity().mainActivityView == null) {
			getRootActivity().runOnUiThread(new SetScreenTask(rvc, prev_rvc, transition_action));
		} else {
			getRootActivity().mainActivityView.post(new SetScreenTask(rvc, prev_rvc, transition_action));
		}
	}
	
	public void pushScreen(Re4ctorViewController rvc, String transition_action) {
		runScreenTask(new ScreenPushTask(rvc, transition_action));
	}
	
	public void popScreen() {
		runScreenTask(new ScreenPopTask());
	}

	public void popScreenTo(String section_id, String obj_id, String success_target, String fail_target) {
		runScreenTask(new ScreenPopTask(section_id, obj_id, success_target, fail_target));
	}
	
	public void popScreenTo(int screen_index) {
		runScreenTask(new ScreenPopTask(screen_index, false));
	}
	
	public void closeScreen(int screen_index) {
		runScreenTask(new ScreenPopTask(screen_index, true));
	}
	
	/**
	 * Finds, from the top down, the first screen that belongs to another section and pops back to
	 * it, so the run of section_id screens above it is removed. For [A(s1), B(s2), C(s2)] and s2
	 * the loop stops at index 0 and leaves [A]. If every screen belongs to the section, nothing
	 * changes.
	 */
	public void closeSectionUIs(final String section_id){
		runScreenTask(new Runnable() {
			public void run() {
				for (int i = viewControllerStack.size() - 1; i>=0; i--) {
					UserInterface ui = (UserInterface) viewControllerStack.get(i);
					if (!ui.getSection().getId().equals(section_id)) {
						popTo(i);
						break;
					}
				}
			}
		});
	}
	
	public void closeScreen(UserInterface ui) {
		// Matches by identity and closes only the topmost occurrence.
		for (int i = viewControllerStack.size()-1; i >= 0; i--) {
			if (ui == getViewController(i)) {
				closeScreen(i);
				break;
			}
		}
	}
	
	/**
	 * Closes the screen just below the top. With fewer than two screens nothing is closed.
	 */
	public void closeBackgroundUI() {
		if (getStackSize() >= 2) {
			closeScreen(getStackSize()-2);
		}
	}
	
	public void replaceUI(Re4ctorViewController old_ui, Re4ctorViewController new_ui) {
		// Read before the swap, so it still holds old_ui when that was on top.
		Re4ctorViewController current_ui = getCurrentViewController();
		for (int i=0;i<viewControllerStack.size();i++) {
			// Replaces every occurrence by identity; a controller below the top is swapped
			// silently, and only a replaced top is shown again, with no transition.
			if (viewControllerStack.get(i)==old_ui) viewControllerStack.set(i, new_ui);
		}
		if (current_ui==old_ui) runSetScreenTask(new_ui, current_ui, "none");
	}
	
	public void insertUI(Re4ctorViewController rvc, int index) {
		// Only changes the stack; the screen is not refreshed.
		viewControllerStack.add(index, rvc);
	}
	
	public boolean insertUIBefore(Re4ctorViewController rvc, String before_obj_id) {
		// Uses the topmost controller with that object id; the new one goes at its index and so
		// sits just below it. Returns false when no id matches.
		for (int i = viewControllerStack.size()-1; i >= 0; i--) {
			if (viewControllerStack.get(i).getObject().objectId.equals(before_obj_id)) {
				viewControllerStack.add(i, rvc);
				return true;
			}
		}
		return false;
	}
	
	public boolean insertUIAfter(Re4ctorViewController rvc, String after_obj_id) {
		for (int i = viewControllerStack.size()-1; i >= 0; i--) {
			if (viewControllerStack.get(i).getObject().objectId.equals(after_obj_id)) {
				// If the match is the top, the new controller becomes the top without a screen
				// change being run.
				viewControllerStack.add(i+1, rvc);
				return true;
			}
		}
		return false;
	}
	
	public void dumpUiStack() {
		Console.println("Current ui stack:");
		for (int i = 0; i < viewControllerStack.size(); i++) {
			Console.println(i+": "+viewControllerStack.get(i).getObject().objectId + "\t\t\t" + viewControllerStack.get(i).getClass().getName());
		}
	}
	
	public void removeScreen(int screen_index) {
		// Removes without any screen update; an invalid index is logged and ignored.
		if (screen_index>=0 && screen_index<viewControllerStack.size()) {
			viewControllerStack.remove(screen_index);
		} else {
			Console.w("Invalid screen index "+screen_index+", stack size = "+viewControllerStack.size());
		}
	}
	
	/**
	 * Keeps indexes 0 to screen_index, removing from the top down, then shows the new top with the
	 * "previous" transition. With five screens, popTo(2) removes indexes 4 and 3. An index at or
	 * above the top removes nothing but still reshows the top.
	 */
	public void popTo(int screen_index) {
		Re4ctorViewController prev_vc = getCurrentViewController();
		for (int i = viewControllerStack.size()-1; i > screen_index; i--) {
			removeScreen(i);
		}
		Re4ctorViewController rvc = viewControllerStack.get(viewControllerStack.size()-1);
		runSetScreenTask(rvc, prev_vc, "previous");
	}
	
	/**
	 * Only touched inside the task run on the UI thread.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Set on the calling thread as soon as setLoading sees a change, and cleared when the user
	 * cancels the dialog.
	 */
	boolean isLoading = false;
	boolean buttonClicked = false;
	
	/**
	 * Shorthand overloads: missing text property and ui default to null, and cancelable defaults
	 * to true.
	 */
	public void setLoading(boolean loading) {
		setLoading(null, loading, null, true);
	}
	
	public void setLoading(String text_property, boolean loading) {
		setLoading(text_property, loading, null, true);
	}


	public void setLoading(boolean loading, UserInterface ui) {
		setLoading(null, loading, ui, true);
	}
	
	public void setLoading(String text_property, boolean loading, UserInterface ui) {
		setLoading(text_property, loading, ui, true);
	}

	public void setLoading(boolean loading, UserInterface ui, boolean cancelable) {
		setLoading(null, loading, ui, cancelable);
	}
	
	public void setLoading(final String text_property, final boolean loading, final UserInterface ui, final boolean cancelable) {
		Console.println("Setting loading: "+loading);
		// Acts only when the flag changes, so repeated calls with the same value neither stack
		// dialogs nor dismiss twice.
		if (isLoading!=loading) {
			isLoading = loading;
			
			Runnable update_loading_task = new Runnable() {
				public void run() {
					if(loading) {
						// Only a Re4ctorViewController supplies a style class for the message
						// lookup.
						String style_class = null;
		                try {
		                	if(ui != null)
		                	{        		
			                	if(ui instanceof Re4ctorViewController) 
			                	{ 
			                		style_class = ((Re4ctorViewController) ui).getStyleClass();
			                	}
		                	}
		                	
		                	CharSequence message = "";
		                	if(text_property != null && text_property.length() > 0) {
		                		// A non-empty property name is looked up in the current section;
		                		// an empty or missing result falls back to the styled default
		                		// message.
		                		message = reactorController.getCurrentSection().getPropertyValue(text_property);
		                	}
		                	if (message == null || message.length() == 0) {
		                		message = getLoadingMessage(style_class);
		                	}
		                	// Shown on the root activity as an indeterminate dialog with no title;
		                	// a window token error is caught and printed, so no dialog appears.
		                	progressDialog = ProgressDialog.show(ReactorController.reactorController.getRootActivity(), "", message, true, cancelable);
		                	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                		// Cancelling clears only the flag, so a later setLoading(true) is
		                		// treated as a change and shows a new dialog.
		                		public void onCancel(DialogInterface arg0) {
		                			isLoading = false;
		                		}
		                	});
		                } catch(WindowManager.BadTokenException ex) {
		                	ex.printStackTrace();
		                } 
		            } else {
		            	try {
		                	if(progressDialog != null) 
		                		progressDialog.dismiss();
		                } catch(IllegalArgumentException ex) {
		                	ex.printStackTrace();
		                }
		                
		                // Cleared even when dismissing threw.
		                progressDialog = null;
		            }
				}
			};

			getRootActivity().runOnUiThread(update_loading_task);
		}
	}
	
	public boolean isLoading() {
		return isLoading;
	}		
	
	/**
	 * Without a current section the built-in text is returned; otherwise the section's "load-txt"
	 * style for the given class is used, with that text as its default.
	 */
	public CharSequence getLoadingMessage(String style_class) {
		ReactorSection rs = ReactorController.reactorController.getCurrentSection();
		String msg = "Loading. Please wait..."; 
		if (rs!=null) { msg = rs.getStyleString("load-txt", style_class, msg); }
		return msg;
	}
	
	public boolean canClickButtonInUI(Re4ctorViewController rvc) {
		// Clicks pass when nothing is loading and either rvc is the top screen or the top screen's
		// object has menu-type "dock", compared ignoring case.
		return (("dock".equalsIgnoreCase(getCurrentViewController().getObject().getProperty("menu-type"))) || (getCurrentViewController() == rvc)) && !isLoading();
	}
	
	public void setButtonClicked(boolean clicked) {
		buttonClicked = clicked;
	}
	
	public boolean getButtonClicked() {
		return buttonClicked;
	}
	
	public class ScreenPushTask implements Runnable {
		public Re4ctorViewController viewController;
		/**
		 * Kept as "next" when the constructor is given null.
		 */
		public String transitionAction = "next";
		
		public ScreenPushTask(Re4ctorViewController vc, String transition_action) {
			viewController = vc;
			if (transition_action!=null) transitionAction = transition_action;
		}
		
		public void run() {
			// Read before the add, so it is the screen being covered.
			Re4ctorViewController prev_vc = getCurrentViewController();
			viewControllerStack.add(viewController);
			runSetScreenTask(viewController, prev_vc, transitionAction);
		}
	}
	
	/**
	 * run picks one mode: both ids set pops to that UI, otherwise an index other than -1 closes or
	 * pops to that index, otherwise one screen is popped.
	 */
	public class ScreenPopTask implements Runnable {
		
		/**
		 * -1 marks that no index was given.
		 */
		int screenIndex = -1;
		boolean closeScreenInBackground = false;
		
		String sectionId;
		String objectId;
		String successTarget = null;
		String failTarget = null;

		public ScreenPopTask() {}
		
		public ScreenPopTask(int index, boolean close_in_bkg) {
			screenIndex = index;
			closeScreenInBackground = close_in_bkg;
		}
		
		public ScreenPopTask(String section, String obj, String success_target, String fail_target) {
			sectionId = section;
			objectId = obj;
			successTarget = success_target;
			failTarget = fail_target;
		}
		
		public void run() {
			if (sectionId!=null && objectId!=null) {
				popTo(sectionId, objectId);
			} else if (screenIndex!=-1) {
				if (closeScreenInBackground) {
					// Closing the top screen goes through popOneScreen so the display changes; a
					// lower screen is not visible and is just removed. With four screens, index 3
					// pops and index 1 only removes.
					if (screenIndex == viewControllerStack.size()-1) {
						popOneScreen();
					} else {
						removeScreen(screenIndex);
					}
				} else {
					ReactorUIController.this.popTo(screenIndex);
				}
			} else {
				popOneScreen();
			}
		}
		
		public void popOneScreen() {
			// With one screen or none left the app exits instead of emptying the stack.
			if (viewControllerStack.size()>1) {
				Re4ctorViewController prev_vc = getCurrentViewController();
				removeScreen(viewControllerStack.size()-1);
				Re4ctorViewController rvc = viewControllerStack.get(viewControllerStack.size()-1);
				runSetScreenTask(rvc, prev_vc, "previous");
			} else {
				reactorController.exitApp();
			}
		}
		
		public void popTo(String section_id, String object_id) {
			// Uses the topmost match; if it is already on top nothing is popped and the screen is
			// not reshown, but the success target still runs.
			for (int i = viewControllerStack.size()-1; i>=0; i--) {
				UserInterface ui = (UserInterface) viewControllerStack.get(i);
				if (ui.getSection().getId().equals(section_id) && ui.getObject().objectId.equals(object_id)) {
					if (i != viewControllerStack.size()-1) {
						ReactorUIController.this.popTo(i);
					}
					
					if (successTarget!=null) {
						ReactorSection rs = reactorController.getSection(section_id);
						rs.invokeTarget(successTarget);
					}
					return;
				}
			}
			
			//If we got here, the UI is not in the stack. If there is a failTarget, that is invoked.
			//Otherwise, the UI is created and pushed onto the stack, replacing the previous UIs.
			if (failTarget!=null) {
				ReactorSection rs = reactorController.getSection(section_id);
				if (rs!=null) rs.invokeTarget(failTarget);
			} else {
				//The section has to be found first - if it is not loaded, then the stack is not modified.
				ReactorSection rs = reactorController.getSection(section_id);
				if (rs!=null) {
					//Find the object that matches the id
					ContentObject co = rs.getObject(object_id);
					if (co instanceof DisplayableObject) {
						//Object is a displayable object -- create its UI
						UserInterface ui = createUI((DisplayableObject) co, rs);
						if (ui!=null) {
							//UI properly created, push it on the stack
							pushScreen((Re4ctorViewController) ui, "previous");
							//Now pop the whole stack, to remove the previous UIs
							while (viewControllerStack.size()>1) {
								// Removing index size-2 each time deletes every screen under the
								// new top until it is the only one left.
								removeScreen(viewControllerStack.size()-2);
							}
						}
					}
				}
			}
		}
	}
	
	public class SetScreenTask implements Runnable {
		public Re4ctorViewController viewController;
		/**
		 * Replaced by the constructor argument.
		 */
		Re4ctorViewController previousViewController = getCurrentViewController();
		String transitionAction = null;
		
		public SetScreenTask(Re4ctorViewController vc, Re4ctorViewController prev_vc, String action) {
			viewController = vc;
			previousViewController = prev_vc;
			transitionAction = action;
		}
		
		public void run() {
			// Runs on the UI thread; clearing the loading state afterwards dismisses a dialog left
			// from the screen load.
			getRootActivity().setScreen(viewController, previousViewController, transitionAction);
			setLoading(false);
		}
	}
}
