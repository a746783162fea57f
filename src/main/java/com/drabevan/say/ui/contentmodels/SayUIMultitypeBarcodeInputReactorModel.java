/*
 * Backs a barcode question that can be answered by camera scan, clicker, manual entry or no
 * barcode. It sets up a ZXing MultiFormatReader limited to nine barcode formats, scales and
 * rotates captured images to configured bounds, lists the BarcodeInput's items as JSON, and builds
 * a nested answer that holds a type marker, the barcode value with its format, and the input
 * method used. invokeNextButton saves that answer, when one is given, and moves the survey
 * controller on. The question text, HTML text and image are null for this kind.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.inputmethod.InputMethodManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.drabevan.say.ui.interfaces.SayUIMultitypeBarcodeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.BarcodeInputItem;
import com.dorvovik.content.ContentObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMultitypeBarcodeInputReactorModel extends
        SayUIReactorModel implements SayUIMultitypeBarcodeInputInterface,
        SayUIReactorInterface {

    public SurveyController srvController;
    /**
     * Built once in the constructor with the format hints and handed out by getMultiFormatReader
     * for decoding.
     */
    private MultiFormatReader multiFormatReader = null;

    public final String INPUT_TYPE_CAMERA = "camera";
    public final String INPUT_TYPE_CLICKER = "clicker";
    public final String INPUT_TYPE_MANUAL = "manual";
    public final String INPUT_TYPE_NOBARCODE = "nobarcode";

    public SayUIMultitypeBarcodeInputReactorModel(final ContentObject cobj,
                                                  final ReactorSection rs, final SurveyController sc) {

        contentObject = cobj;
        re4ctorSection = rs;
        srvController = sc;
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(createHints());

    }

    public Hashtable<DecodeHintType, Object> createHints() {
        // The map's only entry is POSSIBLE_FORMATS, so the reader tries just the formats listed
        // below.
        final Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(
                3);
        final Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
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
    public Bitmap createScaledRotatedBitmap(byte[] img_data, float rotation) {

        // The height bound defaults to 400, and the width bound defaults to the height bound.
        final int max_height = contentObject.getPropertyInt("max-height", 400);
        final int max_width = contentObject.getPropertyInt("max-width",
                max_height);

        // img_data must hold a decodable image, because src is used at once.
        Bitmap src = BitmapFactory.decodeByteArray(img_data, 0, img_data.length);
        // Images already within bounds and not rotated are returned as decoded.
        if (src.getWidth() > max_width || src.getHeight() > max_height
                || rotation != 0) {
            final float scaleWidth = ((float) max_width) / src.getWidth();

            final float scaleHeight = ((float) max_height) / src.getHeight();
            // Uses the smaller ratio so both sides fit, capped at 1 so images are never enlarged.
            // Example: 1600x1200 with 400x400 bounds gives 0.25 and 0.333, so 0.25 and a 400x300
            // result. A rotation alone keeps scale 1.
            float scale = Math.min(scaleWidth, scaleHeight);
            if (scale > 1) {
                scale = 1;
            }

            // Create a matrix for the manipulation
            final Matrix matrix = new Matrix();
            // Resize the bit map
            matrix.postScale(scale, scale);
            // Rotate the Bitmap
            matrix.postRotate(rotation);
            // Recreate the new Bitmap
            src = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                    src.getHeight(), matrix, true);

        }

        return src;
    }

    @Override
    public MultiFormatReader getMultiFormatReader() {
        return multiFormatReader;
    }

    @Override
    public Timer getTimer() {
        // The timer comes from the reactor controller rather than from this model.
        return ((ReactorSection) re4ctorSection).getReactorController()
                .getTimer();
    }

    @Override
    public Bitmap getQuestionImage(Context context) {
        return null;
    }

    @Override
    public String getQuestionText() {
        return null;
    }

    @Override
    public CharSequence getHtmlQuestionText() {
        return null;
    }

    @Override
    public void invokeMenuButton() {
        ReactorController.reactorController.rootActivity.openOptionsMenu();
    }

    @Override
    public void invokePreviousButton() {
        srvController.previous(contentObject, false);

    }

    @Override
    public void invokeNextButton(Object answer) {

        // A null answer skips saving but still advances.
        if (answer != null) {
            final AnswerPacket ap = (AnswerPacket) answer;
            srvController.saveAnswer(ap);
        }
        srvController.next(contentObject);
    }

    @Override
    public String setInitialValueFromAnswerPacket() {
        // No earlier value is restored for this kind of question.
        return null;
    }

    @Override
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    @Override
    public List<JSONObject> getItemList() {
        final ArrayList<JSONObject> list = new ArrayList<JSONObject>();

        try {
            // Any content object other than a BarcodeInput yields an empty list.
            if (contentObject instanceof BarcodeInput) {
                final BarcodeInputItem items[] = ((BarcodeInput) contentObject)
                        .getItems();
                for (int i = 0; i < items.length; i++) {
                    final JSONObject item = new JSONObject();
                    item.put("id", items[i].getId());
                    item.put("text", getCompiledText(items[i].getText()));
                    item.put("label", getCompiledText(items[i].getLabel()));

                    // The status is compiled and then parsed, so only "true", in any case, enables
                    // the item.
                    final boolean enabled = Boolean
                            .parseBoolean(getCompiledText(items[i].getStatus()));
                    item.put("enabled", enabled);
                    list.add(item);
                }
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public boolean isOptionalResponse() {
        return false;
    }

    public String getCompiledText(String text) {
        return re4ctorSection.getCompiledText(text).toString();
    }

    @Override
    public String getInitialState() {
        // Defaults to "camera" and is compiled, so the property may hold an expression.
        String initial_state = contentObject.getPropertyString("initial_state",
                "camera");
        // compile possible text
        initial_state = getCompiledText(initial_state).toString();
        // A non-blank result is lowercased as is, e.g. "Manual" becomes "manual"; unknown values
        // pass through too.
        if (initial_state != null && !(initial_state.trim().equals(""))) {
            initial_state = initial_state.toLowerCase();
        } else {
            // A blank result never equals one of the constants, so this branch always yields
            // "camera".
            if (initial_state == null
                    || ((!(initial_state == INPUT_TYPE_CAMERA))
                    && (!(initial_state == INPUT_TYPE_CLICKER)) && (!(initial_state == INPUT_TYPE_MANUAL)))) {
                initial_state = "camera";
            }
        }

        return initial_state;
    }

    @Override
    public String getNoBarcodeCmdText() {
        // Unlike the initial state, these command labels are read raw, without compiling.
        final String nobarcode_cmd_text = contentObject.getPropertyString(
                "nobarcode_cmd_txt", "No Barcode");

        return nobarcode_cmd_text;

    }

    @Override
    public String getOkCmdText() {
        final String ok_cmd_text = contentObject.getPropertyString(
                "ok_cmd_txt", "OK");

        return ok_cmd_text;
    }

    @Override
    public String getScanditNotEnabledText() {
        // Comes from the style, with a fixed English fallback.
        return getStyleString("sayui-scandit-txt-disabled",
                "Not available, scandit is disabled.");
    }

    /**
     * @param inputType          the input type used for the barcode
     * @param scannedBarcodeText the scanned barcode text
     * @param barcodeFormat      the barcode format, null is treated as empty
     * @return the answer packet of the barcode input
     */
    @SuppressWarnings("unchecked")
    public Object getAnswerPacket(final String inputType,
                                  final String scannedBarcodeText, String barcodeFormat) {

        // A null format is stored as the empty string.
        if (barcodeFormat == null) {
            barcodeFormat = "";
        }

        // Marks the answer kind with "type" set to "multitype_barcode".
        final AnswerPacket ap_multiple = new AnswerPacket(
                re4ctorSection.getId(), "type", "multitype_barcode");

        final BarcodeInput bi = (BarcodeInput) contentObject;

        // Order: the marker, the barcode value with its format from the BarcodeInput, and the
        // input method named by inputType.
        final AnswerPacket aps[] = {ap_multiple,
                bi.getAnswer(re4ctorSection.getId(), scannedBarcodeText,
                        barcodeFormat),
                new AnswerPacket(re4ctorSection.getId(), "input_type", inputType)};

        for (final AnswerPacket ap : aps) {
            // Strips everything through the first dot, e.g. "s1.type" becomes "type"; with no dot,
            // indexOf gives -1 and the whole id is kept.
            ap.answerId = ap.answerId
                    .substring(ap.answerId.indexOf(".") + 1)
                    .toString().trim();
        }
        // Wraps the three child packets into one answer through the BarcodeInput's overload for
        // packet arrays.
        final Object answer = bi.getAnswer(re4ctorSection.getId(), aps);
        return answer;

    }

    public boolean isScanditScannerEnabled() {

        // Off unless the content object sets the flag.
        return contentObject.getBooleanProperty("scandit_scanner_enabled",
                false);
    }

    public Bitmap getClickerImage() {
        // The image name comes from the style and is passed on even when it is the null default.
        final String img = getStyleString("clicker-choice-img", null);
        return re4ctorSection.getBitmapImage(img);
    }

    /**
     * Checks if the input method selection flag is set and the hardware keyboard is hidden.
     * If true, launches input method picker
     *
     * @param context Context
     */
    public void checkInputMethod(final Context context) {
        try {
            // Only a flag of 1 acts. A non-numeric style value throws, is logged by the catch
            // below, and shows no picker.
            final int input_method = Integer.valueOf(getStyleString(
                    "input-method-selection-flag", "0"));
            if (input_method == 1) {
                final InputMethodManager imeManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imeManager != null) {
                    final Configuration config = context.getResources()
                            .getConfiguration();

                    // The picker opens only while a hardware keyboard exists and is hidden.
                    if (config != null
                            && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
                        imeManager.showInputMethodPicker();
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }
}
