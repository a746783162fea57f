/*
 * Holds a raw XML description and fills in the title, style, XML type and commands by parsing it.
 * The root element supplies the title, type and style. Each "cmd" element directly below the root
 * adds a command with its id and target, and deeper elements are ignored.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlObject extends DisplayableObject {

	public String xmlString;
	public String xmlType;

	public XmlObject(DataInputWrapper data) {
		// Only the object id and the XML text are read from the stream, so the style and commands
		// have to come from the XML.
		super(data.readUTF());

		this.xmlString = data.readUTF();
		// A parse failure is logged, and the object is kept with whatever had been set before the
		// error.
		try {
			this.parseXML();
		} catch (Exception e) {
			Console.println("Could not parse XML Object", e);
		}

	}

	public void parseXML() throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(this.xmlString));

		int event_type = parser.getEventType();
		// Walks the pull parser's events until the end of the document, where depth 1 is the root
		// element and depth 2 its direct children.
		while (event_type != XmlPullParser.END_DOCUMENT) {
			if (event_type == XmlPullParser.START_TAG) {
				if (parser.getDepth() == 1) {
					// tag object
					this.setTitle(parser.getAttributeValue(null,
							"title"));
					this.xmlType = parser.getAttributeValue(null,
							"type");

					// optional style settings
					String obj_style = parser.getAttributeValue(null,
							"style");
					// A missing style attribute becomes an empty style string.
					if (obj_style == null) {
						obj_style = "";
					}
					super.setStyle(obj_style);
				} else if (parser.getDepth() == 2
						&& parser.getName().equals("cmd")) {
					// tag command
					final String cmd_id = parser.getAttributeValue(null,
							"id");
					final String cmd_target = parser
							.getAttributeValue(null,
									"target");
					super.addCommand(cmd_id, cmd_target);
				}
			}
			event_type = parser.next();
		}
		Console.println("Parsed XML Object " + this.getObjectId()
				+ " with type " + this.xmlType);
	}

	@Override
	public int getObjectType() {
		return TYPE_XML;
	}

	public String getXmlType() {
		return this.xmlType;
	}

	public String getXmlString() {
		return this.xmlString;
	}

}
