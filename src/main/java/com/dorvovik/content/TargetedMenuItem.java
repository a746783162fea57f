package com.dorvovik.content;

/**
 * An entry of a Menu: the id of its MenuItem object and the target invoked on selection.
 */
public class TargetedMenuItem {

	public String itemId;
	public String itemTarget;
	private MenuItem menuItem;

	public TargetedMenuItem() {
	}

	public TargetedMenuItem(String item_id, String item_target) {
		itemId = item_id;
		itemTarget = item_target;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemTarget() {
		return itemTarget;
	}

	public void setMenuItem(MenuItem mi) {
		menuItem = mi;
	}

	/**
	 * Sort key: the "order" property of the linked MenuItem, 0 when unlinked or unset.
	 */
	public int getOrder() {
		return menuItem == null ? 0 : menuItem.getPropertyInt("order", 0);
	}
}
