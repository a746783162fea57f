/*
 * Base UI factory that builds nothing: createUserInterface returns null.
 */
package com.dorvovik.ui;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;

public class UIFactory {

	public UserInterface createUserInterface(DisplayableObject obj, ReactorSection rs) {
		return null;
	};
}
