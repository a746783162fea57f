/*
 * Answers the "compareOSVersions" survey function when the "compassResolveFunction" hook fires,
 * reading the call text and the SurveyInstance from the hook's data map. Both parameters are
 * resolved through the instance's reactor section, cut to their leading digits and dots, then
 * padded or trimmed to three dot-separated parts. The dots are removed and the two strings
 * compared as integers, putting an OperandValue of "-1", "0" or "1" under "value". If any step
 * yields null or fails to parse, nothing is put.
 */
package com.dorvovik.survey;

import com.dorvovik.Script;
import com.dorvovik.plugin.Re4ctorPlugin;

import java.util.Map;

public class AndroidOSDataPlugin extends Re4ctorPlugin
{
	@Override
	public void handleHook(String hook_name, Map<String, Object> data)
	{
		if (hook_name.equals("compassResolveFunction")) {
			String function = (String)data.get("function");
			SurveyInstance surveyInstance = (SurveyInstance)data.get("survey_instance");
			if (SurveyExpressionEvaluator.isFunction(function, "compareOSVersions")) {
				String version1 = Script.getFirstParameter(function);
				String version2 = Script.getSecondParameter(function);
				version1 = surveyInstance.reactorSection.getCompiledText(version1).toString();
				version2 = surveyInstance.reactorSection.getCompiledText(version2).toString();
				
				version1 = ensureNumbersAndDots(version1);
				if (version1 != null) {
					version2 = ensureNumbersAndDots(version2);
					if (version2 != null) {
						version1 = ensureThreeNumbers(version1);
						if (version1 != null) {
							version2 = ensureThreeNumbers(version2);
							if (version2 != null) {
								version1 = version1.replace(".", "");
								version2 = version2.replace(".", "");
								// Example: "10.2" and "9.3.1" become "10.2.0" and "9.3.1", then
								// 1020 and 931, so "1" is stored. If a joined string overflows
								// int, parseInt throws and "value" is left unset.
								try {
									int version1_int = Integer.parseInt(version1);
									int version2_int = Integer.parseInt(version2);
									if (version1_int < version2_int) {
										data.put("value", surveyInstance.expressionEvaluator.new OperandValue("-1"));
									}
									if (version1_int > version2_int) {
										data.put("value", surveyInstance.expressionEvaluator.new OperandValue("1"));
									}
									if (version1_int == version2_int) {
										data.put("value", surveyInstance.expressionEvaluator.new OperandValue("0"));
									}
								}
								catch (Exception e){ }
							}
						}
					}
				}
			}			
		}
	
	}

	/**
	 * Keeps the longest prefix made only of digits and dots, so "4.4.2-r1" gives "4.4.2". Returns
	 * null for null or empty input, an empty prefix, or one that starts or ends with a dot, such
	 * as "4.4.x" giving "4.4.".
	 */
	private String ensureNumbersAndDots(String version) {
		String new_ver;
		if (version == null || version.length() == 0)
			return null; 
			
		new_ver = "";
		for (int i=0; i<version.length(); i++) {
			if(!version.substring(i, i+1).matches("[0-9]") && version.charAt(i) != '.') {
				break;
			}
			new_ver += version.charAt(i);
		}
		
		if (new_ver.length() == 0 || new_ver.charAt(0) == '.' || new_ver.charAt(new_ver.length()-1) == '.')
			new_ver = null; 
		
		return new_ver; 
	}
	
	private String ensureThreeNumbers(String version) {
		String new_version;
		
		if (version == null || version.length() == 0)
			return null;
		
		// No dot means one part, so "7" becomes "7.0.0"; two parts such as "7.1" become "7.1.0".
		if (version.indexOf(".") < 0)
			new_version = version + ".0.0";
		else {
			String[] ver_arrays = version.split("\\.");
			if (ver_arrays.length == 2)	{
				new_version = version + ".0";
			} else {
				new_version = ""; 
				for (int i=0; i< ver_arrays.length; i++) {
					if (i == 3)
						break;
					if (ver_arrays[i].equals(""))
						return null; 
					if (i>0)
						new_version += ".";
					new_version += ver_arrays[i];
				}
			}
		}
		return new_version;
	}	
}
