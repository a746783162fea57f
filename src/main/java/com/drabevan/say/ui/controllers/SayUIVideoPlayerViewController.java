/*
 * Builds a question screen with question text, an embedded video view, a thumbnail preview, a play
 * overlay and a bottom toolbar whose next button shows the result of answer validation. The video
 * view is built with this controller as its callback and reports initialization, completion,
 * errors and layout changes back to it. startStopPausePlayer switches between a black playback
 * layout and the normal layout, using an integer mode. viewDidAppear must record image heights and
 * window positions before realignFrameImages can centre the overlay images on the video. The model
 * holds the completion state and supplies colors, texts and the video resource.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.contentmodels.SayUIVideoPlayerReactorModel;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorController;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.VideoPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SayUIVideoPlayerViewController extends SayUIViewController implements SayUIReactorVideoView.VideoViewCallback{

	/**
	 * Read throughout initViews, so it has to be assigned before initViews runs.
	 */
	public SayUIVideoPlayerReactorModel videoPlayerModel;

	private SayUIReactorVideoView videoView;
	private View bottomTollbarView;
	private View bottomToolbarPlaceHolderView;
	private TextView labelTxtView;
	private FrameLayout imageFrameLayout;
	private FrameLayout imagePreviewFrameLayout;

	/**
	 * These four measurements are filled by viewDidAppear and read by realignFrameImages, and they
	 * stay 0 until that posted runnable has run.
	 */
	private int video_view_locationY = 0;
	private int ll_locationY = 0;
	private int play_image_height = 0;
	private int preview_image_height = 0;

	public SayUIVideoPlayerViewController(Context context, SayUIVideoPlayerReactorModel videoplayer_model) {
		super(context);
		this.videoPlayerModel = videoplayer_model;
		initViews(context, null);
	}

	public SayUIVideoPlayerViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public SayUIVideoPlayerViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	/**
	 * The question text and then the video view are appended to the inflated scroll layout. The
	 * preview and play images start invisible until realignFrameImages has padded them into place.
	 * The toolbar is added to the RelativeLayout last, so it is drawn above the inflated content.
	 */
	private void initViews(Context context, AttributeSet attrs) {
		//Init Layout/view and inflate the basic xml layout view
		rootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));

		LayoutInflater.from(context).inflate(R.layout.say_ui_video_player_layout, rootView);

		//Scrollview containing views
		LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.vp_text_scroll_view_layout);

		//Init Question TextView
		labelTxtView = getQuestionTextView(context, videoPlayerModel.getHtmlQuestionText(), videoPlayerModel.getColorForIdentifier("C2"));
		labelTxtView.setPadding(labelTxtView.getPaddingLeft() + getDpInPx(context, 20), labelTxtView.getPaddingTop(),
			labelTxtView.getPaddingRight() + getDpInPx(context, 15), labelTxtView.getPaddingBottom());
		setCustomFontForView(context, labelTxtView);
		ll.addView(labelTxtView);

		//Add videoview to layout
		videoView = new SayUIReactorVideoView(context, this);
		videoView.setMediaControllerAnchorView(ll);
		// The media controller is enabled only when the model allows the video to be replayed.
		videoView.setMediaControllerEnabled(videoPlayerModel.isAllowReplay());
		videoView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
		ll.addView(videoView);

		//Init preview image
		imagePreviewFrameLayout = (FrameLayout)rootView.findViewById(R.id.preview_image_frame);
		ImageView previewImage = (ImageView)imagePreviewFrameLayout.findViewById(R.id.preview_video);
		previewImage.setVisibility(View.INVISIBLE);
		// Building the preview writes the whole video to a private file and extracts a thumbnail
		// from it, so this work is done while the controller is being constructed.
		previewImage.setImageBitmap(getPreviewBitmapImage());

		//Init play image (clickable)
		imageFrameLayout = (FrameLayout)rootView.findViewById(R.id.play_image_frame);
		ImageView iv = (ImageView)imageFrameLayout.findViewById(R.id.play_video);
		iv.setVisibility(View.INVISIBLE);
		// A tap starts fullscreen playback (mode 0) only while the model says the play image is
		// active, so an invisible or inactive overlay ignores taps.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//play video in fullscreen
				if (videoPlayerModel.shouldPlayImageBeActive())
					startStopPausePlayer(0);
			}
		});

		//Set click listeners
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Manage player controller if player is focused otherwise ignore
				if (videoView.isPlayerFocused()){
					if (videoView.isMediaControllerShowing())
						videoView.hideMediaController();
					else
						videoView.popupMediaController();
				}
			}
		});

		//Create Bottom bar
		bottomToolbarPlaceHolderView = rootView.findViewById(R.id.bottom_toolbar_layout);
		
		// getBottomToolbar also stores the bar in the inherited toolbar field, which
		// validateBottomBar updates later.
		bottomTollbarView = getBottomToolbar(context);
		rootView.addView(bottomTollbarView);
	}

	/**
	 * The button defaults to the NEXT text in skip state, and a failed validation replaces this
	 * with the model's error string in info state.
	 */
	private void validateBottomBar() {
		String message = this.videoPlayerModel.getToolbarText("NEXT");
		SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateSkip;
		if (!videoPlayerModel.validateAnswer()){
			message = videoPlayerModel.getValidationErrorString();
			state = SayUIToolbar.ToolbarState.StateInfo;
		}
		toolbar.updateNextButton(message, state);
	}

	/**
	 * Modes: 0 starts playback and hides everything else; 1 stops after completion and shows the
	 * play image only if the model allows it; 2 only pauses; 3 stops on back press and always
	 * shows the play image, without restoring the placeholder; 4 restores the layout after an
	 * error without stopping the player and removes the play image. Any other value does nothing.
	 */
	public void startStopPausePlayer(int type){

		//Start video player
		if (type == 0){
			rootView.setBackgroundColor(Color.BLACK);
			videoView.setBackgroundColor(Color.BLACK);
			labelTxtView.setVisibility(View.GONE);
			bottomTollbarView.setVisibility(View.GONE);
			bottomToolbarPlaceHolderView.setVisibility(View.GONE);
			imageFrameLayout.setVisibility(View.GONE);
			imagePreviewFrameLayout.setVisibility(View.GONE);

			// Fullscreen and landscape are forced only for wider-than-tall video. For example,
			// 1280x720 rotates, while 720x1280 keeps the current orientation.
			if (videoView.destw > videoView.desth){
				ReactorController.reactorController.rootActivity.
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				ReactorController.reactorController.rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
			}

			videoView.startVideoPlayer();
		}

		//Stop video player
		if (type == 1){
			rootView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			videoView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			labelTxtView.setVisibility(View.VISIBLE);
			bottomTollbarView.setVisibility(View.VISIBLE);
			bottomToolbarPlaceHolderView.setVisibility(View.VISIBLE);

			if (videoPlayerModel.shouldPlayImageBeActive())
				imageFrameLayout.setVisibility(View.VISIBLE);
			else
				imageFrameLayout.setVisibility(View.GONE);

			// Leaving playback always clears fullscreen and forces portrait, whatever orientation
			// was in use before.
			ReactorController.reactorController.rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			ReactorController.reactorController.rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			videoView.stopVideoPlayer();
		}

		//Pause video
		if (type == 2){
			videoView.pauseVideoPlayer();
		}

		//Stop video player and restore layout
		if (type == 3){
			rootView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			videoView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			labelTxtView.setVisibility(View.VISIBLE);
			bottomTollbarView.setVisibility(View.VISIBLE);
			imageFrameLayout.setVisibility(View.VISIBLE);
			ReactorController.reactorController.rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			ReactorController.reactorController.rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			videoView.stopVideoPlayer();
		}

		//Restore layout after video player error
		if (type == 4){
			rootView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			videoView.setBackgroundColor(videoPlayerModel.getColorForIdentifier("C5"));
			labelTxtView.setVisibility(View.VISIBLE);
			bottomTollbarView.setVisibility(View.VISIBLE);
			imageFrameLayout.setVisibility(View.GONE);
			ReactorController.reactorController.rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			ReactorController.reactorController.rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		}
	}

	/**
	 * The cast assumes the model's content object is a VideoPlayer, and it throws
	 * ClassCastException otherwise.
	 */
	public VideoPlayer getVideoPlayer(){
		return (VideoPlayer)videoPlayerModel.contentObject;
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();

		// Posted so that it runs after the view has been laid out, when getHeight and
		// getLocationInWindow return real values rather than 0.
		videoView.post(new Runnable() { public void run() {
			//Record image heights and view positions used for vertical alignment
			ImageView iv = (ImageView)imageFrameLayout.findViewById(R.id.play_video);
			ImageView piv = (ImageView)imagePreviewFrameLayout.findViewById(R.id.preview_video);
			play_image_height = iv.getHeight();
			preview_image_height = piv.getHeight();

			int[] videoViewLocation = new int[2];
			videoView.getLocationInWindow(videoViewLocation);
			video_view_locationY = (videoViewLocation[1]);

			LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.vp_text_scroll_view_layout);
			int[] llLocation = new int[2];
			ll.getLocationInWindow(llLocation);
			ll_locationY = llLocation[1];
		}});
	}

	public void realignFrameImages() {
		videoView.post(new Runnable() { public void run() {

			ImageView iv = (ImageView)imageFrameLayout.findViewById(R.id.play_video);
			// The padding puts the image's centre at the vertical middle of the video area,
			// measured from the top of the scroll layout. For example, videoY 300, desth 600, posy
			// 0, image height 100 and llY 200 give 300+300-50-200 = 350 px of top padding.
			int h = video_view_locationY +  (videoView.desth - videoView.posy) / 2 - (play_image_height / 2) - ll_locationY;
			iv.setPadding(iv.getPaddingLeft(), h, iv.getPaddingRight(), iv.getPaddingBottom());

			if (videoPlayerModel.shouldPlayImageBeActive())
				iv.setVisibility(View.VISIBLE);
			else
				iv.setVisibility(View.INVISIBLE);

			ImageView piv = (ImageView)imagePreviewFrameLayout.findViewById(R.id.preview_video);
			h = video_view_locationY +  (videoView.desth - videoView.posy) / 2 - (preview_image_height / 2) - ll_locationY;
			piv.setPadding(piv.getPaddingLeft(), h, piv.getPaddingRight(), piv.getPaddingBottom());
			// After alignment the preview is always shown, while the play image above depends on
			// the model.
			piv.setVisibility(View.VISIBLE);
		}});
	}

	@Override
	public SayUIInterface getModel(){
		return videoPlayerModel;
	}

	/**
	 * The resource is looked up twice: the first lookup only checks for null, and the second
	 * result is the one passed on.
	 */
	public void setupVideoObject(){
		MidpResource res = getVideoResource();
		if (res != null){
			this.setVideoResource(getVideoResource());
		}
	}

	//Load video resource
	private MidpResource getVideoResource(){
		String video_id = getVideoPlayer().playerVideo;
		ResourceObject videoObject = this.videoPlayerModel.re4ctorSection.getVideo(video_id);
		MidpResource res = null;
		if (videoObject == null) {
			Console.w("Could not find video object for " + this.getVideoPlayer().getObjectId());
			res = null;
		}else{
			res = this.videoPlayerModel.re4ctorSection.getResourceStore(videoObject);
			if (res == null) {
				Console.w("Could not find resource for video object " + videoObject.objectId);
				res = null;
			}else if (!res.isAvailable()) {
				res = null;
			}
		}
		return res;
	}

	/**
	 * res must not be null, because it is dereferenced outside the try. The file descriptor is
	 * passed to the video view before the stream is closed, and any exception is printed and
	 * swallowed.
	 */
	public void setVideoResource(MidpResource res){
		if (res.isAvailable() && res.getResourceLocator() != null)
			try {	
				File f = new File(res.getResourceLocator());
				if (f.exists()){

					FileInputStream in=new FileInputStream(f);
					Console.println("Setting data source using file descriptor " + in.toString());
					videoView.setVideo(in.getFD());
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	//Callbacks from framework when video has been initialized	
	@Override
	public void onVideoPlayerInitialized(SayUIReactorVideoView video_view) {
		this.setupVideoObject();
		// A non-null result from restoring a saved answer counts as an earlier complete viewing,
		// which validateBottomBar then takes into account.
		if (videoPlayerModel.setInitialValueFromAnswerPacket() != null)
			videoPlayerModel.setPlayerCompletedOnce(true);

		if (videoPlayerModel.shouldPlayImageBeActive()){
			hidePlayImage();
		}
		validateBottomBar();
	}

	//Callback from video player when video finished
	@Override
	public void onVideoFinished(SayUIReactorVideoView video_view) {		
		// The finish target may be null. Through invokeTarget, the prefixes __start, __pause and
		// __stop act on this player, and other targets go to the section.
		String video_finished_target = getVideoPlayer().getOnFinsihedTarget();
		videoView.hideMediaController();
		if(video_finished_target != null)
			this.invokeTarget(video_finished_target);

		// Completion is recorded before the layout is restored and the bar revalidated, so the
		// next button reflects the finished viewing.
		videoPlayerModel.setPlayerCompletedOnce(true);
		hidePlayImage();
		startStopPausePlayer(1);
		validateBottomBar();
	}

	private void hidePlayImage(){
		// Posted to the frame's queue, so the overlay is hidden after the current callback has
		// returned.
		imageFrameLayout.post(new Runnable() {
			public void run() {
				((ImageView)imageFrameLayout.findViewById(R.id.play_video)).setVisibility(View.INVISIBLE);
			}
		});
	}

	//Callback from video player when player has error
	@Override
	public void onVideoPlayError(SayUIReactorVideoView video_view) {		
		// The layout is restored and the bar revalidated before the on-error target runs. That
		// target goes straight to the section, so the local __ prefixes are not recognized here.
		this.startStopPausePlayer(4);
		validateBottomBar();
		videoPlayerModel.re4ctorSection.invokeTarget(this.getVideoPlayer().getProperty("on-error"));		
	}

	public String getTempFilename(){
		// The name depends only on the model object id, so an id of 42 gives "video42.mp4", and
		// repeated calls overwrite the same private file.
		String filename = "video" + this.videoPlayerModel.getModelObjectId() + ".mp4";
		return filename;
	}

	/**
	 * The resource bytes are written to the app's private files, and that path is then given to
	 * ThumbnailUtils for a MINI_KIND frame. A write failure is only printed, and the thumbnail
	 * call returns null when it cannot read a frame.
	 */
	public Bitmap getPreviewBitmapImage(){
		MidpResource res = this.getVideoResource();

		try {
			FileOutputStream out = this.videoPlayerModel.getCurrentApplication().openFileOutput(this.getTempFilename(), Context.MODE_PRIVATE); // MODE_WORLD_READABLE throws SecurityException from Android 7 on
			out.write(res.getResourceBuffer(), 0, res.getResourceSize());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		File f = this.videoPlayerModel.getCurrentApplication().getFileStreamPath(this.getTempFilename());
		Bitmap bm = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		return bm;
	}

	@Override
	public void onLayoutChanged() {
		realignFrameImages();		
	}

	/**
	 * target must not be null. Matching uses prefixes, so "__stop" followed by anything still
	 * stops the player.
	 */
	public void invokeTarget(String target){

		if (target.startsWith("__start")){
			videoView.startVideoPlayer();
		}
		else if (target.startsWith("__pause")){
			videoView.pauseVideoPlayer();
		}
		else if (target.startsWith("__stop")){
			videoView.stopVideoPlayer();
		}
		else{
			videoPlayerModel.re4ctorSection.invokeTarget(target);
		}
	}

	@Override
	public Object getAnswer() {
		return videoPlayerModel.getAnswer();
	}

	/**
	 * Returns false when the press only leaves focused playback (mode 3). Otherwise it releases
	 * the player and returns true so that navigation goes back.
	 */
	@Override
	public boolean backSelected() {
		boolean invoke_back = false;

		// Leave playback if player is focused, otherwise release the player and go back
		if (videoView.isPlayerFocused()){

			startStopPausePlayer(3);
			validateBottomBar();
		}
		else{
			videoView.destroyVideoPlayer();
			invoke_back = true;
		}
		return invoke_back;
	}
}
