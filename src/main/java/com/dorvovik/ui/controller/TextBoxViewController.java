/*
 * Shows a text box's compiled text in a vertical layout, optionally below an inline title, and
 * applies padding, font and text color from the current style class on revalidate.
 */
package com.dorvovik.ui.controller;

import android.view.View;
import android.widget.LinearLayout;

import com.dorvovik.content.TextBox;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;
import com.dorvovik.ui.view.ReactorTextView;

public class TextBoxViewController extends Re4ctorViewController {
    public static final int DEFAULT_TEXT_COLOR = 0xff000000;

    /**
     * Created in createContentView; revalidate skips styling while it is still null.
     */
    private ReactorTextView tv = null;

    public View createContentView() {
        LinearLayout ll = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // currentScreenSupportsInlineTitle always returns true here, so hasInlineTitle alone
        // decides whether the title is added.
        if (hasInlineTitle() && currentScreenSupportsInlineTitle()) {
            InlineTitleView title = createInlineTitleView();
            ll.addView(title, lp);
        }
        tv = new ReactorTextView(getContext());
        tv.setText(getCompiledText(getTextBox().textBoxText));
        ll.addView(tv);
        ll.setOrientation(LinearLayout.VERTICAL);
        return ll;
    }

    public TextBox getTextBox() {
        return (TextBox)contentObject;
    }

    public void revalidate() {
        super.revalidate();
        String style_class = getStyleClass();
        if (tv != null) {
			tv.setPadding(10, 10, 10, 10);
            TextProperties tp = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
            // When the style defines no txt-clr, the text falls back to opaque black.
            tp.setTextColor(reactorSection.getStyleColor("txt-clr", style_class, DEFAULT_TEXT_COLOR));
			tv.setTextProperties(tp);
        }
    }

    public boolean currentScreenSupportsInlineTitle() {
        return true;
    }
}
