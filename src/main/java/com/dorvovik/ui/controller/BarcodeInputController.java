/*
 * Runs a camera barcode scanner. It stacks a camera preview, a dimmed framing overlay, and result
 * views in one RelativeLayout. One-shot preview frames and autofocus passes are scheduled on the
 * reactor's shared Timer, and each request also arms a private watchdog Timer that asks again
 * after 3 seconds if the camera callback never comes. Each frame's centred crop is rotated and
 * decoded by ZXing for linear formats only. The first success is stored in lastSuccessfulResult,
 * which stops later timer tasks from doing anything, shows the result and extra commands, and
 * supplies the answer that "__upload" sends. viewWillAppear and "__new" clear the result and
 * restart the loop.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.dorvovik.Console;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.CameraPreviewInterface;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The controller registers itself with the camera for both the one-shot preview callback and the
 * autofocus callback, so both camera loops end up in onPreviewFrame and onAutoFocus below.
 */
public class BarcodeInputController extends ImageInputViewController implements Camera.PreviewCallback, Camera.AutoFocusCallback {

	/* === Preview object state === */
    TextView resultView;
    ImageView snapshotView;
    ImageView barcodeImageView;
    View backgroundView;
    /**
     * Draws the dimmed surround and scan frame over the preview; it is shown while scanning and
     * hidden once a result arrives.
     */
    FramingRectView framingRectView;
    
	/* === Barcode scanning state === */
	MultiFormatReader multiFormatReader = null;
    /**
     * Null while scanning. A non-null value makes the preview and autofocus tasks do nothing,
     * hides the scanning text, and fills the answer packet.
     */
    Result lastSuccessfulResult = null;
    /**
     * Loaded on the first draw from "scanning-text", with a style fallback, and kept after that;
     * resetBarcodeInput does not clear it.
     */
    private String scanningText = null;
	
    /**
     * Set only when the styled framing bitmap carries a nine-patch chunk; while it is null the
     * overlay draws the plain green rectangle instead.
     */
    NinePatchDrawable frameImage = null;
    Drawable retrieveFrame = null;
    

	/* === Timers and sleep times === */
	Timer onPreviewFrameTimer = null;
	/**
	 * Watchdog timers, replaced on each request and cancelled when the matching camera callback
	 * arrives, so at most one retry is pending per loop.
	 */
	Timer onAutoFocusTimer = null;
	/**
	 * Delay in ms before asking for another frame after a decode that found nothing; it defaults
	 * to 1000 through "frame-sleep".
	 */
	private long frameSleep;
	
    /**
     * Only in debug mode is snapshotView created; every other use of it checks this flag first,
     * because the field stays null otherwise.
     */
    private boolean debugModeEnabled;
    /**
     * Command ids from "show-after-scan"; they are hidden on reset and shown after a successful
     * scan.
     */
    private String[] showAfterScanCommands;
    
    public BarcodeInputController() {
    }
    
	@Override
	public void initController() {
		super.initController();

		// The reader is built here, before the first frame can arrive, and its hints stay in force
		// for every decodeWithState call.
		multiFormatReader = new MultiFormatReader();
	    multiFormatReader.setHints(createHints());
		
		// "debug-mode" must be read before createContentView runs, because that method decides
		// from it whether snapshotView exists.
		debugModeEnabled = contentObject.getBooleanProperty("debug-mode", false);
		frameSleep = contentObject.getPropertyInt("frame-sleep", 1000);
		showAfterScanCommands = contentObject.getPropertyArray("show-after-scan");
	}

    
    /**
     * POSSIBLE_FORMATS limits decoding to these nine linear formats, so a two-dimensional code
     * such as QR is never reported.
     */
    public Hashtable createHints() {
        Hashtable hints = new Hashtable(3);
        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        decodeFormats.add(BarcodeFormat.UPC_A);
        decodeFormats.add(BarcodeFormat.UPC_E);
        decodeFormats.add(BarcodeFormat.EAN_13);
        decodeFormats.add(BarcodeFormat.EAN_8);
        decodeFormats.add(BarcodeFormat.RSS_14);
        decodeFormats.add(BarcodeFormat.CODE_39);
        decodeFormats.add(BarcodeFormat.CODE_93);
        decodeFormats.add(BarcodeFormat.CODE_128);
        decodeFormats.add(BarcodeFormat.ITF);

        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        return hints;
    }
	
	
	
