/*
 * Turns the phone rows of the contacts provider into one User per contact. Several rows can belong
 * to the same contact, so they are merged by contact id, and each extra number is appended to the
 * first-created User.
 */
package com.belnevo.skynetx.linked.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;

import java.util.HashMap;

/**
 * Reads the device's contacts through the contacts provider.
 */
public class ContactsUtils {

    /**
     * One user per contact, sorted by name: id is the contact id, phone its first number and
     * phoneList every distinct number it has. Needs READ_CONTACTS.
     */
    public static UserContainer getPhoneContacts(Context context) {
        UserContainer contacts = new UserContainer();
        // Keyed by contact id, so later rows for the same contact find the User made from its
        // first row.
        HashMap<String, User> byId = new HashMap<>();
        // Column indexes 0, 1 and 2 below follow this projection order. Because the rows are
        // sorted by display name, the container keeps that order.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // A null cursor gives an empty container, not an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String number = cursor.getString(2);
                User contact = byId.get(id);
                if (contact == null) {
                    contact = new User(id, cursor.getString(1), number);
                    byId.put(id, contact);
                    contacts.add(contact);
                }
                // A null number is skipped, and a repeated number is kept once.
                if (number != null && !contact.phoneList.contains(number)) {
                    contact.phoneList.add(number);
                }
            }
            cursor.close();
        }
        return contacts;
    }
}
