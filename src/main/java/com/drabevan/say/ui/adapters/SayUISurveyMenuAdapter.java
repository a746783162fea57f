/*
 * Renders a survey menu as a list view: each entry is a JSON object, and entries whose "type" is
 * "inline" become a question-title header while all others become clickable menu rows. Colours and
 * HTML question text come from the menu model interface; fonts, dp conversion and the title text
 * view come from the view controller. getView builds or recycles a row, then binds the item's
 * title, image and accessory arrow. A click calls back into the model and reloads the item list
 * from it, which redraws the list.
 */
package com.drabevan.say.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUISurveyMenuViewController;
import com.drabevan.say.ui.interfaces.SayUISurveyMenuInterface;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SayUISurveyMenuAdapter extends BaseAdapter {

    /**
     * These values are the row types getItemViewType returns, and ListView requires them to fall
     * between 0 and VIEW_TYPE_COUNT minus 1, so a new row type means raising the count too.
     */
    private static final int VIEW_TYPE_INLINE_TITLE = 0;
    private static final int VIEW_TYPE_MENU_ITEM = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    private final Context context;
    private final SayUISurveyMenuInterface menuModel;
    /**
     * Starts as an empty list so getCount returns 0 before any data arrives; the constructor then
     * replaces it through updateItemList.
     */
    private      List<JSONObject> itemList = Collections.emptyList();
    private final SayUISurveyMenuViewController viewController;
    /**
     * Holds the most recently built inline title layout and is replaced each time an inline row is
     * rendered.
     */
    public LinearLayout inlineTitleView;

    public SayUISurveyMenuAdapter(final Context context,
                                  final List<JSONObject> itemList,
                                  final SayUISurveyMenuInterface menuModel,
                                  final SayUISurveyMenuViewController sayUISurveyMenuViewController) {
        this.context = context;
        this.menuModel = menuModel;
        this.viewController = sayUISurveyMenuViewController;
        updateItemList(itemList);
    }

    /**
     * Only the reference is swapped; notifyDataSetChanged makes the ListView ask for count and
     * views again. Clicks on menu rows route through here with the model's fresh list.
     */
    public void updateItemList(final List<JSONObject> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();//To force update of listview adapter
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return itemList.get(position);
    }

    /**
     * The position doubles as the id, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row reports itself enabled, inline titles included, but only menu rows get a click
     * listener in getView.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        TextView menuItemTitle = null;
        ImageView menuIconImageView = null;
        ImageView menuIconAccessoryView = null;
        View view = null;
        final int view_type = getItemViewType(position);
        final JSONObject item = getItem(position);
        // ListView passes back only a view of the same type, so a recycled menu row always carries
        // the ViewHolder set at inflation. Inline titles are never reused and are rebuilt on every
        // call.
        if (convertView != null && view_type != VIEW_TYPE_INLINE_TITLE) {
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            menuItemTitle = viewHolder.menuItemTitle;
            viewController.setCustomFontForView(context, menuItemTitle);
            menuIconImageView = viewHolder.menuIconImageView;
            menuIconAccessoryView = viewHolder.menuIconAccessoryView;
            view = convertView;
        } else {
            switch (view_type) {
                case VIEW_TYPE_MENU_ITEM:
                    view = LayoutInflater.from(context).inflate(R.layout.say_ui_survey_menu_item, parent, false);
                    view.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
                    menuItemTitle = (TextView) view.findViewById(R.id.surveyMenuItemTitle);
                    menuItemTitle.setTextColor(menuModel.getColorForIdentifier("C9"));
                    viewController.setCustomFontForView(context, menuItemTitle);
                    menuIconImageView = (ImageView) view.findViewById(R.id.surveyMenuIconImageView);
                    menuIconImageView.setVisibility(View.GONE);
                    menuIconAccessoryView = (ImageView) view.findViewById(R.id.surveyMenuAccessoryView);
                    // The accessory tint is set once at inflation with MULTIPLY, so recycled rows
                    // keep it without reapplying.
                    menuIconAccessoryView.getDrawable().setColorFilter(menuModel.getColorForIdentifier("C6"), PorterDuff.Mode.MULTIPLY);
                    menuIconAccessoryView.setVisibility(View.GONE);

                    // Caching the child views in the tag lets recycled rows skip the findViewById
                    // lookups.
                    view.setTag(new ViewHolder(menuItemTitle, menuIconImageView, menuIconAccessoryView));
                    break;

                case VIEW_TYPE_INLINE_TITLE:
                    view = getInlineTitleView(item);
                    view.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
                    break;
                default:
                    // nothing here
            }
        }
        // Binding runs for both new and recycled menu rows, so every field that varies per item
        // must be reset here to avoid stale content from a reused row.
        switch (view_type) {
            case VIEW_TYPE_MENU_ITEM:
                menuItemTitle.setText(item.optString("itemTitle"));

                // An "itemIcon" bitmap is loaded into the image view, but visibility depends only
                // on "itemImage" below. An item with only an icon therefore stays hidden, and an
                // "itemImage" drawable overrides the icon.
                final Object bm = item.opt("itemIcon");
                if (bm != null && bm instanceof Bitmap) {
                    menuIconImageView.setImageBitmap((Bitmap) bm);
                }

                final Object item_image = item.opt("itemImage");
                if (item_image != null && item_image instanceof BitmapDrawable) {
                    menuIconImageView.setImageDrawable((Drawable) item_image);
                    menuIconImageView.setVisibility(View.VISIBLE);
                } else {
                    menuIconImageView.setVisibility(View.GONE);
                }

                // optString gives "" for a missing key, so the arrow shows only when "itemTarget"
                // holds a non-empty string.
                if (!item.optString("itemTarget").equals("")) {
                    menuIconAccessoryView.setVisibility(View.VISIBLE);
                } else {
                    menuIconAccessoryView.setVisibility(View.GONE);
                }

                view.setBackgroundColor(menuModel.getColorForIdentifier("C5"));
                // The listener is replaced on every bind because it captures this row's position;
                // a recycled view would otherwise invoke the wrong item.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        menuModel.invokeMenuItem(position);
                        updateItemList(menuModel.getMenuItemList());
                    }
                });

                break;

            default:
                // nothing here:
        }
        return view;
    }

    @Override
    public int getItemViewType(final int position) {
        // Any "type" other than "inline", including a missing key (optString returns ""), maps to
        // a menu row. For example, {"type":"inline"} gives 0 and {"itemTitle":"Help"} gives 1.
        return getItem(position).optString("type").equals("inline") ? VIEW_TYPE_INLINE_TITLE : VIEW_TYPE_MENU_ITEM;
    }

    private View getInlineTitleView(final JSONObject item) {
        // The 20 dp padding is converted to pixels by the view controller; the title text is the
        // model's HTML question text, not a field of the item.
        final int DP_20 = viewController.getDpInPx(context, 20);
        final LinearLayout inline_title = new LinearLayout(context);
        inline_title.setOrientation(LinearLayout.VERTICAL);
        inline_title.setPadding(0, 0, 0, 0);
        final TextView textView = viewController.getQuestionTextView(context, menuModel.getHtmlQuestionText(), menuModel.getColorForIdentifier("C2"));
        textView.setPadding(DP_20, DP_20, DP_20, DP_20);
        viewController.setCustomFontForView(context, textView);
        inline_title.addView(textView);
        inlineTitleView =  inline_title;
        return inlineTitleView;
    }

    /**
     * Holds the three child views found when a menu row is inflated, so getView can rebind a
     * recycled row directly.
     */
    private static class ViewHolder {
        public final ImageView menuIconAccessoryView;
        public final TextView menuItemTitle;
        public final ImageView menuIconImageView;

        public ViewHolder(final TextView menuItemTitle, final ImageView menuIconImageView, final ImageView menuIconAccessoryView) {
            this.menuIconImageView = menuIconImageView;
            this.menuItemTitle = menuItemTitle;
            this.menuIconAccessoryView = menuIconAccessoryView;
        }
    }

}
