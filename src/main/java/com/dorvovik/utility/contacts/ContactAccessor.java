package com.dorvovik.utility.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Picks and reads a contact through the contacts API of the running Android version:
 * ContactsContract (ContactAccessorNewApi) from Android 2.0 on, else the old Contacts API.
 */
public abstract class ContactAccessor
{
    private static ContactAccessor sInstance;

    public static ContactAccessor getInstance()
    {
        if (sInstance == null)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
                sInstance = new ContactAccessorOldApi();
            else
                sInstance = new ContactAccessorNewApi();
        }
        return sInstance;
    }

    /**
     * @return the intent that lets the user pick a contact
     */
    public abstract Intent getPickContactIntent();

    /**
     * Reads the name and phone number of the contact picked with getPickContactIntent.
     */
    public abstract ContactInfo loadContact(ContentResolver pContentResolver, Uri pContactUri);
}
