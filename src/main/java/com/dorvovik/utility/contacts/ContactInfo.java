package com.dorvovik.utility.contacts;

/**
 * Plain holder filled by a ContactAccessor; both fields are null until set and may stay null when
 * the contact has no name or number.
 */
public class ContactInfo
{
    private String mDisplayName;
    private String mPhoneNumber;

    /**
     * @param display_name the display_name to set
     */
    public void setDisplayName(String display_name)
    {
        mDisplayName = display_name;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * @param phone_number the phone_number to set
     */
    public void setPhoneNumber(String phone_number)
    {
        mPhoneNumber = phone_number;
    }

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber()
    {
        return mPhoneNumber;
    }

}
