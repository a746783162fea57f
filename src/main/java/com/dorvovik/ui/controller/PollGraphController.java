/*
 * Builds a scrollable poll-result view from the PollGraph, adding one vertically stacked entry per
 * bar legend to a RelativeLayout. With the text property set to 1, each entry is a text row
 * (legend, value or percent, hidden label) and a "Total Votes" summary row follows; otherwise each
 * entry is a legend line over a coloured bar sized by its share of valueScale. The created views
 * go into three parallel lists indexed by bar number, which revalidateBarLayout reads to apply
 * colours and fonts, so createContentView must run before revalidateBarLayout or revalidate.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvovik.content.PollGraph;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;

import java.util.ArrayList;
import java.util.List;

public class PollGraphController extends Re4ctorViewController {

	/**
	 * Property key; only the value 1 switches values to percentages of valueScale.
	 */
	public static final String PROPERTY_POLLGRAPH_PERCENT = "pollgraph_percent";
	/**
	 * Property key; only the value 1 selects text rows, and any other value (default 0) selects
	 * coloured bars.
	 */
	public static final String PROPERTY_POLLGRAPH_TEXT = "pollgraph_text";

	/**
	 * Holds the RelativeLayout from the latest createContentView, not the ScrollView that wraps
	 * it.
	 */
	private RelativeLayout barLayout = null;
	
	public PollGraph getPollGraph() {
		return (PollGraph) super.getObject();
	}

	@Override
	public View createContentView() {

		// Fresh lists on each build keep list index i matched to bar i of the current PollGraph.
		legendView = new ArrayList();
		valueView = new ArrayList();
		labelView = new ArrayList();

		int poll_graph_text = getPollGraph().getPropertyInt(PROPERTY_POLLGRAPH_TEXT, 0);
		int poll_graph_percent = getPollGraph().getPropertyInt(PROPERTY_POLLGRAPH_PERCENT, 0);

		RelativeLayout content_layout = new RelativeLayout(getContext());

		InlineTitleView title = null;

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);

		// Base width of the label column in bar mode, a quarter of the screen: 480 px wide gives
		// 120 px.
		int label_width = dm.widthPixels / 4;

		if (hasInlineTitle() && currentScreenSupportsInlineTitle()) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			title = createInlineTitleView();
			content_layout.addView(title, lp);
		}

		// Each new entry is ruled BELOW this view, which chains the entries top to bottom.
		View last_view = null;

		PollGraph pg = getPollGraph();

		// Running sum of truncated integer percentages, used only for the rounding correction
		// below.
		int total_procent = 0;
		for (int i = 0; i < pg.barLegends.length; i++) {
			String legend = pg.barLegends[i];
			int value = pg.barValues[i];
			if (poll_graph_percent == 1 && pg.valueScale > 0) {
				// Integer division truncates, so three bars of 1 with valueScale 3 give 33 each.
				value = pg.barValues[i] * 100 / pg.valueScale;
				total_procent += value;
				// compensate for rounding so the percentages add up to 100
				if (total_procent == 99) {
					// Tracing 33, 33, 33: the running total reaches 66 and then 99, so the third
					// bar becomes 34 and the total 100. The bump goes to whichever bar brings the
					// running total to exactly 99, not necessarily the last one.
					value += 1;
					total_procent += 1;
				}
			}
			// Stays 0 when valueScale is 0, which avoids dividing by zero; otherwise it is the
			// bar's fraction of the scale.
			float rel_width = 0f;
			if (pg.valueScale > 0) {
				rel_width = pg.barValues[i] / (float) pg.valueScale;
			}
			if (poll_graph_text == 1) {
				LinearLayout bar_ll = new LinearLayout(getContext());

				bar_ll.setOrientation(LinearLayout.HORIZONTAL);
				// The id lets the next row be placed BELOW this one.
				bar_ll.setId(getNextUniqueViewId());

				TextView legend_view = new TextView(getContext());
				legend_view.setGravity(Gravity.LEFT | Gravity.CENTER);
				legend_view.setText(legend);
				// The three columns share the row equally through weight 1 each.
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				llp.setMargins(5, 10, 0, 0);
				llp.weight = 1;
				bar_ll.addView(legend_view, llp);
				legendView.add(legend_view);

				TextView value_view = new TextView(getContext());
				value_view.setGravity(Gravity.LEFT | Gravity.CENTER);
				if (poll_graph_percent == 1) {
					value_view.setText(value + "%");
				} else {
					value_view.setText("" + value);
				}
				llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				llp.setMargins(5, 10, 0, 0);
				llp.weight = 1;
				bar_ll.addView(value_view, llp);
				valueView.add(value_view);

				TextView label_view = new TextView(getContext());
				label_view.setGravity(Gravity.LEFT | Gravity.CENTER);

				label_view.setText(pg.barValueLabels[i]);
				llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				llp.setMargins(5, 10, 0, 0);
				llp.weight = 1;
				bar_ll.addView(label_view, llp);
				// The label is hidden in text mode but still added to labelView, so index i still
				// matches bar i in revalidateBarLayout.
				label_view.setVisibility(TextView.GONE);
				labelView.add(label_view);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// The first row goes under the title if there is one, otherwise at the top of the
				// layout.
				if (last_view != null) {
					lp.addRule(RelativeLayout.BELOW, last_view.getId());
				} else if (title != null) {
					lp.addRule(RelativeLayout.BELOW, title.getId());
				}
				content_layout.addView(bar_ll, lp);
				last_view = bar_ll;
			} else {

				TextView legend_view = new TextView(getContext());
				legend_view.setId(getNextUniqueViewId());
				legend_view.setText(legend);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(5, 10, 0, 5);

				if (hasInlineTitle() && currentScreenSupportsInlineTitle()
						&& last_view == null && title != null) {
					lp.addRule(RelativeLayout.BELOW, title.getId());
				}
				if (last_view != null) {
					lp.addRule(RelativeLayout.BELOW, last_view.getId());
				}
				content_layout.addView(legend_view, lp);
				legendView.add(legend_view);

				LinearLayout bar_ll = new LinearLayout(getContext());
				bar_ll.setOrientation(LinearLayout.HORIZONTAL);
				bar_ll.setId(getNextUniqueViewId());
				bar_ll.setPadding(5, 0, 0, 0);

				View bar_view = new View(getContext());
				bar_view.setBackgroundColor(0xFFFF0000); // default
				// The bar starts at 1 px and grows by weight rel_width, while the label takes 1 -
				// rel_width. For example, 25 of 100 splits the free width 0.25 to 0.75. The red
				// set here is replaced in revalidateBarLayout.
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(1, LayoutParams.FILL_PARENT);
				llp.weight = rel_width;
				bar_ll.addView(bar_view, llp);
				// In bar mode valueView holds this plain View, not a TextView, and
				// revalidateBarLayout uses instanceof to colour it rather than style its font.
				valueView.add(bar_view);

				TextView label_view = new TextView(getContext());
				label_view.setGravity(Gravity.LEFT | Gravity.CENTER);

				label_view.setText(pg.barValueLabels[i]);

				llp = new LinearLayout.LayoutParams(label_width, LayoutParams.FILL_PARENT);
				llp.setMargins(5, 0 , 0, 0);
				llp.weight = 1 - rel_width;
				bar_ll.addView(label_view, llp);
				labelView.add(label_view);

				lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// The bar sits directly under its own legend, and last_view then moves to the bar
				// so the next legend goes below it.
				lp.addRule(RelativeLayout.BELOW, legend_view.getId());
				content_layout.addView(bar_ll, lp);

				last_view = bar_ll;
			}
		}

		if (poll_graph_text == 1) {
			LinearLayout bar_ll = new LinearLayout(getContext());

			bar_ll.setOrientation(LinearLayout.HORIZONTAL);
			bar_ll.setId(getNextUniqueViewId());

			TextView legend_view = new TextView(getContext());
			legend_view.setGravity(Gravity.LEFT | Gravity.CENTER);
			// Style lookup for the summary caption, falling back to "Total Votes".
			legend_view.setText(getSection()
					.getStyleString("pollgraph-summary-legend-text", getStyleClass(),
							"Total Votes"));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			llp.setMargins(5, 15, 0, 0);
			llp.weight = 1;
			bar_ll.addView(legend_view, llp);
			summaryLegendView = legend_view;

			TextView label_view = new TextView(getContext());
			label_view.setGravity(Gravity.LEFT | Gravity.CENTER);

			// The total shows valueScale itself, not a sum of barValues.
			label_view.setText("" + pg.valueScale);
			llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			llp.setMargins(5, 15, 0, 0);
			llp.weight = 1;
			bar_ll.addView(label_view, llp);
			summaryLabelView = label_view;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			if (last_view != null) {
				lp.addRule(RelativeLayout.BELOW, last_view.getId());
			}
			content_layout.addView(bar_ll, lp);
		}

		barLayout = content_layout;

		// Styles are applied now that the view lists are filled.
		revalidateBarLayout();

		ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(content_layout);
		return scrollView;
	}

	private List<TextView> legendView;
	private List<View> valueView;
	private List<TextView> labelView;
	/**
	 * Assigned only when text mode builds the summary row.
	 */
	private TextView summaryLegendView;
	private TextView summaryLabelView;

	@Override
	public boolean currentScreenSupportsInlineTitle() {
		return true;
	}

	private TextView getLegendViewWithIndex(int index) {
		return (TextView) legendView.get(index);
	}

	private View getBarViewWithIndex(int index) {
		return (View) valueView.get(index);
	}

	private TextView getBarLabelViewWithIndex(int index) {
		return (TextView) labelView.get(index);
	}

	/**
	 * For bar i, the colour comes from style "bar<i>-clr" (bar 2 looks up "bar2-clr"), then
	 * "bardefault-clr", then red. Plain bar views are filled with that colour, TextView values get
	 * the text font, and legends and labels always get the font.
	 */
	public void revalidateBarLayout() {
		String style_class = getStyleClass();

		TextProperties txt_font = getTextFont();

		int def_bar_clr = getSection().getStyleColor("bardefault-clr",
				style_class, 0xFFFF0000);

		PollGraph pg = getPollGraph();

		// Index i reaches into the three lists, so they must hold an entry for every legend, as
		// createContentView provides for the same PollGraph.
		for (int i = 0; i < pg.barLegends.length; i++) {

			TextView legend_view = getLegendViewWithIndex(i);
			View bar_view = getBarViewWithIndex(i);
			TextView label_view = getBarLabelViewWithIndex(i);

			int bar_clr = getSection().getStyleColor("bar" + i + "-clr",
					style_class, def_bar_clr);

			if (bar_view != null && !(bar_view instanceof TextView)) {
				bar_view.setBackgroundColor(bar_clr);
			}

			if (bar_view != null && bar_view instanceof TextView) {
				txt_font.setOnTextView((TextView) bar_view);
			}

			if (legend_view != null) {
				txt_font.setOnTextView(legend_view);
			}

			if (label_view != null) {
				txt_font.setOnTextView(label_view);
			}
		}
		if (summaryLegendView != null) {
			txt_font.setOnTextView(summaryLegendView);
			// Bold is set after the font so that it overrides the typeface the font just applied.
			summaryLegendView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		if (summaryLabelView != null) {
			txt_font.setOnTextView(summaryLabelView);
			summaryLabelView.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	@Override
	public void revalidate() {
		// Runs the inherited revalidation first, then reapplies the bar colours and fonts.
		super.revalidate();

		revalidateBarLayout();
	}

}
