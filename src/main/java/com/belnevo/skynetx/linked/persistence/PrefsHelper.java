package com.belnevo.skynetx.linked.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnevo.skynetx.linked.entities.Agreement;
import com.belnevo.skynetx.linked.entities.ConfirmationData;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.MessagesContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.utils.Constants;
import com.google.gson.Gson;

/**
 * Local store: entities are kept as JSON in the app's SharedPreferences under the
 * Constants.PREFS_* keys. Container and string getters never return null.
 */
public class PrefsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, Object value) {
        prefs(context).edit().putString(key, value == null ? null : new Gson().toJson(value)).apply();
    }

    private static <T> T get(Context context, String key, Class<T> type) {
        String json = prefs(context).getString(key, null);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    /**
     * The signed-in user, or null when none is stored.
     */
    public static User getUser(Context context) {
        return get(context, Constants.PREFS_USER, User.class);
    }

    public static void putUser(Context context, User user) {
        put(context, Constants.PREFS_USER, user);
    }

    /**
     * The session cookie sent back to the server, or "" when not signed in.
     */
    public static String getCookie(Context context) {
        return prefs(context).getString(Constants.PREFS_COOKIES, "");
    }

    public static void putCookie(Context context, String cookie) {
        prefs(context).edit().putString(Constants.PREFS_COOKIES, cookie).apply();
    }

    public static void clearCookie(Context context) {
        prefs(context).edit().remove(Constants.PREFS_COOKIES).apply();
    }

    /**
     * The push token of this device, or "" when none has been issued yet.
     */
    public static String getToken(Context context) {
        return prefs(context).getString(Constants.PREFS_TOKEN, "");
    }

    public static void putToken(Context context, String token) {
        prefs(context).edit().putString(Constants.PREFS_TOKEN, token).apply();
    }

    /**
     * Null until a validation error or resend has been recorded.
     */
    public static ConfirmationData getConfirmationData(Context context) {
        return get(context, Constants.PREFS_CONFIRMATION_DATA, ConfirmationData.class);
    }

    public static void putConfirmationData(Context context, ConfirmationData confirmationData) {
        put(context, Constants.PREFS_CONFIRMATION_DATA, confirmationData);
    }

    public static void putAgreement(Context context, Agreement agreement) {
        put(context, Constants.PREFS_AGREEMENT, agreement);
    }

    /**
     * Device contacts that are not in the app.
     */
    public static UserContainer getContacts(Context context) {
        UserContainer contacts = get(context, Constants.PREFS_CONTACTS_CONTAINER, UserContainer.class);
        return contacts == null ? new UserContainer() : contacts;
    }

    public static void putContacts(Context context, UserContainer contacts) {
        put(context, Constants.PREFS_CONTACTS_CONTAINER, contacts);
    }

    /**
     * Device contacts that the server reported as users of the app.
     */
    public static UserContainer getContactsInLinked(Context context) {
        UserContainer contacts = get(context, Constants.PREFS_CONTACTS_IN_LINKED_CONTAINER, UserContainer.class);
        return contacts == null ? new UserContainer() : contacts;
    }

    public static void putContactsInLinked(Context context, UserContainer contacts) {
        put(context, Constants.PREFS_CONTACTS_IN_LINKED_CONTAINER, contacts);
    }

    public static EventsContainer getEvents(Context context) {
        EventsContainer events = get(context, Constants.PREFS_EVENTS_CONTAINER, EventsContainer.class);
        return events == null ? new EventsContainer() : events;
    }

    public static void putEvents(Context context, EventsContainer events) {
        put(context, Constants.PREFS_EVENTS_CONTAINER, events);
    }

    public static GroupsContainer getGroups(Context context) {
        GroupsContainer groups = get(context, Constants.PREFS_GROUPS_CONTAINER, GroupsContainer.class);
        return groups == null ? new GroupsContainer() : groups;
    }

    public static void putGroups(Context context, GroupsContainer groups) {
        put(context, Constants.PREFS_GROUPS_CONTAINER, groups);
    }

    /**
     * Events the user removed from the home lists.
     */
    public static EventsContainer getHiddenEvents(Context context) {
        EventsContainer events = get(context, Constants.PREFS_HIDDEN_EVENTS_CONTAINER, EventsContainer.class);
        return events == null ? new EventsContainer() : events;
    }

    public static void putHiddenEvents(Context context, EventsContainer events) {
        put(context, Constants.PREFS_HIDDEN_EVENTS_CONTAINER, events);
    }

    /**
     * Removes the user and everything stored for them. The session cookie (cleared on its own by
     * clearCookie) and the device's push token stay.
     */
    public static void clearPrefs(Context context) {
        prefs(context).edit()
                .remove(Constants.PREFS_USER)
                .remove(Constants.PREFS_CONFIRMATION_DATA)
                .remove(Constants.PREFS_AGREEMENT)
                .remove(Constants.PREFS_CONTACTS_CONTAINER)
                .remove(Constants.PREFS_CONTACTS_IN_LINKED_CONTAINER)
                .remove(Constants.PREFS_EVENTS_CONTAINER)
                .remove(Constants.PREFS_GROUPS_CONTAINER)
                .remove(Constants.PREFS_HIDDEN_EVENTS_CONTAINER)
                .remove(Constants.PREFS_MESSAGES_CONTAINER)
                .apply();
    }

    /**
     * The user's message log, as last fetched.
     */
    public static MessagesContainer getMessages(Context context) {
        MessagesContainer messages = get(context, Constants.PREFS_MESSAGES_CONTAINER, MessagesContainer.class);
        return messages == null ? new MessagesContainer() : messages;
    }

    public static void putMessages(Context context, MessagesContainer messages) {
        put(context, Constants.PREFS_MESSAGES_CONTAINER, messages);
    }
}
