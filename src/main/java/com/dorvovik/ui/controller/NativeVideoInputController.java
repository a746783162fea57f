/*
 * Builds an input screen where the user records a video with the device's recorder app, can play
 * it back, and submits the file path as the answer. createContentView lays out a tappable panel. A
 * tap opens a chooser dialog that starts a capture or view intent through the hosting activity,
 * and the request codes it returns are kept in fields. onActivityResult sends a successful capture
 * to handleRecordedVideo, which looks up the file path in the media store, stores it in static
 * fields and replaces the panel content with a thumbnail. Those static fields are shared by every
 * instance, so a recording survives a rebuild of the view until navigation sets the clean-out
 * flag. getAnswerPacket turns videoUri into the answer.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.Script;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Input controller for one video question; it also receives activity results for the intents it
 * starts, which is why it registers itself as the listener.
 */
public class NativeVideoInputController extends Re4ctorViewController implements InputViewController, ActivityResultListener
{
	/**
	 * Request codes start at -1 and are replaced by whatever startActivityWithListener returns;
	 * until a dialog choice is made, onActivityResult matches only a request code of -1.
	 */
	private int ACTION_RECORD_VIDEO = -1;
	private int ACTION_PLAY_VIDEO = -1;
	/**
	 * Capture limit handed to the recorder as EXTRA_DURATION_LIMIT, which the platform reads in
	 * seconds; used when the video input has no video_max_duration property.
	 */
	private int DEFAULT_VIDEO_DURATION_LIMIT = 120;
	/**
	 * MIME type sent with the play intent and in the answer packet; after each capture it becomes
	 * "video/" plus the recorded file's extension.
	 */
	static private String videoFormat = "video/3gpp";
    /**
     * File path of the recorded video parsed as a Uri; non-null means a video exists, which shows
     * the change hint, the play option and the thumbnail.
     */
    static private Uri currentVideo = null;
    /**
     * Holds the same value as currentVideo; its path becomes the answer data and its string is the
     * thumbnail source.
     */
    static private Uri videoUri = null;
    /** The recorder's content Uri of the current video, which a viewer can open. */
    static private Uri videoContentUri = null;

    /**
     * While true, the next createContentView deletes the current video. It is cleared by that
     * clean-out and by an answer packet that already holds a path.
     */
    static private boolean doCleanOutVideo = true;
    /**
     * Lets the anonymous dialog listeners pass this controller as the result listener, because
     * inside them "this" means the listener.
     */
    public NativeVideoInputController nvivc = this;
    private TextView tvchange;
    
    private int video_content_view_width = 0;
    private int video_content_view_height  = 0;
    private Button next_btn = null;
    private View orientationView = null;
    private RelativeLayout videorelativelayout = null;
    
    /**
     * Root context captured at tap time; handleRecordedVideo reuses it to reach the content
     * resolver, so it is always set before a capture result arrives.
     */
    private Context currentActivityContext;
    
