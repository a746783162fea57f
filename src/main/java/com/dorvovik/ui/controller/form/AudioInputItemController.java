package com.dorvovik.ui.controller.form;

import android.view.View;
import android.widget.ImageButton;

import com.dorvovik.content.AudioInput;
import com.dorvovik.content.FormItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.controller.AudioInputCallback;
import com.dorvovik.ui.controller.AudioInputViewController;
import com.dorvovik.ui.controller.FormViewController;

/**
 * Form item that records audio on a separate screen and keeps the last captured answer.
 */
public class AudioInputItemController extends FormItemController implements AudioInputCallback {

	public AudioInputItemController(FormViewController form_controller, FormItem fi){
		super(form_controller, fi);
	}

	AnswerPacket audioAnswer = null;

	public View createItemView() {
		ImageButton img_btn = new ImageButton(this.getContext());
		img_btn.setImageResource(android.R.drawable.ic_btn_speak_now);		
		img_btn.setOnClickListener(new AudioInputClickListener());
		return img_btn;	
	}    	
		
	public AudioInput getAudioInput(){
		return (AudioInput)super.getItemObject();
	}
	   
	class AudioInputClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// The cast assumes the section builds an AudioInputViewController for an AudioInput;
			// anything else throws ClassCastException.
			// The native recording screen, from the default factory: a plug-in factory (SayUI) claims audio inputs for its own screens.
			AudioInputViewController aivc = (AudioInputViewController)getSection().getReactorController().uiController.getDefaultUIFactory().createUserInterface(getAudioInput(), getSection());
			aivc.setAudioInputCallback(AudioInputItemController.this);
			getSection().pushScreen(aivc);
		}
	}
	
	/**
	 * A null packet from the capture screen leaves any earlier answer in place, so cancelling
	 * never clears a recorded one.
	 */
	public void onAudioCaptured(AudioInputViewController aivc){
		AnswerPacket ans_packet = aivc.getAnswerPacket();
		if(ans_packet != null){
			audioAnswer = ans_packet;
		}
	}

	/**
	 * Null until a capture has delivered a packet.
	 */
	public AnswerPacket getAnswerPacket(String section_id){ // the form collects its items' answers with the section id
		return audioAnswer;
	}
}
