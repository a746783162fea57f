/*
 * Builds the FAQ menu screen. A full-size RelativeLayout in the model's "C5" colour holds an
 * inflated menu layout, and its ListView is bound to a SayUIPanelFaqMenuAdapter. A top title bar
 * is added last. The model field is set before initViews because that method pulls colours and
 * menu items from it, and getModel returns the same object to the base controller.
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
import com.drabevan.say.ui.panel.adapters.SayUIPanelFaqMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelFaqMenuInterface;

public class SayUIPanelFaqMenuViewController extends SayUIViewController {


    private ListView menuListView;
    private View menuListContainer;

    public SayUIPanelFaqMenuInterface faqMenuModel;
    public SayUIPanelFaqMenuAdapter menuAdapter;

//    menu_uses listview adapter

    public SayUIPanelFaqMenuViewController(Context context, SayUIPanelFaqMenuInterface help_menu_interface){

        super(context);
        this.faqMenuModel = help_menu_interface;

        this.initViews(context,null);
    }

    private void initViews(Context context, AttributeSet attrs){

        this.rootView = new RelativeLayout(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);

        this.rootView.setBackgroundColor(this.faqMenuModel.getColorForIdentifier("C5"));

        LayoutInflater inflater = LayoutInflater.from(context);
        // Because rootView is the parent, this returns rootView with the layout already attached,
        // so root and rootView point at one view.
        View root = inflater.inflate(R.layout.say_ui_panel_faq_menu, rootView);

        this.menuListContainer = root.findViewById(R.id.panelFaqMenuListContainer);
        this.menuListView = (ListView) root.findViewById(R.id.panelFaqMenuList);

        // The adapter is given the model's item list, the model and this controller together, so
        // rows can call back into either.
        menuAdapter = new SayUIPanelFaqMenuAdapter(context,this.faqMenuModel.getMenuItemList(),this.faqMenuModel,this);

        menuListView.setAdapter(menuAdapter);

        // The title bar is the last child, so it is drawn over the list.
        rootView.addView(getTopTitleBar(context,null,null));
    }



    @Override
    public SayUIInterface getModel() {
        return this.faqMenuModel;
    }
}
