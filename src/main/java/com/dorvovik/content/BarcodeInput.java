/*
 * Decodes a barcode input from a stream and answers lookups on its items. The constructor reads
 * commands, label, locator, barcode type, three short-counted string lists, style, default command
 * and properties, then an optional item list whose read failure is only logged. The by-id getters
 * scan barcodeInputItems in order by object id, and the getAnswer methods wrap a scan result, or
 * nested answer packets, into an AnswerPacket for a section.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

public class BarcodeInput extends DisplayableObject {

    public static final String TARGET_MACRO_NEW = "__new";
    public static final String TARGET_MACRO_UPLOAD = "__upload";
    public static final String TARGET_MACRO_SCAN = "__scan";

    public String inputLabel;
    public String mediaLocator;
    /**
     * Private and read through getBarcodeType, which turns the empty string into null.
     */
    private String barcodeType;
    public String[] encodings;
    public String[] altLocators;
    public String[] altTypes;

    /**
     * This is the count read from the stream. barcodeInputItems stays null when the count is zero
     * or negative, or when the read fails before the array is built.
     */
    public int inputItemsLength;
    public BarcodeInputItem[] barcodeInputItems;

    public BarcodeInput (DataInputWrapper in) {
        super(in);
        Console.println ("***BarcodeInput constructor");
        super.readCommands(in);
        inputLabel = in.readUTF();
        mediaLocator = in.readUTF();
        barcodeType = in.readUTF();
        encodings = new String[in.readShort()];
        for (int i = 0; i < encodings.length; i++) {
            encodings[i] = in.readUTF();
        }
        altLocators = new String[in.readShort()];
        for (int i = 0; i < altLocators.length; i++) {
            altLocators[i] = in.readUTF();
        }
        altTypes = new String[in.readShort()];
        for (int i = 0; i < altTypes.length; i++) {
            altTypes[i] = in.readUTF();
        }
        setStyle(in.readUTF());
        defaultCommand = in.readUTF();
        readPropertiesSafe(in);
        // Items are read last, inside a try, so a failure while reading them keeps every field
        // already read and the constructor still completes; the exception is logged, not rethrown.
        try
        {
            inputItemsLength = in.readShort();
            if (inputItemsLength > 0) {
                barcodeInputItems = new BarcodeInputItem[inputItemsLength];
                for (int i = 0; i < barcodeInputItems.length; i++) {
                    // Each item is four strings in order: id, status, label and text. The id
                    // builds the item through its String constructor.
                    barcodeInputItems[i] = new BarcodeInputItem(in.readUTF());
                    barcodeInputItems[i].itemStatus = in.readUTF();
                    barcodeInputItems[i].itemLabel = in.readUTF();
                    barcodeInputItems[i].itemText = in.readUTF();
                }
            }
        }
        catch (Exception e) {
            Console.println("Warning: running towards old server, not parsing object " + getObjectType() + " Items");
        }
    }

    public String getBarcodeType() {
        return barcodeType.length() == 0 ? null : barcodeType;
    }

    public BarcodeInputItem[] getItems() {
        return barcodeInputItems;
    }
    
    public String getID(BarcodeInputItem barcodeInputItem) {
        return barcodeInputItem.itemID;
    }

    public String getStatus(BarcodeInputItem barcodeInputItem) {
        return barcodeInputItem.itemStatus;
    }
    
    /**
     * Returns the empty string when no item matches, while getLabel and getText return null.
     * Because ids are compared in order, the first of any duplicate ids wins.
     */
    public String getStatus(String item_id) {
        for (int i = 0; i < barcodeInputItems.length; i++) {
            if (barcodeInputItems[i].getObjectId().equals(item_id)) {
                return barcodeInputItems[i].itemStatus;
            }
        }
        return "";
    }

    public String getLabel(BarcodeInputItem barcodeInputItem) {
        return barcodeInputItem.itemLabel;
    }
    
    public String getLabel(String item_id) {
        for (int i = 0; i < barcodeInputItems.length; i++) {
            if (barcodeInputItems[i].getObjectId().equals(item_id)) {
                return barcodeInputItems[i].itemLabel;
            }
        }
        return null;
    }

    public String getText(BarcodeInputItem barcodeInputItem) {
        return barcodeInputItem.itemText;
    }

    public String getText(String item_id) {
        for (int i = 0; i < barcodeInputItems.length; i++) {
            if (barcodeInputItems[i].getObjectId().equals(item_id)) {
                return barcodeInputItems[i].itemText;
            }
        }
        return null;
    }

    public int getObjectType() {
        return TYPE_BARCODE_INPUT;
    }

    /**
     * Packs a single scan result and its encoding type into an answer keyed by the section and
     * this object's id.
     */
    public AnswerPacket getAnswer(String section_id, String barcodeString, String barcodeEncodingType) {
        return new AnswerPacket(section_id, getObjectId(), barcodeString, barcodeEncodingType);
    }
    
    public AnswerPacket getAnswer(String section_id, AnswerPacket[] ans_packets)
    {
        return new AnswerPacket(section_id, getObjectId(), ans_packets);
    }
}
