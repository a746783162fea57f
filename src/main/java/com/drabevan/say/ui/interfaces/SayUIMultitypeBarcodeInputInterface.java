/*
 * Model contract for a question that mixes barcode scanning with other item types. It provides the
 * item list, an initial state, command texts, a ZXing reader, a Timer, a bitmap helper for raw
 * byte data, and compiled text for a number or text argument.
 */
package com.drabevan.say.ui.interfaces;

import android.graphics.Bitmap;

import com.google.zxing.MultiFormatReader;

import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public interface SayUIMultitypeBarcodeInputInterface extends SayUIQuestionInterface {

    public String getInitialState();

	public String getNoBarcodeCmdText();

	public String getOkCmdText();

	public String getScanditNotEnabledText();

	public List<JSONObject> getItemList();

	public MultiFormatReader getMultiFormatReader();

	public Timer getTimer();

	public Bitmap createScaledRotatedBitmap(byte[] data, float maxDim);

	public boolean isOptionalResponse();

	public String getCompiledText(String numOrText);

}
