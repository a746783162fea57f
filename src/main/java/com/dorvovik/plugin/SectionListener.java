package com.dorvovik.plugin;

import com.dorvovik.ReactorSection;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;

/**
 * Registered with the ReactorController; asked in registration order for targets and text
 * variables of every section.
 */
public interface SectionListener {
	/**
	 * @return the value of the variable, or null if the listener does not know it.
	 */
	public String getTextVariable(String var, ReactorSection section);

	/**
	 * @return true if the listener handled the target.
	 */
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target);

	public void onTabChanged(String tag, MenuViewController menu_view_controller);

	public void settingSectionProperty(ReactorSection section, String name, String value);
}
