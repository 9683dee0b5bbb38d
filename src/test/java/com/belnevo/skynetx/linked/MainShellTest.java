/*
 * Robolectric tests drive the signed-in app against the Server helper: tab navigation, the home
 * event list and its filter, pushes in the foreground and background, the history log, location
 * tracking and session renewal. Shared helpers build JSON requests for events and groups, lay out
 * recycler views to read their texts, and replay pushes as Firebase would. They also feed GPS
 * fixes and activity-recognition results and read back what the server recorded. Each test signs
 * in through Server.signInApp, then builds MainActivity or a tracking service. It uses
 * Server.waitFor to poll until background work shows up in preferences, views or server logs.
 */
package com.belnevo.skynetx.linked;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.adapters.LogsAdapter;
import com.belnevo.skynetx.linked.contacts.ContactsFragment;
import com.belnevo.skynetx.linked.entities.Message;
import com.belnevo.skynetx.linked.entities.MessagesContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.events.EventDetailsFragment;
import com.belnevo.skynetx.linked.events.EventInvitationActivity;
import com.belnevo.skynetx.linked.groups.GroupsFragment;
import com.belnevo.skynetx.linked.location.ActivityIntentService;
import com.belnevo.skynetx.linked.location.FusedLocationService;
import com.belnevo.skynetx.linked.location.LocationService;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.main.fragments.HomeFragment;
import com.belnevo.skynetx.linked.main.fragments.LogsFragment;
import com.belnevo.skynetx.linked.main.fragments.ProfileFragment;
import com.belnevo.skynetx.linked.messaging.MyFirebaseMessagingService;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.validation.ValidationActivity;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** J9-J14: the main shell, home, push messages, history, tracking and the session. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * The Robolectric application, used for preferences, shadows of system services and the queues
     * of started activities and services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static foreground flag would otherwise keep whatever value an earlier test's
        // activity left in the same JVM; the background push test builds no activity and expects
        // notifications rather than dialogs.
        MainActivity.isInForeground = false;
    }

    /**
     * Gives a time offset from now as a UTC, second-precision string used for start_date;
     * minutesFromNow * 60000 turns minutes into milliseconds, so at(-10) is ten minutes before the
     * current time.
     */
    private static String at(long minutesFromNow) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Fixing the zone to UTC keeps the string independent of the machine's default zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + minutesFromNow * 60000));
    }

    /** Creates an event on the server as the cookie's user and returns its id. */
    private static String event(String cookie, String name, long startMinutes, String groupId) throws Exception {
        return event(cookie, name, startMinutes, groupId, "");
    }

    /** The same, with more JSON fields in extra. */
    private static String event(String cookie, String name, long startMinutes, String groupId, String extra) throws Exception {
        // The body always holds name, start_date and a duration of 60, adds a group field only
        // when groupId is non-null, and pastes extra in raw, so extra must begin with a comma, as
        // in ",\"location\":{...}".
        String json = Server.call("POST", "/api/event", "{\"name\":\"" + name + "\",\"start_date\":\"" + at(startMinutes)
                + "\",\"duration\":60" + (groupId == null ? "" : ",\"group\":\"" + groupId + "\"") + extra + "}", cookie);
        // The reply's _id is what later delete, accept and reject calls use to address the event.
        return new JsonParser().parse(json).getAsJsonObject().get("_id").getAsString();
    }

    private static String group(String cookie, String name, User member) throws Exception {
        // The members array carries just the one given user's id.
        String json = Server.call("POST", "/api/group", "{\"name\":\"" + name + "\",\"members\":[\"" + member.id + "\"]}", cookie);
        return new JsonParser().parse(json).getAsJsonObject().get("_id").getAsString();
    }

    private MainActivity main() {
        // setup() runs the activity through create, start, resume and visible, so its fragments
        // are in place before the test looks.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Object top(MainActivity main) {
        // Reads the fragment on top of the activity's own fragment stack, which tells which screen
        // a tab, back press or deep link left showing.
        return main.mFragmentsController.peek().fragment;
    }

    /** Lays a list out and returns the texts of its views with that id. */
    private static List<String> texts(View list, int id) {
        // Exact 480 by 4000 pixel specs give the list room to lay out every row these tests
        // create, so none are left unbound before collect walks the tree.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        // collect walks depth first in child order, so the list comes back in on-screen row order,
        // which the tests compare against.
        collect(list, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // Only TextViews with the wanted id count; a parent is checked before its children.
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** Delivers a push as FCM would: data {title: type, body: JSON}. */
    private static MyFirebaseMessagingService push(String type, String body) {
        // The bundle keys title and body become the message data, the layout the comment above
        // describes.
        Bundle b = new Bundle();
        b.putString("title", type);
        b.putString("body", body);
        // A fresh service is created for each push, so no service state carries over from one push
        // to the next.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(b));
        // Runs main-thread work the push posted, such as showing a dialog or starting an activity,
        // before the caller asserts.
        idleMainLooper();
        return service;
    }

    /** Pushes the last message the server logged for the user. */
    private static void pushLast(User user) {
        // Takes the newest message the server recorded for the user; an empty log makes get(-1)
        // throw, so it is called only after server actions that message the user.
        List<JsonObject> log = Server.SERVER.messages(user.id);
        JsonObject m = log.get(log.size() - 1);
        push(m.get("action").getAsString(), m.get("message").getAsString());
    }

    private static String dialogText() {
        // Reads the message text of the most recent dialog; with no dialog shown getLatestDialog
        // returns null, as j9 checks, and this call would then throw.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void dialogOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private Notification lastNotification() {
        // Returns the newest posted notification, or null when none exists, which lets pushRules
        // check that a push before sign-in posts nothing.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Taps a notification: its intent starts, once. */
    private Intent tap(Notification n) throws Exception {
        // Sending the PendingIntent starts its activity in the shadow application;
        // getNextStartedActivity removes it from the queue, so a second read for the same tap
        // would not see it.
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String classOf(Intent intent) {
        // Intents are compared by the fully qualified class they target.
        return intent.getComponent().getClassName();
    }

    /** Server play: Bob makes a group with the user, then adds Carol to it. Returns {bobCookie, groupId}. */
    private static String[] climbers(User user) throws Exception {
        User bob = Server.newUser("Bob");
        String bobCookie = Server.signIn(bob);
        String groupId = group(bobCookie, "Climbers", user);
        User carol = Server.newUser("Carol");
        // The add-member call is form-encoded, unlike the JSON bodies of event and group creation.
        Server.call("POST", "/api/group/member/add", "group_id=" + groupId + "&user_to_add_id=" + carol.id
                + "&user_who_added=" + bob.id, bobCookie);
        // The owner's cookie is returned so tests can act as the group owner, for example to
        // create an event in the group.
        return new String[]{bobCookie, groupId};
    }

    /** Leaves the home tab and comes back, so it shows the cached events and fetches them again. */
    private static void reopenHome(MainActivity main) {
        main.findViewById(R.id.main_tab_bar_groups).performClick();
        // Idling between the clicks lets the groups tab settle before home is tapped; callers idle
        // or poll afterwards.
        idleMainLooper();
        main.findViewById(R.id.main_tab_bar_home).performClick();
    }

    private static void assertTinted(MainActivity main, int tabId) {
        // All five tab icons are checked: the expected tab must have a color filter and every
        // other one must have none.
        for (int id : new int[]{R.id.main_tab_bar_home, R.id.main_tab_bar_contacts, R.id.main_tab_bar_history,
                R.id.main_tab_bar_groups, R.id.main_tab_bar_profile})
            assertEquals(id == tabId, ((ImageView) main.findViewById(id)).getColorFilter() != null);
    }

    @Test
    public void j9TabsShowTheirFragmentsAndBackAndUpPop() throws Exception {
        Server.signInApp("Tabs");
        MainActivity main = main();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(top(main) instanceof HomeFragment);
        assertTinted(main, R.id.main_tab_bar_home);
        // Each row holds the tab view id, the fragment class it shows and the value
        // mCurrentTabFragment must take for it.
        Object[][] tabs = {{R.id.main_tab_bar_contacts, ContactsFragment.class, 101}, {R.id.main_tab_bar_history, LogsFragment.class, 102},
                {R.id.main_tab_bar_profile, ProfileFragment.class, 98}, {R.id.main_tab_bar_groups, GroupsFragment.class, 99}};
        for (Object[] tab : tabs) {
            main.findViewById((int) tab[0]).performClick();
            idleMainLooper();
            assertEquals(tab[1], top(main).getClass());
            assertEquals(tab[2], main.mCurrentTabFragment);
            assertTinted(main, (int) tab[0]);
        }
        // The last tab visited is groups; back returns to home rather than to the previous tab.
        main.onBackPressed();
        idleMainLooper();
        assertTrue(top(main) instanceof HomeFragment);
        assertTinted(main, R.id.main_tab_bar_home);

        main.findViewById(R.id.add_event_button).performClick();
        idleMainLooper();
        assertEquals(2, main.mFragmentsController.size());
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_bar).getVisibility());
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is found by type, as its ImageButton child, and clicked to
        // act as the up button.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        idleMainLooper();
        assertEquals(1, main.mFragmentsController.size());
        assertTrue(top(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_bar).getVisibility());
        main.findViewById(R.id.add_event_button).performClick();
        idleMainLooper();
        // Back with the add-event screen on top pops it; a second back with only home left
        // finishes the activity.
        main.onBackPressed();
        assertTrue(top(main) instanceof HomeFragment);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void j10HomeListsEventsBySectionFiltersAndDrivesTracking() throws Exception {
        User user = Server.signInApp("Home");
        String cookie = PrefsHelper.getCookie(app);
        // The three events start ten minutes ago, in a day and three days ago, so the Ongoing,
        // Upcoming and Past sections each hold one.
        String ongoing = event(cookie, "Dinner now", -10, null);
        String dino = event(cookie, "Dinosaur park", 24 * 60, null);
        String lunch = event(cookie, "Lunch", -3 * 24 * 60, null);
        // Permission is granted before the activity builds so that loading events with an ongoing
        // one can start FusedLocationService.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = main();
        // The fetch completes in the background; polling the events cached in preferences waits
        // for it before the list is read.
        Server.waitFor(() -> PrefsHelper.getEvents(app).size() == 3);
        View list = main.findViewById(R.id.events_recycler_view);
        assertEquals(Arrays.asList("Ongoing", "Upcoming", "Past"), texts(list, R.id.subsection_title));
        assertEquals(Arrays.asList("(1)", "(1)", "(1)"), texts(list, R.id.subsection_count));
        assertEquals(Arrays.asList("Dinner now", "Dinosaur park", "Lunch"), texts(list, R.id.contact_name));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FusedLocationService.class.getName(), started.getComponent().getClassName());

        TextView field = main.findViewById(R.id.filter_edit_text);
        // The filter runs on the search action; "din" matches Dinner and Dinosaur but not Lunch,
        // so matching ignores case.
        field.setText("din");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Server.waitFor(() -> texts(list, R.id.contact_name).size() == 2);
        assertEquals(Arrays.asList("Dinner now", "Dinosaur park"), texts(list, R.id.contact_name));

        // A service instance is created directly so the test can watch it stop once the ongoing
        // event is gone.
        FusedLocationService service = Robolectric.buildService(FusedLocationService.class).create().get();
        Server.call("DELETE", "/api/event/" + ongoing, null, cookie);
        reopenHome(main);
        Server.waitFor(() -> PrefsHelper.getEvents(app).size() == 2);
        // Dinosaur park and Lunch remain but neither is under way, so the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With no events left the lists empty and tracking stops too.
        Server.call("DELETE", "/api/event/" + dino, null, cookie);
        Server.call("DELETE", "/api/event/" + lunch, null, cookie);
        reopenHome(main);
        Server.waitFor(() -> PrefsHelper.getEvents(app).isEmpty());
        assertEquals(Arrays.asList(), texts(list, R.id.contact_name));
        // A second service starts with no events at all, to show that reopening home stops it as
        // well.
        FusedLocationService again = Robolectric.buildService(FusedLocationService.class).create().get();
        reopenHome(main);
        idleMainLooper();
        assertTrue(shadowOf(again).isStoppedBySelf());
    }

    @Test
    public void j11ForegroundPushesShowDialogsOpenInvitesAndLogOut() throws Exception {
        User user = Server.signInApp("Fore");
        String[] bob = climbers(user);
        MainActivity main = main();
        // One events fetch is counted first; a second one is expected only after the dialog's OK,
        // so confirming a group change reloads events.
        Server.waitFor(() -> Server.SERVER.received("/api/event/" + user.id).size() == 1);
        pushLast(user);
        assertEquals("Carol was added to Climbers", dialogText());
        // The text stays inside the app: no broadcast of it goes out to other apps.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> i.hasExtra("main_activity_message") && i.getPackage() == null));
        dialogOk();
        Server.waitFor(() -> Server.SERVER.received("/api/event/" + user.id).size() == 2);

        // A group event makes the server message the user an invitation, which in the foreground
        // opens EventInvitationActivity with the event JSON in current_event.
        event(bob[0], "Picnic", 60, bob[1]);
        pushLast(user);
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals(EventInvitationActivity.class.getName(), classOf(invite));
        assertTrue(invite.getStringExtra("current_event").contains("Picnic"));

        // An empty body is enough for unauthorized_user; confirming its dialog clears cookie and
        // user, opens ValidationActivity and finishes main.
        push("unauthorized_user", "");
        assertEquals(app.getString(R.string.unauthorized_push_message), dialogText());
        dialogOk();
        assertEquals("", PrefsHelper.getCookie(app));
        assertNull(PrefsHelper.getUser(app));
        assertEquals(ValidationActivity.class.getName(), classOf(shadowOf(app).getNextStartedActivity()));
        assertTrue(main.isFinishing());

        // onNewToken stores the new messaging token in preferences.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", PrefsHelper.getToken(app));
    }

    @Test
    public void j11BackgroundPushesPostNotificationsThatDeepLink() throws Exception {
        User user = Server.signInApp("Away");
        String[] bob = climbers(user);
        // No activity is built here, so each push posts a notification; the invite one uses a
        // fixed string, and tapping it opens the invitation with the event.
        pushLast(user);
        Notification added = lastNotification();
        assertEquals("Carol was added to Climbers", added.extras.getString(Notification.EXTRA_TEXT));
        event(bob[0], "Picnic", 60, bob[1]);
        pushLast(user);
        Notification invite = lastNotification();
        assertEquals(app.getString(R.string.invite_push_message), invite.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = tap(invite);
        assertEquals(EventInvitationActivity.class.getName(), classOf(opened));
        assertTrue(opened.getStringExtra("current_event").contains("Picnic"));

        // The group-change notification's intent opens MainActivity on the groups tab, 99 being
        // the value j9 saw for that tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(added)).setup().get();
        assertEquals(99, main.mCurrentTabFragment);
        assertTrue(top(main) instanceof GroupsFragment);
    }

    @Test
    public void j12HistoryListsLoggedMessagesFiltersAndTapNavigates() throws Exception {
        User user = Server.signInApp("Hist");
        User bob = Server.newUser("Bob");
        String bobCookie = Server.signIn(bob);
        // Creating the group, then an event in it, gives the user two logged messages, shown as
        // the two history rows.
        event(bobCookie, "Picnic", 60, group(bobCookie, "Climbers", user));
        MainActivity main = main();
        main.findViewById(R.id.main_tab_bar_history).performClick();
        idleMainLooper();
        View list = main.findViewById(R.id.logs_recycler_view);
        Server.waitFor(() -> texts(list, R.id.contact_name).size() == 2);
        List<String> rows = texts(list, R.id.contact_name);
        // containsAll leaves row order unchecked; the row list itself is the failure message.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("You were added to Climbers", "Bob invited you to Picnic")));

        TextView field = main.findViewById(R.id.filter_edit_text);
        field.setText("picnic");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Server.waitFor(() -> texts(list, R.id.contact_name).size() == 1);
        assertEquals(Arrays.asList("Bob invited you to Picnic"), texts(list, R.id.contact_name));
        // Clearing the filter restores both rows with no polling, so it takes effect at once on
        // the main thread.
        main.findViewById(R.id.clear_filter_field).performClick();
        assertEquals(2, texts(list, R.id.contact_name).size());

        // Tapping a group-change row navigates to the groups tab, like the notification deep link.
        row(list, "You were added to Climbers").performClick();
        idleMainLooper();
        assertEquals(99, main.mCurrentTabFragment);
        assertTrue(top(main) instanceof GroupsFragment);
    }

    @Test
    public void j12HistoryRowReusedForAMessageWithoutImageShowsTheLogIcon() throws Exception {
        Server.signInApp("Icons");
        MainActivity main = main();
        // A real PNG is written to the cache so the user_linked row has an image path that can
        // load.
        File photo = new File(app.getCacheDir(), "bob.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MessagesContainer log = new MessagesContainer();
        for (String[] m : new String[][]{{"user_linked", "{\"name\":\"Bob\",\"image\":\"" + photo.getPath() + "\"}"}, {"unauthorized_user", "{}"}}) {
            Message message = new Message();
            message.action = m[0];
            message.message = m[1];
            // at(-log.size()) stamps the first message with the current minute and the second one
            // minute earlier.
            message.createdAt = at(-log.size());
            log.add(message);
        }
        LogsAdapter adapter = new LogsAdapter(main, log);
        // One holder is created and bound twice, as a RecyclerView reuses rows, to check that a
        // stale photo is not kept.
        LogsAdapter.ViewHolder holder = adapter.createViewHolder(new FrameLayout(main), 0);
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.UNSPECIFIED));
        holder.itemView.layout(0, 0, 480, holder.itemView.getMeasuredHeight());
        ImageView icon = holder.itemView.findViewById(R.id.contact_pic);
        adapter.bindViewHolder(holder, 0);
        // Position 0 has an image, so the icon becomes a BitmapDrawable once it loads.
        Server.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        adapter.bindViewHolder(holder, 1);
        Server.waitFor(() -> true);
        // Position 1 has no image, so binding it must replace the loaded photo with the ic_logs
        // drawable.
        assertEquals(R.drawable.ic_logs, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Returns the direct child of the list whose contact_name text matches, or throws
     * AssertionError with the text; only laid-out rows are searched, so texts must have run first.
     */
    private static View row(View list, String text) {
        ViewGroup rv = (ViewGroup) list;
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(rv.getChildAt(i), R.id.contact_name, t);
            if (t.contains(text)) return rv.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    /**
     * Elapsed-realtime clock for simulated fixes, in nanoseconds; being static it keeps rising
     * across tests in one JVM, so each fix is newer than all earlier ones.
     */
    private static final long[] CLOCK = {0};

    /** Feeds GPS fixes, each 4 s after the last (lat, lng pairs). */
    private void fixes(float accuracy, double... latLng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // latLng is read in pairs, so an odd trailing value would throw.
        for (int i = 0; i < latLng.length; i += 2) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(latLng[i]);
            l.setLongitude(latLng[i + 1]);
            l.setAccuracy(accuracy);
            l.setTime(System.currentTimeMillis());
            // 4000000000 ns is 4 s, the spacing the method comment gives; setTime still uses the
            // wall clock.
            CLOCK[0] += 4000000000L;
            l.setElapsedRealtimeNanos(CLOCK[0]);
            shadowOf(lm).simulateLocation(l);
            // Each fix is handled on the main thread before the next is delivered.
            idleMainLooper();
        }
    }

    /** Activity recognition hands a result (type, confidence pairs) to ActivityIntentService as the device would. */
    private void activity(int... typeConfidence) {
        List<DetectedActivity> found = new ArrayList<>();
        for (int i = 0; i < typeConfidence.length; i += 2) found.add(new DetectedActivity(typeConfidence[i], typeConfidence[i + 1]));
        Intent intent = new Intent(app, ActivityIntentService.class).putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
                new ActivityRecognitionResult(found, System.currentTimeMillis(), 0));
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(ActivityIntentService.class, intent).create().handleIntent();
        idleMainLooper();
    }

    private static double lastLat(User user) {
        JsonObject loc = Server.SERVER.user(user.id).getAsJsonObject("location");
        // Returns 0 while the server holds no location, so a test can wait for the first upload
        // with lastLat != 0.
        return loc == null ? 0 : loc.get("lat").getAsDouble();
    }

    @Test
    public void j13TrackingUploadsTheNoiseFilteredPointAndStopEndsIt() throws Exception {
        User user = Server.signInApp("Track");
        // Uploads are counted first so the assertion below counts only this test's.
        int uploads = Server.SERVER.received("/api/user/location/update").size();
        event(PrefsHelper.getCookie(app), "Run", -5, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FusedLocationService service = Robolectric.buildService(FusedLocationService.class).create().get();
        // Four fixes lie within 0.0005 degrees of each other, then 11.0, 21.0 jumps over 100 km;
        // the next call adds a coarse fix of 50 m accuracy.
        fixes(5, 10.0, 20.0, 10.00015, 20.00015, 10.0002, 20.0002, 10.0005, 20.0005, 11.0, 21.0);
        fixes(50, 12.0, 22.0);
        activity(DetectedActivity.WALKING, 80);
        // Advancing the looper 60 s runs timed work the service posted.
        idleMainLooper(60, TimeUnit.SECONDS);
        Server.waitFor(() -> lastLat(user) != 0);
        // The uploaded point is 10.00015, neither the jump to 11.0 nor the coarse 12.0, and the
        // whole batch makes exactly one upload.
        assertEquals(10.00015, lastLat(user), 1e-9);
        assertEquals(uploads + 1, Server.SERVER.received("/api/user/location/update").size());
        // A failed events check (a stale session) still schedules the next one.
        Server.SERVER.expireSessions();
        app.sendBroadcast(new Intent("com.belnevo.skynetx.linked.verify"));
        Server.waitFor(() -> service.mServiceHandler.hasMessages(10110));

        // The stop broadcast makes the service stop itself.
        app.sendBroadcast(new Intent("com.belnevo.skynetx.linked.stop"));
        idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void j14StaleSessionSignsInAgainAndTheNextCallPasses() throws Exception {
        User user = Server.signInApp("Stale");
        String old = PrefsHelper.getCookie(app);
        event(old, "Brunch", 60, null);
        // Expiring sessions after the event exists makes the app's next call fail, so the home
        // fetch must sign in again before it succeeds.
        Server.SERVER.expireSessions();
        int auths = Server.SERVER.received("/api/user/auth").size();
        MainActivity main = main();
        Server.waitFor(() -> PrefsHelper.getEvents(app).size() == 1);
        // Exactly one extra auth call and a changed cookie are expected.
        assertEquals(auths + 1, Server.SERVER.received("/api/user/auth").size());
        assertNotEquals(old, PrefsHelper.getCookie(app));
        assertEquals(Arrays.asList("Brunch"), texts(main.findViewById(R.id.events_recycler_view), R.id.contact_name));

        // A tracking upload on a stale session signs in again too, and the next upload passes.
        String stale = PrefsHelper.getCookie(app);
        Server.SERVER.expireSessions();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(FusedLocationService.class).create();
        // Three fixes at 10.0 and a minute of looper time start an upload on the stale session;
        // polling for a new cookie shows it signed in again.
        fixes(5, 10.0, 20.0, 10.0, 20.0, 10.0, 20.0);
        idleMainLooper(60, TimeUnit.SECONDS);
        Server.waitFor(() -> !stale.equals(PrefsHelper.getCookie(app)));
        // Fixes at 10.01, about 1.1 km north, plus walking at 90, make another upload, which must
        // land with the renewed session.
        fixes(5, 10.01, 20.0, 10.01, 20.0, 10.01, 20.0);
        activity(DetectedActivity.WALKING, 90);
        idleMainLooper(60, TimeUnit.SECONDS);
        Server.waitFor(() -> lastLat(user) == 10.01);

        // A session that can't be renewed (the account is gone) fetches the events once more, not forever.
        Server.call("DELETE", "/api/user/" + user.id, null, PrefsHelper.getCookie(app));
        int fetches = Server.SERVER.received("/api/event/" + user.id).size();
        reopenHome(main);
        // fetches + 2 is the bound: the failing fetch plus one retry.
        Server.waitFor(() -> Server.SERVER.received("/api/event/" + user.id).size() >= fetches + 2);
        // Five rounds of 100 ms sleep and idling give any further retries time to show before the
        // count is checked again.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            idleMainLooper();
        }
        assertEquals(fetches + 2, Server.SERVER.received("/api/event/" + user.id).size());
    }

    /** The platform-location sibling of the tracking service: stop, a failed check, metres, a second start. */
    @Test
    public void locationServiceStopsRechecksAfterAFailureAndUploadsANetworkMove() throws Exception {
        User user = Server.signInApp("Sibling");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller keeps the service so it can be started twice and destroyed later.
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class).create();
        String stale = PrefsHelper.getCookie(app);
        Server.SERVER.expireSessions();
        // A failed events check still schedules the next one.
        app.sendBroadcast(new Intent("com.belnevo.skynetx.linked.verify"));
        // A new cookie shows the failed check signed in again; the handler must still hold a
        // message with what 10110.
        Server.waitFor(() -> !stale.equals(PrefsHelper.getCookie(app)));
        assertTrue(c.get().mServiceHandler.hasMessages(10110));

        // Two start commands, with start ids 1 and 2, run before any fix.
        c.startCommand(0, 1).startCommand(0, 2);
        fixes(5, 10.0, 20.0);
        Server.waitFor(() -> lastLat(user) == 10.0);
        // A network fix 5.5 km away is a real move.
        Location net = new Location(LocationManager.NETWORK_PROVIDER);
        net.setLatitude(10.05);
        net.setLongitude(20.0);
        net.setAccuracy(4);
        net.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(net);
        Server.waitFor(() -> lastLat(user) == 10.05);

        app.sendBroadcast(new Intent("com.belnevo.skynetx.linked.stop"));
        idleMainLooper();
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Started twice, it leaves no listener behind when destroyed.
        c.destroy();
        // After destroy, two 1 m GPS fixes and a 300 ms wait must add no upload.
        int uploads = Server.SERVER.received("/api/user/location/update").size();
        fixes(1, 11.0, 21.0, 11.0, 21.0);
        Thread.sleep(300);
        idleMainLooper();
        assertEquals(uploads, Server.SERVER.received("/api/user/location/update").size());
    }

    @Test
    public void gpsOffWarnsAndOffersLocationSettings() throws Exception {
        Server.signInApp("NoGps");
        // GPS is disabled before the activity builds, so its start shows the warning; OK opens the
        // system location settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main();
        assertEquals(app.getString(R.string.gps_disabled_message), dialogText());
        dialogOk();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void trackingKeepsRunningOnlyForAnOngoingEventTheUserAcceptedAndHasNotReached() throws Exception {
        User user = Server.signInApp("Rejects");
        User bob = Server.newUser("Bob");
        String bobCookie = Server.signIn(bob);
        // The event began five minutes ago at 10.0, 20.0 in a group with the user, who rejects it;
        // it still loads, but no tracking service starts.
        String id = event(bobCookie, "Rave", -5, group(bobCookie, "Ravers", user), ",\"location\":{\"lat\":10.0,\"lng\":20.0}");
        Server.call("PUT", "/api/event/reject/" + user.id, "{\"_id\":\"" + id + "\"}", PrefsHelper.getCookie(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main();
        Server.waitFor(() -> PrefsHelper.getEvents(app).size() == 1);
        assertNull(shadowOf(app).getNextStartedService());
        FusedLocationService service = Robolectric.buildService(FusedLocationService.class).create().get();
        // A verify broadcast on a service whose only event is rejected makes it stop.
        app.sendBroadcast(new Intent("com.belnevo.skynetx.linked.verify"));
        Server.waitFor(() -> shadowOf(service).isStoppedBySelf());

        // After accepting, verify keeps a new service running with message 10110 posted again.
        Server.call("PUT", "/api/event/accept/" + user.id, "{\"_id\":\"" + id + "\"}", PrefsHelper.getCookie(app));
        FusedLocationService again = Robolectric.buildService(FusedLocationService.class).create().get();
        app.sendBroadcast(new Intent("com.belnevo.skynetx.linked.verify"));
        Server.waitFor(() -> again.mServiceHandler.hasMessages(10110));
        assertFalse(shadowOf(again).isStoppedBySelf());

        // Fixes exactly at the event location upload 10.0; the next verify then stops the service,
        // the event having been reached.
        fixes(5, 10.0, 20.0, 10.0, 20.0, 10.0, 20.0);
        idleMainLooper(60, TimeUnit.SECONDS);
        Server.waitFor(() -> lastLat(user) == 10.0);
        app.sendBroadcast(new Intent("com.belnevo.skynetx.linked.verify"));
        Server.waitFor(() -> shadowOf(again).isStoppedBySelf());
    }

    @Test
    public void pushRulesWordingDroppingAndEventDeepLinks() throws Exception {
        // Before sign-in a push posts no notification.
        push("user_linked", "{\"name\":\"Bob\"}");
        assertNull(lastNotification());
        User user = Server.signInApp("Rules");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        User bob = Server.newUser("Bob"), carol = Server.newUser("Carol");
        String bobCookie = Server.signIn(bob), carolCookie = Server.signIn(carol);
        // The group starts with a third user only; adding the signed-in user afterwards gives the
        // wording "You were added to Solo".
        String groupId = group(bobCookie, "Solo", carol);
        Server.call("POST", "/api/group/member/add", "group_id=" + groupId + "&user_to_add_id=" + user.id + "&user_who_added=" + bob.id, bobCookie);
        pushLast(user);
        assertEquals("You were added to Solo", lastNotification().extras.getString(Notification.EXTRA_TEXT));

        // An ongoing group event accepted by another member yields a push that starts
        // FusedLocationService, though the user has not accepted.
        String id = event(bobCookie, "Hike", -5, groupId);
        Server.call("PUT", "/api/event/accept/" + carol.id, "{\"_id\":\"" + id + "\"}", carolCookie);
        pushLast(user);
        assertEquals(FusedLocationService.class.getName(), classOf(shadowOf(app).getNextStartedService()));
        // The tap opens MainActivity, which, with the user not yet accepted, forwards to
        // EventInvitationActivity; pause() stops the activity at paused.
        Robolectric.buildActivity(MainActivity.class, tap(lastNotification())).setup().pause();
        assertEquals(EventInvitationActivity.class.getName(), classOf(shadowOf(app).getNextStartedActivity()));

        // Once the user has accepted, the same kind of notification opens MainActivity on
        // EventDetailsFragment.
        Server.call("PUT", "/api/event/accept/" + user.id, "{\"_id\":\"" + id + "\"}", PrefsHelper.getCookie(app));
        Server.call("PUT", "/api/event/accept/" + carol.id, "{\"_id\":\"" + id + "\"}", carolCookie);
        pushLast(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(lastNotification())).setup().get();
        assertTrue(top(main) instanceof EventDetailsFragment);
    }

    @Test
    public void trackingUploadsOnlyAfterMovingFarEnough() throws Exception {
        User user = Server.signInApp("Mover");
        int uploads = Server.SERVER.received("/api/user/location/update").size();
        event(PrefsHelper.getCookie(app), "Walk", -5, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(FusedLocationService.class).create();
        // Three fixes at 10.0 and a minute give the first upload.
        fixes(5, 10.0, 20.0, 10.0, 20.0, 10.0, 20.0);
        idleMainLooper(60, TimeUnit.SECONDS);
        Server.waitFor(() -> lastLat(user) == 10.0);
        // 0.0002 degrees is about 22 m; the final count of uploads + 2 allows no upload for this
        // round even with walking at 90.
        fixes(5, 10.0002, 20.0, 10.0002, 20.0, 10.0002, 20.0);
        activity(DetectedActivity.WALKING, 90);
        idleMainLooper(60, TimeUnit.SECONDS);
        fixes(5, 10.01, 20.0, 10.01, 20.0, 10.01, 20.0);
        // 10.01 is about 1.1 km away, but STILL at 55 is the most confident activity here.
        activity(DetectedActivity.WALKING, 40, DetectedActivity.RUNNING, 20, DetectedActivity.STILL, 55);
        idleMainLooper(60, TimeUnit.SECONDS);
        fixes(5, 10.01, 20.0, 10.01, 20.0, 10.01, 20.0);
        // With no STILL reported, walking at 40 and running at 20 leave 10.01 as the final point;
        // uploads + 2 allows just one 10.01 upload besides the first.
        activity(DetectedActivity.WALKING, 40, DetectedActivity.RUNNING, 20);
        idleMainLooper(60, TimeUnit.SECONDS);
        Server.waitFor(() -> lastLat(user) == 10.01);
        assertEquals(uploads + 2, Server.SERVER.received("/api/user/location/update").size());
    }
}
