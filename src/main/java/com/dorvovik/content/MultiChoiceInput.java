package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

/**
 * Choice input where any number of items can be checked. Its answer (type 45) lists every item's
 * numeric id with its checked state.
 */
public class MultiChoiceInput
	extends
	DisplayableObject
	implements
	ChoiceIncludible {

	public boolean itemsRandomized = false;
	public boolean itemsSorted = false;
	public String selectCommand;
	public MenuItem[] choiceItems;
	/**
	 * The items as received (or as set by the include processor); choices generated from other
	 * answers are put in front of these.
	 */
	public MenuItem[] originalChoiceItems;
	public String[] originalItemOrder;
	public AnswerPacket lastAnswer;

	/**
	 * Same layout as ChoiceInput, except that each item carries its own initial checked state
	 * instead of one initial selection.
	 */
	// Wire (type 24): UTF id, CMDS, UTF title, UTF selectCommand,
	// i16 n + n x (i16 itemNumericId, UTF label, bool initiallySelected), UTF style,
	// n x (UTF image, UTF itemStyle, UTF itemText), UTF defaultCommand,
	// then optional (a failure silently stops): PROPS, n x item CMDS, n x item PROPS(safe)
	public MultiChoiceInput(DataInputWrapper in) {
		super(in);
		super.readCommands(in);
		super.setTitle(in.readUTF());
		selectCommand = in.readUTF();
		choiceItems = new MenuItem[in.readShort()];
		for (int i = 0; i < choiceItems.length; i++) {
			choiceItems[i] = new MenuItem(in.readShort());
			choiceItems[i].itemLabel = in.readUTF();
			choiceItems[i].isSelected = in.readBoolean();
		}
		this.setStyle(in.readUTF());
		for (int i = 0; i < choiceItems.length; i++) {
			choiceItems[i].itemImage = in.readUTF();
			choiceItems[i].itemStyle = in.readUTF();
			choiceItems[i].itemText = in.readUTF();
		}
		super.defaultCommand = in.readUTF();
		try {
			super.readProperties(in);
			for (int i = 0; i < choiceItems.length; i++) {
				choiceItems[i].readCommands(in);
			}
			for (int i = 0; i < choiceItems.length; i++) {
				choiceItems[i].readPropertiesSafe(in);
			}
		} catch (Exception e) {
		}
		originalChoiceItems = choiceItems;
	}

	public int getObjectType() {
		return ContentObject.TYPE_MULTI_CHOICE_INPUT;
	}

	public MenuItem[] getItems() {
		return choiceItems;
	}

	public void setItems(MenuItem[] items) {
		choiceItems = items;
		originalChoiceItems = items;
	}

	/**
	 * The checked state of each item, in item order: as received, then as the user checks the
	 * items of a form.
	 */
	public boolean[] getChoiceSelects() {
		boolean[] selects = new boolean[choiceItems.length];
		for (int i = 0; i < choiceItems.length; i++) {
			selects[i] = choiceItems[i].isSelected;
		}
		return selects;
	}

	/**
	 * WARNING : this method updates internal state (lastAnswer) as well.
	 *
	 * @param selects checked state of each item, in item order
	 */
	public AnswerPacket getAnswer(String section_id, boolean[] selects) {
		return getAnswer(section_id, selects, null, null);
	}

	/**
	 * WARNING : this method updates internal state (lastAnswer) as well.
	 *
	 * With free text for the "other" item (other_id), the answer is a type 9 packet that carries
	 * the text along with the ids and checked states; the text is dropped when that item is not
	 * checked. Otherwise it is a type 45 packet.
	 */
	public AnswerPacket getAnswer(String section_id, boolean[] selects, String other_text, String other_id) {
		int[] ids = new int[choiceItems.length];
		boolean[] checks = new boolean[choiceItems.length];
		for (int i = 0; i < choiceItems.length; i++) {
			ids[i] = choiceItems[i].getNumericId();
			checks[i] = i < selects.length && selects[i];
			if (other_id != null && checks[i] == false && choiceItems[i].objectId.equals(other_id)) {
				other_text = null;
			}
		}
		if (other_text != null) {
			lastAnswer = new AnswerPacket(9, section_id, getObjectId(), ids, checks, other_text);
		} else {
			lastAnswer = new AnswerPacket(section_id, getObjectId(), ids, checks);
		}
		return lastAnswer;
	}

	/**
	 * Returns null when no item has this numeric id.
	 */
	public MenuItem getMenuItemWithId(int item_id) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getNumericId() == item_id) {
				return choiceItems[i];
			}
		}
		return null;
	}

	/**
	 * The label of the item (its text when the label is empty), or "" for an unknown id.
	 */
	public String getLabelForItemWithId(int item_id) {
		MenuItem mi = getMenuItemWithId(item_id);
		return mi == null ? "" : mi.getLabel();
	}

	public String getLabelForItemWithId(String item_id) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].objectId.equals(item_id)) {
				return choiceItems[i].getLabel();
			}
		}
		return "";
	}
}
