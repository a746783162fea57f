/*
 * Shows an image input as a button in a form and keeps the captured picture as the item's answer.
 * Tapping the button builds a capture screen from the default UI factory, registers this
 * controller as its callback and pushes the screen. onPictureTaken stores the returned answer
 * packet in imageAnswer, which getAnswerPacket returns, and shows the picture on the button.
 * resourceLoaded swaps in the initial or placeholder image if it arrives after the button was
 * built.
 */
package com.dorvovik.ui.controller.form;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;

import com.dorvovik.MidpResource;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.ImageInputCallback;
import com.dorvovik.ui.controller.ImageInputViewController;

public class ImageInputItemController extends FormItemController implements ImageInputCallback {

	public ImageInputItemController(FormViewController form_controller, FormItem fi){
		super(form_controller,fi);
	}

	/**
	 * Stays null until a capture returns a packet; a null packet leaves the earlier answer in
	 * place.
	 */
	AnswerPacket imageAnswer = null;

	public void onPictureTaken(ImageInputViewController iivc){
		AnswerPacket ans_packet = iivc.getAnswerPacket();
		if(ans_packet != null){
			imageAnswer = ans_packet;
			// The cast relies on createItemView having built an ImageButton.
			ImageButton img_btn = (ImageButton)getItemView();			
			byte[] img_data = imageAnswer.getAnswerData();
    		Bitmap img = BitmapFactory.decodeByteArray(img_data, 0, img_data.length);
    		iivc.getSection().setBitmapDefaultDensity(img);
    		img_btn.setImageBitmap(img);
			// Fully transparent ARGB, so only the bitmap shows and not the button's frame.
			img_btn.setBackgroundColor(0x00000000);
		}
	}
	
	public void resourceLoaded(MidpResource rs) {
		super.resourceLoaded(rs);
		ImageInput ii = getImageInput();
		// Refresh the button once the initial image or the placeholder has been loaded
		if(rs.getResourceId().equals(ii.getInitialImage()) || rs.getResourceId().equals(ii.getPlaceholder())){
			// The initial image is preferred over the placeholder, in the same order as
			// createItemView.
			Bitmap ii_img = getSection().getBitmapImage(ii.getInitialImage());
			if(ii_img == null){
				ii_img = getSection().getBitmapImage(ii.getPlaceholder());
			}
			if(ii_img != null){
				ImageButton img_btn = (ImageButton)getItemView();
	    		img_btn.setImageBitmap(ii_img);
				img_btn.setBackgroundColor(0x00000000);
			}
		}
	}

	public ImageInput getImageInput(){
		return (ImageInput)super.getItemObject();
	}
	
	@Override
	public View createItemView() {
		ImageInput ii = getImageInput();
		ImageButton img_btn = new ImageButton(this.getContext());
		img_btn.setImageResource(android.R.drawable.ic_menu_camera);		
		img_btn.setOnClickListener(new ImageInputClickListener());
		// If neither bitmap is loaded yet, the camera icon stays until resourceLoaded replaces it.
		Bitmap ii_img = getSection().getBitmapImage(ii.getInitialImage());
		if(ii_img == null){
			ii_img = getSection().getBitmapImage(ii.getPlaceholder());
		}
		if(ii_img != null){
    		img_btn.setImageBitmap(ii_img);
			img_btn.setBackgroundColor(0x00000000);
		}
		// Keeps the aspect ratio while the 200-pixel limits cap a large picture.
		img_btn.setAdjustViewBounds(true);
		img_btn.setMaxHeight(200);
		img_btn.setMaxWidth(200);
		return img_btn;
	}
	
	@Override
	public AnswerPacket getAnswerPacket(String section_id) { // the form collects its items' answers with the section id
		return imageAnswer;
	}	

	class ImageInputClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// The native capture screen, from the default factory: a plug-in factory (SayUI) claims image inputs for its own screens.
			ImageInputViewController iivc = (ImageInputViewController)getSection().getReactorController().uiController.getDefaultUIFactory().createUserInterface(getImageInput(), getSection());
			iivc.setImageInputCallback(ImageInputItemController.this);
			getSection().pushScreen(iivc);
		}
	}
}
