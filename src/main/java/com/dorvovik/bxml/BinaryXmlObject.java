/*
 * Content object that carries a BinaryXmlElement tree and answers questions about its root
 * element. The stream constructor reads the id, commands, title, style, a full binary XML document
 * and the properties, in that order.
 */
package com.dorvovik.bxml;

import com.dorvovik.content.DisplayableObject;
import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;

public class BinaryXmlObject extends DisplayableObject {

    public BinaryXmlObject(String object_id) {
        super(object_id);
        xmlElement = new BinaryXmlElement();
    }

    /**
     * If the XML part fails with an IOException, xmlElement stays null, which is why the root
     * checks below test for null. A bad header throws a RuntimeException out of this constructor.
     */
    public BinaryXmlObject(DataInputWrapper in) {
        super(in.readUTF());
        super.readCommands(in);
        super.setTitle(in.readUTF());
        setStyle(in.readUTF());
        BinaryXmlReader reader = new BinaryXmlReader();
        try {
            xmlElement = reader.readXml(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        readPropertiesSafe(in);
    }

    @Override
    public int getObjectType() {
        return TYPE_BINARY_XML;
    }

    public boolean isRootElement(String name) {
        boolean matches = false;
        if (xmlElement != null) {
            String xname = xmlElement.getName();
            if (xname != null && name.equals(xname)) {
                matches = true;
            }
        }
        return matches;
    }

    public boolean hasRootAttribute(String attribute) {
        return xmlElement != null && xmlElement.getAttribute(attribute) != null;
    }

    /**
     * True only when the root exists, has the attribute and its value equals value exactly.
     */
    public boolean isRootAttribute(String attribute, String value) {
        boolean matches = false;
        if (xmlElement != null) {
            String v = xmlElement.getAttribute(attribute);
            if (v != null && v.equals(value)) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Public and null when reading the XML part failed.
     */
    public BinaryXmlElement xmlElement;
}
