package com.drabevan.say.ui.interfaces;

/**
 * Implemented by every SayUI model that is backed by a reactor content object.
 */
public interface SayUIReactorInterface {

	/**
	 * Tab ids of the multitype barcode screen, which are also the input types sent with its
	 * answer.
	 */
	public static final String IDENTIFIER_CAMERA = "camera";
	public static final String IDENTIFIER_CLICKER = "clicker";
	public static final String IDENTIFIER_MANUAL = "manual";
	public static final String IDENTIFIER_NO_BARCODE = "nobarcode";

	public String getModelObjectId();
}
