/*
 * Holds the body of an XML packet as a string decoded from UTF-8 bytes. It answers simple queries
 * about the root element by parsing that string again on every call with a pull parser that is not
 * namespace-aware. If decoding fails in the constructor, the error is logged and xmlString stays
 * null. A later query then hits an exception inside its try, which is logged, and the query
 * returns null.
 */
package com.dorvovik.net;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPacket extends ReactorPacket {
	private String xmlString;

	public XmlPacket(DataInputWrapper in, int length) {
		super(PACKET_TYPE_XML);
		
		byte[] bdata = new byte[length];
		// The length bytes are requested before any decoding, so the read happens whether or not
		// the bytes turn out to be valid UTF-8.
		in.readToByteArray(bdata, 0, bdata.length);
		
		try {
			StringBuffer sbuf = new StringBuffer();
			InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(bdata), "UTF-8");
			char[] cbuf = new char[10000];
			// Reads in chunks of up to 10000 chars until the reader reports -1, so a body longer
			// than the buffer is joined piece by piece.
			for(int rcount = isr.read(cbuf); rcount != -1; rcount = isr.read(cbuf)) {
				sbuf.append(cbuf, 0, rcount);
			}
			this.xmlString = sbuf.toString();
		}
		catch(Exception e) {
			Console.println("Could not parse XML packet", e);
			e.printStackTrace();
		}
	}
	
	public String getXMLString() {
		return this.xmlString;
	}

	public String getElementName() {
		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			f.setNamespaceAware(false);
			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(this.xmlString));
			
			// Returns at the first START_TAG, so only the root element is seen; a document with no
			// start tag runs to END_DOCUMENT and yields null.
			for(int event_type = p.getEventType(); event_type != XmlPullParser.END_DOCUMENT; event_type = p.next()) {
				if(event_type == XmlPullParser.START_TAG) {
					return p.getName();
				}
			}
		}
		catch(Exception e) {
			Console.println("Could not parse XML", e);
		}
		return null;
	}
	
	public String getAttributeValue(String attr_name) {
		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			f.setNamespaceAware(false);
			XmlPullParser p = f.newPullParser();
			p.setInput(new StringReader(this.xmlString));
			
			for(int event_type = p.getEventType(); event_type != XmlPullParser.END_DOCUMENT; event_type = p.next()) {
				if(event_type == XmlPullParser.START_TAG) {
					// A null namespace matches the attribute by its plain name; an attribute
					// missing from the root tag gives null from the parser.
					return p.getAttributeValue(null, attr_name);
				}
			}
		}
		catch(Exception e) {
			Console.println("Could not parse XML", e);
		}
		return null;
	}
}
