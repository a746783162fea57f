package com.dorvovik.ui;

/** Anchoring of Points related to the destination image
*/
public class AnchorHelper
{
	/** Do not use */
	public AnchorHelper() {}

	/** Parameter specifying horizontal centering. */
	public static final int HCENTER = 1;
	/** Parameter specifying vertical centering. */
	public static final int VCENTER = 2;
	/** Parameter specifying left-justification. */
	public static final int LEFT = 4;
	/** Parameter specifying right-justification. */
	public static final int RIGHT = 8;
	/** Parameter specifying top-justification. */
	public static final int TOP = 16;
	/** Parameter specifying bottom-justification. */
	public static final int BOTTOM = 32;
	/** Parameter specifying baseline-justification. */
	public static final int BASELINE = 64;

	/** Internal (absolute) x position of this anchor point.  */
	public static int getPositionX(int anchor, int w)
	{
		int result = 0;
		if ((anchor & HCENTER) != 0)
		{
			// HCENTER wins over RIGHT when both bits are set. An odd width rounds down: 7 gives 3.
			result = w >> 1;
		}
		else if ((anchor & RIGHT) != 0)
		{
			result = w;
		}
		return result;
	}  

	/** Left side (absolute) x position of this anchor point.  */
	public static int getPositionLeft(int anchor, int w, int imgw)
	{
		int result = 0;
		if ((anchor & HCENTER) != 0)
		{
			// When the image is wider than the area, the result is negative and the shift rounds
			// toward minus infinity: (5-8)>>1 is -2.
			result = (w - imgw) >> 1;
		}
		else if ((anchor & RIGHT) != 0)
		{
			result = w - imgw;
		}
		return result;
	}

	/** Internal (absolute) y position of this anchor point. */
	public static int getPositionY(int anchor, int h)
	{
		int result = 0;
		// VCENTER wins over BOTTOM. BASELINE and TOP both fall through to 0.
		if ((anchor & VCENTER) != 0)
		{
			result = h >> 1;
		}
		else if ((anchor & BOTTOM) != 0)
		{
			result = h;
		}
		return result;
	}

	/** Top (absolute) y position of this anchor point. */
	public static int getPositionTop(int anchor, int h, int imgh)
	{
		int result = 0;
		if ((anchor & VCENTER) != 0)
		{
			result = (h - imgh) >> 1;
		}
		else if ((anchor & BOTTOM) != 0)
		{
			result = h - imgh;
		}
		return result;
	}
}
