/*
 * Builds the about screen as a full-size RelativeLayout. It inflates a fixed layout into that
 * view, then fills in the logo, title, privacy-policy link and body text. Every colour, string and
 * the logo come from the about model by identifier, and tapping the link calls back into the
 * model. A top title bar is added last.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIAboutInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;

public class SayUIAboutViewController extends SayUIViewController {

    /**
     * Supplies colours, texts, the logo and the terms action; initViews reads it straight away, so
     * it must be non-null at construction.
     */
    public SayUIAboutInterface aboutModel;

    public SayUIAboutViewController(Context context, SayUIAboutInterface about_model) {
        super(context);
        this.aboutModel = about_model;
        // Called after aboutModel is assigned because building the views queries the model at
        // once.
        initViews(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {

        this.rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);
        // Colour identifiers such as C5 are resolved by the model; this view only applies the
        // returned colour values.
        this.rootView.setBackgroundColor(aboutModel.getColorForIdentifier("C5"));

        // inflate the about layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with rootView as the parent attaches the layout's children directly, which
        // lets the findViewById calls below find them.
        inflater.inflate(R.layout.say_ui_about_layout, this.rootView);

        // sets the image file, text values and colors
        ImageView img_logo = (ImageView) this.rootView.findViewById(R.id.about_screen_logo);
        img_logo.setImageBitmap(this.aboutModel.getLogo(context));

        TextView title_text = (TextView) this.rootView.findViewById(R.id.about_screen_title);
        title_text.setTextColor(aboutModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, title_text);
        String str_title = aboutModel.getTextForIdentifier("about.s1");
        title_text.setText(str_title);


        TextView tp_text = (TextView) this.rootView.findViewById(R.id.about_terms_and_privacy);
        tp_text.setTextColor(aboutModel.getColorForIdentifier("C4"));
        setCustomFontForView(context, tp_text);
        String str_tp = aboutModel.getTextForIdentifier("about.link_privacy_policy");
        tp_text.setText(str_tp);
        // The click only delegates to the model; what opens is decided by openTermsAndPrivacy.
        tp_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutModel.openTermsAndPrivacy();

            }
        });

        // An empty link text hides the view with GONE, so it takes up no space in the layout.
        if (str_tp.equals("")) {
            // hide
            tp_text.setVisibility(View.GONE);
        } else {
            tp_text.setVisibility(View.VISIBLE);
        }

        TextView text_text = (TextView) this.rootView.findViewById(R.id.about_screen_text);
        text_text.setTextColor(aboutModel.getColorForIdentifier("C3"));
        setCustomFontForView(context, text_text);
        String str_text = aboutModel.getTextForIdentifier("about.s5");
        text_text.setText(str_text);

        // Added as the last child, so the RelativeLayout draws the title bar above the inflated
        // content.
        this.rootView.addView(this.getTopTitleBar(context, null, null));
    }

    @Override
    public SayUIInterface getModel() {
        return this.aboutModel;
    }
}
