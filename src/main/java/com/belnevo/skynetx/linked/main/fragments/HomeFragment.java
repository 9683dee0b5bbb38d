/*
 * Shows the user's stored events in one scrolling list with ongoing, upcoming and past sections,
 * each a title row followed by its events, all joined into a single adapter. On each resume the
 * stored events are sorted into the three sections right away. A fetch for the signed-in user then
 * runs, and when it succeeds it stores the result and sorts again. While sorting, the ongoing
 * events decide whether location tracking runs: the tracking service is started or sent a verify
 * broadcast, asking for the location permission first if needed, or a stop broadcast goes out. A
 * search field filters all three event adapters with the same text, and menu and button taps open
 * event creation.
 */
package com.belnevo.skynetx.linked.main.fragments;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.EventsAdapter;
import com.belnevo.skynetx.linked.adapters.TitlesAdapter;
import com.belnevo.skynetx.linked.entities.Acceptance;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.MemberReached;
import com.belnevo.skynetx.linked.entities.Title;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.events.CreateEventPart1Fragment;
import com.belnevo.skynetx.linked.listeners.OnFilterListener;
import com.belnevo.skynetx.linked.location.FusedLocationService;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.persistence.UserLocationManager;
import com.belnevo.skynetx.linked.rest.APIError;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetEventsTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import su.j2e.rvjoiner.JoinableAdapter;
import su.j2e.rvjoiner.RvJoiner;

/**
 * The view, the containers and all adapters are built once in onCreateView and kept in these
 * fields, so they outlive a single view creation.
 */
public class HomeFragment extends UpdatableFragment implements View.OnClickListener {
    /**
     * Request code passed with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 100;
    private MainActivity mActivity;
    private View mView;
    private RecyclerView mAllRecycleView;
    /**
     * The three section containers are created once and cleared and refilled on every sort; the
     * event adapters were built over them in onCreateView.
     */
    private EventsContainer mUpcomingEvents;
    private EventsContainer mOngoingEvents;
    /**
     * Last list read from PrefsHelper, with hidden events removed; onCreateOptionsMenu checks it
     * to decide whether the filter item shows.
     */
    private EventsContainer mAllEventsContainer;
    private EventsContainer mPastEvents;
    /**
     * Null until onCreateOptionsMenu runs, which can happen after the first sort, so every use
     * checks it for null.
     */
    private MenuItem mFilterButton;

    private TitlesAdapter mUpcomingEventsTitleAdapter;
    private TitlesAdapter mOngoingEventsTitleAdapter;
    private TitlesAdapter mPastEventsTitleAdapter;

    private EventsAdapter mUpcomingEventsAdapter;
    private EventsAdapter mOngoingEventsAdapter;
    private EventsAdapter mPastEventsAdapter;

    /**
     * False on each new fragment, so the first tracking start goes through getLocationPermission,
     * which sets the flag if the permission is already held.
     */
    private boolean isLocationPermissionGranted = false;
    /**
     * Limits recovery from a 401 to one extra fetch; every successful fetch resets it so a later
     * 401 may retry again.
     */
    private boolean isEventsFetchRetried = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the add and filter items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated only the first time; later calls return the kept view, so adapters
        // are not rebuilt and listeners are not added twice.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_home, container, false);
            mActivity = (MainActivity) getActivity();
            mAllRecycleView = (RecyclerView) mView.findViewById(R.id.events_recycler_view);
            mAllRecycleView.setLayoutManager(new LinearLayoutManager(mActivity));

            mUpcomingEvents = new EventsContainer();
            mUpcomingEventsAdapter = new EventsAdapter(mActivity, mUpcomingEvents);
            // Each title starts with a count of zero because its container is still empty;
            // handleEvents sets the real counts later.
            mUpcomingEventsTitleAdapter = new TitlesAdapter(mActivity, new Title(getString(R.string.upcoming_events), mUpcomingEvents.size()));

            mOngoingEvents = new EventsContainer();
            mOngoingEventsAdapter = new EventsAdapter(mActivity, mOngoingEvents);
            mOngoingEventsTitleAdapter = new TitlesAdapter(mActivity, new Title(getString(R.string.ongoing_events), mOngoingEvents.size()));

            mPastEvents = new EventsContainer();
            mPastEventsAdapter = new EventsAdapter(mActivity, mPastEvents);
            mPastEventsTitleAdapter = new TitlesAdapter(mActivity, new Title(getString(R.string.past_events), mPastEvents.size()));

