package com.dorvovik;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorvovik.content.ResourceObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ReactorAudioManager
{

	public static final String PLAY_DATA_FILENAME="play_audio_tmp.3gp";
    private MediaPlayer mediaPlayer=null;
    private FileInputStream mediaPlayerFileInputStream;
    private ReactorController reactorController;
    
	public ReactorAudioManager(ReactorController rc)
	{
		this.reactorController=rc;
	}
	
    /**
     * Nothing is played when the resource has no buffer loaded.
     */
    public void  playAudio( ResourceObject audio ) {
 
        String audioResId=audio.resourceId;
        byte[] audio_data =null;
        MidpResource rs=(MidpResource)audio.getResource();
        if (rs!=null) {
            audio_data = rs.getResourceBuffer();
        }
        
        if( audio_data != null ){
            playAudio( audio_data, audio.contentType, audioResId );
        } 
        
    }
	
    /**
     * Audio is written to a single shared temporary file, so a new playback overwrites the file
     * used by the previous one.
     */
    public void playAudio(byte[] audio_data, String content_type,
                          String resource_id)
    {
        try
        {
            FileOutputStream fos = getTempFileOutputStream();
            fos.write(audio_data);
            fos.close();
            mediaPlayerFileInputStream = getTempFileInputStream();
            startMediaPlayer(mediaPlayerFileInputStream.getFD());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static FileInputStream getTempFileInputStream() throws FileNotFoundException
    {
        return Re4ctorApplication.currentApp.openFileInput(PLAY_DATA_FILENAME);
    }

    public static FileOutputStream getTempFileOutputStream() throws FileNotFoundException
    {
        return Re4ctorApplication.currentApp.openFileOutput(PLAY_DATA_FILENAME,
                Context.MODE_PRIVATE);
    }

    private void startMediaPlayer(FileDescriptor fd)
	{
	    try
	    {
	    	// The previous player is released before a new one is created on every call.
	    	if (mediaPlayer != null) {
	    		mediaPlayer.release();
	    	}
	    	mediaPlayer = new MediaPlayer();
	        mediaPlayer.reset();
	        mediaPlayer.setDataSource(fd);
	        mediaPlayer.prepare();
	        mediaPlayer.start();
	        
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	}
    
    public void pauseAudioPlayer()
    {
        try
        {
        	this.mediaPlayer.pause();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Throws NullPointerException if no playback has started, because mediaPlayer is then still
     * null.
     */
    public boolean isPaused()
    {
        return !this.mediaPlayer.isPlaying();
    }

    public void resumeAudioPlayer()
    {
        try
        {
        	this.mediaPlayer.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void stopAudioPlayer()
    {
        try
        {
        	this.mediaPlayer.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The temporary file is deleted even when stop throws.
        deleteTempFiles();
    }

    public static void deleteTempFiles()
    {
        try
        {
        	Re4ctorApplication.currentApp.deleteFile(PLAY_DATA_FILENAME);
        }
        catch (Exception e)
        {
        }
    }

}
