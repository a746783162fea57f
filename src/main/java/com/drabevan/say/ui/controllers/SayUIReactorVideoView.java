/*
 * Hosts a MediaPlayer on a child SurfaceView, fits the surface to the video's aspect ratio, and
 * reports player-ready, finished, error and layout events through VideoViewCallback. The player's
 * lifetime follows the surface: surfaceCreated builds a fresh player and its MediaController, and
 * surfaceDestroyed saves the play state and position and then releases the player. A data source
 * can only be set once a player exists, so callers supply it from onVideoPlayerInitialized.
 * Playback state is tracked in local flags rather than queried from the player. Saved state is
 * restored only after both onPrepared and onVideoSizeChanged have fired.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/** 
 * SayUIReactorVideoView
 * 
 * Video player view that reports playback start/stop/complete events
 * to a callback.
 *  
 * */
public class SayUIReactorVideoView extends ViewGroup implements SurfaceHolder.Callback, MediaController.MediaPlayerControl,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface VideoViewCallback {
		public void onVideoPlayerInitialized(SayUIReactorVideoView video_view);
		public void onVideoFinished(SayUIReactorVideoView video_view);
		public void onVideoPlayError(SayUIReactorVideoView video_view);
		public void onLayoutChanged();
	}

	// ------------------------ Members
	
	/** Callback interface. 
	 *  */
	private VideoViewCallback videoViewCallback;
	
	/** Media controller showed on screen, controls media playback. */ 
	private MediaController mediaController;

	/** Optional view for anchoring the media controller on it. 
	 * Media controller is required. 
	 * If anchor view is not set, use the view itself as anchor. */
	private View mediaControllerAnhorView;

	/**
	 * The surface is the only child, and its holder's callbacks create and release the player.
	 */
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;
	
	/**
	 * Read only in createVideoPlayer, so a change takes effect on the next player.
	 */
	private boolean mediaControllerEnabled = true;
	private boolean autoStartEnabled = true;
	
	/**
	 * Both must be true before onPreparedAndVideoSizeKnown runs, and that may happen in either
	 * callback order; createVideoPlayer resets both for each new player.
	 */
	private boolean isMediaPrepared = false;
	private boolean isVideoSizeKnown = false;
	
	// track playback status locally
	private boolean isPlayerRunning = false;
	/**
	 * Set by onCompletion and cleared by startVideoPlayer or by seeking before the end; while it
	 * is set, isPlaying and isPlayerFocused report false.
	 */
	private boolean isPlayerCompleted = false;
	/**
	 * Limits onError to reporting once per player instance.
	 */
	private boolean isPlayerError = false;
	private boolean isPlayerFocused = false;

	// playback state saved when the surface is destroyed
	boolean onDestroyVideoPlaying = false;
	/**
	 * -1 means no saved position is waiting to be restored.
	 */
	int onDestroyMediaPosition = -1;
	
	/**
	 * Outputs of the last getVideoSurfacePosition call; posy is not computed there and is used as
	 * it stands.
	 */
	public int destw = 0;
	public int desth = 0;
	public int posx = 0;
	public int posy = 0;

	// ------------------------ Implementation

	public SayUIReactorVideoView(Context context, VideoViewCallback video_view_callback) {
		super(context);
		videoViewCallback = video_view_callback;
		
		// The surface must exist before addView, and its holder callback is registered there.
		createVideoSurface(context);
		
		addView(surfaceView);
	}

	/** create mediaplayer surface view to the root view */
	public void createVideoSurface(Context context) {
		surfaceView = new SurfaceView(context);
	    surfaceHolder = surfaceView.getHolder();
	    // Lets this view receive surfaceCreated, surfaceChanged and surfaceDestroyed, which drive
	    // the player's lifecycle.
	    surfaceHolder.addCallback(this);
	    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// ------------------------ Controller settings

	/** Anchor view for MediaController; if not set, the layout itself is used as anchor view.*/
	public View getMediaControllerAnchorView() {
		return mediaControllerAnhorView;
	}
	
	public void setMediaControllerAnchorView(View view) {
		mediaControllerAnhorView = view;
	}
	
	public boolean isMediaControllerEnabled() {
		return mediaControllerEnabled;
	}
	
	public void setMediaControllerEnabled(boolean enabled) {
		mediaControllerEnabled = enabled;
	}
	
	
	public boolean isAutoStartEnabled() {
		return autoStartEnabled;
	}
	
	public void setAutostart(boolean enabled) {
		autoStartEnabled = enabled;
	}
	
	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}
	
	// ------------------------ Surface callback overrides 
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Console.println("surfaceCreated()");
		try {
			// The guard keeps a second surfaceCreated from leaking a live player; after
			// surfaceDestroyed the field is null again, so a new player is built.
			if (mediaPlayer == null) {
				createVideoPlayer();
				// Tells the owner that the player now exists, so it can call setVideo.
				videoViewCallback.onVideoPlayerInitialized(SayUIReactorVideoView.this);
			}
		} catch (Exception e) {
			// A failed setup is printed and swallowed, so the callback is not invoked and
			// mediaPlayer may be left set but unprepared.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Console.println("surfaceChanged(holder," + format + "," + width + "," + height + ")");
		// Forces onLayout to fit the surface rectangle again for the new size.
		requestLayout();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Snapshot is taken before stopVideoPlayer clears isPlayerRunning; a finished video is
		// saved as position 0 so that it restarts from the beginning.
		onDestroyVideoPlaying = isPlaying();
		if (isPlayerCompleted) {
			onDestroyMediaPosition=0;
		}
		else {
			onDestroyMediaPosition = getCurrentPosition(); 
		}
		Console.println("setting onDestroyVideoPlaying=" + onDestroyVideoPlaying + " onDestroyMediaPosition=" + onDestroyMediaPosition);
		stopVideoPlayer(); 
		destroyVideoPlayer();
	}
	
	// ------------------------ Layout overrides
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only the video surface is positioned; other children are not laid out here.
			if (child == surfaceView) {
				// Coordinates are relative to this view, so the area is (0,0) to the view's width
				// and height.
				Rect rect = getVideoSurfacePosition(0,0,r-l,b-t);
				Console.println("Setting video surface rect: " + rect.toShortString());
				child.layout(rect.left, rect.top, rect.right, rect.bottom);
				videoViewCallback.onLayoutChanged();
	        }
		}
	}

	public Rect getVideoSurfacePosition(int l, int t, int r, int b) {
		float video_w = 176;
		float video_h = 144;
		if (mediaPlayer!=null && mediaPlayer.getVideoWidth() > 0) {
			video_w = mediaPlayer.getVideoWidth();
			video_h = mediaPlayer.getVideoHeight();
		}
		else {
			Console.println("Mediaplayer not yet created - could not get actual video size");
		}
		
		float areaw = r-l;
		float areah = b-t;
		
		float scale_width = areaw / video_w;
		float scale_height = areah / video_h;
		
		// Fits inside the area while keeping the aspect ratio: for a 1280x720 area and a 640x480
		// video, the scales are 2.0 and 1.5, so 1.5 is used, giving 960x720.
		final float scale = Math.min(scale_width, scale_height);
		
		destw = (int)(video_w * scale);
		desth = (int)(video_h * scale);

		// Centers horizontally; in the example above this gives (1280-960)/2 = 160.
		posx = ((int)areaw - destw)/2 + l;
	
		return new Rect(posx, posy, posx + destw, posy + desth);
	}
	
	// ------------------------ Video player control
	
	/** Create and setup mediaplayer. 
	 * 
	 * Note: During surface creation, some device-specific configurations 
	 * such as orientation need to be completed before media can be set up. 
	 * Therefore we use OnSurfaceCreated callback to set up media. */
	public void createVideoPlayer() throws IllegalArgumentException, IllegalStateException, IOException 
	{
		mediaPlayer = new MediaPlayer();
	    // Attaches the player to this view's surface, so the surface must already exist; that is
	    // why surfaceCreated calls this method.
	    mediaPlayer.setDisplay(surfaceHolder);
	    mediaPlayer.setScreenOnWhilePlaying(true);
	    mediaPlayer.setOnVideoSizeChangedListener(this);
	    mediaPlayer.setOnPreparedListener(this);
	    mediaPlayer.setOnCompletionListener(this);
	    mediaPlayer.setOnErrorListener(this);
	    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	    // Resets every status flag so state from a released player does not carry over.
	    isMediaPrepared = false;
	    isVideoSizeKnown = false;
	    isPlayerRunning = false;
	    isPlayerCompleted = false;
	    isPlayerFocused = false;
	    isPlayerError = false;

	    // A new controller is created for each player and anchored to the configured view, or to
	    // this view if none is set.
	    createMediaController(ReactorController.reactorController.rootActivity, (mediaControllerAnhorView==null) ? this : mediaControllerAnhorView);
	    if (mediaControllerEnabled) {
	    	mediaController.setEnabled(true);
	    }
	    else {
	    	mediaController.setEnabled(false);
	    }
	}

	public void createMediaController(Context ctx, View anchor_view) {
		mediaController = new MediaController(ctx);
		mediaController.setAnchorView(anchor_view);
		// The controller drives playback through this class's MediaPlayerControl methods, not
		// through the player directly.
		mediaController.setMediaPlayer(this);
	}

	public void popupMediaController() {
		if (mediaController!=null && !mediaController.isShowing()) {
			mediaController.show();
		}
	}

	public void hideMediaController() {
		if (mediaController!=null && mediaController.isShowing()) {
			mediaController.hide();
		}
	}

	public boolean isMediaControllerShowing() {
		if (mediaController!=null) {
			return mediaController.isShowing();
		}
		else {
			return false;
		}
	}

	/** This should be called after surface has been destoyed. */
	public void destroyVideoPlayer() {
		if (mediaPlayer!=null) {
		    // release frees the native player; the field is then nulled so that the other methods'
		    // null checks treat the view as having no player.
		    mediaPlayer.release();
		    mediaPlayer=null;
		    if (mediaController!=null) {
		    	mediaController.hide();
		    }
		}
	}
	
	/** Start playback. */
	public void startVideoPlayer() {
		if (mediaPlayer==null) {
			Console.w("Cannot start media, mediaPlayer is null");
		}
		else if (!isPlayerRunning || isPlayerCompleted) {
			mediaPlayer.start();
			isPlayerRunning = true;
			isPlayerCompleted = false;
			isPlayerFocused = true;
		}
	}

	public void stopVideoPlayer() {
		if (mediaPlayer!=null) {
			// Both stop and pause only pause the player; they differ only in isPlayerFocused,
			// which stays true after a pause and becomes false after a stop.
			mediaPlayer.pause();
		}
		isPlayerRunning = false;
		isPlayerFocused = false;
	}

	public void pauseVideoPlayer() {
		if (mediaPlayer!=null) {
			mediaPlayer.pause();
		}
		isPlayerRunning = false;
		isPlayerFocused = true;
	}
	
	public void setVideo(String path) {
		if (mediaPlayer==null) {
			Console.println("Cannot set video to " + path + " - no mediaPlayer");
		}
		else {
			Console.println("Setting video to " + path);
			try {
				if (path.startsWith("file://")) {
					FileInputStream in = new FileInputStream(path.substring("file://".length()));
					Console.println("Setting data source using file descriptor " + in.toString());
					mediaPlayer.setDataSource(in.getFD());
					in.close();
				}
				else {	
					Context ctx = ReactorController.reactorController.rootActivity;
					// Other paths are resolved as URIs against the root activity.
					mediaPlayer.setDataSource(ctx, Uri.parse(path));
				}
				// prepare is synchronous; any failure is printed and swallowed, leaving the player
				// unprepared.
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setVideo(AssetFileDescriptor afd) {
		try {
			Console.println("Setting data source using asset file descriptor");
			// Plays only the asset's byte range given by its start offset and length. Like the
			// overload below, this needs an existing player, and any failure is printed and
			// swallowed.
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setVideo(FileDescriptor fd) {
		try {
			Console.println("Setting data source using file descriptor " + fd.toString());
			mediaPlayer.setDataSource(fd);
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String toKb(int size) {
		// Uses integer division, so 1536 gives "1KB".
		return Integer.toString(size/1024) + "KB";
	}

	// ------------------------ Layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Console.println("onMeasure: " + widthMeasureSpec + "x" + heightMeasureSpec);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	// ------------------------ MediaPlayer.MediaControl implementation 
	
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		if (mediaPlayer!=null && isMediaPrepared) {
			if (mediaPlayer.getDuration()!=0) {
				// Reports played progress rather than buffered data: 30000 ms into 60000 ms gives
				// 50. The zero check avoids dividing by zero.
				return getCurrentPosition() * 100 / mediaPlayer.getDuration();
			}
		}
		return 0;
	}
	
	@Override
	public int getCurrentPosition() {
		if (mediaPlayer!=null && isMediaPrepared) {
			// After completion, the full duration is reported so the controller's seek bar shows
			// the end.
			return isPlayerCompleted ? getDuration() : mediaPlayer.getCurrentPosition();
		}
		return 0;
	}
	
	@Override
	public int getDuration() {
		if (mediaPlayer!=null && isMediaPrepared) {
			return mediaPlayer.getDuration();
		}
		return 0;
	}
	
	@Override
	public boolean isPlaying() {
		return isPlayerRunning && !isPlayerCompleted;
	}

	public boolean isPlayerCompleted() { return isPlayerCompleted; }
	
	public boolean isPlayerFocused() {
		return isPlayerFocused && !isPlayerCompleted;
	}
	
	@Override
	public void pause() {
		pauseVideoPlayer();
	}
	
	@Override
	public void seekTo(int pos) {
		if (mediaPlayer!=null && isMediaPrepared) {
			mediaPlayer.seekTo(pos);
			// Seeking to any point before the end makes the video resumable through start again.
			if (pos < getDuration()) {
				isPlayerCompleted = false;
			}
		}
	}

	@Override
	public void start() {
		startVideoPlayer();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		System.out.println("onPrepared() onDestroyVideoPlaying=" + onDestroyVideoPlaying + " onDestroyMediaPosition=" + onDestroyMediaPosition);
		isMediaPrepared = true;
		// The video size may arrive before or after preparation, so both callbacks test both
		// flags.
		if (isMediaPrepared && isVideoSizeKnown) {
			onPreparedAndVideoSizeKnown();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Console.println("onVideoSizeChanged() " + width + "x" + height);
		isVideoSizeKnown = true;
		if (isMediaPrepared && isVideoSizeKnown) {
			onPreparedAndVideoSizeKnown();
		}
	}
	
	public void onPreparedAndVideoSizeKnown() {
		// A real video size is now available, so the surface is fitted again.
		requestLayout();
		if (onDestroyMediaPosition!=-1) {
			// Restores the state saved by surfaceDestroyed once only, then clears it so that a
			// later prepare does not repeat it.
			if (onDestroyMediaPosition <= getDuration())
				seekTo(onDestroyMediaPosition);
			if (onDestroyVideoPlaying)
				startVideoPlayer();
			onDestroyVideoPlaying = false;
			onDestroyMediaPosition = -1;
		}
		else {
			// When no state is saved, nothing starts, even with autoStartEnabled.
			if (autoStartEnabled) {
			 // by default, don't start automatically
			}
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer player) {
		// Ignores events from a released player and reports each completion only once.
		if (player==mediaPlayer && !isPlayerCompleted) {
			isPlayerCompleted = true;
			videoViewCallback.onVideoFinished(this);
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int error_type, int error_code) {
		// only report first error
		if (player==mediaPlayer && !isPlayerError) {
			isPlayerError = true;
			videoViewCallback.onVideoPlayError(this);
			// Returning true marks the error as handled, so the player does not go on to call
			// onCompletion.
			return true;
		}	else {
			return false;
		}
	}

	@Override
	public int getAudioSessionId() { return 0; }

	public MediaPlayer getMediaPlayer() { return mediaPlayer; }
}