            //Make the big adapter
            RvJoiner recyclerViewJoiner;
            // The order of adds is the order on screen: ongoing title and events first, then
            // upcoming, then past, all served through one RecyclerView.
            recyclerViewJoiner = new RvJoiner();
            recyclerViewJoiner.add(new JoinableAdapter(mOngoingEventsTitleAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(mOngoingEventsAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(mUpcomingEventsTitleAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(mUpcomingEventsAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(mPastEventsTitleAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(mPastEventsAdapter));
            mAllRecycleView.setAdapter(recyclerViewJoiner.getAdapter());


            // setupSearchField looks views up in mView, so it must run after inflation.
            setupSearchField();
            mView.findViewById(R.id.clear_filter_field).setOnClickListener(this);
            mView.findViewById(R.id.new_event_button).setOnClickListener(this);
            mView.findViewById(R.id.add_event_button).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored events are sorted first so the list fills at once; the fetch started next calls
        // handleEvents again when it succeeds.
        handleEvents();
        populateEvents();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        mFilterButton = menu.findItem(R.id.action_filter);
        // Hidden by default and shown only when events are already loaded; separateEventsByStatus
        // also shows or hides it whenever the lists change.
        mFilterButton.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
        if (mAllEventsContainer != null && mAllEventsContainer.size() > 0 && mFilterButton != null) {
            mFilterButton.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here return false so the tap can be handled elsewhere.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_add_event:
                mActivity.attachFragment(new CreateEventPart1Fragment(), true, true, false);
                break;
            case R.id.action_filter:
                View filterLayout = mView.findViewById(R.id.filter_layout);
                // The filter item toggles the filter bar; closing it also clears the text and
                // restores the full lists.
                if (filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                    clearFilter();
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_filter_field:
                clearFilter();
                break;
            case R.id.new_event_button:
            // Both buttons open the same first step of event creation as the add item in the menu.
            case R.id.add_event_button:
                mActivity.attachFragment(new CreateEventPart1Fragment(), true, true, false);
                break;
            default:
                break;
        }
    }

    /**
     * Empties the search field, which hides the clear icon through the watcher in
     * setupSearchField, and resets the filter on each of the three adapters.
     */
    private void clearFilter() {
        ((EditText) mView.findViewById(R.id.filter_edit_text)).setText("");
        mUpcomingEventsAdapter.clearFilter();
        mOngoingEventsAdapter.clearFilter();
        mPastEventsAdapter.clearFilter();
    }

    private void setupSearchField() {
        final EditText searchField = (EditText) mView.findViewById(R.id.filter_edit_text);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Filtering runs only when the keyboard's search action is pressed, not on every
                // keystroke, and the same text is applied to all three sections.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchField.getText().toString());
                    //Hide keyboard
                    InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    result = true;
                }
                return result;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ImageView clear = (ImageView) mView.findViewById(R.id.clear_filter_field);
                // The clear icon is shown only while the field holds text.
                if (s.length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.GONE);
                }
            }
        });
    }

    private void performSearch(String constraint) {
        // The completion listener has an empty body, so nothing further happens once each adapter
        // finishes filtering.
        final OnFilterListener listener = new OnFilterListener() {
            @Override
            public void onFilterDone() {
            }
        };
        mUpcomingEventsAdapter.getFilter(listener).filter(constraint);
        mOngoingEventsAdapter.getFilter(listener).filter(constraint);
        mPastEventsAdapter.getFilter(listener).filter(constraint);
    }

    private void populateEvents() {
        // With no stored user no fetch is made, and the screen keeps what handleEvents showed from
        // storage.
        final User user = PrefsHelper.getUser(mActivity);
        if (user != null) {
            GetEventsTask eventsTask = new GetEventsTask(mActivity, new OnTaskListener() {
                @Override
                public void onSuccess(AsyncTask task, Object result) {
                    isEventsFetchRetried = false;
                    // The result is stored before handleEvents because handleEvents reads events
                    // back from PrefsHelper, not from this result.
                    PrefsHelper.putEvents(mActivity, (EventsContainer) result);
                    handleEvents();
                }

                @Override
                public void onFailure(AsyncTask task, Object error) {
                    if (error instanceof APIError) {
                        // A 401 failure starts one more fetch, after the task has signed in again;
                        // a second 401 in a row does not. Any other failure leaves the cached
                        // events on screen.
                        if (((APIError) error).getCode() == 401 && !isEventsFetchRetried) {
                            isEventsFetchRetried = true;
                            populateEvents();
                        }
                    }
                }
            }, true);
            // The user's id is the only argument given to the task.
            eventsTask.execute(user.id);
        }
    }

    private void handleEvents() {
        // Always reads from storage, so it shows the last saved list whether or not a fetch has
        // finished.
        mAllEventsContainer = PrefsHelper.getEvents(mActivity);
        //Separate by status
        separateEventsByStatus(mAllEventsContainer);
        //Update each recycleview
        mOngoingEventsAdapter.updateList(mOngoingEvents);
        // Title counts follow the sorted sizes; for example, two ongoing events give the ongoing
        // title a count of 2.
        mOngoingEventsTitleAdapter.setCount(mOngoingEvents.size());

        mUpcomingEventsAdapter.updateList(mUpcomingEvents);
        mUpcomingEventsTitleAdapter.setCount(mUpcomingEvents.size());

        mPastEventsAdapter.updateList(mPastEvents);
        mPastEventsTitleAdapter.setCount(mPastEvents.size());
    }

