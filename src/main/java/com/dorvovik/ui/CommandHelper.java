/*
 * Holds display-method and command-type constants and two static helpers for the commands of a
 * view controller. getBackCommandId looks up each command id of the controller's displayable in
 * its section and returns the first BACK command, or null. isCommandTypePositive sorts command
 * types into positive and other.
 */
package com.dorvovik.ui;

import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.ui.controller.Re4ctorViewController;

public class CommandHelper {
	
	public static final int DISPLAY_METHOD_HIDDEN = 0;
	public static final int DISPLAY_METHOD_BUTTON = 1;
	public static final int DISPLAY_METHOD_MENU = 2;
	
	//command types
	public static final int SCREEN = 1;
	public static final int BACK = 2;
	public static final int CANCEL = 3;
	public static final int OK = 4;
	public static final int HELP = 5;
	public static final int STOP = 6;
	public static final int EXIT = 7;
	public static final int ITEM = 8;

	/**
	 * Ids whose objects are not CommandObjects are skipped. The loop keeps scanning after a match
	 * but holds only the first, so with two BACK commands the earlier id wins.
	 */
	public static CommandObject getBackCommandId(Re4ctorViewController re4vc) {
		
		CommandObject firstBackCmd = null;
		
		DisplayableObject displayable = re4vc.getDisplayableObject();
		String[] cmd_ids = displayable.commandIds;
		
		for(int i=0; i<cmd_ids.length; ++i) {
			ContentObject cobj = re4vc.getSection().getObject(cmd_ids[i]);
			if(cobj instanceof CommandObject) {
				CommandObject cmd = (CommandObject)cobj;
				if(cmd.commandType == CommandHelper.BACK && firstBackCmd == null) {
					firstBackCmd = cmd;
				}
			}
		}

		if(firstBackCmd == null) {
			return null;
		} else {
			return firstBackCmd;
		}
	}
	
	
	
	
	/**
	 * Only SCREEN, OK, HELP and ITEM count as positive; BACK, CANCEL, STOP, EXIT and any unknown
	 * value return false.
	 */
	public static boolean isCommandTypePositive(int cmdType) {
		boolean positiveType = false;
		switch(cmdType) {
			case CommandHelper.SCREEN:
			case CommandHelper.OK:
			case CommandHelper.HELP:
			case CommandHelper.ITEM:
				positiveType = true;
				break;
		}
		return positiveType;
	}
	
}
