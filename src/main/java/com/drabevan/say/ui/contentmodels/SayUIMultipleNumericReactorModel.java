package com.drabevan.say.ui.contentmodels;

import com.drabevan.say.ui.interfaces.SayUIMultipleNumericInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

import org.json.JSONObject;

/**
 * Form model whose numeric inputs may have to add up to a target; when no input is marked
 * sum-to-target it validates like the plain multi-text form.
 */
public class SayUIMultipleNumericReactorModel extends SayUIMultipleTextReactorModel implements SayUIMultipleNumericInterface {
	private static final String XML_ATTRIBUTE_TOTAL = "total";
    public static int INPUT_TYPE_DECIMAL = 5;
    public int input_type;

    private Boolean isSumToTarget = null;
    
    private String totalObjectId; // Will point to a textinput that is marked as the input for this form's sum
    
    /**
     * If multinumeric is summed to target, this value contains the target. 
     */
    private String total_str;
    private float total_float;
    private int total_int;
    private String total_sum;
    private String remaining_str;
    

	public SayUIMultipleNumericReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc) {
		this.contentObject = cobj;
		this.re4ctorSection = rs;
		this.srvController = sc;
		
		// isSumToTarget also sets input_type, which this check reads.
		if ( isSumToTarget() ) {
			String resolved_total = getResolvedTotal();
			total_str = "";
			total_float = 0;
			total_int = 0;
			total_sum = null;
			remaining_str = "";
			// A total that does not parse leaves total_str empty; validateAnswer then hits
			// NumberFormatException on it and returns true, so the target is not enforced.
			try {
				if (input_type == INPUT_TYPE_DECIMAL) {
					total_float = Float.parseFloat(resolved_total);
					total_str = Float.toString(total_float);
				} else {
					total_int = Integer.parseInt(resolved_total);
					total_str = Integer.toString(total_int);
				}
			} catch ( NumberFormatException nfe ) {
			}
		}
	}
	
	/**
	 * Reads the form's "total" property and compiles it, so the target may come from an expression
	 * rather than a literal.
	 */
	public String getResolvedTotal() {
		Form f = (Form) contentObject; 
		return re4ctorSection.getCompiledText(f.getProperty( XML_ATTRIBUTE_TOTAL )).toString();
	}
	
	/**
	 * Rejects while the running sum is missing or differs from the target. Decimal totals compare
	 * within the float rounding of the sum.
	 */
	public boolean validateAnswer( String answers[] ) {
		boolean valid = true; 
		
		if ( ! isSumToTarget()) {
			valid = super.validateAnswer( answers );
		} else {
			try {
				if (input_type == INPUT_TYPE_DECIMAL) {
					float total = Float.parseFloat(total_str);
					// The float sum may be off by a rounding step per input, e.g. 1.1 + 2.2 + 3.3
					// gives 6.6000004, so it matches the total within that.
					if ( total_sum == null || Math.abs(Float.parseFloat(total_sum) - total) > Math.ulp(total) * answers.length ) {
						boolean found_text = false;
						for (String input : answers) {
							if (!"".equals(input)) {
								found_text = true;
							}
						}
						if (found_text) {
							// A leading minus means the inputs overshoot the target, e.g. target
							// 100 with sum 120 gives remaining "-20", and the plain total message
							// is shown instead of current/remaining.
							if (remaining_str.startsWith("-")) {
								validationErrorString = getStyleString("sayui-must-meet-total-txt",
										"Please fill in the fields for a total of $total")
										.replace("$total", total_str);
							} else {
								validationErrorString = getStyleString(
										"sayui-toolbar-validate-current-remaining",
										"Current $current&lt;br&gt;Remaining $remaining")
										.replace("$current", total_sum).replace(
												"$remaining", remaining_str);
							}
						} else {
							// All inputs empty: only the target is shown, since there is no
							// current sum to report.
							validationErrorString = getStyleString("sayui-must-meet-total-txt",
									"Please fill in the fields for a total of $total")
									.replace("$total", total_str);
						}
						validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString().toString();
						valid = false;
					}
				} else {
					int total = Integer.parseInt(total_str);
					if ( total_sum == null || ( Integer.parseInt(total_sum) != total) ) {
						boolean found_text = false;
						for (String input : answers) {
							if (!"".equals(input)) {
								found_text = true;
							}
						}
						if (found_text) {
							if (remaining_str.startsWith("-")) {
								validationErrorString = getStyleString("sayui-must-meet-total-txt",
										"Please fill in the fields for a total of $total")
										.replace("$total", total_str);
							} else {
								validationErrorString = getStyleString(
										"sayui-toolbar-validate-current-remaining",
										"Current $current&lt;br&gt;Remaining $remaining")
										.replace("$current", total_sum).replace(
												"$remaining", remaining_str);
							}
						} else {
							validationErrorString = getStyleString("sayui-must-meet-total-txt",
									"Please fill in the fields for a total of $total")
									.replace("$total", total_str);
						}
						validationErrorString = re4ctorSection.getCompiledText(validationErrorString).toString();
						valid = false;
					}
				}
			} catch ( NumberFormatException nfe ) { 
				if ( "".equals(total_sum) ) {
					validationErrorString = re4ctorSection.getCompiledText(getStyleString("sayui-must-meet-total-txt",
							"Please fill in the fields for a total of $total")
							.replace("$total", total_str)).toString();
					valid = false;
				}
			}
		}
		return valid;
	}
	
	/**
	 * Sum input texts as number (float or int, depending on input type)
	 * @param input_texts the texts of the inputs
	 */
	public void calculateSum( String input_texts[] ) {
		// Always summed as float, even for integer input, and truncated afterwards; "2.7" and
		// "3.6" give 6.3, stored as "6".
		float total_value = 0f;
		if ( isSumToTarget() ) {
			for ( String cont_obj_input : input_texts ) {
				if ( !cont_obj_input.equalsIgnoreCase("") ) {
					try {
						total_value += Float.parseFloat( cont_obj_input );
					} catch ( NumberFormatException nfe ) {
						// One unparseable entry clears both strings; an empty total_sum then makes
						// validateAnswer throw on parsing it and accept the answer.
						total_sum = "";
						remaining_str = "";
						return;
					}
				}
			}
			
			if (input_type == INPUT_TYPE_DECIMAL) {
				total_sum = Float.toString( total_value );
				remaining_str = Float.toString( total_float - total_value );
			} else {
 				// Integer mode: target 10 with inputs 3 and 4 gives total_sum "7" and
 				// remaining_str "3".
 				total_sum = Integer.toString((int) total_value);
				remaining_str = Integer.toString( total_int - (int) total_value );
			}
		}
	}
	
	public void onTextChanged( String input_texts[] ) { 
		calculateSum( input_texts );
	}

	/**
	 * Checks if any text input of the form is marked as sum to target, and takes input_type from the
	 * other text inputs.
	 * @return true if a sum to target input is present
	 */
	public Boolean isSumToTarget() {
		if ( isSumToTarget != null ) {
			return isSumToTarget;
		} else {
			isSumToTarget = false;
			Form f = (Form) contentObject; 
			for( FormItem fi : f.formItems ) {
				ContentObject co = re4ctorSection.getObject(fi.getItemObjectId());
				if ( co instanceof TextInput && ((TextInput) co).getBooleanProperty( "isSumToTarget", false ) ) {
					isSumToTarget = true;
					totalObjectId = fi.getItemObjectId();
				} else if ( co instanceof TextInput ) {
					// As in the native form, the inputs shown give the type; the last one wins.
					input_type = ((TextInput) co).getInputType();
				}
			}
			return isSumToTarget;
		}
	}
	
	@Override
	public Object getAnswer(JSONObject answer_texts) {
			AnswerPacket sap = (AnswerPacket) super.getAnswer( answer_texts );
			// Appends the computed sum as an extra packet under the sum-to-target input's id, so
			// it is only added after calculateSum has run at least once.
			if ( totalObjectId != null && total_sum != null ) {
				AnswerPacket ap_result[] = new AnswerPacket[ sap.ansPackets.length + 1];
				for ( int i=0;i<ap_result.length;i++ ) {
					if ( i < sap.ansPackets.length ) {
						ap_result[i] = (AnswerPacket) sap.ansPackets[i]; 
					}
				}
				ap_result[sap.ansPackets.length] = new AnswerPacket( re4ctorSection.getId(), totalObjectId, total_sum );
				
				
				// Strips the section prefix before the first dot, matching the other sub-packets
				// built by the parent getAnswer.
				ap_result[sap.ansPackets.length].answerId = ap_result[sap.ansPackets.length].answerId.
						substring(ap_result[sap.ansPackets.length].answerId.indexOf(".")+1).trim();
				
				

				sap.ansPackets = ap_result;


			}

			return sap;
	}
	
	/**
	 * @return the subtitle compiled text for multinumeric question, used by theme, it replaces $total with the target total.
	 */
	@Override
	public String getSubtitle() {
		// total_str is null when the form is not sum-to-target, which makes replace throw; only
		// call this for sum-to-target forms.
		String subtitle = getStyleString("sayui-must-meet-total-txt", "Please fill in the fields for a total of $total").replace("$total", total_str);
		return re4ctorSection.getCompiledText(subtitle).toString();
	}
}
