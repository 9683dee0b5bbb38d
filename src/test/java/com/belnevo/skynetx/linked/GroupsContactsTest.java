/*
 * Drives the app's groups and contacts screens end to end under Robolectric and reads every group
 * back from Server.SERVER to check what the screens sent. A small content provider serves the
 * device address book. setUp signs in "Me", creates Ana and Bob, fills the address book with them
 * plus Carl, who has no account, and starts MainActivity. Each test clicks tabs, menu items and
 * list rows, and after each step either calls settle() to drain AsyncTask work and the main looper
 * or polls a condition with Server.waitFor. Screens the app starts for a result are launched by
 * open() and answered by answer(), always in that order.
 */
package com.belnevo.skynetx.linked;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevo.skynetx.linked.contacts.AddContactToGroupActivity;
import com.belnevo.skynetx.linked.contacts.ContactsDetailsFragment;
import com.belnevo.skynetx.linked.contacts.RemoveGroupMembersActivity;
import com.belnevo.skynetx.linked.contacts.SelectContactActivity;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.events.CreateEventPart1Fragment;
import com.belnevo.skynetx.linked.groups.CreateGroupFragment;
import com.belnevo.skynetx.linked.groups.GroupDetailsFragment;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.main.fragments.InviteContactsFragment;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.Constants;
import com.soundcloud.android.crop.CropImageActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static com.belnevo.skynetx.linked.Server.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15-J19: groups and contacts, from the tabs to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsContactsTest {

    /** The device's contacts: rows of {contact id, name, number}. */
    public static class Contacts extends ContentProvider {
        /**
         * Shared by every query and refilled in setUp. Each entry must hold exactly three values,
         * because MatrixCursor.addRow rejects a row whose length differs from the projection's
         * column count.
         */
        static final List<String[]> ROWS = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and sort order, so every contacts query gets all rows in
         * insertion order under whatever column names the caller asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : ROWS) c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private User me, ana, bob;
    private MainActivity main;
    private ActivityController<MainActivity> mainScreen;

    @Before
    public void setUp() throws Exception {
        Server.resetFileProvider();
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before MainActivity is built so the contacts tab can read the
        // address book without a prompt; tests that need a refusal revoke READ_CONTACTS
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        me = Server.signInApp("Me");
        ana = Server.newUser("Ana");
        bob = Server.newUser("Bob");
        // The rows are rebuilt after the users exist so Ana's and Bob's numbers match their
        // accounts, while Carl's number belongs to no user.
        Contacts.ROWS.clear();
        Contacts.ROWS.add(new String[]{"1", "Ana", ana.phone});
        Contacts.ROWS.add(new String[]{"2", "Bob", bob.phone});
        Contacts.ROWS.add(new String[]{"3", "Carl", "+15550000003"});
        // Registered under the contacts authority before the activity is set up, so the first
        // contact load already sees these rows.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
    }

    private void tab(int id) throws Exception {
        main.findViewById(id).performClick();
        settle();
    }

    /** Waits until the app's background tasks are done and their results handled. */
    private static void settle() throws Exception {
        // The cast holds because the platform's AsyncTask pool is a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three checks are needed: a task can sit in the queue before it runs, and a finished
        // task still posts its result to the main looper. Only an idle pool with an empty queue
        // and an idle looper means the results have reached the screens.
        Server.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private Object top() {
        // The entry on top of the app's own fragment stack, which most waits below compare against
        // a fragment class.
        return main.mFragmentsController.peek().fragment;
    }

    private void menu(int id) throws Exception {
        shadowOf(main).clickMenuItem(id);
        settle();
    }

    private static List<String> names(View root, int listId) {
        row(root, listId, "");
        RecyclerView list = root.findViewById(listId);
        List<String> names = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Group rows use the same contact_name id, so this helper reads group names as well;
            // rows without that view are skipped.
            TextView name = list.getChildAt(i).findViewById(R.id.contact_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private String group(String name, User... members) throws Exception {
        StringBuilder ids = new StringBuilder();
        // Worked example: members with ids a1 and b2 give "a1","b2"; no members give an empty
        // string, so the body holds "members":[].
        for (User m : members) ids.append(ids.length() == 0 ? "" : ",").append('"').append(m.id).append('"');
        // Posts signed in as Me with Me as admin and keeps only the id from the reply. The name is
        // pasted into the JSON unescaped, so it must hold no quote or backslash.
        return new Gson().fromJson(Server.call("POST", "/api/group", "{\"name\":\"" + name + "\",\"admin\":\""
                + me.id + "\",\"members\":[" + ids + "]}", Server.signIn(me)), Group.class).id;
    }

    private JsonObject stored(String id) {
        // Linear scan of the stored groups by _id; returns null for an unknown id, and memberIds
        // would then throw.
        for (JsonObject g : Server.SERVER.groups()) if (g.get("_id").getAsString().equals(id)) return g;
        return null;
    }

    private List<String> memberIds(String id) {
        List<String> ids = new ArrayList<>();
        // Keeps the stored order, which tests compare with List.equals, so order matters.
        stored(id).getAsJsonArray("members").forEach(e -> ids.add(e.getAsString()));
        return ids;
    }

    private static void search(View root, String text) {
        EditText field = root.findViewById(R.id.filter_edit_text);
        field.setText(text);
        // The search action is fired after the text is set, as the keyboard would, so filtering is
        // driven through the editor-action path.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void groupsTabListsFiltersAndOpensGroup() throws Exception {
        group("Family", ana);
        group("Hiking", bob);
        tab(R.id.main_tab_bar_groups);
        View view = ((android.support.v4.app.Fragment) top()).getView();
        // Waits until both rows are drawn before the order is checked once.
        Server.waitFor(() -> names(view, R.id.groups_recycler_view).size() == 2);
        assertEquals(List.of("Family", "Hiking"), names(view, R.id.groups_recycler_view));
        menu(R.id.action_filter);
        // "ik" matches only "Hiking", so the wait expects a one-row list.
        search(view, "ik");
        Server.waitFor(() -> names(view, R.id.groups_recycler_view).equals(List.of("Hiking")));
        row(view, R.id.groups_recycler_view, "Hiking").performClick();
        Server.waitFor(() -> top() instanceof GroupDetailsFragment);
        View details = ((GroupDetailsFragment) top()).getView();
        assertEquals("Hiking", ((TextView) details.findViewById(R.id.group_name_text)).getText().toString());
        // group() sent only Bob as a member, yet the details list shows Me first, as the admin.
        Server.waitFor(() -> names(details, R.id.members_recycler_view).equals(List.of("Me", "Bob")));
    }

    @Test
    public void groupPickerLeavesOutGroupsTheContactIsIn() throws Exception {
        group("Family", ana);
        tab(R.id.main_tab_bar_groups);
        // The picker gets Ana as the contact being placed; Family already has her and no other
        // group exists, so nothing should be listed.
        com.belnevo.skynetx.linked.groups.GroupsFragment picker = new com.belnevo.skynetx.linked.groups.GroupsFragment();
        picker.setArguments(new android.os.Bundle());
        picker.getArguments().putString("current_user", ana.toJsonString());
        // Attached directly rather than through a menu, then settle() lets its load finish before
        // the list is read.
        main.attachFragment(picker, true, true, false);
        settle();
        assertTrue(names(picker.getView(), R.id.groups_recycler_view).isEmpty());
    }

    /** Opens the screen the app started for a result over the main screen. */
    private <T extends Activity> T open(Class<T> type) {
        // peek leaves the start queued so answer() can take the same record later with getNext.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped as the system would while the picked screen covers it;
        // answer() restarts and resumes it.
        mainScreen.pause().stop();
        // The screen is built from the exact intent the app sent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Returns to the main screen with the result the screen set. */
    private void answer(Activity screen) throws Exception {
        // The screen must have called finish, otherwise it gave no result.
        assertTrue(screen.isFinishing());
        mainScreen.restart();
        // Consumes the start peeked in open() and hands the screen's result code and data to main.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        mainScreen.resume();
        settle();
    }

    @Test
    public void newGroupFromPickedContacts() throws Exception {
        tab(R.id.main_tab_bar_groups);
        menu(R.id.action_add_group);
        SelectContactActivity select = open(SelectContactActivity.class);
        View root = select.findViewById(android.R.id.content);
        // Only Ana and Bob are offered, because Carl's number has no account.
        Server.waitFor(() -> names(root, R.id.contacts_recycler_view).equals(List.of("Ana", "Bob")));
        row(root, R.id.contacts_recycler_view, "Ana").performClick();
        row(root, R.id.contacts_recycler_view, "Bob").performClick();
        select.findViewById(R.id.select_people_next).performClick();
        answer(select);
        // After the result the app shows the create-group form.
        Server.waitFor(() -> top() instanceof CreateGroupFragment);
        View view = ((CreateGroupFragment) top()).getView();
        ((EditText) view.findViewById(R.id.group_name_edit_text)).setText("Hiking");
        view.findViewById(R.id.create_group_button).performClick();
        Server.waitFor(() -> top() instanceof GroupDetailsFragment);
        Group hiking = GroupDetailsFragment.mCurrentGroup;
        assertEquals("Hiking", stored(hiking.id).get("name").getAsString());
        assertEquals(me.id, stored(hiking.id).get("admin").getAsString());
        // Me is stored first as admin, then the picked contacts in tap order.
        assertEquals(List.of(me.id, ana.id, bob.id), memberIds(hiking.id));
        View details = ((GroupDetailsFragment) top()).getView();
        Server.waitFor(() -> names(details, R.id.members_recycler_view).equals(List.of("Me", "Ana", "Bob")));
        // Back skips the create form and returns straight to the groups list.
        main.onBackPressed();
        assertTrue(top() instanceof com.belnevo.skynetx.linked.groups.GroupsFragment);
    }

    private GroupDetailsFragment openGroup(String name) throws Exception {
        tab(R.id.main_tab_bar_contacts);
        // Opening the contacts tab first and waiting until Ana and Bob are stored as linked
        // contacts means that list is filled before the group screen opens.
        Server.waitFor(() -> PrefsHelper.getContactsInLinked(main).size() == 2);
        tab(R.id.main_tab_bar_groups);
        View view = ((android.support.v4.app.Fragment) top()).getView();
        Server.waitFor(() -> row(view, R.id.groups_recycler_view, name) != null);
        row(view, R.id.groups_recycler_view, name).performClick();
        Server.waitFor(() -> top() instanceof GroupDetailsFragment);
        return (GroupDetailsFragment) top();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an appcompat AlertDialog or
     * the cast fails.
     */
    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void groupDetailsManageMembersNamePhotoLeaveAndEvent() throws Exception {
        // Dan has an account but is not in the address book, so he can appear only as a group
        // member.
        User dan = Server.newUser("Dan");
        String id = group("Hiking", ana, dan);
        GroupDetailsFragment details = openGroup("Hiking");
        View view = details.getView();
        Server.waitFor(() -> names(view, R.id.members_recycler_view).equals(List.of("Me", "Ana", "Dan")));

        menu(R.id.action_add_member);
        AddContactToGroupActivity add = open(AddContactToGroupActivity.class);
        View addRoot = add.findViewById(android.R.id.content);
        // Only Bob is offered: Ana is already a member, and Dan and Carl are not linked contacts.
        assertEquals(List.of("Bob"), names(addRoot, R.id.contacts_recycler_view));
        row(addRoot, R.id.contacts_recycler_view, "Bob").performClick();
        add.findViewById(R.id.select_people_next).performClick();
        answer(add);
        Server.waitFor(() -> memberIds(id).contains(bob.id));

        menu(R.id.action_remove_member);
        RemoveGroupMembersActivity remove = open(RemoveGroupMembersActivity.class);
        View removeRoot = remove.findViewById(android.R.id.content);
        // The remove picker lists every member except Me.
        assertEquals(List.of("Ana", "Bob", "Dan"), names(removeRoot, R.id.contacts_recycler_view));
        row(removeRoot, R.id.contacts_recycler_view, "Ana").performClick();
        remove.findViewById(R.id.select_people_next).performClick();
        answer(remove);
        Server.waitFor(() -> !memberIds(id).contains(ana.id));
        // A long press on a member row asks for confirmation before removing; confirm() accepts
        // it.
        row(view, R.id.members_recycler_view, "Dan").performLongClick();
        confirm();
        // After the three changes the stored list is Me then Bob.
        Server.waitFor(() -> memberIds(id).equals(List.of(me.id, bob.id)));
        assertEquals(List.of("Me", "Bob"), names(view, R.id.members_recycler_view));

        menu(R.id.action_chage_name);
        View edit = ((CreateGroupFragment) top()).getView();
        ((EditText) edit.findViewById(R.id.group_name_edit_text)).setText("Hiking club");
        edit.findViewById(R.id.create_group_button).performClick();
        // Saving the new name pushes a fresh details screen, so the wait needs an instance other
        // than the one opened earlier.
        Server.waitFor(() -> top() instanceof GroupDetailsFragment && top() != details);
        assertEquals("Hiking club", stored(id).get("name").getAsString());
        View renamed = ((GroupDetailsFragment) top()).getView();
        assertEquals("Hiking club", ((TextView) renamed.findViewById(R.id.group_name_text)).getText().toString());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registering an activity for the capture intent lets it resolve, so the take-picture
        // button can start it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        menu(R.id.action_change_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.take_picture_button).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's work is simulated by writing a 40 by 40 JPEG into the app's pictures folder
        // under the file name at the end of the output URI the app passed.
        try (FileOutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The capture result carries no data intent; the app then starts the crop screen.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The empty intent is enough; the app then uploads and stores an http address as the group
        // image.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Server.waitFor(() -> stored(id).has("image") && stored(id).get("image").getAsString().startsWith("http"));
        menu(R.id.action_change_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_picture_button).performClick();
        // Removing the picture stores an empty string rather than dropping the field.
        Server.waitFor(() -> stored(id).get("image").getAsString().isEmpty());

        menu(R.id.action_start_event);
        CreateEventPart1Fragment event = (CreateEventPart1Fragment) top();
        // The event form receives the current group as JSON under new_group.
        assertEquals(id, Group.getFromJson(event.getArguments().getString("new_group")).id);
        main.onBackPressed();
        Server.waitFor(() -> top() instanceof GroupDetailsFragment);

        menu(R.id.action_leave_group);
        confirm();
        // Leaving removes Me from the stored members and returns to the groups list, which is then
        // empty because Hiking was the only group.
        Server.waitFor(() -> !memberIds(id).contains(me.id) && top() instanceof com.belnevo.skynetx.linked.groups.GroupsFragment);
        settle();
        assertTrue(names(((android.support.v4.app.Fragment) top()).getView(), R.id.groups_recycler_view).isEmpty());
    }

    private static View sheet() {
        // The window's root covers the whole sheet, so buttons outside its content view are found
        // too.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private ContactsDetailsFragment openContact(String name) throws Exception {
        tab(R.id.main_tab_bar_contacts);
        View view = ((android.support.v4.app.Fragment) top()).getView();
        Server.waitFor(() -> row(view, R.id.contacts_recycler_view, name) != null);
        row(view, R.id.contacts_recycler_view, name).performClick();
        settle();
        return (ContactsDetailsFragment) top();
    }

    @Test
    public void contactsTabListsOpensAndInvitesBySms() throws Exception {
        // Carl has no account, but his details still open from the contacts tab.
        ContactsDetailsFragment details = openContact("Carl");
        assertEquals("Carl", ((TextView) details.getView().findViewById(R.id.contact_name)).getText().toString());
        tab(R.id.main_tab_bar_contacts);
        View view = ((android.support.v4.app.Fragment) top()).getView();
        // Linked contacts come before the rest, so Carl is last.
        assertEquals(List.of("Ana", "Bob", "Carl"), names(view, R.id.contacts_recycler_view));

        menu(R.id.action_invite);
        View invite = ((InviteContactsFragment) top()).getView();
        // The invite list offers only contacts without an account.
        assertEquals(List.of("Carl"), names(invite, R.id.create_event_select_people_recycle_view));
        row(invite, R.id.create_event_select_people_recycle_view, "Carl").performClick();
        invite.findViewById(R.id.select_people_next).performClick();
        sheet().findViewById(R.id.linked_settings_invite_friend_sms).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent targets Carl's number through an smsto URI.
        assertEquals("smsto:+15550000003", sms.getDataString());
    }

    @Test
    public void contactDetailsInviteAddToGroupOrNewGroup() throws Exception {
        // Reusing contact id 3 gives Carl a second number, so his details list two phones.
        Contacts.ROWS.add(new String[]{"3", "Carl", "+15550000004"});
        View carl = openContact("Carl").getView();
        RecyclerView phones = carl.findViewById(R.id.phones_recycler_view);
        // Hidden because neither of Carl's numbers belongs to an account.
        assertEquals(View.GONE, carl.findViewById(R.id.already_in_linked_layout).getVisibility());
        assertEquals(2, phones.getAdapter().getItemCount());
        row(carl, R.id.phones_recycler_view, "");
        phones.getChildAt(1).findViewById(R.id.invite_contact_button).performClick();
        // With no chat package installed yet, the sheet hides the chat option.
        assertEquals(View.GONE, sheet().findViewById(R.id.linked_settings_invite_friend_whatsapp).getVisibility());
        sheet().findViewById(R.id.linked_settings_invite_friend_sms).performClick();
        assertEquals("smsto:+15550000004", shadowOf(main).getNextStartedActivity().getDataString());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        // Installing the package makes the chat option show for the next invite.
        shadowOf(main.getPackageManager()).installPackage(whatsApp);
        phones.getChildAt(0).findViewById(R.id.invite_contact_button).performClick();
        sheet().findViewById(R.id.linked_settings_invite_friend_whatsapp).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The chat link carries the first number without its plus sign.
        assertTrue(chat.getDataString().contains("phone=15550000003"));

        String climbing = group("Climbing", bob);
        group("Family", ana);
        // Others is created by Bob, without Me and with no admin field.
        Server.call("POST", "/api/group", "{\"name\":\"Others\",\"members\":[]}", Server.signIn(bob));
        View ana = openContact("Ana").getView();
        assertEquals(View.VISIBLE, ana.findViewById(R.id.already_in_linked_layout).getVisibility());
        ana.findViewById(R.id.add_to_group_button).performClick();
        View groups = sheet();
        // Only Climbing is offered: Ana is already in Family, and Me is not in Others.
        Server.waitFor(() -> names(groups, R.id.groups_recycler_view).equals(List.of("Climbing")));
        row(groups, R.id.groups_recycler_view, "Climbing").performClick();
        Server.waitFor(() -> top() instanceof GroupDetailsFragment);
        // this.ana is the field, because the local View named ana shadows it.
        assertTrue(memberIds(climbing).contains(this.ana.id));
        assertEquals("Climbing", ((TextView) ((GroupDetailsFragment) top()).getView().findViewById(R.id.group_name_text)).getText().toString());

        openContact("Ana").getView().findViewById(R.id.add_to_group_button).performClick();
        sheet().findViewById(R.id.new_group_button).performClick();
        settle();
        CreateGroupFragment create = (CreateGroupFragment) top();
        // The create form starts with Ana as its only preselected contact.
        assertEquals(List.of(this.ana.id), List.of(create.getContactsContainer().get(0).id));
    }

    @Test
    public void contactsMatchLocalNumbersAndLeaveOutNamelessAndOwn() throws Exception {
        // Worked example: a remainder of 234567 gives 1234567, so Eve's account number is
        // +15551234567 and her address-book entry is (555) 123-4567. Any result lies between
        // 1000000 and 9999999, always seven digits.
        String local = String.valueOf(System.nanoTime() % 9000000L + 1000000L);
        // Registered with no sign-in token.
        Server.call("PUT", "/api/user", "{\"phone\":\"+1555" + local + "\",\"name\":\"Eve\"}", null);
        Contacts.ROWS.add(new String[]{"4", "Eve", "(555) " + local.substring(0, 3) + "-" + local.substring(3)});
        // A name of a single space, which should be left out.
        Contacts.ROWS.add(new String[]{"5", " ", "+15550000009"});
        // Me's own number under another name, which should be left out.
        Contacts.ROWS.add(new String[]{"6", "Myself", me.phone});
        tab(R.id.main_tab_bar_contacts);
        View view = ((android.support.v4.app.Fragment) top()).getView();
        // Three linked contacts: Ana, Bob and Eve, whose local-format number matched.
        Server.waitFor(() -> PrefsHelper.getContactsInLinked(main).size() == 3);
        // Linked contacts come first, then Carl; the blank-named row and Myself are absent.
        assertEquals(List.of("Ana", "Bob", "Eve", "Carl"), names(view, R.id.contacts_recycler_view));
    }

    @Test
    public void contactsNeedPermissionAndPickersNeedASelection() throws Exception {
        // Denied before the tab opens, so the fragment has to request the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        tab(R.id.main_tab_bar_contacts);
        android.support.v4.app.Fragment contacts = (android.support.v4.app.Fragment) top();
        // Feeds in the user's refusal.
        contacts.onRequestPermissionsResult(Constants.READ_CONTACTS_PERMISSION,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.choose_friend_need_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, contacts.getView().findViewById(R.id.no_content_layout).getVisibility());
        // The fragment did ask for READ_CONTACTS before the refusal was fed in.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(names(contacts.getView(), R.id.contacts_recycler_view).isEmpty());

        // Granted again so the picker below can load.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tab(R.id.main_tab_bar_groups);
        menu(R.id.action_add_group);
        SelectContactActivity select = open(SelectContactActivity.class);
        Server.waitFor(() -> names(select.findViewById(android.R.id.content), R.id.contacts_recycler_view).size() == 2);
        // Pressing next with nothing picked.
        select.findViewById(R.id.select_people_next).performClick();
        assertFalse(select.isFinishing());
        assertEquals(select.getString(R.string.no_contact_selected_error_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickersWithNoCandidatesOrADeniedPermissionStayUsable() throws Exception {
        // Hiking already holds both linked contacts, and the stored linked list is set to exactly
        // them, so the add picker has no one to offer.
        Group full = new Group();
        full.name = "Hiking";
        full.members = new com.belnevo.skynetx.linked.entities.UserContainer();
        full.members.addAll(List.of(ana, bob));
        PrefsHelper.putContactsInLinked(main, full.members);
        AddContactToGroupActivity add = Robolectric.buildActivity(AddContactToGroupActivity.class,
                new Intent().putExtra("new_group", full.toJsonString())).setup().get();
        View root = add.findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_content_layout).getVisibility());
        // Filtering and clearing an empty list must not fail.
        search(root, "a");
        add.findViewById(R.id.clear_filter_field).performClick();
        add.findViewById(R.id.select_people_next).performClick();
        assertFalse(add.isFinishing());
        assertEquals(add.getString(R.string.no_contact_selected_error_text), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<SelectContactActivity> select = Robolectric.buildActivity(SelectContactActivity.class).setup();
        // Keeps the request record from creation so later checks can tell whether a new request
        // was made.
        Object asked = shadowOf(select.get()).getLastRequestedPermission();
        select.get().onRequestPermissionsResult(11102, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        select.pause().resume();
        // Pausing and resuming after a refusal does not ask again.
        assertSame(asked, shadowOf(select.get()).getLastRequestedPermission());
        select.get().findViewById(R.id.get_contacts_button).performClick();
        // The get-contacts button makes a new request.
        assertNotSame(asked, shadowOf(select.get()).getLastRequestedPermission());
    }

    @Test
    public void groupNameMustHaveTextAndEditingMustChangeIt() throws Exception {
        group("Hiking", ana);
        openGroup("Hiking");
        menu(R.id.action_chage_name);
        View edit = ((CreateGroupFragment) top()).getView();
        EditText name = edit.findViewById(R.id.group_name_edit_text);
        View save = edit.findViewById(R.id.create_group_button);
        // Save starts disabled because the field still holds the current name.
        assertFalse(save.isEnabled());
        name.setText("   ");
        assertFalse(save.isEnabled());
        name.setText("Hiking 2");
        assertTrue(save.isEnabled());
        name.setText("Hiking");
        // Text equal to the current name disables save again.
        assertFalse(save.isEnabled());
    }

    private MenuItem item(int id) {
        // Looks the item up in the menu of the toolbar view, so visibility reflects the screen now
        // shown.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void onlyTheAdminRemovesAndAddingNeedsContactsOutsideTheGroup() throws Exception {
        User dan = Server.newUser("Dan");
        // Theirs is created by Bob with Me and Dan as members and no admin field, so Me is not its
        // admin.
        String theirs = new Gson().fromJson(Server.call("POST", "/api/group", "{\"name\":\"Theirs\",\"members\":[\""
                + me.id + "\",\"" + dan.id + "\"]}", Server.signIn(bob)), Group.class).id;
        group("Mine", ana, bob);
        GroupDetailsFragment mine = openGroup("Mine");
        Server.waitFor(() -> names(mine.getView(), R.id.members_recycler_view).size() == 3);
        // As admin of Mine, Me may remove members.
        assertTrue(item(R.id.action_remove_member).isVisible());
        // Adding is hidden because both linked contacts, Ana and Bob, are already members.
        assertFalse(item(R.id.action_add_member).isVisible());

        main.onBackPressed();
        settle();
        GroupDetailsFragment other = openGroup("Theirs");
        View view = other.getView();
        Server.waitFor(() -> names(view, R.id.members_recycler_view).equals(List.of("Bob", "Dan", "Me")));
        // On Theirs removal is hidden, and adding shows because Ana is outside the group.
        assertFalse(item(R.id.action_remove_member).isVisible());
        assertTrue(item(R.id.action_add_member).isVisible());
        // Counting shown dialogs before the long press proves that no confirmation opened, and the
        // member count stays three.
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(view, R.id.members_recycler_view, "Dan").performLongClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(3, memberIds(theirs).size());
    }

    @Test
    public void inviteSeveralOffersWhatsAppOnlyForOne() throws Exception {
        Contacts.ROWS.add(new String[]{"4", "Dora", "+15550000004"});
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(main.getPackageManager()).installPackage(whatsApp);
        tab(R.id.main_tab_bar_contacts);
        // Waits until two contacts are stored before the invite list opens.
        Server.waitFor(() -> PrefsHelper.getContacts(main).size() == 2);
        menu(R.id.action_invite);
        View invite = ((InviteContactsFragment) top()).getView();
        // Next with nothing picked; the dialog count is taken after it, so only the next press is
        // measured.
        invite.findViewById(R.id.select_people_next).performClick();
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(invite, R.id.create_event_select_people_recycle_view, "Carl").performClick();
        invite.findViewById(R.id.select_people_next).performClick();
        // Exactly one sheet opens for one recipient, with the chat option shown.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, sheet().findViewById(R.id.linked_settings_invite_friend_whatsapp).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Carl stays selected, so Dora makes two recipients.
        row(invite, R.id.create_event_select_people_recycle_view, "Dora").performClick();
        invite.findViewById(R.id.select_people_next).performClick();
        // With two recipients the chat option is hidden.
        assertEquals(View.GONE, sheet().findViewById(R.id.linked_settings_invite_friend_whatsapp).getVisibility());
        sheet().findViewById(R.id.linked_settings_invite_friend_sms).performClick();
        // The SMS numbers are joined with semicolons in selection order.
        assertEquals("smsto:+15550000003;+15550000004", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
