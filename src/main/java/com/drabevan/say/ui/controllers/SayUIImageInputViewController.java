package com.drabevan.say.ui.controllers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIActivityResultListener;
import com.drabevan.say.ui.interfaces.SayUIImageInputInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @class SayUIImageInputViewController
 * 
 * Controller for image question. 2 ways to get an image
 * 1. Take photo with in-device camera
 * 2. Choose existing image from Gallery.
 * 
 * Handles - Image click, viewing image, re-taking photos.
 */

public class SayUIImageInputViewController extends SayUIViewController implements SayUIActivityResultListener
{
	SayUIImageInputInterface imageInputModel;
	private RelativeLayout imagerelativelayout = null;
	
	/**
	 * Stays -1 until the camera is launched, so results arriving before then never match this
	 * request code.
	 */
	protected int ACTION_TAKE_PHOTO = -1;					// If hook to the TAKE PHOTO Activity is available, this will contain the requestcode
	protected int ACTION_PICK_IMAGE = -1;
	private int img_content_view_width = 0;
	private int img_content_view_height = 0;
	private int orientation = -1;					// Contains orientation value of current picture.
	private View orientationView = null;
	
	private Uri image_uri = null;				// Image URI for current photo
	
	/**
	 * Shared by every instance of this class, so a new controller sees and can recycle the bitmap
	 * left by the previous one.
	 */
	private static Bitmap currentbitmap = null;  
	/**
	 * Set to false once a bitmap from the answer packet is shown, and never set back to true in
	 * this class, so later constructions stop clearing the shared bitmap.
	 */
	private static boolean doCleanOutBitmap = true;
	
	/**
	 * Lets the dialog's anonymous listener pass this controller as the result listener.
	 */
	public SayUIImageInputViewController iivc = this;		// Used as activity result listener.
	
	private Context currentactivitycontext;
	
	private SayUIPhotoPreview photoPreview;
	
	public SayUIImageInputViewController(Context context) 
	{
		super(context);
		initViews(context, null);
	}
	
	public SayUIImageInputViewController(Context context, SayUIImageInputInterface imageinput_model) 
	{
		super(context);
		imageInputModel = imageinput_model;
		initViews(context, null);		
	}
	
	@Override
	public SayUIInterface getModel()
	{
		return imageInputModel;
	}

	/**
	 * initViews
	 * 
	 * @param context
	 * @param attrs
	 * 
	 * Programmatically create and add the views.
	 */
	private void initViews(Context context, AttributeSet attrs) 
	{	
		// Save the context for later use
		currentactivitycontext = context;

		View tb = getBottomToolbar(context);
		
		rootView = new RelativeLayout(context);
	    
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		// Must run after imageInputModel is set; the one-argument constructor leaves it null and
		// fails here.
		rootView.setBackgroundColor(imageInputModel.getColorForIdentifier("C5"));

		
		// Inflate the layout from xml
		LayoutInflater.from(context).inflate(R.layout.say_ui_photo_capture_layout, rootView);

		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.photo_capture_layout);
		
		// Set up to the textview for question
		TextView txt_view = getQuestionTextView(context, imageInputModel.getHtmlQuestionText(), imageInputModel.getColorForIdentifier("C2"));
		int DP_20 = getDpInPx(context, 20);
		txt_view.setPadding(DP_20, DP_20, DP_20, DP_20);
		ll.addView(txt_view, 0);
		
		// Add Click-listener for photo preview
		imagerelativelayout = (RelativeLayout)rootView.findViewById(R.id.photo_capture_view);
		imagerelativelayout.setOnClickListener(new PhotoCaptureOnClickListener());
		imagerelativelayout.setBackgroundColor(imageInputModel.getColorForIdentifier("C7"));
		
