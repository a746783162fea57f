/*
 * Renders a Form as a scrollable table with one TableRow per form item, built from the item's
 * resolved content object. A StringItem with scoreboard_user_score 1 becomes a rounded row holding
 * an image and up to three text cells split from its compiled text; other StringItems and
 * TextBoxes become a single header cell spanning four columns. Rows are stored in scoreBoardRows
 * in form order, and revalidate and resourceLoaded index them by the same form-item position to
 * restyle text and refresh user images, so createContentView must run first.
 */
package com.dorvovik.ui.controller;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorvovik.MidpResource;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.util.ArrayList;

public class ScoreBoardViewController extends Re4ctorViewController {

	private static final int N_COLS = 4;
	private static final int DEFAULT_TEXT_COLOR = 0xFF000000;
	private static final int HEADER_PADDING = 10;
	private static final int ITEM_HORIZONTAL_PADDING = 2;
	private static final int ITEM_EDGE_PADDING = 10;
	private static final int BKG_RAD = 12;
	private static final int HEADER_PADDING_BOTTOM = 2;

	/**
	 * Holds only the last text view added by setupTableRow.
	 */
	private View itemView = null;
	/**
	 * Indexed in parallel with formItems, which holds because every item adds a row, even one left
	 * empty.
	 */
	private ArrayList<TableRow> scoreBoardRows = new ArrayList<TableRow>();

	@Override
	public View createContentView() {
		ContentObject co = (ContentObject) getObject();

		FrameLayout.LayoutParams scroll_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		FrameLayout.LayoutParams table_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		ScrollView scroll_view = new ScrollView(getContext());
		scroll_view.setLayoutParams(scroll_params);
		TableLayout table_layout = new TableLayout(getContext());
		table_layout.setLayoutParams(table_params);
		// Columns in a score row are image (0), first text (1), middle text (2) and last text (3),
		// so the middle text stretches and the image may shrink.
		table_layout.setColumnStretchable(2, true);
		table_layout.setColumnShrinkable(0, true);
		table_layout.setScrollContainer(true);
		table_layout.setVerticalScrollBarEnabled(true);

		for (int i = 0; i < ((Form) co).formItems.length; i++) {
			TableRow tr = new TableRow(getContext());
			FormItem form_item = (FormItem) (((Form) co).formItems[i]);
			ContentObject fco = getSection().getObject(
					form_item.getItemObjectId());
			// Items of other types still get an empty row, which keeps row indices aligned with
			// formItems.
			if (fco instanceof TextBox || fco instanceof StringItem) {
				setupTableRow(tr, fco);
			}
			table_layout.addView(tr);
			scoreBoardRows.add(tr);
		}
		scroll_view.addView(table_layout);

		return scroll_view;

	}

	public TableRow setupTableRow(TableRow tr, ContentObject co) {
		String style_class;
		TableLayout.LayoutParams row_param;
		TableRow.LayoutParams content_params_header;
		TableRow.LayoutParams content_params;
		TableRow.LayoutParams content_params_fill;
		String row_string = "";
		String user_image = "";
		// Remains 0 for a TextBox, so a TextBox becomes a header row with empty text.
		int is_scoreboard_item = 0;

		ArrayList<String> item_texts = new ArrayList<String>();
		style_class = getItemStyleClass(co);
		row_param = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.FILL_PARENT);
		row_param.weight = 1;
		row_param.setMargins(ITEM_HORIZONTAL_PADDING, 2, ITEM_HORIZONTAL_PADDING, 2);

