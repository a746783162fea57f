/*
 * Implements the contact accessor on the legacy Contacts.People provider. It builds a pick intent
 * over people; loadContact then reads the display name from the picked URI and a phone number from
 * that person's phones sub-directory. Both cursors are closed in finally blocks, and fields stay
 * null when a query has no rows.
 */
package com.dorvovik.utility.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

/**
 * Wrapper to support old contacts API
 */
public class ContactAccessorOldApi extends ContactAccessor
{
    @Override
    public Intent getPickContactIntent()
    {
        return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
    }

    @Override
    public ContactInfo loadContact(ContentResolver pContentResolver, Uri pContactUri)
    {
        final ContactInfo lContactInfo = new ContactInfo();
        Cursor lCursor;

        lCursor = pContentResolver.query(pContactUri, new String[] { Contacts.People.DISPLAY_NAME }, null, null, null);
        try
        {
            if (lCursor.moveToFirst())
            {
                lContactInfo.setDisplayName(lCursor.getString(0));
            }
        }
        finally
        {
            lCursor.close();
        }

        // Appending the phones directory to the picked person's URI avoids a separate ID lookup.
        // Primary numbers sort first and only the first row is used.
        Uri lNumberUri = Uri.withAppendedPath(pContactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        lCursor = pContentResolver.query(lNumberUri, new String[] { Contacts.People.Phones.NUMBER }, null, null, Contacts.People.Phones.ISPRIMARY + " DESC");
        try
        {
            if (lCursor.moveToFirst())
            {
                lContactInfo.setPhoneNumber(lCursor.getString(0));
            }
        }
        finally
        {
            lCursor.close();
        }

        return lContactInfo;
    }
}
