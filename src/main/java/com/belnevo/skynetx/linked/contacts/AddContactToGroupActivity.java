/*
 * Lets the user pick contacts to add to a group passed as JSON in the "new_group" extra, and hands
 * them back to the caller as an activity result. onCreate computes the candidates, which are the
 * contacts from PrefsHelper.getContactsInLinked that are not already group members, and shows them
 * through SelectContactsAdapter. That adapter is given this activity as its
 * OnGenericActionListener, and onActionDone fills a horizontal strip of selected contacts. The
 * search field filters the adapter when the keyboard search action is used, and the toolbar filter
 * item toggles the filter area. The next button returns the selection as JSON or shows a toast
 * when nothing is selected.
 */
package com.belnevo.skynetx.linked.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnFilterListener;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;

public class AddContactToGroupActivity extends AppCompatActivity implements View.OnClickListener,
        OnGenericActionListener {

    /**
     * Created only when a group was passed in. It holds the selection state that the next button
     * reads and the filter that the search and clear actions drive.
     */
    private SelectContactsAdapter mContactsInLinkedAdapter;
    private UserContainer mContactsInLinkedToPresent;
    /**
     * Lets other code reach the live activity without an intent. onCreate and onDestroy control
     * when it is set and cleared.
     */
    public static AddContactToGroupActivity addContactToGroupActivityInstance;
    /**
     * Group parsed from the "new_group" extra. Its members decide which contacts are left out of
     * the candidates.
     */
    private Group mCurrentGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_cantacts);

        // Static reference to the most recently created instance, overwritten on every onCreate
        // and cleared when that instance is destroyed.
        addContactToGroupActivityInstance = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar title is emptied because the heading is shown in the select_contact_title
        // view instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        if(extras != null) {

            // The group's name is inserted into the title through a format string.
            mCurrentGroup = Group.getFromJson(extras.getString("new_group"));
            ((TextView)findViewById(R.id.select_contact_title)).setText(getString(R.string.select_contacts_to_add_group, mCurrentGroup.name));
            ((TextView)findViewById(R.id.select_contact_subtitle)).setText(getString(R.string.select_contacts_activity_subtitle));

        }

        // The adapter is built even with no candidates, so the next and filter actions find it;
        // with none, the empty-content layout is shown.
        if(mCurrentGroup != null) {
            // Candidates are computed once here and are not refreshed while the screen is open.
            mContactsInLinkedToPresent = getCandidates(mCurrentGroup.members);
            mContactsInLinkedAdapter = new SelectContactsAdapter(this, mContactsInLinkedToPresent, this);
            if(mContactsInLinkedToPresent.size() > 0) {
                findViewById(R.id.no_content_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
            }
        }

        RecyclerView allRecycleView = (RecyclerView) findViewById(R.id.contacts_recycler_view);
        allRecycleView.setLayoutManager(new LinearLayoutManager(this));
        allRecycleView.setAdapter(mContactsInLinkedAdapter);
        setupSearchField();
        findViewById(R.id.clear_filter_field).setOnClickListener(this);
        findViewById(R.id.select_people_next).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points to this instance. A newer instance
        // created before this one is destroyed therefore keeps its reference.
        if(addContactToGroupActivityInstance == this) addContactToGroupActivityInstance = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Hiding the filter area also clears the text and the adapter filter, so a hidden
            // filter never keeps narrowing the list.
            case R.id.action_filter:
                View filterLayout = findViewById(R.id.filter_layout);
                if(filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                    clearFilter();
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                }

                break;
        }

        // Returns the superclass result even after handling the filter item, so other items still
        // get default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_filter_field:
                clearFilter();
                break;
            case R.id.select_people_next:

                AllContactsContainer allContactsContainer = new AllContactsContainer();
                // Only the adapter's selected contacts go into the container. Its size decides
                // between returning a result and showing the error toast.
                allContactsContainer.contactsInLinkedContainer = mContactsInLinkedAdapter.getAllSelectedContacts();

                if(allContactsContainer.size() > 0) {
                    Intent returnIntent = new Intent();
                    // The caller receives the container serialized as JSON under
                    // "contacts_container".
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
     * Empties the search field and resets the adapter filter. The empty text also hides the clear
     * icon through the text watcher in setupSearchField.
     */
    private void clearFilter() {
        ((EditText)findViewById(R.id.filter_edit_text)).setText("");
        mContactsInLinkedAdapter.clearFilter();
    }

    private void performSearch(String normalizedText) {

        // No further work is done here when filtering finishes.
        OnFilterListener onFilterListener = new OnFilterListener() {
            @Override
            public void onFilterDone() {
            }
        };

        // The text is passed to the filter exactly as entered in the field.
        mContactsInLinkedAdapter.getFilter(onFilterListener).filter(normalizedText);

    }

    private void setupSearchField() {
        final EditText searchField = (EditText)findViewById(R.id.filter_edit_text);
        // Filtering runs only on the keyboard's search action, not on each keystroke. After
        // filtering, the keyboard is hidden and the event is reported as handled so the default
        // action does not also run.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchField.getText().toString());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon is visible only while the field contains text.
                ImageView clear = (ImageView)findViewById(R.id.clear_filter_field);
                if(editable.length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Returns each contact from getContactsInLinked for which alreadyIn.getContact finds no match.
     * With a null alreadyIn it returns an empty container without reading preferences. For
     * example, stored contacts A, B and C with members A and C give the candidates B.
     */
    protected UserContainer getCandidates(UserContainer alreadyIn) {

        UserContainer candidates = new UserContainer();

        if(alreadyIn != null) {

            UserContainer all = PrefsHelper.getContactsInLinked(this);

            for(User user : all) {
                if(alreadyIn.getContact(user) == null) {
                    candidates.add(user);
                }
            }

        }

        return candidates;

    }

    /**
     * Given a non-empty UserContainer, shows the strip of selected contacts and rebuilds its
     * adapter on each call. Any other object, or an empty container, hides the strip.
     */
    @Override
    public void onActionDone(Object object) {

        if(object instanceof UserContainer) {
            UserContainer selectedContacts = (UserContainer) object;
            if(selectedContacts.size() > 0) {
                SelectedContactsAdapter selectedContactsAdapter = new SelectedContactsAdapter(this, selectedContacts);
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.selected_people_recycle_view);
                recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(selectedContactsAdapter);
                findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.VISIBLE);
                return;
            }
        }

        findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.GONE);

    }
}
