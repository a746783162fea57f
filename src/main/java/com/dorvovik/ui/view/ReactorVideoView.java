/*
 * Hosts video playback: a SurfaceView that a MediaPlayer draws into, plus a centred status text
 * overlay, and optionally a recorder view above the video. The player is created when the surface
 * is created, and the callback is then told it can load a video through setVideo. The player is
 * released when the surface is destroyed, and the playing state and position are saved at that
 * point. When a new player has been both prepared and sized, it resumes from the saved state, or
 * starts on its own if autostart is on. The class also serves as the MediaPlayerControl behind its
 * MediaController, so the controller's buttons and progress read the same flags that the listener
 * callbacks update.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.TextProperties;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class ReactorVideoView extends ViewGroup
  implements SurfaceHolder.Callback, MediaController.MediaPlayerControl,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String LOADING_TEXT = "Loading...";
	private static final String LOAD_FAILED_TEXT = "Could not load video";
	  
  private SurfaceView surfaceView;
  private SurfaceHolder surfaceHolder;
  private MediaPlayer mediaPlayer;
  private MediaController mediaController;
  
  private boolean mediaControllerEnabled = true;
  
  /**
   * When this stays null, createVideoPlayer anchors the MediaController to this view itself.
   */
  private View mediaControllerAnhorView;
  
  private boolean autoStartEnabled = true;
  
  /**
   * These flags are reset for every new player in createVideoPlayer; isPlaying is derived as
   * running and not completed.
   */
  private boolean isMediaPrepared = false;
  private boolean isVideoSizeKnown = false;
  private boolean isPlayerRunning = false;
  private boolean isPlayerCompleted = false;
  private boolean isPlayerError = false;

  private View loadMessageView;
  private ReactorTextView loadMessageTextView;
  
  private ReactorVideoRecorderView videoRecorderView;
    
  /**
   * onVideoPlayerInitialized fires right after a player is created in surfaceCreated;
   * onVideoPlayError fires on a load failure in setVideo and on a player error.
   */
  public static interface VideoViewCallback{
	  public void onVideoPlayerInitialized(ReactorVideoView videoView);
	  public void onVideoFinished(ReactorVideoView videoView);
	  public void onVideoPlayError(ReactorVideoView videoView);
  }
  
  private VideoViewCallback videoViewCallback;
  
  /**
   * Saved in surfaceDestroyed and consumed once in onPreparedAndVideoSizeKnown; a position of -1
   * means there is nothing to resume.
   */
  boolean onDestroyVideoPlaying = false;
  int onDestroyMediaPosition = -1;
    
  public ReactorVideoView(Context context, VideoViewCallback videojavaCallback)
  {
    super(context);
    
    this.videoViewCallback = videojavaCallback;
    
      
    createVideoSurface(context);

    // The surface is added before the overlay, so the overlay, as the later child, is drawn on top
    // of the video.
    addView(surfaceView);
    
    loadMessageTextView = new ReactorTextView(context);    
    loadMessageView = loadMessageTextView;
    
    loadMessageTextView.setText(LOADING_TEXT);
    // ARGB value with alpha 0x80, so the message box is about half transparent over the video.
    loadMessageTextView.setBackgroundColor( 0x80000040 );
    loadMessageTextView.setPadding(8,8,8,8);
    loadMessageTextView.setGravity(Gravity.CENTER);
    loadMessageTextView.setTextColor(Color.WHITE);     
    loadMessageTextView.setTextSize(TextProperties.DEFAULT_FONT_SIZE_LARGE);

    addView(loadMessageTextView);
  }

  public void createVideoSurface(Context context)
  {
    surfaceView = new SurfaceView(context);
    surfaceHolder = surfaceView.getHolder();
    surfaceHolder.addCallback(this);
    // Older Android versions needed push buffers for media playback on a SurfaceView; newer
    // versions set this automatically.
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }
  
  public View getMediaControllerAnchorView()
  {
    return mediaControllerAnhorView;
  }
  
  public void setMediaControllerAnchorView(View v)
  {
    mediaControllerAnhorView = v;
  }
  
  public boolean isMediaControllerEnabled()
  {
    return mediaControllerEnabled;
  }
  
  public void setMediaControllerEnabled(boolean enabled)
  {
    mediaControllerEnabled = enabled; 
  }

  public boolean isAutoStartEnabled()
  {
    return autoStartEnabled;
  }
  
  public void setAutostart(boolean autoStart)
  {
    this.autoStartEnabled = autoStart;
  }
  
  public SurfaceHolder getSurfaceHolder()
  {
    return surfaceHolder;
  }

  @Override
  public void surfaceCreated(SurfaceHolder sfholder)
  {
    Console.println("surfaceCreated()");
    
    try
    {
      // surfaceCreated can fire again after surfaceDestroyed released the player and nulled it, so
      // a fresh player is built each time the surface comes back. A failure shows the failed
      // message, which also notifies the callback.
      if ( mediaPlayer == null)
      {
        createVideoPlayer();
        videoViewCallback.onVideoPlayerInitialized(this);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      showLoadFailedMessage();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder sfholder, int format, int width, int height)
  {
    Console.println("surfaceChanged(holder," + format + ","+width+","+height+")");
    // Re-runs onLayout so the video rectangle is recomputed for the new surface size.
    requestLayout();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder sfholder)
  {
    Console.println("surfaceDestroyed()");
    // This must be read before stopVideoPlayer clears isPlayerRunning. A completed video is saved
    // at 0, because getCurrentPosition reports the full duration after completion and resuming
    // would land at the end.
    onDestroyVideoPlaying = this.isPlaying();
    if ( isPlayerCompleted )
      onDestroyMediaPosition = 0;
    else
      onDestroyMediaPosition = getCurrentPosition();
    Console.println("setting onDestroyVideoPlaying="+onDestroyVideoPlaying + " onDestroyMediaPosition="+onDestroyMediaPosition);
    stopVideoPlayer();
    // Releasing nulls mediaPlayer, which is what lets the next surfaceCreated build a new player.
    destroyVideoPlayer();
  }

  @Override
  protected void onLayout(boolean arg0, int l, int t, int r, int b)
  {
    Console.println("ReactorVideoView.onLayout: "+arg0+","+l+","+t+","+r+","+b);
    // Children are matched by identity rather than by index, so adding the recorder view later
    // does not shift any rules.
    for (int i = 0; i < getChildCount(); i++)
    {
      View v = getChildAt(i);
      if (v == surfaceView)
      {
        Rect posSize = getVideoSurfacePosition(0,0,r-l,b-t);
        Console.println("Setting video surface rect: "+posSize.toShortString());
        surfaceView.layout(posSize.left,posSize.top,posSize.right,posSize.bottom);
      }
      if ( v == loadMessageView )
      {
	  		int width = r-l;
	  		int height = b-t;
	  	  
	  		// Example: a 480x800 area gives a 336x70 box at x=72, y=365.
	  		int msg_width = (int)(width * 0.7f);
	  		int msg_height = 70;
	  		int msg_x = (width-msg_width)/2;
	  		int msg_y = (height-msg_height)/2;
	  		
	  		v.layout(msg_x, msg_y, msg_x+msg_width, msg_y + msg_height);  	  
      }
      if ( videoRecorderView != null && v == videoRecorderView )
      {
        int recview_padding = 5;
        
        Rect posSize = getVideoSurfacePosition(0,0,r-l,b-t);
        // The recorder fills the space above the video, inset 5 px on the top, left and right,
        // with its bottom 25 px above the video's top edge.
        videoRecorderView.layout(recview_padding,recview_padding,(r-l) - recview_padding, posSize.top - 25);
      }
    }
  }
  
  /**
   * Fits the video into the area while keeping its proportions, and falls back to 176x144 while
   * there is no player or the width is still 0. Example: area 480x800 with a 176x144 video gives
   * scale_w 2.727 and scale_h 5.556; the smaller wins, so the result is 480x392 at (0,204).
   */
  public Rect getVideoSurfacePosition(int areaLeft, int areaTop, int areaRight, int areaBottom)
  {
    float video_w = 176; // default video size
    float video_h = 144; // default video size
    
    if ( mediaPlayer != null && mediaPlayer.getVideoWidth() > 0)
    {
      video_w = mediaPlayer.getVideoWidth();
      video_h = mediaPlayer.getVideoHeight();
    }
    else
      Console.println("Mediaplayer not yet created - could not get actual video size");
    
    Console.println("getVideoSurfacePosition() video width="+video_w +" video_height="+video_h);
    
    float areaw = areaRight-areaLeft; //bounding area inside parent
    float areah = areaBottom-areaTop;
    
    // calculate the scale - and keep proportions
    float scale_width = areaw / video_w;
    float scale_height = areah / video_h;
    float scale = Math.min(scale_width, scale_height);
    // compute the new size, center inside area bounds
    int destw = (int) (video_w * scale);
    int desth = (int) (video_h * scale);
    int posx = areaLeft + ((int)areaw - destw) / 2;
    int posy = areaTop + ((int)areah - desth) / 2;
    return new Rect(posx, posy, posx + destw, posy + desth);
  }
  
  /**
   * The display is attached before any data source is set; setVideo supplies the source
   * afterwards.
   */
  public void createVideoPlayer() throws IllegalArgumentException, IllegalStateException, IOException
  {
	  mediaPlayer = new MediaPlayer();
	  mediaPlayer.setDisplay(surfaceHolder);
	        
	  mediaPlayer.setScreenOnWhilePlaying(true);
          
	  mediaPlayer.setOnVideoSizeChangedListener(this);
	  mediaPlayer.setOnPreparedListener(this);
	  mediaPlayer.setOnCompletionListener(this);
	  mediaPlayer.setOnErrorListener(this);

	  mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	  // Resets the flags for the new player.
	  isMediaPrepared = false;
	  isPlayerError = false;
	  isVideoSizeKnown = false;
	  isPlayerRunning = false;
	  isPlayerCompleted = false;
	  
	  // create the media controller if it is enabled
	  if ( mediaControllerEnabled )
	  {
		  Context rootActivity = ReactorController.reactorController.rootActivity;
		  // The controller needs the root activity as its context, so it is not built from this
		  // view's context.
		  createMediaController(rootActivity, mediaControllerAnhorView == null ? this : mediaControllerAnhorView);
	  }
  }
  
  public void createMediaController(Context context, View anchorView)
  {
	  mediaController = new MediaController(context);
	  mediaController.setAnchorView(anchorView);
	  mediaController.setMediaPlayer(this);
  }

  public void popupMediaController()
  {
	  // Shown only when a controller exists, is enabled and is not already visible.
	  if ( mediaController != null && !mediaController.isShowing() && mediaControllerEnabled)
        mediaController.show();
  }
  
  public void destroyVideoPlayer()
  {
    Console.println("destroyVideoPlayer()");
    
    if (mediaPlayer != null)
    {
      mediaPlayer.release();
      mediaPlayer = null;
      
      // Once the player is gone, the controller's queries would all return 0, so it is hidden.
      if (mediaController != null)
        mediaController.hide();
    }
  }
  
  public void startVideoPlayer()
  {
	  if (mediaPlayer == null)
	    Console.w("Cannot start media, mediaPlayer is null");
	  
	  else if (!isPlayerRunning)
	  {
      // Recording starts together with playback, and stop, pause, completion and error all end it.
      if ( videoRecorderView != null )
        videoRecorderView.startRecording();
    
      mediaPlayer.start();
      isPlayerRunning = true;
	    isPlayerCompleted = false; // hope we didn't pass the end position
	  
	    popupMediaController();
	  }
  }
  
  public void stopVideoPlayer()
  {
	  if (mediaPlayer != null)
	  {
	    // Stopping is a pause plus a rewind, so the player stays prepared and can start again
	    // without another prepare. A failing seek, for instance on an unprepared player, is
	    // swallowed.
	    mediaPlayer.pause();
	    try
	    {
	      mediaPlayer.seekTo(0);
	    }
	    catch (Exception e)
	    {
	      // ignored
	    }
  	}

    if ( videoRecorderView != null )
      videoRecorderView.stopRecording();
    
  	// Cleared even without a player, so a later startVideoPlayer is not blocked.
  	isPlayerRunning = false;
  }
  
  
  public void pauseVideoPlayer()
  {
    if (mediaPlayer != null)
      mediaPlayer.pause();

    if ( videoRecorderView != null )
      videoRecorderView.stopRecording();

    isPlayerRunning = false;
  }
  
  public void setVideo(String url)
  {
    if ( mediaPlayer == null )
      Console.println("Cannot set video to "+url+" - no mediaPlayer");
    else
    {
      Console.println("Setting video to "+url);
      
      try
      {
        showLoadingMessage();
        
        if ( url.startsWith("file://"))
        {
          FileInputStream fis = new FileInputStream(url.substring("file://".length()));
          Console.println("Setting data source using file descriptor "+fis.toString());
          mediaPlayer.setDataSource(fis.getFD()); 
          // MediaPlayer allows the caller to close the descriptor once setDataSource has returned.
          fis.close();
        }
        
        else if ( url.startsWith("videoinput://"))
        {
          FileInputStream fis = ReactorVideoRecorderView.getRecordedDataInputStream();
          mediaPlayer.setDataSource(fis.getFD()); 
          fis.close();
        }
        
        else
        {
          Context rootActivity = ReactorController.reactorController.rootActivity;
          mediaPlayer.setDataSource(rootActivity, Uri.parse(url));
        }
        
        // This prepare is synchronous, and onPrepared follows. Playback starts only after
        // onPreparedAndVideoSizeKnown.
        mediaPlayer.prepare();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        showLoadFailedMessage();
      }
    }
  }
  
  public void setVideo(AssetFileDescriptor afd)
  {
    try
    {
      Console.println("Setting data source using asset file descriptor");
      showLoadingMessage();
      // The offset and length confine reading to the asset's span inside the packed file.
      mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength()); 
      mediaPlayer.prepare();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      showLoadFailedMessage();
    }
  }
  
  public void setVideo(FileDescriptor fd)
  {
    try
    {
      Console.println("Setting data source using file descriptor "+fd.toString());
      showLoadingMessage();
      mediaPlayer.setDataSource(fd); 
      mediaPlayer.prepare();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      showLoadFailedMessage();
    }
  }
  
  public void showLoadingMessage()
  {
    // Clearing the flag lets onError report a new error for this player.
    isPlayerError = false;
    loadMessageTextView.setText(LOADING_TEXT);
    loadMessageView.setVisibility(View.VISIBLE);
  }

  public void updateLoadingMessage(int total, int loaded)
  {
    // Example: total 204800 and loaded 51200 show "Loading...", then "50KB/200KB" on the next
    // line.
    loadMessageTextView.setText(LOADING_TEXT+"\n"+toKb(loaded)+"/"+toKb(total));
  }
  
  public String toKb(int size)
  {
    // Integer division truncates, so 1500 bytes show as 1KB.
    int kb = size / 1024;
    return Integer.toString(kb)+"KB";
  }
  
  public void showLoadFailedMessage()
  {
    loadMessageTextView.setText(LOAD_FAILED_TEXT);
    loadMessageView.setVisibility(View.VISIBLE);
    
    // Setting this flag makes a later onError for the same player return false without calling the
    // callback again.
    isPlayerError = true;
    videoViewCallback.onVideoPlayError(this);
  }
  
  public void hideMessage()
  {
    loadMessageView.setVisibility(View.GONE);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
      // Uses View's default sizing; the children get their bounds only in onLayout.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      Console.println("onMeasure: "+widthMeasureSpec+"x"+heightMeasureSpec);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    Console.println("onSizeChanged: "+w+"x"+h+" "+oldw+"x"+oldh);
  }
  
  // ++++ implement MediaController.MediaPlayerControl interface +++++
   
  @Override
  public boolean canPause()
  {
    return true;
  }

  @Override
  public boolean canSeekBackward()
  {
    return true;
  }

  @Override
  public boolean canSeekForward()
  {
    return true;
  }

  @Override
  public int getBufferPercentage()
  {
    // Reports the played fraction, not the buffered one. Example: 30000 ms of 120000 gives 25. A
    // zero duration returns 0, which avoids dividing by zero.
    if ( mediaPlayer != null &&isMediaPrepared && mediaPlayer.getDuration() != 0 )
      return 100 * getCurrentPosition() / mediaPlayer.getDuration();
    else
      return 0;
  }

  @Override
  public int getCurrentPosition()
  {
    // After completion the full duration is reported, so the controller's progress stays at the
    // end.
    if ( mediaPlayer != null && isMediaPrepared)
      if ( isPlayerCompleted )
        return getDuration();
      else
        return mediaPlayer.getCurrentPosition();
    else
      return 0;
  }

  @Override
  public int getDuration()
  {
    if ( mediaPlayer != null && isMediaPrepared )
      return mediaPlayer.getDuration();
    else
      return 0;
  }

  @Override
  public boolean isPlaying()
  {
    return ( isPlayerRunning && !isPlayerCompleted ); 
  }

  @Override
  public void pause()
  {
    this.pauseVideoPlayer();
  }

  @Override
  public void seekTo(int pos)
  {
    if ( mediaPlayer != null && isMediaPrepared )
    {
      mediaPlayer.seekTo(pos);
      // Seeking before the end clears completion, so isPlaying and getCurrentPosition follow the
      // player again.
      if ( pos < getDuration() )
        isPlayerCompleted = false;
    }
  }

  @Override
  public void start()
  {
    startVideoPlayer();
  }

  @Override
  public int getAudioSessionId()
  {
    return 0;
  }
  
  // ++++ implement MediaPlayer listener interfaces +++++
  
  @Override
  public void onPrepared(MediaPlayer mp)
  {
    Console.println("onPrepared() onDestroyVideoPlaying="+onDestroyVideoPlaying + " onDestroyMediaPosition="+onDestroyMediaPosition);
    
    isMediaPrepared = true;

    // onPrepared and onVideoSizeChanged can arrive in either order; whichever comes second
    // triggers the start logic. Later size changes run it again.
    if ( isMediaPrepared && isVideoSizeKnown )
      onPreparedAndVideoSizeKnown();
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
  {
    Console.println("onVideoSizeChanged() "+width+"x"+height);
    
    isVideoSizeKnown = true;
    
    if ( isMediaPrepared && isVideoSizeKnown )
      onPreparedAndVideoSizeKnown();
  }
  
  public void onPreparedAndVideoSizeKnown()
  {
    hideMessage();
    requestLayout();
    
    // check for "resumed" playback
    if ( onDestroyMediaPosition != -1)
    {
      // The saved position is applied only when it lies within the new duration; both saved values
      // are then reset so the resume happens once.
      if ( onDestroyMediaPosition <= getDuration() )
        seekTo(onDestroyMediaPosition);
      
      if ( onDestroyVideoPlaying )
        this.startVideoPlayer();
      
      onDestroyVideoPlaying = false;
      onDestroyMediaPosition = -1;
    }
    
    // if autostart is enabled - start playback automatically if we are new to the video-player
    else if ( autoStartEnabled )
      this.startVideoPlayer();
  }
  
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // Ignores completions from a released player and repeated completions of the same one.
    if ( mp == mediaPlayer && !isPlayerCompleted )
    {
      if ( videoRecorderView != null )
        videoRecorderView.stopRecording();
        
      isPlayerCompleted = true;
      isPlayerRunning = false;
      
      popupMediaController();
      
      videoViewCallback.onVideoFinished(ReactorVideoView.this);      
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    if ( mp == mediaPlayer && !isPlayerError )
    {   
      if ( videoRecorderView != null )
        videoRecorderView.stopRecording();
        
      isPlayerError = true;
      videoViewCallback.onVideoPlayError(ReactorVideoView.this);
      // Returning true marks the error as handled, so MediaPlayer does not follow it with
      // onCompletion; returning false lets onCompletion fire.
      return true;
    }
    return false;
  }

	public ReactorVideoRecorderView getVideoRecorderView() {
		return videoRecorderView;
	}

	public void setVideoRecorderView(ReactorVideoRecorderView videoRecorderView) {
		// Only one recorder child is kept; the new view must not be null, since it is dereferenced
		// right below.
		if ( this.videoRecorderView != null )
			removeView(this.videoRecorderView);
		
		this.videoRecorderView = videoRecorderView;
    videoRecorderView.setCenterCameraViewEnabled(false);
		addView(this.videoRecorderView);
	}
  
}
