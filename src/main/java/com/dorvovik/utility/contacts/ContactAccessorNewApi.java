/*
 * Implements the contact accessor on the ContactsContract provider. It builds a pick intent over
 * all contacts and, given the picked contact's URI, reads its display name and one phone number
 * into a ContactInfo. loadContact runs its two queries in order because the phone lookup is keyed
 * by the contact ID found in the first one. Fields stay null when a query returns no rows.
 */
package com.dorvovik.utility.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

/**
 * Wrapper to support new contacts API
 */
public class ContactAccessorNewApi extends ContactAccessor
{
    @Override
    public Intent getPickContactIntent()
    {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    @Override
    public ContactInfo loadContact(ContentResolver pContentResolver, Uri pContactUri)
    {
        final ContactInfo lContactInfo = new ContactInfo();
        long lContactId = -1;
        Cursor lCursor;

        lCursor = pContentResolver.query(pContactUri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME  }, null, null, null);
        try
        {
            if (lCursor.moveToFirst())
            {
                lContactId = lCursor.getLong(0);
                lContactInfo.setDisplayName(lCursor.getString(1));
            }
        }
        finally
        {
            lCursor.close();
        }

        // If the first query found no row, the ID stays -1 and this query filters on a contact ID
        // of -1.
        lCursor = pContentResolver.query(CommonDataKinds.Phone.CONTENT_URI,
                        new String[] {  CommonDataKinds.Phone.NUMBER },
                        CommonDataKinds.Phone.CONTACT_ID + "=" + lContactId,
                        null,
                        CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
        try
        {
            // Super-primary numbers sort first, so the first row is the default number whenever
            // one is marked.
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
