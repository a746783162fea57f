/*
 * Holds one node of an XML-like tree whose element and attribute names are stored as short indexes
 * into a string table shared by the tree, while attribute values and text content are kept as
 * plain strings. A tree is built from the binary stream format, from a JSON object of the shape
 * toJSON produces, or by hand through the name constructor and addAttribute. Names go through
 * stringTableValue, so equal names reuse one index. writeElement emits a header, the tree and then
 * the table, which is the order BinaryXmlReader reads them in, and the lookup methods resolve
 * indexes back to text through the same table.
 */
package com.dorvovik.bxml;

import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinaryXmlElement implements Cloneable {

    /**
     * Shared zero-length array used for empty sub element lists, so an empty list costs no new
     * allocation.
     */
    public static final BinaryXmlElement[] EMPTY_BINARY_XML_ELEMENT_ARRAY = new BinaryXmlElement[0];

    /**
     * Returns the shared empty array for size 0, otherwise a fresh array of null slots the caller
     * must fill.
     */
    public static BinaryXmlElement[] createBinaryXmlElementArray(int size) {
        if (size == 0) {
            return EMPTY_BINARY_XML_ELEMENT_ARRAY;
        }
        return new BinaryXmlElement[size];
    }

    /**
     * The table is written after the tree, so a reader fills it only once every index has been
     * read. It is taken from elem alone, so every node written must index into that same list.
     */
    public static void writeElement(BinaryXmlElement elem, DataOutputStream out) throws IOException {
        out.writeInt(BinaryXmlReader.BINARY_XML_IDENTIFIER);
        out.writeShort(BinaryXmlReader.VERSION_CODE_ONE);
        elem.writeToStream(out);
        elem.writeStringTableToStream(out);
    }

    /**
     * Reads one element and, recursively, all its sub elements, storing only name indexes.
     * string_table may still be empty here; the caller fills it after the whole tree is read. Per
     * element the stream holds a short name index, an unsigned byte attribute count (0 to 255),
     * and then a short name index and a UTF value for each attribute. An optional content block, a
     * short sub element count and the sub elements follow.
     */
    public BinaryXmlElement(List<String> string_table, DataInputWrapper in) throws IOException {
        this.stringTable = string_table;
        nameStringIndex = in.readShort();

        attributeName = ReactorController.createShortArray(in.readByte() & 0xFF);
        attributeValue = ReactorController.createStringArray(attributeName.length);
        for (int i = 0; i < attributeName.length; i++) {
            attributeName[i] = in.readShort();
            attributeValue[i] = in.readUTF();
        }

        // A count of -1 marks element content, followed by the real sub element count
        int sub_count = in.readShort();
        if (sub_count == -1) {
            elementContent = in.readUTF();
            sub_count = in.readShort();
        }
        // Example: the shorts -1 and 2 around the UTF string "hi" give content "hi" and two
        // children. A second -1, or any other negative count, is rejected here before it reaches
        // the array allocation.
        if (sub_count < 0) {
            throw new IOException("Invalid binary xml sub element count " + sub_count);
        }

        subElements = createBinaryXmlElementArray(sub_count);
        for (int i = 0; i < subElements.length; i++) {
            subElements[i] = new BinaryXmlElement(stringTable, in);
        }
    }

    /**
     * Builds the tree on a new table owned by this root, and the sub elements created by
     * parseXmlJSON share it. An IOException is only printed, leaving whatever fields parsing had
     * already set.
     */
    public BinaryXmlElement(JSONObject json) {
        stringTable = new ArrayList<String>();
        try {
            parseXmlJSON(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the name, attribute and sub element fields unset, so parseXmlJSON must run before any
     * getter. It is used for sub elements that join a parent's table.
     */
    public BinaryXmlElement(List<String> string_table) {
        this.stringTable = string_table;
    }

    /**
     * Starts with an empty table and empty arrays, so counts are 0 and loops over attributes and
     * children run zero times.
     */
    public BinaryXmlElement() {
        stringTable = new ArrayList<String>();
        attributeName = ReactorController.EMPTY_SHORT_ARRAY;
        attributeValue = ReactorController.EMPTY_STRING_ARRAY;
        subElements = BinaryXmlElement.EMPTY_BINARY_XML_ELEMENT_ARRAY;
    }

    /**
     * On the fresh empty table the name gets index 0.
     */
    public BinaryXmlElement(String name) {
        this();
        nameStringIndex = stringTableValue(name);
    }

    @Override
    public Object clone() {
        BinaryXmlElement cloned = null;
        try {
            cloned = (BinaryXmlElement) super.clone();
            cloned.stringTable = new ArrayList<String>();
            cloned.stringTable.addAll(stringTable);

            cloned.subElements = new BinaryXmlElement[subElements.length];
            for (int i = 0; i < subElements.length; i++) {
                cloned.subElements[i] = (BinaryXmlElement) subElements[i].clone();
            }

            cloned.attributeName = new short[attributeName.length];
            System.arraycopy(this.attributeName, 0, cloned.attributeName, 0, this.attributeName.length);
            cloned.attributeValue = new String[attributeValue.length];
            System.arraycopy(this.attributeValue, 0, cloned.attributeValue, 0, this.attributeValue.length);
        } catch (CloneNotSupportedException e) {
        }

        return cloned;
    }

    public BinaryXmlElement[] getSubElements() {
        return subElements;
    }

    public String getName() {
        return stringTable.get(nameStringIndex);
    }

    public String getContent() {
        return elementContent;
    }

    public int getAttributeCount() {
        return attributeName.length;
    }

    public String getAttributeName(int index) {
        return stringTable.get(attributeName[index]);
    }

    public String getAttributeValue(int index) {
        return attributeValue[index];
    }

    public String getAttribute(String name) {
        return getAttribute(name, null);
    }

    /**
     * Linear search over attribute names in which the first match wins; default_value is returned
     * when none matches, and the one-argument form passes null.
     */
    public String getAttribute(String name, String default_value) {
        String ret = default_value;

        for (int i = 0; i < attributeName.length; i++) {
            if (stringTable.get(attributeName[i]).equals(name)) {
                ret = attributeValue[i];
                break;
            }
        }

        return ret;
    }

    /**
     * Changes every attribute with this name and adds nothing when the name is absent;
     * addAttribute is the method that creates one.
     */
    public void setAttribute(String name, String value) {
        for (int i = 0; i < attributeName.length; i++) {
            if (stringTable.get(attributeName[i]).equals(name)) {
                attributeValue[i] = value;
            }
        }
    }

    /**
     * Stores the given array itself, not a copy. writeElement writes each child's name indexes as
     * they are, to be resolved against the root's table.
     */
    public void setSubElements(BinaryXmlElement[] sub_elements) {
        this.subElements = sub_elements;
    }

    /**
     * Overwrites the value of the first attribute with this name and returns. Otherwise both
     * parallel arrays are copied into arrays one slot longer, with the new name index and value in
     * the last slot, so order is insertion order. Example: with attributes a and b, adding c gives
     * length 3 with c at index 2.
     */
    public void addAttribute(String name, String value) {
        for (int i = 0; i < attributeName.length; i++) {
            if (stringTable.get(attributeName[i]).equals(name)) {
                attributeValue[i] = value;
                return;
            }
        }

        short[] newAttributeName = new short[attributeName.length + 1];
        String[] newAttributeValue = new String[newAttributeName.length];
        int index = 0;
        for (int i = 0; i < attributeName.length; i++) {
            newAttributeName[i] = attributeName[i];
            newAttributeValue[i] = attributeValue[i];
            index++;
        }

        newAttributeName[index] = stringTableValue(name);
        newAttributeValue[index] = value;

        attributeName = newAttributeName;
        attributeValue = newAttributeValue;
    }

    /**
     * A missing attribute reaches Integer.parseInt as null, which throws, so a missing value and a
     * non-numeric value both yield default_value.
     */
    public int getIntAttribute(String name, int default_value) {
        int ret = default_value;
        try {
            ret = Integer.parseInt(getAttribute(name, null));
        } catch (Exception e) {
            // do nothing
        }
        return ret;
    }

    /**
     * Same rule as getIntAttribute, parsed as long.
     */
    public long getLongAttribute(String name, int default_value) {
        long ret = default_value;
        try {
            ret = Long.parseLong(getAttribute(name, null));
        } catch (Exception e) {
            // do nothing
        }
        return ret;
    }

    public boolean getBooleanAttribute(String name) {
        return getBooleanAttribute(name, false);
    }

    /**
     * Accepts 1, true and yes as true and 0, false and no as false, with the words matched in any
     * case. Any other value, such as "maybe", and a missing attribute leave default_value.
     * Example: "Yes" gives true.
     */
    public boolean getBooleanAttribute(String name, boolean default_value) {
        boolean ret = default_value;
        String value = getAttribute(name);
        if (value != null) {
            if ("1".equals(value)) {
                ret = true;
            } else if ("true".equalsIgnoreCase(value)) {
                ret = true;
            } else if ("yes".equalsIgnoreCase(value)) {
                ret = true;
            } else if ("0".equals(value)) {
                ret = false;
            } else if ("false".equalsIgnoreCase(value)) {
                ret = false;
            } else if ("no".equalsIgnoreCase(value)) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Parses with the shared day.month.four-digit-year format. Returns null when the attribute is
     * missing, empty or unparseable, and in the last case the ParseException is printed.
     * SimpleDateFormat.parse reads from the start of the text and may ignore trailing characters.
     */
    public Date getDateAttribute(String name) {
        String dateAttribute = getAttribute(name);
        Date date = null;

        if (dateAttribute != null && !dateAttribute.equals("")) {
            try {
                date = sdfDate.parse(dateAttribute);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                date = null;
            }
        }

        return date;
    }

    /**
     * Same as getDateAttribute but with the hours:minutes format; fields not in the pattern take
     * the format's default values.
     */
    public Date getTimeAttribute(String name) {
        String timeAttribute = getAttribute(name);
        Date date = null;

        if (timeAttribute != null && !timeAttribute.equals("")) {
            try {
                date = sdfTime.parse(timeAttribute);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                date = null;
            }
        }

        return date;
    }

    /**
     * Exposes a static format shared by every element, so changing its time zone affects all
     * parsing through this class.
     */
    public ThreadSafeDateFormat getSdfDate() {
        return sdfDate;
    }

    public ThreadSafeDateFormat getSdfTime() {
        return sdfTime;
    }

    public ThreadSafeDateFormat getSdfDateTime() {
        return sdfDateTime;
    }

    public int getSubElementCount() {
        return subElements.length;
    }

    public BinaryXmlElement getSubElement(int index) {
        return subElements[index];
    }

    /**
     * Two passes: the first counts matches so the result is exactly sized, and the second fills it
     * in document order. With no match the shared empty array is returned.
     */
    public BinaryXmlElement[] getSubElements(String name) {
        int count = 0;
        int i;
        for (i = 0; i < subElements.length; i++) {
            if (subElements[i].getName().equals(name)) {
                count++;
            }
        }

        BinaryXmlElement[] ret = createBinaryXmlElementArray(count);
        int retp = 0;
        for (i = 0; i < subElements.length; i++) {
            if (subElements[i].getName().equals(name)) {
                ret[retp++] = subElements[i];
            }
        }

        return ret;
    }

    /**
     * Returns the first direct sub element with exactly that name, or null.
     */
    public BinaryXmlElement getSubElement(String name) {
        for (int i = 0; i < subElements.length; i++) {
            if (subElements[i].getName().equals(name)) {
                return subElements[i];
            }
        }

        return null;
    }

    /**
     * Looks only at direct children named property and compares their name attribute ignoring
     * case. Returns the value attribute of the first match, or null. Example: a child with name
     * Port and value 80 gives "80" for getPropertyValue("port").
     */
    public String getPropertyValue(String name) {
        BinaryXmlElement[] props = getSubElements("property");
        String ret = null;

        if (props != null) {
            for (BinaryXmlElement prop : props) {
                String prop_name = prop.getAttribute("name");
                if (prop_name != null && prop_name.equalsIgnoreCase(name)) {
                    ret = prop.getAttribute("value");
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Uses the same lookup as getPropertyValue. A non-numeric or missing value makes parseInt
     * throw NumberFormatException, which gives default_value, and the loop stops at the first
     * matching name even then. Example: value "abc" gives default_value.
     */
    public int getPropertyInt(String name, int default_value) {
        int ret = default_value;
        BinaryXmlElement[] props = getSubElements("property");
        if (props != null) {
            for (BinaryXmlElement prop : props) {
                String prop_name = prop.getAttribute("name");
                if (prop_name != null && prop_name.equalsIgnoreCase(name)) {
                    try {
                        ret = Integer.parseInt(prop.getAttribute("value"));
                    } catch (NumberFormatException e) {
                        ret = default_value;
                    }
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        toString(sb, 0);
        return sb.toString();
    }

    /**
     * Writes one tab per nesting level, and an element with neither children nor content collapses
     * to the self-closing form. Content follows the opening tag directly, while children go on
     * their own lines with the closing tag re-indented to this level. Example: root a with one
     * child b gives "<a>\n\t<b/>\n</a>\n".
     */
    private void toString(StringBuffer sb, int indent_level) {
        addIndent(sb, indent_level);

        sb.append('<');
        sb.append(getName());

        for (int i = 0; i < getAttributeCount(); i++) {
            sb.append(' ');
            sb.append(getAttributeName(i));
            sb.append("=\"");
            sb.append(getAttributeValue(i));
            sb.append('"');
        }

        if (getSubElementCount() == 0 && getContent() == null) {
            sb.append("/>\n");
        } else {

            sb.append(">");

            if (getContent() != null) {
                sb.append(getContent());
            }

            if (getSubElementCount() > 0) {
                sb.append('\n');

                for (int i = 0; i < getSubElementCount(); i++) {
                    getSubElement(i).toString(sb, indent_level + 1);
                }
                addIndent(sb, indent_level);
            }

            sb.append("</");
            sb.append(getName());
            sb.append(">\n");
        }
    }

    private void addIndent(StringBuffer sb, int indent_level) {
        for (int i = 0; i < indent_level; i++) {
            sb.append('\t');
        }
    }

    /**
     * Produces name, attributes and subelements keys, plus content only when content is set.
     * Attributes become a JSON object, so their order is not kept. Returns null if any
     * JSONException occurs.
     */
    public JSONObject toJSON() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("name", getName());

            JSONObject attributes = new JSONObject();
            for (int i = 0; i < getAttributeCount(); i++) {
                attributes.put(getAttributeName(i), getAttributeValue(i));
            }
            object.put("attributes", attributes);

            JSONArray sub_elements = new JSONArray();
            for (int i = 0; i < getSubElementCount(); i++) {
                sub_elements.put(i, getSubElement(i).toJSON());
            }
            object.put("subelements", sub_elements);

            if (getContent() != null) {
                object.put("content", getContent());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }

    /**
     * Inverse of toJSON: "name" and "attributes" are required, and a missing one ends parsing with
     * a printed JSONException, leaving later fields as they were. "content" and "subelements" are
     * optional. The arrays are sized from the attributes object and then filled while walking its
     * keys.
     */
    public void parseXmlJSON(JSONObject json) throws IOException {
        try {
            nameStringIndex = stringTableValue(json.getString("name"));

            JSONObject attributes = json.getJSONObject("attributes");
            attributeName = ReactorController.createShortArray(attributes.length());
            attributeValue = ReactorController.createStringArray(attributeName.length);
            Iterator<String> iter = attributes.keys();
            int index = 0;
            while (iter.hasNext()) {
                String name = iter.next();
                attributeName[index] = stringTableValue(name);
                attributeValue[index] = (String) attributes.get(name);
                index++;
            }

            if (json.has("content")) {
                String element_content = json.getString("content");
                // Empty content counts as none, so after a write and read it comes back with no
                // content block.
                if (element_content != null && !element_content.toString().equals("")) {
                    elementContent = element_content.toString();
                }
            }

            // Reset first so the field is not left null when "subelements" is absent.
            subElements = EMPTY_BINARY_XML_ELEMENT_ARRAY;
            if (json.has("subelements")) {
                JSONArray sub_elements = json.getJSONArray("subelements");
                subElements = createBinaryXmlElementArray(sub_elements.length());
                for (int i = 0; i < sub_elements.length(); i++) {
                    // Each child is built on this element's table, so the whole parsed tree shares
                    // one list.
                    BinaryXmlElement sub_element = new BinaryXmlElement(stringTable);
                    sub_element.parseXmlJSON((JSONObject) sub_elements.get(i));
                    subElements[i] = sub_element;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Returns the index of the string in the string table, adding it if missing
    private short stringTableValue(String str) {
        // indexOf compares with equals, so equal strings share one index. The index is narrowed to
        // short to match the two-byte indexes in the stream.
        int i = stringTable.indexOf(str);
        short s;
        if (i != -1) {
            s = (short) i;
        } else {
            stringTable.add(str);
            s = (short) (stringTable.size() - 1);
        }
        return s;
    }

    /**
     * Mirrors the reading constructor field by field. The -1 marker and content are written only
     * when content is set, and the real sub element count follows them.
     */
    private void writeToStream(DataOutputStream out) throws IOException {
        out.writeShort(nameStringIndex);
        out.writeByte(attributeName.length);
        for (int i = 0; i < attributeName.length; i++) {
            out.writeShort(attributeName[i]);
            out.writeUTF(attributeValue[i]);
        }
        if (elementContent != null) {
            out.writeShort(-1);
            out.writeUTF(elementContent);
        }
        out.writeShort(subElements.length);
        for (int i = 0; i < subElements.length; i++) {
            BinaryXmlElement elem = subElements[i];
            elem.writeToStream(out);
        }
    }

    /**
     * Writes a short count, then one UTF string per entry in index order, so the stored indexes
     * resolve to the same strings when read back.
     */
    private void writeStringTableToStream(DataOutputStream out) throws IOException {
        out.writeShort(stringTable.size());
        for (int i = 0; i < stringTable.size(); i++) {
            out.writeUTF(stringTable.get(i));
        }
    }

    /**
     * These formats are static and shared across threads, hence the synchronized wrapper. The
     * static block sets each one to the default time zone as it is at class initialization.
     */
    private static ThreadSafeDateFormat sdfDateTime = new ThreadSafeDateFormat("dd.MM.yyyy HH:mm");
    private static ThreadSafeDateFormat sdfDate = new ThreadSafeDateFormat("dd.MM.yyyy");
    private static ThreadSafeDateFormat sdfTime = new ThreadSafeDateFormat("HH:mm");

    static {
        sdfDate.setTimeZone(TimeZone.getDefault());
        sdfTime.setTimeZone(TimeZone.getDefault());
        sdfDateTime.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Index of this element's name in stringTable.
     */
    private short nameStringIndex;
    /**
     * String table indexes of attribute names, parallel to attributeValue: entry i of both arrays
     * forms one attribute.
     */
    private short[] attributeName;
    private String[] attributeValue;
    private BinaryXmlElement[] subElements;
    /**
     * Text content; null means no content, and only then is the -1 marker left out on write.
     */
    private String elementContent;

    /**
     * Shared by reference with children built from the stream or from JSON, so those nodes resolve
     * indexes against one list.
     */
    private List<String> stringTable;
}
