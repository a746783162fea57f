/*
 * Keeps a menu screen as an ordered array of TargetedMenuItem id-to-target pairs, read from a
 * binary stream or edited later. Script macros passed to setField add, replace or delete items.
 * Every insert or removal builds a new array of the new length instead of resizing in place. Items
 * can also be cut to a limit, which returns the removed tail, or sorted by their order value.
 */
package com.dorvovik.content;

import com.dorvovik.Script;
import com.dorvovik.io.DataInputWrapper;

import java.util.Arrays;
import java.util.Comparator;

public class Menu extends DisplayableObject {

	public static final String PROPERTY_PAGE_BREAKS = "pagebreaks";
	
	public static final String TARGET_MACRO_SELECT = "__select";
	
	public static final String TARGET_MACRO_NAME_SET_SELECTED = "setselected";

	public static final String PROPERTY_QUESTION_IMAGE = "qimg";

	public static final String PROPERTY_MENU_VALIGN = "menu-valign";

	public static final String PROPERTY_MENU_TYPE = "menu-type";

	public TargetedMenuItem[] menuItems;

	/**
	 * Menu ctor.
	 * 
	 * @param id
	 */
	public Menu(String id) {
		super(id);
	}

	/**
	 * Menu DataInputWrapper ctor.
	 * 
	 * @param in
	 */
	public Menu(DataInputWrapper in) {
		super(in);
		// Unlike the other stream constructors, this one reads the item list first, before the
		// title and commands.
		this.menuItems = new TargetedMenuItem[in.readShort()];
		for (int i = 0; i < this.menuItems.length; ++i) {
			TargetedMenuItem tmi = new TargetedMenuItem();
			tmi.itemId = in.readUTF();
			tmi.itemTarget = in.readUTF();
			this.menuItems[i] = tmi;
		}
		this.objectTitle = in.readUTF();
		super.readCommands(in);
		super.defaultCommand = in.readUTF();
		setStyle(in.readUTF());
		super.readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return TYPE_MENU;
	}
	
	public String getTargetForItemWithId(String id) {
		for(int i = 0; i < this.menuItems.length; ++i) {
			if(this.menuItems[i].itemId.equals(id)) {
				return this.menuItems[i].itemTarget;
			}
		}
		return null;
	}
	
	/**
	 * Returns the empty string, never null, when the property is unset.
	 */
	public String getEndTarget() {
		String end_target = super.getProperty("endtarget");
		if(end_target == null) {
			end_target = "";
		}
		return end_target;
	}

	public String getEmptyText() {
		String empty_text = super.getProperty("emptytext");
		if(empty_text == null) {
			empty_text = "";
		}
		return empty_text;
	}
	
	// MACROS
	
	@Override
	public void setField(String field, String value) {
		// The superclass sees every field first. The menu then handles endtarget, __additem with
		// id, target and an optional index parameter, and delitem with an item id.
		super.setField(field, value);
		if(field.equals("endtarget")) {
			super.setProperty("endtarget", value);
		}
		else if (field.startsWith("__additem")) {
			String id = Script.getFirstParameter(field);
			String target = Script.getSecondParameter(field);
			// A missing or non-numeric index stays -1, which addItem turns into an append.
			int index = -1;
			try {
				index = Integer.parseInt(Script.getParameter(field, 2));
			}
			catch (Throwable e) {

			}
			this.addItem(id, target, index);
		}
		else if(Script.isMacro(field, "delitem")) {
			String item_id = Script.getFirstParameter(field);
			this.removeItemWithId(item_id);
		}
	}

	// ITEM MANIPULATION
	
	public void addItem(String id, String target, int index) {
		this.addItem(new TargetedMenuItem(id, target), index);
	}
	
	public void addItem(TargetedMenuItem tmi, int index) {
		// check index
		if (index < 0 || index > this.menuItems.length) {
			index = this.menuItems.length;
		}
		int existing_index = this.indexOfItemWithId(tmi.getItemId());
		// An item whose id already exists replaces that entry in place and the index is ignored,
		// so adding an existing id never creates a second entry.
		if(existing_index >= 0) {
			this.menuItems[existing_index] = tmi;
		}
		else {
			// make a n+1 array
			TargetedMenuItem[] items = new TargetedMenuItem[this.menuItems.length + 1];
			// copy old items [0, index)
			System.arraycopy(this.menuItems, 0, items, 0, index);
			// copy new item
			items[index] = tmi;
			// copy old items [index, length)
			System.arraycopy(this.menuItems, index, items, index + 1, this.menuItems.length - index);
			this.menuItems = items;
		}
	}
	
	private int indexOfItemWithId(String item_id) {
		for(int i = 0; i < this.menuItems.length; ++i) {
			if(this.menuItems[i].getItemId().equals(item_id)) {
				return i;
			}
		}
		return -1;
	}
	
	public void removeItemAtIndex(int index) {
		// Indexes outside the array are ignored. Removing index 1 from [a,b,c,d] copies a, then c
		// and d, giving [a,c,d].
		if(index < 0 || index >= this.menuItems.length) {
			return;
		}
		// make a n-1 array
		TargetedMenuItem[] items = new TargetedMenuItem[this.menuItems.length - 1];
		// copy old items [0, index)
		System.arraycopy(this.menuItems, 0, items, 0, index);
		// copy old items (index, length)
		System.arraycopy(this.menuItems, index + 1, items, index, items.length - index);
		this.menuItems = items;
	}
	
	public void removeItemWithId(String item_id) {
		for(int i = 0; i < this.menuItems.length; ++i) {
			if(this.menuItems[i].itemId.equals(item_id)) {
				this.removeItemAtIndex(i);
				break;
			}
		}
	}
	
	/**
	 * Truncates the items to given size.
	 * @param limit
	 * @return the deleted items
	 */
	public TargetedMenuItem[] truncateItemsToLimit(int limit) {
		// Example: 5 items with limit 3 keeps the first three and returns items 3 and 4. A limit
		// at or above the length returns an empty array and changes nothing.
		int truncate_count = this.menuItems.length - limit;
		TargetedMenuItem[] del_items;
		if(truncate_count > 0) {
			del_items = new TargetedMenuItem[truncate_count];
			System.arraycopy(this.menuItems, limit, del_items, 0, truncate_count);
			TargetedMenuItem[] new_items = new TargetedMenuItem[limit];
			System.arraycopy(this.menuItems, 0, new_items, 0, limit);
			this.menuItems = new_items;
		}
		else {
			del_items = new TargetedMenuItem[0];
		}
		return del_items;
	}
	
	public void orderItems() {
		// Sorts ascending by getOrder. Arrays.sort on objects is stable, so items with equal
		// orders keep their current relative order.
		Arrays.sort(this.menuItems, new Comparator<TargetedMenuItem>() {

			public int compare(TargetedMenuItem item1, TargetedMenuItem item2) {
				
				int order1 = item1.getOrder(), order2 = item2.getOrder();
				
				return (order1 - order2);
			}
			
		});
	}
	
}
