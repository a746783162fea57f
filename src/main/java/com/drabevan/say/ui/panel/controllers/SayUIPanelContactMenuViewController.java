/*
 * Builds the contact menu screen. A full-size RelativeLayout tinted with the model's "C5" colour
 * holds an inflated list layout, and its ListView is fed by a SayUIPanelContactMenuAdapter. A top
 * title bar is placed over the list. getModel hands the same model back to the SayUIViewController
 * base.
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
import com.drabevan.say.ui.panel.adapters.SayUIPanelContactMenuAdapter;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelContactMenuInterface;

public class SayUIPanelContactMenuViewController extends SayUIViewController{


    private ListView menuListView;
    private View menuListContainer;

    public SayUIPanelContactMenuInterface contactMenuModel;
    public SayUIPanelContactMenuAdapter menuAdapter;

//    menu_uses listview adapter

    public SayUIPanelContactMenuViewController(Context context, SayUIPanelContactMenuInterface contact_menu_interface){

        super(context);
        // This must be assigned before initViews runs, because building the views reads colours
        // and the item list from this model.
        this.contactMenuModel = contact_menu_interface;

        this.initViews(context,null);
    }

    private void initViews(Context context, AttributeSet attrs){

        this.rootView = new RelativeLayout(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);

        this.rootView.setBackgroundColor(this.contactMenuModel.getColorForIdentifier("C5"));

        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null parent, this inflate call attaches the layout to rootView and returns
        // rootView, so root is rootView itself; the FAQ menu layout and ids serve this screen too.
        View root = inflater.inflate(R.layout.say_ui_panel_faq_menu, rootView);

        this.menuListContainer = root.findViewById(R.id.panelFaqMenuListContainer);
        this.menuListView = (ListView) root.findViewById(R.id.panelFaqMenuList);

        // The adapter gets the item list, the model and this controller, so list rows can reach
        // back to both.
        menuAdapter = new SayUIPanelContactMenuAdapter(context,this.contactMenuModel.getMenuItemList(),this.contactMenuModel,this);

        menuListView.setAdapter(menuAdapter);

        // Added last so the title bar is drawn above the inflated list.
        rootView.addView(getTopTitleBar(context,null,null));
    }


    @Override
    public SayUIInterface getModel() {
        return this.contactMenuModel;
    }
}
