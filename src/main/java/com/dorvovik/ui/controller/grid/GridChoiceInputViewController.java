/*
 * Presents a choice question as a table: each row is a sub-question read from the content object's
 * gridquestion properties, and each column is one choice. It turns the selections into answer
 * packets. createContentView builds a header and one row of radio buttons per sub-question, gives
 * checkedItems one list per row and applies any stored initial answers. Clicks flow through
 * itemClicked and itemSelected into checkedItems, and updateItemUI then redraws that row.
 * revalidate restyles the text, reloads the selection limits and enables the answer command, and
 * invokeTarget runs the answer, save and branch macros against the same state.
 */
package com.dorvovik.ui.controller.grid;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.MidpResource;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.MenuItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.VerticalTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class GridChoiceInputViewController extends Re4ctorViewController
			implements InputViewController
{
	/**
	 * Nested answers kept by setInitialValueFromAnswerPacket; they are applied only when
	 * createContentView next builds the grid.
	 */
	private AnswerPacket[] initial_faps = null;
	/**
	 * Id of the command whose target contains __answer, found in revalidate; while it is null,
	 * selection changes toggle no command.
	 */
	protected String answerCmd = null;
	/**
	 * Per-row selection limits; parseMinMaxSelect replaces these values on every revalidate.
	 */
	private int minSelect = 0;
	private int maxSelect = 1;
	private boolean isEditable = true;
	private boolean isMultiChoice = false;
	/**
	 * Set by a successful answer macro or by setanswered, and read by ifanswered.
	 */
	private boolean isAnswered = false;
	/**
	 * Index 0 is the header row, so sub-question r is stored at index r + 1; the inline title is
	 * not kept here.
	 */
	private ArrayList<TableRow> tableRows = new ArrayList<TableRow>();
	/**
	 * One list per sub-question holding the numeric ids, as strings, of its selected choices;
	 * itemSelected keeps at most one entry in each list.
	 */
	private ArrayList<String>[] checkedItems;
	private ArrayList<GridRow> rowInfo;
	private int itemBkgClr = DEF_ITEM_BKG;
	/**
	 * Fallback for the choice-style-grid-item-bkg-clr style.
	 */
	private final static int DEF_ITEM_BKG = 0x50FFFFFF;
	public static final String GEN_ANSWER_QID_PROPERTY="genansqid";
	public static final String GEN_ANSWER_CHOICEID_PROPERTY="genanscid";

	public GridChoiceInputViewController(boolean multichoice)
	{
		isMultiChoice = multichoice;
	}

	public GridChoiceInputViewController()
	{
		this(false);
	}

	public boolean currentScreenSupportsInlineTitle()
	{
		return true;
	}

	public View createContentView()
	{
		itemBkgClr = reactorSection.getStyleColor("choice-style-grid-item-bkg-clr", getStyleClass(), DEF_ITEM_BKG);
		rowInfo = getRowInfoFromContentObject();
		// Sized from the parsed rows, so every row index used later must be below rowInfo.size().
		checkedItems = new ArrayList[rowInfo.size()];
		// Rebuilt on each call so rows from an earlier build are dropped before updateItemUI
		// indexes into the list.
		tableRows = new ArrayList<TableRow>();
		FrameLayout.LayoutParams main_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		FrameLayout.LayoutParams table_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		TableLayout.LayoutParams row_prms = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
		row_prms.weight = 1;
		TableRow.LayoutParams content_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		ScrollView sr = new ScrollView(getContext());
		sr.setLayoutParams(main_params);
		sr.setFillViewport(true);
		TableLayout rl = new TableLayout(getContext());
		rl.setLayoutParams(table_params);
		rl.setStretchAllColumns(true);
		rl.setShrinkAllColumns(true);
		rl.setScrollContainer(true);
		rl.setVerticalScrollBarEnabled(true);
		rl.setHorizontalScrollBarEnabled(true);
		TableRow.LayoutParams header_prms = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		header_prms.weight = 1;
		header_prms.span = rowInfo.size() + 1;
		rl.addView(createInlineTitleView(), header_prms);

		// header row: empty corner cell followed by one vertical label per choice
		TableRow current_row = new TableRow(getContext());
		// The corner cell keeps the choice labels aligned over the button columns, which start at
		// cell 1.
		VerticalTextView vtv = new VerticalTextView(getContext(), null);
		vtv.setLayoutParams(content_params);
		String style_class = getStyleClass();
		TextProperties tp = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
		tp.setTextColor(reactorSection.getStyleColor("txt-clr", style_class, 0xFF000000));
		tp.setOnTextView(vtv);
		vtv.setGravity(Gravity.CENTER);
		vtv.setHorizontallyScrolling(false);
		current_row.addView(vtv, content_params);
		for(int i=0; i<getChoiceItems().length; i++)
		{
			VerticalTextView vtv1 = new VerticalTextView(getContext(), null);
			vtv1.setLayoutParams(content_params);
			tp.setOnTextView(vtv1);
			vtv1.setGravity(Gravity.CENTER);
			vtv1.setHorizontallyScrolling(false);
			vtv1.setText(getChoiceItems()[i].getLabel());
			vtv1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			vtv1.setMaxWidth(120);
			current_row.addView(vtv1,content_params);
		}
		current_row.setLayoutParams(row_prms);
		current_row.setBackgroundColor(itemBkgClr);
		rl.addView(current_row, row_prms);
		tableRows.add(current_row);
		int row_index = 0;
		for(final GridRow row: rowInfo)
		{
			// Copied into a final local so each click listener keeps its own row index.
			final int index = row_index;
			checkedItems[index] = new ArrayList<String>();
			TableRow current_row1 = new TableRow(getContext());
			current_row1.setGravity(Gravity.LEFT);
			TextView tv = new TextView(getContext());
			tv.setLayoutParams(content_params);
			tp.setOnTextView(tv);
			tv.setGravity(Gravity.CENTER);
			tv.setHorizontallyScrolling(false);
			tv.setText(row.getName());
			tv.setMaxWidth(50);
			current_row1.addView(tv,content_params);
			for(int i=0; i<getChoiceItems().length; i++)
			{
				final MenuItem item = getChoiceItems()[i];
				// Buttons are not grouped; each click goes through itemClicked, and updateItemUI
				// then sets every button in the row from checkedItems.
				RadioButton cib = new RadioButton(getContext());
				cib.setClickable(true);
				cib.setGravity(Gravity.LEFT);
				cib.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						itemClicked(index, item.getObjectId());
					}
				});
				current_row1.addView(cib, content_params);
			}
			current_row1.setLayoutParams(row_prms);
			current_row1.setBackgroundColor(itemBkgClr);
			rl.addView(current_row1, row_prms);
			tableRows.add(current_row1);
			row_index++;
		}

		if(initial_faps != null)
		{
			String co_id = getContentObject().getObjectId();
			// Keeps only the part after the last dot, e.g. object id a.q5 gives q5 and answer ids
			// such as q5.3; with no dot the whole id is kept.
			co_id = co_id.substring(co_id.lastIndexOf(".") + 1);
			for(int tr = 0; tr<rowInfo.size(); tr++)
			{
				String row_id = rowInfo.get(tr).getId();
				// A row with no stored answer gets "0", which itemSelected treats like any other
				// id, clearing every choice whose numeric id is not 0.
				itemSelected(tr, getAnswerFromAP(co_id + "." + row_id, initial_faps));
			}
		}
		sr.addView(rl);
		return sr;
	}

	/**
	 * Returns the answerNumber, as a string, of the first packet whose answerId equals id, or "0"
	 * when none matches.
	 */
	private String getAnswerFromAP(String id, AnswerPacket[] faps)
	{
		String s;
		for(int i=0; i<faps.length; i++)
		{
			if(faps[i].answerId.equals(id))
			{
				s = String.valueOf(faps[i].answerNumber);
				return s;
			}
		}
		s = "0";
		return s;
	}

	/**
	 * Builds one GridRow per property named gridquestion plus a suffix without a dash, attaching
	 * that row's -if and -deny-if values. Sorting puts each base key before its dashed keys
	 * because '-' sorts before digits and letters, e.g. gridquestion1, gridquestion1-deny-if,
	 * gridquestion1-if, gridquestion10, gridquestion2, so rows follow string order, not numeric
	 * order.
	 */
	private ArrayList<GridRow> getRowInfoFromContentObject()
	{
		ArrayList<GridRow> row_info = new ArrayList<GridRow>();
		ChoiceInput obj = getContentObject();
		ArrayList<String> properties = new ArrayList<String>(Arrays.asList(obj.getPropertyNames()));
		Collections.sort(properties);
		GridRow curr_row_info = null;
		String curr_row_id = null;
		for(String prop: properties)
		{
			if(prop.startsWith("gridquestion"))
			{
				if(!prop.contains("-"))
				{
					// A new base key closes the previous row.
					if(curr_row_info != null)
						row_info.add(curr_row_info);
					// The shown name is the property value and the id is the key without
					// gridquestion, e.g. gridquestion3 gives id 3.
					curr_row_info = new GridRow(obj.getProperty(prop), prop.replace("gridquestion", ""));
					curr_row_id = prop;
				}
				else if(prop.startsWith(curr_row_id) && prop.endsWith("-if") && !prop.endsWith("-deny-if"))
					curr_row_info.setIfClause(obj.getProperty(prop));
				else if(prop.startsWith(curr_row_id) && prop.endsWith("-deny-if"))
					curr_row_info.setDenyClause(obj.getProperty(prop));
			}
		}
		// The last row has no following base key to close it, so it is added here.
		if(curr_row_info != null)
			row_info.add(curr_row_info);
		return row_info;
	}

	public void revalidate()
	{
		super.revalidate();

		TextProperties tp = reactorSection.getStyleFont("txt-font", getStyleClass(), new TextProperties());
		tp.setTextColor(reactorSection.getStyleColor("txt-clr", getStyleClass(), 0xFF000000));
		// RadioButton is itself a TextView, so the second branch restyles the buttons as well as
		// the row labels.
		for(TableRow row: tableRows)
		{
			int child_count = row.getChildCount();
			for(int i=0; i<child_count; i++)
			{
				if(row.getChildAt(i) instanceof VerticalTextView)
				{
					VerticalTextView tv = (VerticalTextView) row.getChildAt(i);
					tp.setOnTextView(tv);
				}
				else if(row.getChildAt(i) instanceof TextView)
				{
					TextView tv = (TextView) row.getChildAt(i);
					tp.setOnTextView(tv);
				}
			}
		}
		// Limits are read before validation so the answer command's state reflects the current
		// min_select and max_select.
		parseMinMaxSelect();

		answerCmd = getCommandIdContainingTarget("__answer");
		if(answerCmd != null)
			setCommandEnabled(answerCmd,  validateAnswer(false));
	}

	/**
	 * Entry point for button clicks, which pass the clicked item's object id as the selected id.
	 */
	public void itemClicked(int row_id, String item_id)
	{
		if(isEditable)
			itemSelected(row_id, item_id);
	}

	public void invokeDefaultCommand()
	{
		// Does nothing when the default command id is empty; otherwise runs that command's target
		// through invokeTarget, so the macros handled here apply.
		DisplayableObject dobj = (DisplayableObject) contentObject;
		if(dobj.defaultCommand.length() > 0)
		{
			String cmd_target = dobj.getCommandTarget(dobj.defaultCommand);
			invokeTarget(cmd_target);
		}
	}

	/**
	 * Marks exactly the choice whose numeric id, as a string, equals id in the given row and
	 * clears the rest; an id matching no choice leaves the row empty. Example: with numeric ids 1,
	 * 2, 3 and id "2", the row's list becomes ["2"].
	 */
	public void itemSelected(int row_id, String id)
	{
		if(isEditable)
		{
			Console.println("itemSelected id = " + id);
			for(int i=0; i<getChoiceItems().length; i++)
			{
				String alt_id = String.valueOf(getChoiceItems()[i].getNumericId());
				setCheckedState(row_id, alt_id, alt_id.equals(id));
			}
			// The row is redrawn after the state changes, then the answer command is enabled or
			// disabled from the new state without showing messages.
			updateItemUI(row_id);
			if(answerCmd != null)
				setCommandEnabled(answerCmd, validateAnswer(false));
		}
	}

	public void resourceLoaded(MidpResource rs)
	{
		super.resourceLoaded(rs);
	}

	/**
	 * Only a packet of type 37 is taken; its nested packets replace any kept earlier.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap)
	{
		if(ap.getType() == 37)
			initial_faps = (AnswerPacket[])((AnswerPacket[]) ap.ansPackets);
	}

	/**
	 * Adds or removes item_id without creating duplicates; the row's list must already exist,
	 * which createContentView ensures.
	 */
	public void setCheckedState(int row_id, String item_id, boolean checked)
	{
		if(checked)
		{
			if(!(getCheckedState(row_id, item_id)))
				checkedItems[row_id].add(item_id);
		}
		else
		{
			if(getCheckedState(row_id, item_id))
				checkedItems[row_id].remove(item_id);
		}
	}

	/**
	 * Cell i of a grid row, counting from 1, is checked when the row's list holds the string of i,
	 * so columns map to numeric ids 1, 2, 3 in order; cell 0 is the label.
	 */
	private void updateItemUI(int row_id)
	{
		TableRow row = tableRows.get(row_id + 1);
		int cell_count = row.getChildCount();
		for(int i = 1; i < cell_count; i++)
		{
			if(row.getChildAt(i) instanceof RadioButton)
			{
				RadioButton button = (RadioButton) row.getChildAt(i);
				if(checkedItems[row_id].contains(String.valueOf(i)))
					button.setChecked(true);
				else
					button.setChecked(false);
			}
		}
	}

	public boolean getCheckedState(int row_id, String item_id)
	{
		return (checkedItems[row_id].contains(item_id));
	}

	/**
	 * Looks each choice up by its objectId, giving one flag per choice in choice order.
	 */
	public boolean[] getCheckedStateArray(int row_id)
	{
		MenuItem[] items = getChoiceItems();
		boolean[] checklist = new boolean[items.length];
		for(int i=0; i<checklist.length; i++)
			checklist[i] = getCheckedState(row_id, items[i].objectId);
		return checklist;
	}

	public ChoiceInput getContentObject()
	{
		return contentObject instanceof ChoiceInput ? (ChoiceInput) contentObject : null;
	}

	/**
	 * Returns the content object's choice array, or null when it is not a ChoiceInput; each call
	 * also logs the initial selected index.
	 */
	public MenuItem[] getChoiceItems()
	{
		if(getContentObject() != null)
		{
			MenuItem[] choiceItems = getContentObject().choiceItems;
			int initial_selection = getContentObject().getInitiallySelectedIndex();
			Console.println("Setting initial selection " + initial_selection);
			return choiceItems;
		}
		return null;
	}

	public AnswerPacket getAnswerPacket()
	{
		return getAnswerPacket(reactorSection.getId());
	}

	/**
	 * Builds one type-10 packet per row with id <last id part>.<row id> and the row's selected
	 * numeric id, or -1 when none, and wraps them in one packet under the full object id. Example:
	 * object a.q5 with rows 1 and 2 gives q5.1 and q5.2.
	 */
	public AnswerPacket getAnswerPacket(String section_id)
	{
		AnswerPacket fap = null;
		AnswerPacket[] aps = new AnswerPacket[rowInfo.size()];
		ChoiceInput ci = getContentObject();
		String co_id = getContentObject().getObjectId();
		co_id = co_id.substring(co_id.lastIndexOf(".") + 1);
		if(ci != null)
		{
			for(int i=0; i<rowInfo.size(); i++)
				aps[i] = new AnswerPacket(10, section_id, co_id + "." + rowInfo.get(i).getId(), getSingleChoiceAnswer(i));
			fap = new AnswerPacket(section_id, ci.getObjectId(), aps);
		}
		return fap;
	}

   /**
    * Returns the numeric id of the first choice, in choice order, found selected by its objectId,
    * or -1 when none is.
    */
   public int getSingleChoiceAnswer(int row_id)
   {
      int answer = -1;
      ChoiceInput ci = getContentObject();
      if(ci != null)
      {
         for(int i=0; i<ci.choiceItems.length; i++)
            if(getCheckedState(row_id, ci.choiceItems[i].objectId))
               return ci.choiceItems[i].getNumericId();
      }
      return answer;
   }

	/**
	 * The minimum is checked first, so at most one message is shown; each check stops at the first
	 * failing row.
	 */
	public boolean validateAnswer(boolean show_message)
	{
		return ((validateMinSelect(show_message)) && (validateMaxSelect(show_message)));
	}

	/**
	 * False as soon as any row has more than maxSelect selections; with show_message, the $max
	 * placeholder in the style text is replaced by the limit.
	 */
	public boolean validateMaxSelect(boolean show_message)
	{
		boolean result = false;
		for(int i = 0;i < checkedItems.length;i ++)
		{
			if(getCheckedCount(i) > getMaxSelect())
			{
				if(show_message)
				{
					String alert = reactorSection.getStyleString("max-select-txt", getStyleClass(), "You cannot select more than $max items");
					alert = alert.replace("$max", Integer.toString(getMaxSelect()));
					Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
				}
				return result;
			}
		}
		return true;
	}

	/**
	 * False as soon as any row has fewer than minSelect selections, so with a minimum of 1 every
	 * sub-question must be answered.
	 */
	public boolean validateMinSelect(boolean show_message)
	{
		boolean result = false;
		for(int i = 0;i < checkedItems.length;i ++)
		{
			if(getCheckedCount(i) < getMinSelect())
			{
				if(show_message)
				{
					String alert = reactorSection.getStyleString("min-select-txt", getStyleClass(), "You must select at least $min items per question");
					alert = alert.replace("$min", Integer.toString(getMinSelect()));
					Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
				}
				return result;
			}
		}
		return true;
	}


	public int getCheckedCount(int row_id)
	{
		return checkedItems[row_id].size();
	}

	public int getMinSelect()
	{
		return minSelect;
	}

	public int getMaxSelect()
	{
		return maxSelect;
	}

	/**
	 * Handles this controller's macros and passes any other target to the superclass.
	 */
	public void invokeTarget(String target)
	{
		if(Script.isMacro(target, "answer"))
		{
			if(validateAnswer(true))
			{
				// The packet is sent and the state marked answered only when validation passes; on
				// failure the message has already been shown and nothing else runs.
				getSection().getReactorController().sendPacket(getAnswerPacket());
				isAnswered = true;
			}
			else
				return;
		}
		else if(Script.isMacro(target, "setanswered"))
		{
			isAnswered = Script.parseBoolean(Script.getFirstParameter(target));
		}
		else if(Script.isMacro(target, "ifanswered"))
		{
			// Runs the first parameter as a target when answered, otherwise the second; a missing
			// parameter does nothing.
			if(isAnswered)
			{
				String t = Script.getFirstParameter(target);
				if(t != null)
					invokeTarget(t);
			}
			else
			{
				String t = Script.getSecondParameter(target);
				if(t != null)
					invokeTarget(t);
			}
			return;
		}
		else if(Script.isMacro(target, "saveform"))
		{
			// The same start time is sent as ClientStartTime and passed to saveForm.
			long form_save_start_time = System.currentTimeMillis();
			AnswerPacket ans_pack = getAnswerPacket();
			ReactorPacket[] ret = null;
			// A FormSaveId packet is included only when the shared save id is positive, so the
			// list holds two or three packets with the answers last.
			if(FormViewController.formSaveId > 0)
			{
				ret = new ReactorPacket[] {new AnswerPacket(getSection().getId(), "ClientStartTime", Long.toString(form_save_start_time)),
					new AnswerPacket(getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId)), ans_pack};
			}
			else
			{
				ret = new ReactorPacket[] { new AnswerPacket(getSection().getId(), "ClientStartTime", Long.toString(form_save_start_time)), ans_pack };
			}
			// The list is wrapped under the answer packet's own id before it is stored.
			AnswerPacket new_packet = new AnswerPacket(getSection().getId(), ans_pack.answerId, ret);
			FormFileStore.saveForm(new_packet, form_save_start_time);
		}
		else if(Script.isMacro(target, "checkanswer"))
		{
			// the correct answer can be found as a property in the Choice object.
			// Test the answer and produce the right output.
			String correct_target = Script.getParameter(target, 0);
			String wrong_target = Script.getParameter(target, 1);
			String unknown_target = Script.getParameter(target, 2);

			String correct_answer = contentObject.getProperty("correct-answer");
			// A missing or empty correct-answer runs the third parameter.
			if(correct_answer == null || correct_answer.length() == 0)
				invokeTarget(unknown_target);
			else
			{
				// correct-answer is in format "correctnumericid", e.g.
				// "0"
				// We can therefore get the AnswerPacket from getAnswerPacket() and compare the return value of
				// getChoiceAnswerId() with the int value we read here.
				AnswerPacket ap = getAnswerPacket();
				// The expected value is compared as a string with the choice answer id of the
				// combined packet.
				if(correct_answer.equals(""+ap.getChoiceAnswerId()))
					invokeTarget(correct_target);
				else
					invokeTarget(wrong_target);
			}
		}
		else
			super.invokeTarget(target);
	}

	/**
	 * For the default command, returns 1 only in single-choice mode with the
	 * choice-show-default-command flag set, and 0 otherwise; other commands use the superclass
	 * rule.
	 */
	public int getCommandDisplayMethod(CommandObject cmd, String cmd_target)
	{
		int i=0;
		DisplayableObject dobj = (DisplayableObject) contentObject;

		if(cmd.objectId.equals(dobj.defaultCommand))
		{
			if(!isMultiChoice)
			{
				boolean show_def_cmd = getSection().getStyleFlag("choice-show-default-command", getStyleClass(), false);
				if(show_def_cmd)
					i=1;
			}
		}
		else
			i = super.getCommandDisplayMethod(cmd, cmd_target);

		return i;
	}

	/**
	 * Defaults are a minimum of 1 for single choice and 0 for multi choice, with no maximum. A
	 * missing or non-numeric min_select or max_select makes parseInt throw, and the catch keeps
	 * the default; max_select "2" gives maxSelect 2.
	 */
	protected void parseMinMaxSelect()
	{
		minSelect = 0;
		if(!isMultiChoice)
			minSelect = 1;
		try
		{
			minSelect = Integer.parseInt(contentObject.getProperty("min_select"));
		}
		catch(Exception e)
		{
		}

		maxSelect = Integer.MAX_VALUE;
		try
		{
			maxSelect = Integer.parseInt(contentObject.getProperty("max_select"));
		}
		catch(Exception e)
		{

		}
	}
}
