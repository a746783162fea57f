/*
 * Builds a title bar as a frame. A background image sits behind a vertical column, which holds a
 * title image, an extra text line, a row with an icon, the title text and a button image, and
 * finally a 3-pixel coloured bar. Every part starts hidden except the row. Each setter stores its
 * content and shows the view when the content is present, hiding it when the content is null or
 * empty. The title text and the extra text take turns: non-empty extra text hides the title text,
 * and clearing the extra text makes the title text visible again.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovik.ui.TextProperties;

public class NewTitleView extends FrameLayout {
	
	private Bitmap titleIcon=null;
	
    private Bitmap titleImage=null;
    private Bitmap titleButtonImage=null;
    
    public ImageView titleButton;
    
    private ImageView titleImageView;
    
    private ImageView iconView;
    
	/**
	 * The alpha byte is 0, so this colour is fully transparent. It is given to textFont before
	 * both text views receive its properties.
	 */
	private int titleTextColor=0x00FFFFFF;
	private int titleBackgroundColor=0;
	private int titleImageAnchor=20;
	
	private TextProperties textFont=new TextProperties();
	
	private LinearLayout containerLayout;
	
	private LinearLayout textIconLayout;
	
	private TextView textView;
	private TextView extraTextView;
	private BarView bottomBarView;
	
	private ImageView bkgImageView;
	
	/**
	 * Each setText call overwrites this.
	 */
	private boolean hasInlineTitle;
	/**
	 * Only the constructors set this here; setText reads it.
	 */
	public boolean hasTopTitle;
	
	public NewTitleView(Context context) {
		super(context);
		hasInlineTitle = false;
		hasTopTitle = false;
		setUpView(context);	 
	}
	
	public NewTitleView(Context context, boolean has_inline_title, boolean has_top_title){
		super(context);
		hasInlineTitle = has_inline_title;
		hasTopTitle = has_top_title;
		setUpView(context);
	}
	
	public void setUpView(Context context){
		RelativeLayout.LayoutParams view_params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(view_params);
		// titleBackgroundColor is 0, so the bar starts transparent. setTitleBackgroundColor sets
		// the colour directly and leaves this field at 0.
		setBackgroundColor(titleBackgroundColor);
		
		FrameLayout.LayoutParams container_params =
				new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		container_params.gravity = Gravity.CENTER_VERTICAL;
		
		bkgImageView = new ImageView(context);
		// One params object is shared by the background image and the container, so both are full
		// width, wrap their height and are centred vertically in this frame.
		bkgImageView.setLayoutParams(container_params);
		bkgImageView.setVisibility(View.GONE);	
		// Added first so that the frame draws it beneath containerLayout.
		this.addView(bkgImageView);
		
		containerLayout = new LinearLayout(context);
        containerLayout.setLayoutParams(container_params);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        
        //title image
        titleImageView = new ImageView(context);
        LinearLayout.LayoutParams ti_params =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        titleImageView.setLayoutParams(ti_params);
		// titleImage is null at this point, so the view stays hidden until setTitleImage.
		titleImageView.setImageBitmap(titleImage);
		titleImageView.setVisibility(View.GONE);
		containerLayout.addView(titleImageView);
		
		
		LinearLayout.LayoutParams text_icon_params =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		textIconLayout = new LinearLayout(context);
		textIconLayout.setOrientation(LinearLayout.HORIZONTAL);
		textIconLayout.setLayoutParams(text_icon_params);
		textIconLayout.setVisibility(View.VISIBLE);
		
		LinearLayout.LayoutParams image_params =
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconView = new ImageView(context);
		iconView.setLayoutParams(image_params);
		iconView.setImageBitmap(titleIcon);
		iconView.setVisibility(View.GONE);
		textIconLayout.addView(iconView);
		
		LinearLayout.LayoutParams text_params =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		extraTextView = new TextView(context);
		extraTextView.setLayoutParams(text_params);
		extraTextView.setVisibility(View.GONE);
		textFont.setTextColor(titleTextColor);
		textFont.setOnTextView(extraTextView);
		extraTextView.setHorizontallyScrolling(false);
		extraTextView.setGravity(Gravity.CENTER);
		// The extra text sits in the vertical column above the icon row, not inside the row.
		containerLayout.addView(extraTextView);
		
		
		//Inline title
		textView = new TextView(context);
		textView.setLayoutParams(text_params);
		textView.setVisibility(View.GONE);
		textFont.setTextColor(titleTextColor);
		textFont.setOnTextView(textView);
		textView.setHorizontallyScrolling(false);
		textView.setGravity(Gravity.CENTER);
		textIconLayout.addView(textView);
		
		LinearLayout.LayoutParams title_btn_params =
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		title_btn_params.gravity = Gravity.CENTER;
		
		titleButton = new ImageView(context);
		titleButton.setLayoutParams(title_btn_params);
		titleButton.setImageBitmap(titleButtonImage);
		titleButton.setVisibility(View.GONE);
		textIconLayout.addView(titleButton);
		
		containerLayout.addView(textIconLayout);
		
		LinearLayout.LayoutParams bar_params =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bottomBarView = new BarView(this.getContext());
		bottomBarView.setLayoutParams(bar_params);
		bottomBarView.setVisibility(View.GONE);
		// The column's order, top to bottom, is: title image, extra text, icon/title/button row,
		// bottom bar.
		containerLayout.addView(bottomBarView);
		
		
		this.addView(containerLayout);
	}
	
	public void setText(CharSequence title, boolean has_inline_title){
		hasInlineTitle = has_inline_title;
		//inline title without a top title: hide the text view
		if(hasInlineTitle && (!hasInlineTitle || !hasTopTitle)){
			textView.setVisibility(View.GONE);
			return;
		}
		textView.setText(title);
		if(title==null || title.length()<=0){
			textView.setVisibility(View.GONE);
		}else{
			textView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTextAlignment(String alignment){
		// The match ignores case. "left" and any unknown value give LEFT|TOP, "vcenter" gives left
		// alignment centred vertically, and a null value fails at equalsIgnoreCase.
		if(alignment.equalsIgnoreCase("center")){
			textView.setGravity(Gravity.CENTER);
		}else if(alignment.equalsIgnoreCase("right")){
			textView.setGravity(Gravity.RIGHT|Gravity.TOP);
		}else if(alignment.equalsIgnoreCase("vcenter")){
			textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		}else{
			textView.setGravity(Gravity.LEFT|Gravity.TOP);
		}
	}
	
	public void setExtraText(CharSequence title){
		extraTextView.setText(title);
		// For example, setExtraText("Sale") shows the extra line and hides the title.
		// setExtraText("") hides the extra line and makes the title visible again, even if the
		// title is empty.
		if(title==null || title.length()<=0){
			extraTextView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}else{
			extraTextView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
		}
	}
	
	public void setExtraTextAlignment(String alignment){
		// Unlike setTextAlignment, this match is case-sensitive and has no "vcenter" case, so
		// "Center" falls through to LEFT|TOP.
		if(alignment.equals("center")){
			extraTextView.setGravity(Gravity.CENTER);
		}else if(alignment.equals("right")){
			extraTextView.setGravity(Gravity.RIGHT|Gravity.TOP);
		}else{
			extraTextView.setGravity(Gravity.LEFT|Gravity.TOP);
		}
	}

	public CharSequence getText(){
		// Returns the stored text even while the view is hidden.
		return textView.getText();
	}
	
	public CharSequence getExtraText(){
		return extraTextView.getText();
	}
	
	public void setTitleBackgroundColor(int color){
		this.setBackgroundColor(color);
	}
	
	public void setTextProperty(TextProperties tp){
		// Applies to the title text only; the extra text gets its properties through
		// setExtraTextProperty.
		tp.setOnTextView(textView);
	}
	
	public void setExtraTextProperty(TextProperties tp){
		tp.setOnTextView(extraTextView);
	}
	
	public void setBottomBarColor(int color){
		// Opaque white is used to mean "no bar". Any other value, including 0 (transparent), shows
		// the bar in that colour.
		if(color!=0xFFFFFFFF){
			bottomBarView.setBarClr(color);
			bottomBarView.setVisibility(View.VISIBLE);
		}else{
			bottomBarView.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Draws a full-width rectangle 3 pixels tall. onMeasure fixes the height at 3 to match, and
	 * the paint is red until setBarClr replaces it.
	 */
	class BarView extends View {
	    
		Paint paint = new Paint();
		
		public BarView(Context context) {
			super(context);
		    paint.setColor(0xffff0000);
		}
			    
	    public Paint getPaint() {
	        return paint;
	    }
	    
	    public void setBarClr(int clr) {
	    	paint.setColor(clr);
	    }

	    @Override
	    public void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        canvas.drawRect(0, 0, this.getWidth(), 3, paint);
	    }
	    
	    @Override
	    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
	    	setMeasuredDimension(widthMeasureSpec, 3);
	    }

	}
	
	public void setTitleImage(Drawable d){
		titleImageView.setImageDrawable(d);
		// FIT_XY stretches the image to the view's full width. The scale type is set even when d
		// is null.
		titleImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if(d==null){
			titleImageView.setVisibility(View.GONE);
		}else{
			titleImageView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTitleIcon(Bitmap image){
		iconView.setImageBitmap(image);
		if(image==null)
			iconView.setVisibility(View.GONE);
		else
			iconView.setVisibility(View.VISIBLE);
	}
	
	public void setTitleButtonImage(Bitmap image){
		titleButton.setImageBitmap(image);
		if(image==null)
			titleButton.setVisibility(View.GONE);
		else
			titleButton.setVisibility(View.VISIBLE);
	}
	
	public void setBackgroundImageAnchor(int anchor){
	}
	
	public int getBackgroundImageAnchor(){
		return titleImageAnchor;
	}
	
	public LinearLayout getTextIconLayout()
	{
		return textIconLayout;
	}

	public void setBackgroundTile(Bitmap image) {
		bkgImageView.setImageBitmap(image);	
		// The bitmap is stretched over the view with FIT_XY, not repeated. The view is drawn first
		// in the frame, so it lies behind the column.
		bkgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if(image==null)
			bkgImageView.setVisibility(View.GONE);
		else
			bkgImageView.setVisibility(View.VISIBLE);
	}
}
