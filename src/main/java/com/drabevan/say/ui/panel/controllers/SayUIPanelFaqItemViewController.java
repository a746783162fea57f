/*
 * Shows one FAQ entry as a full-size RelativeLayout with a question text and an answer text from
 * the model. Each text is styled with its own model colour and the custom font, and a top title
 * bar is placed above them. The model is stored before the views are built because every step of
 * building reads from it.
 */
package com.drabevan.say.ui.panel.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.panel.interfaces.SayUIPanelFaqItemInterface;

public class SayUIPanelFaqItemViewController extends SayUIViewController{

    public SayUIPanelFaqItemInterface faqItemModel;

    public SayUIPanelFaqItemViewController(Context context, SayUIPanelFaqItemInterface faqItemModel){

        super(context);
        this.faqItemModel = faqItemModel;

        this.initViews(context,null);

    }
    private void initViews(Context context, AttributeSet attrs){

        this.rootView = new RelativeLayout(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(lp);

        this.rootView.setBackgroundColor(this.faqItemModel.getColorForIdentifier("C5"));

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached to rootView, so the later findViewById calls search the inflated
        // question and answer views.
        inflater.inflate(R.layout.say_ui_panel_faq_item, rootView);

        TextView title_text = (TextView)rootView.findViewById(R.id.faq_item_question);
        // The question uses colour "C3" and the answer "C4", which keeps the two texts distinct on
        // the "C5" background.
        title_text.setTextColor(this.faqItemModel.getColorForIdentifier("C3"));
        this.setCustomFontForView(context,title_text);
        // The context is passed so the model can resolve the question text.
        String str_title = this.faqItemModel.getQuestionText(context);
        title_text.setText(str_title);

        TextView tp_text = (TextView)rootView.findViewById(R.id.faq_item_answer);
        tp_text.setTextColor(this.faqItemModel.getColorForIdentifier("C4"));
        this.setCustomFontForView(context,tp_text);
        String str_tp = this.faqItemModel.getAnswerText(context);
        tp_text.setText(str_tp);



        // Added after the texts so the title bar sits on top of them.
        rootView.addView(getTopTitleBar(context,null,null));

    }

    @Override
    public SayUIInterface getModel() {
        return this.faqItemModel;
    }
}
