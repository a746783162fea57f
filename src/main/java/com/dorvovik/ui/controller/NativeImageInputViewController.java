/*
 * Builds an Android image-answer screen. It shows a tappable panel that offers a dialog to take a
 * camera photo or pick a gallery image, then shows the chosen picture and stores a size-limited
 * JPEG copy as the answer file. A tap starts an activity through the hosting Re4ctorActivity, with
 * this controller as the result listener. onActivityResult matches the returned request code
 * against the code saved at launch, decodes a screen-sized preview into the static currentbitmap,
 * and calls saveImageAnswer to write the file whose path getAnswerPacket later reports. The static
 * bitmap and the doCleanOutBitmap flag are shared by every instance, so a preview restored from a
 * saved answer survives into createContentView only while the flag is false.
 */
package com.dorvovik.ui.controller;

import android.app.Activity;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.Script;
import com.dorvovik.content.ImageInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class NativeImageInputViewController extends Re4ctorViewController implements InputViewController, ActivityResultListener{
	/**
	 * Preview bitmap shared by all instances. Every new decode first recycles the old one through
	 * clearBitmap. createContentView and setupCommands read it to decide whether to show the
	 * preview, the hint text and the next button.
	 */
	private static Bitmap currentbitmap = null;
	
	/**
	 * While true, createContentView discards the shared preview and setupCommands hides the next
	 * button. setInitialValueFromAnswerPacket sets it false to keep a restored image. Navigating
	 * with __gotonext or __gotoprevious sets it true again.
	 */
	private static boolean doCleanOutBitmap = true;
	
	private RelativeLayout imagerelativelayout =null;
	
	/**
	 * Root-view context captured on the last panel tap. The result handlers cast it to
	 * Re4ctorActivity for the content resolver, so they depend on a tap having happened in this
	 * instance first.
	 */
	private Context currentactivitycontext;
	
	private TextView tvchange;
	
	/**
	 * Request code returned by startActivityWithListener for the camera launch. It stays -1 until
	 * the camera is launched, and onActivityResult compares incoming codes against it.
	 */
	protected int ACTION_TAKE_PHOTO = -1;
	
	/**
	 * Request code of the gallery pick launch, with the same -1 default and the same use in
	 * onActivityResult as ACTION_TAKE_PHOTO.
	 */
	protected int ACTION_PICK_IMAGE = -1;

	/**
	 * Pixel width of the image panel, set by setWidthAndHeight both on creation and on
	 * configuration change.
	 */
	private int img_content_view_width = 0;
	
	private int img_content_view_height = 0;
	
	/**
	 * Public reference to this instance, handed to startActivityWithListener from inside the
	 * anonymous dialog listener.
	 */
	public NativeImageInputViewController niivc = this;
	
	/**
	 * File URI of the camera output, or of the file loaded by setPic. saveImageAnswer reads its
	 * path, and null means there is nothing to save.
	 */
	private Uri image_uri = null;
	
	private Button next_btn = null;
	
	/**
	 * Holds the ORIENTATION column read by either result handler's media query.
	 */
	private int orientation = -1;
	
	/**
	 * Hidden child view that exists only to receive configuration-change callbacks, added last to
	 * the layout by createContentView.
	 */
	private View orientationView = null;

	/**
	 * Absolute path of the stored answer image. When it is non-null, getAnswerPacket returns a
	 * MediaAnswerPacket instead of the empty answer.
	 */
	private String imageAnswerFilePath = null;
	
	/**
	 * Inner (non-static) view, so its callback can reach the controller's panel through
	 * onOrientationChanged.
	 */
	public class NativeImageInputOrientationView extends View{

		public NativeImageInputOrientationView(Context context) {
			super(context);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			onOrientationChanged(newConfig);
		}

	}

	/**
	 * Writes the new size straight into the panel's existing layout params. The panel must already
	 * have been built by createContentView, because imagerelativelayout is null before that.
	 */
	private void onOrientationChanged(Configuration newConfig) {
		setWidthAndHeight();
		imagerelativelayout.getLayoutParams().width = img_content_view_width;
		imagerelativelayout.getLayoutParams().height = img_content_view_height;
	}

	/**
	 * Example on a 720x1280 portrait screen: width 670, height 620. On a 1280x720 landscape screen
	 * the width is 1230 and the height 1180; 1180 exceeds 720, so the height becomes 570.
	 */
	private void setWidthAndHeight() {
    	img_content_view_width = getScreenWidth() - 50;
    	img_content_view_height = img_content_view_width - 50;
    	if(img_content_view_height > getScreenHeight()){
    		img_content_view_height = getScreenHeight() - 150;
    	}
	}
	
    /**
     * Assembles an outer RelativeLayout holding an optional inline title, the hint text, the image
     * panel placed below the hint, and the hidden orientation view. Any Throwable while building
     * replaces the whole content with a single message TextView.
     */
    public View createContentView() {

    	try{
    		
	       	// Drops the shared preview unless setInitialValueFromAnswerPacket has just restored
	       	// one.
	       	if (doCleanOutBitmap) {
	    		clearBitmap(currentbitmap);
	    		doCleanOutBitmap = true;
	    	}

	       	// The inner view class needs this outer instance, hence the qualified creation.
	       	orientationView = this.new NativeImageInputOrientationView(getContext());
	       	orientationView.setVisibility(View.GONE);
	       	
	        RelativeLayout rl = new RelativeLayout(getContext());
	        rl.setId(this.getNextUniqueViewId());
	        
	        LinearLayout.LayoutParams rlvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	        rl.setGravity(Gravity.CENTER);
	        rl.setLayoutParams(rlvlp);
	        
	        // set width / height
	    	setWidthAndHeight();
	        
	        LinearLayout.LayoutParams itvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
	        		LinearLayout.LayoutParams.WRAP_CONTENT);
	        
	        LayoutParams iw_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	      
	        LayoutParams tv_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        
	        // parameters for the centred "tap to change" text view
	        LayoutParams tvchange_lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        
	        // Panel params use the size from setWidthAndHeight, are centred, and get a BELOW rule
	        // for the hint text once its id exists.
	        LayoutParams fl_lp = new LayoutParams(img_content_view_width, img_content_view_height);
	        fl_lp.setMargins(0, 5, 0, 0);
	        
	        fl_lp.addRule(RelativeLayout.CENTER_IN_PARENT, rl.getId() );
	        	        
	        // With an inline title present, the hint text is placed below the title, and the panel
	        // in turn sits below the hint.
	        if (hasInlineTitle()) {
	        	InlineTitleView iltv = createInlineTitleView(); 
	        	tvchange_lp.addRule( RelativeLayout.BELOW, iltv.getId());
	        	rl.addView(iltv, itvlp);
	        }
	        // hint text, shown once an image has been chosen
	        tvchange = new TextView(getContext());
	        tvchange.setId(this.getNextUniqueViewId());
		    TextProperties tp = reactorSection.getStyleFont( "subtitle-text-font",  this.getStyleClass());
		    tp.setTextColor( reactorSection.getStyleColor("subtitle-text-clr", this.getStyleClass(), Color.parseColor("#1F1F1F") ) );
		    tp.setOnTextView(tvchange);
		    tvchange.setText( reactorSection.getStyleString( "image-input-tap-to-change-txt", this.getStyleClass(), "(tap to change image)") );
		    tvchange.setGravity(Gravity.CENTER);
	        // Hint stays hidden until a preview bitmap exists; the result handlers make it visible
	        // later.
	        if(currentbitmap == null){
	        	tvchange.setVisibility(View.GONE);     	
	        }
		    rl.addView(tvchange, tvchange_lp);
	        fl_lp.addRule( RelativeLayout.BELOW, tvchange.getId());
	        
	        imagerelativelayout = new RelativeLayout(getContext());
	        imagerelativelayout.setId( this.getNextUniqueViewId() );
	        imagerelativelayout.setBackgroundColor( reactorSection.getStyleColor("image-input-layout-bkg-clr", this.getStyleClass(), Color.parseColor("#CDCDCD")) ); 
	        imagerelativelayout.setPadding(5, 2, 5, 2);
	        iw_lp.addRule(RelativeLayout.CENTER_IN_PARENT, imagerelativelayout.getId() );
	        
	        ImageView iw = new ImageView(getContext());
	        iw.setId( this.getNextUniqueViewId() );
	        
	        // Looks up the placeholder icon from the style; when the section has no drawable for
	        // that name, the platform camera icon is used.
	        String camera_img =  reactorSection.getStyleValue("image-input-take-photo-img", this.getStyleClass());
	        
	        Drawable drawable = getSection().getDrawable(camera_img);
	        
	        if (drawable == null)
	            drawable = this.getContext().getResources().getDrawable(android.R.drawable.ic_menu_camera);
	        
	        if ( drawable instanceof  BitmapDrawable )
	            ((BitmapDrawable)drawable).setGravity( Gravity.CENTER );
	        
		    iw.setImageDrawable(drawable);
	        
	        imagerelativelayout.addView(iw, iw_lp);
	        
	        TextView tv = new TextView(getContext());
	        tv.setId(this.getNextUniqueViewId());
		    TextProperties tp1 = reactorSection.getStyleFont( "subtitle-text-font", this.getStyleClass() );
		    tp1.setTextColor( reactorSection.getStyleColor("subtitle-text-clr", this.getStyleClass(), Color.parseColor("#1F1F1F") ) );
		    tp1.setOnTextView(tv);
	        tv.setText( reactorSection.getStyleString( "image-input-take-photo-txt", this.getStyleClass(), "Tap to add image" ) );
		    tv.setGravity(Gravity.CENTER);
		        

	        // Placeholder text is placed under the icon inside the panel.
	        tv_lp.addRule(RelativeLayout.BELOW, iw.getId());
	        tv_lp.addRule(RelativeLayout.CENTER_HORIZONTAL, imagerelativelayout.getId() );
	        
	        // Each tap builds a new two-item dialog. Item index 0 is the camera and index 1 is the
	        // library, matching the order items are added to listItems and the switch below.
	        class ImageAttachListener implements View.OnClickListener{

				@Override
				public void onClick(View v) {
					// The root view's context is used as the activity, and is later cast to
					// Re4ctorActivity.
					currentactivitycontext =  v.getRootView().getContext();
					
					 AlertDialog.Builder builder = new AlertDialog.Builder(currentactivitycontext);

					 List<String> listItems=new ArrayList<String>();
					 listItems.add( reactorSection.getStyleString( "image-input-camera-label", NativeImageInputViewController.this.getStyleClass(), "Take photo" ) );
					 listItems.add( reactorSection.getStyleString( "image-input-library-label", NativeImageInputViewController.this.getStyleClass(), "Choose existing" ) );
					 CharSequence[] charSequenceItems=listItems.toArray(new CharSequence[listItems.size()]);
					 builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case 0:	
										// Uses a timestamped name in the external storage root.
										// The camera writes the full image to image_uri through
										// EXTRA_OUTPUT, so handleCameraPhoto reads that file
										// rather than the result intent.
										String fileName = "image_"+System.currentTimeMillis()+".jpg";

										Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										
										File photoFile = new File(Environment.getExternalStorageDirectory(), fileName );
										image_uri = Uri.fromFile(photoFile);
										takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
										
										ActivityResultListener resultListener = NativeImageInputViewController.this.niivc;
										
										// Saves the returned request code so onActivityResult can
										// tell which action finished.
										ACTION_TAKE_PHOTO = ((Re4ctorActivity) currentactivitycontext).startActivityWithListener( takePictureIntent, resultListener);
										break;
									case 1:
										// Picks from the external images collection; the result
										// intent carries the content URI of the chosen item.
										final Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
										
										ActivityResultListener resultListener1 = NativeImageInputViewController.this.niivc;
										
										ACTION_PICK_IMAGE = ((Re4ctorActivity) currentactivitycontext).startActivityWithListener(intent, resultListener1);
										break;
								}
							}
				     });
					 // The negative button only cancels the dialog, leaving the request codes and
					 // image_uri unchanged.
					 builder.setNegativeButton( reactorSection.getStyleString( "cmd-close-txt", NativeImageInputViewController.this.getStyleClass(), "Cancel" ), new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int id) {
					      dialog.cancel();
					      }
					 });
				
					 AlertDialog alertdialog = builder.create();
					 alertdialog.show();
				}
				
	        }
	        
	        imagerelativelayout.setOnClickListener(new ImageAttachListener());
	        imagerelativelayout.addView(tv, tv_lp);
	        
	        rl.addView(imagerelativelayout, fl_lp);
	        
	        // A surviving preview replaces the placeholder icon and text with a full-size
	        // ImageView on a transparent background, matching what the result handlers do after a
	        // new image.
	        if (currentbitmap != null) {
				imagerelativelayout.removeAllViewsInLayout();
				imagerelativelayout.setBackgroundColor(Color.TRANSPARENT);
				
				ImageView imgv = new ImageView(getContext());
				RelativeLayout.LayoutParams im_lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				
				imgv.setImageBitmap(currentbitmap);
				
				imagerelativelayout.addView(imgv, im_lp);
			}
	         
	        rl.addView( orientationView );
	        
	        return rl;
    	}catch (Throwable e){
    		TextView tv;
    		try {
    			Console.println("e: " + e.getMessage() );
    			
    			tv = new TextView(this.getContext());
    			tv.setText("Camera not supported on this device");
    		} catch (Throwable e2) {
    			Console.println("e2: " + e2.getMessage() );
    			
    			tv = new TextView(this.getContext());
    			tv.setText("Camera not supported on this device");
    		}
    		return tv;
    	}
    }
    
    /**
     * Recycles the given bitmap and requests a collection. It then always nulls the shared field,
     * whichever bitmap was passed.
     */
    public static void clearBitmap( Bitmap bm ) {
    	if( bm != null ) {
    	    bm.recycle();
    	    System.gc();
    	}
    	currentbitmap = null;
    }
    
    /**
     * Reads the default display metrics on each call, so the value follows rotation.
     */
    private int getScreenHeight(){
    	DisplayMetrics  displaymetrics = new DisplayMetrics();
    	WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(displaymetrics);
    	return displaymetrics.heightPixels;
    }
    
    /**
     * Same lookup as getScreenHeight, returning the width in pixels.
     */
    private int getScreenWidth(){
    	DisplayMetrics  displaymetrics = new DisplayMetrics();
    	WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(displaymetrics);
    	return displaymetrics.widthPixels;
    }

    @Override
    public void revalidate() {
    	super.revalidate();
    }
    
    /**
     * Casts the content object, so it throws ClassCastException if that object is not an
     * ImageInput.
     */
    public ImageInput getImageInput(){
    	return ( (ImageInput)contentObject );
    }
    
    /**
     * Decodes in two passes: a bounds-only pass reads the photo size, then a subsampled pass
     * builds the preview. Example: a 1440x2560 photo on a 720x1280 screen gives min(2,2) = 2, so
     * the preview is 720x1280. If either screen size is 0, the photo's own size is used instead,
     * which gives a factor of 1.
     */
    private void setPic(String currentphotopath) {

    	File file = new File(currentphotopath); 
    	// image_uri changes only when the file exists; otherwise the previous URI is kept for
    	// saveImageAnswer.
    	if (file.exists()) {
			image_uri = Uri.fromFile(file);
		}
 	    
	    // Get the dimensions of the screen
	    int targetW = getScreenWidth();
	    int targetH = getScreenHeight();
	
	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions1 = new BitmapFactory.Options();
	    bmOptions1.inJustDecodeBounds = true;
	    bmOptions1.inPurgeable = true;
	    BitmapFactory.decodeFile(currentphotopath, bmOptions1);
	    int photoW = bmOptions1.outWidth;
	    int photoH = bmOptions1.outHeight;
	
	    if (targetW == 0) {
	    	targetW = bmOptions1.outWidth;
	    }
	    
		if (targetH == 0) {
			targetH = bmOptions1.outHeight;
		}

	    // Determine how much to scale down the image
	    int scaleFactor = 1;
	    if ((targetW > 0) && (targetH > 0)) {
	    	// For a photo smaller than the screen, the integer division yields 0, which
	    	// BitmapFactory treats like a sample size of 1.
	    	scaleFactor = Math.min(photoW/targetW, photoH/targetH);
	    }
	    
	    // Decode the image file into a Bitmap sized to fill the view
	    BitmapFactory.Options bmOptions2 = new BitmapFactory.Options();
	    bmOptions2.inJustDecodeBounds = false;
	    bmOptions2.inSampleSize = scaleFactor;
	    bmOptions2.inPurgeable = true;
	    bmOptions2.inDither = false;
	
	    // The old preview is recycled before decoding. After an OutOfMemoryError the decode is
	    // retried once with the same options, and if that also fails currentbitmap stays null.
	    clearBitmap(currentbitmap);
		try {
			currentbitmap = BitmapFactory.decodeFile(currentphotopath, bmOptions2);
		}
		catch( OutOfMemoryError e ) {
			e.printStackTrace();
			clearBitmap(currentbitmap);
			try {
				currentbitmap = BitmapFactory.decodeFile(currentphotopath,  bmOptions2);
			}catch( OutOfMemoryError e1 ) {
				e1.printStackTrace();
			}
		}
	}

    /**
     * __upload targets are swallowed. Navigation targets reset the cleanup flag before delegating.
     * The saveform macro writes the answer locally without delegating.
     */
    @Override
	public void invokeTarget(String target) {
    	if( target.startsWith("__upload") ) {
			return;
    	}
    	
		if( target.startsWith("__gotonext") || target.startsWith("__gotoprevious") ) {
			doCleanOutBitmap = true;
			super.invokeTarget(target);
		}
		else if ( Script.isMacro(target, "saveform") ) {
		    long formSaveStartTime = System.currentTimeMillis();
		    
		    AnswerPacket ans_pack = this.getAnswerPacket();
		    
			ReactorPacket[] ret;
			// A positive shared form save id adds a FormSaveId packet, so the order is
			// ClientStartTime, then the optional FormSaveId, then the answer.
			if ( FormViewController.formSaveId > 0) {
				ret = new ReactorPacket[] { new AnswerPacket(this.getSection().getId(), "ClientStartTime",
						Long.toString(formSaveStartTime)),
						new AnswerPacket(this.getSection().getId(), "FormSaveId",
								Long.toString(FormViewController.formSaveId)), ans_pack };
			} else {
				ret = new ReactorPacket[] { new AnswerPacket(this.getSection().getId(), "ClientStartTime",
						Long.toString(formSaveStartTime)), ans_pack };
			}
			
			// Wraps the packet array in an answer packet carrying the inner answer's id, and saves
			// it under the same start time recorded above.
			AnswerPacket newPacket = new AnswerPacket(this.getSection().getId(), ans_pack.answerId, ret);
		    FormFileStore.saveForm(newPacket, formSaveStartTime);		    		    
		}

		else
			super.invokeTarget(target);
	}
    
    
    /**
     * Only media answers are restored. setPic decodes the stored file into the preview and points
     * image_uri at it, and clearing the flag keeps that preview through the next
     * createContentView.
     */
    @Override
    public void setInitialValueFromAnswerPacket( AnswerPacket ap ) {
		if(ap instanceof MediaAnswerPacket ) {
			MediaAnswerPacket media_answer = (MediaAnswerPacket) ap;
			
			// load the stored image file before the view is set up
			imageAnswerFilePath = media_answer.getFilePath();
			setPic( imageAnswerFilePath );
			doCleanOutBitmap = false;
		}
	}
    
    @Override
    public AnswerPacket getAnswerPacket() {
    	// Uses code 31 with the file path and JPEG mime type once an image is saved, otherwise
    	// code 10 with value -1.
    	return imageAnswerFilePath != null ? new MediaAnswerPacket(31, getSection().getId(), getObject().getObjectId(), imageAnswerFilePath, "image/jpeg") : 
    										 new AnswerPacket(10, getSection().getId(), getObject().getObjectId(), -1);
    	
    }
    
    @Override
    public boolean validateAnswer( boolean show_message ) {
    	// Never blocks progress; whether an answer may be skipped is handled by the skip button in
    	// setupCommands.
    	return true;
    }
    
    /**
     * Hides the upload, new, capture_img_cmd and new_img_cmd buttons. The next button is hidden
     * until a preview exists and no cleanup is pending, and skip is shown only for optional
     * responses.
     */
    @Override
	public void setupCommands() {
		super.setupCommands();
		
		Button upload_btn = getUploadButton();
		if (upload_btn != null)
            upload_btn.setVisibility( View.GONE );
		
		Button new_btn = getNewButton();
		if (new_btn != null)
            new_btn.setVisibility( View.GONE );
		
		// Kept in a field so the result handlers can reveal it after a successful decode.
		next_btn = getNextButton();
				
		if (next_btn != null) {
			if (currentbitmap == null || doCleanOutBitmap)
				next_btn.setVisibility(View.GONE);
		}
		
		for (String btn_id : new String[] { "capture_img_cmd", "new_img_cmd" }) {
		    Button b = this.getCommandButton(btn_id);
		    if (b != null) {
                b.setVisibility( View.GONE );
            }
		}
		
		boolean optinal_response = this.getObject().getBooleanProperty("optional_response", false);
		Button b_skip = getSkipButton();
		// Both branches of the inner if run only when a skip button exists.
		if (b_skip != null)
		if ( optinal_response ) {
	         b_skip.setEnabled(true);
	         b_skip.setVisibility( View.VISIBLE );
		}
        else {
        	b_skip.setEnabled(false);
        	b_skip.setVisibility( View.GONE );
        }
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}
	
	@Override
	public void viewDidAppear() {
		Console.println( "viewDidAppear " + this );
		
		super.viewDidAppear();
	}
	
	@Override
	public void viewWillDisappear() {
		Console.println("Image input viewWillDisappear");
		
		super.viewWillDisappear();
	}

    /**
     * Prefers the button with id upload_cmd, and falls back to any button whose target contains
     * __upload.
     */
    public Button getUploadButton() {
		Button b = super.getCommandButton("upload_cmd");
		if (b == null) {
			b = super.getCommandButtonContainingTarget("__upload");
		}
		return b;
	}
    
    public Button getNewButton() {
		return super.getCommandButtonContainingTarget("__new");
	}
 
    public Button getNextButton() {
		return super.getCommandButton("next_cmd");
	}
    
    public Button getSkipButton() {
        return getCommandButton( "skip_cmd" );
    }
    
    /**
     * Bounds-only decode that fills outWidth and outHeight. saveImageAnswer reuses the returned
     * object for the real decode by switching inJustDecodeBounds off.
     */
    private BitmapFactory.Options getBitmapOptions( String currentphotopath ) {
    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    bmOptions.inPurgeable = true;
	  
	    try {
		    BitmapFactory.decodeFile(currentphotopath, bmOptions);
	    }
	    catch( OutOfMemoryError e ) {
			e.printStackTrace();
		}
	    
	    return bmOptions;
    }
    
    /**
     * Returns false when no image URI is pending. Limits come from the input's max-width and
     * max-height properties (default 1280 each), and the JPEG quality from the
     * image-compression-ratio style (default 80).
     */
    public boolean saveImageAnswer(){
   		if ( this.image_uri == null ) {
   			return false;
   		}
   		   			
	    int targetW = getImageInput().getPropertyInt("max-width", 1280 );
	    int targetH = getImageInput().getPropertyInt( "max-height", 1280 );
	    int compression = Integer.parseInt( reactorSection.getStyleString("image-compression-ratio", this.getStyleClass(), "80" ) );
		String img_path = image_uri.getPath();
		
	    // The larger limit bounds both axes; for example max-width 1280 and max-height 800 give
	    // 1280.
	    int max_size = targetW >= targetH ? targetW : targetH; 
	    
		// A non-positive limit copies the source file byte for byte, with no re-encoding.
		if ( max_size <= 0 ) {

			File image_answer_file = this.getSection().getReactorController().getAnswerStorage().getNewImageAnswerFile( this.getObject().getObjectId() );
			try {
				this.copyImageFile( new File( img_path ), image_answer_file );
			}catch ( Throwable t ) {
				Console.println("Could not copy image file",  t );
				return false;
			}
			this.imageAnswerFilePath = image_answer_file.getAbsolutePath();
			return true;
		}
		else {
	   	   	BitmapFactory.Options bmOptions = this.getBitmapOptions( img_path );
			Bitmap bm = null;
			
			BufferedOutputStream bos = null;
			
			try {
				bmOptions.inJustDecodeBounds = false;
				int scaleFactor = 1;
			    if ( max_size != 0 ) {
			    	// Example: a 4000x3000 source with limit 1280 gives min(3,2) = 2, so the
			    	// decode yields 2000x1500.
			    	scaleFactor = Math.min( ( bmOptions.outWidth / max_size ), ( bmOptions.outHeight / max_size ) );
			    }
			    bmOptions.inSampleSize = scaleFactor;
 						
				// retry with a growing sample size when decoding or saving fails
				for (int i = 0; i < 10; ++i) { 
    				try {
							System.gc();
							
							bm = BitmapFactory.decodeFile( img_path, bmOptions );  

							if ( bm != null ) {
		    				float scale = 1;
			    			// After a real decode, outWidth and outHeight hold the decoded size.
			    			// Continuing the example, scale = min(1280/2000, 1280/1500) = 0.64,
			    			// which gives 1280x960.
			    			if(max_size != 0 && (bmOptions.outWidth > max_size || bmOptions.outHeight > max_size)) {
								float scale_width = (float)max_size / bmOptions.outWidth;
								float scale_height = (float)max_size / bmOptions.outHeight;
								scale = Math.min( scale_width, scale_height );
			    			}
			    			
			    			if ( scale > 1 ) { //Never expand the image
			    				scale = 1;
			    			}
									    			
							if ( scale != 1 ) {
								Bitmap new_bm = Bitmap.createScaledBitmap( bm, (int) ( bmOptions.outWidth * scale ), (int) ( bmOptions.outHeight * scale ), false );
					    		bm.recycle();
					    		bm = new_bm;
							}
				    		
		    		    	// Each attempt asks the answer storage for a new file for this object.
		    		    	File image_answer_file = this.getSection().getReactorController().getAnswerStorage().getNewImageAnswerFile( this.getObject().getObjectId() );
		    		    	
		    				bos = new BufferedOutputStream(new FileOutputStream(image_answer_file) );
		    				
		    				bm.compress(Bitmap.CompressFormat.JPEG, compression, bos);
		    	        
		    		        bos.flush();
		    				
		    				// Only a fully written JPEG sets the answer path that getAnswerPacket
		    				// reports.
		    				imageAnswerFilePath = image_answer_file.getAbsolutePath();
		    				Console.println("image answer " + imageAnswerFilePath + " saved");
									
							return true;
						}
						break;
					}
					catch( Throwable e ) {
						Console.println("Could not scale image and save image answer", e );
	    				
	    				if (bm != null) {
	    					bm.recycle();
	    					bm = null;
	    				}
	    				Console.println( "" );

			    		bmOptions.inSampleSize++;
				    	Console.println( "Re-trying with sample size " + bmOptions.inSampleSize );
					}
				}
			}catch ( Throwable t ) {
				Console.println( "Could not scale image and save image answer", t );
			}finally {
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (IOException e) {
					
				}
				if (bm != null) {
					bm.recycle();
				}
			}

		}
    	return false;
    }
    
    /**
     * Copies in 50000-byte chunks until read returns -1, overwriting dst, and closes both streams
     * even when copying fails.
     */
    private void copyImageFile( File src, File dst ) throws IOException {
    	FileInputStream fis = null;
    	FileOutputStream fos = null;
    	try {
    		fis = new FileInputStream( src );
    		fos = new FileOutputStream( dst );
    		byte[] buf = new byte[50000];
    		for( int rcount = fis.read(buf); rcount != -1; rcount=fis.read(buf) )
    			fos.write( buf, 0, rcount );
    	}
    	finally {
    		if( fis != null ) fis.close();
    		if( fos != null ) fos.close();
    	}
    }

	/**
	 * Ignores the intent and works from image_uri set when the camera was launched. It reads the
	 * orientation, decodes a preview with the same scaling rule as setPic, and on success reveals
	 * the next button and hint text and swaps the panel contents for the photo.
	 */
	private void handleCameraPhoto(Intent intent) {
		
		((Re4ctorActivity) currentactivitycontext).getContentResolver().notifyChange(image_uri, null);
		ContentResolver cr = ((Re4ctorActivity) currentactivitycontext).getContentResolver();
    	
		cr.notifyChange(image_uri, null);
    	
		String [] proj = {MediaStore.Images.Media.DATA, 
                MediaStore.Images.ImageColumns.ORIENTATION};
		
		// The row is used only when the query returns exactly one row; the cursor is closed only
		// on that path.
		Cursor cur = cr.query(image_uri, proj, null, null, null);
		if(cur!= null && cur.getCount() == 1) {
			if (cur.moveToFirst()) { 
        			orientation = cur.getInt(cur.getColumnIndex( MediaStore.Images.ImageColumns.ORIENTATION ) );
        		cur.close();
        	}
		}
		
		try {
		    int targetW = getScreenWidth();
		    int targetH = getScreenHeight();
		    
		    // Get the dimensions of the bitmap
		    BitmapFactory.Options bmOptions1 = new BitmapFactory.Options();
		    bmOptions1.inJustDecodeBounds = true;
		    bmOptions1.inPurgeable = true;
		  
			BitmapFactory.decodeFile(image_uri.getPath(), bmOptions1);
			
			
		    int photoW = bmOptions1.outWidth;
		    int photoH = bmOptions1.outHeight;
		
		    if (targetW == 0) {
				targetW = bmOptions1.outWidth;
		    }
		    
    		if (targetH == 0) {
    			targetH = bmOptions1.outHeight;
    		}
    		
		    // Determine how much to scale down the image
		    int scaleFactor = 1;
		    if ((targetW > 0) && (targetH > 0)) {
		    	scaleFactor = Math.min(photoW/targetW, photoH/targetH);
		    }
		    
			// Decode the image file into a Bitmap sized to fill the view
			BitmapFactory.Options bmOptions2 = new BitmapFactory.Options();
		    bmOptions2.inJustDecodeBounds = false;
		    bmOptions2.inSampleSize = scaleFactor;
		    bmOptions2.inPurgeable = true;
		    bmOptions2.inDither = false;
			
			currentbitmap = BitmapFactory.decodeFile(image_uri.getPath(), bmOptions2);
			if (currentbitmap != null) {
				if (next_btn != null) {
					next_btn.setVisibility(View.VISIBLE);
				}
				// show hint text
				tvchange.setVisibility(View.VISIBLE);     
				imagerelativelayout.removeAllViewsInLayout();
				imagerelativelayout.setBackgroundColor(Color.TRANSPARENT);
				
				ImageView imgv = new ImageView(getContext());
				RelativeLayout.LayoutParams im_lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				
				imgv.setImageBitmap(currentbitmap);
				
				imagerelativelayout.addView(imgv, im_lp);
			}
		}
		catch(Exception e) {
			// Exceptions while decoding or updating views are logged as warnings, leaving the
			// placeholder in place.
			Console.w( e.getMessage() );
		}
	}
	
	/**
	 * Resolves the picked content URI to a file path through the DATA column, accepting exactly
	 * one row. setPic then loads that path and also points image_uri at it, which is the file
	 * saveImageAnswer later re-encodes.
	 */
	private void handleLibraryPhoto(Intent intent) {
		if (intent != null) {
			Uri _uri = intent.getData();
			String imageFilePath = "";
			if (_uri != null) {
				String[] filePathColumn =
					{MediaStore.Images.Media.DATA, 
        			                MediaStore.Images.ImageColumns.ORIENTATION};
        		Cursor cursor = ((Re4ctorActivity) currentactivitycontext).getContentResolver().query(_uri,
        				filePathColumn, null, null, null);
        		
        		if( cursor != null && cursor.getCount() == 1 ) {
		            if (cursor.moveToFirst()) { 
		                //Get orientation
		                orientation = cursor.getInt(cursor.getColumnIndex( MediaStore.Images.ImageColumns.ORIENTATION ) );
		
		                // Get the data (path) to load the image
		                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		                imageFilePath = cursor.getString(columnIndex);
		                cursor.close();
		            }
        		}
	                // An empty or null path leaves the placeholder and the next button untouched.
	                if ( imageFilePath != null && !imageFilePath.equalsIgnoreCase("")) {
	                	setPic(imageFilePath);

					if ( currentbitmap != null ) {
						if ( next_btn != null ) {
							next_btn.setVisibility( View.VISIBLE );
						}
						// show hint text
						tvchange.setVisibility(View.VISIBLE);     
	
						imagerelativelayout.removeAllViewsInLayout();
						imagerelativelayout.setBackgroundColor( Color.TRANSPARENT );
						
						ImageView imgv = new ImageView( this.getContext() );
						RelativeLayout.LayoutParams im_lp = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.FILL_PARENT,
										RelativeLayout.LayoutParams.FILL_PARENT);
										
						imgv.setImageBitmap( currentbitmap );
						
						imagerelativelayout.addView(imgv, im_lp);
					}
				}
			}
		}
	}
    
    /**
     * Both branches require RESULT_OK. The camera branch deletes the temporary capture file and
     * clears image_uri only when the answer was saved. The library branch leaves the picked file
     * in place.
     */
    @Override
	public void onActivityResult( int req_code, int res_code, Intent intent ) {
		
    	if ( req_code == ACTION_TAKE_PHOTO && res_code == Activity.RESULT_OK ) {

    		Console.println( "image_uri: " + image_uri.getPath() );
    		
    		clearBitmap(currentbitmap);
    		currentbitmap = null;
    		
    		handleCameraPhoto(intent);
			if ( saveImageAnswer() ) {
				File f = new File( image_uri.getPath() );
				f.delete();  
				image_uri = null;
			}
		}
		if (req_code == ACTION_PICK_IMAGE && res_code == Activity.RESULT_OK) {
			
			// Detaches any ImageView still drawing the current preview before it is recycled, so
			// the view does not draw a recycled bitmap.
			if (imagerelativelayout != null && currentbitmap != null) {
				for (int i = 0; i < imagerelativelayout.getChildCount(); i++) {
					View child = imagerelativelayout.getChildAt(i);
					if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable
							&& ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap() == currentbitmap) {
						((ImageView) child).setImageDrawable(null);
					}
				}
			}
			clearBitmap(currentbitmap);
    		currentbitmap = null;
    		
			handleLibraryPhoto(intent);
			saveImageAnswer();
		}
	}
    
    @Override
    public void handlePostDeserialize(Re4ctorViewController rvc ) {    	
    }
    
    /**
     * Custom serialization hooks that write and read nothing, so no fields of this class go
     * through default serialization.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
    }
    
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    }

}
