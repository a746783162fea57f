/*
 * Builds one menu row in code as a horizontal strip: a left icon column, a text column with a
 * label over a details line, a second label, a button column and a right icon column. The text
 * column and the button column take turns. showText and showMenuButton swap them, and the button's
 * target records which mode is on, with null meaning text mode. Each content setter also sets
 * visibility from its input, so empty text or a null bitmap hides that part. resetItemView puts a
 * reused row back to defaults, and reuseId is a tag kept only for callers.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MenuItemView extends FrameLayout {

	/**
	 * Starts as an empty string and changes only through setReuseId.
	 */
	private String reuseId="";
	private LinearLayout containerFrame;
	
	private LinearLayout textFrame;
	private LinearLayout buttonFrame;
	private ImageView iconView;
	private ImageView rightIconView;
	private AnimationDrawable animationDrawable;
	private FrameLayout iconFrame;
	private FrameLayout rightIconFrame;
	private ReactorTextView labelView;
	private ReactorTextView label2View;
	private ReactorTextView textView;
	private MenuButton button;
	
	/**
	 * Tracks whether a right icon has content, not whether it is visible. Only setRightIcon and
	 * setRightIconDrawable change it; showRightIcon and hideRightIcon leave it alone.
	 */
	private boolean isRightIconSet=false; 

	public MenuItemView(Context context) {
		super(context);

		containerFrame = new LinearLayout(context);
		containerFrame.setOrientation(LinearLayout.HORIZONTAL);
		// From left to right, the children are the icon column, the text column (weight 2), label2
		// (weight 3), the button column (weight 1) and the right icon column. The two icon columns
		// have weight 0 and keep their wrapped width.
		containerFrame.setGravity(Gravity.FILL_HORIZONTAL|Gravity.FILL_VERTICAL);

		//icon
		LinearLayout ilt = new LinearLayout(context);
		ilt.setOrientation(LinearLayout.VERTICAL);
		ilt.setGravity(Gravity.FILL_HORIZONTAL|Gravity.FILL_VERTICAL);

		iconView=new ImageView(context);
		// Stays hidden until setIcon gets a bitmap or setIcons builds an animation.
		iconView.setVisibility(View.GONE);

		FrameLayout icon_frame= new FrameLayout(context);

		// The icon is centred in its frame and may use the full row height.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,Gravity.CENTER);
		icon_frame.addView(iconView,flp);
		iconFrame=icon_frame;
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);
		iconParams.weight=0f;

		ilt.addView(iconFrame,iconParams);

		LinearLayout.LayoutParams iconContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);
		iconContainerParams.weight=0f;

		containerFrame.addView(ilt,iconContainerParams);

		//text
		LinearLayout lt_text = new LinearLayout(context);
		lt_text.setOrientation(LinearLayout.VERTICAL);
		lt_text.setGravity(Gravity.FILL_HORIZONTAL|Gravity.FILL_VERTICAL);


		//label
		labelView = new ReactorTextView(context);
		labelView.setBackgroundColor(0x00000000);
		labelView.setIncludeFontPadding(false);
		labelView.setLines(1);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setInputType(0);
		labelView.setSingleLine(false);
		labelView.setId(1);
		labelView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

			
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		// Starts at weight 0. setText switches it to 1 when the details line is hidden, so the
		// label then fills the column.
		labelParams.weight = 0;
		labelParams.gravity=Gravity.FILL_VERTICAL|Gravity.FILL_HORIZONTAL;

		lt_text.addView(labelView,labelParams);
		
		

		//details
		textView = new ReactorTextView(context);
		textView.setBackgroundColor(0x00000000);
		textView.setIncludeFontPadding(false);
		textView.setLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		// setLines(1) sets both the minimum and the maximum to one line. Raising the maximum here
		// lets the details grow downward while still keeping at least one line.
		textView.setMaxLines(Integer.MAX_VALUE);
		textView.setInputType(0);
		textView.setId(2);
		textView.setSingleLine(false);
		textView.setGravity(Gravity.LEFT|Gravity.TOP);

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 lets the details take the column's spare height below the label.
		textParams.weight=1;
		textParams.gravity=Gravity.FILL_VERTICAL|Gravity.FILL_HORIZONTAL;

		lt_text.addView(textView,textParams);


		textFrame = lt_text;
		LinearLayout.LayoutParams textFrameParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		textFrameParams.weight=2;
		textFrameParams.gravity=Gravity.FILL_VERTICAL|Gravity.FILL_HORIZONTAL;
		containerFrame.addView(textFrame,textFrameParams);

		//Label2
		
		label2View = new ReactorTextView(context);
		label2View.setBackgroundColor(0x00000000);
		label2View.setIncludeFontPadding(false);
		label2View.setLines(1);
		label2View.setEllipsize(TextUtils.TruncateAt.END);
		label2View.setInputType(0);
		label2View.setSingleLine(false);

		label2View.setId(1);
		label2View.setGravity(Gravity.CENTER);
		// Hidden until setLabel2 gets non-empty text.
		label2View.setVisibility(View.GONE);

		LinearLayout.LayoutParams label2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		label2Params.weight=3;

		containerFrame.addView(label2View,label2Params);
		

		//button frame
		LinearLayout lt_button = new LinearLayout(context);
		lt_button.setOrientation(LinearLayout.VERTICAL);
		lt_button.setGravity(Gravity.FILL_HORIZONTAL|Gravity.FILL_VERTICAL);

		//button
		button = new MenuButton(context);

		button.setId(3);
		button.setClickable(true);
		button.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.weight = 0.0f;
		buttonParams.gravity=Gravity.FILL_VERTICAL|Gravity.FILL_HORIZONTAL;

		lt_button.addView(button, buttonParams);

		LinearLayout.LayoutParams buttonFrameParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		buttonFrameParams.weight = 1.0f;

		containerFrame.addView(lt_button, buttonFrameParams);

		// The button column starts hidden, so a new row is in text mode, just as isShowText
		// reports while the target is still null.
		lt_button.setVisibility(View.GONE);
		buttonFrame = lt_button;

		rightIconView=new ImageView(context);
		rightIconView.setVisibility(View.GONE);

		LinearLayout rilt = new LinearLayout(context);
		rilt.setOrientation(LinearLayout.VERTICAL);
		rilt.setGravity(Gravity.FILL_HORIZONTAL|Gravity.FILL_VERTICAL);

		FrameLayout right_icon_frame= new FrameLayout(context);

		FrameLayout.LayoutParams right_flp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT,Gravity.CENTER);
		right_icon_frame.addView(rightIconView,right_flp);
		rightIconFrame=right_icon_frame;
		LinearLayout.LayoutParams rightIconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);
		rightIconParams.weight=0f;

		rilt.addView(rightIconFrame,rightIconParams);

		LinearLayout.LayoutParams rightContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);
		rightContainerParams.weight=0f;

		containerFrame.addView(rilt,rightContainerParams);



		// containerFrame is the only direct child of this frame.
		this.addView(containerFrame);


	}


	/**
	 * Callers pass only a horizontal gravity; the vertical part is added here. For example,
	 * Gravity.RIGHT gives the label RIGHT|CENTER_VERTICAL and the details RIGHT|TOP.
	 */
	public void setTextAlign(int gravity) {
		labelView.setGravity(gravity|Gravity.CENTER_VERTICAL);
		textView.setGravity(gravity|Gravity.TOP);		
	}

	public LinearLayout getContainerFrame() {
		return containerFrame;
	}

	public LinearLayout getTextFrame() {
		return textFrame;
	}

	public LinearLayout getButtonFrame() {
		return buttonFrame;
	}

	public ImageView getIconView() {
		return iconView;
	}
	
	public ReactorTextView getLabelView() {
		return labelView;
	}
	
	public ReactorTextView getLabel2View() 
	{
		return label2View;
	}

	public void showText() {
		// Clearing the target is what isShowText checks, so it must happen with the visibility
		// swap.
		button.setButtonTarget(null);
		textFrame.setVisibility(View.VISIBLE);
		buttonFrame.setVisibility(View.GONE);
	}

	/**
	 * Mode is read back only from the target. A non-null target makes isShowText return false.
	 */
	public void showMenuButton(String button_target) {
		button.setButtonTarget(button_target);
		textFrame.setVisibility(View.GONE);
		buttonFrame.setVisibility(View.VISIBLE);
	}
	
	public boolean isShowText() {
		return button.getButtonTarget()==null;
	}

	public ReactorTextView getDetailsLabelView() {
		return textView;
	}

	/**
	 * Returns a recycled row to its default state: no icons, text mode, left-aligned. The animated
	 * background from setIcons and its cached animation are cleared by setIcon(null).
	 */
	public void resetItemView() {
		iconView.setImageBitmap(null);
		iconView.setVisibility(GONE);
		hideRightIcon();
		showText();
		setTextAlign(Gravity.LEFT);
		setIcon(null);
		// Also resets isRightIconFound to false, which the earlier hideRightIcon call does not do.
		setRightIcon(null);
	}

	public void setLabel(CharSequence label) 
	{
		labelView.setText(label);
		// The button gets the same caption, so switching to button mode shows the same label text.
		button.setText(label);
		// A null label fails here at length(), so pass an empty sequence to hide the label. The
		// button still receives that empty text.
		if (label.length() == 0) 
		{
			labelView.setVisibility(GONE);
		} 
		else 
		{
			labelView.setVisibility(VISIBLE);
		}
	}
	
	public void setLabel2(CharSequence label) 
	{
		label2View.setText(label);
		// As in setLabel, empty text hides the view and null fails at length().
		if (label.length() == 0) 
		{
			label2View.setVisibility(GONE);
		} 
		else 
		{
			label2View.setVisibility(VISIBLE);
		}
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		// The details line is shown only for non-empty text. The label's weight is switched with
		// it: 0 when the details are shown, so they take the spare height, and 1 when they are
		// hidden. Because of the visibility checks, the switch only happens on a change. For
		// example, setText("") on a new row, where the details start visible, gives the label
		// weight 1 and hides the details.
		if (text.length() > 0) 
		{
			if(textView.getVisibility() != VISIBLE) 
			{
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) labelView.getLayoutParams();
				llp.weight = 0.0f;
				textView.setVisibility(VISIBLE);
			}
		} 
		else 
		{
			if(textView.getVisibility() != GONE)
			{
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) labelView.getLayoutParams();
				llp.weight = 1.0f;
				textView.setVisibility(GONE);
			}
		}
	}

	public void setIcon(Bitmap icon) {
			
		// Clears an animation set by setIcons, since that lives in the background and would still
		// show behind a still image. The next setIcons builds its animation again.
		iconView.setBackgroundDrawable(null);
		animationDrawable = null;
		
		// A null bitmap hides the icon view. The background was already cleared above.
		if(icon==null) {
			
			iconView.setImageBitmap(null);
			iconView.setVisibility(View.GONE);
			
		}else {			
			iconView.setImageBitmap(icon);
			iconView.setVisibility(View.VISIBLE);			
		}
		
	}
	
	/**
	 * Builds the animation once until setIcon clears it; later calls, even with other frames, reuse
	 * it. Frames loop, and each lasts duration milliseconds.
	 */
	public void setIcons(Bitmap[] icons, int duration){
		// While an animation exists, new frames and durations are ignored. Call setIcon(null)
		// first to replace them. A null array fails at icons.length. An empty array gives an
		// animation with no frames, yet the view is still made visible.
		if(animationDrawable==null){
			animationDrawable = new AnimationDrawable();
			for(int i=0; i<icons.length; i++){
				Drawable drawable = new BitmapDrawable(icons[i]);
				animationDrawable.addFrame(drawable, duration);
			}
			animationDrawable.setOneShot(false);
			// The animation goes in the background and both image slots are cleared, so no still
			// image covers it.
			iconView.setBackgroundDrawable(animationDrawable);
			iconView.setImageDrawable(null);
			iconView.setImageBitmap(null);
			iconView.setVisibility(View.VISIBLE);
		}		
	}
	
	public void setRightIcon(Bitmap icon) {
		// Any background is cleared first. The flag then follows whether the bitmap is null.
		rightIconView.setBackgroundDrawable(null);
		if(icon==null) {
			
			isRightIconSet=false;
			rightIconView.setImageBitmap(null);
			rightIconView.setVisibility(View.GONE);
			
		}else {
			isRightIconSet=true;			
			rightIconView.setImageBitmap(icon);
			rightIconView.setVisibility(View.VISIBLE);
			
		}		
	}
	
	/**
	 * This is the Drawable form of setRightIcon. A null value clears the view with
	 * setImageBitmap(null) and resets the flag in the same way.
	 */
	public void setRightIconDrawable(Drawable icon) {
		
		rightIconView.setBackgroundDrawable(null);
		if(icon==null) {
			
			isRightIconSet=false;
			rightIconView.setImageBitmap(null);
			rightIconView.setVisibility(View.GONE);
			
		}else {
			isRightIconSet=true;			
			rightIconView.setImageDrawable(icon);
			rightIconView.setVisibility(View.VISIBLE);
			
		}
		
	}
	
	public void showRightIcon() {
		// This only changes visibility, so it can show an empty view when no right icon was set.
		rightIconView.setVisibility(View.VISIBLE);
	}
	
	public void hideRightIcon() {
		rightIconView.setVisibility(View.GONE);		
	}
	
	public boolean isRightIconFound() {
		return isRightIconSet;
	}

	public FrameLayout getIconFrame() {
		return iconFrame;
	}
	
	public FrameLayout getRightIconFrame() {
		return rightIconFrame;
	}


	/**
	 * Returns null until setIcons runs, and null again after any setIcon call.
	 */
	public AnimationDrawable getAnimationDrawable(){
		return this.animationDrawable;
	}

	public MenuButton getMenuButton() {
		return button;
	}


	public String getReuseId() {
		return reuseId;
	}


	public void setReuseId(String reuse_id) {
		this.reuseId = reuse_id;
	}
}
