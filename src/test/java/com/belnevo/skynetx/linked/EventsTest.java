/*
 * Robolectric tests that drive MainActivity through creating, editing, deleting and answering
 * events, the attendee list and its map, and check each result against the events, groups and
 * images held by Server.SERVER. setUp gives the app its permissions, signs in a user, adds two
 * more users as device contacts and builds the activity, which every test then steers by clicking
 * views and menu items. The helpers split into three kinds: at and fromHome wait for a screen to
 * come up; event, answer, locate and photo put data on the server with each user's own sign-in;
 * map, markers and tap reach into GoogleMap's private fields to read and click its markers. The
 * server is shared by all tests, so lookups filter by owner or id.
 */
package com.belnevo.skynetx.linked;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevo.skynetx.linked.adapters.EventMemberAdapter;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.GeoSearchResult;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.PresentableContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.events.EventAttendeesFragment;
import com.belnevo.skynetx.linked.events.EventAttendeesMapFragment;
import com.belnevo.skynetx.linked.events.EventDetailsFragment;
import com.belnevo.skynetx.linked.events.EventInvitationActivity;
import com.belnevo.skynetx.linked.events.ImagesActivity;
import com.belnevo.skynetx.linked.events.PersonDetailsActivity;
import com.belnevo.skynetx.linked.location.TrackingActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.belnevo.skynetx.linked.events.CreateEventPart1Fragment;
import com.belnevo.skynetx.linked.events.CreateEventPart2Fragment;
import com.belnevo.skynetx.linked.events.CreateEventPart3Fragment;
import com.belnevo.skynetx.linked.events.CreateEventPart4Fragment;
import com.belnevo.skynetx.linked.events.CreateEventSelectPeopleFragment;
import com.belnevo.skynetx.linked.events.EventPreviewFragment;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.main.fragments.HomeFragment;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.belnevo.skynetx.linked.Server.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20-J27: events, from home to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * me is the user returned by Server.signInApp; ana and bob are new server users that also
     * appear as device contacts.
     */
    private User me, ana, bob;
    private MainActivity main;
    private org.robolectric.android.controller.ActivityController<MainActivity> ctl;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity is built, so contact reading, the camera and picture storage
        // don't prompt during a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Server.resetFileProvider();
        me = Server.signInApp("Me");
        ana = Server.newUser("Ana");
        bob = Server.newUser("Bob");
        // Cleared first so rows from another test don't show in the people picker; each row is
        // {id, name, phone}.
        GroupsContactsTest.Contacts.ROWS.clear();
        GroupsContactsTest.Contacts.ROWS.add(new String[]{"1", "Ana", ana.phone});
        GroupsContactsTest.Contacts.ROWS.add(new String[]{"2", "Bob", bob.phone});
        Robolectric.setupContentProvider(GroupsContactsTest.Contacts.class, "com.android.contacts");
        // setup() runs the activity up to resumed; ctl is kept so tests can pause and resume it to
        // make screens reload.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
    }

    private Object top() {
        // The fragment of the entry at the top of MainActivity's fragment stack.
        return main.mFragmentsController.peek().fragment;
    }

    private View topView() {
        return ((Fragment) top()).getView();
    }

    /** Waits until a screen of that type is on top with its view, and returns the view. */
    private View at(Class<?> type) throws Exception {
        Server.waitFor(() -> type.isInstance(top()) && topView() != null);
        // A second of idle main-looper time lets posted work and transitions run before the view
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return topView();
    }

    /** The texts of a list's rows: names, and section titles as "title count". */
    private static List<String> rows(View root, int listId) {
        row(root, listId, "");
        RecyclerView list = root.findViewById(listId);
        List<String> out = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are left out; a child with
        // neither a name nor a section title adds nothing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(R.id.contact_name), title = child.findViewById(R.id.subsection_title);
            // A section row gives its title, a space and its count text, for example "Upcoming
            // events" and "(1)" give "Upcoming events (1)".
            if (name != null) out.add(name.getText().toString());
            else if (title != null) out.add(title.getText() + " " + ((TextView) child.findViewById(R.id.subsection_count)).getText());
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** This test's event of that name: other tests' events stay on the shared server. */
    private JsonObject stored(String name) {
        // Returns the first match, or null when this user owns no event of that name.
        for (JsonObject e : Server.SERVER.events())
            if (e.get("name").getAsString().equals(name) && e.get("owner").getAsString().equals(me.id)) return e;
        return null;
    }

    private String groupOf(String name, User... members) throws Exception {
        StringBuilder ids = new StringBuilder();
        // Builds a JSON string array of ids: for (bob) it is ["<bob.id>"], and each id after the
        // first is preceded by a comma.
        for (User m : members) ids.append(ids.length() == 0 ? "" : ",").append('"').append(m.id).append('"');
        // Posts with me as admin and me's session, and returns the new group's _id from the reply.
        return new Gson().fromJson(Server.call("POST", "/api/group", "{\"name\":\"" + name + "\",\"admin\":\""
                + me.id + "\",\"members\":[" + ids + "]}", Server.signIn(me)), JsonObject.class).get("_id").getAsString();
    }

    /** Home's new-event button, then name, date and time on step one. */
    private void stepOne(String name, Calendar when) throws Exception {
        // Starts from the home screen, so callers must be on or able to reach HomeFragment.
        at(HomeFragment.class).findViewById(R.id.add_event_button).performClick();
        View view = at(CreateEventPart1Fragment.class);
        ((EditText) view.findViewById(R.id.create_event_part_1_name)).setText(name);
        view.findViewById(R.id.create_event_part_1_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view.findViewById(R.id.create_event_part_1_time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view.findViewById(R.id.create_event_next).performClick();
        // Returns only once step two is on top with its view.
        at(CreateEventPart2Fragment.class);
    }

    /** Step four: picks the people by their row names, and the photo from the camera. */
    private void stepFour(boolean photo, String... people) throws Exception {
        topView().findViewById(R.id.create_event_part_4_add_people_button).performClick();
        at(CreateEventSelectPeopleFragment.class);
        View select = topView();
        for (String p : people) {
            // The picker fills its list asynchronously, so each name is waited for; group rows
            // such as "Family" sit in the same list as contacts.
            Server.waitFor(() -> row(select, R.id.create_event_select_people_recycle_view, p) != null);
            row(select, R.id.create_event_select_people_recycle_view, p).performClick();
        }
        select.findViewById(R.id.select_people_next).performClick();
        at(CreateEventPart4Fragment.class);
        if (!photo) return;
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE, so a lookup for a camera app finds one
        // and the picture button starts a capture.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        topView().findViewById(R.id.create_event_part_4_picture_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_picture_button).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 90x160 JPEG to the app's external Pictures folder under the file name of the
        // capture's EXTRA_OUTPUT uri, where a camera app would have saved it.
        try (FileOutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getLastPathSegment()))) {
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The capture result leads to a crop activity, whose RESULT_OK with an empty intent
        // completes the picture and shows the indicator.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, topView().findViewById(R.id.create_event_part_4_picture_indicator).getVisibility());
    }

    @Test
    public void createDurationEventWithPeopleAndPhoto() throws Exception {
        // Family holds bob only, so bob reaches the event through the group while ana is picked
        // directly.
        groupOf("Family", bob);
        main.findViewById(R.id.main_tab_bar_groups).performClick();
        at(com.belnevo.skynetx.linked.groups.GroupsFragment.class);
        main.findViewById(R.id.main_tab_bar_home).performClick();
        // Tomorrow at 20:00, so the event lands under upcoming events.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        when.set(Calendar.HOUR_OF_DAY, 20);
        when.set(Calendar.MINUTE, 0);
        stepOne("Dinner", when);
        topView().findViewById(R.id.create_event_part_2_duration_button).performClick();
        // The duration picker is a DialogFragment tagged "dialog"; its default is accepted
        // unchanged.
        Server.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((android.support.v7.app.AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Next stays disabled until a duration is set, so the test waits for it.
        Server.waitFor(() -> topView().findViewById(R.id.create_event_next).isEnabled());
        topView().findViewById(R.id.create_event_next).performClick();
        at(CreateEventPart4Fragment.class);
        stepFour(true, "Ana", "Family");

        topView().findViewById(R.id.create_event_preview).performClick();
        at(EventPreviewFragment.class);
        View preview = topView();
        assertEquals("Dinner", text(preview, R.id.event_details_name));
        // Either the 24-hour or the 12-hour form, depending on the device's time format.
        assertTrue(text(preview, R.id.event_details_start_date).contains("20:00") || text(preview, R.id.event_details_start_date).contains("8:00"));
        assertEquals("2", text(preview, R.id.event_details_members_count));
        // The default duration shows as 2 hours and 0 minutes here, and is stored below as 120
        // minutes.
        assertEquals(main.getString(R.string.duration_text, 2, 0), text(preview, R.id.event_details_type_text));
        // Back from the preview returns to step four, whose next button then submits the event.
        main.onBackPressed();

        at(CreateEventPart4Fragment.class);
        topView().findViewById(R.id.create_event_next).performClick();
        // Waits for both the stored event and the screen that follows submitting.
        Server.waitFor(() -> stored("Dinner") != null && top() instanceof EventPreviewFragment);
        JsonObject dinner = stored("Dinner");
        assertEquals(120, dinner.get("duration").getAsInt());
        assertTrue(dinner.get("image").getAsString().startsWith("http"));
        // Only the owner is on the event's status list, already accepted; the invited people are
        // held by the event's group.
        assertEquals("[{\"member\":\"" + me.id + "\",\"status\":\"ACCEPTED\"}]", dinner.get("members_with_status").toString());
        JsonObject group = null;
        for (JsonObject g : Server.SERVER.groups()) if (g.get("_id").getAsString().equals(dinner.get("group").getAsString())) group = g;
        // The group is named "GROUP_" plus the event name, marked silent, and holds both ana and
        // bob.
        assertEquals("GROUP_Dinner", group.get("name").getAsString());
        assertTrue(group.get("isSilent").getAsBoolean());
        assertTrue(group.get("members").toString().contains(ana.id) && group.get("members").toString().contains(bob.id));

        main.findViewById(R.id.main_tab_bar_home).performClick();
        at(HomeFragment.class);
        Server.waitFor(() -> rows(topView(), R.id.events_recycler_view).contains("Dinner"));
        List<String> home = rows(topView(), R.id.events_recycler_view);
        // The Dinner row must directly follow the upcoming-events header with count 1.
        assertEquals(home.indexOf(main.getString(R.string.upcoming_events) + " (1)") + 1, home.indexOf("Dinner"));
    }

    @Test
    public void pickedPeopleAndGroupsReadBackFromTheirJson() {
        Group family = new Group();
        family.name = "Family";
        PresentableContainer picked = new PresentableContainer();
        picked.addAll(List.of(ana, family));
        // A round trip through JSON keeps the order of the entries and brings each back as its own
        // type, User then Group.
        PresentableContainer back = PresentableContainer.getFromJson(picked.toJsonString());
        assertEquals(ana.phone, ((User) back.get(0)).phone);
        assertEquals("Family", ((Group) back.get(1)).name);
    }

    /** The device's geocoder: knows one address. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "1 Quay St");
            // Only the exact point 51.5, -0.1 has an address; the tests pass these same literals,
            // so exact double comparison matches.
            return lat == 51.5 && lng == -0.1 ? List.of(address) : List.of();
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void createPlaceEventGoesThroughTheMap() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        stepOne("Picnic", when);
        topView().findViewById(R.id.create_event_part_2_location_button).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The place autocomplete result is returned straight to the activity, as if the user had
        // chosen a place.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE,
                new Place("p1", "Quay", "1 Quay St", new LatLng(51.5, -0.1))));
        topView().findViewById(R.id.create_event_next).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The second press comes while step three is still loading, and per the test it must not
        // move on.
        topView().findViewById(R.id.create_event_next).performClick(); // before the map has arrived: nothing
        at(CreateEventPart3Fragment.class);
        Server.waitFor(() -> true);
        topView().findViewById(R.id.create_event_next).performClick();
        at(CreateEventPart4Fragment.class);
        stepFour(false, "Ana");
        topView().findViewById(R.id.create_event_next).performClick();
        Server.waitFor(() -> stored("Picnic") != null);
        JsonObject location = stored("Picnic").getAsJsonObject("location");
        // The stored location keeps the picked coordinates and the address "1 Quay St".
        assertEquals(51.5, location.get("lat").getAsDouble(), 1e-9);
        assertEquals(-0.1, location.get("lng").getAsDouble(), 1e-9);
        assertEquals("1 Quay St", location.get("address").getAsString());
    }

    @Test
    public void placeSearchResultShowsEveryAddressLine() {
        Address quay = new Address(Locale.UK);
        quay.setFeatureName("Quay");
        quay.setAddressLine(0, "1 Quay St");
        // With one address line, the address is that line and toString is the feature name, a
        // comma and the line.
        assertEquals("1 Quay St", new GeoSearchResult(quay).getAddress());
        assertEquals("Quay, 1 Quay St", new GeoSearchResult(quay).toString());
        quay.setAddressLine(1, "Leeds");
        quay.setAddressLine(2, "UK");
        // With three lines, the first line is followed by a newline and the others by ", ", giving
        // "1 Quay St\nLeeds, UK"; toString runs the lines together with no separator.
        assertEquals("1 Quay St\nLeeds, UK", new GeoSearchResult(quay).getAddress());
        assertEquals("Quay, 1 Quay StLeedsUK", new GeoSearchResult(quay).toString());
    }

    /**
     * The start date format sent to the server: UTC wall time with no zone suffix.
     */
    private static final java.time.format.DateTimeFormatter UTC = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** An event made on the server by its owner, started minutes from now, with the given members. */
    private Event event(User owner, String name, int startIn, int duration, String extra, User... members) throws Exception {
        // Members go in as {"_id": ...} objects inside the group; startIn is in minutes and may be
        // negative, so -30 with duration 120 gives an event that has already started.
        StringBuilder ids = new StringBuilder();
        for (User m : members) ids.append(ids.length() == 0 ? "" : ",").append("{\"_id\":\"").append(m.id).append("\"}");
        String start = java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).plusMinutes(startIn).format(UTC);
        // extra is pasted after the duration as raw JSON, so it must be empty or begin with a
        // comma.
        return Event.getFromJson(Server.call("POST", "/api/event", "{\"name\":\"" + name + "\",\"start_date\":\"" + start
                + "\",\"duration\":" + duration + extra + ",\"group\":{\"members\":[" + ids + "]}}", Server.signIn(owner)));
    }

    private void answer(User who, Event e, String how) throws Exception {
        // how is the path segment "accept" or "reject", sent with the answering user's own
        // session.
        Server.call("PUT", "/api/event/" + how + "/" + who.id, "{\"_id\":\"" + e.id + "\"}", Server.signIn(who));
    }

    private void locate(User who, double lat, double lng) throws Exception {
        // Stores the user's current position on the server.
        Server.call("PUT", "/api/user/location/update", "{\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "}}", Server.signIn(who));
    }

    private Image photo(User who, Event e, double lat, double lng) throws Exception {
        // Posts an image record for the event at the given point, made by that user; the reply is
        // read as an Image.
        return new Gson().fromJson(Server.call("PUT", "/api/image", "{\"event\":\"" + e.id + "\",\"image\":\"" + Server.SERVER.url()
                + "/none.jpg\",\"lat\":" + lat + ",\"lng\":" + lng + "}", Server.signIn(who)), Image.class);
    }

    /** Opens an event from the home list. */
    private View details(String name) throws Exception {
        fromHome(name);
        return at(EventDetailsFragment.class);
    }

    private void fromHome(String name) throws Exception {
        // A pause and resume makes the home screen load its events again, so events just made on
        // the server appear.
        ctl.pause().resume();
        View home = at(HomeFragment.class);
        Server.waitFor(() -> row(home, R.id.events_recycler_view, name) != null);
        row(home, R.id.events_recycler_view, name).performClick();
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(GoogleMap map) throws Exception {
        // Reads GoogleMap's private mMarkers list, which holds the markers added to the map.
        java.lang.reflect.Field f = GoogleMap.class.getDeclaredField("mMarkers");
        f.setAccessible(true);
        return (List<Marker>) f.get(map);
    }

    private static GoogleMap map(Object owner) throws Exception {
        // Reads the owner's private mMap field, present on both the attendee map fragment and the
        // tracking activity.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField("mMap");
        f.setAccessible(true);
        return (GoogleMap) f.get(owner);
    }

    private static List<String> titles(GoogleMap map) throws Exception {
        List<String> out = new ArrayList<>();
        for (Marker m : markers(map)) out.add(m.getTitle());
        return out;
    }

    @Test
    public void detailsRenameRemoveImageDeleteAndExit() throws Exception {
        // me's event with an image, starting in an hour and lasting two, with ana invited.
        event(me, "Dinner", 60, 120, ",\"image\":\"http://img/1.jpg\"", ana);
        View view = details("Dinner");
        assertEquals("Dinner", text(view, R.id.event_details_name));
        // Edit leads to step one; saving there returns to the details of the renamed event.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        ((EditText) at(CreateEventPart1Fragment.class).findViewById(R.id.create_event_part_1_name)).setText("Supper");
        shadowOf(main).clickMenuItem(R.id.action_save_and_exit);
        Server.waitFor(() -> stored("Supper") != null);
        View renamed = at(EventDetailsFragment.class);
        assertEquals("Supper", text(renamed, R.id.event_details_name));
        shadowOf(main).clickMenuItem(R.id.action_delete_image);
        // Deleting the image leaves an empty image string on the server rather than removing the
        // field.
        Server.waitFor(() -> stored("Supper").get("image").getAsString().isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_delete);
        click(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the event is gone from the server.
        Server.waitFor(() -> stored("Supper") == null);

        Event lunch = event(ana, "Lunch", 60, 60, "", me);
        answer(me, lunch, "accept");
        details("Lunch");
        // For an event owned by someone else the menu offers exit; confirming removes me from the
        // event's group.
        shadowOf(main).clickMenuItem(R.id.action_exit);
        click(DialogInterface.BUTTON_POSITIVE);
        Server.waitFor(() -> !groupMembers(lunch).contains(me.id));
    }

    @Test
    public void editingAnEventOfOnePersonAddsPeople() throws Exception {
        Event tea = event(me, "Tea", 60, 60, "", ana);
        details("Tea");
        // A copy of the event with no group and one person, sent to step four in editing mode.
        Event edited = Event.getFromJson(tea.toJsonString());
        edited.group = null;
        edited.person = ana;
        CreateEventPart4Fragment four = new CreateEventPart4Fragment();
        four.setArguments(new android.os.Bundle());
        four.getArguments().putString("current_event", edited.toJsonString());
        four.getArguments().putBoolean("is_editing", true);
        main.attachFragment(four, true, true, false);
        at(CreateEventPart4Fragment.class);
        stepFour(false, "Bob");
        topView().findViewById(R.id.create_event_next).performClick();
        // Bob is added to the original event's group, and saving returns to the details screen.
        Server.waitFor(() -> groupMembers(tea).contains(bob.id) && top() instanceof EventDetailsFragment);
    }

    private String groupMembers(Event e) {
        // Returns the group's member list as JSON text, or "" when no group has that id, so
        // contains checks fail.
        for (JsonObject g : Server.SERVER.groups()) if (g.get("_id").getAsString().equals(e.group.id)) return g.get("members").toString();
        return "";
    }

    private String status(Event e, User who) {
        // Returns the member's status from the stored event; an unknown event or member gives
        // "WAITLISTED".
        for (JsonObject ev : Server.SERVER.events())
            if (ev.get("_id").getAsString().equals(e.id))
                for (com.google.gson.JsonElement a : ev.getAsJsonArray("members_with_status"))
                    if (a.getAsJsonObject().get("member").getAsString().equals(who.id)) return a.getAsJsonObject().get("status").getAsString();
        return "WAITLISTED";
    }

    @Test
    public void invitationAcceptOrReject() throws Exception {
        Event party = event(ana, "Party", 60, 60, "", me, bob);
        fromHome("Party");
        Intent open = shadowOf(main).getNextStartedActivity();
        EventInvitationActivity invite = Robolectric.buildActivity(EventInvitationActivity.class, open).setup().get();
        assertEquals("Party", ((TextView) invite.findViewById(R.id.event_details_name)).getText().toString());
        invite.findViewById(R.id.accept_event).performClick();
        Server.waitFor(invite::isFinishing);
        assertEquals("ACCEPTED", status(party, me));
        assertEquals(MainActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());

        // Stores bob and his session, so the second invitation screen, built from the same intent,
        // answers as bob.
        com.belnevo.skynetx.linked.persistence.PrefsHelper.putUser(main, bob);
        com.belnevo.skynetx.linked.persistence.PrefsHelper.putCookie(main, Server.signIn(bob));
        EventInvitationActivity other = Robolectric.buildActivity(EventInvitationActivity.class, open).setup().get();
        other.findViewById(R.id.reject_event).performClick();
        Server.waitFor(other::isFinishing);
        assertEquals("REJECTED", status(party, bob));
    }

    /** An ongoing event of mine: Ana accepted, Bob pending, Dan declined. */
    private Event ongoing(String extra) throws Exception {
        // Dan is a new user, so the attendee list gets a declined section.
        User dan = Server.newUser("Dan");
        // Started 30 minutes ago with 120 minutes to run, so the event is ongoing; bob never
        // answers.
        Event e = event(me, "Walk", -30, 120, extra, ana, bob, dan);
        answer(ana, e, "accept");
        answer(dan, e, "reject");
        return e;
    }

    private View attendees() throws Exception {
        details("Walk").findViewById(R.id.see_members_button).performClick();
        return at(EventAttendeesFragment.class);
    }

    @Test
    public void attendeesBySectionWithMapAction() throws Exception {
        ongoing("");
        View view = attendees();
        // me counts as attending next to ana, giving "(2)"; bob is pending and dan declined, one
        // each.
        assertEquals(List.of(main.getString(R.string.event_attendees_attending) + " (2)", "Ana", "Me",
                main.getString(R.string.event_attendees_pending) + " (1)", "Bob",
                main.getString(R.string.event_attendees_declined) + " (1)", "Dan"), rows(view, R.id.attendees_list));
        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_map).isVisible());

        // Two backs return to home before the second event is opened.
        main.onBackPressed();
        main.onBackPressed();
        answer(me, event(ana, "Rave", -30, 120, "", me), "reject");
        details("Rave").findViewById(R.id.see_members_button).performClick();
        at(EventAttendeesFragment.class);
        assertTrue(!((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_map).isVisible());
    }

    @Test
    public void attendeesMapMarkersPhotosAndFullScreen() throws Exception {
        // The event's place is 51.5, -0.1, where me is located below.
        Event walk = ongoing(",\"location\":{\"lat\":51.5,\"lng\":-0.1,\"address\":\"Quay\"}");
        locate(ana, 51.4, -0.2);
        locate(me, 51.5, -0.1);
        // bob is pending, so his position must not get a marker.
        locate(bob, 51.6, -0.3);
        // An image ana posted before the map opens; its id later tells it apart from the new one.
        Image old = photo(ana, walk, 51.45, -0.15);
        attendees();
        shadowOf(main).clickMenuItem(R.id.action_map);
        View view = at(EventAttendeesMapFragment.class);
        GoogleMap map = map(top());
        Server.waitFor(() -> titlesOf(map).containsAll(List.of("Ana", "Me", main.getString(R.string.image_title))));
        assertTrue(!titlesOf(map).contains("Bob"));
        // I uploaded my position at the place: the map's event has me reached (green), Ana not
        java.lang.reflect.Field shown = EventAttendeesMapFragment.class.getDeclaredField("mCurrentEvent");
        shown.setAccessible(true);
        // Reads the map fragment's private mCurrentEvent: me stands at the event's place and
        // counts as reached, ana does not.
        assertTrue(((Event) shown.get(top())).hasMemberReached(me) && !((Event) shown.get(top())).hasMemberReached(ana));

        // The stored user has no position yet, so adding an image only shows an error toast.
        view.findViewById(R.id.add_image_button).performClick(); // no position of mine stored yet
        assertEquals(main.getString(R.string.add_image_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Reloads me from the server, position included, so the next press can add an image.
        com.belnevo.skynetx.linked.persistence.PrefsHelper.putUser(main, new Gson().fromJson(Server.SERVER.user(me.id), User.class));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        view.findViewById(R.id.add_image_button).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // The new image reaches the server and the map then shows two image markers.
        Server.waitFor(() -> Server.SERVER.received("/api/image").size() > 0 && count(titlesOf(map), main.getString(R.string.image_title)) == 2);

        view.findViewById(R.id.full_screen_mode_button).performClick();
        // Full-screen mode hides the attendee list and a second press shows it again.
        assertEquals(View.GONE, view.findViewById(R.id.attendees_list).getVisibility());
        view.findViewById(R.id.full_screen_mode_button).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.attendees_list).getVisibility());

        // J25: my photo's marker opens the images at it; I delete it
        Marker mine = null, ana1 = null;
        for (Marker m : markers(map)) {
            // The image marker whose id differs from ana's earlier image is the one just added.
            if (m.getTag() instanceof Image && !((Image) m.getTag()).id.equals(old.id)) mine = m;
            if ("Ana".equals(m.getTitle())) ana1 = m;
        }
        tap(map, mine);
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        android.support.v4.view.ViewPager pager = images.findViewById(R.id.image_slider_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Tapping an image marker opens ImagesActivity on both images, starting with the tapped
        // one.
        assertEquals(((Image) mine.getTag()).id, ((com.belnevo.skynetx.linked.adapters.ImagesSliderAdapter) pager.getAdapter()).getImage(0).id);
        shadowOf(images).clickMenuItem(R.id.action_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming the delete, the slider drops to one image and the server keeps only
        // ana's.
        Server.waitFor(() -> pager.getAdapter().getCount() == 1);
        assertEquals(old.id, new Gson().fromJson(Server.call("GET", "/api/image/event/" + walk.id, null, Server.signIn(me)), Image[].class)[0].id);
        // A pause and resume reloads the map, leaving one image marker.
        ctl.pause().resume();
        assertEquals(1, count(titlesOf(map), main.getString(R.string.image_title)));

        // J26: a member's marker opens the person
        tap(map, ana1);
        PersonDetailsActivity person = Robolectric.buildActivity(PersonDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Ana", person.getTitle().toString());
        assertTrue(person.findViewById(R.id.image) instanceof android.widget.ImageView);
        ctl.pause(); // stops the map's polling, which would otherwise reach the server during later tests
    }

    @Test
    public void peoplePickerAsksForContactsOnceWhenDenied() throws Exception {
        // Denied before the picker opens, so it asks for the permission once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        CreateEventSelectPeopleFragment select = new CreateEventSelectPeopleFragment();
        select.setArguments(new android.os.Bundle());
        select.getArguments().putString("current_event", new Event().toJsonString());
        main.attachFragment(select, true, true, false);
        at(CreateEventSelectPeopleFragment.class);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED for both asked permissions.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        ctl.pause().resume();
        // The last request is still the same object after resuming, so no second request was made.
        assertTrue(asked == shadowOf(main).getLastRequestedPermission());
    }

    /** A push's refresh of the screen on top: it fetches the events again. */
    private void refreshed() throws Exception {
        // Empty events are stored first, so a non-empty store afterwards shows that update fetched
        // them again.
        com.belnevo.skynetx.linked.persistence.PrefsHelper.putEvents(main, new com.belnevo.skynetx.linked.entities.EventsContainer());
        ((com.belnevo.skynetx.linked.entities.UpdatableFragment) top()).update();
        Server.waitFor(() -> com.belnevo.skynetx.linked.persistence.PrefsHelper.getEvents(main).size() > 0);
    }

    @Test
    public void screensOpenedWithoutTheirEventStayUp() throws Exception {
        event(me, "Tea", 60, 60, "");
        // Opened with no arguments, so there is no current event; each update must leave the
        // screen up.
        main.attachFragment(new EventAttendeesFragment(), true, true, false);
        at(EventAttendeesFragment.class);
        refreshed();
        main.attachFragment(new EventAttendeesMapFragment(), true, true, false);
        // Without an event the map hides its add-image button.
        assertEquals(View.GONE, at(EventAttendeesMapFragment.class).findViewById(R.id.add_image_button).getVisibility());
        refreshed();
        // Built with no intent at all, the images screen still sets up its menu.
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class).setup().get();
        assertTrue(((android.support.v7.widget.Toolbar) images.findViewById(R.id.toolbar)).getMenu().size() > 0);
    }

    private static void tap(GoogleMap map, Marker m) throws Exception {
        // Reads the map's private click listener and calls it, as a tap on that marker would.
        java.lang.reflect.Field f = GoogleMap.class.getDeclaredField("mOnMarkerClickListener");
        f.setAccessible(true);
        ((GoogleMap.OnMarkerClickListener) f.get(map)).onMarkerClick(m);
    }

    @Test
    public void attendeeRowOpensTracking() throws Exception {
        Event walk = ongoing("");
        locate(ana, 51.4, -0.2);
        // Two positions for ana make one track line on the tracking map.
        locate(ana, 51.41, -0.21);
        photo(ana, walk, 51.4, -0.2);
        View view = attendees();
        row(view, R.id.attendees_list, "Ana").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), open.getComponent().getClassName());
        TrackingActivity tracking = Robolectric.buildActivity(TrackingActivity.class, open).setup().get();
        GoogleMap map = map(tracking);
        Server.waitFor(() -> map != null && titlesOf(map).containsAll(List.of("Ana", tracking.getString(R.string.image_title))));
        java.lang.reflect.Field f = GoogleMap.class.getDeclaredField("mPolylines");
        f.setAccessible(true);
        // mPolylines is GoogleMap's private list of lines; a single line is expected.
        assertEquals(1, ((List<?>) f.get(map)).size());
    }

    @Test
    public void attendeeRowReusedForAPendingMemberOpensNothing() throws Exception {
        Event walk = event(me, "Walk", -30, 120, "", ana, bob);
        walk.status = "ONGOING";
        me.acceptanceStatus = ana.acceptanceStatus = "ACCEPTED";
        bob.acceptanceStatus = "WAITLISTED";
        com.belnevo.skynetx.linked.entities.UserContainer members = new com.belnevo.skynetx.linked.entities.UserContainer();
        members.addAll(List.of(ana, bob, me));
        EventMemberAdapter adapter = new EventMemberAdapter(main, members, walk);
        // One holder is bound first to ana (accepted), then to bob (waiting), as a recycled row
        // would be.
        EventMemberAdapter.ViewHolder holder = adapter.createViewHolder(new android.widget.FrameLayout(main), 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        holder.itemView.performClick();
        // The click after rebinding to a pending member must start no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static int count(List<String> l, String s) {
        int n = 0;
        // s.equals(x) keeps null list entries from throwing.
        for (String x : l) if (s.equals(x)) n++;
        return n;
    }

    private static List<String> titlesOf(GoogleMap map) {
        // Turns checked reflection errors into unchecked ones, so titles can be read inside
        // waitFor lambdas.
        try {
            return titles(map);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
