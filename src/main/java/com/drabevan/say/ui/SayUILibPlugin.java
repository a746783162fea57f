/*
 * Connects this UI library to the host application and sends named UI targets and hooks to the
 * matching screens. initPlugin stores the application's controller and registers a UI factory and
 * this plugin as a section listener. invokeTarget handles three target strings and returns true
 * only for those. handleHook walks the UI controller's view-controller stack to update every home
 * screen, or acts on the current view controller for barcode scans and activity pause or resume.
 * Both methods read reactorController, so initPlugin must run first or they throw a
 * NullPointerException.
 */
package com.drabevan.say.ui;

import android.graphics.drawable.Drawable;

import com.drabevan.say.ui.contentmodels.SayUILoginReactorModel;
import com.drabevan.say.ui.controllers.SayUIHomeViewController;
import com.drabevan.say.ui.controllers.SayUIMultitypeBarcodeInputViewController;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.UserInterface;

import java.util.Map;

public class SayUILibPlugin extends Re4ctorPlugin {
	/**
	 * Prefix for Console log lines, so they show which plugin wrote them.
	 */
	private static final String TAG = "SayUILibPlugin";
	private static final String LUMI_COMPASS_LIB_VERSION = "2.7.0";
	/**
	 * Null until initPlugin runs; it gives access to the UI stack and the connection state.
	 */
	protected ReactorController reactorController;
	public Drawable logoImage;
	private UserInterface tui;

	/**
	 * Keeps the given drawable in the public logoImage field; nothing in this class reads it.
	 */
	public SayUILibPlugin(Drawable logo_image) {
		logoImage = logo_image;
	}

	@Override
	public void initPlugin(Re4ctorApplication app) {
		// Fetched before the two registrations below, because both are called on it.
		reactorController = app.getController();
		reactorController.registerUIFactory(new SayUILibUIFactory(this));
		reactorController.registerSectionListener(this);
	}

	@Override
	public void destroyPlugin() {
		super.destroyPlugin();
	}

