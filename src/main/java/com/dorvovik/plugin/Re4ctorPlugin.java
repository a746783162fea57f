/*
 * Base plugin that hooks itself into the application controller and otherwise does nothing: every
 * callback is empty or returns null or false. initPlugin registers the plugin as a section
 * listener. It also registers a UI factory that forwards to createUserInterface, so a subclass
 * that overrides that method supplies the interfaces.
 */
package com.dorvovik.plugin;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.ui.UIFactory;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;

import java.util.Map;

public class Re4ctorPlugin implements SectionListener, HookHandler {

	public void initPlugin(Re4ctorApplication app) {
		ReactorController rc = app.getController();
		
		rc.registerSectionListener(this);
		rc.registerUIFactory(new UIFactory() {
			@Override
			public UserInterface createUserInterface(DisplayableObject obj, ReactorSection rs) {
				// Calling through Re4ctorPlugin.this means a subclass override is the one invoked.
				return Re4ctorPlugin.this.createUserInterface(obj, rs);
			}
		});
	}
	
	/**
	 * Nothing registered in initPlugin is removed here.
	 */
	public void destroyPlugin() {
		
	}
	
	@Override
	public void handleHook(String hook_name, Map<String, Object> data) {
		
	}

	@Override
	public String getTextVariable(String var, ReactorSection section) {
		return null;
	}

	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {
		return false;
	}

	@Override
	public void onTabChanged(String tag, MenuViewController menu_view_controller) {
	}

	@Override
	public void settingSectionProperty(ReactorSection section, String name, String value) {
	}

	public UserInterface createUserInterface(DisplayableObject obj, ReactorSection rs) {
		return null;
	}
}
