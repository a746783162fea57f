/*
 * Custom-drawn title bar. It fills a background colour, tiles an optional background bitmap across
 * the top, draws an anchored title image at the top, puts an icon and then the text below that,
 * and adds a 3 px bar along the bottom. Its height comes from the text, icon, image, padding and
 * tile; its preferred width is 200, bounded by the parent's measure spec. The setters only store
 * values, so changes show at the next measure and draw.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.dorvovik.ui.AnchorHelper;
import com.dorvovik.ui.TextProperties;

public class TitleView extends View
{
	Bitmap titleIcon = null;
	Bitmap titleImage = null;
	Bitmap titleBackgroundImage = null;
  int titleTextColor = 0x00ffffff;
  int titleBackgroundColor = 0xffffffff;
  int bottomBarColor = 0xffffffff;
  int titleImageAnchor = 20;
  CharSequence titleText = null;

  /**
   * Starts with titleTextColor; setTextProperty replaces its colour, typeface and size.
   */
  Paint textPaint = new Paint();
	
  public TitleView(Context context)
  {
		super(context);
		
		textPaint.setColor(titleTextColor);
		textPaint.setAntiAlias(true);
	}
	
	public void setText(CharSequence title)
	{
		this.titleText = title;
	}

	public CharSequence getText()
	{
		return this.titleText;
	}
	
	public void setTitleBackgroundColor(int color)
	{
	  this.titleBackgroundColor = color;
	}
	
	public void setTextProperty(TextProperties tp)
  {
    titleTextColor = tp.getTextColor();
    textPaint.setColor(tp.getTextColor());
    textPaint.setTypeface(tp.getFontFace());
    textPaint.setTextSize(tp.getPointSize());
  }

	public void setBottomBarColor(int color)
	{
	  this.bottomBarColor = color;
	}
	
  public void setTitleImage(Bitmap image)
  {
    this.titleImage = image;
  }

  public void setTitleIcon(Bitmap image)
  {
    this.titleIcon = image;
  }
  
  public void setBackgroundTile(Bitmap image)
  {
    this.titleBackgroundImage = image;
  }
  
  public void setBackgroundImageAnchor(int anchor)
  {
    this.titleImageAnchor = anchor;
  }
  
  public int getBackgroundImageAnchor()
  {
    return this.titleImageAnchor;
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
  }
  
  private int measureWidth(int measureSpec)
  {
    // fixed preferred width, the container decides the final width
    int preferred = 200;
    
    return getMeasurement(measureSpec, preferred);
  }

  private int measureHeight(int measureSpec)
  {
    //  The beginning height of the titlebar is 0.
    //  For visible title with text in it, height is of the font height.
    //  For icon, just take its height if it's taller.

    int preferred = 0;

    if (this.titleText != null && this.titleText.length() > 0)
    {
      // Text height is descent minus ascent. Example: ascent -18 and descent 5 give 23.
      preferred += (int)(textPaint.descent() - textPaint.ascent());
    }

    if (titleIcon != null)
    {
      // The icon sits beside the text, so the taller of the two counts, while the title image is
      // stacked above them and adds its height. Example: text 23 and icon 32 give 32, an image of
      // 40 makes 72, and padding of 4+4 makes 80.
      if (titleIcon.getHeight() > preferred)
      {
        preferred = titleIcon.getHeight();
      }
    }

    if (titleImage != null)
    {
      preferred += titleImage.getHeight();
    }
    
    preferred += this.getPaddingTop();
    preferred += this.getPaddingBottom();
    
    if ( titleBackgroundImage != null )
    {
      // The tile sets a minimum height only; in the example a 60 px tile leaves 80, and a 100 px
      // tile would raise it to 100.
      if ( titleBackgroundImage.getHeight() > preferred )
      {
        preferred = titleBackgroundImage.getHeight();
      }
    }

    return getMeasurement(measureSpec, preferred);
  }

  /**
   * EXACTLY takes the spec size, AT_MOST caps the preferred size (an 80 preference with a 50 limit
   * gives 50), and UNSPECIFIED takes the preferred size.
   */
  private int getMeasurement(int measureSpec, int preferred)
  {
    int specSize = MeasureSpec.getSize(measureSpec);
    int measurement = 0;

    switch(MeasureSpec.getMode(measureSpec))
    {
        case MeasureSpec.EXACTLY:
            // The container has specified the size.
            measurement = specSize;
            break;
        case MeasureSpec.AT_MOST:
            // The container gives an upper limit, e.g. for WRAP_CONTENT.
            measurement = Math.min(preferred, specSize);
            break;
        case MeasureSpec.UNSPECIFIED:
            // The container does not limit the size.
            measurement = preferred;
            break;
    }

    return measurement;
  }    
  
  @Override 
  protected void onDraw(Canvas canvas)
  {
  	canvas.drawColor(this.titleBackgroundColor);
  	
  	int cx = this.getPaddingLeft();
  	int cy = this.getPaddingTop();
  	int mx = this.getWidth()-this.getPaddingRight();
  	
  	if ( titleBackgroundImage != null ) // tiled background
  	{
  		// Tiles one row from x 0 at y 0, ignoring padding, until the full width is covered.
  		for ( int sx=0; sx<this.getWidth(); sx+=titleBackgroundImage.getWidth() )
  		{
  			canvas.drawBitmap(titleBackgroundImage, sx, 0, null);
  		}
  	}
  	
  	if ( titleImage != null )
  	{ 
  		// The x position is the left padding plus the AnchorHelper offset within mx; the image is
  		// drawn at y 0, regardless of the top padding.
  		int x = this.getPaddingLeft() + AnchorHelper.getPositionLeft(titleImageAnchor, mx, titleImage.getWidth());
  		canvas.drawBitmap(titleImage, x, 0, null);
  		
  		// The icon and the text start below the title image.
  		cy += titleImage.getHeight();
  	}
  	
  	if ( titleIcon != null )
  	{
  		canvas.drawBitmap(titleIcon, cx, cy, null);
  		cx += titleIcon.getWidth();
  	}
  	
  	// 0xffffffff equals -1 as an int, so the default bottomBarColor skips the bar, and opaque
  	// white can never be drawn as a bar.
  	if ( this.bottomBarColor != -1 )
  	{
  		Paint p = new Paint();
  		p.setColor(bottomBarColor);
  		canvas.drawRect(0, getHeight()-3, getWidth(), getHeight(), p);
  	}

    if (titleText != null && titleText.length() > 0)
    {
      // The baseline is cy minus ascent, which puts the top of the text at cy. Example: cy 40 and
      // ascent -18 give baseline 58.
      canvas.drawText(titleText.toString(), cx, cy - textPaint.ascent(), textPaint);
    }
  }  
}