	@Override
	public View createContentView() {
        View camera_view = super.createContentView();
        
        // Children added later draw on top: the camera, the framing overlay, the dark backdrop,
        // the barcode image, the optional snapshot, then the result text.
        RelativeLayout rl = new RelativeLayout(getContext());
        rl.addView(camera_view, new RelativeLayout.LayoutParams
        		(RelativeLayout.LayoutParams.FILL_PARENT,
        		 RelativeLayout.LayoutParams.FILL_PARENT));
        
        framingRectView = new FramingRectView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
        		(RelativeLayout.LayoutParams.FILL_PARENT,
        		 RelativeLayout.LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(framingRectView, lp);
        
        backgroundView = new View(getContext());
        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams
        		(RelativeLayout.LayoutParams.FILL_PARENT,
        		 RelativeLayout.LayoutParams.FILL_PARENT);
        rl.addView(backgroundView, blp);
        // A translucent black backdrop that dims the preview behind the result; it stays hidden
        // until a scan succeeds.
        backgroundView.setBackgroundColor(0xB0000000);

        barcodeImageView = new ImageView(getContext());
        RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams
        		(RelativeLayout.LayoutParams.WRAP_CONTENT,
        		 RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addView(barcodeImageView, ilp);
        // Id 1 is the anchor that resultView's RIGHT_OF and BELOW rules refer to.
        barcodeImageView.setId(1);
        barcodeImageView.setPadding(20, 20, 0, 20);

        if(debugModeEnabled) {
	        snapshotView = new ImageView(getContext());
	        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams
	        		(RelativeLayout.LayoutParams.WRAP_CONTENT,
	        		 RelativeLayout.LayoutParams.WRAP_CONTENT);
	        rl.addView(snapshotView, slp);
        }
        
        resultView = new TextView(getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams
        		(RelativeLayout.LayoutParams.WRAP_CONTENT,
        		 RelativeLayout.LayoutParams.WRAP_CONTENT);
        
    	// For rotation values 0 and 2 the text goes to the right of the barcode image; for other
    	// values it goes below. setupResultViews repeats this rule when the configuration changes.
    	int disp_rot = getCameraPreview().getImageOrientationRotation();
    	if (disp_rot == 0 || disp_rot == 2)
    	{
    		rlp.addRule(RelativeLayout.RIGHT_OF, 1);
    	}
    	else
    	{
    		rlp.addRule(RelativeLayout.BELOW, 1);
    	}
        rl.addView(resultView, rlp);
        resultView.setPadding(20, 20, 20, 20);
        resultView.setTextColor(0xffffffff);
        resultView.setTextSize(24.0f);

		// The style string names the drawable. Only a bitmap with a nine-patch chunk becomes
		// frameImage; an empty Rect is passed as padding.
		retrieveFrame = getSection().getDrawable(getSection().getStyleString("barcode-framing-img", "barcode_style", null));

		if (retrieveFrame != null) {
			Bitmap bitmap = ((BitmapDrawable) retrieveFrame).getBitmap();
			if (bitmap != null) {
				byte[] chunk = bitmap.getNinePatchChunk();

				if (chunk != null) frameImage = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
				else Console.println("NinePatch chunk is null");
				
			}
			else Console.println("No frame image was found");
		}
        

        
		return rl;
	}
	
	
	
	@Override
	public void viewWillAppear() {
		// The reset runs before the superclass appearance work, so the view comes up already
		// hiding result views and commands, and the scan loop is restarted.
		resetBarcodeInput();
		super.viewWillAppear();
	}
	
	
	
	public BarcodeInput getBarcodeInput() {
		return (BarcodeInput) contentObject;
	}
	
	
	public void resetBarcodeInput() {
		
		lastSuccessfulResult = null;

		setCommandVisibleContainingTarget("__scan", false);
		setCommandVisibleContainingTarget("__new", false);
		setCommandVisibleContainingTarget("__upload", false);
		setCommandVisible("upload_cmd", false);
		showAfterScanCommands(false);
		
        resultView.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
        barcodeImageView.setVisibility(View.GONE);
        // In debug mode the live snapshot is shown again because scanSucceeded hid it.
        if(debugModeEnabled) snapshotView.setVisibility(View.VISIBLE);
        
        framingRectView.setVisibility(View.VISIBLE);
        // Raises the overlay above the backdrop and result views, which were added after it.
        framingRectView.bringToFront();
        
        // The first preview frame is requested after 500 ms and the first autofocus after 1000 ms.
        requestBarcodeStart(500, 1000);
	}

	/**
	 * Does nothing when "show-after-scan" was absent.
	 */
	public void showAfterScanCommands(boolean show) {
		if (showAfterScanCommands != null) {
			for (String cmd_id : showAfterScanCommands) {
				setCommandVisible(cmd_id, show);
			}
		}
	}
	
	
	@Override
	public void invokeTarget(String target) {
		// Targets are matched by prefix. "__scan" only logs. "__new" resets and then still reaches
		// super.invokeTarget. "__upload" returns early without calling super.
		if(target.startsWith("__scan"))
		{
			// Start scanning
			Console.println("Scan barcode invoked - Doing nothing");
		}
		else if(target.startsWith("__new"))
		{
			// Reset
			resetBarcodeInput();
		}
		else if(target.startsWith("__upload"))
		{
			// Upload
			Console.println("Send scanned barcode to server");
			// Sends the decoded text and the format name, such as "EAN_13". With no result,
			// nothing is sent.
			if (lastSuccessfulResult != null)
			 reactorSection.sendAnswer(
					 getBarcodeInput(),
					 lastSuccessfulResult.getText(),
					 lastSuccessfulResult.getBarcodeFormat().name());
			return;
		}
		super.invokeTarget(target);
	}


    /**
     * Returns null when there is no preview interface as well as when the interface has no camera.
     */
    public Camera getPreviewCamera() {
    	CameraPreviewInterface cpi = getCameraPreview();
    	return cpi == null ? null : cpi.getPreviewCamera();
    }
    
    private boolean isCameraOpen() {
    	CameraPreviewInterface cpi = getCameraPreview();
    	return cpi != null && cpi.isCameraOpen();
    }

	
	/**
	 * Blocks the calling thread for up to 10 × 500 ms = 5 s while polling for an open camera. It
	 * schedules both requests whether or not the camera opened, and each task checks again when it
	 * runs.
	 */
	public void requestBarcodeStart(long preview_delay, long autofocus_delay) {
		Camera camera = getPreviewCamera();
		// Wait up to five seconds for the camera to open
		for(int i = 0; i < 10; i++)
		{
			camera = getPreviewCamera();
			if(camera != null && isCameraOpen()) break;
			try {
				Thread.sleep(500);
				} catch(InterruptedException e){}
		}
		requestPreviewFrame(preview_delay);
		requestAutoFocus(autofocus_delay);
	}
	
	public void requestPreviewFrame(long delay) {
    	// Both loops share the reactor controller's Timer, so their tasks run one after another on
    	// that timer's thread.
    	Timer reactor_timer = reactorSection.getReactorController().getTimer();
    	reactor_timer.schedule(new RequestPreviewFrameTask(), delay);
	}
	
	private class RequestPreviewFrameTask extends TimerTask {
		public void run() {
			// Once a result exists, this task and any retries it would chain turn into no-ops,
			// which is how the loop stops.
			if(lastSuccessfulResult == null) {		
				try {
		            Camera camera = getPreviewCamera();
		            if(camera != null && isCameraOpen()) {
		            	
		            	// Cancel any previous call of CallPreviewFrameTask
		            	if(onPreviewFrameTimer != null)
		            	{
		                    // The old watchdog is purged and cancelled before it is replaced, so
		                    // an earlier 3 s retry cannot fire alongside the new one.
		                    synchronized(onPreviewFrameTimer) {
		                    	onPreviewFrameTimer.purge();
		                    	onPreviewFrameTimer.cancel();
		                    }
		            	}
		            	
		            	// Setup a new timer for CallPreviewFrameTask
		            	onPreviewFrameTimer = new Timer();
		            	// If onPreviewFrame has not cancelled this within 3000 ms,
		            	// CallPreviewFrameTask asks again after 500 ms.
		            	onPreviewFrameTimer.schedule(new CallPreviewFrameTask(), 3000);
		            	
		            	// Then actually do the request
		            	Console.println("Setting one shot preview callback");
		                // A one-shot callback delivers a single frame, so every frame after it
		                // needs a new request from onPreviewFrame or the watchdog.
		                camera.setOneShotPreviewCallback(BarcodeInputController.this);
		            }
		        }
		        catch(Exception re){
		        	re.printStackTrace();
		        }
			}
		}
	}
	
	/**
	 * Fires only when a requested frame never arrived; it restarts the request chain.
	 */
	private class CallPreviewFrameTask extends TimerTask {
		public void run() {
			// Recall that we use ONE-SHOT
	
	    	// If this task is executed, give it a new try			
			Console.println("Calling requestPreviewFrame again!");
			requestPreviewFrame(500);
		}
	}
	
	
	public void requestAutoFocus(long delay) {
		Timer reactor_timer = reactorSection.getReactorController().getTimer();
		// Same scheduling path as requestPreviewFrame, but for the autofocus loop.
		reactor_timer.schedule(new RequestAutoFocusTask(), delay);
	}
	
	private class RequestAutoFocusTask extends TimerTask {
		public void run() {
			if(lastSuccessfulResult == null) {
				try {
					Camera camera = getPreviewCamera();
					
					if(camera != null && isCameraOpen())
					{
						// Cancel any previous call of CallAutoFocusTask
						if(onAutoFocusTimer != null) {
							synchronized(onAutoFocusTimer) {
								onAutoFocusTimer.purge();
								onAutoFocusTimer.cancel();
							}
						}
						
						// Then actually do the request
						onAutoFocusTimer = new Timer();
						// Same 3000 ms watchdog as for frames; onAutoFocus cancels it when
						// focusing reports back.
						onAutoFocusTimer.schedule(new CallAutoFocusTask(), 3000);
						Console.println("Initiating autofocus");
						camera.autoFocus(BarcodeInputController.this);
					}
				}
				catch(Exception re){
					re.printStackTrace();
				}
			}
		}
	}
	
	private class CallAutoFocusTask extends TimerTask {
	    public void run() {
	        // Recall that we use ONE-SHOT
	        
	        // If this task is executed, give it a new try
	        Console.println("Calling requestAutoFocus again!");
	        // Retries autofocus after 500 ms when the camera never answered the last request.
	        requestAutoFocus(500);
	    }
	}

	
	
	/**
	 * Changes the overlay's layout parameters in place; the new size takes effect on the next
	 * layout pass.
	 */
	private void setupFramingRectView(int view_width, int view_height) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) framingRectView.getLayoutParams();
		lp.width = view_width;
		lp.height = view_height;
		Console.println("SETTING FRAMING RECT size = " + view_width + "x" + view_height);
	}
	
	/**
	 * addRule with 0 removes the opposite rule, so switching orientation never leaves RIGHT_OF and
	 * BELOW set together.
	 */
	private void setupResultViews() {
		int disp_rot = getCameraPreview().getImageOrientationRotation();
		if (disp_rot == 0 || disp_rot == 2)
		{
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) resultView.getLayoutParams();
			rlp.addRule(RelativeLayout.RIGHT_OF, 1);
			rlp.addRule(RelativeLayout.BELOW, 0);
		}
		else
		{
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) resultView.getLayoutParams();
			rlp.addRule(RelativeLayout.BELOW, 1);
			rlp.addRule(RelativeLayout.RIGHT_OF, 0);
		}
	}
	
	/**
	 * Example with rotation 0 and a 640×480 area: scale 0.75 gives new_w 480 and new_h 320, so the
	 * result is Rect(80, 80, 560, 400). If new_h would exceed h it is clamped, which loses the 3:2
	 * ratio.
	 */
	public Rect getFramingRect(int x, int y, int w, int h)
	{
		// Figure out the largest area we can return 
		int disp_rot = getCameraPreview().getImageOrientationRotation();
		// Rotations other than 0 and 2 use 90% of the width, the others 75%.
		float framescale = (disp_rot != 0 && disp_rot != 2) ? 0.90f : 0.75f;
		int new_w = (int) (w*framescale);
		int new_h = new_w*2/3;
		if(new_h > h) new_h = h;
		
		// Centered area with a 3:2 aspect ratio
		int left = x+(w-new_w)/2;
		int top = y+(h-new_h)/2;
		return new Rect(left, top, left+new_w, top+new_h);
	}
	


	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// AutoFocus did whatever it did
		
    	// Cancel any previous call of CallAutoFocusTask
    	if(onAutoFocusTimer != null)
    	{
            synchronized(onAutoFocusTimer) {
            	onAutoFocusTimer.purge();
            	onAutoFocusTimer.cancel();
            }
    	}
		// After a successful focus the next pass comes 2000 ms later; after a failed one, 200 ms
		// later.
		if(success) requestAutoFocus(2000);
		else requestAutoFocus(200);
	}

	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Cancel CallPreviewFrameTask
    	if(onPreviewFrameTimer != null)
    	{
            synchronized(onPreviewFrameTimer)
            {
            	onPreviewFrameTimer.purge();
            	onPreviewFrameTimer.cancel();
            }
    	}
    	
    	// The watchdog is cancelled before this check, so a frame that arrives after the camera
    	// closed ends the loop without a retry.
    	if(!isCameraOpen()) return;
        
        CameraPreviewInterface cpi = getCameraPreview();
        long start_time = System.currentTimeMillis();
        
        Camera.Size size = camera.getParameters().getPreviewSize();
        
        int preview_format = cpi.getPreviewFormat();
        // A format of 0 from the preview interface falls back to the camera's own parameter, and
        // an empty format string falls back to "preview-format".
        if(preview_format==0) preview_format = camera.getParameters().getPreviewFormat();	// XXX Second choice is camera preview format
        
        String preview_format_string = cpi.getPreviewFormatString();
        if(preview_format_string == null || preview_format_string.equalsIgnoreCase(""))
        	preview_format_string = camera.getParameters().get("preview-format");
        
        CameraFrameLuminanceSource source;

        Result result = null;
        
        int disp_rot = getCameraPreview().getImageOrientationRotation();
		if (disp_rot == 0 || disp_rot == 2)
		{
			// With rotation 0 or 2 the crop is computed directly in the sensor frame's
			// width×height.
			Rect framing_rect = getFramingRect(0, 0, size.width, size.height);
			source = CameraFrameLuminanceSource.createLuminanceSource(data, size.width, size.height, framing_rect,
					preview_format, preview_format_string);
		}
		else
		{
			// The crop is computed in the rotated height×width space, then x and y are swapped
			// back into sensor coordinates. For 640×480: getFramingRect(0, 0, 480, 640) gives
			// Rect(24, 176, 456, 464), which becomes Rect(176, 24, 464, 456), 288 wide and 432
			// tall.
			Rect framing_rect = getFramingRect(0, 0, size.height, size.width);
			framing_rect.set(framing_rect.top, framing_rect.left, framing_rect.bottom, framing_rect.right);
			source = CameraFrameLuminanceSource.createLuminanceSource(data, size.width, size.height, framing_rect,
					preview_format, preview_format_string);
		}
		// Turns the cropped luminance to match the display orientation, through getRotatedSurface,
		// before binarizing it.
		source = getRotatedSurface(source); // source will REPLACE the old reference with the rotated one, to avoid assigning all the time.

		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // A ReaderException only means no barcode was found in this frame. The finally block
            // resets the reader so each frame is decoded fresh.
            result = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // continue
        } finally {
            multiFormatReader.reset();
        }

        // On success no new frame is requested, so the preview loop stops. On failure the next
        // frame is requested after frameSleep ms.
        if (result != null) {
        	scanSucceeded(result, source);
        } else {
        	requestPreviewFrame(frameSleep);
        }
        
        // Debug preview of the crop the decoder saw, at half size; a 480×320 crop shows as
        // 240×160.
        if(bitmap != null && debugModeEnabled)
        {
        	Bitmap bm = source.renderCroppedGreyscaleBitmap();
        	
	        int neww = bm.getWidth()/2;
	        int newh = bm.getHeight()/2;
	        Matrix matrix = new Matrix();
	        matrix.postScale(((float)neww) / bm.getWidth(), ((float)newh) / bm.getHeight());
	        
	        Bitmap resized_bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),	matrix, false);
	        
	        snapshotView.setImageBitmap(resized_bitmap);
        }
        
        Console.println("Handling of preview frame took " + (System.currentTimeMillis() - start_time) + "ms");
	}
	
	/**
	 * Passes on a scan result and update the UI accordingly.
	 * @param result the decoded barcode
	 * @param source the luminance source the barcode was decoded from
	 */
	public void scanSucceeded(Result result, CameraFrameLuminanceSource source) {

        Console.println("RESULT = " + result.getText());

        // Stored first, so timer tasks and the overlay's next draw already see scanning as
        // finished.
        lastSuccessfulResult = result;
        
        setCommandVisibleContainingTarget("__new", true);
        setCommandVisibleContainingTarget("__upload", true);
        setCommandVisible("upload_cmd", true);
        
		showAfterScanCommands(true);
		
		// Grab the bitmap 
        Bitmap bm = source.renderCroppedGreyscaleBitmap();
		// The grey crop is scaled by 0.5 on each axis before it is framed and displayed.
		int neww = bm.getWidth()/2;
		int newh = bm.getHeight()/2;
		Matrix matrix = new Matrix();
		matrix.postScale(((float)neww) / bm.getWidth(), ((float)newh) / bm.getHeight());
		Bitmap resized_bitmap = Bitmap.createBitmap(bm, 0,0, bm.getWidth(), bm.getHeight(), matrix, false);

		Canvas canvas = new Canvas(resized_bitmap);
		Paint framePaint = new Paint();
		framePaint.setColor(0xffffffff); // Alpha, Red, Green, Blue
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2.0f);
		// A white 2 px outline inset by 1 px from each edge.
		canvas.drawRect(1, 1, resized_bitmap.getWidth()-1, resized_bitmap.getHeight()-1, framePaint);
		
		barcodeImageView.setImageBitmap(resized_bitmap);
		
		// In debug mode, hides the live snapshot so that only the captured barcode image shows.
		if(debugModeEnabled) snapshotView.setVisibility(View.GONE);
		
        framingRectView.setVisibility(View.GONE);

		backgroundView.setVisibility(View.VISIBLE);
        barcodeImageView.setVisibility(View.VISIBLE);
		
		// Uses "result-text" first, then the "barcode-result-text" style, then an empty string;
		// the Result's string form is appended after a space.
		String result_text = contentObject.getPropertyString("result-text",
				getSection().getStyleString("barcode-result-text", getStyleClass(), ""));

		resultView.setText(result_text +
				" " + result);
		resultView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rotate the luminance source depending on the preview surface orientation.
	 * @param source the unrotated luminance source
	 * @return the rotated luminance source
	 */	
	public CameraFrameLuminanceSource getRotatedSurface(CameraFrameLuminanceSource source) {
		// Rotation values 1, 2 and 3 pass 3, 2 and 1 to rotateDataCounterClockwise; any other
		// value returns the source unchanged.
		switch (getCameraPreview().getImageOrientationRotation())
		{
		case 1:
			source = source.rotateDataCounterClockwise(3);
			break;
		case 2:
			source = source.rotateDataCounterClockwise(2);
			break;
		case 3:
			source = source.rotateDataCounterClockwise(1);
			break;
		default:
			// No rotation
			break;
		}
		return source;
	}

	@Override
	public void onCameraSurfaceViewSizeChanged(int w, int h, int oldw, int oldh) {
    	Console.println("Camera SurfaceView size changed to " + w + "x" + h);
		// Sizes the overlay to the camera surface, so onDraw's getFramingRect works in the same
		// space as the preview.
		setupFramingRectView(w, h);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the placement rule for the result text after the rotation changes, then
		// re-lays out the overlay.
		setupResultViews();
        framingRectView.requestLayout();
	}

	@Override
	public AnswerPacket getAnswerPacket() {
		// With no scan, the answer carries empty text and an empty format name.
		return lastSuccessfulResult != null
				? getBarcodeInput().getAnswer(reactorSection.getId(), lastSuccessfulResult.getText(),
						lastSuccessfulResult.getBarcodeFormat().name())
				: getBarcodeInput().getAnswer(reactorSection.getId(), "", "");
	}

	/**
	 * The inner class reads the outer controller's frameImage, lastSuccessfulResult and
	 * scanningText directly.
	 */
	public class FramingRectView extends View {
		
		private ShapeDrawable backgroundShape;
		private Paint textPaint = new Paint();
		private Paint textBkgPaint = new Paint();
		private ShapeDrawable framingShape = new ShapeDrawable(new RectShape());
		
		public FramingRectView(Context context) {
			super(context);
			
			// The green stroke is used only when there is no nine-patch frame image.
			framingShape.getPaint().setColor(0xff74ac23);
			framingShape.getPaint().setStyle(Paint.Style.STROKE);
			framingShape.getPaint().setStrokeWidth(4.0f);
		
			// Translucent fill for the area outside the scan frame.
			textBkgPaint.setColor(0x80000000);
			textBkgPaint.setStyle(Paint.Style.FILL);
			
			textPaint.setColor(0xffffffff);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(32.0f);
		}
		
		
		@Override
		protected void onDraw(Canvas canvas) {

			// Uses the same getFramingRect as onPreviewFrame, so the drawn frame has the
			// proportions of the region that is decoded.
			Rect framingShapeRect = getFramingRect(0, 0, getWidth(), getHeight());
			
			framingShape.setBounds(framingShapeRect);
			
			Path framePath = new Path();
			// The outer rectangle is clockwise and the inner one counter-clockwise. Under the
			// default winding fill the inner rectangle becomes a hole, so only the surround is
			// darkened. The hole is 1 px larger on every side than the frame.
			framePath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			int frame_x = (getWidth()-framingShapeRect.width())/2;
			int frame_y = (getHeight()-framingShapeRect.height())/2;
			framePath.addRect(frame_x-1, frame_y-1,	frame_x + framingShapeRect.width()+1,
					frame_y+framingShapeRect.height()+1, Path.Direction.CCW);
			framePath.close();
			
			canvas.drawPath(framePath, textBkgPaint);
			if (frameImage != null) {
				frameImage.setBounds(framingShapeRect);
				frameImage.draw(canvas);
			}
			else {
				Console.println("frameImage is null");
				framingShape.draw(canvas);
			}
			
			if(lastSuccessfulResult == null)
			{
				// The text is measured at 12 px, then stretched horizontally to the frame width.
				// For text 100 px wide, txtLength is 102, and a 480 px frame gives a scale of
				// about 4.7.
				textPaint.setTextSize(12.0f);
				float text_h = textPaint.descent() - textPaint.ascent();
				float text_y = text_h;
				textPaint.setTextScaleX(1.0f);
				
				Rect rect = new Rect();
				
				if(scanningText == null)
				{
					scanningText = contentObject.getPropertyString("scanning-text",
			        		getSection().getStyleString("barcode-scanning-text", getStyleClass(), ""));
				}
				
				textPaint.getTextBounds(scanningText, 0, scanningText.length(), rect);
				int txtLength = (rect.right - rect.left + 2);
				float scale = (float)framingShapeRect.width() / txtLength;
				textPaint.setTextScaleX(scale);
				
				// The text colour comes from the "txt-clr" style and defaults to opaque white.
				textPaint.setColor(reactorSection.getStyleColor("txt-clr", getStyleClass(), 0xFFFFFFFF));
				
				// Drawn from the frame's left edge, one text height above the bottom of the view.
				canvas.drawText(scanningText, frame_x, getHeight()-text_y, textPaint);
			}
			
			// Requests a layout pass after each draw, which picks up layout parameters changed by
			// setupFramingRectView.
			requestLayout();
		}
	}
}
