package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class BarcodeInputItem extends ContentObject {

    public String itemStatus;
    public String itemLabel;
    public String itemText;
    public String itemID;

    /**
     * After the base id, the stream holds itemID, status, label and text in this order.
     */
    public BarcodeInputItem (DataInputWrapper in) {
        super(in);
        itemID = in.readUTF();
        itemStatus = in.readUTF();
        itemLabel = in.readUTF();
        itemText = in.readUTF();
    }

    public BarcodeInputItem () {
        this("");
    }
    
    /**
     * The int is narrowed to a short before becoming the id string, so 70000 becomes "4464".
     */
    public BarcodeInputItem (int id) {
        this((short)id);
    }

    public BarcodeInputItem (short id) {
        this(String.valueOf(id));
    }

    /**
     * Status, label and text start as empty strings, never null, so isEnabled and the label
     * fallbacks can call methods on them. The item id is the given id.
     */
    public BarcodeInputItem (String id) {
        super(id);
        itemID = id;
        itemStatus = "";
        itemLabel = "";
        itemText = "";
    }

    /**
     * Create a copy of a BarcodeInputItem instance
     * 
     * @param co
     */
    public BarcodeInputItem(BarcodeInputItem co) {
        super(co);
        itemStatus = co.itemStatus;
        itemLabel = co.itemLabel;
        itemText = co.itemText;
    }

    public int getObjectType() {
        return ContentObject.TYPE_BARCODE_INPUT_ITEM;
    }
    
    public String getId() {
        return getObjectId();
    }
    
    public String getLabel() {
        return itemLabel;
    }
    
    public void setLabel(String label) {
       itemLabel = label;
    }
    
    public String getText() {
        return itemText;
    }
    
    public void setText(String text) {
       itemText = text;
    }

    public String getStatus() {
        return itemStatus;
    }

    public void setStatus(String status) {
       itemStatus = status;
    }

    public boolean isEnabled() {
        // A blank status counts as disabled. Otherwise only a case-insensitive "true" enables; the
        // value is not trimmed here, so " true" is false.
        return (itemStatus.trim().equals("") ? false : Boolean.parseBoolean(itemStatus));
    }
}
