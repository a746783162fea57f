/*
 * Builds the poll graph menu screen. A full-size RelativeLayout in the model's "C5" colour holds a
 * ListView bound to a SayUIPanelPollGraphMenuAdapter, plus a bottom toolbar instead of a title
 * bar. The toolbar's next button is labelled from the model. getChoiceListView exposes the list so
 * other code can read or change the choices, and getModel returns the stored model.
 */
package com.drabevan.say.ui.panel.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.drabevan.say.ui.panel.adapters.SayUIPanelPollGraphMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelPollGraphMenuInterface;

public class SayUIPanelPollGraphMenuViewController extends SayUIViewController {


    private ListView choiceListView;

    private SayUIPanelPollGraphMenuAdapter pollgraphAdapter;


    public SayUIPanelPollGraphMenuInterface pollgraphModel;

    public SayUIPanelPollGraphMenuViewController(Context context, SayUIPanelPollGraphMenuInterface pollgraph_model) {

        super(context);

        // This is assigned before initViews, which reads colours, items and toolbar text from this
        // model.
        this.pollgraphModel = pollgraph_model;

        this.initViews(context, null);

    }

    public SayUIPanelPollGraphMenuViewController(Context context) {

        super(context);

        this.initViews(context, null);

    }

    @Override
    public SayUIInterface getModel() {
        return this.pollgraphModel;
    }

    private void initViews(Context context, AttributeSet attrs) {

        // The bottom toolbar is fetched before the root layout is created, and it is held here
        // until it is added at the end.
        View tb = getBottomToolbar(context);
        this.rootView = new RelativeLayout(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);

        this.rootView.setBackgroundColor(this.pollgraphModel.getColorForIdentifier("C5"));

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached to rootView, and the returned view is rootView itself.
        View root = inflater.inflate(R.layout.say_ui_panel_pollgraph_menu, rootView);

        this.choiceListView = (ListView) root.findViewById(R.id.pollgraph_menu_list);

        // The adapter gets the model's items, the model and this controller.
        this.pollgraphAdapter = new SayUIPanelPollGraphMenuAdapter(context, this.pollgraphModel.getMenuItemList(true), this.pollgraphModel, this);

        this.choiceListView.setAdapter(pollgraphAdapter);

        // The next button is labelled with the model's "NEXT" toolbar text and put in the
        // StateNext state.
        this.toolbar.updateNextButton(pollgraphModel.getToolbarText("NEXT"), SayUIToolbar.ToolbarState.StateNext);
        // Added after the list, so the toolbar is drawn above it.
        this.rootView.addView(tb);

    }

    /**
     * This returns the ListView found in the inflated layout, so it is only set once initViews has
     * run.
     */
    public ListView getChoiceListView(){

        return this.choiceListView;

    }


}
