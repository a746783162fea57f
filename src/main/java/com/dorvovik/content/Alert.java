/*
 * Decodes an alert from a stream. After the base object fields it reads the title, text, type,
 * timeout and image, then the command list through the base class, then the default command; the
 * ALERT_TYPE constants are string values for alertType.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class Alert extends DisplayableObject {
    
    public static final String ALERT_TYPE_ALARM = "alarm";
    public static final String ALERT_TYPE_CONFIRMATION = "confirmation";
    public static final String ALERT_TYPE_ERROR = "error";
    public static final String ALERT_TYPE_INFO = "info";
    public static final String ALERT_TYPE_WARNING = "warning";
    
	public String alertTitle;
	public String alertText;
	public String alertType;
	public int alertTimeout;
	public String alertImage;

	public Alert(DataInputWrapper in) {
		super(in);
        alertTitle = in.readUTF();
        alertText = in.readUTF();
        alertType = in.readUTF();
        alertTimeout = in.readInt();
        alertImage = in.readUTF();
        // In this type the commands come after the image. Reordering any of these reads would
        // shift every field read after it.
        super.readCommands(in);
        defaultCommand = in.readUTF();
	}

	public int getObjectType() {
		return ContentObject.TYPE_ALERT;
	}
	
	
}
