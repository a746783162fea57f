/*
 * Decodes an audio input from a stream in this order: commands, label, size limit, main media
 * locator, a short-counted list of alternate locators, style, default command and optional
 * properties. The TARGET_MACRO constants are fixed target names for this input.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class AudioInput extends DisplayableObject {

    public String inputLabel;
    public int sizeLimit;
    public String mediaLocator;
    public String[] altLocators;
    
    public AudioInput(DataInputWrapper in) {
        super(in);
        super.readCommands(in);
        inputLabel = in.readUTF();
        sizeLimit = in.readInt();
        mediaLocator = in.readUTF();
        // The count is a short read before the entries; a count of zero gives an empty array, not
        // null.
        altLocators = new String[in.readShort()];
        for (int i = 0; i < altLocators.length; i++) {
            altLocators[i] = in.readUTF();
        }
        setStyle(in.readUTF());
        defaultCommand = in.readUTF();
        readPropertiesSafe(in);
    }
    
    public int getObjectType() {
        return TYPE_AUDIO_INPUT;
    }
    
    public static final String TARGET_MACRO_NEW = "__new";
    public static final String TARGET_MACRO_UPLOAD = "__upload";
    public static final String TARGET_MACRO_STOP = "__stop";
    public static final String TARGET_MACRO_START = "__start";
    public static final String TARGET_MACRO_PLAY = "__play";
    
}
