/*
 * Describes a zoomable image whose settings come from the XML text of a separate XmlObject passed
 * to parseMapXML. The root element gives the title, and each "image" element directly under it
 * sets the image id and zoom limits, so when there are several images the last one wins. Until
 * parseMapXML runs, the getters return a null id and the defaults: zoom mode 0 and levels 1.0 to
 * 5.0.
 */
package com.dorvovik.content;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ZoomableImageItem extends DisplayableObject {

	private String image_id = null;
	private String title = null;

	private int min_zoom_mode = 0;
	private float min_zoom_level = 1.0f;
	private float max_zoom_level = 5.0f;

	public ZoomableImageItem(String oid) {
		super(oid);
	}

	@Override
	public int getObjectType() {
		return 1;
	}

	public void parseMapXML(XmlObject xml) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml.getXmlString()));

		int event_type = parser.getEventType();
		while (event_type != XmlPullParser.END_DOCUMENT) {
			if (event_type == XmlPullParser.START_TAG) {
				if (parser.getDepth() == 1) {
					// tag map
					this.title = parser.getAttributeValue(null,
							"title");
				} else if (parser.getDepth() == 2
						&& parser.getName().equals("image")) {
					this.parseImageXML(parser);
				}
			}
			event_type = parser.next();
		}
	}

	/**
	 * An absent attribute keeps the current value, while one that fails to parse resets it to its
	 * default, so minzoomlevel="x" gives 1.0 and maxzoomlevel="8" gives 8.0.
	 */
	private void parseImageXML(XmlPullParser parser) {
		// tag image
		this.image_id = parser.getAttributeValue(null, "id");
		String parseValue = "";
		try {
			parseValue = parser.getAttributeValue(null,
					"minzoommode");
			if (parseValue != null) {
				this.min_zoom_mode = Integer.parseInt(parseValue);
			}
		} catch (NumberFormatException nfe) {
			this.min_zoom_mode = 0;
		}
		try {
			parseValue = parser.getAttributeValue(null,
					"minzoomlevel");
			if (parseValue != null) {
				this.min_zoom_level = Float.parseFloat(parseValue);
			}
		} catch (NumberFormatException nfe) {
			this.min_zoom_level = 1.0f;
		}
		try {
			parseValue = parser.getAttributeValue(null,
					"maxzoomlevel");
			if (parseValue != null) {
				this.max_zoom_level = Float.parseFloat(parseValue);
			}
		} catch (NumberFormatException nfe) {
			this.max_zoom_level = 5.0f;
		}
	}

	public String getImageId() {
		return image_id;
	}

	public int getMinZoomMode() {
		return min_zoom_mode;
	}

	public float getMinZoomLevel() {
		return min_zoom_level;
	}

	public float getMaxZoomLevel() {
		return max_zoom_level;
	}
}
