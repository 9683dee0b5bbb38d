/*
 * Shows a selectable list of the user's contacts who are in the app. The list first comes from
 * stored preferences, then a background task refreshes it once contacts permission is granted. The
 * list adapter gets this activity as its action listener, and onActionDone redraws a horizontal
 * strip of the chosen people. Contacts chosen earlier can arrive as JSON in the "Selected
 * Contacts" extra. Pressing next returns the adapter's selected contacts as JSON in the
 * "contacts_container" extra with RESULT_OK, or shows a toast if none are chosen. A filter field,
 * toggled from the menu, narrows the list through the adapter's filter.
 */
package com.belnevo.skynetx.linked.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.SelectContactsAdapter;
import com.belnevo.skynetx.linked.adapters.SelectedContactsAdapter;
import com.belnevo.skynetx.linked.entities.AllContactsContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnFilterListener;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetAndVerifyContactsTask;
import com.belnevo.skynetx.linked.utils.Constants;

public class SelectContactActivity extends AppCompatActivity implements View.OnClickListener, OnGenericActionListener {

    public static SelectContactActivity selectContactActivityInstance;
    /**
     * Holds the rows and the selection state. It is created once in onCreate and later gets new
     * data through updateList rather than being replaced.
     */
    private SelectContactsAdapter mContactsInLinkedAdapter;
    /**
     * Starts as the stored list from preferences and is replaced by the task's in-app contacts
     * when a load succeeds.
     */
    private UserContainer mContactsInLinkedToPresent;
    private User mCurrentUser;
    /**
     * Set only in onRequestPermissionsResult. While it is true, onResume stops asking for
     * permission on its own.
     */
    private boolean mContactsPermissionDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_cantacts);

        // Other classes can reach this activity through this static field. It holds the most
        // recently created instance until that one is destroyed.
        selectContactActivityInstance = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Show contacts that used LINKED
        mContactsInLinkedToPresent = PrefsHelper.getContactsInLinked(this);

        // The empty-state layout reflects only the stored list here; populateContacts hides it
        // later if fresh contacts arrive.
        if (mContactsInLinkedToPresent.size() > 0) {
            findViewById(R.id.no_content_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
        }

        // Built from the stored contacts right away so the list is not blank while the background
        // load runs.
        mContactsInLinkedAdapter = new SelectContactsAdapter(this, mContactsInLinkedToPresent, this);

        // Without this extra the selected-people strip is left as the layout sets it, until
        // onActionDone changes it.
        if (getIntent().getStringExtra("Selected Contacts") != null) {
            String selectedContactsJson = getIntent().getStringExtra("Selected Contacts");

            // Creating a recycler view with selected group members
            UserContainer chosenContacts = UserContainer.getFromJson(selectedContactsJson);
            // Seeds the adapter's selection, so if the user changes nothing, pressing next returns
            // these same contacts.
            mContactsInLinkedAdapter.setAllSelectedContacts(chosenContacts);
            SelectedContactsAdapter selectedPeopleAdapter = new SelectedContactsAdapter(this, chosenContacts);
            RecyclerView selectedPeopleRecuclerView = (RecyclerView) findViewById(R.id.selected_people_recycle_view);
            selectedPeopleRecuclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            selectedPeopleRecuclerView.setAdapter(selectedPeopleAdapter);

            findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.contacts_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mContactsInLinkedAdapter);

        setupSearchField();

        ((TextView) findViewById(R.id.select_contact_title)).setText(getString(R.string.select_contacts_activity_title));
        ((TextView) findViewById(R.id.select_contact_subtitle)).setText(getString(R.string.select_contacts_activity_subtitle));
        findViewById(R.id.clear_filter_field).setOnClickListener(this);
        findViewById(R.id.select_people_next).setOnClickListener(this);
        findViewById(R.id.get_contacts_button).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume. When permission is granted, contacts are loaded again each
        // time. Otherwise the permission request is made again, unless the user denied it here;
        // the get-contacts button still asks.
        if (!mContactsPermissionDenied)
            requestReadContactsPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have overwritten the static field. Clearing it only when it
        // still points here keeps that newer reference.
        if (selectContactActivityInstance == this) selectContactActivityInstance = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // The filter bar is a toggle. Hiding it also clears the filter, so the list is not
            // left narrowed with no visible field to undo it.
            case R.id.action_filter:
                View filterLayout = findViewById(R.id.filter_layout);

                if (filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                    clearFilter();
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_filter_field:
                clearFilter();
                break;
            case R.id.get_contacts_button:
                requestReadContactsPermission();
                break;
            case R.id.select_people_next:
                // Only the in-app contacts part of the container is filled here. If its size is
                // zero, nothing is returned and the user gets a toast instead.
                AllContactsContainer allContactsContainer = new AllContactsContainer();
                allContactsContainer.contactsInLinkedContainer = mContactsInLinkedAdapter.getAllSelectedContacts();
                if (allContactsContainer.size() > 0) {
                    Intent returnIntent = new Intent();
                    // The caller must read the "contacts_container" key and parse the JSON from
                    // toJsonString.
                    returnIntent.putExtra("contacts_container", allContactsContainer.toJsonString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.no_contact_selected_error_text), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Emptying the text also hides the clear button through the text watcher in setupSearchField,
     * then resets the adapter's filter.
     */
    private void clearFilter() {
        ((EditText) findViewById(R.id.filter_edit_text)).setText("");
        mContactsInLinkedAdapter.clearFilter();
    }

    /**
     * Runs only from the keyboard's search action, not on each keystroke. The listener does
     * nothing when filtering finishes.
     */
    private void performSearch(String query) {
        OnFilterListener listener = new OnFilterListener() {
            @Override
            public void onFilterDone() {
            }
        };

        mContactsInLinkedAdapter.getFilter(listener).filter(query);
    }

    private void setupSearchField() {
        final EditText searchField = (EditText) findViewById(R.id.filter_edit_text);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action after hiding the keyboard. Any other
                // action returns false so default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchField.getText().toString());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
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
                // The clear button is visible only while the field has text, for example shown
                // after typing "a" and hidden again once it is deleted.
                ImageView clearField = (ImageView) findViewById(R.id.clear_filter_field);
                if (s.length() > 0) {
                    clearField.setVisibility(View.VISIBLE);
                } else {
                    clearField.setVisibility(View.GONE);
                }
            }
        });
    }

    private void requestReadContactsPermission() {
        // READ_CONTACTS_PERMISSION must match the case in onRequestPermissionsResult. Location is
        // requested in the same prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    Constants.READ_CONTACTS_PERMISSION);
        } else {
            // Permission is already granted, so contacts load without a prompt.
            populateContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.READ_CONTACTS_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mContactsPermissionDenied = false;
                    populateContacts();
                } else {
                    // Stops onResume from prompting again. The get-contacts button can still ask.
                    mContactsPermissionDenied = true;
                    Toast.makeText(this, getString(R.string.choose_friend_need_permission), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs GetAndVerifyContactsTask and assumes its success object is an AllContactsContainer. An
     * empty result leaves the current list and empty-state view untouched. A failure is ignored,
     * so the stored list stays on screen.
     */
    private void populateContacts() {
        new GetAndVerifyContactsTask(this, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object obj) {
                AllContactsContainer allContactsContainer = (AllContactsContainer) obj;
                if (allContactsContainer.size() > 0) {
                    findViewById(R.id.no_content_layout).setVisibility(View.GONE);
                    mContactsInLinkedToPresent = allContactsContainer.contactsInLinkedContainer;
                    presentContactsInLinked();
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object obj) {

            }
        }).execute();
    }

    private void presentContactsInLinked() {
        // Pushes the latest in-app contacts into the existing adapter.
        mContactsInLinkedAdapter.updateList(mContactsInLinkedToPresent);
    }

    @Override
    public void onActionDone(Object object) {
        // Anything that is not a UserContainer, or an empty one, falls through and hides the
        // strip. A non-empty container gets a new adapter and layout manager on each call rather
        // than an update of the old one.
        if (object instanceof UserContainer) {
            UserContainer selectedPeopleContainer = (UserContainer) object;

            if (selectedPeopleContainer.size() > 0) {
                SelectedContactsAdapter selectedPeopleAdapter = new SelectedContactsAdapter(this, selectedPeopleContainer);
                RecyclerView selectedPeopleRecuclerView = (RecyclerView) findViewById(R.id.selected_people_recycle_view);
                selectedPeopleRecuclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                selectedPeopleRecuclerView.setAdapter(selectedPeopleAdapter);

                findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.VISIBLE);
                return;
            }
        }
        findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.GONE);
    }
}
