/*
 * Abstract base for survey question screens. It holds the root view and a toolbar and title bar
 * that are created lazily, and it offers helpers for text views, rounded backgrounds, dp/px
 * conversion and a cached font. Previous and next presses are passed to the model only when it
 * implements SayUIQuestionInterface, and the next press carries getAnswer. Subclasses supply
 * getModel and build rootView, and the lifecycle hooks default to doing nothing.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIQuestionInterface;
import com.drabevan.say.ui.items.SayUIImageViewLayout;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.drabevan.say.ui.items.SayUITopTitlebar;
import com.dorvovik.Console;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SayUIViewController abstract class, should be the parent abstract class for all UI elements in app
 *
 */
public abstract class SayUIViewController{

	/**
	 * Subclasses assign this, and isBackDisabled takes its Context from it to show the toast.
	 */
	public ViewGroup rootView;
	public SayUIToolbar toolbar;
	public SayUITopTitlebar topTitleBar;
	public SayUIImageViewLayout imageView;

	/**
	 * When set, these flags make invokePreviousButton and invokeNextButton do nothing.
	 */
	public boolean disablePreviousButton = false;
	public boolean disableNextButton = false;

	/**
	 * One cache is shared by setCustomFontForView (light font) and getTypeFace (regular font).
	 * Whichever runs first decides which raw font is loaded, and the other then reuses it.
	 */
	Typeface MuliTypeface;

	abstract public SayUIInterface getModel();

	//Custom creator functions for internal view items
	public static Point getScreenSize(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size=new Point();

		// Fall back to the older getters where Display.getSize(Point) is unavailable
		try
		{
			// If this getter is missing on the running platform, the Throwable catch falls back to
			// the older width and height getters.
			display.getSize(size);
		}
		catch(Throwable t)
		{
			size.x=display.getWidth();
			size.y=display.getHeight();
		}
		return size;
	}

	/**
	 * Returns a standard TextView compatible with other input questions,
	 * Override this or set custom layout via init if you need differet style
	 * 
	 */
	public TextView getQuestionTextView(Context context, CharSequence question_text, int text_color){

		TextView tv = new TextView(context);	
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lp);
		tv.setText(question_text);
		
