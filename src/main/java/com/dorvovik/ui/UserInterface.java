package com.dorvovik.ui;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;

import java.util.Timer;

/**
 * A screen built for one displayable object of a section.
 */
public interface UserInterface {
	public void create(DisplayableObject co, ReactorSection rs, Timer timer);

	/**
	 * Takes over the state of the screen this one replaces.
	 */
	public void retainState(UserInterface viewToRetain);

	public void uiAction(int actionType);

	public String invokeMethod(String methodAndParams);

	public void invokeTarget(String target);

	public boolean isDisposed();

	public ContentObject getObject();

	public ReactorSection getSection();
}
