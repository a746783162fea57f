/*
 * Supplies the about screen's title text and logo for a given context, plus an action that opens
 * the terms and privacy content.
 */
package com.drabevan.say.ui.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

public interface SayUIAboutInterface extends SayUIInterface {

	public String getTitleText(Context context);

    public Bitmap getLogo(Context context);

    public void openTermsAndPrivacy();
}