		// Programmatically resize to 2/5 of screen size.
		LinearLayout.LayoutParams irlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				SayUIViewController.getScreenSize(currentactivitycontext).y * 2/5);
		imagerelativelayout.setLayoutParams(irlp);

		TextView tap_to_add_text = (TextView)rootView.findViewById(R.id.tap_to_add_text);
		tap_to_add_text.setText(imageInputModel.getStyleString("sayui-image-input-take-photo-txt", "Tap to take/upload"));
		tap_to_add_text.setTextColor(imageInputModel.getColorForIdentifier("C5"));
		
		setCustomFontForView(context, tap_to_add_text);

		ImageView tap_to_add_img = (ImageView)rootView.findViewById(R.id.tap_to_add_image);
		tap_to_add_img.getDrawable().setColorFilter(imageInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);

		orientationView = new NativeImageInputOrientationView(context);
		orientationView.setVisibility(View.GONE);
		
		rootView.addView(orientationView);

		rootView.addView(tb);
		
		photoPreview = new SayUIPhotoPreview(context);
		// The answer packet must be loaded before getCurrentPhotoPath, or the previous photo path
		// is not found.
		imageInputModel.setInitialValueFromAnswerPacket();
		setPic(imageInputModel.getCurrentPhotoPath());

		// Show the picture from the answer packet, if one was loaded
		if (currentbitmap != null) {
			displayPreview();
			// After displaying the packets picture, clearBitmap()'s job shouldn't be to remove the bitmap.
			doCleanOutBitmap = false;
		}

		// With no packet picture shown, any bitmap left over from another instance is recycled
		// here.
		if (doCleanOutBitmap) {
			SayUIImageInputViewController.clearBitmap (currentbitmap);
			doCleanOutBitmap = true;
		}
		
		validateAnswer();
	}
	
	

	/**
	 * validateAnswer
	 * 
	 * Validate the response with the image input model.
	 * Show Skip if the response is optional and no image is selected.
	 */
	public void validateAnswer()
	{
		String alert = imageInputModel.getToolbarText("NEXT");
		SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;
		
		// Check optional response
		if(imageInputModel.isOptionalResponse() && (currentbitmap == null)){
			 alert = imageInputModel.getToolbarText("SKIP");
			 state = SayUIToolbar.ToolbarState.StateSkip;
			 toolbar.updateNextButton(alert, state);
		} else{
			// validation - if any error
			if(!imageInputModel.validateAnswer()){
				alert = imageInputModel.getValidationErrorString();
				state =  SayUIToolbar.ToolbarState.StateInfo;
			}
			
			toolbar.updateNextButton(alert, state);
		}
	}
	
	@Override
	/**
	 * getAnswer
	 * 
	 * Returns the answer from the image input model.
	 * 
	 * @return Object with answer
	 */
	public Object getAnswer() 
	{
		return imageInputModel.getAnswer();
	}
	
	/**
	 * onOrientationChanged
	 * 
	 * Called on device orientation change. Does nothing.
	 * 
	 * @param newConfig
	 * @param context
	 */
	private void onOrientationChanged(Configuration newConfig, Context context)
	{
	}
	
	/**
	 * setWidthAndHeight
	 * 
	 * @param context
	 */
	private void setWidthAndHeight(Context context)
	{
		// Assume Portrait mode.
		img_content_view_width = getScreenWidth(context) - 50;
		// Height is width minus 50; for example a 1080 px screen gives width 1030 and height 980.
		img_content_view_height = img_content_view_width - 50;
		// If height greater than view height, then set to the available height.
		if(img_content_view_height > getScreenHeight(context)){
			img_content_view_height = getScreenHeight(context) - 150; 
		}
	}
	
	/**
	 * clearBitmap
	 *  
	 * @param bm
	 * 
	 * Recycles the given bitmap and resets the current bitmap.
	 */
	public static void clearBitmap(Bitmap bm) {
		// recycle frees the pixel memory, so any view still showing this bitmap must get a new one
		// first.
		if(bm != null){
			bm.recycle();
			System.gc();
		}
		currentbitmap = null;
	}
	
	@SuppressWarnings("deprecation")
	private int getScreenHeight(Context context)
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}

	@SuppressWarnings("deprecation")
	private int getScreenWidth(Context context)
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	/**
	 * onActivityResult
	 * 
	 * Overridden method from SayUIActivityResultListener interface.
	 * If request code matches ACTION_TAKE_PHOTO or ACTION_PICK_IMAGE, then handle the result data accordingly.
	 * 
	 * For ACTION_TAKE_PHOTO, the image is picked up from image_uri
	 * For ACTION_PICK_IMAGE, Intent will contain the image URI
	 */
	@Override
	public void onActivityResult(int req_code, int res_code, Intent intent)
	{
		// image_uri was set when the camera was launched; if it is null here, the getPath call
		// throws.
		if(req_code == ACTION_TAKE_PHOTO && res_code == Re4ctorActivity.RESULT_OK){
			Console.println("image_uri: "+image_uri.getPath());
			SayUIImageInputViewController.clearBitmap(currentbitmap);
			currentbitmap = null;
			handleCameraPhoto(intent);
			// The captured file is deleted only when the model reports the save succeeded, so a
			// failed save keeps it for retry.
			if (saveImageAnswer()) {
				// Remove the captured file once the answer is saved
				File f = new File(image_uri.getPath());
				f.delete();
				image_uri = null;
			}
			
			validateAnswer();
		}
		// The gallery result replaces the current bitmap; the gallery's own file is never deleted.
		if(req_code == ACTION_PICK_IMAGE && res_code == Re4ctorActivity.RESULT_OK) {
			photoPreview.previewImage.setImageDrawable(null);
			SayUIImageInputViewController.clearBitmap(currentbitmap);
			currentbitmap	= null;		// Remove potentially existing bitmap.
			handleLibraryPhoto(intent);
			saveImageAnswer();
			validateAnswer();
		}
	}

	/**
	 * saveImageAnswer
	 * 
	 * Call Save Image Answer in imageInputModel.
	 * 
	 * @return result of saving the image answer in the model.
	 */
	public boolean saveImageAnswer()
	{
		return imageInputModel.saveImageAnswer(image_uri);
	}
	
	
	/**
	 * Decodes only the bounds, so outWidth and outHeight are filled without allocating pixels.
	 */
	private BitmapFactory.Options getBitmapOptions(String currentphotopath) {
		BitmapFactory.Options bmOptions;
		bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		bmOptions.inPurgeable = true;
		try{
			BitmapFactory.decodeFile(currentphotopath, bmOptions);
		}catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bmOptions;
	}


	/**
	 * handleCameraPhoto
	 * 
	 * @param intent	Contains TAKE PHOTO action intent.
	 * 
	 * Called on result of Taking photo with in-device camera.
	 * 
	 */
	private void handleCameraPhoto(Intent intent)
	{
		// image_uri should already point to the captured photo
		// Notify that content has changed in order to update the photo metadata
		((Re4ctorActivity)currentactivitycontext).getContentResolver().notifyChange(image_uri, null);
		ContentResolver cr = ((Re4ctorActivity)currentactivitycontext).getContentResolver();
		cr.notifyChange(image_uri, null);
		
		// Read Orientation metadata from the photo
		Cursor cursor = cr.query(image_uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION},
			null, null, null);
				
		// Get orientation metadata from the photo
		if (cursor!=null){
			// The cursor is closed only when exactly one row is found and it can be read.
			if(cursor.getCount()==1){
				if (cursor.moveToFirst()){
					orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
					cursor.close();
				}
			}
		}
			
		try {
			int targetW = getScreenWidth(currentactivitycontext);
			int targetH = getScreenHeight(currentactivitycontext);

			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			bmOptions.inPurgeable = true;
			BitmapFactory.decodeFile(image_uri.getPath(), bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			// A zero screen size falls back to the photo size, which gives a scale factor of 1.
			if(targetW == 0)
				targetW = bmOptions.outWidth;
			if(targetH == 0)
				targetH = bmOptions.outHeight;
			// Determine how much to scale down the image
			int scaleFactor = 1;
			if ((targetW > 0) && (targetH > 0)) {
				// Integer division makes this a whole factor, taking the smaller axis; for example
				// a 4000x3000 photo on 1080x1920 gives min(3,1) = 1.
				scaleFactor = Math.min(photoW/targetW, photoH/targetH);
			}
    
			// Decode the image file into a Bitmap sized to fill the view
			bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = false;
			// Values below 1 are treated as 1 by BitmapFactory, so photos smaller than the screen
			// decode at full size.
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;
			bmOptions.inDither = false;
			currentbitmap = BitmapFactory.decodeFile(image_uri.getPath(), bmOptions);
			if(currentbitmap != null){
				// Modify the layout of the imagerelativelayout to contain the image panel.
				displayPreview();
			}
				
		} catch(Exception e) { Console.w(e.getMessage()); }
	}

	/**
	 * handleLibraryPhoto
	 * 
	 * @param intent	Contains ACTION_PICK_IMAGE intent	
	 * 
	 * Extracts file path from data received from Gallery
	 */
	private void handleLibraryPhoto(Intent intent)
	{
		if(intent != null){
			Uri _uri = intent.getData();
			String imageFilePath = "";
			if(_uri != null) {
				Cursor cursor = imageInputModel.getRootActivity().getContentResolver().query(_uri,
			       		new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION },
			       		null, null, null);
			       	// Get orientation metadata from the photo
					if (cursor!=null){
						// The cursor is closed only when exactly one row is found and it can be
						// read.
						if(cursor.getCount()==1){
							if (cursor.moveToFirst()) {
								orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
								imageFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
								cursor.close();
							}
						}
					}
					// DATA can be null for some providers; an empty or null path leaves the
					// preview unchanged.
					if(imageFilePath != null && !imageFilePath.equalsIgnoreCase("")){
						setPic(imageFilePath);
						if(currentbitmap != null) {
							// Modify the layout of the imagerelativelayout to contain the image panel.
							displayPreview();
						}

					}

				}
			}
	}
	
	/**
	 * setPic
	 * 
	 * @param currentphotopath	Path of image which is to be hooked up.
	 */
	private void setPic(String currentphotopath){
		// A null path clears the shared bitmap and leaves image_uri untouched.
		if (currentphotopath == null) {
			SayUIImageInputViewController.clearBitmap (currentbitmap);
		}
		else {
			// store the uri which points to the image file
			File file = new File(currentphotopath);
			// image_uri is only updated when the file exists; otherwise it keeps its earlier value
			// while decoding is still tried.
			if(file.exists()){
				image_uri = Uri.fromFile(file);
			}

			// If the screen size is unknown, the photo's own size is used.
			int targetW = getScreenWidth(currentactivitycontext);
			int targetH = getScreenHeight(currentactivitycontext);

			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			bmOptions.inPurgeable = true;
			BitmapFactory.decodeFile(currentphotopath, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			if(targetW == 0)
				targetW = bmOptions.outWidth;
			if(targetH == 0)
				targetH = bmOptions.outHeight;
			// Determine how much to scale down the image
			int scaleFactor = 1;
			if ((targetW > 0) && (targetH > 0)) {
				scaleFactor = Math.min(photoW/targetW, photoH/targetH);
			}
    
			// Decode the image file into a Bitmap sized to fill the view
			bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;
			bmOptions.inDither = false;
			// The old bitmap is recycled before the new decode so both are not held in memory at
			// once.
			SayUIImageInputViewController.clearBitmap(currentbitmap);

			try {
				currentbitmap = BitmapFactory.decodeFile(currentphotopath, bmOptions);
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				SayUIImageInputViewController.clearBitmap (currentbitmap);
				// Retries once after an OutOfMemoryError; if it fails again, currentbitmap stays
				// null.
				try {
					currentbitmap = BitmapFactory.decodeFile(currentphotopath, bmOptions);
				}catch (OutOfMemoryError e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	
	@Override
	public void handlePostDeserialize(SayUIViewController iivc)
	{
	}

	// Displays the preview identified by currentbitmap
	private void displayPreview() {
		// Removes the tap-to-add prompt so only the preview shows.
		imagerelativelayout.removeAllViews();
		imagerelativelayout.setBackgroundColor(Color.TRANSPARENT);

		// Programmatically resize to 2/5 of screen size.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				SayUIViewController.getScreenSize(currentactivitycontext).y * 2/5);
		photoPreview.previewLayout.setLayoutParams(lp);

		photoPreview.previewImage.setImageBitmap(currentbitmap);
		imagerelativelayout.addView(photoPreview.previewLayout);
	}
	
	
	/**
	 * @class SayUIPhotoPreview
	 * 
	 * Group a set of controlls used for preview of the image.
	 */
	private class SayUIPhotoPreview {
		public FrameLayout previewLayout;
		public LinearLayout retakeLayout;
		public TextView retakeText;
		public ImageView previewImage;
		
		public SayUIPhotoPreview(Context context) {
			previewLayout = new FrameLayout(context);
			LayoutInflater.from(context).inflate(R.layout.say_ui_photo_preview, previewLayout);
			retakeLayout = (LinearLayout)previewLayout.findViewById(R.id.retake_layout);
			retakeText = (TextView)previewLayout.findViewById(R.id.retake_text);
			setCustomFontForView(context, retakeText);
			retakeText.setText(imageInputModel.getStyleString("sayui-image-retake", "Re-take"));
			// 127 is about half of 255, making the retake bar semi-transparent over the image.
			retakeLayout.getBackground().setAlpha(127);
			previewImage = (ImageView)previewLayout.findViewById(R.id.photo_view);
		}
		
	};

	
	/**
	 * @class PhotoCaptureOnClickListener
	 * 
	 * Inner class to allow the application the open the camera or the gallery depending on the user click event.
	 *
	 */
	private class PhotoCaptureOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			// The dialog and the activity launch use the model's root activity, not the context
			// given at construction.
			currentactivitycontext = imageInputModel.getRootActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(currentactivitycontext);
			
			List<String> listItems = new ArrayList<String>();
			listItems.add(imageInputModel.getStyleString("sayui-image-input-camera-label", "Take photo"));
			listItems.add(imageInputModel.getStyleString("sayui-image-input-library-label", "Choose existing"));
			
			CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
			
			builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Item indexes follow the order of listItems: 0 is the camera, 1 is the
					// gallery.
					switch(item) {
						case 0: {
							// Construct filename
							String fileName = "image_"+System.currentTimeMillis()+".jpg";

							// Prepare ACTION IMAGE CAPTURE Intent
							Intent takePictureIntent = new  Intent(MediaStore.ACTION_IMAGE_CAPTURE);

							// Prepare image filepath and save it in image_uri
							File f = new File(Environment.getExternalStorageDirectory(), fileName);
							image_uri = Uri.fromFile(f);
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
							
							// Start activity to handle MediaStore.ACTION_IMAGE_CAPTURE
							SayUIActivityResultListener ac = iivc;
							// The returned request code is stored so onActivityResult can tell
							// this result apart.
							ACTION_TAKE_PHOTO = imageInputModel.startActivityWithListener(takePictureIntent, ac);
						}
						break;
						case 1: {
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							SayUIActivityResultListener ac = iivc;
							ACTION_PICK_IMAGE = imageInputModel.startActivityWithListener(intent, ac);

			    		}
						break;
					}
				}
			});
			builder.setNegativeButton(imageInputModel.getStyleString("cmd-close-txt", "Cancel"), new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int which) {
		    	     dialog.cancel();
		    	   }
		    	});

	        AlertDialog alertdialog= builder.create();

	        alertdialog.show();

		}
		
	};
	
	public class NativeImageInputOrientationView extends View
	{

		public NativeImageInputOrientationView(Context context)
		{
			super(context);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig)
		{
			// Forwards configuration changes from the hidden view to the controller.
			SayUIImageInputViewController.this.onOrientationChanged(newConfig, getContext());
			
		}
		
	}
}
