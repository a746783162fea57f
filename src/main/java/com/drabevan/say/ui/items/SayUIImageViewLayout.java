/*
 * Shows the question image inline, sized from its density-scaled bitmap and the screen size. If
 * the image is wider than the screen or taller than a third of it, tapping the image or the zoom
 * icon opens a fullscreen view. Zooming in saves the controller root view's children into
 * rootViews, swaps in a fullscreen layout and fades it in. Tapping done fades that layout out,
 * re-adds the saved children and fades the inline image back in. isZoomed picks the branch on each
 * click, and currentAnimator tracks the running fade so a new click can cancel it.
 */
package com.drabevan.say.ui.items;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIViewController;
import com.drabevan.say.ui.interfaces.SayUIQuestionInterface;
import com.dorvovik.Console;

import java.util.ArrayList;

public class SayUIImageViewLayout extends FrameLayout {

	/**
	 * Null when one of the three standard constructors is used, which leaves the bitmap null, so
	 * no sizing or click wiring happens.
	 */
	private SayUIQuestionInterface sayUIModel;
	private ImageView imageView;
	private ScaleGestureDetector SGD;
	private boolean isZoomed = false;
	private SayUIViewController sayUIViewControl;
	/**
	 * Children of the controller root view saved on zoom-in, then re-added in the same order on
	 * zoom-out.
	 */
	private ArrayList<View> rootViews;
	/**
	 * Cleared to null by the end and cancel listeners, so a non-null value means a fade is still
	 * running.
	 */
	private AnimatorSet currentAnimator;
	private int shortAnimationDuration;


	public SayUIImageViewLayout(Context context) {
		super(context);
		initImageView(context);

	}


