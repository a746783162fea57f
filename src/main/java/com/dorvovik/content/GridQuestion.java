/*
 * Turns a generic binary-XML question object into a grid question with row and column choice
 * lists. The constructor takes over the source object's element, commands, style and property
 * packet. It then reads the type, row order and optional-response flag and parses the rows and
 * columns sub-elements into GridChoiceItem arrays. randomizeAndSort may later shuffle the rows in
 * place with a seed supplied through a hook.
 */
package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.bxml.BinaryXmlObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class GridQuestion extends BinaryXmlObject {

	public static final String TYPE_GRID_SINGLE = "grid_single";
	public static final String TYPE_GRID_MULTI = "grid_multi";

	public static final GridChoiceItem[] EMPTY_ITEM_ARRAY = new GridChoiceItem[] {};

	private boolean isMultiChoice = false;
	private boolean isOptionalResponse = false;

	private GridChoiceItem[] rowItems = GridQuestion.EMPTY_ITEM_ARRAY;
	private GridChoiceItem[] columnItems = GridQuestion.EMPTY_ITEM_ARRAY;
	private String rowOrder = "";

	public GridQuestion(BinaryXmlObject xml_object) {
		super(xml_object.objectId);
		this.xmlElement = xml_object.xmlElement;
		this.commandIds = xml_object.commandIds;
		this.commandTargets = xml_object.commandTargets;
		this.setTitle(this.xmlElement.getAttribute(
				"text", ""));
		this.setStyle(xml_object.getStyle());
		this.propertyPacket = xml_object.propertyPacket;

		this.isMultiChoice = xml_object
				.isRootAttribute("type", GridQuestion.TYPE_GRID_MULTI);
		this.rowOrder = xml_object.xmlElement.getAttribute("order", "");
		this.isOptionalResponse = xml_object.xmlElement.getBooleanAttribute(
				"optional_response", false);
		this.rowItems = this.parseItems("rows");
		this.columnItems = this.parseItems("columns");

	}

	/**
	 * Accepts only object type 42 whose root element is "question" with type grid_single or
	 * grid_multi; the cast runs only after the type check passes.
	 */
	public static boolean isGridQuestion(ContentObject cobj) {
		if (cobj == null || cobj.getObjectType() != 42)
			return false;
		BinaryXmlObject bx = (BinaryXmlObject) cobj;
		return (bx
				.isRootElement("question")
				&& (bx.isRootAttribute("type", GridQuestion.TYPE_GRID_SINGLE) || bx
						.isRootAttribute("type", GridQuestion.TYPE_GRID_MULTI)));
	}

	public static boolean isGridAnswerPacket(AnswerPacket ap) {
		String type = GridQuestion.getFormAnswerPacketType(ap);
		return type != null
				&& (type.equals(GridQuestion.TYPE_GRID_MULTI) || type
						.equals(GridQuestion.TYPE_GRID_SINGLE));
	}

	/**
	 * Reads the type from the answer's sub-packet with object id "type", and returns null when
	 * that sub-packet is absent.
	 */
	public static String getFormAnswerPacketType(AnswerPacket form_answer) {
		AnswerPacket ap = form_answer
				.getAnswerPacketWithObjectId("type");
		return ap == null ? null : ap.asString();
	}

	// CHOICE RANDOMIZE AND SORT

	public void randomizeAndSort(ReactorController rc,
			Re4ctorViewController rvc) {
		// Only rows are shuffled, and only when the order attribute is exactly "randomized";
		// columns keep document order.
		if (this.rowOrder.equals("randomized")) {
			HashMap<String, Object> hook_data = new HashMap<String, Object>();
			// The seed key starts as null. If no hook handler stores a String seed, randomizeItems
			// falls back to an unseeded generator and the order differs between runs.
			hook_data.put("randomSeed", null);
			hook_data.put("view_controller", rvc);
			hook_data.put("content_object", this);
			rc.getHookManager().throwHook("getChoiceItemRandomSeed", hook_data);
			String random_seed = (String) hook_data.get("randomSeed");
			GridQuestion.randomizeItems(this.rowItems, random_seed);
		}
	}

	// ACCESSORS

	public boolean isMultiChoice() {
		return this.isMultiChoice;
	}

	public boolean isOptionalResponse() {
		return this.isOptionalResponse;
	}

	public void setOptionalResponse(boolean optional) {
		this.isOptionalResponse = optional;
	}

	public String getMinColumnWidth() {
		return this
				.xmlElement
				.getAttribute("column_min_width");
	}

	public String getMaxColumnWidth() {
		return this
				.xmlElement
				.getAttribute("column_max_width");
	}

	public String getGridType() {
		return this.xmlElement.getAttribute(
				"type");
	}

	public GridChoiceItem[] getRows() {
		return this.rowItems;
	}

	public GridChoiceItem[] getColumns() {
		return this.columnItems;
	}

	public GridChoiceItem getColumnItem(String id) {
		for (GridChoiceItem it : this.columnItems) {
			if (it.getId().equals(id))
				return it;
		}
		return null;
	}

	private GridChoiceItem[] parseItems(String type) {
		BinaryXmlElement bxe = this.xmlElement.getSubElement(type);
		ArrayList<GridChoiceItem> items = new ArrayList<GridChoiceItem>();
		// Only sub-elements named "choice" become items, others are skipped, and the items keep
		// document order.
		for (int i = 0; i < bxe.getSubElementCount(); i++) {
			if (bxe.getSubElement(i).getName().equals(
					GridChoiceItem.XML_ELEMENT_NAME)) {
				items.add(new GridChoiceItem(bxe.getSubElement(i)));
			}
		}
		return items.toArray(new GridChoiceItem[items.size()]);
	}

	// MUTATORS

	public void setRowItems(GridChoiceItem[] items) {
		this.rowItems = items;
	}

	public void setColumnItems(GridChoiceItem[] items) {
		this.columnItems = items;
	}

	// UTILITY

	public String resolveRowReference(String ref) {
		// A leading # marks a literal id, so "#r2" yields "r2". Otherwise the first row whose
		// alias matches ref ignoring case supplies its id, and an unmatched ref is returned
		// unchanged.
		if (ref.startsWith("#")) {
			ref = ref.substring(1);
		} else {
			for (GridChoiceItem item : this.rowItems) {
				if ((item.getAlias() != null)
						&& (item.getAlias().equalsIgnoreCase(ref))) {
					ref = item.getId();
					break;
				}
			}
		}
		return ref;
	}

	public static void randomizeItems(GridChoiceItem[] items, String random_seed) {
		Random rgen;
		int items_len = items.length;
		// The seed must parse as a decimal long, or Long.valueOf throws NumberFormatException; the
		// same seed always gives the same shuffle.
		if (random_seed != null) {
			rgen = new Random(Long.valueOf(random_seed));
		} else {
			rgen = new Random();
		}
		int non_anchored_items = 0;
		for (int i = 0; i < items_len; i++) {
			if (!items[i].isAnchored()) {
				non_anchored_items++;
			}
		}
		// Each non-anchored position j swaps with a randomly picked non-anchored position, and
		// anchored items never move. Example: with A anchored and B and C not, the count is 2. At
		// j=1 a rand of 1 skips B and picks C, giving A C B.
		if (non_anchored_items != 0) {
			for (int j = 0; j < items_len; j++) {
				if (!items[j].isAnchored()) {
					int rand = rgen.nextInt(non_anchored_items);
					for (int i = 0; i < items_len; i++) {
						if (!items[i].isAnchored()) {
							// The non-anchored item where rand first goes negative is the
							// chosen one and swaps with j.
							if (--rand < 0) {
								GridChoiceItem temp = items[i];
								items[i] = items[j];
								items[j] = temp;
								break;
							}
						}
					}

				}
			}
		}
	}

}
