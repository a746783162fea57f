/*
 * Builds and drives a grid question screen: a scrollable table whose rows are the question's row
 * items and whose columns are its choice items, with a check box or radio button in each cell. The
 * selection model is the checkedItems list of "row.column" ids. Clicks go through itemSelected,
 * which edits that list under single- or multi-choice rules and then repaints the row from it with
 * updateItemUI. getAnswerPacket turns the list into one sub-packet per answered row, and
 * setInitialValueFromAnswerPacket rebuilds the list from such a packet. The content object must be
 * a GridQuestion, since most methods dereference getGridQuestionObject() without a null check.
 */
package com.dorvovik.ui.controller.grid;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Script;
import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.ArrayList;

public class GridQuestionViewController extends Re4ctorViewController implements InputViewController {

	protected String answerCmd = null;

	/**
	 * Index 0 is the column header row, and index n+1 is the table row for the n-th entry of
	 * getRows(); updateItemUI depends on this layout, and the list is rebuilt on each
	 * createContentView call.
	 */
	private ArrayList<TableRow> tableRows = null;
	/**
	 * Ids of the checked cells as "rowId.columnId", for example "r1.a"; this is the only selection
	 * state, and buttons are set from it rather than the reverse.
	 */
	private ArrayList<String> checkedItems = new ArrayList<String>();

	public void initController()
	{
		getGridQuestionObject().randomizeAndSort(getSection().getReactorController(), this);
	}

	public boolean currentScreenSupportsInlineTitle()
	{
		return true;
	}

	public GridQuestion getGridQuestionObject()
	{
		// Returns null for any other content type.
		return contentObject instanceof GridQuestion ? (GridQuestion) contentObject : null;
	}

	public View createContentView()
	{
		// Reset so the indexes match only the rows of the view being built now.
		tableRows = new ArrayList<TableRow>();

		// Create a table to layout the question
		final TableLayout table = new TableLayout(getContext());
		table.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Title row
		TableRow.LayoutParams header_prms = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		header_prms.weight = 1.0f;
		// A span of 100 lets the title cell stretch across the label column and the choice columns
		// instead of sitting in the first column only.
		header_prms.span = 100;
		table.addView(createInlineTitleView(), header_prms);

		// Layout for the content
		TableRow.LayoutParams content_params_first_col = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final TableRow.LayoutParams content_params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With zero width, space is shared by weight: the label column gets 2 and each choice
		// column 1, so with three choice columns the labels take 2/5 of the row.
		content_params_first_col.width = 0;
		content_params_first_col.weight = 2.0f;
		content_params_first_col.gravity = Gravity.CENTER_VERTICAL;
		content_params.width = 0;
		content_params.weight = 1.0f;
		content_params.gravity = Gravity.BOTTOM;

		TableRow current_row = null;

		// The following section describes the headers

		// Row for the header
		current_row = new TableRow(getContext());

		// First header would be blank
		TextView tv = new TextView(getContext(), null);
		tv.setLayoutParams(content_params);
		String style_class = getStyleClass();

		// One set of text properties, taken from the style class with black as the default colour,
		// is applied to every header and row label.
		final TextProperties textprops = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
		textprops.setTextColor(
		reactorSection.getStyleColor("txt-clr", style_class, 0xFF000000));
		textprops.setOnTextView(tv);

		tv.setHorizontallyScrolling(false);
		current_row.addView(tv, content_params_first_col);

		TableLayout.LayoutParams row_prms = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		// Now add columns headers
		for (final GridChoiceItem item: getGridQuestionObject().getColumns())
		{
			tv = new TextView(getContext(), null);
			tv.setLayoutParams(content_params);
			textprops.setOnTextView(tv);

			tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			tv.setPadding(4, 4, 4, 4);
			tv.setHorizontallyScrolling(false);
			tv.setText(item.getLabel());

			// add a linear wrapper over the txt view so that we can try to force the gravity for it
			final LinearLayout header_wrapper = new LinearLayout(getContext());
			header_wrapper.addView(tv);
			header_wrapper.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			current_row.addView(header_wrapper, content_params);
		}
		current_row.setLayoutParams(row_prms);
		table.addView(current_row, row_prms);
		tableRows.add(current_row);

		// Now deal with all rows
		for (final GridChoiceItem row: getGridQuestionObject().getRows())
		{
			current_row = new TableRow(getContext());
			current_row.setGravity(Gravity.LEFT);

			// Row identifier
			tv = new TextView(getContext());
			tv.setLayoutParams(content_params);
			textprops.setOnTextView(tv);

			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tv.setPadding(8, 4, 4, 4);
			tv.setHorizontallyScrolling(false);
			tv.setText(row.getLabel());
			tv.setMinHeight(StyleClass.getScaledFontSizePixelValue(textprops.getPointSize() * 4));
			current_row.addView(tv, content_params_first_col);

			// And its cells
			for (final GridChoiceItem column_item: getGridQuestionObject().getColumns())
			{
				final CompoundButton cib;
				// Exclusive columns get a RadioButton even in a multi-choice grid, and
				// single-choice grids use RadioButtons for every cell.
				boolean use_multi_choice = getGridQuestionObject().isMultiChoice() && !column_item.isExclusive();
				if (use_multi_choice)
					cib = new CheckBox(getContext());
				else
					cib = new RadioButton(getContext());

				cib.setClickable(true);
				// The initial state comes from checkedItems, so a view rebuilt after
				// setInitialValueFromAnswerPacket shows the restored answers.
				cib.setChecked(getCheckedState(getItemId(row.getId(), column_item.getId())));
				final TableRow.LayoutParams cell_layout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				cell_layout.gravity = Gravity.CENTER;
				// The button toggles itself on click, but the listener routes through
				// itemSelected, whose updateItemUI call then overwrites every button in the row
				// with the model state.
				View.OnClickListener listener = new View.OnClickListener()	{

					public void onClick(View v)
					{
						itemClicked(row.getId(), column_item.getId());
					}
				};
				cib.setOnClickListener(listener);
				
				// updateItemUI expects this exact nesting: one wrapper per cell holding a single
				// button.
				final LinearLayout checkbox_wrapper = new LinearLayout(getContext());
				checkbox_wrapper.addView(cib);
				checkbox_wrapper.setGravity(Gravity.CENTER);
				cell_layout.width = 0;
				cell_layout.weight = 1;
				
				current_row.addView(checkbox_wrapper, cell_layout);
			}
			table.addView(current_row);
			tableRows.add(current_row);
		}
		ScrollView scrollview = new ScrollView(getContext());
		table.setPadding(10, 10, 10, StyleClass.getScaledFontSizePixelValue(textprops.getPointSize() *2));
		scrollview.addView(table, new ViewGroup.LayoutParams(-1, -1));

		return scrollview;
	}

