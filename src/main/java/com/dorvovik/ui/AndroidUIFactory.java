/*
 * Chooses and creates the Android view controller for a displayable object. A non-empty
 * content-web-url always wins and yields a WebViewController. Otherwise the object type code picks
 * a controller, and several codes are refined by style values or object properties. The chosen
 * controller is then created with the object and section. Null is returned for unknown type codes,
 * when no controller was chosen, or when anything thrown during selection or creation is caught.
 */
package com.dorvovik.ui;

import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.XmlObject;
import com.dorvovik.ui.controller.AudioInputViewController;
import com.dorvovik.ui.controller.BarcodeInputController;
import com.dorvovik.ui.controller.CalendarDateInputViewController;
import com.dorvovik.ui.controller.ChoiceInputPickController;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.DateTimeInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.ImageInputViewController;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.MultiLineTextInputController;
import com.dorvovik.ui.controller.MultiTypeBarcodeInputController;
import com.dorvovik.ui.controller.MultipleNumericViewController;
import com.dorvovik.ui.controller.MultipleTextViewController;
import com.dorvovik.ui.controller.NativeImageInputViewController;
import com.dorvovik.ui.controller.PollGraphController;
import com.dorvovik.ui.controller.PreviewVideoInputController;
import com.dorvovik.ui.controller.ScoreBoardViewController;
import com.dorvovik.ui.controller.TableViewController;
import com.dorvovik.ui.controller.TextBoxViewController;
import com.dorvovik.ui.controller.TextInputController;
import com.dorvovik.ui.controller.VideoPlayerController;
import com.dorvovik.ui.controller.WebViewController;
import com.dorvovik.ui.controller.ZoomableImageViewController;
import com.dorvovik.ui.controller.grid.GridChoiceInputViewController;
import com.dorvovik.ui.controller.grid.GridNumericInputViewController;
import com.dorvovik.ui.controller.grid.GridQuestionViewController;

public class AndroidUIFactory extends UIFactory {
  public UserInterface createUserInterface(DisplayableObject obj,
                                           ReactorSection rs) {
    try {
      String web_url = obj.getPropertyString("content-web-url", "");

      UserInterface ui = null;
      // The web URL check runs before the type switch, so an object of any type can be shown as a
      // web page. This branch calls create itself and returns early.
      if (web_url.length() > 0) {
        ui = new WebViewController();
        ui.create(obj, rs, null);
        return ui;
      }
      // Type codes that are not listed reach default and return null without calling create.
      switch (obj.getObjectType()) {
        case 1:
          ui = new MenuViewController();
          break;
        case 2:
          ui = new TextBoxViewController();
          break;
        case 15:
          String camera_app_type = rs.getStyleValue("camera-app-type", obj.getStyle());

          // camera-app-type is compared ignoring case. When it is absent or different, the
          // standard image input controller is used.
          if (camera_app_type != null && camera_app_type.equalsIgnoreCase("native"))
            ui = new NativeImageInputViewController();
          else
            ui = new ImageInputViewController();
          break;
        case 16:
          ui = new PreviewVideoInputController();
          break;
        case 18:
          ui = new VideoPlayerController();
          break;
        case 19:
          ui = new AudioInputViewController();
          break;
        case 5:
          // multiline defaults to false, so objects without it get the single-line text input.
          if (obj.getBooleanProperty("multiline", false)) {
            ui = new MultiLineTextInputController();
          } else {
            ui = new TextInputController();
          }
          break;
        case 20:
          // The cast assumes objects with this type code are DateInput; any other class throws,
          // and the catch below turns that into null.
          if (((DateInput)obj).getMode() == 2) { 
            ui = new DateTimeInputViewController();                   
          } else {
            ui = new CalendarDateInputViewController();
          }
          break;
        case 6:
          String style = obj.getStyle();
          String type = obj.getProperty("type");
          Console.println("TYPE_CHOICE_INPUT choice-style: " + rs.getStyleString("choice-style", style, ""));
          // The choice-style grid style is checked before the type property, so an object with
          // both picks ChoiceInputPickController.
          if (rs.getStyleString("choice-style", style, "").equals("grid")) {
            ui = new ChoiceInputPickController();
          } else if (type != null && type.equals("grid")) {
            ui = new GridChoiceInputViewController();
          } else {
            ui = new ChoiceInputViewController();
          }
          break;
        case 24:
          style = obj.getStyle();
          Console.println("TYPE_MULTI_CHOICE_INPUT choice-style: " + rs.getStyleString("choice-style", style, ""));
          // Uses the same style test as the single-choice case, but both controllers are
          // constructed with true.
          if (rs.getStyleString("choice-style", style, "").equals("grid")) {
            ui = new ChoiceInputPickController(true);            
          } else {
            ui = new ChoiceInputViewController(true);                        
          }
          break; 
        case 9:
          String text_layout = rs.getStyleString("text-layout", obj.getStyle(),
                                                 null);
          type = obj.getProperty("type");
          Console.println("text_layout: " + text_layout + ", obj style: " + obj.getStyle());
          // Order matters here: a scoreboard text-layout beats any type property, and absent or
          // unrecognised type values fall through to FormViewController.
          if (text_layout != null
              && text_layout.equals("scoreboard")) {
            ui  = new ScoreBoardViewController();
          } else if (type != null && type.equals("grid")) {
            ui = new GridNumericInputViewController(); 
          } else if (type != null && type.equals("multiple_text")) {
            ui = new MultipleTextViewController();
          } else if (type != null && type.equals("multiple_numeric")) {
            ui = new MultipleNumericViewController();
          } else {
            ui  = new FormViewController();            
          }
          break;
        case 39:
          // Only the exact, case-sensitive value multiple selects the multi-type barcode
          // controller.
          if(obj.getProperty("barcode_question_type") != null && 
              obj.getProperty("barcode_question_type").equals("multiple")) {
            ui = new MultiTypeBarcodeInputController();
          } else {
            ui = new BarcodeInputController();
          }
          break;
        case 28:
          ui = new PollGraphController();
          break;
        case 30:
          ui = new TableViewController();
          break;
        case 38:
          final XmlObject xo = (XmlObject)obj;
          if (xo.getXmlType().equals("image")) {
            ui = new ZoomableImageViewController();
          }
        case 42:
          if (GridQuestion.isGridQuestion(obj))
          {
            ui = new GridQuestionViewController();
          }
          break;
        default:
          Console.println("Could not create UI for object: " + obj);
          return null;
      }

      // ui can still be null here when a type's condition did not match, and then null is returned
      // without calling create.
      if (ui != null) {
        ui.create(obj, rs, null);
      }
      return ui;
    } catch (final Throwable t) {
      Console.println("Could not create UI ", t);
      return null;
    }
  }
}
