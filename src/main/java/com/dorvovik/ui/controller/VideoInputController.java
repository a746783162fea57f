/*
 * Records video through a recorder view and submits the recorded bytes as an answer. The command
 * targets __start, __stop and __upload drive the recorder, and after start and stop,
 * updateCommands shows only the buttons that fit the recorder's state. While the view is visible,
 * screen orientation is locked to landscape for the rear camera or portrait for the front camera,
 * and it is restored when the view disappears. Recorded data leave either directly through
 * uploadData, which calls the section's sendAnswer, or through getAnswerPacket.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.view.ReactorVideoRecorderView;

public class VideoInputController extends Re4ctorViewController implements InputViewController {
    private ReactorVideoRecorderView videoView = null;
    public static final String REC_START_ERROR = "Could not start video recorder";
    public static final String UPLOAD_START_ERROR = "Could not start video upload";
    /**
     * Optional listener; when set, it is told after each stop that this controller has finished a
     * recording.
     */
    private VideoInputCallback videoInputCallback;

    public void setVideoInputCallback(VideoInputCallback callback) {
        videoInputCallback = callback;
    }

    @Override
    public View createContentView() {
        videoView = new ReactorVideoRecorderView(ReactorController.reactorController.rootActivity,
                getVideoInput().useFrontFacingCamera());
        updateCommands();
        return videoView;
    }

    public VideoInput getVideoInput() {
        return (VideoInput) contentObject;
    }

    public void revalidate() {
        super.revalidate();
    }

    public void invokeTarget(String target) {
        // Prefix matching means any target that begins with these names triggers the recorder
        // action.
        if (target.startsWith("__start")) {
            if(!videoView.startRecording()) {
                Toast.makeText(getContext(), REC_START_ERROR, Toast.LENGTH_SHORT).show();
            }
            // Called even when starting failed, so the buttons reflect the recorder's real state.
            updateCommands();
        } else if (target.startsWith("__stop")) {
            videoView.stopRecording();
            if (videoInputCallback != null)
                videoInputCallback.onVideoRecorded(this);
            updateCommands();
        } else if (target.startsWith("__upload")) {
            // An ongoing recording is stopped first, so the upload reads a finished recording.
            if (videoView.isRecording()) {
                videoView.stopRecording();
            }
            uploadData();
        } else {
            super.invokeTarget(target);
        }
    }

    public void viewWillAppear() {
        super.viewWillAppear();
        setOrientationLock(videoView.isFrontFacingCameraEnabled());
    }

    public void viewWillDisappear() {
        super.viewWillDisappear();
        ReactorController.reactorController.getRootActivity().resetToInitialRequestedOrientation();
    }

    public static void setOrientationLock(boolean front_facing_camera) {
        if (!front_facing_camera) {
            ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            ReactorController.reactorController.getRootActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void setupCommands() {
        super.setupCommands();
    }

    public void updateCommands() {
        if (videoView != null) {
            // Example states: idle shows only start; recording shows only stop; finished shows
            // only upload, since start is hidden once a recording exists.
            setTargetCommandVisible("__start", !videoView.isRecording() && !videoView.isRecordingFinished());
            setTargetCommandVisible("__stop", videoView.isRecording());
            setTargetCommandVisible("__upload", videoView.isRecordingFinished());
        }
    }
    /**
     * Targets with no matching button are ignored; GONE removes hidden buttons from the layout
     * rather than leaving a blank space.
     */
    public void setTargetCommandVisible(String target, boolean visible) {
        Button button = super.getCommandButtonContainingTarget(target);
        if (button != null) {
            if (visible) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    public void uploadData() {
        uploadData(videoView, getContext(), reactorSection, getVideoInput());
    }

    /**
     * Any exception from reading the data or sending the answer is caught and shown in a toast,
     * together with its message.
     */
    public static void uploadData(ReactorVideoRecorderView video_view, Context ctx, ReactorSection section, VideoInput video_input) {
        try {
            // upload the data
            byte[] video_data = video_view.getRecordedData();

            String msg = "Uploading "+video_data.length+" bytes of video data";
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            if (video_data != null) {
                section.sendAnswer(video_input, video_data, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(ctx, UPLOAD_START_ERROR+"\n"+ex.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Errors while reading the recording are logged and turned into null, which getAnswerPacket
     * then turns into a null packet.
     */
    public byte[] getVideoData() {
        byte[] video_data;
        try {
            video_data = videoView.getRecordedData();
        } catch (Exception ex) {
            Console.println("Could not get video data", ex);
            video_data = null;
        }
        return video_data;
    }

    public static void deleteTempFiles() {
        ReactorVideoRecorderView.deleteTempFiles();
    }

    public AnswerPacket getAnswerPacket() {
        // returns null when no video data is available
        byte[] video_data = getVideoData();
        // The packet carries this section's id, the content object's id, the raw bytes and the
        // recorder's output format.
        return video_data == null ? null :
        new AnswerPacket(35,
                getSection().getId(),
                getObject().getObjectId(),
                video_data, ReactorVideoRecorderView.getOutputFormat());
    }

    /**
     * Video answers restore no earlier value, and validateAnswer accepts every state, including
     * when nothing was recorded.
     */
    public void setInitialValueFromAnswerPacket(AnswerPacket ap) { }

    public boolean validateAnswer(boolean show_message) {
        return true; // all's good
    }
}
