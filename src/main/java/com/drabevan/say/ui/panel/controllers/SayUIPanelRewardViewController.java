/*
 * Shows the rewards panel in two states. Until the model has rewards data, a loading text and a
 * title bar are shown; otherwise updateRewardsData builds the full panel. That method clears
 * rootView and rebuilds it in order: total points, summary, perks button, recent rewarded items,
 * prize draw text, partners text, logo and title bar. Each text block is hidden unless the model's
 * form contains its identifier, and the perks button follows shouldShowPerksButton. rewardsUpdated
 * reruns the rebuild on the UI thread, so the panel can be refreshed whenever new data arrives.
 */
package com.drabevan.say.ui.panel.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelRewardInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class SayUIPanelRewardViewController extends SayUIViewController{

    public SayUIPanelRewardInterface rewardModel;

    /**
     * Kept because updateRewardsData and getNewSeparator run outside the constructor and need a
     * context to inflate and create views.
     */
    public Context context;

    public SayUIPanelRewardViewController(Context context, SayUIPanelRewardInterface rewardModel){

        super(context);

        this.rewardModel = rewardModel;

        // This is assigned before initViews, because initViews may call updateRewardsData, which
        // reads this field rather than the parameter.
        this.context=context;

        this.initViews(context,null);

    }



    private void initViews(Context context, AttributeSet attrs){

        this.rootView = new RelativeLayout(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);

        this.rootView.setBackgroundColor(this.rewardModel.getColorForIdentifier("C5"));

        // Without data, only the loading layout and title bar are shown; a later rewardsUpdated
        // call replaces them.
        if (!this.rewardModel.hasRewardsData()){

            LayoutInflater inflater = LayoutInflater.from(context);
            View root = inflater.inflate(R.layout.say_ui_panel_loading_layout, rootView);

            TextView loading_tv = (TextView) rootView.findViewById(R.id.say_ui_panel_loading_text);
            loading_tv.setTextColor(this.rewardModel.getColorForIdentifier("C3"));
            this.setCustomFontForView(context,loading_tv);

            String loading_str = this.rewardModel.getLoadingText();

            loading_tv.setText(loading_str);

            rootView.addView(getTopTitleBar(context,null,null));


        }else{
            this.updateRewardsData();
        }
    }


    /**
     * The method starts by removing every child, including the loading views and any earlier title
     * bar. That way repeated calls replace the panel instead of stacking copies, and the title bar
     * is added again at the end.
     */
    public void updateRewardsData(){

        rootView.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.say_ui_panel_reward_layout, rootView);

        // TOTAL POINTS

        TextView total_text = (TextView) rootView.findViewById(R.id.reward_total_points_text);
        // The heading and value are drawn in "C5" on a "C1" background.
        total_text.setTextColor(this.rewardModel.getColorForIdentifier("C5"));
        this.setCustomFontForView(context,total_text);

        String total_str = this.rewardModel.getTextForIdentifier("myreward_form.total_points");

        total_text.setText(total_str);
        total_text.setBackgroundColor(this.rewardModel.getColorForIdentifier("C1"));

        TextView total_points = (TextView) rootView.findViewById(R.id.reward_total_points);
        total_points.setTextColor(this.rewardModel.getColorForIdentifier("C5"));
        this.setCustomFontForView(context,total_points);

        String total_points_str = this.rewardModel.getTotalPoints();

        total_points.setText(total_points_str);
        total_points.setBackgroundColor(this.rewardModel.getColorForIdentifier("C1"));

        // Total points show only when the form lists "myreward_form.total_points"; otherwise both
        // views are GONE and take no space.
        if (this.rewardModel.formContainsItem("myreward_form.total_points")){
            total_text.setVisibility(View.VISIBLE);
            total_points.setVisibility(View.VISIBLE);
        }else{
            total_text.setVisibility(View.GONE);
            total_points.setVisibility(View.GONE);
        }


        // REWARDS SUMMARY

        TextView summary_text = (TextView) rootView.findViewById(R.id.reward_summary);
        summary_text.setTextColor(this.rewardModel.getColorForIdentifier("C3"));
        this.setCustomFontForView(context,summary_text);

        String summary_str = this.rewardModel.getTextForIdentifier("myreward_form.summary");

        summary_text.setText(summary_str);

        if (this.rewardModel.formContainsItem("myreward_form.summary")){
            summary_text.setVisibility(View.VISIBLE);
        }else{
            summary_text.setVisibility(View.GONE);
        }

        //PERKS BUTTON

        Button btn_perks = (Button) rootView.findViewById(R.id.reward_redeem_btn);
        btn_perks.setText(this.rewardModel.getTextForIdentifier("myreward_form.perks"));
        btn_perks.setTextColor(this.rewardModel.getColorForIdentifier("C5"));
        // onButtonClickListener is already set here, because instance field initializers run right
        // after super(context) and before initViews.
        btn_perks.setOnClickListener(onButtonClickListener);
        this.setCustomFontForView(context,btn_perks);
        this.setGradientColorsWithShadow(btn_perks,this.rewardModel.getColorForIdentifier("C1"),this.rewardModel.getColorForIdentifier("C1"));
        // The padding values are in pixels.
        btn_perks.setPadding(20,0,20,0);
        // The button's visibility comes from shouldShowPerksButton, not from formContainsItem like
        // the other blocks.
        if (this.rewardModel.shouldShowPerksButton()) {
            btn_perks.setVisibility(View.VISIBLE);
        }else{
            btn_perks.setVisibility(View.GONE);
        }

        // LAST 5 REWARDS


        TextView last_five_title = (TextView) rootView.findViewById(R.id.reward_last_five);
        last_five_title.setTextColor(this.rewardModel.getColorForIdentifier("C3"));
        this.setCustomFontForView(context,last_five_title);

        String last_five_title_str = this.rewardModel.getTextForIdentifier("myreward_form.rewarded_surveys");

        last_five_title.setText(last_five_title_str);

        LinearLayout last_rewards_ll = (LinearLayout)rootView.findViewById(R.id.reward_last_five_container);

        // Reward items may be null
        JSONArray rewards = this.rewardModel.getRewardItems();
        if (rewards != null) {
            try {

                // One separator goes before the first item and one after each item, so 3 rewards
                // give 4 separators; an empty array still gives 1.
                last_rewards_ll.addView(getNewSeparator());
                for (int i = 0; i < rewards.length(); i++) {
                    // If an element is not a JSONObject, the cast throws, the catch below ends the
                    // loop, and rows already added stay.
                    JSONObject reward = (JSONObject) rewards.get(i);

                    View reward_item = View.inflate(context, R.layout.say_ui_panel_reward_item, null);

                    TextView tv_point = (TextView) reward_item.findViewById(R.id.reward_item_points);
                    // optString gives "" for a missing key, so a missing or empty "points" falls
                    // back to "sweeps"; for example, {"sweeps":"2"} shows 2.
                    if (!reward.optString("points").equals("")) {
                        tv_point.setText(reward.optString("points"));
                    } else {
                        tv_point.setText(reward.optString("sweeps"));
                    }
                    tv_point.setTextColor(this.rewardModel.getColorForIdentifier("C3"));
                    this.setCustomFontForView(context, tv_point);

                    TextView tv_name = (TextView) reward_item.findViewById(R.id.reward_item_label);
                    // The label falls back from "study_display" to "study_number" in the same way
                    // when the first is missing or empty.
                    if (!reward.optString("study_display").equals("")) {
                        tv_name.setText(reward.optString("study_display"));
                    } else {
                        tv_name.setText(reward.optString("study_number"));
                    }
                    tv_name.setTextColor(this.rewardModel.getColorForIdentifier("C3"));
                    this.setCustomFontForView(context, tv_name);

                    TextView tv_date = (TextView) reward_item.findViewById(R.id.reward_item_date);
                    tv_date.setText(reward.optString("date_completed"));
                    tv_date.setTextColor(this.rewardModel.getColorForIdentifier("C3"));
                    this.setCustomFontForView(context, tv_date);

                    last_rewards_ll.addView(reward_item);
                    last_rewards_ll.addView(getNewSeparator());
                }
            } catch (Exception ex) {
                // A failure here only stops the list; the rest of the panel is still built.
                ex.printStackTrace();
            }
        }

        // PRIZE DRAWING

        TextView reward_drawprize = (TextView) rootView.findViewById(R.id.reward_drawprize);
        reward_drawprize.setTextColor(this.rewardModel.getColorForIdentifier("C3"));
        this.setCustomFontForView(context,reward_drawprize);

        // Unlike the other texts, the prize draw text comes from its own model method, though it
        // is still gated by "myreward_form.drawprize".
        String reward_drawprize_str = this.rewardModel.getPrizeDrawText();

        reward_drawprize.setText(reward_drawprize_str);

        if (this.rewardModel.formContainsItem("myreward_form.drawprize")){
            reward_drawprize.setVisibility(View.VISIBLE);
        }else{
            reward_drawprize.setVisibility(View.GONE);
        }


        //PARTNERS

        TextView reward_partners = (TextView) rootView.findViewById(R.id.reward_partners);
        reward_partners.setTextColor(this.rewardModel.getColorForIdentifier("C3"));
        this.setCustomFontForView(context,reward_partners);

        String reward_partners_str = this.rewardModel.getTextForIdentifier("myreward_form.partners");

        reward_partners.setText(reward_partners_str);

        if (this.rewardModel.formContainsItem("myreward_form.partners")){
            reward_partners.setVisibility(View.VISIBLE);
        }else{
            reward_partners.setVisibility(View.GONE);
        }

        // IMAGE

        ImageView img_logo = (ImageView) rootView.findViewById(R.id.reward_logo);
        // The bitmap is set before the visibility check, so a hidden logo still has its image
        // loaded.
        img_logo.setImageBitmap( this.rewardModel.getLogo(context));

        if (this.rewardModel.formContainsItem("myreward_form.logo")){
            img_logo.setVisibility(View.VISIBLE);
        }else{
            img_logo.setVisibility(View.GONE);
        }

        // It is added last so the title bar is drawn above the rebuilt content.
        rootView.addView(getTopTitleBar(context,null,null));

    }


    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override

        public void onClick(View v) {
            // The click is matched by view id, so this listener only acts for the perks button.
            if (v.getId() == R.id.reward_redeem_btn) {
                rewardModel.perksButtonPressed();
            }

        }
    };



    /**
     * Each call returns a new view, because one view can have only one parent, and the list needs
     * several separators.
     */
    public TextView getNewSeparator(){

        TextView separator = new TextView(context);

        RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        separator.setLayoutParams(params);

        // setHeight takes pixels, so the line is one pixel tall in the "C1" colour.
        separator.setHeight(1);

        separator.setBackgroundColor(this.rewardModel.getColorForIdentifier("C1"));

        return separator;

    }

    @Override
    public SayUIInterface getModel() {
        return this.rewardModel;
    }

    /**
     * This can be called from a background thread; the rebuild is posted to the root activity's UI
     * thread, where view changes must run.
     */
    public void rewardsUpdated(){
        this.rewardModel.getRootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRewardsData();
            }
        });

    }


}