    private void separateEventsByStatus(EventsContainer events) {
        // removeAll works on the container passed in, which is mAllEventsContainer, so that field
        // no longer holds hidden events after this call.
        EventsContainer hidden = PrefsHelper.getHiddenEvents(mActivity);
        events.removeAll(hidden);
        // The three lists are cleared first, so with no visible events they show nothing.
        mUpcomingEvents.clear();
        mOngoingEvents.clear();
        mPastEvents.clear();
        // With at least one visible event, the empty state is hidden and the filter item shown.
        if (events.size() > 0) {
            mView.findViewById(R.id.no_content_layout).setVisibility(View.GONE);
            if (mFilterButton != null) {
                mFilterButton.setVisible(true);
            }
            // Read once and compared against each ongoing event's member entries below.
            User currentUser = PrefsHelper.getUser(mActivity);
            boolean needToStart = false;

            //Update by status
            for (Event e : events) {
                // Status strings are matched exactly; an event with any other status is placed in
                // no section.
                switch (e.status) {
                    case "UPCOMING":
                        mUpcomingEvents.add(e);
                        break;
                    case "ONGOING":
                        //If I haven't been reached and I haven't rejected
                        //Search me in folks reached
                        boolean iHaveBeenReached = false;
                        // Example: an ongoing event with no membersReached entry for this user and
                        // no REJECTED acceptance sets needToStart; if the user's acceptance is
                        // REJECTED, that event does not set it.
                        for (MemberReached folk : e.membersReached) {
                            if (folk.user.equals(currentUser.id)) {
                                iHaveBeenReached = true;
                                break;
                            }
                        }
                        //Search in rejected
                        boolean iHaveDeclined = false;
                        for (Acceptance acceptance : e.membersWithStatus) {
                            if (acceptance.member.equals(currentUser.id)) {
                                if (acceptance.status.equals("REJECTED")) {
                                    iHaveDeclined = true;
                                    break;
                                }
                            }
                        }
                        //If none caught me and I didn't decline, then keep tracking
                        if (!iHaveBeenReached && !iHaveDeclined) {
                            // Once set it stays true, so one qualifying ongoing event among many
                            // is enough to start tracking.
                            needToStart = true;
                        }
                        mOngoingEvents.add(e);
                        break;
                    case "PAST":
                        mPastEvents.add(e);
                        break;
                }
            }
            //If there are belonging events, then enable tracking
            if (needToStart) {
                // Every sort sends either a start or verify, or a stop, so each resume and each
                // successful fetch re-sends the tracking decision.
                startLocationService();
            } else {
                //Otherwise stop tracking
                Intent stop = new Intent("com.belnevo.skynetx.linked.stop");
                mActivity.sendBroadcast(stop);
            }
            // handleEvents calls updateList on the ongoing adapter again right after this method
            // returns.
            mOngoingEventsAdapter.updateList(mOngoingEvents);
        } else {
            // No visible events: the empty state shows, the filter item is hidden and tracking is
            // told to stop.
            mView.findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
            if (mFilterButton != null) {
                mFilterButton.setVisible(false);
            }
            //Nothing ongoing, so stop tracking
            mActivity.sendBroadcast(new Intent("com.belnevo.skynetx.linked.stop"));
        }
    }

    private void startLocationService() {
        // Without the flag, permission is requested; getLocationPermission calls back into this
        // method once the permission is known held.
        if (isLocationPermissionGranted) {
            User user = PrefsHelper.getUser(mActivity.getApplicationContext());
            if (user != null) {
                // Sends the user's location once through UserLocationManager before checking the
                // tracking service.
                UserLocationManager.manager().updateUserLocation(mActivity.getApplicationContext(), user, null);
            }

            //If the tracking service is not running then start it
            Class<FusedLocationService> serviceClass = FusedLocationService.class;
            ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
            // A new service is started only when none is running; a running one gets a verify
            // broadcast instead.
            if (!SharedMethods.isLocationsServiceRunning(serviceClass, manager)) {
                Intent startLocationService = new Intent(mActivity.getApplicationContext(), FusedLocationService.class);
                mActivity.startService(startLocationService);
            } else {
                //Notify the running service
                Intent verify = new Intent("com.belnevo.skynetx.linked.verify");
                mActivity.sendBroadcast(verify);
            }

        } else {
            getLocationPermission();
        }
    }

    private void getLocationPermission() {
        // Only fine location is requested; when already held, the flag is set and tracking starts
        // straight away without a prompt.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSIONS);
        } else {
            isLocationPermissionGranted = true;
            startLocationService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS:
                // Only the first result is checked because a single permission was requested; on
                // denial the flag stays false, so the next sort that needs tracking asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isLocationPermissionGranted = true;
                    startLocationService();
                } else {
                    Toast.makeText(mActivity, getString(R.string.location_need_permission), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void update() {
        handleEvents();
        populateEvents();
    }
}
