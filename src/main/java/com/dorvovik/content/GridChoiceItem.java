/*
 * Wraps one grid row or column choice as a BinaryXmlElement named "choice" and reads its id,
 * label, alias, anchored and exclusive attributes from that element on every call. An instance
 * either wraps an element parsed from question XML or builds a fresh element from a MenuItem.
 * Static helpers recognise choice and include elements and read an include element's from,
 * include, exclude, filter and invert attributes.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.bxml.BinaryXmlElement;

public class GridChoiceItem {

	private BinaryXmlElement xmlElement;

	public GridChoiceItem(BinaryXmlElement xe) {
		this.xmlElement = xe;
	}

	/**
	 * Builds the element from the menu item's id, label and alias property, and stores the two
	 * flags as "1" or "0" text attributes, which isAnchored and isExclusive read back.
	 */
	public GridChoiceItem(MenuItem newitem, boolean anchored,
			boolean exclusive) {
		this.xmlElement = new BinaryXmlElement(GridChoiceItem.XML_ELEMENT_NAME);
		this.xmlElement.addAttribute(GridChoiceItem.XML_ATTRIBUTE_ID, newitem
				.objectId);
		this.xmlElement.addAttribute(GridChoiceItem.XML_ATTRIBUTE_LABEL,
				newitem.itemLabel);
		this.xmlElement.addAttribute(GridChoiceItem.XML_ATTRIBUTE_ALIAS,
				newitem.getProperty("alias"));
		this.xmlElement.addAttribute(GridChoiceItem.XML_ATTRIBUTE_ANCHORED,
				(anchored) ? "1" : "0");
		this.xmlElement.addAttribute(GridChoiceItem.XML_ATTRIBUTE_EXCLUSIVE,
				(exclusive) ? "1" : "0");
		Console.println("Creating grid item " + newitem.objectId + " anchor=" + anchored + " excluse=" + exclusive);
	}

	public String getId() {
		return this.xmlElement.getAttribute(GridChoiceItem.XML_ATTRIBUTE_ID);
	}

	public String getLabel() {
		return this.xmlElement.getAttribute(GridChoiceItem.XML_ATTRIBUTE_LABEL);
	}

	public String getAlias() {
		return this.xmlElement.getAttribute(GridChoiceItem.XML_ATTRIBUTE_ALIAS);
	}

	/**
	 * Defaults to false when the attribute is absent, so an unmarked choice takes part in
	 * shuffling.
	 */
	public boolean isAnchored() {
		return this.xmlElement.getBooleanAttribute(
				GridChoiceItem.XML_ATTRIBUTE_ANCHORED, false);
	}

	public boolean isExclusive() {
		return this.xmlElement.getBooleanAttribute(
				GridChoiceItem.XML_ATTRIBUTE_EXCLUSIVE, false);
	}

	// XML STRUCTURE

	public static final String XML_ATTRIBUTE_ID = "id";
	public static final String XML_ATTRIBUTE_LABEL = "label";
	public static final String XML_ATTRIBUTE_ANCHORED = "anchored";
	public static final String XML_ATTRIBUTE_EXCLUSIVE = "exclusive";
	public static final String XML_ATTRIBUTE_ALIAS = "alias";

	/**
	 * These are the attribute names of an include element; the static helpers below read them, not
	 * the instances.
	 */
	public static final String XML_ATTRIBUTE_INCLUDE_FROM = "from";
	public static final String XML_ATTRIBUTE_INCLUDE = "include";
	public static final String XML_ATTRIBUTE_EXCLUDE = "exclude";
	public static final String XML_ATTRIBUTE_INCLUDE_FILTER = "filter";
	public static final String XML_ATTRIBUTE_INCLUDE_INVERT = "invert";

	public static final String XML_ELEMENT_NAME = "choice";
	public static final String XML_ELEMENT_INCLUDE_NAME = "include";

	/**
	 * Names are compared case-sensitively with String.equals.
	 */
	public static boolean isChoiceElement(BinaryXmlElement xe) {
		return xe.getName().equals(GridChoiceItem.XML_ELEMENT_NAME);
	}

	public static boolean isIncludeElement(BinaryXmlElement xe) {
		return xe.getName().equals(GridChoiceItem.XML_ELEMENT_INCLUDE_NAME);
	}

	public static String getIncludeFrom(BinaryXmlElement xe) {
		return xe.getAttribute(GridChoiceItem.XML_ATTRIBUTE_INCLUDE_FROM);
	}

	public static String getIncludeInclude(BinaryXmlElement xe) {
		return xe.getAttribute(GridChoiceItem.XML_ATTRIBUTE_INCLUDE);
	}

	public static String getIncludeExclude(BinaryXmlElement xe) {
		return xe.getAttribute(GridChoiceItem.XML_ATTRIBUTE_EXCLUDE);
	}

	public static String getIncludeFilter(BinaryXmlElement xe) {
		return xe.getAttribute(GridChoiceItem.XML_ATTRIBUTE_INCLUDE_FILTER);
	}

	/**
	 * An absent invert attribute counts as false.
	 */
	public static boolean getIncludeFilterInvert(BinaryXmlElement xe) {
		return xe.getBooleanAttribute(
				GridChoiceItem.XML_ATTRIBUTE_INCLUDE_INVERT, false);
	}

}
