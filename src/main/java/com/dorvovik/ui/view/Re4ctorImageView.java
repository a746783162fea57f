/*
 * Shows either a bitmap or an indeterminate spinner, and each call replaces whatever child was
 * there before. loadImage asks the section for the bitmap by id and shows the spinner when none
 * comes back, so a later setImage call is what swaps the spinner for the image.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorvovik.ReactorSection;

public class Re4ctorImageView extends FrameLayout {

	public Re4ctorImageView(Context context) {
		super(context);
	}

	public void setImage(Bitmap img){
		// Removing every view first keeps at most one child.
		this.removeAllViews();
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(img);
		addView(iv);
	}
	
	public void showLoadIndicator(){
		this.removeAllViews();
		ProgressBar pb = new ProgressBar(getContext());
		pb.setIndeterminate(true);
		pb.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(pb);
	}
	
	public void loadImage(String img_id, ReactorSection section){
		Bitmap icon = section.getBitmapImage(img_id);
        if(icon!=null){
        	this.setImage(icon);
        }else{
        	this.showLoadIndicator();
        }
	}
	
}
