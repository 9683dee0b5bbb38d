/*
 * Hosts the app's main screens in one content container, switching between five bottom-bar tabs
 * and the detail screens pushed above them. Every forward navigation goes through attachFragment,
 * which pushes an entry on mFragmentsController and calls replaceFragment to swap the fragment in
 * and restyle the toolbar and tab bar. Back navigation pops that stack and redisplays the new top
 * without pushing it again. The root entry decides which tab is highlighted. Launch extras, local
 * push broadcasts, crop results and event updates are all routed to whichever fragment sits on top
 * of the stack.
 */
package com.belnevo.skynetx.linked.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.soundcloud.android.crop.Crop;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.contacts.ContactsFragment;
import com.belnevo.skynetx.linked.entities.Acceptance;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.FragmentBackStack;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.events.CreateEventPart4Fragment;
import com.belnevo.skynetx.linked.events.EventAttendeesMapFragment;
import com.belnevo.skynetx.linked.events.EventDetailsFragment;
import com.belnevo.skynetx.linked.events.EventInvitationActivity;
import com.belnevo.skynetx.linked.events.EventPreviewFragment;
import com.belnevo.skynetx.linked.groups.GroupDetailsFragment;
import com.belnevo.skynetx.linked.groups.GroupsFragment;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.fragments.HomeFragment;
import com.belnevo.skynetx.linked.main.fragments.LogsFragment;
import com.belnevo.skynetx.linked.main.fragments.ProfileFragment;
import com.belnevo.skynetx.linked.messaging.MyFirebaseMessagingService;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.UpdateEventTask;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.validation.ValidationActivity;

import java.util.Stack;

public class MainActivity extends AppCompatActivity {

    /**
     * Back stack of shown screens: index 0 is the tab root and the top is what is on screen. Each
     * entry also keeps the up-button, tab-bar and addToStack flags needed to redisplay it later.
     */
    public Stack<FragmentBackStack> mFragmentsController;
    public static final String FRAGMENT_CONTACTS = "fragment_contacts";
    public static final String FRAGMENT_HISTORY = "fragment_history";
    public static final String FRAGMENT_EVENTS = "fragment_events";
    public static final String FRAGMENT_GROUPS = "fragment_groups";
    public static final String FRAGMENT_EVENT_DETAILS = "fragment_event_details_old";
    public static final String MAIN_ACTIVITY_NOTIFICATION_CLICKED = "main_activity_notification_clicked";
    public static final String FRAGMENT_GROUP_DETAILS = "fragment_group_details";
    public static final String CURRENT_FRAGMENT = "current_fragment";

    /**
     * Holds a Constants tab id, never a view id. replaceFragment uses it to pick the highlighted
     * tab button, and it is saved across recreation.
     */
    public int mCurrentTabFragment = Constants.FRAGMENT_HOME;
    public ImageView mButtonHome;
    public ImageView mButtonGroups;
    public ImageView mButtonContacts;
    public ImageView mButtonHistory;
    public ImageView mButtonProfile;
    /**
     * Static flag set true in onResume and false in onPause, readable without a reference to the
     * activity.
     */
    public static boolean isInForeground = false;

    /**
     * Tab root fragments are created lazily on first use and then reused each time their tab is
     * reselected.
     */
    private GroupsFragment mGroupsFragment;
    private HomeFragment mHomeFragment;
    private ContactsFragment mContactFragment;
    private LogsFragment mLogsFragment;
    private ProfileFragment mProfileFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFragmentsController = new Stack<>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarTitle("");


        mButtonHome = (ImageView) findViewById(R.id.main_tab_bar_home);
        mButtonContacts = (ImageView) findViewById(R.id.main_tab_bar_contacts);
        mButtonHistory = (ImageView) findViewById(R.id.main_tab_bar_history);
        mButtonGroups = (ImageView) findViewById(R.id.main_tab_bar_groups);
        mButtonProfile = (ImageView) findViewById(R.id.main_tab_bar_profile);

        // Home is attached before any launch navigation, so the stack has a root under whatever
        // navigateTo pushes and back from a detail screen lands on Home.
        attachHomeFragment();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A non-empty "main_activity_navigate" extra picks a destination, with
            // "current_entity" carrying the JSON string that detail screens need.
            String navigateTo = bundle.getString("main_activity_navigate");
            String notificationFlag = bundle.getString(MAIN_ACTIVITY_NOTIFICATION_CLICKED);

