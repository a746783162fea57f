/*
 * Describes a file-input screen element decoded from a binary stream. The superclass reads the
 * common header, then this constructor reads the commands, select command, style, size and buffer
 * limits and default command in that order.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class FileInput extends DisplayableObject {

	public static final String TARGET_MACRO_UP = "__up";
	
	public static final String TARGET_MACRO_SELECT = "__select";
	
	public static final String TARGET_MACRO_REFRESH = "__refresh";
		
	public String selectCommand;

	public long maxFileSize;
	
	public int bufferMaxSize;

	public int packetQueueMaxSize;

	/**
	 * ctor
	 * 
	 * @param in
	 */
	public FileInput(DataInputWrapper in) {
		super(in);
		// These reads form one fixed sequence, so reordering any of them shifts every later field.
		super.readCommands(in);
		this.selectCommand = in.readUTF();
		setStyle(in.readUTF());
		this.maxFileSize = in.readLong();
		this.bufferMaxSize = in.readInt();
		this.packetQueueMaxSize = in.readInt();
		super.defaultCommand = in.readUTF();
	}

	@Override
	public int getObjectType() {
		return TYPE_FILE_INPUT;
	}

}
