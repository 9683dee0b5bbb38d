/*
 * Receives push messages and turns each one into in-app feedback. A new registration token is
 * saved to preferences, and each data message for a stored user that has an id is wrapped as a
 * title and body Notification. handleNotification switches on that title. While MainActivity
 * reports itself in the foreground, it sends a local broadcast to the running UI. Otherwise it
 * posts a system notification whose tap intent opens the relevant screen. Some titles also send a
 * "verify" broadcast, or start location tracking through startLocationService when the event is
 * ONGOING.
 */
package com.belnevo.skynetx.linked.messaging;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventNotificationContainer;
import com.belnevo.skynetx.linked.entities.GroupNotificationContainer;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.Notification;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.events.EventInvitationActivity;
import com.belnevo.skynetx.linked.location.FusedLocationService;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.persistence.UserLocationManager;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.validation.ValidationActivity;

import java.util.ArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    /**
     * Every message text shown as a system notification is appended here and the list is created
     * on first use. It is static and public, so it is shared across service instances and readable
     * elsewhere. Nothing in this class removes entries.
     */
    public static ArrayList<String> messages;

    /**
     * Stores each refreshed token as it arrives, overwriting the previously saved one, so later
     * requests that read it from PrefsHelper use the current value.
     */
    @Override
    public void onNewToken(String token) {
        PrefsHelper.putToken(getApplicationContext(), token);
    }

    /**
     * Only data messages matter here: the notification is built from the "title" and "body" keys
     * of the data map. A missing key yields null, and a null title makes the switch in
     * handleNotification throw, which that method catches.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The stored user acts as a login check: with no saved user, or one whose id is null, the
        // message is dropped without any feedback.
        User user = PrefsHelper.getUser(getApplicationContext());
        if (remoteMessage.getData() != null && user!=null) {
            if(user.id == null){
                return;
            }
            // The title carries a type key such as "event_updated" and the body carries the JSON
            // payload that the matching case parses.
            Notification notification = new Notification(remoteMessage.getData().get("title"),remoteMessage.getData().get("body"));
            handleNotification(notification);
        }
    }

    /**
     * Shows one system notification on the "notification_channel_01" channel with the app name as
     * title and msg as text. Tapping it fires pendingIntent and dismisses the notification because
     * of auto-cancel.
     */
    private void sendNotification(PendingIntent pendingIntent, String msg) {
        // Lazy creation means the first call in a fresh process starts an empty list; later calls
        // append to the same list.
        if (messages == null){
            messages = new ArrayList<>();
        }
        messages.add(msg);
        // Uses the device's default notification sound; on Android O and later the sound actually
        // played is governed by the channel's settings rather than this builder value.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The launcher bitmap is decoded again on every call and used as the large icon.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_channel_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bmp)
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentText(msg)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);
        // From Lollipop the small icon is swapped for the dedicated notification drawable and
        // tinted, replacing the launcher icon set in the builder above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setColor(getResources().getColor(R.color.colorNotification));
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating a channel whose id already exists does not
        // reset its importance. Calling this on every notification is therefore harmless, and it
        // guarantees the channel exists before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.main_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The id must match the one passed to the builder, otherwise the notification would
            // not be shown on O and later.
            NotificationChannel mChannel = new NotificationChannel("notification_channel_01", name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Every notification uses id 0, so a new one replaces whatever this service posted before.
        // After two background pushes, messages holds two strings but only the second text is
        // visible.
        notificationManager.notify(0, notificationBuilder.build());

    }

    /**
     * Dispatches on notification.title. Each case parses the body into the matching entity (Event,
     * EventNotificationContainer, GroupNotificationContainer, Image or User) and builds a
     * localized message from its names. A title that matches no case does nothing.
     */
    private void handleNotification(Notification notification) {

        // Logs the whole notification as JSON at debug level, which is the easiest place to see
        // the raw payload for a type.
        Log.d(TAG,notification.toJsonString());

        // Needed only by the group membership cases, which compare the affected member's id with
        // this user's id to choose between the "you" and "someone else" wording.
        User currentUser = PrefsHelper.getUser(getApplicationContext());

        // One try covers both branches. A parse error, or a null field reached while formatting,
        // abandons the rest of that case but keeps the service alive. Steps already taken before
        // the failure stay done.
        try {
        // When the UI is showing, feedback goes through local broadcasts instead of the
        // notification tray. The only exception is an invite, which opens its screen directly.
        if(MainActivity.isInForeground){
            switch (notification.title){
                // The cases that end with a "verify" broadcast are reached_duration,
                // event_updated, event_member_added, user_reached_all_destinations and
                // event_deleted. The background branch sends it for the same five titles.
                case "event_reached_duration":
                    Event reachedEvent = Event.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.reached_duration_push_message,reachedEvent.name));
                    // The verify broadcast is sent after the UI message, so the user sees the text
                    // even if a receiver of that action does more work.
                    sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                    break;
                    case "event_updated":
                        Event updatedEvent = Event.getFromJson(notification.body);
                        sendMainBroadcast(getString(R.string.event_updated_push_message,updatedEvent.name));
                        sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                        break;
                    case "event_member_added":
                        Event editedEvent = Event.getFromJson(notification.body);
                        sendMainBroadcast(getString(R.string.event_new_members_push_message,editedEvent.name));
                        sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                        break;
                // The raw body is passed straight through as the "current_event" extra;
                // EventInvitationActivity gets the JSON unparsed.
                case "event_invite":
                    Intent i2 = new Intent(getApplicationContext(), EventInvitationActivity.class);
                    i2.putExtra("current_event",notification.body);
                    // NEW_TASK is required because a service is not an activity context; without
                    // it startActivity throws.
                    i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i2);

                    break;
                case "user_reached_all_destinations":
                    Event allReachedEvent = Event.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.reached_all_destination_push_message, allReachedEvent.name));
                    sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                    break;
                case "user_reached_destination":
                    System.out.println(notification.body);
                    // The container pairs the person who reached the destination with the event.
                    // Both names fill the message, for example person "Ann" and event "Hike" give
                    // the reached_destination text with those two names.
                    EventNotificationContainer eventNotificationContainer = EventNotificationContainer.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.reached_destination_push_message, eventNotificationContainer.person.name, eventNotificationContainer.event.name));
                    break;
                case "event_deleted":
                    Event deletedEvent = Event.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.event_deleted_push_message, deletedEvent.name));
                    sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                    break;
                case "event_about_to_start":
                    Event aboutToStart = Event.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.event_about_to_start_push_message, aboutToStart.name));
                    break;
                // In the foreground the message is broadcast before location tracking is
                // considered, so a failure in startLocationService does not lose the message.
                case "event_starting":
                    Event startingEvent = Event.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.event_starting_push_message, startingEvent.name));
                    startLocationService(startingEvent);
                    break;
                // Chooses the message by identity. If the stored user id is "u1" and member.id is
                // "u1", the group_current_user_added text uses only the group name. If member.id
                // is "u2", the group_member_added text uses the member name and the group name.
                case "member_added":
                    GroupNotificationContainer groupAddMEmberNotificationContainer = GroupNotificationContainer.getFromJson(notification.body);
                    String messageAdd;
                    if(currentUser.id.equals(groupAddMEmberNotificationContainer.member.id)){
                        messageAdd = getString(R.string.group_current_user_added_push_message, groupAddMEmberNotificationContainer.group.name);
                    }else{
                        messageAdd = getString(R.string.group_member_added_push_message, groupAddMEmberNotificationContainer.member.name, groupAddMEmberNotificationContainer.group.name);
                    }
                    sendMainBroadcast(messageAdd);
                    break;
                // A newly created group reuses the "current user added" wording, since creation is
                // reported to members as being added to the group.
                case "group_created":
                    GroupNotificationContainer groupNotificationContainer = GroupNotificationContainer.getFromJson(notification.body);
                    String message = getString(R.string.group_current_user_added_push_message, groupNotificationContainer.group.name);
                    sendMainBroadcast(message);
                    break;
                // Same identity test as member_added: the removed member being this user gives the
                // "you were removed" text. Anyone else gives the text naming that member.
                case "member_removed":
                    GroupNotificationContainer groupDeleteMemberNotificationContainer = GroupNotificationContainer.getFromJson(notification.body);
                    String messageDelete;
                    if(currentUser.id.equals(groupDeleteMemberNotificationContainer.member.id)){
                        messageDelete = getString(R.string.group_current_user_removed_push_message, groupDeleteMemberNotificationContainer.group.name);
                    }else{
                        messageDelete = getString(R.string.group_member_removed_push_message, groupDeleteMemberNotificationContainer.member.name, groupDeleteMemberNotificationContainer.group.name);
                    }
                    sendMainBroadcast(messageDelete);
                    break;
                // Exit messages always name the member; there is no separate wording when the
                // exiting member is this user.
                case "member_exited":
                    GroupNotificationContainer groupExitedMemberNotificationContainer = GroupNotificationContainer.getFromJson(notification.body);
                    String messageExited = getString(R.string.group_member_exited_push_message, groupExitedMemberNotificationContainer.member.name, groupExitedMemberNotificationContainer.group.name);
                        sendMainBroadcast(messageExited);
                    break;
                case "event_member_exited":
                    EventNotificationContainer eventMemberExitedNotificationContainer = EventNotificationContainer.getFromJson(notification.body);
                    String messageEventMemberExited = getString(R.string.event_member_exited_push_message,eventMemberExitedNotificationContainer.person.name,eventMemberExitedNotificationContainer.event.name );
                    sendMainBroadcast(messageEventMemberExited);
                    break;
                // Reuses the eventNotificationContainer variable declared in the
                // user_reached_destination case. That works because the whole switch shares one
                // scope, even though that case did not run.
                case "event_accepted":
                    eventNotificationContainer = EventNotificationContainer.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.event_accepted_push_message, eventNotificationContainer.person.name, eventNotificationContainer.event.name));
                    // The parsed event is marked ACCEPTED in memory only, before being handed to
                    // startLocationService. That method acts only when the event status is
                    // ONGOING.
                    eventNotificationContainer.event.acceptanceStatus = "ACCEPTED";
                    startLocationService(eventNotificationContainer.event);
                    break;
                case "event_rejected":
                    eventNotificationContainer = EventNotificationContainer.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.event_rejected_push_message, eventNotificationContainer.person.name, eventNotificationContainer.event.name));
                    break;
                case "image_uploaded":
                    Image image = Image.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.image_uploaded_push_message,image.user.name,image.event.name));
                    break;
                case "user_linked":
                    User user = User.getFromJson(notification.body);
                    sendMainBroadcast(getString(R.string.user_linked_push_message,user.name));
                    break;
                // No payload is parsed; the fixed unauthorized text is broadcast with
                // Constants.UNAUTHORIZED_USER as the action, so the receiver can tell this case
                // apart from plain messages, which carry an empty action.
                case "unauthorized_user":
                    sendMainBroadcast(getString(R.string.unauthorized_push_message), Constants.UNAUTHORIZED_USER);
                    break;
            }
        }else{
            // In the background every case builds an intent for the screen to open, wraps it in a
            // one-shot PendingIntent, and posts it with sendNotification. Each case uses its own
            // request code: extras alone do not make PendingIntents distinct, so separate codes
            // keep one type's pending intent from standing in for another.
            Intent i;
            PendingIntent pendingIntent;
            String message;
            switch (notification.title){
                // For event screens the extras follow one pattern.
                // "main_activity_notification_clicked" marks a launch from the tray,
                // "main_activity_navigate" names the target fragment, and "current_entity" holds
                // the event as JSON for that fragment.
                case "event_reached_duration":
                    Event reachedEvent = Event.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",reachedEvent.toJsonString());
                    // CLEAR_TOP brings an existing MainActivity to the front, closing activities
                    // above it, instead of stacking another copy on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_ONE_SHOT lets the pending intent fire once; a second tap on a reposted
                    // intent with the same code and target would need a new notification.
                    pendingIntent = PendingIntent.getActivity(this, Constants.REACHED_DURATION_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.reached_duration_push_message,reachedEvent.name);
                    sendNotification(pendingIntent,message);
                    sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                    break;
                // This case and the all-destinations and deleted cases set only the clicked marker
                // with no navigation target, so MainActivity opens at its default screen.
                case "event_updated":
                    Event updatedEvent = Event.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 1057, i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.event_updated_push_message,updatedEvent.name);
                    sendNotification(pendingIntent,message);
                    sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                    break;
                case "event_member_added":
                    Event editedEvent = Event.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",editedEvent.toJsonString());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.EVENT_MEMBER_ADDED_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.event_new_members_push_message,editedEvent.name);
                    sendNotification(pendingIntent,message);
                    sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                    break;
                // Unlike the foreground path, the invite is not opened automatically; the user
                // reaches EventInvitationActivity by tapping the notification.
                case "event_invite":
                    Intent i2 = new Intent(this, EventInvitationActivity.class);
                    // The same raw JSON body is forwarded as "current_event", matching what the
                    // foreground path passes.
                    i2.putExtra("current_event",notification.body);
                    i2.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent2 = PendingIntent.getActivity(this, Constants.INVITE_TO_EVENT_ACTION_CODE, i2, PendingIntent.FLAG_ONE_SHOT);
                    // The invite text is a fixed string with no event name, so the body is never
                    // parsed in this case.
                    message = getString(R.string.invite_push_message);
                    sendNotification(pendingIntent2,message);

                    break;
                case "user_reached_all_destinations":
                    Event allReachedEvent = Event.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.REACHED_ALL_DESTINATIONS_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.reached_all_destination_push_message, allReachedEvent.name);
                    sendNotification(pendingIntent,message);
                    sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                    break;
                // Only the nested event is serialized into current_entity; the person is used just
                // for the message text.
                case "user_reached_destination":
                    EventNotificationContainer eventNotificationContainer = EventNotificationContainer.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",eventNotificationContainer.event.toJsonString());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.REACHED_DESTINATION_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.reached_destination_push_message, eventNotificationContainer.person.name, eventNotificationContainer.event.name);
                    sendNotification(pendingIntent,message);
                    break;
                case "event_deleted":
                    Event deletedEvent = Event.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.EVENT_DELETED_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.event_deleted_push_message, deletedEvent.name);
                    sendNotification(pendingIntent,message);
                    sendBroadcastToService("com.belnevo.skynetx.linked.verify");
                    break;
                case "event_about_to_start":
                    Event aboutToStart = Event.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",aboutToStart.toJsonString());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.EVENT_ABOUT_TO_START_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.event_about_to_start_push_message, aboutToStart.name);
                    sendNotification(pendingIntent,message);
                    break;
                // Location tracking is started before the notification is built, so if it throws
                // the user gets no notification for the start, while tracking may already have
                // begun.
                case "event_starting":
                    Event startingEvent = Event.getFromJson(notification.body);
                    startLocationService(startingEvent);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",startingEvent.toJsonString());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.EVENT_STARTING_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.event_starting_push_message,startingEvent.name);
                    sendNotification(pendingIntent,message);
                    break;
                // Group cases all navigate to "fragment_groups" and carry no entity JSON, so the
                // group list rather than a single group is shown.
                case "member_exited":
                    GroupNotificationContainer groupNotificationContainer = GroupNotificationContainer.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_groups");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 1052,
                            i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.group_member_exited_push_message, groupNotificationContainer.member.name, groupNotificationContainer.group.name);
                    sendNotification(pendingIntent,message);
                    break;
                // Same "you" versus "member" choice as the foreground member_added case. The
                // pending intent is created first, and only the message text depends on the
                // comparison.
                case "member_added":
                    GroupNotificationContainer groupAddMEmberNotificationContainer = GroupNotificationContainer.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_groups");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.GROUP_MEMBER_ADDED_ACTION_CODE,
                            i, PendingIntent.FLAG_ONE_SHOT);
                    if(currentUser.id.equals(groupAddMEmberNotificationContainer.member.id)){
                        message = getString(R.string.group_current_user_added_push_message,groupAddMEmberNotificationContainer.group.name);
                    }else{
                        message = getString(R.string.group_member_added_push_message, groupAddMEmberNotificationContainer.member.name, groupAddMEmberNotificationContainer.group.name);
                    }
                    sendNotification(pendingIntent,message);
                    break;
                // Uses the "current user added" wording, like the foreground group_created case.
                case "group_created":
                    GroupNotificationContainer groupAddGroupNotificationContainer = GroupNotificationContainer.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_groups");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.GROUP_CREATED_ACTION_CODE,
                            i, PendingIntent.FLAG_ONE_SHOT);
                    message = getString(R.string.group_current_user_added_push_message,groupAddGroupNotificationContainer.group.name);
                    sendNotification(pendingIntent,message);
                    break;
                // Same identity test as the foreground member_removed case, with the group list as
                // the tap target.
                case "member_removed":
                    GroupNotificationContainer groupDeleteMemberNotificationContainer = GroupNotificationContainer.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_groups");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.GROUP_MEMBER_REMOVED_ACTION_CODE,
                            i, PendingIntent.FLAG_ONE_SHOT);
                    if(currentUser.id.equals(groupDeleteMemberNotificationContainer.member.id)){
                        message = getString(R.string.group_current_user_removed_push_message,groupDeleteMemberNotificationContainer.group.name);
                    }else{
                        message = getString(R.string.group_member_removed_push_message, groupDeleteMemberNotificationContainer.member.name, groupDeleteMemberNotificationContainer.group.name);
                    }
                    sendNotification(pendingIntent,message);
                    break;
                // The message is computed before the CLEAR_TOP flag is added. The order does not
                // matter, because both are ready before the PendingIntent is created.
                case "event_member_exited":
                    EventNotificationContainer eventMemberExitedNotificationContainer = EventNotificationContainer.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",eventMemberExitedNotificationContainer.event.toJsonString());
                    message = getString(R.string.event_member_exited_push_message,eventMemberExitedNotificationContainer.person.name,eventMemberExitedNotificationContainer.event.name );
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.EVENT_MEMBER_REMOVED_ACTION_CODE,
                            i, PendingIntent.FLAG_ONE_SHOT);
                    sendNotification(pendingIntent,message);
                    break;
                // The notification is posted first, then the event is marked ACCEPTED and passed
                // to startLocationService. A failure there still leaves the notification shown.
                case "event_accepted":
                    EventNotificationContainer eventAcceptedNotificationContainer = EventNotificationContainer.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",eventAcceptedNotificationContainer.event.toJsonString());
                    message = getString(R.string.event_accepted_push_message, eventAcceptedNotificationContainer.person.name, eventAcceptedNotificationContainer.event.name);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.EVENT_ACCEPTED_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    sendNotification(pendingIntent,message);
                    eventAcceptedNotificationContainer.event.acceptanceStatus = "ACCEPTED";
                    startLocationService(eventAcceptedNotificationContainer.event);
                    break;
                // A rejection only notifies; it neither sends verify nor touches location
                // tracking.
                case "event_rejected":
                    EventNotificationContainer eventRejectedNotificationContainer = EventNotificationContainer.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",eventRejectedNotificationContainer.event.toJsonString());
                    message = getString(R.string.event_rejected_push_message, eventRejectedNotificationContainer.person.name, eventRejectedNotificationContainer.event.name);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.EVENT_REJECTED_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    sendNotification(pendingIntent,message);

                    break;
                // The image payload carries both the uploader and the event: the uploader's name
                // and the event name fill the text, and the event JSON drives navigation.
                case "image_uploaded":
                    Image image = Image.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_event_details_old");
                    i.putExtra("current_entity",image.event.toJsonString());
                    message = getString(R.string.image_uploaded_push_message,image.user.name,image.event.name);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.IMAGE_UPLOADED_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    sendNotification(pendingIntent,message);
                break;
                // Opens the contacts fragment; only the linked user's name is used from the
                // payload.
                case "user_linked":
                    User user = User.getFromJson(notification.body);
                    i = new Intent(this, MainActivity.class);
                    i.putExtra("main_activity_notification_clicked","main_activity_notification_clicked");
                    i.putExtra("main_activity_navigate","fragment_contacts");
                    message = getString(R.string.user_linked_push_message, user.name);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.USER_LINKED_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    sendNotification(pendingIntent,message);
                    break;
                // Sends the user to ValidationActivity with no extras; this is the one background
                // case that does not target MainActivity.
                case "unauthorized_user":
                    i = new Intent(this, ValidationActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(this, Constants.UNAUTHORIZED_CODE, i, PendingIntent.FLAG_ONE_SHOT);
                    sendNotification(pendingIntent, getString(R.string.unauthorized_push_message));
                    break;
            }
            }
        }catch(Exception e){
            // The stack trace is the only trace of a failed message: the push is otherwise lost
            // without any user-visible feedback.
            e.printStackTrace();
        }
    }

    /**
     * Plain messages carry an empty action string, so receivers can tell them from the
     * unauthorized case, which passes a real action.
     */
    private void sendMainBroadcast(String message){
        sendMainBroadcast(message,"");
    }
    /**
     * Reaches only receivers registered with LocalBroadcastManager in this process; when no UI
     * receiver is registered, the message is simply not delivered.
     */
    private void sendMainBroadcast(String message, String action){
        // This is a broadcast inside the app on a fixed action string. The text goes under
        // main_activity_message and the action under main_activity_action.
        Intent intent = new Intent("com.belnevo.skynetx.linked.android.action.push.broadcast");
        intent.putExtra("main_activity_message",message);
        intent.putExtra("main_activity_action",action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a system-wide broadcast that carries only the action, with no extras. Unlike
     * sendMainBroadcast it reaches receivers registered through the platform, including those
     * outside LocalBroadcastManager.
     */
    private void sendBroadcastToService(String action){
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }


    /**
     * Does nothing unless the event status is exactly "ONGOING". For an ongoing event it pushes
     * the current user's location, then either starts FusedLocationService or signals the running
     * instance with "clear". A null status throws here, and the exception is caught in
     * handleNotification.
     */
    private void startLocationService(Event event) {

        // The comparison is case-sensitive, so "ongoing" would not start tracking.
        if ((event.status.equals("ONGOING"))) {
            // The user is read fresh from preferences rather than reusing the caller's copy, and
            // the location update is skipped if none is stored.
            User user = PrefsHelper.getUser(getApplicationContext());
            if (user != null){
                // The third argument is passed as null.
                UserLocationManager.manager().updateUserLocation(getApplicationContext(), user, null);
            }
            // The running-service check keeps a second start request from being sent when the
            // service is already up.
            if (!SharedMethods.isLocationsServiceRunning(FusedLocationService.class, (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))) {
                Intent i = new Intent(getApplicationContext(), FusedLocationService.class);
                startService(i);
            }else{
                // When the service is already running it is not restarted; the "clear" broadcast
                // is sent instead, so the existing instance can react to the new event.
                sendBroadcastToService("com.belnevo.skynetx.linked.clear");
            }
        }
    }

}
