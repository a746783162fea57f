package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIFormInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;

import java.util.Vector;

/**
 * Shows a form screen whose content rows come from a SayUIFormInterface model.
 */
public class SayUIFormViewController extends SayUIViewController {

    public SayUIFormInterface privacyModel;

    //-----------------------------------------------
    //  INIT PART
    //
    //-----------------------------------------------

    /**
     * Constructor. Stores the model and builds the form view.
     * @param context Context to be used to create the view.
     * @param model Model of the view controller
     */
    public SayUIFormViewController (Context context, SayUIFormInterface model) {
        // The model is assigned before initViews because view setup reads colours and items from
        // it, so a null model fails during construction.
        super(context);

        privacyModel = model;

        initViews(context, null);
    }

    //-----------------------------------------------
    //  VIEWS INITIALISATION
    //
    //-----------------------------------------------

    /**
     * Builds the root layout, adds the model's items and the top title bar.
     * @param context Context to be used to create the view.
     * @param attrs Attributes given to the view at creation
     */
    private void initViews (Context context, AttributeSet attrs) {
        // The root is replaced with a RelativeLayout so the title bar added last is drawn above
        // the inflated form content.
        rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(lp);
        // Background color
        rootView.setBackgroundColor(privacyModel.getColorForIdentifier("C5"));

        // LayoutInflater
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.say_ui_form_layout, rootView);

        LinearLayout privacy_container_ll = (LinearLayout) rootView.findViewById(R.id.panel_privacy_text_container);
        // Items are added in the order the model returns them. An empty vector leaves the
        // container empty but still shows the title bar.
        Vector<View> privacy_texts = privacyModel.getItems(context, this);

        for (int i = 0; i < privacy_texts.size(); i++) {
            privacy_container_ll.addView(privacy_texts.get(i));
        }
        // The title bar is added after the items so it sits on top in the RelativeLayout z-order.
        rootView.addView(getTopTitleBar(context, null, null));
    }

    //-----------------------------------------------
    //  MODEL MANAGEMENT
    //
    //-----------------------------------------------

    @Override
    public SayUIInterface getModel () {
        return privacyModel;
    }
}