            if (navigateTo != null && !navigateTo.equals(""))
                navigateTo(navigateTo, bundle.getString("current_entity"));

            // A non-empty notification-clicked flag sets MyFirebaseMessagingService.messages to
            // null.
            if (notificationFlag != null && !notificationFlag.equals(""))
                MyFirebaseMessagingService.messages = null;
        }
        LocationManager manager = (LocationManager) this.getSystemService(
                Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; when it is off a message is shown, but the activity
        // still loads.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            SharedMethods.showGPSDeactivatedMessage(this);

        // Restoring the saved tab runs after launch navigation and clears the stack. For example,
        // a recreated activity that was on Contacts shows the Contacts root even if its intent
        // asked for an event's details.
        if (savedInstanceState != null) {
            mCurrentTabFragment = savedInstanceState.getInt(CURRENT_FRAGMENT);
            switchToCorrespondingFragment(mCurrentTabFragment);
        }
    }

    /**
     * Stores the Constants tab id so onCreate can pass it back to switchToCorrespondingFragment,
     * which accepts Constants ids as well as tab button view ids.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putInt(CURRENT_FRAGMENT, mCurrentTabFragment);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Lets onPause skip unregistering a receiver that was never registered.
     */
    private boolean myReceiverIsRegistered;
    /**
     * Receives the app's local push broadcasts only while registered, between onResume and
     * onPause. Each broadcast with extras opens a non-cancellable dialog showing
     * "main_activity_message", and pressing OK acts on "main_activity_action".
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String message = extras.getString("main_activity_message");
                final String action = extras.getString("main_activity_action");
                new AlertDialog.Builder(MainActivity.this).setCancelable(false).setTitle("").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (action) {
                            // A rejected session wipes the stored cookie and preferences, opens
                            // ValidationActivity and finishes this activity, so back cannot return
                            // here.
                            case "unauthorized_user":
                                PrefsHelper.clearCookie(MainActivity.this);
                                PrefsHelper.clearPrefs(MainActivity.this);
                                startActivity(new Intent(MainActivity.this, ValidationActivity.class));
                                finish();
                                break;
                            default:
                                // Any other action asks the fragment on top of the stack to
                                // refresh itself.
                                updateCurrentFragment();
                                break;
                        }
                    }
                }).create().show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app with
        // exactly this action string arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("com.belnevo.skynetx.linked.android.action.push.broadcast"));
        myReceiverIsRegistered = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        if (myReceiverIsRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
    }

    /**
     * With a single entry, the Home tab finishes the activity and any other tab falls back to Home
     * instead of exiting. While the attendee map is fullscreen, back is handed to its
     * setFullscreen and the stack is left as is.
     */
    @Override
    public void onBackPressed() {
        if (mFragmentsController.size() == 1) {
            if (mCurrentTabFragment == Constants.FRAGMENT_HOME) {
                finish();
            } else {
                attachHomeFragment();
            }
        } else if (mFragmentsController.peek().fragment instanceof EventAttendeesMapFragment && EventAttendeesMapFragment.isFullScreen) {
            ((EventAttendeesMapFragment) mFragmentsController.peek().fragment).setFullscreen();
        } else {
            // The tab id is recomputed from the root so the highlight stays right. The top entry
            // is then removed, and so is the entry below it when that one was attached with
            // addToStack false and is not the root. Example: [Home, A(addToStack false), B] pops
            // B, then A, and shows Home. The newly exposed entry goes through replaceFragment
            // directly, so it is not pushed a second time.
            mCurrentTabFragment = getBaseFragmentId();
            mFragmentsController.pop();
            if (!mFragmentsController.peek().addToStack && mFragmentsController.size() > 1)
                mFragmentsController.pop();
            FragmentBackStack anteriorFragment = mFragmentsController.peek();
            replaceFragment(anteriorFragment.fragment, anteriorFragment.showUpButton, anteriorFragment.showTabBar);
        }
    }

    /**
     * Returns to the event details screen from the screens stacked above it. Entries are popped
     * until an EventDetailsFragment is on top, the last popped one is pushed back, and
     * onBackPressed then pops it and shows the details. Example: [Home, Details, Edit1, Edit2]
     * pops Edit2 and Edit1, pushes Edit1 back, and back shows Details. If Details is already on
     * top, nothing is pushed back and back leaves Details itself. The loop expects a Details entry
     * somewhere in the stack.
     */
    public void popEditEvents() {
        FragmentBackStack backStack=null;
        while (!(mFragmentsController.peek().fragment instanceof EventDetailsFragment)){
            backStack = mFragmentsController.pop();
        }
        if(backStack!=null)
            mFragmentsController.push(backStack);
        onBackPressed();
    }

    /**
     * The toolbar up arrow behaves exactly like the system back button; false is returned for
     * every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_placeholder, menu);
        return true;
    }

    /**
     * Maps a destination name to a screen. Tab names clear the stack and show that tab's root, and
     * event details depend on whether the user has accepted the event. Group details are pushed on
     * the current stack with the up arrow and without the tab bar, receiving the entity string as
     * "new_group". Unknown names do nothing.
     */
    public void navigateTo(String navigate, String entity) {
        switch (navigate) {
            case FRAGMENT_CONTACTS:
                switchToCorrespondingFragment(R.id.main_tab_bar_contacts);
                break;
            case FRAGMENT_EVENTS:
                switchToCorrespondingFragment(R.id.main_tab_bar_home);
                break;
            case FRAGMENT_EVENT_DETAILS:
                // Any failure while parsing or checking the event, such as a missing user or
                // member list, is logged to Crashlytics instead of crashing the launch.
                try {
                    selectEventNavigation(entity);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                break;
            case FRAGMENT_GROUPS:
                switchToCorrespondingFragment(R.id.main_tab_bar_groups);
                break;
            case FRAGMENT_HISTORY:
                switchToCorrespondingFragment(R.id.main_tab_bar_history);
                break;
            case FRAGMENT_GROUP_DETAILS:
                GroupDetailsFragment detailsFragment = new GroupDetailsFragment();
                Bundle b = new Bundle();
                b.putString("new_group", entity);
                detailsFragment.setArguments(b);
                attachFragment(detailsFragment, true, true, false);
                break;
        }
    }

    /**
     * Parses the event JSON and looks for the logged-in user's id among the event's acceptance
     * records. A match gets the details screen inside this activity; otherwise
     * EventInvitationActivity opens with the event re-serialized as "current_event".
     */
    private void selectEventNavigation(String entity) throws NullPointerException {
        User currentUser = PrefsHelper.getUser(this);
        Event currentEvent = Event.getFromJson(entity);

        boolean isCurrentUserAcceptedInEvent = false;
        for (Acceptance acceptance : currentEvent.membersWithStatus) {
            if (acceptance.member.equals(currentUser.id)) {
                isCurrentUserAcceptedInEvent = true;
                break;
            }
        }
        if (isCurrentUserAcceptedInEvent) {
            navigateToEventDetails(currentEvent);
        } else {
            Intent intent = new Intent(this, EventInvitationActivity.class);
            intent.putExtra("current_event", currentEvent.toJsonString());
            startActivity(intent);
        }
    }

    /**
     * Pushed without the up arrow or tab bar, and kept on the stack so back returns to the screen
     * below.
     */
    private void navigateToEventDetails(Event currentEvent) {
        EventDetailsFragment eventFragment = new EventDetailsFragment();
        Bundle b = new Bundle();
        b.putString("current_event", currentEvent.toJsonString());
        eventFragment.setArguments(b);
        attachFragment(eventFragment, false, true, false);
    }

    /**
     * peek() expects a non-empty stack; onCreate attaches Home before onResume registers the
     * receiver that calls this.
     */
    private void updateCurrentFragment() {
        FragmentBackStack currentFragment = mFragmentsController.peek();
        currentFragment.fragment.update();
    }

    /**
     * Resets navigation to the Home tab: the stack is cleared and the reused HomeFragment becomes
     * the sole root with the tab bar shown.
     */
    public void attachHomeFragment() {
        if (mHomeFragment == null)
            mHomeFragment = new HomeFragment();
        mCurrentTabFragment = Constants.FRAGMENT_HOME;
        mFragmentsController.clear();
        attachFragment(mHomeFragment, false, true, true);
    }

    /**
     * Pushes a stack entry and displays the fragment. Here addToStack comes before showTabBar,
     * while the FragmentBackStack entry is built with showTabBar before addToStack. An entry with
     * addToStack false stays on the stack, but back navigation skips it when it is not the root.
     */
    public void attachFragment(UpdatableFragment fragment, boolean showUpButton, boolean addToStack, boolean showTabBar) {
        mFragmentsController.push(new FragmentBackStack(fragment, showUpButton, showTabBar, addToStack));
        replaceFragment(fragment, showUpButton, showTabBar);
    }

    /**
     * Swaps the fragment into main_content_layout and resets the surrounding chrome. It hides the
     * create-event progress bar, re-binds the toolbar, sets the up arrow, blanks the title,
     * applies tab-bar visibility and highlights the button for mCurrentTabFragment. It pushes
     * nothing, so onBackPressed can reuse it.
     */
    private void replaceFragment(Fragment fragment, boolean showUpButton, boolean showTabBar) {
        try {
            findViewById(R.id.create_event_progress_view).setVisibility(View.GONE);
            if (fragment instanceof EventPreviewFragment) {
                // Only the event preview slides in, from the top edge.
                fragment.setEnterTransition(new Slide(Gravity.TOP));
            }
            // commit() throws IllegalStateException once the activity's state has been saved. The
            // catch below prints it, and the toolbar and tab-bar updates after this line are then
            // skipped.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_layout, fragment).commit();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(showUpButton);
            setActionBarTitle("");
            setTabBarVisible(showTabBar);
            setToolBarVisible();
            clearColorFilters();
            // Only Constants tab ids match here, which is why mCurrentTabFragment must hold them
            // rather than view ids.
            switch (mCurrentTabFragment) {
                case Constants.FRAGMENT_HOME:
                    mButtonHome.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                    break;
                case Constants.FRAGMENT_CONTACTS:
                    mButtonContacts.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                    break;
                case Constants.FRAGMENT_HISTORY:
                    mButtonHistory.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                    break;
                case Constants.FRAGMENT_GROUPS:
                    mButtonGroups.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                    break;
                case Constants.FRAGMENT_PROFILE:
                    mButtonProfile.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                    break;
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Derives the tab from the type of the root entry at index 0; a root that is none of the five
     * tab fragments counts as Home.
     */
    private int getBaseFragmentId() {


        return (mFragmentsController.get(0).fragment instanceof HomeFragment) ? Constants.FRAGMENT_HOME :
                (mFragmentsController.get(0).fragment instanceof ContactsFragment) ? Constants.FRAGMENT_CONTACTS :
                        (mFragmentsController.get(0).fragment instanceof LogsFragment) ? Constants.FRAGMENT_HISTORY :
                                (mFragmentsController.get(0).fragment instanceof ProfileFragment) ? Constants.FRAGMENT_PROFILE :
                                        (mFragmentsController.get(0).fragment instanceof GroupsFragment) ? Constants.FRAGMENT_GROUPS : Constants.FRAGMENT_HOME;

    }

    private void setTabBarVisible(boolean showTabBar) {
        if (showTabBar)
            findViewById(R.id.main_tab_bar).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.main_tab_bar).setVisibility(View.GONE);
    }

    private void setToolBarVisible() {
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    /**
     * Removes the accent tint from all five tab buttons before one is re-highlighted.
     */
    public void clearColorFilters() {
        mButtonHome.clearColorFilter();
        mButtonContacts.clearColorFilter();
        mButtonHistory.clearColorFilter();
        mButtonProfile.clearColorFilter();
        mButtonGroups.clearColorFilter();

    }

    /**
     * Maps the tapped view's id to a tab. The ids of the five tab buttons switch tabs; any other
     * id only clears the highlights and hides the progress bar.
     */
    public void onBottomBarItemClicked(View view) {
        clearColorFilters();
        switchToCorrespondingFragment(view.getId());
    }

    /**
     * Accepts either a tab button's view id or the Constants id of the same tab; Java requires the
     * case labels to differ, so the two sets never collide. Each tab clears the stack and attaches
     * its lazily created root with no up arrow, the tab bar shown, and addToStack true.
     */
    private void switchToCorrespondingFragment(int fragmentId) {
        findViewById(R.id.create_event_progress_view).setVisibility(View.GONE);
        switch (fragmentId) {
            case R.id.main_tab_bar_home:
            case Constants.FRAGMENT_HOME:
                // This tint is cleared and reapplied by replaceFragment from mCurrentTabFragment,
                // which must therefore be assigned before attachFragment so the same button ends
                // up highlighted.
                mButtonHome.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                if (mHomeFragment == null)
                    mHomeFragment = new HomeFragment();
                mFragmentsController.clear();
                mCurrentTabFragment = Constants.FRAGMENT_HOME;
                attachFragment(mHomeFragment, false, true, true);
                break;

            case R.id.main_tab_bar_contacts:
            case Constants.FRAGMENT_CONTACTS:
                mButtonContacts.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                if (mContactFragment == null)
                    mContactFragment = new ContactsFragment();
                mFragmentsController.clear();
                mCurrentTabFragment = Constants.FRAGMENT_CONTACTS;
                attachFragment(mContactFragment, false, true, true);
                break;

            case R.id.main_tab_bar_history:
            case Constants.FRAGMENT_HISTORY:
                mButtonHistory.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                if (mLogsFragment == null)
                    mLogsFragment = new LogsFragment();
                mFragmentsController.clear();
                mCurrentTabFragment = Constants.FRAGMENT_HISTORY;
                attachFragment(mLogsFragment, false, true, true);
                break;
            case R.id.main_tab_bar_groups:
            case Constants.FRAGMENT_GROUPS:
                mButtonGroups.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                if (mGroupsFragment == null)
                    mGroupsFragment = new GroupsFragment();
                mFragmentsController.clear();
                mCurrentTabFragment = Constants.FRAGMENT_GROUPS;
                attachFragment(mGroupsFragment, false, true, true);
                break;
            case R.id.main_tab_bar_profile:
            case Constants.FRAGMENT_PROFILE:
                mButtonProfile.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                if (mProfileFragment == null)
                    mProfileFragment = new ProfileFragment();
                mFragmentsController.clear();
                mCurrentTabFragment = Constants.FRAGMENT_PROFILE;
                attachFragment(mProfileFragment, false, true, true);
                break;
        }
    }


    public void setActionBarTitle(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
    }

    /**
     * Only crop results are handled. They go to the fragment on top of the stack, which reacts
     * only if it is a GroupDetailsFragment or a CreateEventPart4Fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // request code of the photo picked for the current fragment
                case Crop.REQUEST_CROP:
                    // A successful crop lets the top fragment show the new photo or mark that a
                    // picture is attached.
                    if (mFragmentsController.peek().fragment instanceof GroupDetailsFragment) {
                        ((GroupDetailsFragment) mFragmentsController.peek().fragment).setCurrentPhoto();
                    } else if (mFragmentsController.peek().fragment instanceof CreateEventPart4Fragment) {
                        ((CreateEventPart4Fragment) mFragmentsController.peek().fragment).showPictureIndicator();
                    }
                    break;
            }
        } else {
            switch (requestCode) {
                case Crop.REQUEST_CROP:
                    // Any non-OK crop result, such as a cancel, sets the fragment's pending photo
                    // URI to null so the earlier URI is not kept.
                    if (mFragmentsController.peek().fragment instanceof GroupDetailsFragment) {
                        ((GroupDetailsFragment) mFragmentsController.peek().fragment).mCurrentPhotoURI = null;
                    } else if (mFragmentsController.peek().fragment instanceof CreateEventPart4Fragment) {
                        ((CreateEventPart4Fragment) mFragmentsController.peek().fragment).mCurrentPhotoURI = null;
                    }
                    break;
            }
        }


    }


    /**
     * Shows the create-event progress bar as a strip 5 pixels high whose width comes entirely from
     * its weight inside the LinearLayout parent. For example, a weight of 0.25 takes a quarter of
     * the row when all the weights in it add up to 1.
     */
    public void setCreateEventProgress(float weight) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 5, weight);
        findViewById(R.id.create_event_progress_view).setLayoutParams(layoutParams);
        findViewById(R.id.create_event_progress_view).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the event to UpdateEventTask in the background. On success the returned event replaces
     * the static EventDetailsFragment.mCurrentEvent before the listener receives it. On failure
     * only a short error toast appears, and the listener is not called.
     */
    public void updateEvent(Event event, final OnGenericActionListener listener) {
        new UpdateEventTask(this, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object response) {
                EventDetailsFragment.mCurrentEvent = (Event) response;
                listener.onActionDone(response);
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {
                Toast.makeText(MainActivity.this, getString(R.string.event_creation_error), Toast.LENGTH_SHORT).show();
            }
        }).execute(event);
    }


}
