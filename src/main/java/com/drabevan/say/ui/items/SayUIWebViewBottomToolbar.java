/*
 * Bottom-aligned navigation bar for a web view. It inflates its own layout into itself, colours it
 * from the model and uses the base class to wire the back, forward and refresh buttons to the
 * controller. While a page loads, it hides the refresh button and shows a progress bar.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.controllers.SayUIWebViewController;

public class SayUIWebViewBottomToolbar extends SayUIWebViewNavigationToolbar {

	private SayUIWebViewReactorModel webViewSayUIModel;

	/**
	 * Both fields are set before initToolbar, which does nothing without a model; the two
	 * framework constructors therefore leave the toolbar empty.
	 */
	public SayUIWebViewBottomToolbar(Context context, SayUIWebViewReactorModel model, SayUIWebViewController control) {
		super(context);
		sayUIWebViewControl = control;
		webViewSayUIModel = model;
		initToolbar(context);
	}

	public SayUIWebViewBottomToolbar(Context context) {
		super(context);
		initToolbar(context);
	}

	public SayUIWebViewBottomToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initToolbar(context);
	}

	private void initToolbar(Context context) {

		if (webViewSayUIModel != null) {

			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.BOTTOM);

			// attach toolbar at bottom
			setWeightSum(0.0f);
			setBackgroundColor(Color.TRANSPARENT);
			// The bottom-alignment rule takes effect only when the parent is a RelativeLayout.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			setLayoutParams(layoutParams);

			// The layout is attached to this view, so addButtons can find its buttons by id.
			LayoutInflater.from(getContext()).inflate(R.layout.say_ui_web_view_bottom_toolbar, this, true);
			LinearLayout btl = (LinearLayout) this.findViewById(R.id.web_view_bottom_toolbar_layout);
			btl.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));

			addButtons(webViewSayUIModel);
		}
	}

	public int getToolbarHeight() {
		LinearLayout btl = (LinearLayout) this.findViewById(R.id.bottom_toolbar_layout);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btl.getLayoutParams();
		return lp.height;
	}

	/**
	 * Each view is checked for null because it is only assigned once addButtons has found it.
	 */
	public void setLoading(boolean is_loading) {
		if (is_loading) {
			if (refreshButton != null)
				refreshButton.setVisibility(View.GONE);
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
		} else {
			if (refreshButton != null)
				refreshButton.setVisibility(View.VISIBLE);
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
	}
}
