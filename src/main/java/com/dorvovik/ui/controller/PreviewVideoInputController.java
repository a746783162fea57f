/*
 * Builds and runs an Android video-answer screen. A tappable placeholder area opens a landscape
 * camera recorder with record and switch-camera buttons and either a countdown or an elapsed-time
 * display. Stopping the recorder restores the placeholder, which then shows a thumbnail of the
 * recorded file. Controller state is held in recorderOpen, the single recorder view and the view
 * fields built by createContentView, so startCamera, invokeTarget and handleRecordedVideo need
 * createContentView to have run first. Buttons and commands go through invokeTarget with target
 * strings such as "__start", "__stop", "__switch_camera" and "__new", and updateCommands
 * recomputes which buttons are visible after each state change. The recording becomes the answer
 * through getAnswerPacket, and the saveform macro stores it locally.
 */
package com.dorvovik.ui.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;
import com.dorvovik.ui.view.VideoCaptureMediaRecorderView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
@SuppressLint("ViewConstructor")
public class PreviewVideoInputController extends Re4ctorViewController implements InputViewController, ActivityResultListener  {

	public static final String REC_START_ERROR = "Could not start video recorder" ;
	/**
	 * Request code returned by startActivityWithListener in playVideo. It stays -1 until a video
	 * has been played, and onActivityResult compares incoming codes against it.
	 */
	private int ACTION_PLAY_VIDEO = -1 ;
	/**
	 * Fallback maximum duration in seconds, used when the video input has no "video_max_duration"
	 * property. The countdown multiplies it by 1000, so 120 gives a 120000 ms timer whose first
	 * display is "02:00".
	 */
	private int DEFAULT_VIDEO_DURATION_LIMIT = 120 ;
	/**
	 * Reference to this controller, used by the anonymous click listeners and passed to
	 * playVideo's activity launch as the ActivityResultListener.
	 */
	public PreviewVideoInputController nvivc  = this ;
	/**
	 * Placeholder size in pixels, written by setWidthAndHeight and read both when the layout is
	 * built and on orientation change.
	 */
	private int video_content_view_width = 0 ;
	private int video_content_view_height = 0 ;
	/**
	 * Area shown while the recorder is closed; it holds the camera icon and caption, or the
	 * thumbnail once a recording exists.
	 */
	private RelativeLayout videorelativelayout = null ;
	/**
	 * Hosts the recorder view only while the recorder is open. startCamera adds the view and
	 * handleRecordedVideo removes it again.
	 */
	private RelativeLayout videocapturelayout = null ;
	private VideoCaptureMediaRecorderView videoCaptureMediaRecorderView = null ;
	/**
	 * Only one of the chronometer and the countdown text view is created per createContentView,
	 * chosen by useCountDownTimer; the other stays null.
	 */
	private Chronometer videoCaptureChron = null ;
	private CountDownTimer videoCaptureCountDown = null ;
	private LinearLayout rightButtonView = null ;
	private LinearLayout leftButtonView = null ;
	private ImageButton recordButton = null ;
	private ImageButton switchCameraButton = null ;
	private TextView tvchange;
	private ImageView video_thumbnail_view = null ;
	private TextView countDownTimerTextView  = null ;
	/**
	 * Remaining whole seconds, shared between the controller and VideoCountDownTimer, which sets
	 * it on construction and on each tick.
	 */
	private int secondsLeft = 0 ;
	/**
	 * Tick interval for the countdown. At 250 ms the rounded seconds display changes within a
	 * quarter second of each boundary.
	 */
	private int countDownIntervalInMs =  250 ; 
	private Drawable recordVideoIcon =  null ;
	private Drawable stopVideoIcon = null ;
	/**
	 * Context of the root view whose placeholder opened the replay dialog. playVideo casts it to
	 * Re4ctorActivity, so playing depends on that dialog path having set it.
	 */
	private Context currentActivityContext ;
	/**
	 * Set when a thumbnail bitmap could not be created in createContentView, so that viewDidAppear
	 * tries once more.
	 */
	private boolean thumbNailFailed = false ;
	/**
	 * Pixel padding on each side of the button columns. Together with the 50dp button size it sets
	 * each column's minimum width.
	 */
	private int buttonPadding = 5 ;
	/**
	 * True from startCamera (or "__start") until stop or back closes the recorder. It blocks a
	 * second startCamera and drives most command visibility rules.
	 */
	public boolean recorderOpen = false ;
	/**
	 * When true, the capture layout, timer strip and button columns are added to controllerView
	 * over the screen, not inside the content layout.
	 */
	private boolean useFullScreenCamera = true ;
	private boolean useCountDownTimer = true ;
	private final static int sdkVersion = Build.VERSION.SDK_INT ;  
	/**
	 * Hidden view whose only job is to receive configuration changes and resize the placeholder.
	 */
	private View orientationView = null ; 

	/**
	 * Creates the recorder view once, on the root activity. Later createContentView calls reuse it
	 * and only reset it through clearVideoData.
	 */
	public PreviewVideoInputController () {
		videoCaptureMediaRecorderView = new VideoCaptureMediaRecorderView (ReactorController.reactorController.rootActivity, false) ;	
		videoCaptureMediaRecorderView.setId(getNextUniqueViewId()) ;
		videoCaptureMediaRecorderView.setController(this) ;
	}


