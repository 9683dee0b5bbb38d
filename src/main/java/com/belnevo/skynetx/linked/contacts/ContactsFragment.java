/*
 * Builds one scrolling list from four adapters joined in order: a header and rows for contacts
 * already using the app, then a header and rows for the other contacts. handleContacts rereads
 * both lists from PrefsHelper and pushes them, with their counts, into the adapters and headers.
 * fetchContacts runs SharedMethods.fetchContacts and calls handleContacts when it reports done.
 * The READ_CONTACTS permission gates fetching, the filter bar narrows both lists by name, and
 * update refetches on request.
 */
package com.belnevo.skynetx.linked.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.TitlesAdapter;
import com.belnevo.skynetx.linked.entities.Title;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.main.fragments.InviteContactsFragment;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;

import su.j2e.rvjoiner.JoinableAdapter;
import su.j2e.rvjoiner.RvJoiner;

/**
 * Contacts tab: the device contacts that use the app, then the rest. A row opens
 * ContactsDetailsFragment; the invite action opens InviteContactsFragment.
 */
public class ContactsFragment extends UpdatableFragment implements View.OnClickListener {

    /**
     * Inflated once and reused, so the adapters, listeners and search text survive the fragment's
     * view being rebuilt.
     */
    private View mView;
    /**
     * Cast from the host in onCreateView, so the fragment must live in MainActivity; it is also
     * the Context for permissions, toasts and images.
     */
    private MainActivity mActivity;
    private ContactsAdapter mContactsInLinkedAdapter;
    private ContactsAdapter mContactsAdapter;
    private TitlesAdapter mContactsInLinkedTitleAdapter;
    private TitlesAdapter mContactsTitleAdapter;
    /**
     * This is instance state only, so a new fragment instance asks again on its first resume.
     */
    private boolean isPermissionAsked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Everything below runs only on the first call; later calls return the same view with the
        // same adapters.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_contacts, container, false);
            mActivity = (MainActivity) getActivity();

            mContactsInLinkedAdapter = new ContactsAdapter();
            mContactsAdapter = new ContactsAdapter();
            // Headers start with a count of zero until handleContacts sets the real sizes.
            mContactsInLinkedTitleAdapter = new TitlesAdapter(mActivity, new Title(getString(R.string.friends_in_linked), 0));
            mContactsTitleAdapter = new TitlesAdapter(mActivity, new Title(getString(R.string.contacts_to_invite_title), 0));

            // RvJoiner shows the joined adapters one after another in the order they are added, so
            // this order is the screen order.
            RvJoiner recyclerViewJoiner = new RvJoiner();
            recyclerViewJoiner.add(new JoinableAdapter(mContactsInLinkedTitleAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(mContactsInLinkedAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(mContactsTitleAdapter));
            recyclerViewJoiner.add(new JoinableAdapter(mContactsAdapter));

            RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.contacts_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            recyclerView.setAdapter(recyclerViewJoiner.getAdapter());

            setupSearchField();
            mView.findViewById(R.id.clear_filter_field).setOnClickListener(this);
            mView.findViewById(R.id.get_contacts_button).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored contacts show at once; the device contacts are read again when permission allows.
        // The permission is asked once by itself, later only through the get contacts button.
        handleContacts();
        // On the first resume requestReadContactsPermission either prompts or, when permission is
        // already held, fetches straight away; later resumes check the permission without
        // prompting.
        if (!isPermissionAsked) {
            isPermissionAsked = true;
            requestReadContactsPermission();
        } else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            fetchContacts();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contacts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_invite:
                mActivity.attachFragment(new InviteContactsFragment(), true, true, false);
                break;
            case R.id.action_filter:
                // Toggles the filter bar; hiding it also clears the query so both lists return to
                // all rows.
                View filterLayout = mView.findViewById(R.id.filter_layout);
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_filter_field:
                clearFilter();
                break;
            case R.id.get_contacts_button:
                // Lets the user ask again after a denial; with permission already granted it just
                // refetches.
                requestReadContactsPermission();
                break;
        }
    }

