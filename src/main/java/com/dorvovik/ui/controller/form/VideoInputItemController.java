package com.dorvovik.ui.controller.form;

import android.view.View;
import android.widget.ImageButton;

import com.dorvovik.content.FormItem;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.VideoInputCallback;
import com.dorvovik.ui.controller.VideoInputController;

/**
 * Form item that opens a recording screen and keeps the last recorded video answer.
 */
public class VideoInputItemController extends FormItemController implements VideoInputCallback{

	public VideoInputItemController(FormViewController form_controller, FormItem fi){
		super(form_controller, fi);
	}
	
	private AnswerPacket videoAnswer = null;	
	
	public VideoInput getVideoInput(){
		return (VideoInput)getItemObject();
	}

	@Override
	public View createItemView() {
		ImageButton img_btn = new ImageButton(this.getContext());
		img_btn.setImageResource(android.R.drawable.ic_menu_camera);		
		img_btn.setOnClickListener(new VideoInputClickListener());
		return img_btn;
	}

	@Override
	public void onVideoRecorded(VideoInputController vic) {
		AnswerPacket ans_packet = vic.getAnswerPacket();
		if(ans_packet != null){
			videoAnswer = ans_packet;			
		}		
	}
	
	@Override
	public AnswerPacket getAnswerPacket(String section_id) { // the form collects its items' answers with the section id
		return videoAnswer;
	}
		
	 class VideoInputClickListener implements View.OnClickListener {
		 
	        public void onClick(View v) {
	        	// The recording screen this item works with; no factory builds it (video inputs get
	        	// the preview or SayUI screen), so it is made here.
	        	VideoInputController iivc = new VideoInputController();
	        	iivc.create(getVideoInput(), getSection(), null);
	        	iivc.setVideoInputCallback(VideoInputItemController.this);
	    		getSection().pushScreen(iivc);	            
	        }
	    }	
}