	public SayUIImageViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initImageView(context);
	}

	public SayUIImageViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initImageView(context);
	}

	public SayUIImageViewLayout(Context context, SayUIQuestionInterface sayUIModel, SayUIViewController sayUIViewControl) {
		super(context);

		this.sayUIModel = sayUIModel;
		this.sayUIViewControl = sayUIViewControl;
		initImageView(context);

	}

	/**
	 * Example with screen 1080x1920 and density 2: a 200x100 bitmap scales to 400x200, and 640 >
	 * 200 with ratio 270 gives WRAP_CONTENT and CENTER. A 600x300 bitmap scales to 1200x600,
	 * giving ratio 90 and height 540.
	 */
	private void initImageView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.say_ui_image_view_layout, this, true);    
		float screen_density = context.getResources().getDisplayMetrics().density;

		imageView = (ImageView) findViewById(R.id.image_view);
		Bitmap image_bitmap = sayUIModel == null ? null : sayUIModel.getQuestionImage(context);
		imageView.setImageBitmap(image_bitmap);

		int layout_width, layout_height;

		int image_bitmap_width = getBitmapWidth (image_bitmap, screen_density);
		int image_bitmap_height = getBitmapHeight (image_bitmap, screen_density);

		// A null bitmap yields 0 from both helpers and skips all sizing, so no click listener is
		// attached.
		if(image_bitmap_width > 0 && image_bitmap_height > 0){
			layout_width = ViewGroup.LayoutParams.MATCH_PARENT;

			layout_height = SayUIViewController.getScreenSize(context).y / 3;

			if(layout_height > image_bitmap_height){

				// Screen width as an integer percentage of the scaled width, truncated. Above 100
				// means the image is narrower than the screen.
				int ration_height = SayUIViewController.getScreenSize(context).x * 100 / image_bitmap_width ;
				if( ration_height > 100)	{
					layout_height = ViewGroup.LayoutParams.WRAP_CONTENT ;
					imageView.setScaleType(ImageView.ScaleType.CENTER);
				}
				else{
					layout_height = image_bitmap_height * ration_height / 100;
				}
			}
			else{
				// Images at least a third of the screen tall keep that fixed height; narrow ones
				// are centered without scaling.
				if( image_bitmap_width < SayUIViewController.getScreenSize(context).x){
					imageView.setScaleType(ImageView.ScaleType.CENTER);
				}
			}

			// The zoom icon starts hidden and is shown only when the size test below passes.
			final ImageView zoom_btn = (ImageView)findViewById(R.id.image_icon);
			zoom_btn.setOnClickListener(this.onImageClickListener);
			zoom_btn.setVisibility(View.GONE);

			LayoutParams lp = new FrameLayout.LayoutParams(layout_width, layout_height);
			imageView.setLayoutParams(lp);			

			if(image_bitmap_width > SayUIViewController.getScreenSize(context).x ||
					image_bitmap_height > SayUIViewController.getScreenSize(context).y/ 3 ){
				imageView.setOnClickListener(this.onImageClickListener);
				zoom_btn.setVisibility(View.VISIBLE);
			}

			// Adds half the horizontal gap to the icon's right padding. For example, screen 1080
			// and width 400 add 340.
			if( image_bitmap_width < SayUIViewController.getScreenSize(context).x){
				//center icon
				int padding_right = (SayUIViewController.getScreenSize(context).x - image_bitmap_width) / 2;
				zoom_btn.setPadding(zoom_btn.getPaddingLeft(), zoom_btn.getPaddingTop(), zoom_btn.getPaddingRight() + padding_right, zoom_btn.getPaddingBottom());
			}
		}

	}

	/**
	 * Truncates the scaled width; for example, 101 at density 1.5 gives 151. Returns 0 for null.
	 */
	private int getBitmapWidth (Bitmap image_bitmap, float density){
		int bitmap_width = 0;
		if(image_bitmap == null){
			bitmap_width = 0;
		}
		else{
			float new_width = ((float)image_bitmap.getWidth() * density);
			bitmap_width = (int)(new_width);
		}
		return bitmap_width;

	}

	private int getBitmapHeight (Bitmap image_bitmap,float density){
		int bitmap_height = 0;
		if(image_bitmap == null){
			bitmap_height = 0;
		}
		else{
			float new_height = ((float)image_bitmap.getHeight() * density);
			bitmap_height = (int)(new_height);
		}
		return bitmap_height;

	}

	/**
	 * Shared by the image, the zoom icon and the fullscreen done button, so one handler toggles
	 * both directions.
	 */
	private OnClickListener onImageClickListener = new OnClickListener() {

		public void onClick(View v) {

			// Cancelling fires the running set's cancel listener. During a fade-out, that listener
			// restores the saved views before this click continues.
			if (currentAnimator != null) {
				currentAnimator.cancel();
			}

			if(!isZoomed){
				try{
					// The children must be captured before removeAllViews, because zoom-out
					// rebuilds the root view only from this list.
					rootViews = new ArrayList<View>();
					for(int i = 0;i<sayUIViewControl.rootView.getChildCount();i++){
						rootViews.add(sayUIViewControl.rootView.getChildAt(i));
					}

					sayUIViewControl.rootView.removeAllViews();

					LayoutInflater inflater = LayoutInflater.from(getContext());
					inflater.inflate(R.layout.say_ui_image_view_fullscreen_layout, sayUIViewControl.rootView);   
					// The fullscreen view gets the bitmap plus screen dimensions passed through
					// getPxInDp.
					SayUIImageView imageViewToZoomTo = (SayUIImageView) sayUIViewControl.rootView.findViewById(R.id.say_ui_image_view);
					imageViewToZoomTo.setImage(sayUIModel.getQuestionImage(getContext()),
							sayUIViewControl.getPxInDp(getContext(),
									SayUIViewController.getScreenSize(getContext()).x),
									sayUIViewControl.getPxInDp(getContext(),
											SayUIViewController.getScreenSize(getContext()).y));

					final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(imageViewToZoomTo, "alpha", 0f, 1f);
					fadeIn.setDuration(800);

					currentAnimator = new AnimatorSet();
					currentAnimator.setInterpolator(new DecelerateInterpolator());

					currentAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							currentAnimator = null;     
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							currentAnimator = null;
						}
					});
					currentAnimator.play(fadeIn);
					currentAnimator.start();
				}
				catch(Throwable e){  
					Console.println("No animation supported", e); 
				}

				final Button done_btn = (Button)sayUIViewControl.rootView.findViewById(R.id.say_ui_image_icon);
				done_btn.setText(sayUIModel.getStyleString("sayui-toolbar-done", "DONE"));
				// Passing this listener makes a done tap run the zoom-out branch.
				done_btn.setOnClickListener(this);

				sayUIViewControl.rootView.invalidate();

				// The flag flips as soon as the fade starts, not when it ends.
				isZoomed = true;
			}
			else{
				try{
					ImageView imageViewToZoomTo = (ImageView) sayUIViewControl.rootView.findViewById(R.id.say_ui_image_view);
					final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(imageViewToZoomTo, "alpha", 1f, 0f);
					fadeOut.setDuration(400);

					currentAnimator = new AnimatorSet();
					currentAnimator.setInterpolator(new DecelerateInterpolator());

					// Views are restored only after the fade-out ends, so the fullscreen image
					// stays visible while it fades.
					currentAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							currentAnimator = null;
							sayUIViewControl.rootView.removeAllViews();
							for(int i = 0;i<rootViews.size();i++){
								sayUIViewControl.rootView.addView(rootViews.get(i));
								// After a toolbar is re-added, its visibility is set to GONE and
								// back to VISIBLE in a posted runnable, which runs later on the UI
								// thread.
								if(rootViews.get(i) instanceof SayUIToolbar){
									final SayUIToolbar say_ui_toolbar = (SayUIToolbar) rootViews.get(i);
									say_ui_toolbar.post(new Runnable() {
								        public void run() {
								        	say_ui_toolbar.setVisibility(View.GONE);
								        	say_ui_toolbar.setVisibility(View.VISIBLE);
								        }
								    });
								}
							}

							fadeInImageView();

						}

						@Override
						public void onAnimationCancel(Animator animation) {
							currentAnimator = null;

							sayUIViewControl.rootView.removeAllViews();
							for(int i = 0;i<rootViews.size();i++){
								sayUIViewControl.rootView.addView(rootViews.get(i));
							}
							fadeInImageView();
						}
					});
					currentAnimator.play(fadeOut);
					currentAnimator.start();
				}
				catch(Throwable e){
					// If the fade-out cannot be set up, the saved views are restored at once with
					// no inline fade-in.
					Console.println("No animation supported", e);
					sayUIViewControl.rootView.removeAllViews();
					for(int i = 0;i<rootViews.size();i++){
						sayUIViewControl.rootView.addView(rootViews.get(i));
					}

				}
				sayUIViewControl.rootView.invalidate();

				isZoomed = false;

			}
		}
	};

	/**
	 * Fades the inline image from transparent to opaque over 800 ms after the root view is
	 * rebuilt; its listener does nothing.
	 */
	private void fadeInImageView() {

		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f);
		fadeIn.setDuration(800);    

		AnimatorSet animIn = new AnimatorSet();

		animIn.setInterpolator(new DecelerateInterpolator());
		animIn.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animIn.play(fadeIn);
		animIn.start();

	}
	
}
