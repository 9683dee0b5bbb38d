/*
 * Shows who is attending, pending or declining an event, and offers a map of attendees in some
 * cases. The event comes as JSON in the arguments. Each pass pairs every member of the event's
 * group with its acceptance entry; a member without one counts as waitlisted. The members are then
 * split into three name-sorted buckets and shown as one joined list with a counted title before
 * each bucket. The map menu item's visibility depends on the event status and on whether the
 * current user accepted. update refetches events and rebuilds the list when the event still
 * exists.
 */
package com.belnevo.skynetx.linked.events;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.EventMemberAdapter;
import com.belnevo.skynetx.linked.adapters.TitlesAdapter;
import com.belnevo.skynetx.linked.entities.Acceptance;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.Title;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;
import java.util.Comparator;

import su.j2e.rvjoiner.JoinableAdapter;
import su.j2e.rvjoiner.RvJoiner;

public class EventAttendeesFragment extends UpdatableFragment {

    private View mView;

    private MainActivity mActivity;

    private Event mCurrentEvent;
    /**
     * Refilled on every pass by populateMembers, so stale members never linger.
     */
    private UserContainer mAttendingMembers, mPendingMembers, mDeclinedMembers;

    /**
     * Stays null until onCreateOptionsMenu runs; handleMapButton skips its work while it is null.
     */
    private MenuItem mMapMenuItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated only once and reused on later onCreateView calls.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_event_attendees, container, false);

            mActivity = (MainActivity) getActivity();

            Bundle extras = getArguments();

            if (extras != null) {
                mCurrentEvent = Event.getFromJson(extras.getString("current_event"));
            }
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCurrentEvent != null) {
            handleGroupMembers();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_attendees, menu);

        // The menu can be created after onResume, whose pass then skipped the map item; running
        // again here sets its visibility once the item exists.
        mMapMenuItem = menu.findItem(R.id.action_map);
        if (mCurrentEvent != null) {
            handleGroupMembers();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                EventAttendeesMapFragment eventDetailsMapFragment = new EventAttendeesMapFragment();
                Bundle bundle = new Bundle();
                bundle.putString("current_event", mCurrentEvent.toJsonString());
                eventDetailsMapFragment.setArguments(bundle);
                mActivity.attachFragment(eventDetailsMapFragment, true, true, false);

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void handleGroupMembers() {

        // The statuses must be assigned and the buckets filled before updateMembersList builds
        // adapters from them.
        filterAndPopulateAuthorizedMembers();

        updateMembersList();
    }

    private void filterAndPopulateAuthorizedMembers() {

        UserContainer result = new UserContainer();

        // Loops over group members, not acceptances, so an acceptance for someone outside the
        // group is ignored. The status is written onto the group's own User objects.
        for (User user : mCurrentEvent.group.members) {

            boolean added = false;
            for (Acceptance acceptance : mCurrentEvent.membersWithStatus) {
                if (acceptance.member.equals(user.id)) {
                    user.acceptanceStatus = acceptance.status;
                    result.add(user);
                    added = true;
                    break;
                }
            }
            // For example, members A, B, C with acceptances A ACCEPTED and C REJECTED give A
            // attending, B waitlisted and C declined.
            if (!added) {
                user.acceptanceStatus = "WAITLISTED";
                result.add(user);
            }
        }

        handleMapButton(result);
        populateMembers(result);
    }

    private void handleMapButton(UserContainer members) {
        if (mMapMenuItem != null) {
            User currentUser = PrefsHelper.getUser(mActivity);
            if (mCurrentEvent != null) {
                // UPCOMING hides the item. PAST and ONGOING show it only if the current user is a
                // member with ACCEPTED. Any other status, or a user who didn't accept, leaves the
                // visibility as it was.
                switch (mCurrentEvent.status) {
                    case "UPCOMING":
                        mMapMenuItem.setVisible(false);
                        break;

                    case "PAST":
                    case "ONGOING":
                        for (User member : members) {
                            if (member.id.equals(currentUser.id) && member.acceptanceStatus.equals("ACCEPTED")) {
                                mMapMenuItem.setVisible(true);
                            }
                        }
                        break;
                }
            }
        }
    }

    private void populateMembers(UserContainer members) {
        mAttendingMembers = new UserContainer();
        mPendingMembers = new UserContainer();
        mDeclinedMembers = new UserContainer();

        for (User user : members) {
            // A status other than these three leaves the user out of every bucket.
            switch (user.acceptanceStatus) {
                case "ACCEPTED":
                    mAttendingMembers.add(user);
                    break;
                case "WAITLISTED":
                    mPendingMembers.add(user);
                    break;
                case "REJECTED":
                    mDeclinedMembers.add(user);
                    break;
            }
        }

        Collections.sort(mAttendingMembers, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                // Names are compared in lower case, so "bob" sorts before "Carol".
                return user1.name.toLowerCase().compareTo(user2.name.toLowerCase());
            }
        });

        Collections.sort(mPendingMembers, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                return user1.name.toLowerCase().compareTo(user2.name.toLowerCase());
            }
        });

        Collections.sort(mDeclinedMembers, new Comparator<User>() {
            @Override
            public int compare(User user1, User user2) {
                return user1.name.toLowerCase().compareTo(user2.name.toLowerCase());
            }
        });
    }

    private void updateMembersList() {
        // getString throws IllegalStateException when the fragment is not attached to an activity;
        // such a failure is logged rather than crashing.
        try {
            RecyclerView allRecycleView = (RecyclerView) mView.findViewById(R.id.attendees_list);
            allRecycleView.setLayoutManager(new LinearLayoutManager(mActivity));

            EventMemberAdapter attendingMembersAdapter = new EventMemberAdapter(mActivity, mAttendingMembers, mCurrentEvent);
            // Each title row carries its bucket's count. The joined order is attending, pending,
            // declined, each title followed by its members.
            TitlesAdapter attendingMembersTitleAdapter = new TitlesAdapter(mActivity, new Title(getString(R.string.event_attendees_attending), mAttendingMembers.size()));

            EventMemberAdapter pendingMembersAdapter = new EventMemberAdapter(mActivity, mPendingMembers, mCurrentEvent);
            TitlesAdapter pendingMembersTitleAdapter = new TitlesAdapter(mActivity, new Title(getString(R.string.event_attendees_pending), mPendingMembers.size()));

            EventMemberAdapter declinedMembersAdapter = new EventMemberAdapter(mActivity, mDeclinedMembers, mCurrentEvent);
            TitlesAdapter declinedMembersTitleAdapter = new TitlesAdapter(mActivity, new Title(getString(R.string.event_attendees_declined), mDeclinedMembers.size()));

            RvJoiner recyclerViewJoiner = new RvJoiner();
            recyclerViewJoiner.add(new JoinableAdapter(attendingMembersTitleAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(attendingMembersAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(pendingMembersTitleAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(pendingMembersAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(declinedMembersTitleAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(declinedMembersAdapter));
            allRecycleView.setAdapter(recyclerViewJoiner.getAdapter());
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void update() {
        SharedMethods.fetchEvents(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object object) {
                //deliver the latest event status
                EventsContainer events = PrefsHelper.getEvents(mActivity);
                // Guards against a fragment opened without an event, which would otherwise fail on
                // the id lookup.
                Event event = mCurrentEvent == null ? null : events.getEvent(mCurrentEvent.id);
                if (event != null) {
                    mCurrentEvent = event;
                    filterAndPopulateAuthorizedMembers();
                    updateMembersList();
                }
            }
        });
    }
}
