/*
 * A compound button that shows its checked or unchecked state by swapping its background between
 * two bitmaps.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.CompoundButton;

/*
 * Compound button that draws its checked/unchecked state with its own bitmaps as background.
 */
class ChoiceItemButton extends CompoundButton {
    
    BitmapDrawable checkedBitmap;
    BitmapDrawable uncheckedBitmap;
    
    public ChoiceItemButton(Context context) {
        super(context);
    }
    
    public void setCheckedBitmap(BitmapDrawable bitmap) {
        bitmap.setGravity(Gravity.CENTER);
        this.checkedBitmap = bitmap;
    }
    
    public void setUncheckedBitmap(BitmapDrawable bitmap) {
        bitmap.setGravity(Gravity.CENTER);
        this.uncheckedBitmap = bitmap;
        // Only the unchecked bitmap is installed right away, so the button has a background before
        // any state change.
        this.setBackgroundDrawable(this.uncheckedBitmap);
    }
    
    @Override
    public void drawableStateChanged() {
        // Runs on every drawable state change and picks by isChecked; when the chosen bitmap was
        // never set, the background becomes null.
        setBackgroundDrawable(isChecked()?checkedBitmap:uncheckedBitmap);
        super.drawableStateChanged();
    }
}
