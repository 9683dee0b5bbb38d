/*
 * Model of a person: either a user read from JSON or a device contact built from a contact id,
 * name and phone. It acts as a Presentable in selectable lists, can point to a contact's photo and
 * compares by id.
 */
package com.belnevo.skynetx.linked.entities;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;

public class User extends BaseEntity implements Presentable
{
    @SerializedName("_id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("phone")
    public String phone;
    @SerializedName("android_id")
    public String androidId;
    @SerializedName("status")
    public String status;
    @SerializedName("battery_level")
    public Float batteryLevel;
    @SerializedName("image")
    public String image;
    @SerializedName("token")
    public String token;
    @SerializedName("agreement_timestamp")
    public String agreementTimestamp;
    @SerializedName("location")
    public Location location;

    /**
     * Has no SerializedName, so Gson uses the field name as the key; phoneList, selected and
     * alreadyInLinked are written and read the same way.
     */
    public String acceptanceStatus;
    public ArrayList<String> phoneList = new ArrayList<>();
    private boolean selected = false;
    /**
     * True for the first two constructors and for users read from JSON, because Gson runs the
     * no-argument constructor; the contact constructor sets it false.
     */
    public boolean alreadyInLinked = true;

    public User()
    {
        alreadyInLinked = true;
    }

    /**
     * Chains to the no-argument constructor, so alreadyInLinked stays true.
     */
    public User(String number, String androidId)
    {
        this();
        this.phone = number;
        this.androidId = androidId;
    }

    /**
     * Field initializers still run here, so phoneList is an empty list, and alreadyInLinked starts
     * true before it is set false.
     */
    public User(String contactID, String name, String phone)
    {
        this.id = contactID;
        this.name = name;
        this.phone = phone;
        alreadyInLinked = false;
    }

    public static User getFromJson(String json)
    {
        return new Gson().fromJson(json, User.class);
    }

    /**
     * Only an id that parses as a long gives a URI: contact id 42 gives the contacts content URI
     * with 42 appended, then the photo directory. A null or non-numeric id gives null.
     */
    public Uri getPhotoUri()
    {
        if (this.id != null)
            try
            {
                long contactId = Long.parseLong(this.id);
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            catch (NumberFormatException ignored)
            {
                return null;
            }

        return null;
    }

    @Override
    public boolean isSelected()
    {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getStatus()
    {
        return status;
    }

    @Override
    public String getImage()
    {
        return image;
    }

    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Compares ids only; this user's id must be non-null.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof User && this.id.equals(((User) o).id);
    }

    /**
     * Case-insensitive name order; a null name on either side makes the pair equal.
     */
    public static class nameComparator implements Comparator<User>
    {
        @Override
        public int compare(User lhs, User rhs)
        {
            int compare = 0;

            if (lhs.name != null && rhs.name != null)
                compare = lhs.name.compareToIgnoreCase(rhs.name);

            return compare;
        }
    }
}
