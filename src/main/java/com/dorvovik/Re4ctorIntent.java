package com.dorvovik;

import android.content.Intent;

import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.ui.UserInterface;

import java.util.Timer;

/**
 * Carries its objects through static fields, so each new instance replaces the values seen by
 * every other instance. The UserInterface methods do nothing or return null or false.
 */
public class Re4ctorIntent extends Intent implements UserInterface {
	public Re4ctorIntent(DisplayableObject obj, ReactorSection rs) {
		dispObj=obj;
		reactorSection=rs;
	}
	/**
	 * Static, so it is shared by all instances and overwritten by the constructor.
	 */
	public static DisplayableObject dispObj;
	public static ReactorSection reactorSection;

	@Override
	public boolean isDisposed() {
		return false;
	}

	@Override
	public ContentObject getObject() {
		return null;
	}

	@Override
	public ReactorSection getSection() {
		return null;
	}

	@Override
	public void retainState(UserInterface viewToRetain) {
		
	}

	@Override
	public void invokeTarget(String target) {
		
	}

	@Override
	public String invokeMethod(String methodAndParams) {
		return null;
	}

	@Override
	public void uiAction(int actionType) {
		
	}

	@Override
	public void create(DisplayableObject co, ReactorSection rs, Timer timer) {
		
	}

	
}
