/*
 * Holds a list of users that converts to and from JSON with Gson and looks members up by
 * normalised phone number or by id. getContactsIds adds every user's id, including null ones.
 * toPresentableContainer returns a new PresentableContainer filled with these users.
 */
package com.belnevo.skynetx.linked.entities;

import com.google.gson.Gson;

import java.util.ArrayList;

public class UserContainer extends ArrayList<User> {

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public static UserContainer getFromJson(String json) {
        return new Gson().fromJson(json, UserContainer.class);
    }

    /**
     * A match needs both phones to be non-null. Both phones are stripped of spaces, dots and
     * dashes in place, so the argument and each stored user visited keep the stripped form
     * afterwards. For example, "555 12-34" and "555.1234" both become "5551234" and match. Returns
     * null when no user matches.
     */
    public User getContact(User userToGet) {
        for (User user : this) {
            if (user.phone != null && userToGet.phone != null) {
                userToGet.phone = userToGet.phone.replace(" ", "").replace(".", "").replace("-", "");
                user.phone = user.phone.replace(" ", "").replace(".", "").replace("-", "");
                if (user.phone.equals(userToGet.phone)) {
                    return user;
                }
            }
        }
        return null;
    }

    public User getContactById(User userToGet) {
        for (User user : this) {
            if (user.id != null && userToGet.id != null && user.id.equals(userToGet.id)) {
                return user;
            }
        }
        return null;
    }

    public ArrayList<String> getContactsIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (User user : this) {
            ids.add(user.id);
        }
        return ids;
    }

    public PresentableContainer toPresentableContainer() {
        PresentableContainer container = new PresentableContainer();
        container.addAll(this);
        return container;
    }

}