	/**
	 * Builds the whole view tree: the content layout with an optional inline title, the "tap to
	 * change" label and the placeholder or thumbnail, plus the hidden capture layout, timer and
	 * button columns. Any Throwable in the process makes the method return a plain TextView with a
	 * camera-not-supported message.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View createContentView () {
		View view = null ;
		try {
			// The recorder state and temp file are reset first, so the isRecordedFileFound checks
			// below see the state after that reset.
			clearVideoData () ;
			useCountDownTimer = reactorSection.getStyleFlag("video-input-use-count-down-timer", getStyleClass(), true) ;
			orientationView = new PreviewVideoInputOrientationView (getContext ())  ;
			orientationView.setVisibility(View.GONE) ;

			RelativeLayout rl = new RelativeLayout (getContext ()) ;
			rl.setId(getNextUniqueViewId()) ;
			LinearLayout.LayoutParams rlvlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) ; 
			rl.setGravity(Gravity.CENTER) ; 
			rl.setLayoutParams(rlvlp) ; 

			// Sizes must be computed before fl_lp reads them. On a 1080x1920 portrait screen this
			// gives 1030x980; on 1920x1080 the height 1820 exceeds 1080, so it becomes 930.
			setWidthAndHeight () ;

			LinearLayout.LayoutParams itvlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) ; 
			RelativeLayout.LayoutParams iw_lp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams tv_lp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams tvchange_lp = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams fl_lp = new RelativeLayout.LayoutParams (video_content_view_width, video_content_view_height);
			fl_lp.setMargins(0, 5, 0, 0) ;
			fl_lp.addRule(RelativeLayout.CENTER_IN_PARENT, rl.getId()) ;

			if (hasInlineTitle ()) {
				InlineTitleView iltv = createInlineTitleView() ;
				// The label sits below the title only when one exists; otherwise it stays at the
				// top of the layout.
				tvchange_lp.addRule(RelativeLayout.BELOW, iltv.getId()) ;
				rl.addView(iltv, itvlp) ;
			} 

			tvchange = new TextView(getContext());
			tvchange.setId(getNextUniqueViewId()) ;
			TextProperties tp  = reactorSection.getStyleFont("subtitle-text-font", getStyleClass()) ;
			tp.setTextColor(reactorSection.getStyleColor("subtitle-text-clr", getStyleClass(), Color.parseColor("#EAEAEA"))) ;
			tp.setOnTextView(tvchange) ;
			tvchange.setText (reactorSection.getStyleString("video-input-tap-to-change-txt", getStyleClass(), "(tap to change video)")) ;
			tvchange.setGravity(Gravity.CENTER);
			// The change label appears only once a recording exists; handleRecordedVideo makes it
			// visible after a recording.
			if (!isRecordedFileFound()) {
				tvchange.setVisibility(View.GONE) ;
			}
			rl.addView(tvchange, tvchange_lp);

			// Stacks the placeholder below the change label.
			fl_lp.addRule(RelativeLayout.BELOW, tvchange.getId()) ;

			videorelativelayout = new RelativeLayout (getContext ()) ; 
			videorelativelayout.setId(getNextUniqueViewId()) ;
			videorelativelayout.setBackgroundColor(reactorSection.getStyleColor("video-input-layout-bkg-clr", getStyleClass(), Color.parseColor("#CDCDCD"))) ;
			videorelativelayout.setPadding(5,2,5,2) ;

			iw_lp.addRule(RelativeLayout.CENTER_IN_PARENT, videorelativelayout.getId()) ;
			ImageView iw = new ImageView (getContext ()) ;
			iw.setId(getNextUniqueViewId()) ;

			// Style-configured icon; when the section cannot resolve it, the platform camera icon
			// is used instead.
			String camera_img = reactorSection.getStyleValue("video-input-record-video-img", getStyleClass()) ;
			Drawable d = getSection ().getDrawable (camera_img) ;  
			if (d == null) {
				d = getContext ().getResources ().getDrawable (android.R.drawable.ic_menu_camera) ;
			}

			if (d instanceof BitmapDrawable) {  
				((BitmapDrawable)d).setGravity (Gravity.CENTER) ;
			}
			iw.setImageDrawable(d) ;
			videorelativelayout.addView(iw, iw_lp);

			TextView tv = new TextView(getContext());
			tv.setId(getNextUniqueViewId()) ;
			TextProperties tp2 = reactorSection.getStyleFont("subtitle-text-font", getStyleClass()) ;
			tp2.setTextColor(reactorSection.getStyleColor("subtitle-text-clr", getStyleClass(), Color.parseColor("#1F1F1F"))) ;
			tp2.setOnTextView(tv) ;
			tv.setText (reactorSection.getStyleString("video-input-capture-txt", getStyleClass(), "Tap to record video (please hold the phone horizontally)")) ;
			tv.setGravity(Gravity.CENTER);
			tv_lp.addRule(RelativeLayout.BELOW, iw.getId()) ;			
			tv_lp.addRule(RelativeLayout.CENTER_HORIZONTAL, videorelativelayout.getId()) ;
			// With an existing recording, a tap offers a two-item dialog whose item index picks
			// the action: 0 records again with the back camera and 1 plays the file. Without a
			// recording, the camera opens directly. Reordering listItems would change which index
			// maps to which action.
			videorelativelayout.setOnClickListener (new View.OnClickListener() {  
				@Override  
				public void onClick(View v) {
					if (isRecordedFileFound()) {
						// Captured here because playVideo needs an activity context to launch the
						// player.
						currentActivityContext = v.getRootView().getContext() ;  
						AlertDialog.Builder builder = new AlertDialog.Builder(currentActivityContext); 
						List<String> listItems = new ArrayList<String>(); 

						listItems.add(reactorSection.getStyleString("video-input-camera-label", getStyleClass(), "Record Video")) ; 
						listItems.add(reactorSection.getStyleString("video-play-label", getStyleClass(), "Play Recorded Video")) ; 

						final CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]); 
						builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {	   
							public void onClick(DialogInterface dialog, int which) {   
								if (which == 0) {
									videoCaptureMediaRecorderView.setFrontFacingCameraEnabled(false);  
									startCamera(false) ;
								}
								if (which == 1) {
									playVideo () ;		    		   					    		   
								}
							}   
						});  

						builder.setNegativeButton(reactorSection.getStyleString("cmd-close-txt", getStyleClass(), "Cancel"), new DialogInterface.OnClickListener() {			  
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel() ;
							}});

						AlertDialog alertdialog = builder.create();
						alertdialog.show() ; 
					} else {  
						videoCaptureMediaRecorderView.setFrontFacingCameraEnabled(false);
						startCamera(false) ;
					} 
				}

			});
			videorelativelayout.addView(tv, tv_lp);

			rl.addView(videorelativelayout, fl_lp);
			updateCommands ();

			videocapturelayout = new RelativeLayout(getContext());
			videocapturelayout.setId(getNextUniqueViewId()) ;
			videocapturelayout.setVisibility(View.GONE) ;

			// Exactly one time display is created; every later branch on useCountDownTimer relies
			// on the matching field being the non-null one.
			if (useCountDownTimer) {
				countDownTimerTextView = new TextView (getContext ()) ;
				countDownTimerTextView.setId(getNextUniqueViewId()) ;
				countDownTimerTextView.setVisibility(View.GONE) ;
			} else {
				videoCaptureChron = new Chronometer(getContext());    
				videoCaptureChron.setId(getNextUniqueViewId()) ;
				videoCaptureChron.setVisibility(View.GONE) ;
			}
			rightButtonView = new LinearLayout(getContext());
			rightButtonView.setId(getNextUniqueViewId()) ;
			rightButtonView.setVisibility(View.GONE) ;

			leftButtonView = new LinearLayout(getContext());
			leftButtonView.setId(getNextUniqueViewId()) ;
			leftButtonView.setVisibility(View.GONE) ;

			RelativeLayout.LayoutParams vclp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// In full-screen mode the capture area is fitted between the left and right button
			// columns and above the time strip.
			if (useFullScreenCamera) {
				vclp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				videocapturelayout.setBackgroundColor(Color.BLACK) ;
				if (useCountDownTimer) {
					vclp.addRule(RelativeLayout.ABOVE, countDownTimerTextView.getId()); 
				} else {
					vclp.addRule(RelativeLayout.ABOVE, videoCaptureChron.getId()); 
				}
				vclp.addRule(RelativeLayout.LEFT_OF, rightButtonView.getId()); 
				vclp.addRule(RelativeLayout.RIGHT_OF, leftButtonView.getId()); 
			} else {
				vclp.addRule(RelativeLayout.BELOW, videoCaptureChron.getId()); 
			}

			videocapturelayout.setGravity(Gravity.CENTER_HORIZONTAL)  ; 
			videocapturelayout.setLayoutParams(vclp);
			videoCaptureMediaRecorderView.setVideoDuration(getVideoDuration ()) ;
			videoCaptureMediaRecorderView.setVisibility(View.GONE);

			if (useFullScreenCamera) {
				controllerView.addView (videocapturelayout) ;
			} else {
				rl.addView(videocapturelayout);
			}

			if (useCountDownTimer) {
				countDownTimerTextView.setBackgroundColor(Color.BLACK) ;       
				countDownTimerTextView.setTextColor(Color.WHITE) ;
				countDownTimerTextView.setPadding(5, 2, 5, 2) ;
				countDownTimerTextView.setGravity(Gravity.CENTER_HORIZONTAL)  ;
			} else {
				videoCaptureChron.setBackgroundColor(Color.BLACK) ;       
				videoCaptureChron.setTextColor(Color.WHITE) ;
				videoCaptureChron.setPadding(5, 2, 5, 2) ;
				videoCaptureChron.setGravity(Gravity.CENTER_HORIZONTAL)  ;
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (useFullScreenCamera) {
				// The time strip is as tall as the platform status bar dimension, or WRAP_CONTENT
				// when that resource is absent, and is pinned to the bottom.
				int status_bar_height = getStatusBarHeight () ;
				if (status_bar_height == 0) {
					status_bar_height = LayoutParams.WRAP_CONTENT ;
				}
				lp = new RelativeLayout.LayoutParams ( LayoutParams.MATCH_PARENT, status_bar_height);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) ;
				videocapturelayout.setBackgroundColor(Color.BLACK) ;
			}
			if (useCountDownTimer) {
				countDownTimerTextView.setLayoutParams (lp) ; 
			} else {
				videoCaptureChron.setLayoutParams (lp) ;
			}

			if (useFullScreenCamera) {
				if (useCountDownTimer) {
					controllerView.addView (countDownTimerTextView) ;
					// Constructing the timer here sets the initial "mm:ss" text. startCamera
					// replaces it with a fresh one each time the recorder opens.
					videoCaptureCountDown = new VideoCountDownTimer (getVideoDuration()*1000, countDownIntervalInMs) ;
				} else {
					controllerView.addView (videoCaptureChron) ;
				}
			} else {
				rl.addView(videoCaptureChron);
			} 

			// Converts 50dp to pixels. At density 3.0 this gives 150 px, so each button is 150x150
			// and each column has a minimum width of 5+150+5 = 160.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, 
					getContext().getResources().getDisplayMetrics()); 

			rightButtonView.setBackgroundColor(Color.BLACK) ;        	
			rightButtonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding) ;
			rightButtonView.setGravity(Gravity.CENTER)  ;
			rightButtonView.setOrientation(LinearLayout.VERTICAL)  ;
			RelativeLayout.LayoutParams rbv_lp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			rbv_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
			rbv_lp.addRule(RelativeLayout.CENTER_VERTICAL); 
			rightButtonView.setLayoutParams (rbv_lp) ; 
			rightButtonView.setMinimumWidth(buttonPadding+px+buttonPadding) ; 

			recordButton = new ImageButton(getContext());  
			String record_icon = reactorSection.getStyleValue("video-input-record-button-icon", getStyleClass()) ;
			recordVideoIcon = getSection ().getDrawable (record_icon) ;  
			if (recordVideoIcon == null) {
				recordVideoIcon = getContext ().getResources ().getDrawable (android.R.drawable.ic_media_play) ;
			}
			if (recordVideoIcon instanceof BitmapDrawable) {  
				((BitmapDrawable)recordVideoIcon).setGravity (Gravity.CENTER) ;
			}				
			String stop_icon = reactorSection.getStyleValue("video-input-stop-button-icon", getStyleClass()) ;
			stopVideoIcon = getSection ().getDrawable (stop_icon) ;  
			if (stopVideoIcon == null) {
				stopVideoIcon = getContext ().getResources ().getDrawable (android.R.drawable.ic_media_pause) ;
			}
			if (stopVideoIcon instanceof BitmapDrawable) {  
				((BitmapDrawable)stopVideoIcon).setGravity (Gravity.CENTER) ;
			}				
			recordButton.setImageDrawable(recordVideoIcon) ; 

			LinearLayout.LayoutParams rb_lp = new LinearLayout.LayoutParams(px, px); 
			recordButton.setLayoutParams(rb_lp);
			// Start and stop go through invokeTarget, so touch and command paths share one logic;
			// the icon shows stop while recording and record otherwise.
			recordButton.setOnClickListener(new View.OnClickListener() {
				@Override  
				public void onClick(View v) {
					if (videoCaptureMediaRecorderView.isRecording()) {
						nvivc.invokeTarget("__stop") ;
						recordButton.setImageDrawable(recordVideoIcon) ;
					} else {  
						nvivc.invokeTarget("__start") ; 
						recordButton.setImageDrawable(stopVideoIcon) ;
					} 
				}

			});
			rightButtonView.addView(recordButton) ; 

			switchCameraButton = new ImageButton(getContext());  
			String switch_icon = reactorSection.getStyleValue("video-input-switch-button-icon", getStyleClass()) ;
			Drawable switch_camera_icon = getSection ().getDrawable (switch_icon) ;  
			if (switch_camera_icon == null) {
				switch_camera_icon = getContext ().getResources ().getDrawable (android.R.drawable.ic_menu_camera) ;
			}
			if (switch_camera_icon instanceof BitmapDrawable) {  
				((BitmapDrawable)switch_camera_icon).setGravity (Gravity.CENTER) ;
			}				
			switchCameraButton.setImageDrawable(switch_camera_icon) ;
			LinearLayout.LayoutParams sb_lp = new LinearLayout.LayoutParams(px, px); 
			switchCameraButton.setLayoutParams(sb_lp);
			switchCameraButton.setOnClickListener( new View.OnClickListener() {  
				@Override  
				public void onClick(View v) {
					// Goes through invokeTarget so the command button with the same target behaves
					// identically.
					nvivc.invokeTarget("__switch_camera") ;  
				} 
			});
			rightButtonView.addView(switchCameraButton) ;

			leftButtonView.setBackgroundColor(Color.BLACK) ;        	
			leftButtonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding) ;
			leftButtonView.setGravity(Gravity.CENTER_HORIZONTAL)  ;
			leftButtonView.setOrientation(LinearLayout.VERTICAL)  ;
			RelativeLayout.LayoutParams lbv_lp = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lbv_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); 
			lbv_lp.addRule(RelativeLayout.CENTER_VERTICAL); 
			leftButtonView.setLayoutParams (lbv_lp) ; 
			leftButtonView.setMinimumWidth(buttonPadding+px+buttonPadding) ; 

			// The columns are attached here but stay GONE until startCamera shows them.
			if (useFullScreenCamera) {
				controllerView.addView(rightButtonView) ;
				controllerView.addView(leftButtonView) ;
			}

			/* show a thumbnail of an already recorded video */
			if (isRecordedFileFound()) { 
				// createVideoThumbnail may return null. The placeholder contents are still
				// replaced, and thumbNailFailed lets viewDidAppear fill in the bitmap later.
				try {
					Bitmap thumb_nail = ThumbnailUtils.createVideoThumbnail(videoCaptureMediaRecorderView.getFilePath().toString(), 1);
					if (thumb_nail == null) { 
						thumbNailFailed = true ; 
					}
					// Drops the camera icon and caption so the thumbnail fills the area.
					videorelativelayout.removeAllViewsInLayout() ;
					videorelativelayout.setBackgroundColor(Color.TRANSPARENT) ;
					video_thumbnail_view = new ImageView (getContext ()) ; 
					RelativeLayout.LayoutParams im_lp = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					video_thumbnail_view.setImageBitmap (thumb_nail) ;

					videorelativelayout.addView (video_thumbnail_view, im_lp) ;
				} catch (FileNotFoundException e) {}
			}

