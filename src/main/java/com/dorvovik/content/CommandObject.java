/*
 * A command, either built from explicit values or decoded from a stream as label, a type byte, a
 * priority byte, icon and optional properties. CommandHelper decides from the type whether the
 * command is positive.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.ui.CommandHelper;

public class CommandObject extends ContentObject {
	public String commandLabel;
	public int commandType;
	public int commandPriority;
	public String commandIcon;

	public CommandObject(String label, int type, int priority, String icon) {
		// Commands created without an id get a null object id.
		this(null, label, type, priority, icon);
	}

	public CommandObject(String id, String label, int type, int priority, String icon) {
		super(id);
		commandLabel = label;
		commandType = type;
		commandPriority = priority;
		commandIcon = icon;
	}

	public CommandObject(DataInputWrapper in) {
		super(in);
		commandLabel = in.readUTF();
		commandType = in.readByte();
		commandPriority = in.readByte();
		commandIcon = in.readUTF();
		readPropertiesSafe(in);
	}

	public int getObjectType() {
		return ContentObject.TYPE_COMMAND;
	}

	public String getLabel() {
		return commandLabel;
	}

	public boolean isPositive() {
		return CommandHelper.isCommandTypePositive(commandType);
	}
}