	@Override
	public boolean invokeTarget(ReactorSection asker, UserInterface ui,
			String target) {
		// When ui is null the conditional gives null, which string concatenation prints as "null",
		// so the log line never dereferences a null ui.
		Console.println(TAG
				+ ".invokeTarget: "
				+ target
				+ " ui = "
				+ (ui == null ? ui : ui.getObject().objectId));
		// target.equals throws on a null target, while the later branches compare from the string
		// constant and would not.
		if (target.equals("__sayuilogin")) {
			// Finds the asking section's "login" interface. The login packet is sent only when
			// that interface is a SayUIRe4ctorViewController whose model is a
			// SayUILoginReactorModel, but the target still counts as handled either way.
			UserInterface tui = asker.getUserInterface("login");
			if (tui instanceof SayUIRe4ctorViewController) {
				SayUIRe4ctorViewController vc = (SayUIRe4ctorViewController) tui;
				if (vc.getModel() instanceof SayUILoginReactorModel) {
					SayUILoginReactorModel lrm = (SayUILoginReactorModel) vc
							.getModel();
					lrm.SendLoginPacket();
				}
			}
			return true;
		} else if ("__sayuistoprefresh".equals(target)) {
			// Checks every stack entry, not just the top one, so each home screen instance stops
			// refreshing and sets its message view from the current connection state.
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController) reactorController.uiController
							.getViewController(i);
					if ((rvc.viewController != null)
							&& (rvc.viewController instanceof SayUIHomeViewController)) {
						((SayUIHomeViewController) rvc.viewController)
								.stopSurveyListRefresh();
						((SayUIHomeViewController) rvc.viewController)
								.toggleMessageView(reactorController
										.isConnected());
					}
				}
			}
			return true;
		} else if ("__sayuireloadsurveylist".equals(target)) {
			// Same walk as the stop-refresh branch, but each home screen reloads its survey list
			// before its message view is synced.
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController) reactorController.uiController
							.getViewController(i);
					if ((rvc.viewController != null)
							&& (rvc.viewController instanceof SayUIHomeViewController)) {
						((SayUIHomeViewController) rvc.viewController)
								.reloadSurveyList();
						((SayUIHomeViewController) rvc.viewController)
								.toggleMessageView(reactorController
										.isConnected());
					}
				}
			}
			return true;
		}
		// Any other target is reported as not handled.
		return false;
	}

	/**
	 * The else-if chain matches one hook name at a time. The pause and resume checks below are
	 * separate ifs, but they use different names, so at most one branch runs per call.
	 */
	@Override
	public void handleHook(String hookName, Map<String, Object> params) {
		// Tell each of the home screen instances inside the stack to reload its data.
		if (hookName.equals("compassSurveyListArrived")
				|| hookName
						.equals("compassSurveysUpdated")
				|| hookName
						.equals("compassAnswerUploadReceipt")
				|| hookName
						.equals("compassSurveyListRevalidated")) {
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController) reactorController.uiController
							.getViewController(i);
					if ((rvc.viewController != null)
							&& (rvc.viewController instanceof SayUIHomeViewController)) {
						((SayUIHomeViewController) rvc.viewController)
								.reloadSurveyList();
					}
				}
			}
		} else if (hookName
				.equals("compassSurveyProgressUpdate")) {
			// A missing or wrongly typed value breaks here. A null from get fails when it is
			// unboxed to double, and a value of another type throws a ClassCastException.
			String survey_id = (String) params
					.get("survey_id");
			double survey_download_progress = (Double) params
					.get("survey_download_progress");
			// Each home screen gets the progress for that survey id, for example 0.5 for "s1", and
			// updates the matching item.
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController) reactorController.uiController
							.getViewController(i);
					if ((rvc.viewController != null)
							&& (rvc.viewController instanceof SayUIHomeViewController)) {
						((SayUIHomeViewController) rvc.viewController)
								.updateItemWithSurveyId(survey_id,
										survey_download_progress);
					}
				}
			}
		} else if (hookName
				.equals("networkFailure")) {
			// On failure the message view is forced off, whatever isConnected would report.
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController) reactorController.uiController
							.getViewController(i);
					if ((rvc.viewController != null)
							&& (rvc.viewController instanceof SayUIHomeViewController)) {
						((SayUIHomeViewController) rvc.viewController)
								.toggleMessageView(false);
					}
				}
			}
		} else if (hookName
				.equals("connectStart")
				|| hookName
						.equals("connectSuccess")) {
			// Both connectStart and connectSuccess pass true, so the message view turns on as soon
			// as a connection attempt begins.
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController) reactorController.uiController
							.getViewController(i);
					if ((rvc.viewController != null)
							&& (rvc.viewController instanceof SayUIHomeViewController)) {
						((SayUIHomeViewController) rvc.viewController)
								.toggleMessageView(true);
					}
				}
			}
		}
		else if(hookName.equals("onViewAppeared")) {
			// A newly shown view makes every home screen reload and resync its message view with
			// the live connection state.
			for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
				if (reactorController.uiController.getViewController(i) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController rvc = (SayUIRe4ctorViewController) reactorController.uiController
							.getViewController(i);
					if ((rvc.viewController != null)
							&& (rvc.viewController instanceof SayUIHomeViewController)) {
						((SayUIHomeViewController) rvc.viewController).reloadSurveyList();
						((SayUIHomeViewController) rvc.viewController)
								.toggleMessageView(reactorController.isConnected());
					}
				}
			}
		}
		else if (hookName.equals("scanditDidScanBarcode")) {
			// Only the top view controller gets the scan. If it is not a barcode input screen, the
			// scanned text and format are ignored.
			if(this.reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController) {
				SayUIRe4ctorViewController vc = (SayUIRe4ctorViewController) this.reactorController.uiController.getCurrentViewController();
				if((vc.viewController != null) && (vc.viewController instanceof SayUIMultitypeBarcodeInputViewController)) {
					String barcode_text = (String) params.get("scanned_barcode_text");
					String barcode_format = (String) params.get("scanned_barcode_format");
					((SayUIMultitypeBarcodeInputViewController) vc.viewController).scanditDidScanBarcode(barcode_text, barcode_format);
				}
			}
		}
		// Pause and resume are passed only to the current view controller, when it is a
		// SayUIRe4ctorViewController.
		if (hookName.equals("activityOnPause")) {
			if(this.reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController) {
				SayUIRe4ctorViewController vc = (SayUIRe4ctorViewController) this.reactorController.uiController.getCurrentViewController();
				vc.onActivityPause();
			}
		}
		if (hookName.equals("activityOnResume")) {
			if(this.reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController) {
				SayUIRe4ctorViewController vc = (SayUIRe4ctorViewController) this.reactorController.uiController.getCurrentViewController();
				vc.onActivityResume();
			}
		}

	}

}