			// Added last and kept GONE; it still belongs to the hierarchy, so it receives
			// configuration changes.
			rl.addView(orientationView) ;
			view = rl ;

		} catch (Throwable e) { e.printStackTrace () ;
			// Second fallback in case logging or creating the first fallback view itself throws.
			try {
				Console.println ("e: "+e.getMessage ()) ;
				view = new TextView (getContext ()) ;
				((TextView)view).setText ("Camera not supported on this device") ;
			} catch (Throwable e2) {
				Console.println ("e2: "+e2.getMessage ()) ;
				view = new TextView (getContext ()) ;
				((TextView)view).setText ("Camera not supported on this device") ;
			}
		} 
		return view ;
	}

	/**
	 * Opens an external viewer for the recorder's URI, using its output format as the MIME type,
	 * and records the request code. Does nothing when there is no URI.
	 */
	@SuppressLint("InlinedApi")
	private void playVideo () {
		if (videoCaptureMediaRecorderView != null  ) {
			if (videoCaptureMediaRecorderView.getVideoUri() != null) { 
				Intent playVideoIntent =  new Intent(Intent.ACTION_VIEW);
				playVideoIntent.setDataAndType (videoCaptureMediaRecorderView.getVideoUri(), videoCaptureMediaRecorderView.getOutputFormat());  
				ActivityResultListener arl2 = nvivc ;
				ACTION_PLAY_VIDEO = ((Re4ctorActivity)currentActivityContext).startActivityWithListener(playVideoIntent, arl2) ;
			}
		}
	}

	/**
	 * Does nothing while the recorder is already open. Otherwise it forces landscape, swaps the
	 * placeholder for the capture layout, shows the time display and button columns, and resets
	 * the record icon.
	 */
	private void startCamera  (boolean front_facing_camera) {
		if (!recorderOpen) {  
			ReactorController.reactorController.getRootActivity ().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ; 
			videorelativelayout.setVisibility(View.GONE) ;
			// The view is removed again in handleRecordedVideo; the recorderOpen guard keeps it
			// from being added to a parent twice.
			videocapturelayout.addView(videoCaptureMediaRecorderView) ;
			if (useFullScreenCamera) {
				videocapturelayout.bringToFront() ;
			}
			videocapturelayout.setVisibility(View.VISIBLE) ;
			recorderOpen = true ;  
			videoCaptureMediaRecorderView.setPreviewStarting()  ;
			videoCaptureMediaRecorderView.setVisibility(View.VISIBLE);
			if (useFullScreenCamera) {
				if (useCountDownTimer) {
					// A fresh timer on each open makes the countdown start from the full duration;
					// only handlerStartRecord actually starts it.
					videoCaptureCountDown = new VideoCountDownTimer (getVideoDuration()*1000, countDownIntervalInMs) ;
					countDownTimerTextView.bringToFront() ;
					countDownTimerTextView.setVisibility (View.VISIBLE) ;
				} else {
					// The base is reset to now so the display starts at zero; counting starts in
					// handlerStartRecord.
					videoCaptureChron.setBase(SystemClock.elapsedRealtime());
					videoCaptureChron.bringToFront() ;
					videoCaptureChron.setVisibility(View.VISIBLE);
				}
			}
			recordButton.setImageDrawable(recordVideoIcon) ;
			if (useFullScreenCamera) { 
				rightButtonView.setVisibility (View.VISIBLE) ;
				rightButtonView.bringToFront () ;
				leftButtonView.setVisibility (View.VISIBLE) ;
				leftButtonView.bringToFront () ;
			}
			updateCommands () ;
		}
	}

	@SuppressLint("InlinedApi")
	private boolean isFrontCameraFound () { 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			int cameraCount = Camera.getNumberOfCameras();  
			if (cameraCount > 1) { 
				return true ;  
			}
		}
		return false ;
	}

	public boolean isRecordedFileFound () { 
		return (videoCaptureMediaRecorderView != null &&  videoCaptureMediaRecorderView.isRecordedFileFound()) ; 
	}

	/**
	 * True for both mounted and mounted-read-only storage states.
	 */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true ;
		}
		return false ;
	}

	/**
	 * Recomputes the placeholder size and writes it into the existing layout params in place.
	 */
	private void onOrientationChanged (Configuration newConfig) {
		setWidthAndHeight () ;  
		videorelativelayout.getLayoutParams().width = video_content_view_width ;
		videorelativelayout.getLayoutParams().height = video_content_view_height ;
	}

	/**
	 * Width is the screen width minus 50, and height is that width minus 50, capped at the screen
	 * height minus 150 when it would exceed the screen.
	 */
	private void setWidthAndHeight () {
		video_content_view_width = getScreenWidth ()-50 ;
		video_content_view_height = video_content_view_width-50 ;
		if (video_content_view_height > getScreenHeight ()) {
			video_content_view_height = getScreenHeight ()-150 ;
		}
	}

	private int getScreenHeight () {
		return getScreenDisplayMetrics ().heightPixels ;  
	}

	private int getScreenWidth () {
		return getScreenDisplayMetrics ().widthPixels ;  
	}

	/**
	 * Fresh metrics from the default display on each call, so width and height follow the current
	 * orientation.
	 */
	private DisplayMetrics getScreenDisplayMetrics () {
		DisplayMetrics displaymetrics = new DisplayMetrics(); 
		@SuppressWarnings("static-access")
		WindowManager wm = (WindowManager)getContext ().getSystemService (Context.WINDOW_SERVICE) ;  
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics ;
	}

	/**
	 * Maximum recording length in seconds, read from the video input.
	 */
	private int getVideoDuration () {
		int duration = getVideoInput ().getPropertyInt("video_max_duration", DEFAULT_VIDEO_DURATION_LIMIT) ;
		return duration ;
	}

	/**
	 * Resets the recorder view and deletes its temp file; skipped when the recorder view is null.
	 */
	private void clearVideoData () { 
		if (videoCaptureMediaRecorderView != null) {  
			videoCaptureMediaRecorderView.reset () ; 
			videoCaptureMediaRecorderView.deleteTempFile () ; 
		}
	}

	@Override
	public void setupCommands() {
		super.setupCommands() ;
		setupNewButton () ; 
		setupSkipCommand() ;
	}

	/**
	 * Skip is shown only when the response is optional, the recorder is closed and nothing is
	 * recording.
	 */
	public void setupSkipCommand() {
		boolean optinal_response = getObject().getBooleanProperty("optional_response", false);
		Button b_skip = getSkipButton ();
		if (b_skip != null) {
			if (optinal_response && !recorderOpen && !videoCaptureMediaRecorderView.isRecording()) { 
				b_skip.setEnabled (true) ;
				b_skip.setVisibility(View.VISIBLE) ;
			} else {
				b_skip.setEnabled (false) ;
				b_skip.setVisibility(View.GONE) ; 
			} 
		}
	}

	/**
	 * New is shown only when the recorder is closed and a recording exists; it fires "__new",
	 * which reopens the camera.
	 */
	public void setupNewButton () { 
		Button new_button = getNewButton ();
		if (new_button != null) {
			if (!recorderOpen && videoCaptureMediaRecorderView.isRecordedFileFound ()) { 
				new_button.setEnabled (true) ;
				new_button.setVisibility(View.VISIBLE) ;
			} else {
				new_button.setEnabled (false) ;
				new_button.setVisibility(View.GONE) ;
			} 
		}
	}  

	/**
	 * Two modes. With the recorder open in full screen, it hides next and manages the
	 * switch-camera button: disabled while recording, hidden with fewer than two cameras.
	 * Otherwise it sets the start, stop, next and switch command buttons from the recorder state.
	 */
	public void updateCommands () {    	
		if (videoCaptureMediaRecorderView != null) { 
			if (recorderOpen && useFullScreenCamera) {
				setCommandVisible("next_cmd", (false)) ;
				if (videoCaptureMediaRecorderView.isRecording()) {
					switchCameraButton.setEnabled(false) ;
				} else {
					if (getNumberOfCameras () < 2) {  
						switchCameraButton.setVisibility(View.GONE) ;
					} else {
						switchCameraButton.setVisibility(View.VISIBLE) ;
						switchCameraButton.setEnabled(true) ;
					}  
				} 
			} else { 
				// Example: recorder open, idle and not finished shows __start and hides __stop and
				// next; once recording, __stop shows and __start hides.
				setTargetCommandVisible("__start", (recorderOpen && !videoCaptureMediaRecorderView.isRecording () && !videoCaptureMediaRecorderView.isRecordingFinished())) ;
				setTargetCommandVisible("__stop", (recorderOpen && videoCaptureMediaRecorderView.isRecording ())) ;
				setCommandVisible("next_cmd", (!recorderOpen && videoCaptureMediaRecorderView.isRecordedFileFound() && !videoCaptureMediaRecorderView.isRecording ())) ;
				// Switch is visible only when the recorder is open, idle and more than one camera
				// exists.
				setTargetCommandVisible("__switch_camera", (!recorderOpen || videoCaptureMediaRecorderView.isRecording () || !isFrontCameraFound () ) ? false : true) ;
				setupSkipCommand() ;
				setupNewButton () ;
			}
		}
	}

	@SuppressLint("InlinedApi")
	private int getNumberOfCameras () {
		try { 
			if (sdkVersion >= 9) {
				return Camera.getNumberOfCameras ();   
			}
		} catch (Exception e) {
			Console.println ("Could not get number of cameras") ; 
		}
		return 1 ;
	}

	/**
	 * Finds the button by the target it invokes; does nothing when no such button exists.
	 */
	public void setTargetCommandVisible (String target, boolean visible) { 
		Button button = super.getCommandButtonContainingTarget (target) ;
		if (button != null) {
			if (visible) { 
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			} 
		}
	}

	@Override
	public void setCommandVisible (String cmd_id, boolean visible) {
		Button button = super.getCommandButton (cmd_id) ; 
		if (button != null) {
			if (visible) { 
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			} 
		}
	}

	@Override
	public void onActivityResult(int req_code, int res_code, Intent intent) {
		if (req_code == ACTION_PLAY_VIDEO) { 
			if (res_code == Activity.RESULT_OK) { 
			}
		} 
	}

	@Override
	public void invokeTarget (String target) {  
		if ((target.startsWith ("back") || target.startsWith("__gotoprevious")) && recorderOpen) { 
			videoCaptureMediaRecorderView.stopRecording () ; 
			recordButton.setImageDrawable(recordVideoIcon) ;
			recorderOpen = false ;
			handleRecordedVideo () ;  
			target = "__null" ;
		}
		// Starts the timer and recorder, then refreshes commands for the recording state.
		if (target.startsWith ("__start")) {   
			handlerStartRecord () ;
			recorderOpen = true ;
			updateCommands () ;  
		} else if (target.startsWith ("__stop")) { 
			videoCaptureMediaRecorderView.stopRecording () ; 
			recorderOpen = false ; 
			handleRecordedVideo () ; 
		} else if (target.startsWith ("__gotonext") || target.startsWith ("__gotoprevious")) {    
			super.invokeTarget(target) ;
		} else if (Script.isMacro (target, "saveform")) {
			long formSaveStartTime = System.currentTimeMillis () ;
			AnswerPacket ans_pack = getAnswerPacket () ; 
			ReactorPacket ret[] = null ; 
			if (FormViewController.formSaveId > 0) { 
				ret = new ReactorPacket[]{ new AnswerPacket (getSection().getId(), "ClientStartTime", Long.toString(formSaveStartTime)) , new AnswerPacket (getSection().getId(), "FormSaveId", Long.toString(FormViewController.formSaveId)), ans_pack};
			} else { 
				ret = new ReactorPacket[]{ new AnswerPacket (getSection().getId(), "ClientStartTime", Long.toString(formSaveStartTime)) , ans_pack} ;
			}
			if (ans_pack != null) {
				AnswerPacket newPacket = new AnswerPacket (getSection().getId(), ans_pack.answerId, ret) ; 
				FormFileStore.saveForm (newPacket, formSaveStartTime) ; // Save form locally
			}
		} else if (target.startsWith ("__switch_camera")) {   
			videoCaptureMediaRecorderView.stopCameraPreview() ;
			videoCaptureMediaRecorderView.destroyPreviewCamera()  ;
			videoCaptureMediaRecorderView.switchCamera();  
			videoCaptureMediaRecorderView.openCamera();  
			videoCaptureMediaRecorderView.initCamera () ;
			videoCaptureMediaRecorderView.setCameraDisplayOrientation () ; 
			videoCaptureMediaRecorderView.startCameraPreview() ;
		} else if (target.startsWith ("__new")) {
			startCamera (false) ;
		} else {  
			super.invokeTarget(target) ;
		}
	}

	@Override
	public void setInitialValueFromAnswerPacket (AnswerPacket ap) {
		Console.println ("setInitialValueFromAnswerPacket") ;
		if (ap instanceof MediaAnswerPacket) { 
			MediaAnswerPacket media_answer = (MediaAnswerPacket)ap ;
			File f = new File (media_answer.getFilePath()) ;
			videoCaptureMediaRecorderView.setVideoRecordedFileName (f.getName()) ;
		}
	}

	@Override  
	public void revalidate() {
		super.revalidate();
	}

	/**
	 * Casts the content object, so it throws ClassCastException if the content is not a
	 * VideoInput.
	 */
	public VideoInput getVideoInput () {  
		return (VideoInput) contentObject ;
	} 

	@Override 
	public AnswerPacket getAnswerPacket () {
		File video_data_file = null ; 
		if (isRecordedFileFound ()) {
			try {
				video_data_file = videoCaptureMediaRecorderView.getFilePath () ;
			} catch (FileNotFoundException e) {
				e.printStackTrace(); 
			}
		}
		return video_data_file == null ? null : new MediaAnswerPacket (35, getSection().getId(),  getObject().getObjectId(), video_data_file.toString (), videoCaptureMediaRecorderView.getOutputFormat ()) ;   	 
	}

	@Override
	public boolean validateAnswer(boolean show_message) {
		return true ;
	} 

	@Override
	public void viewWillAppear () {   
		super.viewWillAppear ();  
	}

	@Override
	public void viewDidAppear () { 
		Console.println ("viewDidAppear " + this) ; 
		super.viewDidAppear ();   

		/* retry the thumbnail if it could not be created earlier */
		if (video_thumbnail_view != null) {
			if (thumbNailFailed) {
				thumbNailFailed = false ;   
				if (isRecordedFileFound ()) { 
					try {
						File video_file = videoCaptureMediaRecorderView.getFilePath () ; 
						Bitmap thumb_nail = ThumbnailUtils.createVideoThumbnail(video_file.toString(), 1);   
						video_thumbnail_view.setImageBitmap (thumb_nail) ;  
					} catch (FileNotFoundException e) {}
				} 
			}      
		}
	}

	@Override
	public void viewWillDisappear () {
		Console.println ("Native Video input viewWillDisappear") ;
		super.viewWillDisappear ();
	} 

	/**
	 * Located by the "__new" target, not by a command id.
	 */
	public Button getNewButton () {
		return (Button)super.getCommandButtonContainingTarget ("__new") ; 
	} 

	public Button getNextButton () {
		return (Button)super.getCommandButton ("next_cmd") ;
	}

	public Button getSkipButton () {   
		return (Button)getCommandButton("skip_cmd") ;
	}

	@SuppressWarnings("deprecation")
	public void handlerStartRecord () {
		if (useCountDownTimer) {
			videoCaptureCountDown.start () ;
		} else {
			videoCaptureChron.setBase(SystemClock.elapsedRealtime());
			videoCaptureChron.start (); 
		}
		videoCaptureMediaRecorderView.setRecordStarting() ;
	}

	@SuppressWarnings("deprecation")
	public void handleRecordedVideo ()  {
		try { 
			nvivc.updateCommands () ; 
			videocapturelayout.removeView(videoCaptureMediaRecorderView) ; 
			videocapturelayout.setVisibility(View.GONE); 
			if (useCountDownTimer) {
				countDownTimerTextView.setVisibility(View.GONE) ;
				videoCaptureCountDown.cancel () ;
			} else {
				videoCaptureChron.stop() ;  
				videoCaptureChron.setVisibility(View.GONE);
			}
			rightButtonView.setVisibility(View.GONE);
			leftButtonView.setVisibility(View.GONE);
			videorelativelayout.setVisibility(View.VISIBLE) ;
			if (isRecordedFileFound ()) {
				tvchange.setVisibility(View.VISIBLE) ;
			}
			if (isRecordedFileFound ()) {
				File video_file = videoCaptureMediaRecorderView.getFilePath() ;
				Bitmap thumb_nail = ThumbnailUtils.createVideoThumbnail(video_file.toString(), 1);  
				videorelativelayout.removeAllViewsInLayout() ;       
				videorelativelayout.setBackgroundColor(Color.TRANSPARENT) ;
				ImageView image_view = new ImageView (getContext ()) ; 
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				image_view.setImageBitmap (thumb_nail) ;
				videorelativelayout.addView(image_view, rl);    	        	     
			}  
		} catch (Exception e) { 
			Console.w(e.getMessage());             
			e.printStackTrace();
		}
	} 


	/**
	 * Looks up the platform status-bar dimension by name and returns 0 when the resource is not
	 * found.
	 */
	public int getStatusBarHeight() { 
		int result = 0;
		int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getContext().getResources().getDimensionPixelSize(resourceId);
		} 
		return result; 
	}

	/**
	 * Inner timer that writes into the outer countDownTimerTextView and secondsLeft, so it may be
	 * constructed only after that text view exists.
	 */
	public class VideoCountDownTimer extends CountDownTimer {

		public VideoCountDownTimer (long millisInFuture, long countDownInterval) {
			super (millisInFuture, countDownInterval) ;
			// 120000 ms gives 120 seconds: 120 % 60 = 0 and 120 / 60 = 2, shown as "02:00".
			// Minutes wrap at 60, so 3600 seconds would show "00:00".
			secondsLeft = (int)(millisInFuture/1000) ; 
			int temp_seconds = secondsLeft % 60 ;
			int temp_minutes = (secondsLeft / 60) % 60 ;   
			String sec = String.valueOf (temp_seconds) ;
			String min = String.valueOf (temp_minutes) ;
			if (sec.length() < 2) { 
				sec = "0"+sec ;   
			}
			if (min.length() < 2) { 
				min = "0"+min ;    
			}
			countDownTimerTextView.setText(min + ":" + sec) ;
		}

		@Override
		public void onFinish() {
			// Shows the styled finished text; the recorder itself is not stopped here.
			countDownTimerTextView.setText(reactorSection.getStyleString("video-input-recording-finished-txt", getStyleClass(), "00:00"));
		}

		@Override
		public void onTick(long millisUntilFinished) { 
			// Rounds to the nearest second: 119760 ms becomes 119.76, rounds to 120 and shows
			// "02:00", while 119240 ms rounds to 119 and shows "01:59".
			if (Math.round((float)millisUntilFinished / 1000.0f) != secondsLeft) {
				secondsLeft = Math.round((float)millisUntilFinished / 1000.0f) ;    
			}    
			int temp_seconds = secondsLeft % 60 ;
			int temp_minutes = (secondsLeft / 60) % 60 ;   
			String sec = String.valueOf (temp_seconds) ;
			String min = String.valueOf (temp_minutes) ;
			if (sec.length() < 2) { 
				sec = "0"+sec ;   
			}
			if (min.length() < 2) { 
				min = "0"+min ;    
			}
			countDownTimerTextView.setText(min + ":" + sec) ;
		}

	}

	/**
	 * Forwards configuration changes to onOrientationChanged so the placeholder is resized.
	 */
	public class PreviewVideoInputOrientationView extends View {

		public PreviewVideoInputOrientationView(Context context) {
			super(context);
		}       

		@Override
		protected  void onConfigurationChanged (Configuration newConfig) { 
			onOrientationChanged (newConfig) ;
		}

	}

	@Override
	public void handlePostDeserialize(Re4ctorViewController rvc) {
	}

	/**
	 * Custom serialization hooks that write and read nothing, so no field of this class passes
	 * through Java serialization.
	 */
	private void writeObject (ObjectOutputStream out) throws IOException {
		return ;
	}

	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
		return ;
	}

	 
}
