/*
 * Turns a list of JSON rows into poll-result rows for a list view: a row whose "type" is "inline"
 * becomes a header showing the model's question text, and every other row becomes a horizontal bar
 * sized to its "itemValue" percentage, with a label and a percentage caption. getItemViewType
 * decides the row kind and getView builds or recycles the row. The model supplies colours by
 * identifier, and the view controller supplies fonts, the question label and dp conversion.
 * updateItemList swaps the backing list and refreshes the list view.
 */
package com.drabevan.say.ui.panel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelPollGraphMenuViewController;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelPollGraphMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIPanelPollGraphMenuAdapter extends BaseAdapter { 

	/**
	 * The two row kinds; getViewTypeCount reports VIEW_TYPE_COUNT so the list keeps separate
	 * recycle pools for headers and bars.
	 */
	private static final int VIEW_TYPE_INLINE_TITLE = 0;
	private static final int VIEW_TYPE_MENU_ITEM = 1;
	private static final int VIEW_TYPE_COUNT = 2;

	/**
	 * Replaced whole by the constructor and updateItemList; the list is used as given.
	 */
	private List<JSONObject> itemList = Collections.emptyList();
	private final Context context;
	private final SayUIPanelPollGraphMenuViewController viewController;
	private final SayUIPanelPollGraphMenuInterface pollgraphMenuModel;
	/**
	 * Holds the header most recently built by getInlineTitleView; each call replaces it.
	 */
	public LinearLayout inlineTitleView;

	public SayUIPanelPollGraphMenuAdapter(Context pContext, List<JSONObject> pItemList, SayUIPanelPollGraphMenuInterface pModel, SayUIPanelPollGraphMenuViewController pViewController) {
		super();
		context = pContext;
		itemList = pItemList;
		pollgraphMenuModel = pModel;
		viewController = pViewController;
		notifyDataSetChanged();
	}

	public void updateItemList(List<JSONObject> newList) {
		itemList = newList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row, the inline header included, is reported clickable.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView menuItemTitle = null;
		TextView menuItemDescription = null;
		TextView menuItemBar = null;
		View view = convertView;
		int view_type = getItemViewType(position);
		JSONObject item = getItem(position);

		// Only bar rows are recycled through their ViewHolder; an inline header is rebuilt from
		// scratch on every call, even when a convertView is offered.
		if (view != null && view_type != VIEW_TYPE_INLINE_TITLE) {
			ViewHolder holder = (ViewHolder) view.getTag();
			menuItemTitle = holder.menuItemTitle;
			viewController.setCustomFontForView(context, menuItemTitle);
			menuItemDescription = holder.menuItemDescription;
			viewController.setCustomFontForView(context, menuItemDescription);
			menuItemBar =  holder.menuItemBar;


		} else {
			switch (view_type) {

			case VIEW_TYPE_INLINE_TITLE:
				view = getInlineTitleView(item);
				view.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C5"));
				break;

				case VIEW_TYPE_MENU_ITEM:
					view = LayoutInflater.from(context).inflate(R.layout.say_ui_panel_pollgraph_menu_item, parent, false);
					menuItemBar = (TextView) view.findViewById(R.id.pollgraph_item_bar);
					menuItemBar.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C7"));
					// Bar width is the item's percentage of the screen width
					double screen_x = SayUIViewController.getScreenSize(context).x;
					// Example: itemValue "25" on a screen 1080 px wide gives (25 / 100) * 1080 =
					// 270 px; the cast truncates any fraction.
					int calc = (int)((Double.valueOf(item.optString("itemValue")) / 100) * screen_x);
					FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(calc, FrameLayout.LayoutParams.MATCH_PARENT);

					menuItemBar.setLayoutParams(lp);
					menuItemTitle = (TextView) view.findViewById(R.id.pollgraph_item_label);
					menuItemTitle.setTextColor(pollgraphMenuModel.getColorForIdentifier("C9"));
									menuItemTitle.setText(item.optString("itemLabel"));
									viewController.setCustomFontForView(context, menuItemTitle);
					menuItemDescription = (TextView) view.findViewById(R.id.pollgraph_item_value);
					menuItemDescription.setTextColor(pollgraphMenuModel.getColorForIdentifier("C9"));
					menuItemDescription.setText(item.optString("itemValue") + "%");
					viewController.setCustomFontForView(context, menuItemDescription);
									view.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C5"));
									view.setTag(new ViewHolder(menuItemTitle, menuItemDescription, menuItemBar));
					break;

			}
		}

		// Runs for both fresh and recycled bar rows, so a reused row is rebound to the current
		// item's width, text and colours rather than keeping those of the row it last showed.
		if (view_type == VIEW_TYPE_MENU_ITEM) {
			double screen_x = SayUIViewController.getScreenSize(context).x;
			int calc = (int)((Double.valueOf(item.optString("itemValue")) / 100) * screen_x);
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(calc, FrameLayout.LayoutParams.MATCH_PARENT);
			menuItemBar.setLayoutParams(lp);
			menuItemBar.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C7"));

			menuItemTitle.setText(item.optString("itemLabel"));
			menuItemTitle.setTextColor(pollgraphMenuModel.getColorForIdentifier("C9"));
			menuItemDescription.setText(item.optString("itemValue") + "%");
			menuItemDescription.setTextColor(pollgraphMenuModel.getColorForIdentifier("C9"));
			view.setBackgroundColor(pollgraphMenuModel.getColorForIdentifier("C5"));
		}
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// optString yields an empty string when "type" is absent, so missing or unknown types fall
		// through to a bar row.
		String item_type = getItem(position).optString("type");
		if (item_type.equals("menuitem")) {
			return VIEW_TYPE_MENU_ITEM;
		} else if (item_type.equals("inline")) {
			return VIEW_TYPE_INLINE_TITLE;
		}

		return VIEW_TYPE_MENU_ITEM;
	}

	private View getInlineTitleView(JSONObject inlineDialogItems) {
		// Twenty dp converted to pixels, used for the header's bottom padding and for the label's
		// padding on all sides.
		int DP_20 = viewController.getDpInPx(context, 20);
		LinearLayout inline_title = new LinearLayout(context);
		inline_title.setOrientation(LinearLayout.VERTICAL);
		inline_title.setPadding(0, 0, 0, DP_20);

		inlineTitleView = inline_title;

		// The header text comes from the model's question, not from the row's JSON, so every
		// inline row shows the same question.
		TextView question_label = viewController.getQuestionTextView(context, pollgraphMenuModel.getQuestionText(), pollgraphMenuModel.getColorForIdentifier("C2"));
		question_label.setPadding(DP_20, DP_20, DP_20, DP_20);
		inlineTitleView.addView(question_label);
		return inlineTitleView;
	}

	/**
	 * Caches a bar row's three TextViews on the view tag so a recycled row needs no findViewById
	 * lookups.
	 */
	private static class ViewHolder {

		public final TextView menuItemTitle;
		public final TextView menuItemDescription;
		public final TextView menuItemBar;

		public ViewHolder(TextView title, TextView description, TextView bar) {
			menuItemTitle = title;
			menuItemDescription = description;
			menuItemBar = bar;
		}
	}
}
