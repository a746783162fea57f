/*
 * Builds the help menu screen. A RelativeLayout filling its parent is coloured with "C5" from the
 * model and gets the help menu layout inflated into it. The layout's ListView is wired to a
 * SayUIPanelHelpMenuAdapter built from the model's items, and a top title bar comes last. The
 * constructor stores the model before building, since building reads from it.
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
import com.drabevan.say.ui.panel.adapters.SayUIPanelHelpMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelHelpMenuInterface;

public class SayUIPanelHelpMenuViewController extends SayUIViewController {


    private ListView menuListView;
    private View menuListContainer;

    public SayUIPanelHelpMenuInterface helpMenuModel;
    public SayUIPanelHelpMenuAdapter menuAdapter;

//    menu_uses listview adapter

    public SayUIPanelHelpMenuViewController(Context context, SayUIPanelHelpMenuInterface help_menu_interface){

        super(context);
        // This is set first: initViews dereferences this model for colours and items, so any
        // reordering would hit a null.
        this.helpMenuModel = help_menu_interface;

        this.initViews(context,null);
    }

    private void initViews(Context context, AttributeSet attrs){

        this.rootView = new RelativeLayout(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);

        this.rootView.setBackgroundColor(this.helpMenuModel.getColorForIdentifier("C5"));

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with rootView as parent attaches the help layout and returns rootView, so root
        // is rootView.
        View root = inflater.inflate(R.layout.say_ui_panel_help_menu, rootView);

        this.menuListContainer = root.findViewById(R.id.panelHelpMenuListContainer);
        this.menuListView = (ListView) root.findViewById(R.id.panelHelpMenuList);

        // The adapter gets the item list, the model and this controller, so a tapped row can reach
        // both.
        menuAdapter = new SayUIPanelHelpMenuAdapter(context,this.helpMenuModel.getMenuItemList(),this.helpMenuModel,this);

        menuListView.setAdapter(menuAdapter);

        // Placed last so the title bar draws above the list.
        rootView.addView(getTopTitleBar(context,null,null));
}



    @Override
    public SayUIInterface getModel() {
        return this.helpMenuModel;
    }
}
