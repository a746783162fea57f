/*
 * A vertical stack of title text, an optional image and an optional subtitle, each filling the
 * width. The image and subtitle start GONE, so they take no space until shown. Callers style and
 * fill the views through the getters.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InlineTitleView extends LinearLayout {

	private TextView tv;
	private ImageView iv;
	private TextView subtitleView;

	public InlineTitleView(Context ctx) {
		super(ctx);
		setOrientation(VERTICAL);
		LayoutParams llTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tv = new TextView(ctx);
		llTextParams.gravity = Gravity.FILL;
		addView(tv, llTextParams);
		iv = new ImageView(ctx);
		LayoutParams llImageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llImageParams.gravity = Gravity.FILL;
		addView(iv, llImageParams);
		iv.setVisibility(GONE);
		subtitleView = new TextView(ctx);
		LayoutParams llSubtitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llSubtitleParams.gravity = Gravity.FILL;
		addView(subtitleView, llSubtitleParams);
		subtitleView.setVisibility(GONE);
	}
	
	public TextView getTextView(){
		return tv;
	}
	
	public ImageView getImageView(){
		return iv;
	}

	public TextView getSubtitle() {
		return subtitleView;
	}
	
	/**
	 * Null hides the image and clears it. Otherwise adjustViewBounds lets the view's height follow
	 * the image's aspect ratio at full width.
	 */
	public void setImageDrawable(Drawable d) {
		if(d == null){
			// If the image is null then we hide the image view
			iv.setVisibility(GONE);
			iv.setImageDrawable(null);
			return;
		}
		iv.setAdjustViewBounds(true);
		iv.setVisibility(VISIBLE);
		iv.setImageDrawable(d);
	}

}
