/*
 * Records microphone audio into a private app file, lets the user play it back, and sends it as an
 * answer for the shown AudioInput. invokeTarget maps command targets to recording, playback and
 * upload. updateCommands then shows or hides buttons from two pieces of state: a non-null
 * mediaRecorder means recording is in progress, and recordedSize above zero means a finished clip
 * exists. Recording writes to REC_DATA_FILENAME through a stream held open until stop. Playback
 * and upload reopen that file for reading.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.AudioInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.ReactorTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Audio input view controller, used to record & preview the resulting audio
 *
 */
public class AudioInputViewController extends Re4ctorViewController {
    private ReactorTextView infoTextView;
    private MediaRecorder mediaRecorder;
    private FileOutputStream recordingOutputStream;
    private MediaPlayer mediaPlayer;
    private FileInputStream mediaPlayerFileInputStream;
    /**
     * Stays -1 until a stop finds the file; isRecordingFinished needs a value above zero, so an
     * empty file also counts as no clip.
     */
    private long recordedSize = -1;
    
    /**
     * Lives in the app's private files directory, because both openFileOutput and
     * getFileStreamPath resolve this name there.
     */
    public static final String REC_DATA_FILENAME = "rec_audio_tmp.3gp";

    public static final String REC_START_ERROR = "Could not start audio recorder";
    public static final String REC_STOP_ERROR = "Could not stop audio recorder";
    
    public static final String UPLOAD_START_ERROR = "Could not start audio upload";
    
    /**
     * Called only after a successful stop, once recordedSize has been updated.
     */
    private AudioInputCallback audioCallback = null;

    public void setAudioInputCallback(AudioInputCallback callback) {
        audioCallback = callback;
    }
    
    @Override
    public View createContentView() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        
        String style_class = getStyleClass();
         
        ReactorTextView tv = new ReactorTextView(getContext());
        tv.setPadding(10, 10, 10, 10);
        
        // Font and colour come from the section style for this controller's style class, with
        // black text as the fallback.
        TextProperties tp = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
        int inputTextColor = reactorSection.getStyleColor("txt-clr", style_class, Color.BLACK);
        tp.setTextColor(inputTextColor);
         
        tv.setTextProperties(tp);
        
        ll.addView(tv);
        
        infoTextView = tv;
        
