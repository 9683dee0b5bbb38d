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

/**
 * Lists the members of the group passed as JSON under "new_group", except the current user. The
 * members chosen for removal go back as JSON under "contacts_container" with RESULT_OK.
 */
public class RemoveGroupMembersActivity extends AppCompatActivity implements View.OnClickListener,
        OnGenericActionListener {

    private SelectContactsAdapter mMembersAdapter;
    private UserContainer mMembersToPresent;
    private Group mCurrentGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_cantacts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            mCurrentGroup = Group.getFromJson(extras.getString("new_group"));
            ((TextView)findViewById(R.id.select_contact_title)).setText(getString(R.string.select_members_to_remove_group, mCurrentGroup.name));
            ((TextView)findViewById(R.id.select_contact_subtitle)).setText(getString(R.string.select_members_to_remove_subtitle));
        }

        if(mCurrentGroup != null) {
            mMembersToPresent = getCandidates(mCurrentGroup.members);
            if(mMembersToPresent.size() > 0) {
                findViewById(R.id.no_content_layout).setVisibility(View.GONE);
                mMembersAdapter = new SelectContactsAdapter(this, mMembersToPresent, this);
            } else {
                findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
            }
        }

        RecyclerView allRecycleView = (RecyclerView) findViewById(R.id.contacts_recycler_view);
        allRecycleView.setLayoutManager(new LinearLayoutManager(this));
        allRecycleView.setAdapter(mMembersAdapter);
        setupSearchField();
        findViewById(R.id.clear_filter_field).setOnClickListener(this);
        findViewById(R.id.select_people_next).setOnClickListener(this);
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
                allContactsContainer.contactsInLinkedContainer = mMembersAdapter.getAllSelectedContacts();

                if(allContactsContainer.size() > 0) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("contacts_container", allContactsContainer.toJsonString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.no_contact_selected_error_text), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void clearFilter() {
        ((EditText)findViewById(R.id.filter_edit_text)).setText("");
        mMembersAdapter.clearFilter();
    }

    private void performSearch(String normalizedText) {
        OnFilterListener onFilterListener = new OnFilterListener() {
            @Override
            public void onFilterDone() {
            }
        };

        mMembersAdapter.getFilter(onFilterListener).filter(normalizedText);
    }

    private void setupSearchField() {
        final EditText searchField = (EditText)findViewById(R.id.filter_edit_text);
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
     * The group's members without the current user, matched by id.
     */
    private UserContainer getCandidates(UserContainer members) {
        UserContainer candidates = new UserContainer();

        if(members != null) {
            User me = PrefsHelper.getUser(this);
            for(User user : members) {
                if(!user.id.equals(me.id)) {
                    candidates.add(user);
                }
            }
        }

        return candidates;
    }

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
