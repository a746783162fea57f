/*
 * Builds a question screen whose answer is a recorded video: a header with the question and a
 * subtitle, a tap area that opens an in-place camera overlay, and a thumbnail preview once a
 * recording exists. All views are built up front in initViews, and the capture overlay starts
 * hidden. Tapping the area calls startCamera, which locks landscape, swaps the tap area for the
 * overlay and shows the timer strip and the two button columns. The record button toggles between
 * startCapture and stopCapture; stopCapture takes the overlay down, stores the recorded path in
 * the model, shows the preview and revalidates. The recorderOpen flag is shared by these paths and
 * by backSelected, and getAnswer passes the recorded file path and output format to the model.
 */
package com.drabevan.say.ui.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIActivityResultListener;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIVideoInputInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.drabevan.say.ui.items.SayUIVideoCaptureView;
import com.dorvovik.Console;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers as an activity-result listener so the model can route the result of the video player
 * started in playVideo back to onActivityResult.
 */
public class SayUIVideoInputViewController extends SayUIViewController implements
    SayUIActivityResultListener  {
	
  /**
   * Read once when the class loads and compared against GINGERBREAD before
   * Camera.getNumberOfCameras is called.
   */
  private static final int sdkVersion = Build.VERSION.SDK_INT;
  /**
   * Set in initViews, then replaced with the model's root activity before the choice dialog is
   * built, because an AlertDialog needs an activity context.
   */
  private Context currentActivityContext;

	private RelativeLayout videorelativelayout = null;
	/**
	 * Holds the request code returned by startActivityWithListener, so onActivityResult can tell
	 * the player's result from others.
	 */
	private int ACTION_PLAY_VIDEO = -1;
	private int img_content_view_width = 0;
	private int img_content_view_height = 0;
	private int orientation = -1;
	private View orientationView = null;
	/**
	 * A reference to this instance, handed to the model as the result listener in playVideo.
	 */
	public SayUIVideoInputViewController vivc = this;
	private SayUIVideoCaptureView videoCaptureView = null;
	private RelativeLayout videocapturelayout = null;
	private Chronometer videoCaptureChron = null;
	private CountDownTimer videoCaptureCountDown = null;
	private LinearLayout rightButtonView = null;
	private LinearLayout leftButtonView = null;
	private ImageButton recordButton = null;
	private ImageButton switchCameraButton = null;
	private TextView countDownTimerTextView = null;
	/**
	 * Whole seconds shown by the count down; set from the duration in the timer constructor and
	 * rounded again on each tick.
	 */
	private int secondsLeft = 0;
	private int countDownIntervalInMs = 250;	//how often we update the count down timer
	private Drawable recordVideoIcon = null;
	private Drawable stopVideoIcon = null;
	private int buttonPadding = 5;
  SayUIVideoInputInterface videoInputModel;
	/**
	 * Set to true both when the overlay opens in startCamera and when recording starts, and
	 * cleared in stopCapture; it stops startCamera from adding the capture view twice and makes
	 * backSelected close the overlay instead of going back.
	 */
	public boolean recorderOpen = false;
	//when false, a Chronometer counting upwards is shown instead of the count down timer
	private boolean useCountDownTimer = true;
	/**
	 * Built once in initViews and reused; displayPreview attaches its layout to the emptied tap
	 * area.
	 */
	private SayUIVideoPreview videoPreview;
	
	/**
	 * The model has to be assigned before initViews, which reads colours, texts and style flags
	 * from it throughout.
	 */
	public SayUIVideoInputViewController(Context context, 
			SayUIVideoInputInterface video_input_model) {
		super(context);
		videoInputModel = video_input_model;
		initViews(context, null);
	}
  
  public SayUIVideoInputViewController(Context context) {
    super(context);
    initViews(context, null);
  }
	
	@Override
  public void handlePostDeserialize(SayUIViewController vc) {
  }

	@Override
  public SayUIInterface getModel() {
		return videoInputModel;
  }
	
	/**
	 * Order matters here: the capture view must exist before clearVideoData and
	 * createVideoCaptureLayout configure it, and videoPreview must exist before a saved answer is
	 * shown through displayPreview.
	 */
	private void initViews(Context context, AttributeSet attrs) {

	  currentActivityContext = context;
	  // The bottom toolbar is created first but added to rootView only after the capture overlay
	  // views.
	  View tb = getBottomToolbar(context);
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(videoInputModel.getColorForIdentifier("C5"));

		// The inflated layout supplies the container, the tap area and the tap text and image
		// looked up below.
		LayoutInflater.from(context).inflate(R.layout.say_ui_video_capture_layout, rootView);
		
		LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.video_capture_layout);
		
		// 20 dp in pixels, used as padding around the header texts.
		int DP_20 = getDpInPx(context, 20);
		
		LinearLayout inline_title = new LinearLayout(context);
		inline_title.setOrientation(LinearLayout.VERTICAL);
		inline_title.setPadding(0, 0, 0, DP_20);
		
		TextView txt_view = getQuestionTextView(context,
			videoInputModel.getHtmlQuestionText(), 
			videoInputModel.getColorForIdentifier("C2"));
		
    txt_view.setPadding(DP_20, DP_20, DP_20, DP_20);
    inline_title.addView(txt_view);
		TextView subtitle_view = getSubtitleTextView(context,
			videoInputModel.getMaxVideoLengthText(), 
			videoInputModel.getColorForIdentifier("C9"));

    subtitle_view.setPadding(DP_20, 0, DP_20, 0);
    inline_title.addView(subtitle_view);
    // Index 0 puts the header above the inflated content of the container.
    ll.addView(inline_title, 0);
		
		videorelativelayout = (RelativeLayout)rootView.findViewById(R.id.video_capture_view);
		videorelativelayout.setOnClickListener(new VideoCaptureOnClickListener());
    videorelativelayout.setBackgroundColor(videoInputModel.getColorForIdentifier("C7"));
    
		// The tap area is two fifths of the screen height; for a screen 1920 px tall that is
		// 1920*2/5 = 768 px, the same size displayPreview gives the thumbnail.
		LinearLayout.LayoutParams irlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
			SayUIViewController.getScreenSize(currentActivityContext).y*2/5);
		videorelativelayout.setLayoutParams(irlp);
		
		TextView tap_to_add_text = (TextView)rootView.findViewById(R.id.tap_to_take_text);
		tap_to_add_text.setText(videoInputModel.getStyleString("sayui-video-input-capture-txt", "Tap to take/upload"));
		tap_to_add_text.setTextColor(videoInputModel.getColorForIdentifier("C5"));
		setCustomFontForView(currentActivityContext, tap_to_add_text);
		
		ImageView tap_to_add_img = (ImageView)rootView.findViewById(R.id.tap_to_take_image);
		// MULTIPLY tints the icon with colour C5, the same colour as the tap text.
		tap_to_add_img.getDrawable().setColorFilter(
				videoInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);

		videoCaptureView = new SayUIVideoCaptureView(context, false, videoInputModel, this);
		
		// Resets the capture view and deletes its temporary file, so any earlier recording is gone
		// before a saved answer is restored below.
		clearVideoData();
		createVideoCaptureLayout(context);
		
		rootView.addView(tb);
		videoPreview = new SayUIVideoPreview(context);

		// The model's string is used as a file path; if that file exists, the capture view takes
		// its name and its thumbnail is shown, so an earlier answer reappears on screen.
		File video_file = new File(videoInputModel.setInitialValueFromAnswerPacket());
	  if (video_file.exists()) {
    	videoCaptureView.setVideoRecordedFileName(video_file.getName());
	    displayPreview(video_file);
	  }
		// Sets the toolbar's next button for the starting state, with or without a restored video.
		validateAnswer();
	}

	/**
	 * Returns null when there is no recorded file or when getFilePath throws
	 * FileNotFoundException; otherwise the model builds the answer from the path string and the
	 * output format.
	 */
	@Override
	public Object getAnswer() {
		File video_data_file = null;
		
		if(isRecordedFileFound()) {
			try {
				video_data_file = videoCaptureView.getFilePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

    return (video_data_file == null 
        ? null
    	  : videoInputModel.getAnswer(video_data_file.toString(),
    		  videoCaptureView.getOutputFormat()));
	}

	/**
	 * Does nothing when the capture view has not been created.
	 */
	private void clearVideoData() {
		if (videoCaptureView != null) {
			videoCaptureView.reset();
			videoCaptureView.deleteTempFile();
		}
	}
	
  /**
   * Builds the hidden capture overlay: a layout for the capture view, a timer strip along the
   * bottom, and black button columns on the right and the left, all GONE until startCamera shows
   * them. The style flag picks a count down or a chronometer, and only the chosen one is created,
   * so later code checks useCountDownTimer before touching either.
   */
  private void createVideoCaptureLayout(Context context) {
    videocapturelayout = new RelativeLayout(context);
    videocapturelayout.setVisibility(View.GONE);
    
  	useCountDownTimer = videoInputModel.getStyleFlag("video-input-use-count-down-timer", true);
  	
  	if(useCountDownTimer) {
  		countDownTimerTextView = new TextView(context);
      countDownTimerTextView.setVisibility(View.GONE);	
  	}
  	else {
  		videoCaptureChron = new Chronometer(context);
  		videoCaptureChron.setVisibility(View.GONE);
  	}

  	//initiate the linear layout for holding the button
  	rightButtonView = new LinearLayout(context);
  	rightButtonView.setVisibility( View.GONE );
  	leftButtonView = new LinearLayout(context);
  	leftButtonView.setVisibility( View.GONE );
  	
  	RelativeLayout.LayoutParams vclp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    videocapturelayout.setBackgroundColor(Color.BLACK);
    
    //set the rules of the timer / chronometer
    //and set the rules of the linear layout for button
    if(useCountDownTimer)
    	vclp.addRule(RelativeLayout.ABOVE, countDownTimerTextView.getId());
    else 
    	vclp.addRule(RelativeLayout.ABOVE, videoCaptureChron.getId());
    
  	vclp.addRule( RelativeLayout.LEFT_OF, rightButtonView.getId() );
  	vclp.addRule( RelativeLayout.RIGHT_OF, leftButtonView.getId() );
    videocapturelayout.setGravity(Gravity.CENTER_HORIZONTAL);
    videocapturelayout.setLayoutParams(vclp);

    // The duration from the model is in seconds; the count down multiplies it by 1000.
    videoCaptureView.setVideoDuration(videoInputModel.getVideoDuration());
    //set the video capture to be hidden until its opened for
    //the first time
    videoCaptureView.setVisibility(View.GONE);
    // The overlay is added empty; startCamera inserts the capture view and stopCapture removes it
    // again.
    rootView.addView(videocapturelayout);

    if(useCountDownTimer) {
	    countDownTimerTextView.setBackgroundColor(Color.BLACK);
	    countDownTimerTextView.setTextColor(Color.WHITE);
	    countDownTimerTextView.setPadding(5,2,5,2);
	    countDownTimerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
	    setCustomFontForView(context, countDownTimerTextView);
    }
    else {
    	videoCaptureChron.setBackgroundColor(Color.BLACK);
    	videoCaptureChron.setTextColor(Color.WHITE);
    	videoCaptureChron.setPadding(5,2,5,2);
    	videoCaptureChron.setGravity(Gravity.CENTER_HORIZONTAL);
    }
    // The timer strip is as tall as the status bar, and falls back to wrap_content when the
    // platform dimension is not found and 0 comes back.
    int status_bar_height = getStatusBarHeight(context);
    if (status_bar_height == 0) status_bar_height = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( 
    	RelativeLayout.LayoutParams.MATCH_PARENT, status_bar_height);
    
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    
    videocapturelayout.setBackgroundColor(Color.BLACK);

    if(useCountDownTimer) {
	    countDownTimerTextView.setLayoutParams( lp );
	    rootView.addView(countDownTimerTextView);
	    // For a 30 second duration this gives 30000 ms, ticking every 250 ms; the constructor also
	    // writes the starting text "00:30".
	    videoCaptureCountDown = new VideoCountDownTimer(videoInputModel.getVideoDuration()*1000, 
	    	countDownIntervalInMs);
    }
    else {
    	videoCaptureChron.setLayoutParams(lp);
      rootView.addView(videoCaptureChron);
    }
    
    // 50 dp in pixels is the side of each square button, and each column is at least 5 + px + 5
    // wide to fit the padding.
    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, 
        context.getResources().getDisplayMetrics());
    
    rightButtonView.setBackgroundColor( Color.BLACK );
    rightButtonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
    rightButtonView.setGravity(Gravity.CENTER);
    rightButtonView.setOrientation(LinearLayout.VERTICAL);

    //locate the linear layout by it's original position before rotation
    RelativeLayout.LayoutParams rbv_lp = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    rbv_lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
    rbv_lp.addRule( RelativeLayout.CENTER_VERTICAL );
    rightButtonView.setLayoutParams( rbv_lp );
    rightButtonView.setMinimumWidth(buttonPadding + px + buttonPadding);
    
    recordButton = new ImageButton(context);
    String record_icon = videoInputModel.getStyleValue("video-input-record-button-icon");
    recordVideoIcon = videoInputModel.getDrawable(record_icon);
    // A style-supplied icon takes priority; the bundled icon is used when the model returns none.
    if(recordVideoIcon == null)
      recordVideoIcon = context.getResources().getDrawable(R.drawable.record_icon);	//default icon
    // With a gravity set, a BitmapDrawable draws the bitmap at its own size, centred in its
    // bounds, rather than stretching it.
    if (recordVideoIcon instanceof BitmapDrawable) {
    	((BitmapDrawable) recordVideoIcon).setGravity(Gravity.CENTER);
    }
    
    String stop_icon = videoInputModel.getStyleValue("video-input-stop-button-icon");

    stopVideoIcon = videoInputModel.getDrawable(stop_icon);
    
    if(stopVideoIcon == null)
    	stopVideoIcon = context.getResources().getDrawable(R.drawable.stop_icon);					//default icon
    if (stopVideoIcon instanceof BitmapDrawable) {
    	((BitmapDrawable) stopVideoIcon).setGravity(Gravity.CENTER);
    }

    recordButton.setImageDrawable(recordVideoIcon);	
    
    LinearLayout.LayoutParams rb_lp = new LinearLayout.LayoutParams(px, px);
    recordButton.setLayoutParams(rb_lp);
    recordButton.setOnClickListener(new View.OnClickListener() {

      // The choice follows the capture view's own recording state, and the icon shown afterwards
      // is the action the next tap will take.
      public void onClick(View v) {
        if (videoCaptureView.isRecording()) {
          stopCapture();
          recordButton.setImageDrawable(recordVideoIcon);
        }
        else {
          startCapture();
          recordButton.setImageDrawable(stopVideoIcon);
        }
      }
    });
    rightButtonView.addView(recordButton);

    switchCameraButton = new ImageButton(context);

    String switch_icon = videoInputModel.getStyleValue("video-input-switch-button-icon");

    Drawable switch_camera_icon = videoInputModel.getDrawable(switch_icon);
    if(switch_camera_icon == null)
    	switch_camera_icon = context.getResources().getDrawable(android.R.drawable.ic_menu_camera);
    if (switch_camera_icon instanceof BitmapDrawable) {
    	((BitmapDrawable) switch_camera_icon).setGravity(Gravity.CENTER);
    }
    switchCameraButton.setImageDrawable(switch_camera_icon);
    LinearLayout.LayoutParams sb_lp = new LinearLayout.LayoutParams(px, px);
    switchCameraButton.setLayoutParams(sb_lp);
    switchCameraButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Switching cameras is ignored while recording.
        if (!videoCaptureView.isRecording()) switchCamera();
      }
    });
    rightButtonView.addView(switchCameraButton);
    
    leftButtonView.setBackgroundColor(Color.BLACK);
    leftButtonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
    leftButtonView.setGravity(Gravity.CENTER_HORIZONTAL);
    leftButtonView.setOrientation(LinearLayout.VERTICAL);
    
    RelativeLayout.LayoutParams lbv_lp = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    lbv_lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
    lbv_lp.addRule( RelativeLayout.CENTER_VERTICAL );
    leftButtonView.setLayoutParams( lbv_lp );
    leftButtonView.setMinimumWidth(buttonPadding + px + buttonPadding);
    
    rootView.addView(rightButtonView);
    rootView.addView(leftButtonView);
  }
	
	/**
	 * Looks up the platform's status bar dimension by name; returns 0 when the identifier is not
	 * found.
	 */
	public int getStatusBarHeight(Context context) {
	  int result = 0;
	  int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	  if (resourceId > 0) {
	    result = context.getResources().getDimensionPixelSize(resourceId);
	  }
	  return result;
	}
	
	/**
	 * Starts whichever timer was chosen, then tells the capture view to begin recording; the
	 * chronometer's base is reset to now so it counts up from 00:00.
	 */
	public void startCapture() {
      recorderOpen = true;

  	  if(useCountDownTimer)
  		  videoCaptureCountDown.start();
  	  else{
  		  videoCaptureChron.setBase(SystemClock.elapsedRealtime());
  		  videoCaptureChron.start();
  	  }
      videoCaptureView.setRecordStarting();
    }
	
	/**
	 * Returns false when it took the back press to stop an open capture, and true to let the
	 * caller go on.
	 */
	@Override
	public boolean backSelected() {
		boolean call_back_selected = true;
		if (recorderOpen==true) {
			// stopCapture does not touch the record icon, so it is reset here.
			recordButton.setImageDrawable(recordVideoIcon);
			stopCapture();
			call_back_selected = false;
		}
	    
	    return call_back_selected;
	}
	
	/**
	 * Stops recording first, then hides the overlay and restores the tap area. Any exception
	 * during this teardown, including FileNotFoundException from getFilePath, is logged, and
	 * validateAnswer still runs afterwards.
	 */
	public void stopCapture() {
		videoCaptureView.stopRecording();
		recorderOpen = false;
	    switchCameraButton.setEnabled(true);

		try {
    	// Removing the capture view lets startCamera add it again the next time the overlay opens.
    	videocapturelayout.removeView(videoCaptureView);
    	videocapturelayout.setVisibility(View.GONE);

    	if(useCountDownTimer) {
    		countDownTimerTextView.setVisibility( View.GONE );
    		videoCaptureCountDown.cancel();
    	}else {
    		videoCaptureChron.stop();
    		videoCaptureChron.setVisibility( View.GONE );
        }

	    //set the linear layout button invisible again
    	rightButtonView.setVisibility( View.GONE );
	    leftButtonView.setVisibility( View.GONE );

    	videorelativelayout.setVisibility(View.VISIBLE);
    	
    	
    	// The path is stored in the model and a preview shown only when a recorded file exists;
    	// otherwise the tap area returns unchanged.
    	if (isRecordedFileFound()) {
    		File video_file = videoCaptureView.getFilePath();
    		videoInputModel.setCurrentVideoPath(video_file.toString());
    		displayPreview(video_file);
    	}
		} catch (Exception e) {
			Console.w(e.getMessage());
			e.printStackTrace();
		}

    	validateAnswer();

    }
	
	/**
	 * Releases the current preview camera before switching, then opens, initialises, orients and
	 * restarts the preview on the new one; the button only calls this while not recording.
	 */
	public void switchCamera() {
		videoCaptureView.stopCameraPreview();
		videoCaptureView.destroyPreviewCamera();
		videoCaptureView.switchCamera();
		videoCaptureView.openCamera();
		videoCaptureView.initCamera();
		videoCaptureView.setCameraDisplayOrientation();
		videoCaptureView.startCameraPreview();
	}

	/**
	 * Returns without action when there is no capture view or no video URI; otherwise it opens the
	 * video with ACTION_VIEW, using the output format as the MIME type, and keeps the request code
	 * the model returns.
	 */
	private void playVideo() {
		if(videoCaptureView==null || videoCaptureView.getVideoUri()==null)
			return;
			
		Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
		playVideoIntent.setDataAndType(videoCaptureView.getVideoUri(), videoCaptureView.getOutputFormat());
		SayUIActivityResultListener arl = vivc;
		ACTION_PLAY_VIDEO = videoInputModel.startActivityWithListener(
			playVideoIntent, arl);
	}
		
	/**
	 * True for both mounted and mounted read-only storage states.
	 */
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {	
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Three outcomes: an optional question with no recording shows SKIP; otherwise NEXT when the
	 * model validates, or the info state with the model's error string when it does not.
	 */
	public void validateAnswer() {
	    String alert = videoInputModel.getToolbarText("NEXT");
      SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;
      
      if (videoInputModel.isOptionalResponse() && isRecordedFileFound() == false) {
	      alert = videoInputModel.getToolbarText("SKIP");
        state = SayUIToolbar.ToolbarState.StateSkip;
        
        toolbar.updateNextButton(alert, state);
      }
      else { 
        if (videoInputModel.validateAnswer() == false) {
          alert = videoInputModel.getValidationErrorString();
          state = SayUIToolbar.ToolbarState.StateInfo;
        }
        toolbar.updateNextButton(alert, state);
      }
    }
	
	
	/**
	 * An inner class, so it writes the outer secondsLeft and countDownTimerTextView; it may only
	 * be built when useCountDownTimer created that text view.
	 */
	public class VideoCountDownTimer extends CountDownTimer {

		public VideoCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

			// For example, 90000 ms gives secondsLeft 90, minutes 1 and seconds 30, shown as
			// "01:30"; minutes wrap at 60, so 3600 seconds shows "00:00".
			secondsLeft = (int)(millisInFuture / 1000L);
			int seconds = secondsLeft % 60;
			int minutes = (secondsLeft / 60) % 60;
			String sec = String.valueOf( seconds );
			String min = String.valueOf( minutes );
			if ( sec.length() < 2 ) sec = "0" + sec;
			if ( min.length() < 2 ) min = "0" + min;
			countDownTimerTextView.setText( min + ":" + sec );
		}

		//after all the ticking, show the finished text in the UI
		@Override
		public void onFinish() {
			// The finished text comes from the style, defaulting to "00:00".
			countDownTimerTextView.setText( 
					videoInputModel.getStyleString("video-input-recording-finished-txt",
              	"00:00") );
		}

		//runs until the timer hits 0
		@Override
		public void onTick(long millisUntilFinished) {

			// Rounds the remaining time to the nearest second: 29760 ms gives 30 and 29240 ms
			// gives 29, so with 250 ms ticks the display changes at half-second points.
			if ( 
					Math.round((float)millisUntilFinished / 1000.0f) != secondsLeft
			){
				secondsLeft = Math.round((float)millisUntilFinished / 1000.0f);
			}

			int seconds = secondsLeft % 60;
			int minutes = (secondsLeft / 60) % 60;
			String sec = String.valueOf( seconds );
			String min = String.valueOf( minutes );
			if ( sec.length() < 2 ) sec = "0" + sec;
			if ( min.length() < 2 ) min = "0" + min;
			
			countDownTimerTextView.setText( min + ":" + sec );
		}
	}
	
	/**
	 * With a recording present, a two-item dialog offers playing it or recording again; without
	 * one, the camera opens at once. Both camera paths turn off the front-facing camera first.
	 */
	private class VideoCaptureOnClickListener implements View.OnClickListener {

    public void onClick(View v) {
      if (isRecordedFileFound()) {
        currentActivityContext = videoInputModel.
            getRootActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivityContext);
               
        List<String> listItems = new ArrayList<String>();
        listItems.add(videoInputModel.
            getStyleString("video-play-label", "Play Recorded Video"));
        listItems.add(videoInputModel.
            getStyleString("video-input-camera-label", "Record Video"));

        // The order of the items fixes the which values, 0 for play and 1 for record, tested
        // below.
        CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){            
                  playVideo();
                }
                if(which == 1){
                	videoCaptureView.setFrontFacingCameraEnabled(false);
                	startCamera(false);
                }
            }
        });
        builder.setNegativeButton(
            videoInputModel.getStyleString("cmd-close-txt", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
              }
          });
           AlertDialog alertdialog = builder.create();
           alertdialog.show();
       } else {
    	   	videoCaptureView.setFrontFacingCameraEnabled(false);
    	   	startCamera(false);
       }
     }
  }

	@Override
	public void onActivityResult(int req_code, int res_code, Intent intent) {
	  if (req_code == ACTION_PLAY_VIDEO) {
      if(res_code== Activity.RESULT_OK) {
      }
	  }
	}

  /**
   * Also false when the capture view has not been created.
   */
  public boolean isRecordedFileFound() {
    return videoCaptureView!=null && videoCaptureView.isRecordedFileFound();
  }
  
  /**
   * Falls back to 1 below Gingerbread or when the query throws, and startCamera then hides the
   * switch button.
   */
  private int getNumberOfCameras() {
    try {
      if (sdkVersion>=Build.VERSION_CODES.GINGERBREAD) return Camera.getNumberOfCameras();
    }
    catch (Exception e) {
      Console.println("Could not get number of cameras");
    }
    return 1;
  }
  
  /**
   * Shows the switch button only when there are two or more cameras. If the overlay is not already
   * open, it locks landscape, hides the tap area, inserts and previews the capture view and sets
   * recorderOpen, so back then closes the overlay even before recording starts.
   */
  private void startCamera(boolean front_facing_camera_enabled) {
    if(  getNumberOfCameras() < 2 ) { 
        switchCameraButton.setVisibility( View.GONE );
    }
    else {
        switchCameraButton.setVisibility( View.VISIBLE );
        switchCameraButton.setEnabled(true);
    }
    if (!recorderOpen) {
        videoInputModel.getRootActivity()
            .setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      
      videorelativelayout.setVisibility(View.GONE);
      
      //insert the video capture to the layout, and bring to the front
      videocapturelayout.addView(videoCaptureView);
      videocapturelayout.bringToFront();
      videocapturelayout.setVisibility(View.VISIBLE);
      recorderOpen = true;
      
      videoCaptureView.setPreviewStarting();
      videoCaptureView.setVisibility(View.VISIBLE);
      
      //insert the text view to the layout, and bring to the front
      if(useCountDownTimer) {
        // A fresh count down each time the overlay opens starts from the full duration again; the
        // previous one was cancelled in stopCapture.
        videoCaptureCountDown = new VideoCountDownTimer(
            videoInputModel.getVideoDuration()*1000, countDownIntervalInMs);
        countDownTimerTextView.bringToFront();
        countDownTimerTextView.setVisibility( View.VISIBLE );
      }else {
        videoCaptureChron.setBase(SystemClock.elapsedRealtime());
        videoCaptureChron.bringToFront();
        videoCaptureChron.setVisibility( View.VISIBLE );
      }
      
      // A new session starts idle, so the button shows the record icon.
      recordButton.setImageDrawable(recordVideoIcon);
      
      //bring the right linear layout to front then set it visible
      rightButtonView.setVisibility( View.VISIBLE );
      rightButtonView.bringToFront();
      
      //bring the left linear layout to front then set it visible
      leftButtonView.setVisibility( View.VISIBLE );
      leftButtonView.bringToFront();
    }
  }
	
	/**
	 * Empties the tap area, removing its text and image, makes its background transparent, then
	 * adds the preview frame at the same two fifths screen height with a MINI_KIND thumbnail taken
	 * from the file.
	 */
	private void displayPreview(File video_file) {
		videorelativelayout.removeAllViews();
    videorelativelayout.setBackgroundColor(Color.TRANSPARENT);
		            
		RelativeLayout.LayoutParams irlp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, 
			SayUIViewController.getScreenSize(currentActivityContext).y*2/5);
		videoPreview.previewLayout.setLayoutParams(irlp);
			              				              				              			              
		Bitmap thumb_nail = ThumbnailUtils.createVideoThumbnail(video_file.toString(),
			MediaStore.Images.Thumbnails.MINI_KIND);				
		videoPreview.videoThumbnail.setImageBitmap(thumb_nail);
		videorelativelayout.addView(videoPreview.previewLayout);
	}

	/**
	 * Holds the views inflated from the preview layout; as an inner class it can use
	 * setCustomFontForView and the model's style strings.
	 */
	private class SayUIVideoPreview {
		
		public TextView retakeText;
		public LinearLayout retakeLayout;
		public ImageView videoThumbnail;
		public FrameLayout previewLayout;
		
		public SayUIVideoPreview(Context context) {

      previewLayout = new FrameLayout(context);
      LayoutInflater.from(context).inflate(R.layout.say_ui_video_preview, previewLayout);
      retakeLayout = (LinearLayout)previewLayout.findViewById(R.id.retake_layout);
      retakeText = (TextView)previewLayout.findViewById(R.id.retake_text);
      setCustomFontForView(context, retakeText);
      retakeText.setText(
        videoInputModel.getStyleString("sayui-video-retake", "Play or re-take"));
      // An alpha of 127 out of 255 makes the retake strip about half transparent over the
      // thumbnail.
      retakeLayout.getBackground().setAlpha(127);
      videoThumbnail = (ImageView)previewLayout.findViewById(R.id.video_thumbnail_view);
		}
	}
}
