/*
 * Backs a barcode-scanning question. It builds one ZXing MultiFormatReader, limited to a set list
 * of formats, for the scanner view to reuse. It prepares camera frames by scaling them down and
 * rotating them, and it turns the last scan into an answer. Prior answers come back from the
 * survey controller as the barcode text and type, and navigation and saving go through the same
 * controller.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.drabevan.say.ui.interfaces.SayUIBarcodeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class SayUIBarcodeInputReactorModel extends SayUIReactorModel
    implements SayUIBarcodeInputInterface, SayUIReactorInterface {

  public SurveyController srvController;

  private MultiFormatReader multiFormatReader = null;

  public SayUIBarcodeInputReactorModel(ContentObject cobj, ReactorSection rs, SurveyController sc) {
    this.contentObject = cobj;
    this.re4ctorSection = rs;
    this.srvController = sc;
    
    //barcode init
    multiFormatReader = new MultiFormatReader();
    // The hints are set once here, so every decode through getMultiFormatReader is limited to the
    // formats from createHints.
    multiFormatReader.setHints(createHints());
  }
  
  public Hashtable<DecodeHintType, Object> createHints() {
    Hashtable<DecodeHintType,Object> hints = new Hashtable<DecodeHintType, Object>(3);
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
    decodeFormats.add(BarcodeFormat.QR_CODE);
    // POSSIBLE_FORMATS restricts decoding to these ten formats; a format missing from the list
    // will not be recognised.
    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    return hints;
  }

  @Override
  public Bitmap getQuestionImage(Context context) {
    return null;
  }

  @Override
  public MultiFormatReader getMultiFormatReader() {
    return multiFormatReader;
  }

  @Override
  public String getQuestionText() {
    String s = "";
    if (contentObject instanceof BarcodeInput) {
      BarcodeInput bi = (BarcodeInput) contentObject;
      s = re4ctorSection.getCompiledText(bi.inputLabel).toString();
    }
    return s;
  }
  
  @Override
  public CharSequence getHtmlQuestionText() {
    CharSequence s = "";
    if (contentObject instanceof BarcodeInput) {
      BarcodeInput bi = (BarcodeInput) contentObject;
      String question_text = removeHtml(bi.inputLabel, htmlTagsToKeep);
      s = re4ctorSection.getCompiledText(question_text);
    }
    return s;
  }

  @Override
  public void invokeMenuButton() {
    ReactorController re4ctorController = ReactorController.reactorController;
    re4ctorController.rootActivity.openOptionsMenu();
  }
  
  @Override
  public void invokePreviousButton() {
    srvController.previous(contentObject, false);
  }

  @Override
  public void invokeNextButton(Object answer) {
    AnswerPacket ap = (AnswerPacket) answer;
    srvController.saveAnswer(ap);
    srvController.next(contentObject);
  }
  
  @Override
  public String setInitialValueFromAnswerPacket() {
    // The controller is asked twice: once to test for null and again for the value returned. A
    // null controller or a null value gives "".
    if (srvController != null && srvController.setInitialValueFromAnswerPacket() != null) {
      return srvController.setInitialValueFromAnswerPacket();
    } else {
      return "";
    }
  }
  
  @Override
  public String[] getInitialBarcodeValueFromAnswerPacket() {
    String[] barcode_data = null;
    if (srvController != null) {
      AnswerPacket ap = srvController.getAnswerPacket();
      if (ap != null) {
        // Returns {answer text, content type} from the stored packet, or null when there is no
        // controller or no packet.
        final String bar_code_result = ap.inputAnswer;
        final String bar_code_type = ap.getContentType();
        barcode_data = new String[] {bar_code_result, bar_code_type};
      }
    }
    return barcode_data;
  }
  
  @Override
  public String getModelObjectId() { return contentObject.objectId; }

  @Override
  public Bitmap createScaledRotatedBitmap(byte[] img_data, float rotation) {
    // max-height defaults to 400 and max-width defaults to whatever max-height resolved to, so
    // only setting max-height gives a square limit.
    int max_height = contentObject.getPropertyInt("max-height", 400);
    int max_width = contentObject.getPropertyInt("max-width", max_height);

    Bitmap src = BitmapFactory.decodeByteArray(img_data, 0, img_data.length);

    // scale or rotate only if necessary
    if (src.getWidth() > max_width || src.getHeight() > max_height || rotation != 0) {

      float scale_width = ((float) max_width) / src.getWidth();
      float scale_height = ((float) max_height) / src.getHeight();
      // The smaller ratio keeps the aspect ratio within both limits. For example, an 800x600 frame
      // with 400x400 limits gives ratios 0.5 and about 0.667, so scale 0.5 and a 400x300 result.
      float scale = Math.min(scale_width, scale_height);

      // don't scale up
      if (scale > 1.0f) {
        // Capping at 1 means small images are only rotated, never enlarged.
        scale = 1.0f;
      }

      Matrix matrix = new Matrix();
      matrix.postScale(scale, scale);
      // Scaling is applied before rotation, so the 400x300 result above becomes 300x400 after a 90
      // degree turn.
      matrix.postRotate(rotation);

      Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix,
          true);

      src = dst;
    }
    return src;
  }
  
  @Override
  public Timer getTimer() {
    return re4ctorSection.getReactorController().getTimer();
  }
  
  @Override
  public Object getAnswer(String last_succesful_result, String barcode_type) {
    Object answer;
    // A null scan result builds an answer with empty text and an empty type instead of failing.
    if (last_succesful_result != null) {
      answer = ((BarcodeInput) contentObject).getAnswer(re4ctorSection.getId(), last_succesful_result, barcode_type);
    } else {
      answer = ((BarcodeInput) contentObject).getAnswer(re4ctorSection.getId(), "", "");
    }
    return answer;
  }
  
  @Override
  public boolean isBackButtonDisabled() {
    return srvController.isBackButtonDisabled();
  }

}
