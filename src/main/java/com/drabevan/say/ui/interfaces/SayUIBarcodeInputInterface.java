/*
 * Model contract for a barcode question. It supplies a ZXing MultiFormatReader for decoding, a
 * Timer, a bitmap helper that takes raw byte data and a maximum dimension, the previously stored
 * barcode values, and the answer built from a question id and an initial value.
 */
package com.drabevan.say.ui.interfaces;

import android.graphics.Bitmap;

import com.google.zxing.MultiFormatReader;

import java.util.Timer;

public interface SayUIBarcodeInputInterface extends SayUIQuestionInterface {

    public Object getAnswer(String currentQuestionId, String initialBarcodeValue);

    public MultiFormatReader getMultiFormatReader();

	public String[] getInitialBarcodeValueFromAnswerPacket();

	public Bitmap createScaledRotatedBitmap(byte[] data, float maxDim);

	public Timer getTimer();

}
