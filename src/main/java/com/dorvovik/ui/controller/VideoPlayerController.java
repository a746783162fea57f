/*
 * Builds a video view for a VideoPlayer content object and, when the object names a
 * "videorecorder" VideoInput, attaches a recorder view to it. createContentView reads the player
 * settings, then fires the "onVideoPlayerControllerCreateContentView" hook and lets string flags
 * written back into the hook map override autostart, play permission, controls and finish
 * commands. Once the view reports it is initialized, setupVideoObject picks the source: a URI
 * string, a resource id with a loading protocol, or a stored resource whose file, asset or
 * in-memory buffer is passed to the view. A resource that finishes loading later arrives through
 * resourceLoaded. When playback ends, hidden after-finish commands are shown and the on-finished
 * target runs, and recorded data can be packed into answer packets for upload.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.Button;

import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.VideoInput;
import com.dorvovik.content.VideoPlayer;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.view.ReactorVideoRecorderView;
import com.dorvovik.ui.view.ReactorVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class VideoPlayerController extends Re4ctorViewController implements
		ReactorVideoView.VideoViewCallback {

    /**
     * Name of the private app file that buffered resource bytes are written to before playback.
     * Every write uses this one name and replaces the previous contents, and deleteTempFiles
     * removes the file when the view disappears.
     */
    public final static String TEMP_DATA_FILENAME = "videodata.tmp";

    /**
     * Starts false and is set from the player's autostart setting in createContentView, where the
     * hook may override it. It reaches the view only in revalidate.
     */
    private boolean autoStart = false;
    /**
     * Video resource currently being shown. It is null when the player video is a URI or could not
     * be found, and then resourceLoaded and resourceDownloadProgress ignore every resource.
     */
    ResourceObject videoObject;

    private ReactorVideoView videoView;

    /**
     * Stays null unless getVideoInput finds a VideoInput. Several methods use its nullness to tell
     * whether this controller records video.
     */
    private ReactorVideoRecorderView videoRecorderView;

    @Override
    public View createContentView() {
        // Passing this registers the controller as the view's callback, so
        // onVideoPlayerInitialized, onVideoPlayError and onVideoFinished are delivered back here.
        videoView = new ReactorVideoView(ReactorController.reactorController.rootActivity, this);

        // Anchor the media controller to the controller view, or to the video view itself
        videoView.setMediaControllerAnchorView(controllerView != null ? controllerView
                : videoView);
        videoView.setMediaControllerEnabled(getVideoPlayer()
                .isMediaControlsEnabled());
        this.autoStart = getVideoPlayer().isAutostartEnabled();
        // With finished false, every after-finish command button is disabled and hidden until the
        // video ends.
        setupCommandVisibility(getVideoPlayer(), false);

        videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                videoView.popupMediaController();
            }
        });

        // A recorder view is created only when the player's "videorecorder" property names a
        // VideoInput object in the section.
        VideoInput video_input = getVideoInput();
        if (video_input != null) {
            videoRecorderView = new ReactorVideoRecorderView(
                    ReactorController.reactorController.rootActivity,
                    getVideoInput().useFrontFacingCamera());
            videoView.setVideoRecorderView(videoRecorderView);
        }

        // Hook code.
        HashMap<String, Object> hook_data;

        // The hook receives this controller and may write string flags back into the same map. The
        // lookups below read those flags after throwHook returns.
        hook_data = new HashMap<String, Object>();
        hook_data.put("view_controller", this);

        this.reactorSection.getReactorController().getHookManager()
                .throwHook("onVideoPlayerControllerCreateContentView", hook_data);

        String auto_start = (String) hook_data.get("video_auto_start");
        String allow_play = (String) hook_data.get("allow_play");
        String not_allowed_target = (String) hook_data.get("not_allowed_target");
        String hide_controls = (String) hook_data.get("hide_controls");
        String show_finish_commands = (String) hook_data.get("show_finish_commands");

        // Only "0" or "1" change autostart; any other value keeps the player setting.
        if (auto_start != null) {
            if ("0".equals(auto_start)) {
                this.autoStart = false;
            } else if ("1".equals(auto_start)) {
                this.autoStart = true;
            }
        }

        // A value of "0" blocks playback: controls and autostart are turned off and the section
        // invokes not_allowed_target. Any other value changes nothing.
        if (allow_play != null) {
            if ("0".equals(allow_play)) {
                videoView.setMediaControllerEnabled(false);
                this.autoStart = false;

                this.reactorSection.invokeTarget(not_allowed_target);
            }
        }

        if (hide_controls != null) {
            if ("1".equals(hide_controls)) {
                videoView.setMediaControllerEnabled(false);
            }
        }

        if (show_finish_commands != null) {
            if ("1".equals(show_finish_commands)) {
                setupCommandVisibility(getVideoPlayer(), true);
            }
        }

        return videoView;
    }

    public VideoPlayer getVideoPlayer() {
        return (VideoPlayer) this.contentObject;
    }

    /**
     * Resolves the "videorecorder" property to a section object. It returns null when the property
     * is missing, when no such object exists, or when the object is not a VideoInput.
     */
    public VideoInput getVideoInput() {
        String video_input_obj = contentObject.getPropertyString("videorecorder",
                null);
        VideoInput input = null;

        if (video_input_obj != null) {
            ContentObject obj = this.reactorSection.getObject(video_input_obj);

            if (obj != null && obj instanceof VideoInput) {
                input = (VideoInput) obj;
            }
        }

        return input;
    }

    @Override
    public void revalidate() {
        super.revalidate();
        // Autostart is handed to the view only here, so hook overrides made in createContentView
        // take effect from the first revalidate on.
        videoView.setAutostart(this.autoStart);

        updateCommandVisiblity();
    }

    /**
     * When the player shows its own media controls, the __start, __stop and __pause commands would
     * duplicate them and are hidden. adjustaudiovol is hidden in every case.
     */
    public void updateCommandVisiblity() {
        if (getVideoPlayer().isMediaControlsEnabled()) {
            setCommandVisibleContainingTarget("__start", false);
            setCommandVisibleContainingTarget("__stop", false);
            setCommandVisibleContainingTarget("__pause", false);
        }

        setCommandVisibleContainingTarget("adjustaudiovol", false);
    }

    /**
     * Chooses the source in order. An id containing "://" goes straight to the view as a string
     * and clears videoObject. Otherwise the section's video object is looked up: its resourceId is
     * passed when a loading protocol is specified, else its stored resource is used. If that
     * resource is not yet available nothing happens here, and resourceLoaded supplies it later.
     */
    public void setupVideoObject() {
        String videoId = getVideoPlayer().playerVideo;

        if (videoId.indexOf("://") != -1) {
            this.videoObject = null;

            this.videoView.setVideo(videoId);

            return;
        }

        this.videoObject = reactorSection.getVideo(videoId);
        if (this.videoObject == null) {
            Console.w("Could not find video object for "
                    + getVideoPlayer().getObjectId());
            return;
        }

        if (this.videoObject.isLoadingProtocolSpecified()) {
            this.videoView.setVideo(this.videoObject.resourceId);
        } else {
            MidpResource res = reactorSection
                    .getResourceStore(this.videoObject);
            if (res == null) {
                Console
                        .w("Could not find resource for video object "
                                + this.videoObject.objectId);
                return;
            }
            if (res.isAvailable()) {
                setVideoResource(res);
            }
        }
    }

    /**
     * Chooses between three sources. If a file exists at the resource locator, its descriptor is
     * passed. If a locator is set but no file exists there, the resource's asset descriptor is
     * used. With no locator, the first getResourceSize bytes of the buffer are written to
     * TEMP_DATA_FILENAME and that file's descriptor is passed. Exceptions are printed and not
     * rethrown.
     */
    public void setVideoResource(MidpResource res) {
        if (res.isAvailable()) {
            if (res.getResourceLocator() != null) {
                try {
                    File f = new File(res.getResourceLocator());

                    if (f.exists()) {
                        FileInputStream in = new FileInputStream(f);

                        Console.println("Setting data source using file descriptor "
                                + in.toString());

                        videoView.setVideo(in.getFD());

                        in.close();
                    } else {
                        AssetFileDescriptor afd = res.openAssetFileDescriptor();
                        Console
                                .println("Setting data source using assets file descriptor");

                        videoView.setVideo(afd);

                        afd.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    FileOutputStream out = Re4ctorApplication.currentApp.openFileOutput(
                            TEMP_DATA_FILENAME, Context.MODE_PRIVATE);
                    out.write(res.getResourceBuffer(), 0, res.getResourceSize());
                    out.close();

                    FileInputStream in = Re4ctorApplication.currentApp
                            .openFileInput(TEMP_DATA_FILENAME);
                    videoView.setVideo(in.getFD());
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Swallows any exception. deleteFile on a missing file just returns false, so this can run
     * whether or not a buffer was written.
     */
    public void deleteTempFiles() {
        try {
            Re4ctorApplication.currentApp.deleteFile(TEMP_DATA_FILENAME);
        } catch (Exception e) {

        }
    }

    /**
     * Targets are matched by prefix, so "__start" followed by any suffix starts playback.
     * "__upload" stops recording and uploads only when a recorder exists; otherwise it does
     * nothing and is not passed to super. Unmatched targets go to the base controller.
     */
    @Override
    public void invokeTarget(String target) {
        if (target.startsWith("__start")) {
            videoView.startVideoPlayer();
        } else if (target.startsWith("__pause")) {
            videoView.pauseVideoPlayer();
        } else if (target.startsWith("__stop")) {
            videoView.stopVideoPlayer();
        } else if (target.startsWith("__upload")) {
            if (videoRecorderView != null) {
                videoRecorderView.stopRecording();
                uploadData();
            }
        }

        else
            super.invokeTarget(target);
    }

    /**
     * Only the resource belonging to the current videoObject is handed to the view, but the base
     * class is notified for every resource.
     */
    @Override
    public void resourceLoaded(MidpResource rs) {
        Console.println("Resource has been loaded: " + rs.getResourceId()
                + ", size=" + rs.getResourceSize() + ", locator="
                + rs.getResourceLocator());

        if (this.videoObject != null
                && this.videoObject.resourceId.equals(rs.getResourceId()))
            setVideoResource(rs);

        super.resourceLoaded(rs);
    }

    /**
     * Progress for other resources is ignored. Note that the view's loading message takes length
     * before progress.
     */
    @Override
    public void resourceDownloadProgress(MidpResource rs, int progress,
                                         int length) {
        if (this.videoObject != null
                && this.videoObject.resourceId.equals(rs.getResourceId())) {
            videoView.updateLoadingMessage(length, progress);
        }
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Orientation is locked while a recorder is shown, depending on whether the front camera
        // is in use. viewWillDisappear resets it to the activity's initial orientation.
        if (videoRecorderView != null) {
            VideoInputController.setOrientationLock(videoRecorderView.isFrontFacingCameraEnabled());
        }
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();

        deleteTempFiles();

        if (videoRecorderView != null) {
            ReactorController.reactorController.getRootActivity().resetToInitialRequestedOrientation();
        }
    }

    /**
     * Source setup waits for this callback, so the view is ready before any setVideo call.
     */
    @Override
    public void onVideoPlayerInitialized(ReactorVideoView video_view) {
        setupVideoObject();
    }

    @Override
    public void onVideoPlayError(ReactorVideoView video_view) {
        this.reactorSection.invokeTarget(getVideoPlayer().getProperty(
                "on-error"));
    }

    /**
     * Steps run in order: read the target, reveal the after-finish commands, then fire
     * "onVideoFinished" so a hook can set "hide_controls" to "1". The finished target runs last
     * through this controller's invokeTarget, so a "__start" target restarts playback.
     */
    @Override
    public void onVideoFinished(ReactorVideoView video_view) {
        HashMap<String, Object> hook_data;
        String video_finished_target;

        video_finished_target = getVideoPlayer().getOnFinsihedTarget();
        setupCommandVisibility(getVideoPlayer(), true);

        hook_data = new HashMap<String, Object>();
        hook_data.put("view_controller", this);

        this.reactorSection.getReactorController().getHookManager()
                .throwHook("onVideoFinished", hook_data);

        if (hook_data.get("hide_controls") != null) {
            if (((String) hook_data.get("hide_controls")).equals("1")) {
                videoView.setMediaControllerEnabled(false);
            }
        }

        if (video_finished_target != null) {
            invokeTarget(video_finished_target);
        }
    }

    public void uploadData() {
        if (videoRecorderView != null) {
            VideoInputController.uploadData(this.videoRecorderView, this.getContext(), this.reactorSection, getVideoInput());
        }
    }

    public ReactorVideoView getVideoView() {
        return videoView;
    }

    /**
     * Looks up each id from getShowAfterFinishCommandIds, and ids with no button are skipped. When
     * finished is true the button is enabled and shown; otherwise it is disabled and set to GONE,
     * so it takes no layout space.
     */
    public void setupCommandVisibility(VideoPlayer vplayer, boolean finished) {
        String[] after_finish_cmds;

        after_finish_cmds = vplayer.getShowAfterFinishCommandIds();
        if (after_finish_cmds != null) {
            for (String cmd_id : after_finish_cmds) {
                Button button;

                button = getCommandButton(cmd_id);

                if (finished) {
                    /* The video has finished, so show the command */
                    if (button != null) {
                        button.setEnabled(true);
                        button.setVisibility(View.VISIBLE);
                    }

                } else {
                    /* Hide the command until the video has finished */
                    if (button != null) {
                        button.setEnabled(false);
                        button.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no recorder, or when reading the recorded data fails or yields
     * null. Otherwise the bytes are wrapped with 35 as the first argument, plus the section id,
     * the object id and the recorder's output format.
     */
    public AnswerPacket getAnswerPacket() {
        AnswerPacket packet = null;
        byte[] video_data = null;

        if (videoRecorderView != null) {
            try {
                video_data = videoRecorderView.getRecordedData();
            } catch (IOException ioe) {
            }

            if (video_data != null) {
                packet = new AnswerPacket(35, getSection().getId(), getObject().getObjectId(), video_data, ReactorVideoRecorderView.getOutputFormat());
            }
        }

        return packet;
    }

    /**
     * Bundles five packets under one packet keyed by this object's id: the video packet with
     * answerId set to obj_id, the recorder's rotation, height and width, and "type" set to
     * "video". For example, obj_id "clip" gives "clip.rotation", "clip.height" and "clip.width".
     * Returns null whenever getAnswerPacket does.
     */
    public AnswerPacket getAnswerPacketWithVideoInfo(String obj_id) {
        AnswerPacket packet = null;
        ReactorPacket form_ans[] = new ReactorPacket[5];

        AnswerPacket video = getAnswerPacket();

        if (video == null) {
            packet = null;
        } else {
            video.answerId = obj_id;

            String sid = getSection().getId();
            AnswerPacket rot = new AnswerPacket(sid, obj_id + ".rotation", String.valueOf(videoRecorderView.getVideoRotation()));
            AnswerPacket h = new AnswerPacket(sid, obj_id + ".height", String.valueOf(videoRecorderView.getVideoHeight()));
            AnswerPacket w = new AnswerPacket(sid, obj_id + ".width", String.valueOf(videoRecorderView.getVideoWidth()));
            form_ans[0] = video;
            form_ans[1] = rot;
            form_ans[2] = h;
            form_ans[3] = w;
            form_ans[4] = new AnswerPacket(sid, "type", "video");

            packet = new AnswerPacket(sid, getObject().getObjectId(), form_ans);
        }

        return packet;
    }

    /**
     * Without a recorder any answer is valid. With a recorder, the answer is valid only once
     * recording has finished.
     */
    public boolean validateAnswer(boolean show_message) {
        return videoRecorderView == null ? true : videoRecorderView.isRecordingFinished();
    }

    public boolean hasVideoInputView() {
        return videoRecorderView != null;
    }
}
