package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CheckBox;

class OrderedChoiceItemButton extends CheckBox
{
  /**
   * Empty until setChoiceOrderNumber is called; the same string is also shown as the button's
   * text.
   */
  String choiceOrderNumber = "";
  
  private int numberingColor = Color.BLACK;
  
  static final int DUMMY_BUTTON_WIDTH = 48;
  static final int DUMMY_BUTTON_HEIGHT = 0;
  
  public OrderedChoiceItemButton(Context context)
  {
	  // Uses the TextView widget style, so the checkbox shows its number text rather than the
	  // standard check mark look.
	  super(context, null, android.R.style.Widget_TextView);
	  this.setLines(1);
	  this.setIncludeFontPadding(false);

	  this.setGravity(Gravity.CENTER);

	  // Set minimum size
	  this.setMinimumWidth(DUMMY_BUTTON_WIDTH);
	  // A minimum height of 0 lets the height follow the single text line, while the width never
	  // goes below 48 pixels.
	  this.setMinimumHeight(DUMMY_BUTTON_HEIGHT);
  }
  
  /**
   * Define choice ordering number, e.g. "1" for first choice.
   * 
   * @param num choice ordering number
   */
  public void setChoiceOrderNumber(String num)
  {
    choiceOrderNumber = num;
    this.setText(num);
  }

  /**
   * Set color for the numbering prefix, e.g. Color.BLUE.
   * 
   * @param color numbering color
   */
  public void setNumberingColor(int color)
  {
    numberingColor = color;
    this.setTextColor(numberingColor);
  }

  /**
   * Set font size for the numbering prefix in scaled pixels.
   * 
   * @param size font size
   */
  public void setNumberingFontSize(float size)
  {
	  this.setTextSize(size);
  }
}
