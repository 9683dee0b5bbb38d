/*
 * Holds the string keys, numeric codes, timing values and date formats shared across the app.
 * String constants serve as broadcast action names, intent extra keys and similar identifiers, and
 * the int blocks assign distinct numeric codes. The SimpleDateFormat fields are single shared
 * instances, and getServerDateFormat reconfigures one of them on every call.
 */
package com.belnevo.skynetx.linked.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {
    public static final String FEEDBACK_EMAIL = "feedback@mail.example";
    public static final String EMPTY_STRING = "";
    public static final String USER_PHONE_NUMBER = "user_phone_number";
    public static final String USER_EDIT_PHONE_NUMBER = "user_edit_phone_number";
    public static final String USER_LOGGED_OUT = "user_logged_out";
    public static final String IMAGE_UPLOADED = "image_uploaded";
    public static final String USER_LINKED = "user_linked";
    public static final String USER_NEW_ACCOUNT = "user_new_account";
    public static final String UNAUTHORIZED_USER = "unauthorized_user";
    public static final String USER_NOT_FOUND = "user_not_found";
    public static final String EVENT_DELETED = "event_deleted";
    public static final String EVENT_REJECTED = "event_rejected";
    public static final String EVENT_ACCEPTED = "event_accepted";
    public static final String EVENT_STARTING = "event_starting";
    public static final String REACHED_DESTINATION = "user_reached_destination";
    public static final String REACHED_ALL_DESTINATIONS = "user_reached_all_destinations";
    public static final String REACHED_DURATION = "event_reached_duration";
    public static final String GROUP_MEMBER_ADDED_ACTION = "member_added";
    public static final String GROUP_MEMBER_EXITED = "member_exited";
    public static final String EVENT_MEMBER_EXITED = "event_member_exited";
    public static final String EVENT_MEMBER_ADDED_ACTION = "event_member_added";
    public static final String EVENT_UPDATED = "event_updated";
    public static final String GROUP_MEMBER_REMOVED_ACTION = "member_removed";
    public static final String GROUP_CREATED_ACTION = "group_created";
    public static final String INVITE_TO_EVENT_ACTION = "event_invite";
    public static final String EVENT_ABOUT_TO_START = "event_about_to_start";
    public static final String LOCATION_MESSAGE_VERIFY = "com.belnevo.skynetx.linked.verify";
    public static final String LOCATION_MESSAGE_CLEAR = "com.belnevo.skynetx.linked.clear";
    public static final String LOCATION_MESSAGE_STOP = "com.belnevo.skynetx.linked.stop";
    public static final String LOCATION_MESSAGE_KEY = "location_message_key";
    /**
     * Holds exactly the same string as PUSH_BROADCAST, so an intent built with either constant
     * matches a filter registered with the other; testTask sends on this action.
     */
    public static final String MAIN_ACTIVITY_MESSAGE_FILTER = "com.belnevo.skynetx.linked.android.action.push.broadcast";
    /**
     * Extra key under which testTask places its message.
     */
    public static final String MAIN_ACTIVITY_MESSAGE = "main_activity_message";
    public static final String MAIN_ACTIVITY_ACTION = "main_activity_action";
    public static final String PUSH_BROADCAST = "com.belnevo.skynetx.linked.android.action.push.broadcast";
    public static final String PUSH_BROADCAST_BODY = "push_broadcast_body";
    public static final String PUSH_BROADCAST_TYPE = "push_broadcast_type";
    public static final String MAIN_ACTIVITY_NOTIFICATION_CLICKED = "main_activity_notification_clicked";
    public static final String MAIN_ACTIVITY_NAVIGATE = "main_activity_navigate";
    public static final String CHANEL_01 = "notification_channel_01";

    public static final int LOCATION_MESSAGE = 10110;
    public static final int READ_CONTACTS_PERMISSION = 11102;

    /**
     * VerifyPhoneTask uses 555 as the APIError code when a request fails with an exception instead
     * of an HTTP response.
     */
    public static final int GENERIC_ERROR_CODE = 555;
    /**
     * The five FRAGMENT_* values run contiguously from 98 to 102.
     */
    public static final int FRAGMENT_PROFILE = 98;
    public static final int FRAGMENT_GROUPS = 99;
    public static final int FRAGMENT_HOME = 100;
    public static final int FRAGMENT_CONTACTS = 101;
    public static final int FRAGMENT_HISTORY = 102;
    /**
     * The codes in this block are all distinct from each other but not in name order;
     * GROUP_CREATED_ACTION_CODE is the only five-digit one.
     */
    public static final int GROUP_CREATED_ACTION_CODE = 10503;
    public static final int GROUP_MEMBER_REMOVED_ACTION_CODE = 1051;
    public static final int EVENT_DELETED_CODE = 1057;
    public static final int EVENT_REJECTED_CODE = 1059;
    public static final int EVENT_ACCEPTED_CODE = 1058;
    public static final int EVENT_STARTING_CODE = 1056;
    public static final int REACHED_DESTINATION_CODE = 1053;
    public static final int REACHED_ALL_DESTINATIONS_CODE = 1054;
    public static final int REACHED_DURATION_CODE = 1055;
    public static final int EVENT_MEMBER_REMOVED_ACTION_CODE = 1049;
    public static final int EVENT_MEMBER_ADDED_CODE = 1064;
    public static final int EVENT_UPDATED_CODE = 1065;
    public static final int USER_LINKED_CODE = 1063;
    public static final int IMAGE_UPLOADED_CODE = 1062;
    public static final int EVENT_ABOUT_TO_START_CODE = 1060;
    public static final int UNAUTHORIZED_CODE = 1061;
    public static final int GROUP_MEMBER_ADDED_ACTION_CODE = 1052;
    public static final int INVITE_TO_EVENT_ACTION_CODE = 1050;
    /**
     * Text form of an HTTP status line, kept apart from the numeric codes above.
     */
    public static final String ERROR_UNAUTHORIZED = "401 Unauthorized";

    //Shared Preferences
    public static final String SHARED_PREFERENCES = "linked_android_prefs";
    /**
     * These are key strings: renaming a constant is harmless, but changing its value changes the
     * key that gets looked up.
     */
    public static final String PREFS_TOKEN = "prefs_token";
    public static final String PREFS_COOKIES = "prefs_cookies";
    public static final String PREFS_USER = "prefs_user";
    public static final String PREFS_CONFIRMATION_DATA = "prefs_confirmation_data";
    public static final String PREFS_CURRENT_USER = "prefs_current_user";
    public static final String PREFS_AGREEMENT = "prefs_agreement";
    public static final String PREFS_CONTACTS_IN_LINKED_CONTAINER = "contacts_in_linked_container";
    public static final String SELECTED_PRESENTABLE_CONTAINER = "selected_presentable_container";
    public static final String PREFS_MESSAGES_CONTAINER = "messages_container";
    public static final String PREFS_GROUPS_CONTAINER = "groups_container";
    public static final String PREFS_HIDDEN_EVENTS_CONTAINER = "hidden_events_container";
    public static final String PREFS_EVENTS_CONTAINER = "all_events_container";
    public static final String PREFS_ONGOING_EVENTS = "prefs_ongoing_events";

    //Temp objects
    public static final String CONTACTS_CONTAINER = "contacts_container";
    /**
     * Same value as CONTACTS_CONTAINER above, so the two constants address one and the same key.
     */
    public static final String PREFS_CONTACTS_CONTAINER = "contacts_container";
    public static final String CURRENT_ENTITY = "current_entity";
    public static final String CURRENT_GROUP = "new_group";
    public static final String CURRENT_LOCATION = "current_location";
    public static final String CURRENT_EVENTS_STATUS = "current_events_status";
    public static final String CURRENT_IMAGES = "current_images";
    public static final String CURRENT_IMAGE = "current_image";
    public static final String CURRENT_IMAGE_RESULT = "current_image_result";
    public static final String CURRENT_USER = "current_user";
    public static final String CURRENT_OPTION = "current_option";
    public static final String CURRENT_EVENT = "current_event";
    public static final String IS_EDITING = "is_editing";
    public static final String OPTION_USER = "option_user";
    public static final String OPTION_EVENT = "option_event";

    /**
     * Computed as 1000 * 60 * 30 = 1,800,000, which is 30 minutes when read as milliseconds.
     */
    public static final int ACTIVE_EVENTS_VERIFICATION_DELAY = 1000 * 60 * 30;

    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String MINUTE = "minute";
    public static final String HOUR = "hour";

    //Google PLay URL
    public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.belnevo.skynetx.linked";

    //Location updating
    public static final int LOCATION_MIN_TIME = 5000;
    public static final int LOCATION_MIN_DISTANCE = 10;
    public static final double distanceUpdateLimitInMeters = 60;
    public static final double locationAccuracyLimit = 20;
    /**
     * 520 seconds is 8 minutes 40 seconds.
     */
    public static final int userLocationUpdateIntervalForConnectionStatusInSeconds = 520;
    public static final int locationTimeIntervalInSeconds = 60;

    /**
     * 1 * 1000 = 1000 ms; SplashActivity waits this long before its first goToNextScreen call.
     */
    public static final int SPLASH_SCREEN_DELAY = 1 * 1000;

    /**
     * Unlike the rest, the two timeouts are not final, so any code can reassign them at runtime;
     * each starts at 20 * 1000 = 20,000.
     */
    public static int HTTP_CLIENT_CONNECTION_TIMEOUT = 20 * 1000;
    public static int HTTP_CLIENT_SOCKET_TIMEOUT = 20 * 1000;
    /**
     * No Locale is passed to the four formats from here on, so day names, month names and the
     * AM/PM marker follow the device's default locale at class load.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E, dd/MM/yyyy");
    /**
     * hh is the 12-hour clock, so TIME_FORMAT needs the a marker to tell morning from afternoon.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm a");
    /**
     * The date part orders year, then day, then month.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy/dd/MM hh:mm aaa");
    public static final SimpleDateFormat DATE_TIME_FULL_FORMAT = new SimpleDateFormat("EEE, MMM d yyyy, hh:mm aaa");
    /**
     * Locale.US keeps digits and separators fixed regardless of device locale; the pattern has no
     * zone field, so the time zone set by getServerDateFormat decides how server times are read.
     */
    private static final SimpleDateFormat DATE_FORMAT_FROM_SERVER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Same pattern as DATE_FORMAT_FROM_SERVER but a separate instance, so getServerDateFormat
     * never changes its time zone.
     */
    public static final SimpleDateFormat DATE_FORMAT_ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Sets the zone on the one shared DATE_FORMAT_FROM_SERVER and returns it, so the zone lasts
     * until the next call; two callers with different zones both see whichever was set last.
     */
    public static SimpleDateFormat getServerDateFormat(TimeZone timeZone){
        DATE_FORMAT_FROM_SERVER.setTimeZone(timeZone);
        return DATE_FORMAT_FROM_SERVER;
    }

    public static final String ANALYTICS_EVENT_REGISTRATION_COMPLETION = "analytics_event_registration_completion";
    public static final String ANALYTICS_EVENT_CREATION = "analytics_event_creation";
    public static final String ANALYTICS_EVENT_SHARED_APP_LINK = "analytics_event_shared_app_link";
}
