/*
 * Supplies an about screen with its data from a form: a logo image, a title and the action for the
 * privacy link. The logo and title are resolved through the section inherited from the base model,
 * and the form is the only thing the constructor stores.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIAboutInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageItem;

public class SayUIAboutReactorModel extends SayUIReactorModel
    implements SayUIAboutInterface, SayUIReactorInterface {

  public Form form;

  public SayUIAboutReactorModel(Form form) {
    this.form = form;
  }
  
  @Override
  public String getModelObjectId() { return contentObject.objectId; }
  
  @Override
  public Bitmap getLogo(Context context) {
    FormItem fi;
    ContentObject cont_obj;
    Bitmap img = null;
    // Form items are scanned in order and the first one whose content object is an ImageItem
    // supplies the logo; with no image item the result is null.
    for (int i=0; i < form.formItems.length; i++) {
      fi = form.formItems[i];
      cont_obj = re4ctorSection.getObject(fi.objectId);
      if (cont_obj instanceof ImageItem) {
        ImageItem ii = (ImageItem) cont_obj;
        img = re4ctorSection.getBitmapImage(ii.itemImage);
        break;
      }
    }
    return img;
  }
  
  @Override
  public String getTitleText(Context context) {
    String s = "";
    // The object title wins when non-empty; otherwise the "top-title" property is compiled
    // instead. A form that is not a DisplayableObject yields "".
    if (form instanceof DisplayableObject) {
      DisplayableObject dobj = (DisplayableObject) form;
      if (dobj.objectTitle != null && !dobj.objectTitle.equals("")) {
        s = re4ctorSection.getCompiledText(dobj.objectTitle).toString();
      } else {
        s = re4ctorSection.getCompiledText(dobj.getProperty("top-title")).toString();
      }
    }
    return s;
  }
  
  @Override
  public void openTermsAndPrivacy() {
    // The link target is looked up by id through the base model and then handed to the section to
    // invoke.
    String link_target = findTargetFromId("about.link_privacy_policy");
    re4ctorSection.invokeTarget(link_target);
  }
  
}
