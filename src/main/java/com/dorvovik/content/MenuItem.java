package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;

/**
 * A menu or choice item. It is not displayable on its own: menus show it through a
 * TargetedMenuItem, choice inputs hold it in their item arrays.
 */
public class MenuItem extends ContentObject {

	public String itemLabel = "";
	public String itemText = "";
	public String itemImage = "";
	public String itemStyle = "";
	/** Second label, shown only when not null. */
	public String itemLabel2 = null;
	/** Right icon, shown only when not null. */
	public String itemRightImage = null;
	public String itemShortcuts = "";
	public String[] commandIds = ReactorController.EMPTY_STRING_ARRAY;
	public String[] commandTargets = ReactorController.EMPTY_STRING_ARRAY;
	/** Checked state of a multi choice item: as received, then as checked in a form. */
	public boolean isSelected = false;
	public boolean isExcluded = false;
	private boolean selectable = true;

	public MenuItem() {
		super("");
	}

	public MenuItem(String id) {
		super(id);
	}

	/**
	 * Choice item with a numeric id, stored as its decimal string.
	 */
	public MenuItem(short id) {
		super(String.valueOf(id));
	}

	public MenuItem(MenuItem mi) {
		super(mi);
		itemLabel = mi.itemLabel;
		itemText = mi.itemText;
		itemImage = mi.itemImage;
		itemStyle = mi.itemStyle;
		itemLabel2 = mi.itemLabel2;
		itemRightImage = mi.itemRightImage;
		itemShortcuts = mi.itemShortcuts;
		commandIds = mi.commandIds.clone();
		commandTargets = mi.commandTargets.clone();
		isSelected = mi.isSelected;
		isExcluded = mi.isExcluded;
		selectable = mi.selectable;
	}

	// Wire (type 4): UTF id, UTF label, UTF text, UTF image, UTF style, CMDS, PROPS(safe)
	public MenuItem(DataInputWrapper in) {
		super(in);
		itemLabel = in.readUTF();
		itemText = in.readUTF();
		itemImage = in.readUTF();
		itemStyle = in.readUTF();
		readCommands(in);
		readPropertiesSafe(in);
	}

	public void readCommands(DataInputWrapper in) {
		commandIds = ReactorController.createStringArray(in.readShort());
		commandTargets = ReactorController.createStringArray(commandIds.length);
		for (int i = 0; i < commandIds.length; i++) {
			commandIds[i] = in.readUTF();
			commandTargets[i] = in.readUTF();
		}
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_MENU_ITEM;
	}

	/**
	 * Returns the id as a number, or -1 when the id is not numeric.
	 */
	public int getNumericId() {
		try {
			return Integer.parseInt(objectId);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * An empty label falls back to the item text.
	 */
	public String getLabel() {
		return itemLabel.length() > 0 ? itemLabel : itemText;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
}
