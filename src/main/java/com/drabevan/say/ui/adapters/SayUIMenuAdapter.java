/*
 * Feeds a list of JSON menu rows into a side-menu list, one row per object, showing the
 * upper-cased itemTitle and an icon. On the first getView call it inflates a throwaway row for the
 * longest title and measures it against the menu width read from the home layout xml. It then
 * shrinks the font until that title fits, caches the result in maxTextSize, and applies it to
 * every row bound afterwards. Row clicks are passed by position to the menu model.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIMenuInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SayUIMenuAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount works before the constructor's updateItemList call; the given list
	 * is then held by reference, not copied.
	 */
	private List<JSONObject> itemList = Collections.emptyList();
	private final Context context;
	private final SayUIMenuInterface menuModel;

	private SayUIViewController viewController;
	
	/**
	 * Pixel text size at which the longest title fits, with -1 meaning not yet computed; once set
	 * it stays cached across updateItemList calls.
	 */
	private float maxTextSize = -1;
	
	public SayUIMenuAdapter(Context context, List<JSONObject> itemList, SayUIMenuInterface menuModel, SayUIViewController view_controller) {
		this.context = context;
		updateItemList(itemList);
		this.menuModel = menuModel;
		this.viewController = view_controller;
	}

	/** Updates the list of rows inside the listing. */
	public void updateItemList(List<JSONObject> itemList) {
		this.itemList = itemList;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (maxTextSize == -1) {
			String longest_label = "";
			int longest_label_index = -1;
			// Takes the title with the most characters as the one most likely to overflow; on a
			// tie the first index is kept, because the comparison is strict.
			for (int i = 0; i < itemList.size(); i++) {
				String label = itemList.get(i).optString("itemTitle");
				if (label.length() > longest_label.length()) {
					longest_label = label;
					longest_label_index = i;
				}
			}
			
			// A fresh row (convertView null) is inflated only for measuring, so no row already
			// shown in the list is disturbed.
			View menu_item_view = this.getMenuView(longest_label_index, null, parent, true);
			
			// Fetching max size of layout width from xml.
			int layout_width_in_dp = this.getMenuLayoutWidth();
			// AT_MOST caps the row at the menu width converted to pixels but lets it be narrower;
			// the height is left unconstrained.
			int desiredWidth = MeasureSpec.makeMeasureSpec(viewController.getDpInPx(context, layout_width_in_dp), MeasureSpec.AT_MOST);
			menu_item_view.measure(desiredWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			
			TextView text_view = (TextView)menu_item_view.findViewById(R.id.menuItemTitle);
			viewController.setCustomFontForView(context, text_view);
			// The measured text-view width is the space the title actually got inside the capped
			// row, so correctWidth returns the size at which the title's glyph bounds fit that
			// space.
			maxTextSize = this.correctWidth(text_view, text_view.getMeasuredWidth());
		}
		
		return this.getMenuView(position, convertView, parent, false);
	}

	/** Returns the width of the side menu (in dp) as set in the layout xml file, or 260 if it cannot be read. */
	private int getMenuLayoutWidth(){
    	// Scans the layout for ListView start tags and reads their attributes by name. Both found
    	// values carry across tags, and the width is returned only once a layout_gravity attribute
    	// has also been seen, in either attribute order.
    	XmlResourceParser parser = context.getResources().getLayout(R.layout.say_ui_home_layout);
    	float layout_width = -1;
    	boolean layout_gravity_found = false;
    	try {
			while(parser.next() != XmlPullParser.END_DOCUMENT){
			    if(parser.getEventType() == XmlPullParser.START_TAG){
			        String name = parser.getName();
			        if("ListView".equals(name)){
			            AttributeSet attributes = Xml.asAttributeSet(parser);
			            for(int i=0; i<attributes.getAttributeCount(); i++){
			                if(attributes.getAttributeName(i).equals("layout_width")) {
			                	// Strips the unit so "240dp" or "240dip" parses as 240; a
			                	// non-numeric value such as match_parent throws, is logged, and
			                	// the scan goes on.
			                	String s =  attributes.getAttributeValue(i).replace("dip", "").replace("dp", "");
			                	try {
			                		layout_width = Float.parseFloat(s);
			                		if (layout_width > 0 && layout_gravity_found) {
			                			return (int) layout_width;
			                		}
			                	} catch (NumberFormatException nfe) {
			                		nfe.printStackTrace();
			                	}
			                }
			                if (attributes.getAttributeName(i).equals("layout_gravity")) {
			                	layout_gravity_found = true;
			                	if (layout_width > 0 && layout_gravity_found) {
		                			return (int) layout_width;
		                		}
			                }
			            }
			        }
			    }
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	// Reached when no positive numeric width was paired with a gravity, or when parsing
    	// failed.
    	return 260;
    }
    
    /** This method will return the maximum text size to fit in the given space (desiredWidth). */
    public float correctWidth(TextView textView, int desiredWidth) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(textView.getTypeface());
        float textSize =  textView.getTextSize();
        paint.setTextSize(textSize);
        String text = textView.getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Steps down 1 px at a time, e.g. size 40 with bounds of 330 px against 300 px tries 39,
        // 38 and so on until the bounds fit. A title that already fits keeps its current size.
        while (bounds.width() > desiredWidth)
        {
        	textSize = textSize - 1;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        return textSize;
    }
	
	/** This method will compose the view to return to the list. */
	private View getMenuView(final int position, View convertView, ViewGroup parent, boolean calculating_text) {
		// If there is no view to reuse, inflate a new one.
		TextView menuItemTitle;
		ImageView menuIconImageView;
		// A new row has its children cached in a ViewHolder tag and a recycled row reuses them;
		// the custom font is applied in both branches.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.say_ui_menu_item, parent, false);
			
			menuItemTitle = (TextView) convertView.findViewById(R.id.menuItemTitle);
			viewController.setCustomFontForView(context, menuItemTitle);
			
			menuIconImageView = (ImageView) convertView.findViewById(R.id.menuIconImageView);

			ViewHolder viewHolder = new ViewHolder(menuItemTitle, menuIconImageView);
			convertView.setTag(viewHolder);
        // If a view was previously created, reuse it.
		} else {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			
			menuItemTitle = viewHolder.menuItemTitle;
			viewController.setCustomFontForView(context, menuItemTitle);
			
			menuIconImageView = viewHolder.menuIconImageView;
		}

		JSONObject item = getItem(position);

		// optString returns an empty string for a missing key, so a row without a title shows
		// empty text.
		if (item.optString("itemTitle") != null) {
			menuItemTitle.setText(item.optString("itemTitle").toUpperCase(Locale.getDefault()));
		}
		// Skipped during the measuring pass, while maxTextSize is still -1. A larger size is set
		// to one pixel below the cap in px units, and a recycled view keeps that size.
		if (maxTextSize != -1) {
			if (menuItemTitle.getTextSize() > maxTextSize) {
				menuItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize-1);
			}
		}

		// An itemIcon Bitmap wins. Otherwise the first itemId substring match in this order picks
		// the icon, so "settings_logout" gets the cog, and unknown ids get the survey icon.
		Object bm = item.opt("itemIcon");
		if (bm != null && bm instanceof Bitmap) {
			menuIconImageView.setImageBitmap((Bitmap)bm);
		} else {
			String item_id = item.optString("itemId");
			if (item_id.contains("survey_list")) {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.survey));
			} else if (item_id.contains("myprofile")) {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.profile));
			} else if (item_id.contains("minipoll")) {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.minipolls));
			} else if (item_id.contains("myreward_form")) {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.reward));
			} else if (item_id.contains("settings")) {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.cog));
			} else if (item_id.contains("help")) {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circled_info));
			} else if (item_id.contains("about")) {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.circled_info));
			} else if (item_id.contains("logout")) {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logout));
			} else {
				menuIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.survey));
			}
		}

		// Set a click listener to invoke the corresponding menu action.
		convertView.setOnClickListener(new View.OnClickListener() {
			// The listener is set again on every bind because it captures position; otherwise a
			// recycled view would report its previous row's index.
			@Override
			public void onClick(View v) {
				// Invoke the menu action.
				menuModel.invokeMenuItem(position);
			}
		});
		return convertView;
	}

	// A view holder is a holder for the UI elements of a row, allowing the
	// adapter to recycle them when using convertView and thus reduce calls to
	// findViewById (which is slow).
	private static class ViewHolder {
		public final ImageView menuIconImageView;
		public final TextView menuItemTitle;

		public ViewHolder(TextView menuItemTitle, ImageView menuIconImageView) {
			this.menuIconImageView = menuIconImageView;
			this.menuItemTitle = menuItemTitle;
		}
	}
	
}
