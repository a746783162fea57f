/*
 * Connects a tethered barcode clicker to surveys by reacting to hooks the host throws into
 * handleHook. When a condition or action hook names the download, end, delete-one or delete-all
 * function, the plugin starts a USB download, releases the USB connection, or asks another hook to
 * delete stored barcodes. A download binds the survey in survey_instance and resets r_succ. The
 * TetherClicker later calls onClickerBarcodesOK, which hands the barcodes to a store hook and
 * writes r_succ as 1 or 0. The clicker and the bound survey live in fields and are reused across
 * calls, so setSuccessVariable relies on a download having bound a survey first.
 */
package com.dorvovik.survey;

import com.dorvovik.Script;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.calrotor.reupensapp.ClickerBarcode;
import com.calrotor.reupensapp.TetherClicker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class TetherClickerPlugin extends Re4ctorPlugin {
	private TetherClicker tether_clicker;
	private com.dorvovik.survey.SurveyInstance survey_instance;

	public final static String CLICKER_DOWNLOAD = "clickerdownload";
	public final static String CLICKER_END = "clickerend";

	/**
	 * Three hook names are handled. Within the two condition hooks each function test is a
	 * separate if. Only compassEvaluateConditions copies a delete result back into data as
	 * return_action.
	 */
	public void handleHook(String hook_name, Map<String, Object> data) {
		if(hook_name.equals("onViewAppear")) {
			Re4ctorViewController view_controller = (Re4ctorViewController) data.get("view_controller");
			String object_id = view_controller.getObject().objectId;
			// Returning to the survey list releases the clicker's USB connection. Putting the
			// literal first in equals also copes with a null objectId.
			if ("survey_list".equals(object_id)) {
				stopClicker();
			}
		} else if(hook_name.equals("compassRunConditionAction")) {
			String action = (String) data.get("action");
			if (SurveyExpressionEvaluator.isFunction(action, CLICKER_DOWNLOAD)) {
				evaluateClickerDownload((com.dorvovik.survey.SurveyInstance) data.get("survey_instance"));
			}
			if (SurveyExpressionEvaluator.isFunction(action, CLICKER_END)) {
				stopClicker();
			}
			if (SurveyExpressionEvaluator.isFunction(action, "deletebarcode")) {
				SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
				// The first parameter of the action call is taken as an expression naming the
				// clicker, and evaluateDeleteBarcode resolves it.
				String clicker_id = Script.getFirstParameter(action);
				evaluateDeleteBarcode(survey_instance, clicker_id);
			}
			if (SurveyExpressionEvaluator.isFunction(action, "deleteallbarcodes")) {
				SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
				// The literal all_barcodes() goes through the same resolution as a single clicker
				// id.
				evaluateDeleteBarcode(survey_instance, "all_barcodes()");
			}
		} else if(hook_name.equals("compassEvaluateConditions")) {
			String if_attrib = (String) data.get("if_attrib");
			if (SurveyExpressionEvaluator.isFunction(if_attrib, CLICKER_DOWNLOAD)) {
				evaluateClickerDownload((com.dorvovik.survey.SurveyInstance) data.get("survey_instance"));
			}
			if (SurveyExpressionEvaluator.isFunction(if_attrib, CLICKER_END)) {
				stopClicker();
			}
			if (SurveyExpressionEvaluator.isFunction(if_attrib, "deletebarcode")) {
				SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
				String clicker_id = Script.getFirstParameter(if_attrib);
				String res = evaluateDeleteBarcode(survey_instance, clicker_id);
				// Only a successful delete yields "1"; otherwise return_action is left as it was.
				if(res != null)
					data.put("return_action", res);
			}
			if (SurveyExpressionEvaluator.isFunction(if_attrib, "deleteallbarcodes")) {
				SurveyInstance survey_instance = (SurveyInstance) data.get("survey_instance");
				String res = evaluateDeleteBarcode(survey_instance, "all_barcodes()");
				if(res != null)
					data.put("return_action", res);
			}
		}
	}

	public void stopClicker() {
		// Does nothing until the first download has created a clicker.
		if(tether_clicker != null)
			tether_clicker.cleanupUsb();

	}

	private void evaluateClickerDownload(com.dorvovik.survey.SurveyInstance survey_instance) {
		if (survey_instance != null) {
			//Initialize r_succ to reset it from a possible previous value
			survey_instance.setVariable("r_succ", "0", false);
			this.survey_instance = survey_instance;
			// One TetherClicker is created lazily and reused. initClicker receives this plugin so
			// the clicker can call onClickerBarcodesOK back.
			if(tether_clicker == null)
				tether_clicker = new TetherClicker();
			tether_clicker.initClicker(this);
		}
	}

	private String evaluateDeleteBarcode(com.dorvovik.survey.SurveyInstance survey_instance, String clicker_id) {
		
		String eval_clicker_id = survey_instance.expressionEvaluator.expressionResolver.resolveValue(clicker_id);

		HashMap<String, Object> clicker_hook_data = new HashMap<String, Object>();
		clicker_hook_data.put("clicker_id", eval_clicker_id);
		clicker_hook_data.put("survey_instance", survey_instance);

		// Whichever listener handles this hook name does the deletion, and it reports back by
		// putting return_value into the same map.
		survey_instance.reactorSection.getReactorController().getHookManager().throwHook("compassDeleteClickerDataFromSQLite", clicker_hook_data);

		String return_value = (String) clicker_hook_data.get("return_value");

		// An empty string means success and maps to "1"; a missing or non-empty return_value gives
		// null.
		if(!"".equals(return_value))
			return null;
		else
			return "1";
	}

	@SuppressWarnings("null")
	public boolean onClickerBarcodesOK(TetherClicker tether_clicker) {
		boolean result = true;
		boolean is_ok = true;
		List<ClickerBarcode> clicker_barcodes = tether_clicker.getStoredBarcodes();

		// r_succ follows the store result and the method returns the same outcome, so 1 always
		// pairs with true and 0 with false.
		is_ok = saveBarcodesToSQLite(clicker_barcodes);
		
		if(is_ok) {
			setSuccessVariable(1);
		} else {
			setSuccessVariable(0);
			result = false;
		}
		return result;
	}
	
	public void setSuccessVariable(int r_id) {
		survey_instance.setVariable("r_succ", "" + r_id, false);
	}

	private boolean saveBarcodesToSQLite(List<ClickerBarcode> clicker_barcodes) {
		boolean saved = false;

		// If no download has bound a survey, the store hook is not thrown and false is returned.
		if (survey_instance != null) {
			HashMap<String, Object> clicker_hook_data = new HashMap<String, Object>();
			clicker_hook_data.put("clicker_barcodes", clicker_barcodes);
			clicker_hook_data.put("survey_instance", survey_instance);

			survey_instance.reactorSection.getReactorController().getHookManager().throwHook("compassStoreClickerDataToSQLite", clicker_hook_data);

			String return_value = (String) clicker_hook_data.get("return_value");

			// As with deletion, only an empty return_value from the listener counts as saved.
			if("".equals(return_value))
				saved = true;
		} 

		return saved;
	}
}
