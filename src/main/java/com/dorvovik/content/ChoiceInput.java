/*
 * A single-choice input whose options are MenuItem entries, either decoded from a stream or
 * created by id with no items read. The stream layout is: commands, title, select command, each
 * item's id and label, the initial selection, style, then each item's image, style and text, the
 * default command, and finally optional properties plus per-item commands and properties. Both
 * getAnswer forms store the packet they build in lastAnswer, and the lookups find items by numeric
 * or string id.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

public class ChoiceInput
	extends
	DisplayableObject
	implements
	ChoiceIncludible {

	public boolean itemsRandomized = false;
	public boolean itemsSorted = false;
	public String selectCommand;
	public MenuItem[] choiceItems;
	/**
	 * Compared with getNumericId of each item, not used as an array position;
	 * getInitiallySelectedIndex turns it into a position, or -1 if no item matches.
	 */
	public int initialSelection;
	public String[] originalItemOrder;

	public ChoiceInput(String object_id) {
		super(object_id);
	}

	public ChoiceInput(DataInputWrapper in) {
		super(in);
		super.readCommands(in);
		super.setTitle(in.readUTF());
		selectCommand = in.readUTF();
		choiceItems = new MenuItem[in.readShort()];
		for (int i = 0; i < choiceItems.length; i++) {
			choiceItems[i] = new MenuItem(in.readShort());
			choiceItems[i].itemLabel = in.readUTF();
		}
		initialSelection = in.readShort();
		this.setStyle(in.readUTF());
		for (int i = 0; i < choiceItems.length; i++) {
			choiceItems[i].itemImage = in.readUTF();
			choiceItems[i].itemStyle = in.readUTF();
			choiceItems[i].itemText = in.readUTF();
		}
		super.defaultCommand = in.readUTF();
		// The trailing blocks are optional. Any exception here is swallowed, which leaves whatever
		// was read before it.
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
	}

	public int getObjectType() {
		return ContentObject.TYPE_CHOICE_INPUT;
	}

	/**
	 * WARNING : this method updates internal state (lastAnswer) as well.
	 * 
	 */
	public AnswerPacket getAnswer(String section_id, int ans) {
		lastAnswer = new AnswerPacket(10, section_id, getObjectId(), ans);
		return lastAnswer;
	}

	public AnswerPacket lastAnswer;

	/**
	 * WARNING : this method updates internal state (lastAnswer) as well.
	 * 
	 * @param other_answer
	 *            - String value of free answer to choice
	 */
	public AnswerPacket getAnswer(String section_id, int ans, String other_answer) {
      // With no selection (-1) and no free text, the free text becomes "" so the free-text packet
      // is still built. Otherwise a null free text falls back to the plain answer: (-1, null)
      // gives a free-text answer with "", and (2, null) gives the plain answer for item 2.
      if (ans == -1 && other_answer == null) {
        other_answer = "";
      }
      AnswerPacket answer;
      if (other_answer == null) {
        answer = getAnswer(section_id, ans);
      }
      else {
        lastAnswer = new AnswerPacket(9, section_id, getObjectId(), ans, other_answer);
        answer = lastAnswer;
      }
      return answer;
    }

    public MenuItem[] getItems() {
        return choiceItems;
    }
    
    public void deleteItem(String item_id) {
        for (int i = 0; i < choiceItems.length; i++) {
            if (choiceItems[i].getObjectId().equals(item_id)) {
                // Removes only the first match, by copying the items before and after i into an
                // array one shorter. For example, with length 4 and a match at i=1, item 0 stays
                // and items 2 and 3 move to slots 1 and 2. An unknown id leaves the array
                // unchanged.
                MenuItem items[] = new MenuItem[choiceItems.length - 1];
                System.arraycopy(choiceItems, 0, items, 0, i);
                System.arraycopy(choiceItems, i + 1, items, i, items.length - i);
                choiceItems = items;
                return;
            }
        }
    }
    
    public void setItems(MenuItem[] items) {
        choiceItems = items;
    }

    public void setField(String field, String value) {
        super.setField(field, value);
        if (field.equals("initialvalue")) {
            // A null value resets the selection to id 0. A non-numeric value makes parseInt throw
            // NumberFormatException.
            if (value == null) {
                initialSelection = 0;
            }
            else {
                initialSelection = Integer.parseInt(value);
            }
        }
        else if (field.startsWith("__delitem")) {
            deleteItem(value);
        }
    }

    /**
     * Return the label corresponding to a certain item id
     *  
     * @param item_id
     * @return
     */
	public String getItemLabel(int item_id) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getNumericId() == item_id) {
				String itemLabel = choiceItems[i].itemLabel;
				// Falls back to the item text when the label is empty. A null result means no item
				// has that id.
				if (itemLabel.length() == 0) {
					itemLabel = choiceItems[i].itemText;
				}
				return itemLabel;
			}
		}
		return null;
	}
	
	/**
     * Return the label corresponding to a certain item id
     *  
     * @param item_id
     * @return
     */
    public String getItemLabel(String item_id) {
        for (int i = 0; i < choiceItems.length; i++) {
            if (choiceItems[i].getObjectId().equals(item_id)) {
                String itemLabel = choiceItems[i].itemLabel;
                if (itemLabel.length() == 0) {
                    itemLabel = choiceItems[i].itemText;
                }
                return itemLabel;
            }
        }
        return null;
    }

	public int getInitiallySelectedIndex() {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getNumericId() == initialSelection) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfItemWithId(int item_id) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getNumericId() == item_id) { return i; }
		}
		return -1;
	}

	public static final String TARGET_MACRO_SELECT = "__select";
	public static final String TARGET_MACRO_REVERT = "__revert";
	public static final String TARGET_MACRO_ANSWER = "__answer";
}