    private void requestReadContactsPermission() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, Constants.READ_CONTACTS_PERMISSION);
        } else {
            fetchContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.READ_CONTACTS_PERMISSION:
                // An empty grantResults, as for a cancelled request, counts as a denial and shows
                // the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchContacts();
                } else {
                    Toast.makeText(mActivity, getString(R.string.choose_friend_need_permission), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void fetchContacts() {
        SharedMethods.fetchContacts(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object object) {
                // The callback's object is ignored; the lists are reread from PrefsHelper instead.
                handleContacts();
            }
        });
    }

    private void handleContacts() {
        UserContainer contactsInLinked = PrefsHelper.getContactsInLinked(mActivity);
        UserContainer contacts = PrefsHelper.getContacts(mActivity);
        // Each updateList resets that adapter's filter, so after a reload all rows show even if a
        // query is still in the field.
        mContactsInLinkedAdapter.updateList(contactsInLinked);
        mContactsInLinkedTitleAdapter.setCount(contactsInLinked.size());
        mContactsAdapter.updateList(contacts);
        mContactsTitleAdapter.setCount(contacts.size());

        // The empty message shows only when both lists are empty; for example, 0 app users and 3
        // other contacts hides it.
        if (contactsInLinked.size() + contacts.size() > 0) {
            mView.findViewById(R.id.no_content_layout).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
        }
    }

    private void clearFilter() {
        ((EditText) mView.findViewById(R.id.filter_edit_text)).setText("");
        mContactsInLinkedAdapter.clearFilter();
        mContactsAdapter.clearFilter();
    }

    private void setupSearchField() {
        final EditText searchField = (EditText) mView.findViewById(R.id.filter_edit_text);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Filtering runs only on the keyboard's search action, not while typing, and
                    // both adapters get the same query; each Filter works off the main thread and
                    // publishes its result back on it.
                    mContactsInLinkedAdapter.getFilter().filter(searchField.getText().toString());
                    mContactsAdapter.getFilter().filter(searchField.getText().toString());
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                // Returning true marks the search action as consumed; other actions fall through
                // to default handling.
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
                // The clear icon is visible only while the field holds text, for example after one
                // typed letter, and is hidden again once the field is emptied.
                ImageView clear = (ImageView) mView.findViewById(R.id.clear_filter_field);
                if (editable.length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void update() {
        // Refreshes by fetching from the device; the lists then update through handleContacts.
        fetchContacts();
    }

    /**
     * Contact rows on the generic item layout, filtered by name. A tap opens the contact's details.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        /**
         * mData holds the full sorted list and mFilteredData the rows on screen; positions index
         * mFilteredData.
         */
        private UserContainer mData = new UserContainer();
        private UserContainer mFilteredData = new UserContainer();

        public void updateList(UserContainer data) {
            // Sorts the caller's container in place by name before keeping it by reference.
            Collections.sort(data, new User.nameComparator());
            mData = data;
            // mFilteredData is refilled rather than replaced, so any active filter result is
            // discarded.
            mFilteredData.clear();
            mFilteredData.addAll(mData);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final User contact = mFilteredData.get(position);
            holder.contactName.setText(contact.name);
            holder.contactPhone.setText(contact.phone);
            // A non-null stored image is used first; otherwise the device contact's photo URI is
            // used.
            if (contact.image != null)
                SharedMethods.setImage(mActivity, contact.image, holder.contactPic);
            else
                SharedMethods.setImage(mActivity, contact.getPhotoUri(), holder.contactPic);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactsDetailsFragment detailsFragment = new ContactsDetailsFragment();
                    Bundle bundle = new Bundle();
                    // The contact is passed to the details screen as JSON under
                    // Constants.CURRENT_USER.
                    bundle.putString(Constants.CURRENT_USER, contact.toJsonString());
                    detailsFragment.setArguments(bundle);
                    mActivity.attachFragment(detailsFragment, true, true, false);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFilteredData.size();
        }

        public Filter getFilter() {
            // Returns a new Filter on each call. There is no special case for an empty query: the
            // empty string is contained in every name, so all rows match. A query like " Ann " is
            // trimmed and lowercased to "ann" and matches "Joanna".
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    UserContainer filtered = new UserContainer();
                    String filterPattern = constraint.toString().toLowerCase().trim();
                    for (User contact : mData) {
                        if (contact.name.toLowerCase().contains(filterPattern))
                            filtered.add(contact);
                    }
                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The shown list becomes the filter's new container; clearFilter and
                    // updateList later refill that same container in place.
                    mFilteredData = (UserContainer) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        public void clearFilter() {
            // Always refills and rebinds, even when no filter is active.
            mFilteredData.clear();
            mFilteredData.addAll(mData);
            notifyDataSetChanged();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView contactName;
            TextView contactPhone;
            ImageView contactPic;

            ViewHolder(View itemView) {
                super(itemView);
                contactName = (TextView) itemView.findViewById(R.id.contact_name);
                contactPhone = (TextView) itemView.findViewById(R.id.contact_phone);
                contactPic = (ImageView) itemView.findViewById(R.id.contact_pic);
                // The shared generic_item layout is switched to show the arrow and the phone for
                // contact rows.
                itemView.findViewById(R.id.contact_arrow).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.contact_phone).setVisibility(View.VISIBLE);
            }
        }
    }
}