        // Runs before any recording, so a "$size" in the text becomes "0", since -1/1024 truncates
        // to 0.
        setInfoTextFromAttribute("arec-ready-txt");
        updateCommands();
        return ll;
    }
    
    public AudioInput getAudioInput() {
        return (AudioInput)contentObject;
    }
    
    @Override
    public void revalidate() {
        super.revalidate();
    }
    
    public boolean startRecording() {
        Console.println("startRecording()");
        try {
            // Reset first so an earlier clip is not shown as finished while a new one records.
            recordedSize = -1;
            // MODE_PRIVATE overwrites the previous clip, so each recording replaces the last.
            recordingOutputStream = Re4ctorApplication.currentApp.openFileOutput(REC_DATA_FILENAME, Context.MODE_PRIVATE);
            
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs source, format and encoder set in this order before prepare and
            // start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The recorder writes through this descriptor, so the stream must stay open until stop
            // closes it.
            mediaRecorder.setOutputFile(recordingOutputStream.getFD());
            mediaRecorder.prepare();
            mediaRecorder.start();
            
            return true;
        }
        catch(Exception e) {
            Console.println("Could not start recording", e);
            // Releasing and nulling the recorder makes isRecording false again after a failed
            // start.
            if(mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            closeOutputFile();
            return false;
        }
    }
    
    public void stopRecording() {
        Console.println("stopRecording()");
        if(mediaRecorder != null) {
            setInfoTextFromAttribute("arec-stopping-txt");
            try {
                // MediaRecorder.stop throws if no valid audio was captured, which leads to the
                // catch below.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                
                // The stream is closed before the file length is read, so the size covers
                // everything written.
                closeOutputFile();
                
                File recFile = Re4ctorApplication.currentApp.getFileStreamPath(REC_DATA_FILENAME);
                Console.println("fileStreamPath: "+recFile.getAbsolutePath());
                // Example: a 20,480-byte file sets recordedSize to 20480, and "$size" later shows
                // "20". A missing file leaves it at -1.
                if(recFile.exists())
                    recordedSize = recFile.length();
                if(audioCallback!=null)
                    audioCallback.onAudioCaptured(this);

                setInfoTextFromAttribute("arec-recorded-txt");
            }
            catch(Exception e) {
                Console.println("Could not stop recording", e);
                // On failure recordedSize keeps its reset value, so no clip is offered for play or
                // upload.
                if(mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                closeOutputFile();
                Toast.makeText(getContext(), REC_STOP_ERROR, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    public boolean isRecording() {
        return mediaRecorder != null;
    }
    
    public boolean isRecordingFinished() {
        return recordedSize > 0;
    }
    
    public void closeOutputFile() {
        try {
            if(recordingOutputStream!=null)
                recordingOutputStream.close();
            // Skipped when close throws, so the reference is then kept.
            recordingOutputStream = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void invokeTarget(String target) {
        // Targets match by prefix, so any suffix after "__start" is ignored.
        if(target.startsWith("__start")) {
            if(!startRecording())
                Toast.makeText(getContext(), REC_START_ERROR, Toast.LENGTH_SHORT).show();
            else 
                setInfoTextFromAttribute("arec-recording-txt");
            updateCommands();
        }
        else if(target.startsWith("__stop")) {
            stopRecording();
            updateCommands();
        }
        else if(target.startsWith("__upload")) {
            // Stopping first closes the file, so getRecordedData reads a complete clip.
            if(isRecording()) {
                stopRecording();
            }
            stopMediaPlayer();
            uploadData();
        }
        // A separate if rather than part of the chain above; it handles only "__play".
        if(target.startsWith("__play")) {
            if(isRecordingFinished()) {
                try {
                    stopMediaPlayer();
                    // Any earlier player is released before a new one is built, so only one player
                    // exists at a time.
                    if(mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    // Kept in a field so stopMediaPlayer can close it later.
                    mediaPlayerFileInputStream = getRecordedDataInputStream();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(mediaPlayerFileInputStream.getFD());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Only forgets the clip size; the file stays until the next start overwrites it. Any
        // target not starting with "__new", including those handled above, also goes to
        // super.invokeTarget.
        if(target.startsWith("__new")) {
            setInfoTextFromAttribute("arec-ready-txt");
            recordedSize = -1;
            stopMediaPlayer();
            updateCommands();
        }
        else super.invokeTarget(target);
    }
    
    public void stopMediaPlayer() {
        // stop is called only while playing; the player itself is not released here.
        if(mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
        try {
            if(mediaPlayerFileInputStream!=null)
                mediaPlayerFileInputStream.close();
        }
        catch(Exception e) {
        }
    }
        
    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }
    
    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        // Leaving the view halts playback and closes its input stream.
        stopMediaPlayer();
    }

    @Override
    public void setupCommands() {
        super.setupCommands();
    }
    
    public void updateCommands() {
        // Record shows only when idle with no clip, for example at first display or after "__new".
        setTargetCommandVisible("__start", !isRecording() && !isRecordingFinished());
        setTargetCommandVisible("__stop", isRecording());
        setTargetCommandVisible("__upload", isRecordingFinished());
        setTargetCommandVisible("__new", isRecordingFinished());
        setTargetCommandVisible("__play", isRecordingFinished());
        // Looked up by command name rather than by target.
        setCommandVisible("upload_cmd", isRecordingFinished());
    }
    
    public void setTargetCommandVisible(String target, boolean visible) {
        // Returns null when no button holds the target; that target's visibility is then left
        // unchanged.
        Button b = super.getCommandButtonContainingTarget(target);
        if(b!=null) {
            if(visible)
                b.setVisibility(View.VISIBLE);
            else b.setVisibility(View.GONE);
        }
    }
    
    public void setInfoTextFromAttribute(String attr) {
        String text = getInfoTextAttribute(attr);
        // The regex needs the escaped "$". Sizes use integer division, so 1,500 bytes shows as
        // "1".
        text = text.replaceAll("\\$size", Long.toString(recordedSize/1024));
        infoTextView.setText(text);
    }
    
    public void setInfoText(String text) {
        infoTextView.setText(text);
    }
    
    /**
     * Each known attribute has its own English default when the style has no value; unknown ones
     * default to "".
     */
    private String getInfoTextAttribute(String attr) {
        if(attr.equals("arec-ready-txt"))
            return reactorSection.getStyleString(attr, getStyleClass(), "Press 'Record' to start recording");
        else if(attr.equals("arec-recording-txt"))
            return reactorSection.getStyleString(attr, getStyleClass(), "Recording...");
        else if(attr.equals("arec-stopping-txt"))
            return reactorSection.getStyleString(attr, getStyleClass(), "Stopping...");
        else if(attr.equals("arec-recorded-txt"))
            return reactorSection.getStyleString(attr, getStyleClass(), "Audio clip recorded. ($sizeKB)");
        else if(attr.equals("arec-playing-txt"))
            return reactorSection.getStyleString(attr, getStyleClass(), "Playing...");
        else if(attr.equals("arec-uploading-txt"))
            return reactorSection.getStyleString(attr, getStyleClass(), "Uploading...");
        else return reactorSection.getStyleString(attr, getStyleClass(), "");
    }
    
    public static FileInputStream getRecordedDataInputStream() throws FileNotFoundException {
        // Throws FileNotFoundException when nothing has been recorded yet.
        return Re4ctorApplication.currentApp.openFileInput(REC_DATA_FILENAME);
    }
    
    /**
     * Static, so it can clear the clip without a controller instance; failures are ignored.
     */
    public static void deleteTempFiles() {
        try {
            Re4ctorApplication.currentApp.deleteFile(REC_DATA_FILENAME);
        }
        catch(Exception e) {
        }
    }
    
    public byte[] getRecordedData() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        
        // write data into byte array output stream, and then convert it to byte array
        FileInputStream fis = getRecordedDataInputStream();
        // Copies the whole file in 4 KB chunks until read returns -1. Example: a 10,000-byte file
        // takes three reads of 4096, 4096 and 1808 bytes.
        while(true) {
            int bytes_read = fis.read(buf);
            if(bytes_read == -1)
                break;
            baos.write(buf, 0, bytes_read);
        }
        
        return baos.toByteArray();
    }
    
    public void uploadData() {
        byte[] audio_data;
        try {
            audio_data = getRecordedData();
            if(audio_data != null)
                reactorSection.sendAnswer(getAudioInput(), audio_data, "");
            // The uploading text is set only if reading the data did not throw.
            setInfoTextFromAttribute("arec-uploading-txt");
        }
        catch(Exception e) {
            e.printStackTrace();
            // The exception message follows the fixed text, so the user sees the cause.
            Toast.makeText(getContext(), UPLOAD_START_ERROR+"\n"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    public AnswerPacket getAnswerPacket() {
        try {
            byte[] audio_data = getRecordedData();
            if(audio_data == null)
                return null;
            // The "audio/3gpp" type matches the THREE_GPP format used in startRecording. Any read
            // failure returns null instead.
            return new AnswerPacket(36, getSection().getId(), getObject().getObjectId(), audio_data, "audio/3gpp");
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
