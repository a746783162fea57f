/*
 * Represents one entry of a form: an id, a label, layout and appearance bit flags, and parallel
 * arrays of command ids and targets. The form reader fills an item field by field and ends with
 * readCommands, or an item is copied from another one. The accessors then test flags and look up
 * commands by index or by the default id.
 */
package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;

/**
 * The form item class.
 * 
 */
public class FormItem {

	/** Object layout constants. */
	public static final int LAYOUT_DEFAULT 			= 0;
	/**
	 * Layout values are bit flags meant to be OR-ed: LEFT 1, RIGHT 2, CENTER 3, TOP 16, BOTTOM 32
	 * and VCENTER 48, then each constant doubles from NEWLINE_BEFORE at 256 up to LAYOUT_2 at
	 * 16384.
	 */
	public static final int LAYOUT_LEFT 			= 1;
	public static final int LAYOUT_RIGHT 			= FormItem.LAYOUT_LEFT <<  1;
	public static final int LAYOUT_CENTER 			= FormItem.LAYOUT_LEFT | FormItem.LAYOUT_RIGHT;
	public static final int LAYOUT_TOP 				= 16;
	public static final int LAYOUT_BOTTOM 			= FormItem.LAYOUT_TOP << 1;
	public static final int LAYOUT_VCENTER 			= FormItem.LAYOUT_TOP | FormItem.LAYOUT_BOTTOM;
	public static final int LAYOUT_NEWLINE_BEFORE 	= 256;
	public static final int LAYOUT_NEWLINE_AFTER	= FormItem.LAYOUT_NEWLINE_BEFORE << 1;
	public static final int LAYOUT_SHRINK			= FormItem.LAYOUT_NEWLINE_AFTER << 1;
	public static final int LAYOUT_EXPAND			= FormItem.LAYOUT_SHRINK << 1;
	public static final int LAYOUT_VSHRINK			= FormItem.LAYOUT_EXPAND << 1;
	public static final int LAYOUT_VEXPAND			= FormItem.LAYOUT_VSHRINK << 1;
	public static final int LAYOUT_2				= FormItem.LAYOUT_VEXPAND << 1;
	
	/**
	 * Appearance values are bits too: isHyperLink tests 1 and isButton tests 2, so PLAIN (0)
	 * answers false to both and a mode of 3 answers true to both.
	 */
	public static final int PLAIN				= 0;
	public static final int HYPERLINK			= 1;
	public static final int BUTTON				= 2;
	
	public String objectId;
	
	/** The (object) layout of the item. */
	public int itemLayout = FormItem.LAYOUT_DEFAULT;
	
	/** The itemLabel. */
	public String itemLabel = "";
	
	/** The appearance mode of the item. */
	public int appearanceMode = PLAIN;
	
	/** The command ids. */
	public String[] commandIds = ReactorController.EMPTY_STRING_ARRAY;
	
	/** The command targets. */
	public String[] commandTargets = ReactorController.EMPTY_STRING_ARRAY;
	
	/** The default command id. */
	public String defaultCommand = "";
	
	public boolean isExcluded = false;
	
	/**
	 * Default constructor.
	 */
	public FormItem() {}
	
	/**
	 * Copy constructor.
	 * 
	 * @param fi
	 */
	public FormItem(FormItem fi) {
		this.objectId = fi.objectId;
		this.itemLayout = fi.itemLayout;
		this.itemLabel = fi.itemLabel;
		this.appearanceMode = fi.appearanceMode;
		this.defaultCommand = fi.defaultCommand;
		// The command arrays are copied, not shared, and the id count sizes both, so
		// commandTargets must be at least as long as commandIds.
		int cmd_count = fi.commandIds.length;
		this.commandIds = ReactorController.createStringArray(cmd_count);
		this.commandTargets = ReactorController.createStringArray(cmd_count);
		System.arraycopy(fi.commandIds, 0, this.commandIds, 0, cmd_count);
		System.arraycopy(fi.commandTargets, 0, this.commandTargets, 0, cmd_count);
		// The exclusion flag is not carried over, so every copy starts included.
		this.isExcluded = false;
	}
	
	/**
	 * Reads the command array.
	 * 
	 * @param in the input wrapper
	 */
	public void readCommands(DataInputWrapper in) {
		// The count is a short, followed by that many id and target strings read as interleaved
		// pairs.
		this.commandIds = ReactorController.createStringArray(in.readShort());
		this.commandTargets = ReactorController.createStringArray(this.commandIds.length);
		for (int i = 0; i < this.commandIds.length; ++i) {
			this.commandIds[i] = in.readUTF();
			this.commandTargets[i] = in.readUTF();
		}		
	}
	
	
	public int getCommandCount() {
		return this.commandIds.length;
	}
	
	public String getCommandId(int i) {
		return this.commandIds[i];
	}
	
	public String getCommandTarget(int i) {
		return this.commandTargets[i];
	}
	
	/**
	 * Returns the target paired with the first id equal to defaultCommand, or null when no id
	 * matches.
	 */
	public String getDefaultCommandTarget() {
		for (int i = 0; i < this.commandIds.length; ++i) {
			if (this.commandIds[i].equals(this.defaultCommand)) {
				return this.commandTargets[i];
			}
		}
		return null;
	}
	
	public boolean isButton() {
		return (this.appearanceMode & BUTTON) != 0; 
	}

	public boolean isHyperLink() {
		return (this.appearanceMode & HYPERLINK) != 0; 
	}
	
	/**
	 * Checks for layout
	 * 
	 * @param layout
	 * @return
	 */
	public boolean hasLayout(int layout) {
		// True when any requested bit is set, not all of them: with itemLayout LEFT (1),
		// hasLayout(LAYOUT_CENTER) (3) is true, while hasLayout(LAYOUT_DEFAULT) is always false.
		return (this.itemLayout & layout) != 0;
	}
	
	/**
	 * Gets the objectId
	 * 
	 * @return
	 */
	public String getItemObjectId() {
		return this.objectId;
	}
		
}
