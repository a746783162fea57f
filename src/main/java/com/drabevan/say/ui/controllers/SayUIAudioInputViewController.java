/*
 * Records one audio answer. A tap area on the screen opens a recording dialog, or, once a
 * recording exists, offers a choice between playing it and recording again. MediaRecorder writes
 * each take under a temporary file name, and stopRecording keeps a non-empty take as the current
 * recording and deletes the file it replaces. Recordings are tracked by name and resolved in the
 * application's file stream directory, and that lookup decides the toolbar state in validateAnswer
 * and the value returned by getAnswer. A take ends through the stop button, the back handler or
 * the maximum-duration callback.
 */
package com.drabevan.say.ui.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIActivityResultListener;
import com.drabevan.say.ui.interfaces.SayUIAudioInputInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIToolbar;
import com.dorvovik.Console;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SayUIAudioInputViewController extends SayUIViewController implements SayUIActivityResultListener, MediaRecorder.OnInfoListener {

    /**
     * Read once per class load; startRecording chooses its encoder constant from it.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    private RelativeLayout audiorelativelayout = null;

	private AlertDialog recordingAlertDialog;
	private AlertDialog audioOptionsDialog;
    private Context currentActivityContext;

	/**
	 * Name of the kept recording, relative to the application's file stream directory; null until
	 * a take is kept or an existing answer file is found.
	 */
	private String audioRecordFileName;
	/**
	 * Name of the take in progress; stopRecording and a failed start set it back to null.
	 */
	private String tempAudioRecordFileName;

	/**
	 * Holds -1 until playAudio stores the request code returned by startActivityWithListener;
	 * onActivityResult compares against it.
	 */
	private int ACTION_PLAY_AUDIO = -1;

	private MediaRecorder mRecorder = null;

	private boolean isRecording = false;

	private Chronometer audioCaptureChron = null;


    /**
     * Always refers to this instance; playAudio passes it as the activity-result listener.
     */
    public SayUIAudioInputViewController aivc = this;


    /**
     * Set by the two-argument constructor before initViews, which reads it throughout.
     */
    SayUIAudioInputInterface audioInputModel;

    public SayUIAudioInputViewController(Context context) {
        super(context);
        initViews(context, null);
    }

    public SayUIAudioInputViewController(Context context, SayUIAudioInputInterface audio_input_model) {
        super(context);
        this.audioInputModel = audio_input_model;
        initViews(context, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_PLAY_AUDIO && resultCode == Activity.RESULT_OK) {
        }
    }

    @Override
    public void handlePostDeserialize(SayUIViewController vc) {
        // do nothing for now
    }



    ImageView retakeImage = null;
    TextView tapToAddText = null;
    LinearLayout retakeLayout = null;
    ImageView tapToAddImage = null;

    @Override
    public SayUIInterface getModel() {
        return this.audioInputModel;
    }

    private void initViews(Context context, AttributeSet attrs) {

        this.currentActivityContext = context;
        // Built first but added to rootView after the inflated capture layout, so it is drawn
        // above that content.
        View bottomToolbar = this.getBottomToolbar(context);

        this.rootView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootView.setLayoutParams(layoutParams);
        this.rootView.setBackgroundColor(this.audioInputModel.getColorForIdentifier("C5"));

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.say_ui_audio_capture_layout, this.rootView);

        // set a title programmatically
        LinearLayout captureLayout = (LinearLayout) this.rootView.findViewById(R.id.audio_capture_layout);
        int DP_20 = getDpInPx(context, 20);

        LinearLayout inline_title = new LinearLayout(context);
        inline_title.setOrientation(LinearLayout.VERTICAL);
        inline_title.setPadding(0, 0, 0, DP_20);

        TextView txt_view = this.getQuestionTextView(context, this.audioInputModel.getHtmlQuestionText(), this.audioInputModel.getColorForIdentifier("C2"));
        txt_view.setPadding(DP_20, DP_20, DP_20, DP_20);
        inline_title.addView(txt_view);

        TextView subtitle_view = this.getSubtitleTextView(context, this.audioInputModel.getMaxAudioLengthText(), this.audioInputModel.getColorForIdentifier("C9"));
        subtitle_view.setPadding(DP_20, 0, DP_20, 0);
        inline_title.addView(subtitle_view);

        // Index 0 puts the question and maximum-length texts before the inflated capture views.
        captureLayout.addView(inline_title, 0);


        audiorelativelayout = (RelativeLayout) this.rootView.findViewById(R.id.audio_capture_view);
        audiorelativelayout.setBackgroundColor(this.audioInputModel.getColorForIdentifier("C7"));

        // The capture area is two fifths of the screen height: a 1920 px tall screen gives 768 px.
        LinearLayout.LayoutParams audioLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SayUIViewController.getScreenSize(this.currentActivityContext).y * 2 / 5);
        audiorelativelayout.setLayoutParams(audioLayoutParams);

        this.retakeLayout = (LinearLayout) this.rootView.findViewById(R.id.retake_layout);
        // The retake overlay starts fully transparent and is set to alpha 127 once a recording
        // exists.
        this.retakeLayout.getBackground().setAlpha(0);
        this.tapToAddText = (TextView) this.rootView.findViewById(R.id.tap_to_take_text);
        this.tapToAddText.setText(this.audioInputModel.getStyleString("sayui-audio-input-capture-txt", "Tap to record audio"));
        this.tapToAddText.setTextColor(this.audioInputModel.getColorForIdentifier("C5"));
        setCustomFontForView(context, this.tapToAddText);

        this.tapToAddImage = (ImageView) this.rootView.findViewById(R.id.tap_to_take_image);
        this.tapToAddImage.getDrawable().setColorFilter(this.audioInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);

        this.retakeImage = (ImageView) this.rootView.findViewById(R.id.image_icon);
        this.retakeImage.getDrawable().setColorFilter(this.audioInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
        this.retakeImage.setVisibility(View.GONE);

		audiorelativelayout.setOnClickListener(new AudioOnClickListener());

        // reset the audio
		resetAudioData();

        this.rootView.addView(bottomToolbar);

        // set the current value
        File audio_file = new File(this.audioInputModel.setInitialValueFromAnswerPacket());
        if (audio_file.exists()) {
            this.audioRecordFileName = audio_file.getName();
        }

        // Runs before the recorded-state switch so the toolbar already reflects a restored answer.
        this.validateAnswer();
        if (isRecordedFileFound()) {
            this.tapToAddText.setText(this.audioInputModel.getStyleString("sayui-audio-recorded-txt", "Play or re-record"));
            this.tapToAddImage.setImageDrawable(this.currentActivityContext.getResources().getDrawable(R.drawable.play_video));
            this.tapToAddImage.getDrawable().setColorFilter(this.audioInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
            this.retakeLayout.getBackground().setAlpha(127);

        }
	}

    private class AudioOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // With a recording present, item 0 plays it and item 1 records again; without one,
            // recording starts at once.
            if (isRecordedFileFound()) {

                // The dialogs are built on the model's root activity, because AlertDialog needs an
                // activity context.
                currentActivityContext = audioInputModel.getRootActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivityContext);
                List<String> listItems = new ArrayList<String>();
                listItems.add(audioInputModel.getStyleString("audio-play-label", "Play Recorded Audio"));
                listItems.add(audioInputModel.getStyleString("audio-input-label", "Record Audio"));

                CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
                builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            playAudio();
                        }
                        if (which == 1) {
                            // The options dialog is closed before the recording dialog opens, so
                            // the two never overlap.
                            audioOptionsDialog.dismiss();
                            showRecordingDialog();
                        }
                    }

                });
                builder.setNegativeButton(audioInputModel.getStyleString("cmd-close-txt", "Cancel"), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                audioOptionsDialog = builder.create();
                audioOptionsDialog.show();
            } else {
                showRecordingDialog();
            }
        }
    }

    // shows the record dialog
	private void showRecordingDialog() {
		currentActivityContext = this.audioInputModel.getRootActivity();

			// Built once and reused, so audioCaptureChron keeps pointing at the chronometer from
			// the first inflation.
			if (recordingAlertDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(currentActivityContext);
				View inflated_view = LayoutInflater.from(currentActivityContext).inflate(R.layout.say_ui_audio_capture_dialog, null);

				audioCaptureChron = (Chronometer) inflated_view.findViewById(R.id.audio_chronometer);

                TextView tv = (TextView) inflated_view.findViewById(R.id.audio_recording_title);
                tv.setText(this.audioInputModel.getStyleString("sayui-audio-recording-txt", "Recording..."));

                Button done_button = (Button) inflated_view.findViewById(R.id.done_button);
				done_button.setText(this.audioInputModel.getStyleString("sayui-audio-stop-recording-txt", "Stop recording"));
				done_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// stopRecording runs first so the take is finalized and the screen updated
						// before the timer stops and the dialog closes.
						stopRecording();
						audioCaptureChron.stop();
						recordingAlertDialog.dismiss();
					}
				});

				builder.setView(inflated_view);
				recordingAlertDialog = builder.create();
				// Not cancelable, so the dialog closes only through the stop button, a failed
				// start or the maximum-duration callback.
				recordingAlertDialog.setCanceledOnTouchOutside(false);
				recordingAlertDialog.setCancelable(false);
			}
			recordingAlertDialog.show();
			recordingAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


			startRecording();

			// Setting the base to the current elapsed time makes the chronometer count from zero
			// for each take.
			audioCaptureChron.setBase(SystemClock.elapsedRealtime());
			audioCaptureChron.start();
	}

    @Override
    public Object getAnswer() {

        // Returns null unless a non-empty recording exists; otherwise the model builds the answer
        // from the full path and the output format.
        File f = null;
        if (this.isRecordedFileFound()) {
            try {
                f = getFilePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        Object obj = null;
        if (f != null) {
            obj = this.audioInputModel.getAnswer(f.toString(), this.getOutputFormat());
        }


        return obj;
    }

    private void resetAudioData()
	{
		deleteTempFile();
		isRecording = false;
	}

	public void startRecording()
	{
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Both branches set audio/3gpp and THREE_GPP and differ only in the encoder constant
        // passed.
        if (sdkVersion < 10) {
            this.audioInputModel.setAudioFormat("audio/3gpp");
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(0);
        } else {
            this.audioInputModel.setAudioFormat("audio/3gpp");
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(3);
        }

        // The duration is converted from seconds to milliseconds, for example 60 becomes 60000;
        // when it is reached, onInfo receives MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
        mRecorder.setMaxDuration(this.audioInputModel.getAudioDuration() * 1000);
		mRecorder.setOnInfoListener(this);

		// Any leftover take is deleted before a new temp name replaces it, so it cannot be
		// orphaned.
		if (tempAudioRecordFileName != null) {
			deleteTempFile();
		}

        File audio_answer_file = this.audioInputModel.getNewAudioAnswerFile();
        // Only the name is stored, and stopRecording resolves it with getFileStreamPath, so the
        // model's new file must be in that directory for the take to be kept.
        tempAudioRecordFileName = audio_answer_file.getName();
		mRecorder.setOutputFile(audio_answer_file.toString());

		// If prepare() or start() fails, the recorder is released, the take discarded and the
		// dialog closed.
		try {
			mRecorder.prepare();
			mRecorder.start();
			isRecording = true;
		} catch (Exception e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
			deleteTempFile();
			tempAudioRecordFileName = null;
			if (recordingAlertDialog != null) {
				recordingAlertDialog.dismiss();
			}
		}
	}

	public void stopRecording()
	{
		try {
			// stop can throw, for example when no audio was captured, and a null recorder also
			// ends up in this catch; either way the code below still releases the recorder and
			// resets the state.
			mRecorder.stop();
		} catch (Exception e) {
			Console.println("Could not stop audio recording", e);
		}
		if (mRecorder != null) {
			mRecorder.release();
		}

		mRecorder = null;
		isRecording = false;
		File temp_file = tempAudioRecordFileName == null ? null : this.audioInputModel.getCurrentApplication().getFileStreamPath(tempAudioRecordFileName);
		// A non-empty take replaces the kept recording and deletes the old file. A missing or
		// zero-byte take is deleted and the previous recording stays.
		if (temp_file != null && temp_file.exists() && temp_file.length() > 0) {
			if (audioRecordFileName != null) {
				this.audioInputModel.getCurrentApplication().deleteFile(audioRecordFileName);
			}
			audioRecordFileName = tempAudioRecordFileName;
		} else {
			deleteTempFile();
		}
		tempAudioRecordFileName = null;

		// The model receives the kept file's full path, and the tap area switches to the play or
		// re-record state.
		if (isRecordedFileFound()) {

            try {
                File audio_file = this.getFilePath();
                this.audioInputModel.setCurrentAudioPath(audio_file.toString());
            } catch (Exception e) {
                Console.w(e.getMessage());
                e.printStackTrace();
            }

            // switch the view to play / re-record
            this.tapToAddText.setText(this.audioInputModel.getStyleString("sayui-audio-recorded-txt", "Play or re-record"));
            this.tapToAddImage.setImageDrawable(currentActivityContext.getResources().getDrawable(R.drawable.play_video));
            this.tapToAddImage.getDrawable().setColorFilter(this.audioInputModel.getColorForIdentifier("C5"), PorterDuff.Mode.MULTIPLY);
            this.retakeLayout.getBackground().setAlpha(127);
        }

        // Always runs last so the toolbar matches whatever recording state resulted.
        this.validateAnswer();
	}

    @Override
    public boolean backSelected() {
        boolean handled = true;

        // Returns false only when it has just stopped an active take; otherwise it returns true.
        if (this.isRecording) {
            Console.println("-- BACK SELECTED!!");
            stopRecording();

            if (audioCaptureChron != null) {
                audioCaptureChron.stop();
            }
            // update the next button!!
            this.validateAnswer();
            handled = false;
        }
        return handled;
    }

	private void playAudio()
	{
		Uri source = Uri.fromFile(this.audioInputModel.getCurrentApplication().getFileStreamPath(audioRecordFileName));
		if (source != null)
		{
			// play the recorded audio here.
			Intent playAudioIntent = new Intent(Intent.ACTION_VIEW);
			// The MIME type comes from the model's audio format, which startRecording sets to
			// audio/3gpp.
			playAudioIntent.setDataAndType(source, getOutputFormat());
            SayUIActivityResultListener listener = this.aivc;
			ACTION_PLAY_AUDIO = this.audioInputModel.startActivityWithListener(playAudioIntent, listener);
		}
	}

	/**
	 * True when storage is mounted either read-write or read-only.
	 */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
		    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    return true;
		}
		return false;
	}

    public void validateAnswer() {
        String alert = this.audioInputModel.getToolbarText("NEXT");
        SayUIToolbar.ToolbarState state = SayUIToolbar.ToolbarState.StateNext;

        // An optional question without a recording shows SKIP; otherwise a failed model validation
        // shows its error in the info state, and a passing one shows NEXT.
        if (this.audioInputModel.isOptionalResponse() && !this.isRecordedFileFound()) {
            // an optional question without a recording can be skipped
            alert = this.audioInputModel.getToolbarText("SKIP");
            state = SayUIToolbar.ToolbarState.StateSkip;
            this.toolbar.updateNextButton(alert, state);
        } else {
            // check if a complete answer has been provided
            if (!this.audioInputModel.validateAnswer()) {
                // user has not provided an answer yet
                alert = this.audioInputModel.getValidationErrorString();
                state = SayUIToolbar.ToolbarState.StateInfo;
            }
            this.toolbar.updateNextButton(alert, state);
        }
    }

    public boolean isRecordedFileFound() {
        boolean found = false;
        File file = null;
        try {
            file = getFilePath();
        } catch (FileNotFoundException e) {
            // empty
        }

        // A zero-byte file counts as not found, matching the rule stopRecording uses to keep a
        // take.
        if (file != null && file.exists() && file.length() > 0) {
            found = true;
        }
        return found;
    }

    public File getFilePath() throws FileNotFoundException
	{
        // Throws instead of returning null; isRecordedFileFound and getAnswer catch this and treat
        // it as no recording.
        if (audioRecordFileName == null) {
            throw new FileNotFoundException("Audio not recorded yet!");
        }
        File answer_file = this.audioInputModel.getCurrentApplication().getFileStreamPath(audioRecordFileName);
		return answer_file;
	}

	public void deleteTempFile()
	{
		try {
			// Any exception is ignored, including when no temp name is set.
			this.audioInputModel.getCurrentApplication().deleteFile(tempAudioRecordFileName);
		} catch (Exception ex) {
			//no-op
		}
	}

	public String getOutputFormat()
	{
        return this.audioInputModel.getAudioFormat();
	}

    @Override
    public void onInfo(MediaRecorder recorder, int what, int extra) {
        // Only the maximum-duration event is handled: the take is stopped and kept like a manual
        // stop, and the dialog is closed if it is showing.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Console.println("Maximum audio duration reached");
            stopRecording();

            if (audioCaptureChron != null) {
                audioCaptureChron.stop();
            }

            if (recordingAlertDialog != null && recordingAlertDialog.isShowing()) {
                recordingAlertDialog.dismiss();
            }

        }
    }
}