	public void revalidate()
	{
		super.revalidate();
	}


	// Action methods

	public void itemClicked(String row_id, String column_id)
	{
		// Entry point from the cell listeners; it only forwards to itemSelected.
		itemSelected(row_id, column_id);
	}

	public void itemSelected(String row_id, String column_id)
	{
		final GridChoiceItem[] column_items = getGridQuestionObject().getColumns();
		if (getGridQuestionObject().isMultiChoice())
		{
			String selected_item_id = getItemId(row_id, column_id);
			// In multi-choice mode a click toggles the cell, and unchecking a checked cell changes
			// nothing else in the row.
			boolean set_checked = getCheckedState(selected_item_id) == false;
			if (set_checked) {
				boolean unselect_all = false;
				// If the answer is exclusive or any of the other answers in the row
				// are exclusive, the selection takes precedence over existing choices
				for (final GridChoiceItem column_item: column_items)
				{
					String item_id = getItemId(row_id, column_item.getId());
					// Checking an exclusive cell, or checking any cell while an exclusive one in
					// the row is checked, first clears the whole row. With columns a, b and
					// exclusive x, and r1.a checked, clicking x leaves only r1.x, and clicking a
					// afterwards leaves only r1.a.
					if (column_item.isExclusive() && (item_id.equals(selected_item_id) || getCheckedState(item_id)))
					{
						unselect_all = true;
					}
				}
				if (unselect_all)
				{
					for (final GridChoiceItem column_item: column_items)
					{
						String item_id = getItemId(row_id, column_item.getId());
						setCheckedState(item_id, false);
					}
				}
			}

			setCheckedState(selected_item_id, set_checked);

			updateItemUI(row_id);
		}
		else
		{
			// Set every other answer to the current row to false
			for (final GridChoiceItem column_item: column_items)
			{
				String item_id = getItemId(row_id, column_item.getId());
				// Single choice: the clicked column becomes the only checked cell in the row, and
				// clicking it again keeps it checked.
				setCheckedState(item_id, column_id.equals(column_item.getId()));
			}
			updateItemUI(row_id);
		}
	}

	public void resourceLoaded(MidpResource rs)
	{
		super.resourceLoaded(rs);
	}

	private void updateItemUI(String row_id)
	{
		// Linear search for the row's position in getRows(), which matches the table order after
		// the header row.
		int row_index = 0;
		for (GridChoiceItem row: getGridQuestionObject().getRows())
		{
			if (row.getId().equals(row_id))
				break;
			row_index++;
		}
		final GridChoiceItem[] column_items = getGridQuestionObject().getColumns();
		final TableRow row = tableRows.get(row_index + 1); // + 1 because there is a header
		final int cell_count = row.getChildCount();
		// Child 0 is the row label, so child i holds the button for column i-1.
		for (int i=1; i < cell_count; i++)
		{
			CompoundButton button = null;
			if (row.getChildAt(i) instanceof CompoundButton)
				button = (CompoundButton) row.getChildAt(i);
			else if (row.getChildAt(i) instanceof ViewGroup)
			{
				final ViewGroup vg = (ViewGroup) row.getChildAt(i);
				// Unwraps the one-button LinearLayout added in createContentView; a bare button is
				// also accepted.
				if (vg.getChildCount() == 1 && vg.getChildAt(0) instanceof CompoundButton)
				{
					button = (CompoundButton) vg.getChildAt(0);
				}
			}

			if (button != null)
			{
				final String item_id = getItemId(row_id, column_items[i-1].getId());
				button.setChecked(getCheckedState(item_id));
			}
		}
	}