    /**
     * Builds the hint, the tappable panel and the hidden orientation view; if a video is already
     * stored, the panel shows its thumbnail instead of the camera icon and label.
     */
    @Override
    public View createContentView()
    {
    	View view;
    	
    	try {
			// The clean-out happens once; a video recorded after it stays on later builds.
			if (doCleanOutVideo) {
		    	clearVideo(currentVideo);
		    	doCleanOutVideo = false;
			}
			
			// Invisible view added to the layout only so that configuration changes reach
			// onOrientationChanged.
			orientationView = new NativeVideoInputOrientationView(getContext());
			orientationView.setVisibility(View.GONE);
			
			RelativeLayout rl = new RelativeLayout(getContext());
			rl.setId(getNextUniqueViewId());
			LinearLayout.LayoutParams rlvlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        rl.setGravity(Gravity.CENTER);
	        rl.setLayoutParams(rlvlp);
	        
	        // Must run before fl_lp is built, because the panel takes its size from the screen
	        // size fields it fills.
	        setWidthAndHeight();
	        
	        LinearLayout.LayoutParams itvlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	        RelativeLayout.LayoutParams iw_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        RelativeLayout.LayoutParams tv_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        RelativeLayout.LayoutParams tvchange_lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        
	        // full screen layout, centered horizontally and vertically
	        RelativeLayout.LayoutParams fl_lp = new RelativeLayout.LayoutParams(video_content_view_width, video_content_view_height);
	        fl_lp.addRule(RelativeLayout.CENTER_IN_PARENT, rl.getId());
	
	        /* Only render inline title if title is present in RE file */
	        if (this.hasInlineTitle()) {
	        	InlineTitleView iltv = createInlineTitleView();
	        	// With a title, the hint sits below it; without one, the hint goes at the top of
	        	// the layout.
	        	tvchange_lp.addRule(RelativeLayout.BELOW, iltv.getId());
		        rl.addView(iltv, itvlp);
	        }
	        
	        // Tap to change video view
	        tvchange = new TextView(getContext());
	        tvchange.setId(getNextUniqueViewId());
			TextProperties tp = reactorSection.getStyleFont("subtitle-text-font", getStyleClass());
			tp.setTextColor(reactorSection.getStyleColor("subtitle-text-clr", getStyleClass(),0xFFEAEAEA));
			tp.setOnTextView(tvchange);
			tvchange.setText(reactorSection.getStyleString("video-input-tap-to-change-txt", getStyleClass(), "(tap to change video)"));
			tvchange.setGravity(Gravity.CENTER);
			// The hint stays hidden until a video exists; handleRecordedVideo makes it visible
			// after a capture.
			if (currentVideo == null) {
				tvchange.setVisibility(View.GONE);
			}
			rl.addView(tvchange, tvchange_lp);
	
	        fl_lp.addRule(RelativeLayout.BELOW, tvchange.getId());
	        
	        // relative layout, supports background color and padding
	        videorelativelayout = new RelativeLayout(getContext());
	        videorelativelayout.setId(getNextUniqueViewId());
	        
	        videorelativelayout.setBackgroundColor(reactorSection.getStyleColor("video-input-layout-bkg-clr", getStyleClass(), 0xFFCDCDCD));
	        videorelativelayout.setPadding(5,2,5,2); 	/* 5px on left and right, 2 on top and bottom */
	        
	        // image view layout, aligned in the center
	        iw_lp.addRule(RelativeLayout.CENTER_IN_PARENT, videorelativelayout.getId());
	
	        ImageView iw = new ImageView(getContext());
	        iw.setId(getNextUniqueViewId());
	        String camera_img = reactorSection.getStyleValue("video-input-record-video-img", getStyleClass());
	        Drawable d = getSection().getDrawable(camera_img);
	        // Falls back to the platform camera icon when the style names no image or the section
	        // cannot supply it.
	        if (d==null) {
	        	d = getContext().getResources().getDrawable(android.R.drawable.ic_menu_camera);
			}
        	// Gravity can only be set on bitmap drawables, so other drawable types keep their
        	// default placement.
        	if (d instanceof BitmapDrawable) {
    			((BitmapDrawable)d).setGravity(Gravity.CENTER);
			}
	        iw.setImageDrawable(d);
        				
	        videorelativelayout.addView(iw, iw_lp);
	        
	        // text layout, aligned at bottom (below image)
	        TextView tv = new TextView(getContext());
	        tv.setId(getNextUniqueViewId());
			TextProperties tp2 = reactorSection.getStyleFont("subtitle-text-font", getStyleClass());
			tp2.setTextColor(reactorSection.getStyleColor("subtitle-text-clr", getStyleClass(),0xFF1F1F1F));
			tp2.setOnTextView(tv);
			tv.setText(reactorSection.getStyleString("video-input-capture-txt", getStyleClass(), "Tap to record video"));
			tv.setGravity(Gravity.CENTER);
			tv_lp.addRule(RelativeLayout.BELOW, iw.getId());
	        tv_lp.addRule(RelativeLayout.CENTER_HORIZONTAL, videorelativelayout.getId());
	
	        videorelativelayout.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					/*
					 * When clicked a dialog is displayed which gives the user options to record a video
					 * or to play the recorded video
					 */
					
					currentActivityContext = v.getRootView().getContext();
					final AlertDialog.Builder videochooser = new AlertDialog.Builder(currentActivityContext);
					final List<String> listItems = new ArrayList<String>();
					// Item order matches the switch below: index 0 is always record, and index 1
					// (play) exists only when a video is stored.
					listItems.add(reactorSection.getStyleString("video-input-camera-label", getStyleClass(), "Record Video"));
					
					if (currentVideo != null) {
						listItems.add(reactorSection.getStyleString("video-play-label", getStyleClass(), "Play Recorded Video"));
						
					}
					
					CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
					
					videochooser.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int item) {
							
							switch (item) {
								case 0:
									Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
									// No output extra: the recorder saves to its standard place, and
									// its result is located later by querying the returned data URI.
									videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
									videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getVideoDuration());
									
	                            	ActivityResultListener arl1 = nvivc;
	                            	// The code returned here is what lets onActivityResult tell
	                            	// this capture's result apart from a playback result.
	                            	ACTION_RECORD_VIDEO = ((Re4ctorActivity) currentActivityContext).startActivityWithListener(videoIntent, arl1);
	                            	break;
	                            	
								case 1:
									Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
									// Playback uses the recorder's content Uri, not the file path
									// kept in videoUri.
									playVideoIntent.setDataAndType(videoContentUri, videoFormat);            
									ActivityResultListener arl2 = nvivc;
									ACTION_PLAY_VIDEO = ((Re4ctorActivity) currentActivityContext).startActivityWithListener(playVideoIntent, arl2);
									break;
								default:
									break;
							}
	                    }
					});
					
					videochooser.setNegativeButton(reactorSection.getStyleString("cmd-close-txt", getStyleClass(), "Cancel"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
					);
					
					AlertDialog alertdialog = videochooser.create();
					alertdialog.show();
				}
	        });
	        
	        videorelativelayout.addView(tv, tv_lp);
	        
	        rl.addView(videorelativelayout, fl_lp);
	        
	        /* Thumb Nail code for displaying Video Image */
	        if (currentVideo != null) {
		        // Rebuild path for a video kept from earlier: the icon and label are dropped and a
		        // thumbnail made from the file path fills the now transparent panel.
		        Bitmap thumb_nail = ThumbnailUtils.createVideoThumbnail(videoUri.toString(),MediaStore.Images.Thumbnails.MINI_KIND);
		        videorelativelayout.removeAllViewsInLayout();
		        videorelativelayout.setBackgroundColor(0x00000000);
		        ImageView video_thumbnail_view = new ImageView(getContext());
		        RelativeLayout.LayoutParams im_lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		        video_thumbnail_view.setImageBitmap(thumb_nail);
		        videorelativelayout.addView(video_thumbnail_view, im_lp);
	        }
	        // Added last, after the panel, so that its presence does not shift the other views.
	        rl.addView(orientationView);
	        view = rl;
    	}
    	catch (Throwable e)
    	{
    		// Any failure while building replaces the whole screen with one text view; the nested
    		// try repeats the same steps if the first attempt throws too.
    		try
    		{
    			Console.println("e: " + e.getMessage());
    			TextView tv = new TextView(getContext());
    			view = tv;
        		tv.setText("Camera not supported on this device");
    		}
    		catch (Throwable e2)
    		{
    			Console.println("e2: " + e2.getMessage());
    			TextView tv = new TextView(getContext());
    			view = tv;
        		tv.setText("Camera not supported on this device");
    		}
    	}
        return view;
    }

 	public boolean isExternalStorageReadable() {
 		/* Method which returns true if external storage is readable */
 		
 		String state = Environment.getExternalStorageState();
 		// Readable counts both a normal mount and a read-only mount.
 		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
     		return true;
     	}
     
     	return false;
 	}
 	
 	/* Method to set the width and height of the content view given the width and height of the screen */
 	private void setWidthAndHeight() {
		// Full pixel size of the default display; onOrientationChanged calls this again so the
		// panel follows the new orientation.
		video_content_view_width = this.getScreenDisplayMetrics().widthPixels;
 		video_content_view_height = this.getScreenDisplayMetrics().heightPixels;
 	}
 	
 	/* Returns the width and height of the screen */
 	private DisplayMetrics getScreenDisplayMetrics() {
 		DisplayMetrics displaymetrics = new DisplayMetrics();
 		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
 		wm.getDefaultDisplay().getMetrics(displaymetrics);
   
 		return displaymetrics; 
 	}
	
	 /* Returns the duration of the video that will be captured, in other words, the time limit*/
	private int getVideoDuration() {
		
		// With no video_max_duration property, the limit is the default, so the recorder gets 120.
		int duration = getVideoInput().getPropertyInt("video_max_duration", DEFAULT_VIDEO_DURATION_LIMIT);
		
		return duration;
	}
	 
	 
	 /* Deletes the recorded video as the URI is passed */
 	static public void clearVideo(Uri video_uri) {
 		
 		// The file is deleted only for an absolute Uri whose target exists; the three static Uri
 		// fields are reset in every case, null argument included, so afterwards the screen shows
 		// no video and the answer path is empty.
 		if (video_uri != null) {
 			if (video_uri.isAbsolute()) {
 				try {
 					File file = new File(new URI(video_uri.toString()));
 					if (file.exists()) {
 						file.delete();
 					}
 				} catch (URISyntaxException e) {
 					e.printStackTrace();
 				} 
 			// Requests a garbage collection after a delete attempt.
 			System.gc();
 			}
 		}
 		currentVideo = null;
		videoUri = null;
		videoContentUri = null;
 	}
 
	 @Override
  	public void setupCommands() {
  		// Runs the base setup first so the command buttons exist before they are looked up and
  		// hidden.
  		super.setupCommands();
  		// No "new" button for anonymous video input.
  		Button new_btn = getNewButton();
		if (new_btn != null) {
			new_btn.setVisibility(View.GONE);
		}
		// Hide the next button while there is no recorded video
 		next_btn = getNextButton();
		if (next_btn != null) {
			// Also hidden while the clean-out flag is set, because the stored video is then due to
			// be deleted by the next createContentView.
			if (currentVideo == null || doCleanOutVideo){
				next_btn.setVisibility(View.GONE);
			}
		}

  		// The skip button is shown and enabled only when the object's optional_response property
  		// is true; the default is false.
  		boolean optinal_response = getObject().getBooleanProperty("optional_response", false);
  		Button b_skip = getSkipButton();
  		if (b_skip != null)
  		{
  			if (optinal_response)
  			{
  				b_skip.setEnabled(true);
  				b_skip.setVisibility(View.VISIBLE);
  			}
  			else
  			{
  				b_skip.setEnabled(false);
  				b_skip.setVisibility(View.GONE);
  			}
  		}
    }
 
	 public void setTargetCommandVisible(String target, boolean visible)
	  {
		// Find command button that contains 'target', e.g. nextSectionBtn.
		Button btn = super.getCommandButtonContainingTarget(target);

	    // Set visibility of the button
	    if (btn != null)
	    {
	      if (visible)
	      {
	        btn.setVisibility(View.VISIBLE);
	      }
	      else
	      {
				btn.setVisibility(View.GONE);
	      }
	    }
	  }
  
	    
	 @Override
    public void onActivityResult(int req_code, int res_code, Intent intent) {
    	// Video Activity result
    	if (req_code == ACTION_RECORD_VIDEO) {
    		
    		// Only a successful capture changes anything; a cancelled capture keeps the previous
    		// video.
    		if (res_code == Activity.RESULT_OK) {
    			
    			// clean up old video
    			clearVideo(currentVideo);
    			currentVideo = null;
    			
    			// store the recorded video and show its thumbnail
    	    	handleRecordedVideo(intent);
           	}
    	}
    	else if(req_code == ACTION_PLAY_VIDEO)
        {
			// Playback results carry nothing to store and are ignored.
			if (res_code == Activity.RESULT_OK) {
			}
        }
    }
    
    @Override
    public void invokeTarget(String target) {
    	// Moving to another section sets the clean-out flag, so the next build of this screen
    	// deletes the stored video before it starts.
    	if (target.startsWith("__gotonext") || target.startsWith("__gotoprevious")) {
    		doCleanOutVideo = true;
    		super.invokeTarget(target);
    	} else if (Script.isMacro(target, "saveform")) {
    		long formSaveStartTime = System.currentTimeMillis();
    		
    		AnswerPacket ans_pack = getAnswerPacket();
    		
    		ReactorPacket[] ret;
    		// With formSaveId 7, the packets are ClientStartTime, FormSaveId "7" and the answer;
    		// when formSaveId is zero or below, FormSaveId is left out.
    		if (FormViewController.formSaveId > 0) {
    			
    			ret = new ReactorPacket[3];
    			ret[0] = new AnswerPacket(this.getSection().getId(), "ClientStartTime", Long.toString(formSaveStartTime));
    			ret[1] = new AnswerPacket(this.getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId));
    			ret[2] = ans_pack;
    		} else {
    			
    			ret = new ReactorPacket[2];
    			ret[0] = new AnswerPacket(this.getSection().getId(), "ClientStartTime", Long.toString(formSaveStartTime));
    			ret[1] = ans_pack;
    		}
    		
    		
    		// The list is wrapped in one packet under the answer's id and saved with the start
    		// time it carries.
    		AnswerPacket newPacket = new AnswerPacket(this.getSection().getId(), ans_pack.answerId, ret);
    		
    		FormFileStore.saveForm(newPacket, formSaveStartTime);
    	} else {
			super.invokeTarget(target);
		}
    }
    
    @Override
    public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
    	byte[] video_path_bytes = ap.getAnswerData();
    	String video_path = null;
    	
    	try {
    		// UTF-8 is supported on every Java platform, so the catch is not expected to run.
    		video_path = new String(video_path_bytes, "UTF-8");
		} 
    	catch (UnsupportedEncodingException e) {	
			e.printStackTrace();
		}

    	// Any non-empty stored path stops the next build from deleting the current video; an empty
    	// path leaves the flag as it was.
    	if (video_path != null && !video_path.isEmpty()) {
    		/* Don't overwrite video that was already stored in an answer packet */
    		doCleanOutVideo = false;
    	}
    }

	@Override
	public void handlePostDeserialize(Re4ctorViewController rvc) {
	}
 
    @Override
    public void revalidate()
    {
    	super.revalidate();
    }
	
    public VideoInput getVideoInput() {
    	return (VideoInput) contentObject;
	}
    
    @Override 
    public AnswerPacket getAnswerPacket() {
    	
    	 // Starts empty so that, with no video, the answer data is an empty byte array rather than
    	 // null.
    	 String video_path = "";
    	 
    	 /* If video URI is unassigned then path variable is assigned empty string */
    	 if (videoUri != null) {
    		 video_path = videoUri.getPath();
    	 }
    	
    	 byte[] video_path_bytes = null;
    	 try {
			video_path_bytes = video_path.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	 // The answer data is the UTF-8 file path, and the format is the MIME type taken from the
    	 // last capture.
    	 return new AnswerPacket(35, 
 				this.getSection().getId(), 
 				this.getObject().getObjectId(),
 				video_path_bytes, videoFormat);
    }
    
    /* No validation is needed for this type of question */
    @Override
    public boolean validateAnswer(boolean show_message) {
    	// Any state is accepted, including no video; whether the user may continue is controlled
    	// by the next button instead.
    	return true;
    }

    @Override
    public void viewWillAppear()
    {
    	super.viewWillAppear();
    }
    
    @Override
    public void viewDidAppear ()
    {
        Console.println("viewDidAppear " + this);
    	super.viewDidAppear();
    }

    @Override
    public void viewWillDisappear ()
    {
    	Console.println("Native Video input viewWillDisappear");
    	super.viewWillDisappear();
    }

   
    public Button getNewButton() {
    	return super.getCommandButtonContainingTarget("__new");
    }

    public Button getNextButton() {
    	return super.getCommandButton("next_cmd");
    }
    
    public Button getSkipButton() {
    	return getCommandButton("skip_cmd");
    }
    
    public class NativeVideoInputOrientationView extends View  {
    	
    	public NativeVideoInputOrientationView(Context context) {
			super(context);
		}
			 
		 @Override
		 protected void onConfigurationChanged(Configuration newConfig) {
			 // Forwards the new configuration so the panel can be resized to the new screen size.
			 onOrientationChanged(newConfig);
		 }
     }
    
    
	/* Stores the URI of the recorded video in variable videoUri if there is a result from camera intent
	 * and logs the message of any exception
	 */
	private void handleRecordedVideo(Intent intent){
    	
    	try {
    		
    		// Only the DATA column is requested; it holds the file path of the recording.
    		String[] proj = { MediaStore.Video.Media.DATA };
    		ContentResolver cr = ((Re4ctorActivity) currentActivityContext).getContentResolver();
    		// Notifies observers of the returned Uri before it is queried.
    		cr.notifyChange(intent.getData(), null);
    		
    		/* This query returns the path of video recorded */
    		Cursor cursor = cr.query(intent.getData(), proj, null, null, null);
    		// Throws if the column is missing, and a null cursor throws here as well; both are
    		// caught below.
    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
    		// Only the first row is read, since the returned Uri names a single recording.
    		cursor.moveToFirst();
            
    		// The MediaStore DATA column gives a file path, which is parsed as a Uri and reused
    		// for the thumbnail and the answer; playback uses the returned content Uri.
    		currentVideo = Uri.parse(cursor.getString(column_index));
            videoUri = currentVideo;
            videoContentUri = intent.getData();
            
            /* The method to get the video format form the path name and saving it in the variable */
            videoFormat = "video/" + MimeTypeMap.getFileExtensionFromUrl(videoUri.toString());
            
            Bitmap thumb_nail = ThumbnailUtils.createVideoThumbnail(videoUri.toString(),MediaStore.Images.Thumbnails.MINI_KIND);
            
            if(currentVideo != null) {
            	// next_btn was stored by setupCommands; it stays null if the command set has no
            	// next_cmd button.
            	if (next_btn != null) {
            		next_btn.setVisibility(View.VISIBLE);
            	}
            	
            	// tvchange and videorelativelayout come from createContentView, which must have
            	// built this screen before a capture result arrives.
            	tvchange.setVisibility(View.VISIBLE);
            	videorelativelayout.removeAllViewsInLayout();
            	videorelativelayout.setBackgroundColor(0x00000000);
            	ImageView image_view = new ImageView(getContext());
    	        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            	image_view.setImageBitmap(thumb_nail);
            	videorelativelayout.addView(image_view, rl);
	        }
        } 
    	catch (Exception e) {
        	// Any failure is only logged as a warning; fields set before the failure keep their
        	// values, and the panel keeps its icon.
        	Console.w(e.getMessage());
        }
    }
    /**
     * Resizes the panel by changing its existing layout params to the fresh screen width and
     * height.
     */
    private void onOrientationChanged(Configuration newConfig) {
    	setWidthAndHeight();
    	videorelativelayout.getLayoutParams().width = video_content_view_width;
    	videorelativelayout.getLayoutParams().height = video_content_view_height;
    }
	
	/**
	 * Writes no fields, since defaultWriteObject is not called; the video state lives in static
	 * fields, which serialization does not cover in any case.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
	}
	
	/**
	 * Reads nothing, matching writeObject, so instance fields are not restored after
	 * deserialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	}
}
