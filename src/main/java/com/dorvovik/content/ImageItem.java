package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * The image item content object class.
 * 
 */
public class ImageItem extends ContentObject {

	/** The style. */
	public String itemStyle = "";
	
	/** The image. */
	public String itemImage;

	/**
	 * ImageItem constructor.
	 * 
	 */
	public ImageItem(DataInputWrapper in) {
		super(in);
		// A read failure here is swallowed, leaving itemImage null and itemStyle possibly empty;
		// the stream position is then unknown.
		try {
			this.itemImage = in.readUTF();
			this.itemStyle = in.readUTF();
		}
		catch (Exception e) {
		}
	}
	
	@Override
	public int getObjectType() {
		return TYPE_IMAGE_ITEM;
	}

}
