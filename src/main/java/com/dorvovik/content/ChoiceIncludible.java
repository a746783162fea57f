package com.dorvovik.content;

/**
 * A content object whose choice items may be included into, or replaced by, the include
 * processor.
 */
public interface ChoiceIncludible {
	public MenuItem[] getItems();

	public void setItems(MenuItem[] items);
}
