/*
 * Builds the profile menu screen. A full-size RelativeLayout in the model's "C5" colour holds the
 * profile menu layout, and its ListView is driven by a SayUIPanelProfileMenuAdapter, with a top
 * title bar added last. When profile data changes, profileUpdated re-reads the item list from the
 * model and passes it to the same adapter on the UI thread. That keeps one adapter instance alive
 * for the life of the screen.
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
import com.drabevan.say.ui.panel.adapters.SayUIPanelProfileMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelProfileMenuInterface;

public class SayUIPanelProfileMenuViewController extends SayUIViewController{

    private ListView menuListView;
    private View menuListContainer;

    public SayUIPanelProfileMenuInterface profileModel;
    public SayUIPanelProfileMenuAdapter menuAdapter;

    public SayUIPanelProfileMenuViewController(Context context, SayUIPanelProfileMenuInterface profile_model){

        super(context);
        // This must be set before initViews, which reads colours and the initial item list from
        // it.
        this.profileModel = profile_model;

        this.initViews(context,null);

    }

    @Override
    public SayUIInterface getModel() {
        return this.profileModel;
    }

    private void initViews(Context context, AttributeSet attrs){

        this.rootView = new RelativeLayout(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);

        this.rootView.setBackgroundColor(this.profileModel.getColorForIdentifier("C5"));

        LayoutInflater inflater = LayoutInflater.from(context);
        // The profile layout is attached to rootView, and root is the same view as rootView.
        View root = inflater.inflate(R.layout.say_ui_panel_profile_menu, rootView);

        this.menuListContainer = root.findViewById(R.id.profile_menulist_container);
        this.menuListView = (ListView) root.findViewById(R.id.profile_menu_list);

        // This adapter is kept in a field so profileUpdated can later hand it a fresh list.
        menuAdapter = new SayUIPanelProfileMenuAdapter(context,this.profileModel.getMenuItemList(),this.profileModel,this);

        menuListView.setAdapter(menuAdapter);

        // The title bar is the last child, so it is drawn over the list.
        rootView.addView(getTopTitleBar(context,null,null));

    }

    /**
     * This may be called from any thread, because the adapter update is posted to the root
     * activity's UI thread, where Android requires view changes to happen.
     */
    public void profileUpdated(){

        this.profileModel.getRootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is read from the model when the runnable runs, not when profileUpdated
                // is called, so it picks up the newest data.
                menuAdapter.updateItemList(	profileModel.getMenuItemList());
            }
        });

    }
}