		tv.setTextColor(text_color);
		// Question text is 20 sp, and the 20 dp top and bottom padding below separates it from the
		// content.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		//Padding
		tv.setPadding(0, getDpInPx(context, 20), 0, getDpInPx(context, 20));
		setCustomFontForView(context, tv);
		return tv;
	}

	/**
	 * Returns a subtitle TextView compatible with other input questions,
	 * Override this or set custom layout via init if you need differet style
	 * 
	 */
	public TextView getSubtitleTextView(Context context, String question_text, int text_color){

		TextView tv = new TextView(context);	
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(lp);
		tv.setText(question_text);
		
		tv.setTextColor(text_color);

		//Padding
		tv.setPadding(0, getDpInPx(context, 5), 0, getDpInPx(context, 20));
		setCustomFontForView(context, tv);
		return tv;
	}

	//Creates background with gradient effect and a stroke outline
	public void setGradientColorsWithStroke(View obj, int width, int color, int gradient_color){

		// Both gradient stops use the same color, which gives a solid fill with 8 px corners and a
		// stroke of the given width.
		GradientDrawable gd1 = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] {gradient_color,gradient_color});

		gd1.setShape(GradientDrawable.RECTANGLE);
		gd1.setCornerRadius(8);
		gd1.setStroke(width, color);
		obj.setBackgroundDrawable(gd1);
	}

	//Creates background with shadow outline
	public void setGradientColorsWithShadow(View obj, int bottomColor, int topColor){

		//Shadow shape
		GradientDrawable gd1 = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] {Color.GRAY, Color.GRAY});
		gd1.setShape(GradientDrawable.RECTANGLE);
		gd1.setCornerRadius(8);

		//Top element shape
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] {bottomColor,topColor});
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadius(8);

		Drawable[] layers = {gd1,gd};
		LayerDrawable ld = new LayerDrawable(layers);
		// The gray layer is inset 3 px from left and top, and the colored layer 3 px from right
		// and bottom, so the gray shows as a 3 px shadow at the lower right.
		ld.setLayerInset(0,3,3,0,0);
		ld.setLayerInset(1,0,0,3,3);

		obj.setBackgroundDrawable(ld);
	}

	public View getImageView(Context context){
		// The cast requires the model to implement SayUIQuestionInterface, otherwise a
		// ClassCastException is thrown.
		imageView = new SayUIImageViewLayout(context, (SayUIQuestionInterface)this.getModel(), this);
		return imageView;
	}


	/**
	 *  Returns the bottom toolbar, creating it on first use. Override this to return
	 *  specific toolbars and adjust updates.
	 */
	public View getBottomToolbar(Context context){
		// The toolbar is created once, and its custom button is cleared only at creation.
		if (this.toolbar == null){
			this.toolbar = new SayUIToolbar(context, this.getModel(), this);
			this.toolbar.updateCustomButton(null);
		}
		return this.toolbar;
	}

	/**
	 *  Returns the top titlebar
	 */
	public SayUITopTitlebar getTopTitleBar(Context context, String custom_cmd, View.OnClickListener custom_clicklistener){
		// The command and listener are used only on the first call, and later calls return the
		// existing bar and ignore new arguments.
		if (this.topTitleBar == null){
			this.topTitleBar = new SayUITopTitlebar(context, this.getModel(), this, custom_cmd, custom_clicklistener);
		}
		return this.topTitleBar;	
	}

	//You must override this if your question has an answer packet
	public Object getAnswer(){
		return null;
	}

	//Methods to get pixel values from density points
	public int getDpInPx(Context context, int density_points){
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 20 dp at density
		// 1.5 gives 30.5, which becomes 30, and at density 2.625 gives 52.5+0.5, which becomes 53.
		int dp_in_px = (int) (density_points * scale + 0.5f);
		return dp_in_px;
	}

	public int getPxInDp(Context context, int pixels){
		float scale = context.getResources().getDisplayMetrics().density;
		// The inverse rounding: 30 px at density 1.5 gives 20.5, which becomes 20 dp.
		int px_in_dp = (int) (pixels / scale + 0.5f);
		return px_in_dp;
	}

	/**
	 * The constructors ignore their arguments, so subclasses must set up all view state
	 * themselves.
	 */
	public SayUIViewController(Context context) {
	}

	public SayUIViewController(Context context, AttributeSet attrs) {
	}

	public SayUIViewController(Context context, AttributeSet attrs, int defStyle) {
	}

	public boolean isBackDisabled(){
		// The model is queried twice, once to decide on the toast and once for the returned value.
		if (this.getModel().isBackButtonDisabled()){
			Toast t = Toast.makeText(this.rootView.getContext(), "Back button is disabled in this survey", Toast.LENGTH_SHORT);
			t.show();
		}
		return this.getModel().isBackButtonDisabled();
	}

	public void viewWillDisappear(){
	}

	public void viewWillAppear(){
	}

	public void viewDidAppear(){
	}

	public void onActivityPause(){
	}

	public void onActivityResume(){
	}

	public void invokePreviousButton(){
		if (!disablePreviousButton && this.getModel() instanceof SayUIQuestionInterface)
			((SayUIQuestionInterface)this.getModel()).invokePreviousButton();
	}

	public void invokeNextButton(){
		if (!disableNextButton && this.getModel() instanceof SayUIQuestionInterface)
			((SayUIQuestionInterface)this.getModel()).invokeNextButton(this.getAnswer());
	}

	public void invokeCustomButton(){

	}

	/**
	 * The default lets back navigation go ahead, and subclasses return false to consume the press.
	 */
	public boolean backSelected() {
		return true;
	}

	public void setCustomFontForView(Context context, View v){
		
		if (MuliTypeface == null)
			MuliTypeface = getFontFromResource(context, R.raw.mulilight);
		
		if (v instanceof TextView) 
			((TextView)v).setTypeface(MuliTypeface);
		else if (v instanceof EditText)
			((EditText)v).setTypeface(MuliTypeface);
	}
	
	public Typeface getTypeFace(Context context){
	
		if (MuliTypeface == null)
			MuliTypeface = getFontFromResource(context, R.raw.muliregular);
	
		return MuliTypeface;	
	}
	
	/**
	 * The raw resource is copied to a temporary file in the cache directory, because Typeface is
	 * built from a file path, and the file is deleted afterwards. The buffer size comes from
	 * available(), and the loop writes until read returns 0 or less. Returns null if an
	 * IOException occurs.
	 */
	private Typeface getFontFromResource(Context context, int resource){
		Typeface tf = null;
		try {
			InputStream is = context.getResources().openRawResource(resource);

			String path = context.getCacheDir() + "/" + "tmp" + ".raw";

			byte[] buffer = new byte[is.available()];
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));

			int l = 0;
			while((l = is.read(buffer)) > 0)
				bos.write(buffer, 0, l);
			bos.close();
			tf = Typeface.createFromFile(path);
			File f = new File(path);
			f.delete();

		} catch (IOException e) {
			Console.println("Could not load font");
		}
		return tf;
	}
}