		content_params = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.FILL_PARENT);
		content_params_fill = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.FILL_PARENT);
		content_params_fill.weight = 1;

		tr.setLayoutParams(row_param);

		if (co instanceof StringItem) {
			row_string = getCompiledText(((StringItem) co).itemText).toString();
			user_image = ((StringItem) co).getProperty("scoreboard_user_img");
			is_scoreboard_item = ((StringItem) co).getPropertyInt(
					"scoreboard_user_score", 0);
		}
		if (is_scoreboard_item == 1) {
			// split "<first> <middle...> <last>" into three columns
			try {
				// Tracing "1 Jane Doe 120": the first space gives "1", the text between the first
				// and last spaces gives "Jane Doe", and the rest gives "120". With no space,
				// substring(0, -1) throws before anything is added, so the catch adds the whole
				// string. With exactly one space, the middle substring's start passes its end and
				// throws after the first word is added, leaving only that word.
				String entry = row_string.substring(0, row_string.indexOf(' '));
				item_texts.add(entry);
				entry = row_string.substring(row_string.indexOf(' ') + 1,
						row_string.lastIndexOf(' '));
				item_texts.add(entry);
				entry = row_string.substring(row_string.lastIndexOf(' ') + 1);
				item_texts.add(entry);

			} catch (StringIndexOutOfBoundsException e) {
				if (item_texts.size() == 0) {
					item_texts.add(row_string);
				}

			}
		} else {
			content_params_header = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			content_params_header.weight = 1;
			// A span of 4 covers every column of the score rows.
			content_params_header.span = 4;

			TextView tv = new ReactorTextView(getContext());
			TextProperties tp = reactorSection.getStyleFont("txt-font",
					style_class, new TextProperties());
			tp.setTextColor(reactorSection.getStyleColor("txt-clr", style_class,
					DEFAULT_TEXT_COLOR));
			tp.setOnTextView(tv);
			tv.setText(row_string);
			tv.setPadding(HEADER_PADDING, HEADER_PADDING, HEADER_PADDING, HEADER_PADDING_BOTTOM);
			tv.setEllipsize(TruncateAt.END);
			tv.setHorizontallyScrolling(true);
			tv.setSingleLine();

			tr.addView(tv, content_params_header);
			// Header rows return here without an image or rounded background.
			return tr;
		}
		ImageView iv = new ImageView(getContext());
		// The drawable may not be loaded yet, in which case resourceLoaded sets it later.
		Drawable img = getSection().getDrawable(user_image);
		if (img != null) {
			iv.setImageDrawable(img);
		}
		iv.setAdjustViewBounds(true);
		iv.setPadding(ITEM_EDGE_PADDING, 0, ITEM_HORIZONTAL_PADDING, 0);

		iv.setLayoutParams(content_params);
		tr.addView(iv);
		// Eight values give an x and y radius for each of the four corners.
		float[] outer_radius = { BKG_RAD, BKG_RAD, BKG_RAD,
				BKG_RAD, BKG_RAD, BKG_RAD, BKG_RAD, BKG_RAD };
		ShapeDrawable bkg = new ShapeDrawable(new RoundRectShape(
				outer_radius, null, null));
		bkg.getPaint().setColor(
				reactorSection.getStyleColor("bkg-clr", style_class, 0xFFFFFFFF));
		tr.setBackgroundDrawable(bkg);

		for (int j = 0; j < item_texts.size(); j++) {
			TextView tv = new ReactorTextView(getContext());
			TextProperties tp = reactorSection.getStyleFont("txt-font",
					style_class, new TextProperties());
			tp.setTextColor(reactorSection.getStyleColor("txt-clr", style_class,
					DEFAULT_TEXT_COLOR));
			tp.setOnTextView(tv);
			tv.setText(item_texts.get(j));
			tv.setEllipsize(TruncateAt.END);
			tv.setHorizontallyScrolling(true);
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER_VERTICAL);
			// The last cell gets edge padding on its right, mirroring the image's left edge
			// padding.
			if (j == 2) {
				tv.setPadding(ITEM_HORIZONTAL_PADDING, 0, ITEM_EDGE_PADDING,
						0);
			} else {
				tv.setPadding(ITEM_HORIZONTAL_PADDING, 0, ITEM_HORIZONTAL_PADDING,
						0);
			}
			// Only the middle cell fills the leftover width, using weight 1.
			if (j != 1) {
				tv.setLayoutParams(content_params);
			} else {
				tv.setLayoutParams(content_params_fill);
			}

			itemView = tv;
			tr.addView(itemView);
		}

		return tr;
	}

	@Override
	public void revalidate() {
		super.revalidate();
		String style_class;
		TableRow score_board_row;
		TextProperties tp;
		ContentObject co = (ContentObject) getObject();

		// Expects one stored row per form item, as built by createContentView.
		for (int i = 0; i < ((Form) co).formItems.length; i++) {
			FormItem form_item = (FormItem) (((Form) co).formItems[i]);
			ContentObject fco = getSection().getObject(
					form_item.getItemObjectId());
			style_class = getItemStyleClass(fco);
			score_board_row = (TableRow) scoreBoardRows.get(i);
			for (int j = 0; j < score_board_row.getChildCount(); j++) {
				View v = (View) score_board_row.getChildAt(j);
				if (v instanceof ReactorTextView) {
					tp = reactorSection.getStyleFont("txt-font", style_class,
							new TextProperties());
					tp.setTextColor(reactorSection.getStyleColor("txt-clr",
							style_class, DEFAULT_TEXT_COLOR));
					tp.setOnTextView((ReactorTextView) v);
				} else if (v instanceof ImageView) {
					String user_image = null;
					// A non-StringItem throws ClassCastException, which leaves user_image null so
					// the image is left unchanged.
					try {
						user_image = ((StringItem) fco)
								.getProperty("scoreboard_user_img");
					} catch (ClassCastException e) {

					}
					if (user_image != null) {
						ImageView iv = (ImageView) v;
						Drawable img = getSection()
								.getDrawable(user_image);
						if (img != null) {
							iv.setImageDrawable(img);
						}
					}
				}

			}
		}
	}

	@Override
	public void resourceLoaded(MidpResource rs) {
		super.resourceLoaded(rs);
		ContentObject co = (ContentObject) getObject();
		for (int i = 0; i < ((Form) co).formItems.length; i++) {
			FormItem form_item = (FormItem) (((Form) co).formItems[i]);
			ContentObject fco = getSection().getObject(
					form_item.getItemObjectId());
			TableRow score_board_row = (TableRow) scoreBoardRows.get(i);
			for (int j = 0; j < score_board_row.getChildCount(); j++) {
				View v = (View) score_board_row.getChildAt(j);
				if (v instanceof ImageView) {
					String user_image = null;
					try {
						user_image = ((StringItem) fco)
								.getProperty("scoreboard_user_img");
					} catch (ClassCastException e) {
					}
					// Only images whose name equals the loaded resource's id are refreshed.
					if ((user_image != null)
							&& (user_image.equals(rs.getResourceId()))) {
						ImageView iv = (ImageView) v;
						Drawable img = getSection()
								.getDrawable(user_image);
						if (img != null) {
							iv.setImageDrawable(img);
						}
					}
				}
			}
		}
	}

	/**
	 * Puts the item's own style before the controller's class, separated by a space;
	 * DisplayableObject is checked before StringItem, and other types get the controller's class
	 * alone.
	 */
	public String getItemStyleClass(ContentObject co) {

		if (co instanceof DisplayableObject) {
			return ((DisplayableObject) co).getStyle() + " "
					+ getStyleClass();
		} else if (co instanceof StringItem) {
			return ((StringItem) co).itemStyle + " " + getStyleClass();
		} else {
			return getStyleClass();
		}
	}
}
