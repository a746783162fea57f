package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class TextBox extends DisplayableObject {

	public String textBoxText = "";

	// Wire (type 2): UTF id, UTF title, UTF text, CMDS, UTF defaultCommand, UTF style, PROPS(safe)
	public TextBox(DataInputWrapper in) {
		super(in);
		objectTitle = in.readUTF();
		textBoxText = in.readUTF();
		readCommands(in);
		defaultCommand = in.readUTF();
		setStyle(in.readUTF());
		readPropertiesSafe(in);
	}

	@Override
	public int getObjectType() {
		return ContentObject.TYPE_TEXTBOX;
	}

	public String getText() {
		return textBoxText;
	}
}
