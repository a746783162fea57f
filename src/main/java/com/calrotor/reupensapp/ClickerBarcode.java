package com.calrotor.reupensapp;

/**
 * One barcode read from the clicker: the row id it has in the clicker database (0 until stored),
 * the barcode text and the scan time in milliseconds since the epoch.
 */
public class ClickerBarcode
{
    private int mId;
    private String mBarcode;
    private long mTimestamp;

    public int getId()
    {
        return mId;
    }

    public void setId(final int pId)
    {
        mId = pId;
    }

    public String getBarcode()
    {
        return mBarcode;
    }

    public void setBarcode(final String pBarcode)
    {
        mBarcode = pBarcode;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(final long pTimestamp)
    {
        mTimestamp = pTimestamp;
    }

    /**
     * The database keeps the timestamp as text.
     */
    public void setTimestamp(final String pTimestamp)
    {
        mTimestamp = Long.parseLong(pTimestamp);
    }

    /**
     * The same scan: same barcode and time. The row id is left out, so a row read back from the
     * database matches the barcode downloaded again from the clicker.
     */
    @Override
    public boolean equals(final Object pOther)
    {
        if (!(pOther instanceof ClickerBarcode))
        {
            return false;
        }
        ClickerBarcode other = (ClickerBarcode) pOther;
        return (mTimestamp == other.mTimestamp)
                && ((mBarcode == null) ? (other.mBarcode == null) : mBarcode.equals(other.mBarcode));
    }

    @Override
    public int hashCode()
    {
        return 31 * ((mBarcode == null) ? 0 : mBarcode.hashCode()) + (int) (mTimestamp ^ (mTimestamp >>> 32));
    }
}
