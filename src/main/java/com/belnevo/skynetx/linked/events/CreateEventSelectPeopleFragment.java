/*
 * Lets the user pick contacts and groups to invite to an event, then hands the choice back to the
 * event-creation screen. Stored contacts, minus the members of the current event's group, and
 * stored groups each feed a selectable adapter. The two adapters are joined under their titles
 * into one scrolling list. Any selection passed in through the arguments is marked first.
 * onActionDone gathers the selections of both adapters into a horizontal strip. Each resume either
 * asks for contacts permission or reloads and verifies contacts in the background, then refreshes
 * the contacts list. The Next button writes the selection onto CreateEventPart4Fragment's static
 * event and goes back.
 */
package com.belnevo.skynetx.linked.events;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.belnevo.skynetx.linked.adapters.CreateEventSelectPresentableAdapter;
import com.belnevo.skynetx.linked.adapters.SelectedPresentableAdapter;
import com.belnevo.skynetx.linked.entities.AllContactsContainer;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.PresentableContainer;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetAndVerifyContactsTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import su.j2e.rvjoiner.JoinableAdapter;
import su.j2e.rvjoiner.JoinableLayout;
import su.j2e.rvjoiner.RvJoiner;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.READ_CONTACTS;

public class CreateEventSelectPeopleFragment extends UpdatableFragment
        implements View.OnClickListener, OnGenericActionListener {

    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS_AND_COARSE_LOCATION = 11102;

    private View mView;
    private MainActivity mActivity;

    /**
     * Refreshed from stored events in onResume and update; its group decides which contacts are
     * hidden from the list.
     */
    public Event mCurrentEvent;

    /**
     * getFilteredContacts removes entries from this very container, so after filtering it no
     * longer holds the group's members.
     */
    private UserContainer mContactsInLinked;
    private GroupsContainer mGroups;

    private CreateEventSelectPresentableAdapter mContactsInLinkedAdapter;
    private CreateEventSelectPresentableAdapter mGroupsAdapter;

    /**
     * Selection received through the arguments; it is applied to both adapters at creation and
     * again to the contacts adapter after each reload.
     */
    private PresentableContainer mDeliveredSelectedPresentable;
    /**
     * Rebuilt by every onActionDone call; this is what the Next button hands over.
     */
    private PresentableContainer mSelectedPresentable;

    /**
     * When false, Next clears person and group on the part-4 event before storing the selection.
     */
    private boolean isEditing;
    /** Set when the contacts request was denied, so resuming from its dialog doesn't ask again. */
    private boolean isPermissionDenied;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated only once and returned again on later onCreateView calls, so the
        // adapters, selection and filter state survive a return from the back stack.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_create_event_select_people, container, false);

            mActivity = (MainActivity) getActivity();

            Bundle extras = getArguments();
            if (extras != null) {
                String jsonString = extras.getString("current_event");
                mCurrentEvent = Event.getFromJson(jsonString);
                isEditing = extras.getBoolean("is_editing", false);
                // A missing key leaves the field null, meaning nothing is preselected.
                if (extras.getSerializable("selected_presentable_container") != null) {
                    mDeliveredSelectedPresentable = (PresentableContainer) extras.getSerializable("selected_presentable_container");
                }
            }

            mContactsInLinked = PrefsHelper.getContactsInLinked(mActivity);
            UserContainer filteredContacts = getFilteredContacts(mContactsInLinked);

            // getFilteredContacts passes null through when nothing is stored, so an empty
            // container keeps the adapter from getting null.
            if (filteredContacts == null) {
                filteredContacts = new UserContainer();
            }
            // Passing this fragment as the listener lets the adapter call back into onActionDone.
            mContactsInLinkedAdapter = new CreateEventSelectPresentableAdapter(mActivity, filteredContacts.toPresentableContainer(), this);
            mContactsInLinkedAdapter.setAllPresentableSelected(mDeliveredSelectedPresentable);

            mGroups = PrefsHelper.getGroups(mActivity);
            if (mGroups == null) {
                mGroups = new GroupsContainer();
            }

            mGroupsAdapter = new CreateEventSelectPresentableAdapter(mActivity, mGroups.toPresentableContainer(), this);
            mGroupsAdapter.setAllPresentableSelected(mDeliveredSelectedPresentable);

            // Called once directly so the selected strip already shows any preselection before the
            // user touches anything.
            onActionDone(null);

            RecyclerView allRecycleView = (RecyclerView) mView.findViewById(R.id.create_event_select_people_recycle_view);
            allRecycleView.setLayoutManager(new LinearLayoutManager(mActivity));
            // Builds one list in this order: friends title, contacts, groups title, groups.
            RvJoiner recyclerViewJoiner = new RvJoiner();
            recyclerViewJoiner.add(new JoinableLayout(R.layout.fragment_title_friends));
            recyclerViewJoiner.add(new JoinableAdapter(mContactsInLinkedAdapter));
            recyclerViewJoiner.add(new JoinableLayout(R.layout.fragment_title_groups));
            recyclerViewJoiner.add(new JoinableAdapter(mGroupsAdapter));
            allRecycleView.setAdapter(recyclerViewJoiner.getAdapter());

            setupSearchField();

            mView.findViewById(R.id.clear_filter_field).setOnClickListener(this);
            mView.findViewById(R.id.select_people_next).setOnClickListener(this);

        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //deliver the latest event status
        EventsContainer events = PrefsHelper.getEvents(mActivity);
        Event event = events.getEvent(mCurrentEvent.id);
        // If the id is no longer in storage, the copy from the arguments stays in use.
        if (event != null) {
            mCurrentEvent = event;
        }

        // Runs on every resume: it loads contacts at once when permission is held, otherwise it
        // asks for it.
        requestReadContactsPermission();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add_people, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                View filterLayout = mView.findViewById(R.id.create_event_select_people_filter_layout);
                // Hiding the filter row also clears the filter, so a hidden filter doesn't keep
                // narrowing both lists.
                if (filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                    clearFilter();
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_filter_field:
                clearFilter();
                break;
            case R.id.select_people_next:

                // For a new event, any single person or group on the part-4 event is dropped so
                // only the selection container names the invitees; when editing they are kept.
                if (!isEditing) {
                    CreateEventPart4Fragment.mCurrentEvent.person = null;
                    CreateEventPart4Fragment.mCurrentEvent.group = null;
                }

                // The part-4 screen is reached again through onBackPressed, and this static event
                // is how the selection gets there.
                CreateEventPart4Fragment.mCurrentEvent.selectedPresentableContainer = mSelectedPresentable;

                mActivity.onBackPressed();
                break;
        }
    }

    private void clearFilter() {
        ((EditText) mView.findViewById(R.id.filter_edit_text)).setText("");
        // Setting empty text fires afterTextChanged, which hides the clear icon; both adapters
        // then drop their filters.
        mGroupsAdapter.clearFilter();
        mContactsInLinkedAdapter.clearFilter();
    }

    private void setupSearchField() {
        final EditText searchField = (EditText) mView.findViewById(R.id.filter_edit_text);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Filtering happens only on the keyboard's search action, not on each keystroke;
                // other actions return false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchField.getText().toString());
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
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
            public void afterTextChanged(Editable editable) {
                ImageView clear = (ImageView) mView.findViewById(R.id.clear_filter_field);
                // The clear icon is shown only while the field holds text.
                if (editable.length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.GONE);
                }
            }
        });
    }

    private void performSearch(String constraint) {
        mContactsInLinkedAdapter.getFilter().filter(constraint);
        mGroupsAdapter.getFilter().filter(constraint);
    }

    private void requestReadContactsPermission() {
        // Only READ_CONTACTS gates loading; coarse location is asked for alongside it but never
        // checked here.
        if (ContextCompat.checkSelfPermission(mActivity, READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            //Contacts
            if (!isPermissionDenied) {
                requestPermissions(new String[]{READ_CONTACTS, ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_READ_CONTACTS_AND_COARSE_LOCATION);
            }
        } else {
            populateContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CONTACTS_AND_COARSE_LOCATION:
                // grantResults[0] is the READ_CONTACTS answer because it comes first in the
                // requested array; the location answer is ignored. An empty result array, as for a
                // cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    populateContacts();
                } else {
                    isPermissionDenied = true;
                    Toast.makeText(mActivity, getString(R.string.choose_friend_need_permission),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void populateContacts() {
        GetAndVerifyContactsTask loader = new GetAndVerifyContactsTask(mActivity, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                AllContactsContainer allContactsContainer = (AllContactsContainer) result;
                // An empty result leaves the stored contacts and the shown list as they were;
                // onFailure does nothing at all.
                if (allContactsContainer.size() > 0) {
                    mContactsInLinked = allContactsContainer.contactsInLinkedContainer;
                    // Stored so the next fresh onCreateView starts from the verified list.
                    PrefsHelper.putContactsInLinked(mActivity, mContactsInLinked);
                    presentContactsInLinked();
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {
            }
        });

        loader.execute();
    }

    private void presentContactsInLinked() {
        // Reapplies the group exclusion and the delivered preselection to the new list, then
        // rebuilds the selected strip.
        mContactsInLinkedAdapter.updateList(getFilteredContacts(mContactsInLinked).toPresentableContainer());
        mContactsInLinkedAdapter.setAllPresentableSelected(mDeliveredSelectedPresentable);
        onActionDone(null);
    }

    @Override
    public void onActionDone(Object object) {
        // Rebuilt from scratch on each call so deselected items drop out; contacts come before
        // groups.
        mSelectedPresentable = new PresentableContainer();
        mSelectedPresentable.addAll(mContactsInLinkedAdapter.getAllPresentableSelected());
        mSelectedPresentable.addAll(mGroupsAdapter.getAllPresentableSelected());

        // For example, two contacts and one group selected give a strip of three items; with none
        // selected the strip's layout is hidden.
        if (mSelectedPresentable.size() > 0) {
            SelectedPresentableAdapter selectedPresentableAdapter = new SelectedPresentableAdapter(mActivity, mSelectedPresentable);
            RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.selected_people_recycle_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(selectedPresentableAdapter);
            mView.findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.GONE);
        }
    }

    public UserContainer getFilteredContacts(UserContainer allContacts) {
        // Removes matching users in place and returns the same container. For example, contacts A,
        // B, C and group members B, D leave A, C. There is no change without an event or group.
        if (allContacts != null && mCurrentEvent != null && mCurrentEvent.group != null) {
            for (User user : mCurrentEvent.group.members) {
                if (allContacts.contains(user)) {
                    allContacts.remove(user);
                }
            }
        }

        return allContacts;
    }

    @Override
    public void update() {
        // After the fetch the stored event is read again; only if it still exists is the
        // permission check and contact reload rerun.
        SharedMethods.fetchEvents(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object object) {

                //deliver the latest event status
                EventsContainer events = PrefsHelper.getEvents(mActivity);
                Event event = events.getEvent(mCurrentEvent.id);
                if (event != null) {
                    mCurrentEvent = event;
                    requestReadContactsPermission();
                }
            }
        });
    }
}
