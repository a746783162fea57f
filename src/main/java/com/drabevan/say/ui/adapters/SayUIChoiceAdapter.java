/*
 * Adapts a list of JSON items into the rows of a choice question: inline items become a title
 * block with question text, subtitle and an optional image and search bar, and input items become
 * choice rows or ranking rows. All choice rows share one height. For icon-only questions that
 * height comes from the icon height in the constructor; otherwise the first getView measures the
 * row with the longest label against the screen width. A tap goes through ChoiceItemClickListener
 * to the model's selectChoice, which then leads to either answer validation or an automatic
 * advance. Colors come from the model by identifier: C2, C5, C7 and C9.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIChoiceInputViewController;
import com.drabevan.say.ui.interfaces.SayUIChoiceInputInterface;
import com.drabevan.say.ui.items.SayUIAlphabeticalScrollView;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUIChoiceAdapter extends BaseAdapter {

	/**
	 * View type values must stay between 0 and VIEW_TYPE_COUNT - 1, because ListView sorts its
	 * recycled views by them.
	 */
	private static final int VIEW_TYPE_CHOICE_INPUT = 1;
	private static final int VIEW_TYPE_INLINE_TITLE = 0;
	private static final int VIEW_TYPE_COUNT = 3;
	private static final int VIEW_TYPE_RANKING_INPUT = 2;
	
	private final Context context;
	/**
	 * Holds the caller's list itself, so removeInlineTitleView changes that list.
	 */
	private List<JSONObject> itemList = Collections.emptyList();
	public LinearLayout  inlineTitleView ;
	public List<View> selectedChoices = Collections.emptyList();
	/**
	 * -1 means the shared row height is not known yet; every height assignment below is skipped
	 * while it stays -1.
	 */
	private int maxCellHeight = -1;
	private final SayUIChoiceInputInterface choiceInputModel;
	private final SayUIChoiceInputViewController viewController;

	public SayUIChoiceAdapter(Context context, List<JSONObject> item_list, SayUIChoiceInputInterface choice_input_model, SayUIChoiceInputViewController view_controller) {
		super();
		this.context = context;
		this.itemList = item_list;
		this.choiceInputModel = choice_input_model;
		this.viewController = view_controller;
		// Icon-only questions take their height from the configured icon height through getDpInPx,
		// which also skips the measuring pass in getView.
		if(choiceInputModel.displayChoiceIconsOnly()){
			this.maxCellHeight = viewController.getDpInPx(context,choiceInputModel.getIconDisplayHeight());
		}
		notifyDataSetChanged();
	}
	
	public void updateItemList(List<JSONObject> item_list){
		this.itemList = item_list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount(){
		return VIEW_TYPE_COUNT;
	}
	
	/**
	 * Input items become ranking rows on ranking questions and choice rows otherwise; inline items
	 * become titles, and any other or missing type falls back to a choice row.
	 */
	public int getItemViewType(int position) {
		JSONObject item=getItem(position);
		String type = item.optString("type");
		
		return (type.equals("input")) ? (choiceInputModel.isRankingQuestion()?VIEW_TYPE_RANKING_INPUT:VIEW_TYPE_CHOICE_INPUT) : ((type.equals("inline") ? VIEW_TYPE_INLINE_TITLE : VIEW_TYPE_CHOICE_INPUT)); 
	}
	
	public int getCount() {
		return itemList.size();
	}
	public JSONObject getItem(int position) {
		// Out-of-range positions are clamped instead of throwing: with three items, position 5
		// gives item 2 and -1 gives item 0, and an empty list gives a new empty JSONObject.
		return (itemList.size() == 0)? new JSONObject() :(position >= itemList.size()) ? itemList.get(itemList.size()-1) : (position<0) ? itemList.get(0) : itemList.get(position);
	}
	public long getItemId(int position) {
		return position;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The measuring pass runs on the first getView only, and updateItemList does not redo it.
		if(maxCellHeight == -1){
			//for constant height to display images.
			//double for loop 1st for calculating, and then for putting values. 
			String longest_label = "";
			int longest_label_index = -1;
			// Finds the input item with the most characters in its label; ties keep the earlier
			// one, and with no input items the index stays -1, which getItem turns into the first
			// item.
			for(int i = 0; i < itemList.size();i++){
				JSONObject item=itemList.get(i);
				if(item.optString("type").equals("input")){
					String label = item.optString("itemLabel");
					if(label.length() > longest_label.length()){
						longest_label = label;
						longest_label_index = i;
					}
				}
			}
			// Built with calculating_highest, so it uses the ranking layout with its number shown
			// and counted in the height; maxCellHeight is still -1 here, so no fixed height is
			// forced on this view.
			View biggest_view = getChoiceView(longest_label_index, null, parent,true);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displaymetrics);
			int width_to_remove = 0;
			if(choiceInputModel.hasAlphabeticalScroll()){
				width_to_remove += SayUIAlphabeticalScrollView.getAlphabeticalScrollMeasuredWidth(context);
			}
			//TODO: Handle scroll bar width removal as well
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(displaymetrics.widthPixels - width_to_remove, View.MeasureSpec.AT_MOST);
			// Width is capped at the screen width minus the alphabetical scroll strip and height
			// is left unspecified, so the result is the wrapped height of the longest label.
			biggest_view.measure(desiredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			maxCellHeight = biggest_view.getMeasuredHeight();
		}
			return getChoiceView(position, convertView, parent,false);
	}
	
	private View getChoiceView(int position, View convertView, ViewGroup parent, boolean calculating_highest){
		TextView itemText= null;
		ImageView itemImage = null; 
		String item_id = null;
		ChoiceItemClickListener click_listener = null;
		TextView item_ranking_number= null; 
		int view_type = getItemViewType(position);
		JSONObject item=getItem(position);

		// The measuring pass forces the ranking layout, whatever the item's real type.
		if(calculating_highest) view_type = VIEW_TYPE_RANKING_INPUT;
		// Inline titles are rebuilt on every call and never reused; since ListView hands back only
		// views of the same type, the else branch sees only input rows, whose tag holds a
		// ViewHolder.
		if(convertView == null || view_type == VIEW_TYPE_INLINE_TITLE){
			switch (view_type) {
				case VIEW_TYPE_INLINE_TITLE:
					// While the search bar is in use, the title collapses to an empty placeholder
					// view.
					if(viewController.isUsingSearchBar){
						return new View(context);
					}else{
						convertView =  this.getInlineTitleView(item);
						convertView.setBackgroundColor( choiceInputModel.getColorForIdentifier("C5"));
					}
					break;
				case VIEW_TYPE_RANKING_INPUT:
					//Inflate 2 different views for ranking:
					if(choiceInputModel.displayChoiceIconsOnly()){
						convertView = LayoutInflater.from(context).inflate(R.layout.say_ui_ranking_icon_only_choice_item, parent, false);
					}else{ //is Ranking but item icon will be loaded later:
						convertView = LayoutInflater.from(context).inflate(R.layout.say_ui_ranking_choice_item, parent, false);
					}
					if(maxCellHeight != -1){//Set height for Ranking icon-only and item icon ranking.
						ViewGroup.LayoutParams params = convertView.getLayoutParams();
						params.height = maxCellHeight;
					}
					itemText = (TextView) convertView.findViewById(R.id.choiceItemLabel);
					itemText.setTextColor(choiceInputModel.getColorForIdentifier("C9"));
					viewController.setCustomFontForView(context, itemText);
					itemImage = (ImageView) convertView.findViewById(R.id.choiceItemImage);
					itemImage.setVisibility(View.GONE);
					//set the value of the label
					if(item.optString("itemLabel") != null){
						itemText.setText(item.optString("itemLabel"));
					}
					item_ranking_number = (TextView) convertView.findViewById(R.id.ranking_number);
					item_ranking_number.setTextColor(choiceInputModel.getColorForIdentifier("C5"));
					item_ranking_number.setBackgroundColor(choiceInputModel.getColorForIdentifier("C7"));
					viewController.setCustomFontForView(context, item_ranking_number);
					click_listener = new ChoiceItemClickListener();
					if(item.optString("id") != null){
     					item_id = item.optString("id");
     					convertView.setOnClickListener(click_listener);
					}
					convertView.setTag( new RankingViewHolder(itemText, itemImage, item_ranking_number ,item_id, click_listener));
					//set the background color of this cell
					convertView.setBackgroundColor( choiceInputModel.getColorForIdentifier("C5"));
					break;
				case VIEW_TYPE_CHOICE_INPUT:
					convertView = LayoutInflater.from(context).inflate(R.layout.say_ui_choice_item, parent, false);
					// Set height from maxCellHeight for Choice Icon & Icon-label
					if(maxCellHeight != -1){
						ViewGroup.LayoutParams params = convertView.getLayoutParams();
						params.height = maxCellHeight;
					}
					itemText = (TextView) convertView.findViewById(R.id.choiceItemLabel);
					itemText.setTextColor(choiceInputModel.getColorForIdentifier("C9"));
					viewController.setCustomFontForView(context, itemText);
					itemImage = (ImageView) convertView.findViewById(R.id.choiceItemImage);
					itemImage.setVisibility(View.GONE);
					//set the value of the label
					if(item.optString("itemLabel") != null){
						itemText.setText(item.optString("itemLabel"));
					}
					click_listener = new ChoiceItemClickListener();
					if(item.optString("id") != null){
     					item_id = item.optString("id");
     					convertView.setOnClickListener(click_listener);
					}
					convertView.setTag( new ViewHolder(itemText, itemImage, item_id, click_listener));
					//set the background color of this cell
					convertView.setBackgroundColor( choiceInputModel.getColorForIdentifier("C5"));
					break;
				default:
					break;
			}
		}else{
			// A RankingViewHolder also carries the ranking number view, found through the
			// instanceof check below.
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			itemText = viewHolder.itemText;
			viewController.setCustomFontForView(context, itemText);
			itemImage = viewHolder.itemImage;
			item_id = viewHolder.itemId;
			click_listener =viewHolder.clickListener;
			if(viewHolder instanceof RankingViewHolder){
				RankingViewHolder viewHolderRanking = (RankingViewHolder)viewHolder;
				item_ranking_number = viewHolderRanking.rankingNumber;
				viewController.setCustomFontForView(context, item_ranking_number);
			}
		}

		//TODO: get Rid of Switch and access by parts.
		switch (view_type) {
			// Runs for new and recycled rows alike, so everything taken from the item (height,
			// label, image, id and state) is applied again here.
			case VIEW_TYPE_RANKING_INPUT:
			case VIEW_TYPE_CHOICE_INPUT:
				//HEIGHT SET FOR ICON ONLY & ICON+LABEL! ranking too!
				if(maxCellHeight != -1){
					ViewGroup.LayoutParams params = convertView.getLayoutParams();
					params.height = maxCellHeight;
				}

				if(item.optString("itemLabel") != null){
					itemText.setText(item.optString("itemLabel"));
				}
				Object item_image = item.opt("itemImage"); //is BitmapDrawable
				// Only a BitmapDrawable under itemImage is shown. Otherwise the icon slot stays as
				// an empty placeholder when the question has choice icons, or is removed and the
				// label gets a 20dp left inset.
				if(item_image != null && item_image instanceof BitmapDrawable){
					itemImage.setImageDrawable((Drawable)item_image);
					itemImage.setVisibility(View.VISIBLE);
				}else{
					if(choiceInputModel.hasChoiceIcons()){// not have item-icon but has other icons. Keep icon space
						itemImage.setVisibility(View.VISIBLE);
						itemImage.setImageDrawable(null);
					}else{ //has NO icons. Remove and reset padding.
						itemImage.setVisibility(View.GONE);
						//Margin start is text view alignement
						int DP_20 = viewController.getDpInPx(context, 20);
						itemText.setPadding(	DP_20,itemText.getPaddingTop(),itemText.getPaddingRight(),itemText.getPaddingBottom());//default margin is 20 (TEMP)
					}
					// Clearing the local reference makes the icon-only block below skip image
					// resizing for rows without a bitmap.
					itemImage = null;
				}

				if(item.optString("id") != null){
					item_id = item.optString("id");
					// The listener's id is rewritten on every bind, so a tap on a recycled row
					// goes to the item it now shows rather than the id kept in its holder.
					if(click_listener != null)click_listener.itemId = item_id;
					// Update display based on Checked State:
					if(item_ranking_number != null ){

							// Ranking rows show the model's order number and hide it when that
							// number is 0 or less; the measuring pass always shows it so its space
							// is counted.
							int ranking_index = choiceInputModel.getOrderNumber(item_id);
							if(ranking_index > 0 || calculating_highest){ // To remove empty space from ranking number, move to checked/unchecked ranks
								item_ranking_number.setText(Integer.toString(ranking_index));
								item_ranking_number.setVisibility(View.VISIBLE);
							}else{
								item_ranking_number.setVisibility(View.GONE);
							}
						
					}else{	//Normal Choice & item-icon ranking
						// Rows without a ranking number show their state by color: checked rows
						// use a C7 background with C5 text, unchecked rows a C5 background with C9
						// text.
						if(choiceInputModel.getCheckedState(item_id)){
							convertView.setBackgroundColor( choiceInputModel.getColorForIdentifier("C7"));
							itemText.setTextColor( choiceInputModel.getColorForIdentifier("C5"));
						}else{
							//set the background color of this cell
							convertView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
							itemText.setTextColor( choiceInputModel.getColorForIdentifier("C9"));
						}
					}
				}else{
					convertView.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
					itemText.setTextColor( choiceInputModel.getColorForIdentifier("C9"));
				}
				break;
		}
		//Style and format icons only views:
		if(choiceInputModel.displayChoiceIconsOnly()){
			//Reformat label and icon views:
			if(itemText != null) itemText.setVisibility(View.GONE);
			// In icon-only mode the label is hidden and the image and its parent are stretched to
			// fill the row.
			if(itemImage != null){
				//TODO: Extract resizing into new class and function on re4ctor for multimedia resize for icon-only questions
				View container = (View)itemImage.getParent(); // Layout of Image
				if(container != null){
					ViewGroup.LayoutParams params = container.getLayoutParams();
					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					// These margins of 10 are raw pixels, not converted like the 20dp paddings,
					// and ranking rows get none.
					if(view_type != VIEW_TYPE_RANKING_INPUT ) ((ViewGroup.MarginLayoutParams)params).setMargins(10, 10, 10, 10);
					container.setLayoutParams(params);
					container.setBackgroundColor(choiceInputModel.getColorForIdentifier("C5"));
				}
				ViewGroup.LayoutParams params = itemImage.getLayoutParams();
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				itemImage.setLayoutParams(params);
				itemImage.setPadding(0, 0, 0, 0);
			}	
			
		}
		return convertView;
	}

	/**
	 * itemId is fixed when the row is inflated; the current item's id lives in clickListener,
	 * which getChoiceView updates on each bind.
	 */
	private static class ViewHolder {
	    public final ImageView itemImage;
	    public final TextView itemText;
	    public ChoiceItemClickListener clickListener; 
	    public final String itemId;
		public ViewHolder(TextView item_text, ImageView item_image, String item_id, ChoiceItemClickListener click_listener) {
			super();
			this.itemImage = item_image;
			this.itemText = item_text;
			this.itemId = item_id;
			this.clickListener = click_listener;
		}
	}
	
	private static class RankingViewHolder extends ViewHolder {
	    public TextView rankingNumber;
		public RankingViewHolder(TextView item_text, ImageView item_image, TextView ranking_number,String item_id, ChoiceItemClickListener click_listener) {
			super( item_text, item_image, item_id,  click_listener);
			this.rankingNumber = ranking_number;
		}
	}
	
	private class ChoiceItemClickListener implements View.OnClickListener{
		public String itemId;
		@Override
		public void onClick(View v) {
			// Nothing happens unless selectChoice returns true; in that case every row is redrawn
			// with the new state before the answer is judged.
			if(choiceInputModel.selectChoice(itemId)){
				notifyDataSetChanged();

				//if multiple and no selections then let validate answer decide to advance or not
				if(!choiceInputModel.validateAnswer() || !choiceInputModel.isAutoAdvance() || choiceInputModel.getCheckedCount()==0)
					viewController.validateAnswer();
				//else auto advance to next
				else{
						// Reached only when the model's validateAnswer passes, auto-advance is on
						// and at least one choice is checked; for example, a single-choice
						// auto-advance question moves on right after a valid tap.
						choiceInputModel.invokeNextButton(viewController.getAnswer());
				}
			}
		}
	}

	/**
	 * Builds a new title block on each call and keeps the latest one in inlineTitleView.
	 */
	private View getInlineTitleView(JSONObject item) {
		int DP_20 = viewController.getDpInPx(context, 20);
		//TODO: REFACTOR INTO MORE RECYCLABLE UI:
		LinearLayout inline_title = new LinearLayout(context);
		inline_title.setOrientation(LinearLayout.VERTICAL);
		// A 20dp bottom gap separates the title from the choices; with an image or a search bar,
		// the subtitle gets that gap instead, and a search bar also removes the block's own bottom
		// padding.
		inline_title.setPadding(0, 0, 0, DP_20);
		this.inlineTitleView = inline_title;
		
		TextView textView = viewController.getQuestionTextView(context,
				choiceInputModel.getHtmlQuestionText(), choiceInputModel.getColorForIdentifier("C2"));
		textView.setPadding(DP_20, DP_20, DP_20, DP_20);

		inlineTitleView.addView(textView);
		viewController.setCustomFontForView(context, textView);
		
		//Subtitle:
		TextView subtitleView = viewController.getSubtitleTextView(context, choiceInputModel.getSubtitle().toString(), choiceInputModel.getColorForIdentifier("C9"));
		subtitleView.setPadding(DP_20, 0, DP_20, 0);
		inlineTitleView.addView(subtitleView);
		viewController.setCustomFontForView(context, subtitleView);
		
		if(item.optBoolean("hasQuestionImage", false)){
			View imageView = viewController.getImageView(context);
			subtitleView.setPadding(DP_20, 0, DP_20, DP_20);
			inlineTitleView.addView(imageView);
		}
		
		if(item.optBoolean("hasSearchBar", false)){
			inlineTitleView.addView(viewController.createSearchBarView(context));
			subtitleView.setPadding(DP_20, 0, DP_20, DP_20);
			inlineTitleView.setPadding(0, 0, 0, 0);
		}
		
		return inlineTitleView;
	}
	//Remove inline Title
	public void removeInlineTitleView(){
		//TODO: make this more structured and non hacky!
		itemList.remove(0);
		notifyDataSetChanged();
	}
}