	public void setCheckedState(String item_id, boolean checked)
	{
		// Adds or removes only on a real change, so setCheckedState itself never adds a duplicate
		// id.
		if (checked)
		{ // add the value
			if (getCheckedState(item_id) == false)
				checkedItems.add(item_id);
		} else { // remove the value
			if (getCheckedState(item_id) == true)
				checkedItems.remove(item_id);
		}
	}

	public boolean getCheckedState(String item_id)
	{
		return checkedItems.contains(item_id);
	}

	private String getItemId(String row_id, String column_id)
	{
		// Prefix checks elsewhere use this id plus the dot, so row "r1" matches "r1.a" but not
		// "r10.a".
		return row_id + "." + column_id;
	}


	public AnswerPacket getAnswerPacket()
	{
		return getAnswerPacket(reactorSection.getId());
	}

	/**
	 * Rows with no checked cell are left out; a trailing "type" packet carries the grid type, and
	 * everything is wrapped under the grid question id.
	 */
	public AnswerPacket getAnswerPacket(String section_id)
	{
		ArrayList<AnswerPacket> aps = new ArrayList<AnswerPacket>();
		for (GridChoiceItem item: getGridQuestionObject().getRows())
		{
			AnswerPacket ap = getRowAnswerPacket(section_id, item.getId());
			if (ap != null)
				aps.add(ap);
		}
		aps.add(new AnswerPacket(section_id, "type", getGridQuestionObject().getGridType()));

		AnswerPacket ap = new AnswerPacket(section_id,
				getGridQuestionId(),
				aps.toArray(new AnswerPacket[aps.size()]));
		Console.println(ap.toString());
		return ap;
	}

	public AnswerPacket getRowAnswerPacket(String section_id, String row_id)
	{
		// Collects the column ids checked in this row, in checkedItems order and comma-separated.
		// With "r1.a" and "r1.c" checked, the result is the answer "a,c" under the id "<grid
		// id>.r1". Returns null when nothing in the row is checked.
		StringBuffer answer_string = new StringBuffer();
		String col_prefix = row_id+".";
		for (String s: checkedItems)
			if (s.startsWith(col_prefix))
			{
				if (answer_string.length() > 0)
					answer_string.append(',');
				answer_string.append(s.substring(col_prefix.length()));
			}
		if (answer_string.length() == 0)
			return null;

		return new AnswerPacket(section_id,
				getGridQuestionId() + "." + row_id,
				answer_string.toString());
	}

	public String getGridQuestionId()
	{
		return getGridQuestionObject().xmlElement.getAttribute("id");
	}


	public boolean validateAnswer(boolean show_message)
	{
		// Every row must have at least one selected cell unless the response is optional
		if (getGridQuestionObject().isOptionalResponse() == false)
		{
			for (GridChoiceItem row_item: getGridQuestionObject().getRows())
			{
				// Stops at the first row with no checked cell, so at most one toast is shown.
				String row_id_prefix = row_item.getId()+".";
				boolean row_has_answer = false;
				for (String s: checkedItems)
				{
					if (s.startsWith(row_id_prefix))
					{
						row_has_answer = true;
						break;
					}
				}
				if (row_has_answer == false)
				{
					if (show_message)
					{
						String alert;
						if (getGridQuestionObject().isMultiChoice())
							alert = reactorSection.getStyleString("single-grid-must-select-txt", getStyleClass(), "Please select at least one answer for every row");
						else
							alert = reactorSection.getStyleString("multi-grid-must-select-txt", getStyleClass(), "Please select an answer for every row");

						Toast.makeText(getContext(), alert,Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			}
		}
		return true;
	}

	public void setInitialValueFromAnswerPacket(AnswerPacket ap)
	{
		// Only packets whose type is 37 are read; any other packet leaves checkedItems untouched.
		if (ap.getType() == 37) {
			checkedItems.clear();
			// Reverse of getRowAnswerPacket: a sub-packet "<grid id>.r1" with the answer "a,c"
			// becomes "r1.a" and "r1.c". Sub-packets without the grid id prefix are skipped.
			int row_answer_prefix_length = (getGridQuestionId()+".").length();
			for (ReactorPacket sap: ap.ansPackets)
			{
				if (!((AnswerPacket)sap).answerId.startsWith(getGridQuestionId()+"."))
					continue;
				for (String s: ((AnswerPacket)sap).inputAnswer.split(","))
				{
					String row_id = ((AnswerPacket)sap).answerId.substring(row_answer_prefix_length);
					checkedItems.add(row_id+"."+s);
				}
			}
		}
	}

	public void invokeTarget(String target)
	{
		// The "answer" macro sends the answer only if validation passes, showing a toast
		// otherwise; any other target goes to the superclass.
		if (Script.isMacro(target, "answer"))
		{
			if (validateAnswer(true))
				getSection().getReactorController().sendPacket(getAnswerPacket());
		}
		else
			super.invokeTarget(target);
	}
}
