/*
 * Shows the language options as one-line rows built from JSON items, each labelled by its
 * itemLabel and colored by the model's checked state for its id. The adapter keeps no selection of
 * its own: a tap passes the row's id to the language model's onItemSelected and then redraws every
 * row, which reads getCheckedState again.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUILanguageViewController;
import com.drabevan.say.ui.interfaces.SayUILanguageInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUILanguageAdapter extends BaseAdapter {

	private final Context context;
	private List<JSONObject> itemList = Collections.emptyList();
	private final SayUILanguageInterface languageModel;
	private final SayUILanguageViewController viewController;

	public SayUILanguageAdapter(Context context, List<JSONObject> itemList, SayUILanguageInterface languageModel, SayUILanguageViewController sayUILanguageViewController) {
		super();
		this.context = context;
		this.languageModel=languageModel;
		this.viewController = sayUILanguageViewController;
		// Goes through updateItemList, so the first list and later replacements follow the same
		// path and both notify the list.
		updateItemList(itemList);
	}
	
	public void updateItemList(List<JSONObject> item_list){
		this.itemList = item_list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return itemList.size();
	}
	public JSONObject getItem(int position) {
		// There is no clamping here; a position outside the list makes List.get throw
		// IndexOutOfBoundsException.
		return itemList.get(position);
	}
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		String  item_id = null; //TODO: look for this element on setup. No function calls during view swap.
		TextView itemText= null;
		ItemClickListener click_listener = null;
		getItemViewType(position);
		JSONObject item =getItem(position);
		// Only new rows inflate the layout and build a holder; recycled rows reuse the holder in
		// their tag, since there is a single view type.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.say_ui_language_item, parent, false);
			itemText = (TextView) convertView.findViewById(R.id.language_item_label);
			itemText.setTextColor(languageModel.getColorForIdentifier("C3"));
			viewController.setCustomFontForView(context, itemText);
			click_listener = new ItemClickListener();
			if(item.optString("id") != null){
 					item_id = item.optString("id");
 					convertView.setOnClickListener(click_listener);
			}
			convertView.setTag( new ViewHolder(itemText, click_listener, item_id));
		}else{
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			click_listener =viewHolder.clickListener;
			itemText = viewHolder.itemText;
			item_id = viewHolder.itemId;
		}
		//TODO: Check if Relayout necessary for SHRINKING or EXPANDING! 
		if(item.optString("itemLabel") != null){
			itemText.setText(item.optString("itemLabel"));
		}
		
		if(item.optString("id") != null){
			item_id = item.optString("id");
			// The listener's id is rewritten on each bind, so a tap on a recycled row selects the
			// item it now shows, not the one it was inflated for.
			if(click_listener != null)click_listener.itemId = item_id;
			// Checked rows use a C7 background with C5 text; other rows use a C5 background with
			// C3 text, the text color also set at inflation.
			if(languageModel.getCheckedState(item_id)){
				convertView.setBackgroundColor( languageModel.getColorForIdentifier("C7"));
				itemText.setTextColor( languageModel.getColorForIdentifier("C5"));
			}else{
				//set the background color of this cell
				convertView.setBackgroundColor(languageModel.getColorForIdentifier("C5"));
				itemText.setTextColor( languageModel.getColorForIdentifier("C3"));
			}
		}else{
			convertView.setBackgroundColor(languageModel.getColorForIdentifier("C5"));
			itemText.setTextColor( languageModel.getColorForIdentifier("C3"));
		}

		return convertView;
	}

	private static class ViewHolder {
	    public final TextView itemText;
	    public ItemClickListener clickListener; 
	    public final String itemId;
		public ViewHolder(TextView item_text,ItemClickListener click_listener, String item_id) {
			super();
			this.itemText = item_text;
			this.clickListener = click_listener;
			this.itemId = item_id;
		}
	}
	
	private class ItemClickListener implements View.OnClickListener{
		public String itemId;
		@Override
		public void onClick(View v) {
			// The model decides what a selection means; the redraw that follows makes every row's
			// highlight match the model again.
			languageModel.onItemSelected(itemId);
			notifyDataSetChanged();
		}
	}
}
