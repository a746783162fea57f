/*
 * Reads a binary XML document: it checks the magic number and version, then reads the element tree
 * with indexes pointing into a still-empty table. It then appends the table that follows and
 * verifies that every name index falls inside it.
 */
package com.dorvovik.bxml;

import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;
import java.util.ArrayList;

public class BinaryXmlReader {

    public static final int BINARY_XML_IDENTIFIER = 1380079724;
    public static final int VERSION_CODE_ONE = 1;

    public BinaryXmlElement readXml(DataInputWrapper in) throws IOException {
        int ident = in.readInt();
        int version_code = in.readShort();
        if (ident != BINARY_XML_IDENTIFIER) {
            throw new RuntimeException("Invalid binary xml identifier");
        } else if (version_code > VERSION_CODE_ONE) {
            throw new RuntimeException("Cannot parse binary xml written with version " + version_code + ", only " + VERSION_CODE_ONE + " supported");
        }

        BinaryXmlElement root_element = new BinaryXmlElement(stringTable, in);

        // The string table follows the element tree
        int str_table_size = in.readShort();

        for (int i = 0; i < str_table_size; i++) {
            stringTable.add(in.readUTF());
        }

        checkStringIndexes(root_element);

        return root_element;
    }

    /**
     * Resolves each element name and attribute name, turning an out-of-range or negative index
     * into an IOException, then recurses into children.
     */
    private static void checkStringIndexes(BinaryXmlElement elem) throws IOException {
        try {
            elem.getName();
            for (int i = 0; i < elem.getAttributeCount(); i++) {
                elem.getAttributeName(i);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Invalid binary xml string index");
        }
        for (BinaryXmlElement sub : elem.getSubElements()) {
            checkStringIndexes(sub);
        }
    }
    /**
     * Passed by reference to every element read, so filling it after the tree makes their indexes
     * resolve.
     */
    ArrayList<String> stringTable = new ArrayList<String>();

}
