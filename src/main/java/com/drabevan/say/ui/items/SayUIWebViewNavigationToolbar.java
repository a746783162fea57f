/*
 * Abstract base for web view toolbars. It holds back, forward and refresh buttons and a progress
 * bar, all looked up by id in the layout a subclass has already inflated. addButtons tints the
 * icons and backgrounds with model colours and attaches one shared click listener. The listener
 * maps the clicked view's id to goBack, goForward or reload on the controller that the subclass
 * sets.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIWebViewReactorModel;
import com.drabevan.say.ui.controllers.SayUIWebViewController;

public abstract class SayUIWebViewNavigationToolbar extends LinearLayout {

	protected ImageButton backButton;
	protected ImageButton forwardButton;
	public ImageButton refreshButton;
	public ProgressBar progressBar;

	/**
	 * Assigned by subclasses; the click listener calls it directly, so it must be set before any
	 * button is clicked.
	 */
	protected SayUIWebViewController sayUIWebViewControl;

	public SayUIWebViewNavigationToolbar(Context context) {
		super(context);
	}

	public SayUIWebViewNavigationToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SayUIWebViewNavigationToolbar(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Does nothing without a model or when the layout has no previous button; once that button is
	 * found, the forward, refresh and progress views are expected to exist.
	 */
	protected void addButtons(SayUIWebViewReactorModel webViewSayUIModel) {

		if (webViewSayUIModel != null) {
			backButton = (ImageButton) findViewById(R.id.previous_button);
			if (backButton != null) {

				Drawable back_button_icon = getResources().getDrawable(R.drawable.chevron_thin_left);
				// MULTIPLY multiplies each icon pixel by the model colour.
				back_button_icon.setColorFilter(webViewSayUIModel.getColorForIdentifier("C8"), android.graphics.PorterDuff.Mode.MULTIPLY);
				backButton.setImageDrawable(back_button_icon);
				backButton.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));

				backButton.setOnClickListener(onToolbarButtonClickListener);

				forwardButton = (ImageButton) findViewById(R.id.forward_button);
				Drawable previous_icon = getResources().getDrawable(R.drawable.chevron_thin_right);
				previous_icon.setColorFilter(webViewSayUIModel.getColorForIdentifier("C8"), android.graphics.PorterDuff.Mode.MULTIPLY);

				forwardButton.setImageDrawable(previous_icon);
				forwardButton.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));

				forwardButton.setOnClickListener(onToolbarButtonClickListener);


				LinearLayout refresh_view = (LinearLayout) findViewById(R.id.refresh_view);
				refresh_view.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));

				refreshButton = (ImageButton) findViewById(R.id.refresh_button);
				Drawable refresh_icon = getResources().getDrawable(R.drawable.refresh);
				refreshButton.setImageDrawable(refresh_icon);
				refreshButton.setBackgroundColor(webViewSayUIModel.getColorForIdentifier("C6"));
				refreshButton.setOnClickListener(onToolbarButtonClickListener);
				// Starts in the not-loading state, with refresh shown and progress hidden, which
				// is the same state as setLoading(false).
				refreshButton.setVisibility(View.VISIBLE);

				progressBar = (ProgressBar) findViewById(R.id.progress_bar);
				progressBar.setVisibility(View.GONE);

				LayoutParams refresh_button_layout_params = new LinearLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 0.6f);
				refresh_button_layout_params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}
		}
	}

	public int getToolbarHeight() {
		LinearLayout btl = (LinearLayout) this.findViewById(R.id.bottom_toolbar_layout);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btl.getLayoutParams();
		return lp.height;
	}

	/**
	 * One listener serves all three buttons and chooses the action by the clicked view's id; other
	 * ids are ignored.
	 */
	private View.OnClickListener onToolbarButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.previous_button) {
				sayUIWebViewControl.goBack();
			} else if (v.getId() == R.id.forward_button) {
				sayUIWebViewControl.goForward();
			} else if (v.getId() == R.id.refresh_button) {
				sayUIWebViewControl.reload();
			}
		};

	};
}
