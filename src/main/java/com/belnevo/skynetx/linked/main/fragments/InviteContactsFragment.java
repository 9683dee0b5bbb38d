/*
 * Lets the user pick contacts from the stored contact list and invite them by SMS, or by WhatsApp
 * when exactly one is picked and WhatsApp is installed. The select adapter is given this fragment
 * as its listener, and onActionDone takes a UserContainer of chosen contacts to show or hide a
 * horizontal strip of them. A search field filters the contact list when the keyboard search
 * action is pressed, and a menu item toggles the filter bar. update fetches contacts again and
 * reloads the adapter from storage once the fetch reports back.
 */
package com.belnevo.skynetx.linked.main.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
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

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.SelectContactsAdapter;
import com.belnevo.skynetx.linked.adapters.SelectedContactsAdapter;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.SharedMethods;

/**
 * Implements OnGenericActionListener so the select adapter can report selections through
 * onActionDone.
 */
public class InviteContactsFragment extends UpdatableFragment implements View.OnClickListener, OnGenericActionListener {
    private View mView;
    private MainActivity mActivity;
    /**
     * Read from PrefsHelper when the view is built and replaced in update after a fresh fetch.
     */
    private UserContainer mUserContainer;
    private SelectContactsAdapter mContactsAdapter;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built only once; later calls return the kept view with its adapter and listeners.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_select_contact, container, false);
            mActivity = (MainActivity) getActivity();
            // Contacts come from storage here, not from a fresh fetch; update is what refreshes
            // them.
            mUserContainer = PrefsHelper.getContacts(mActivity);
            mContactsAdapter = new SelectContactsAdapter(mActivity, mUserContainer, this);

            mRecyclerView = (RecyclerView) mView.findViewById(R.id.create_event_select_people_recycle_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            mRecyclerView.setAdapter(mContactsAdapter);

            setupSearchField();
            ((TextView) mView.findViewById(R.id.select_contact_title)).setText(getString(R.string.invite_title));
            ((TextView) mView.findViewById(R.id.select_contact_subtitle)).setText(getString(R.string.invite_selected_friends_text));

            mView.findViewById(R.id.clear_filter_field).setOnClickListener(this);
            mView.findViewById(R.id.select_people_next).setOnClickListener(this);

        }
        return mView;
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
                // Toggles the filter bar; closing it also clears the text and the adapter filter.
                View filterLayout = mView.findViewById(R.id.create_event_select_people_filter_layout);
                if (filterLayout.getVisibility() == View.VISIBLE) {
                    filterLayout.setVisibility(View.GONE);
                    clearFilter();
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
        // The result comes from the superclass for every item, including the filter item handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_filter_field:
                clearFilter();
                break;
            case R.id.select_people_next:
                // Next does nothing with an empty selection; the invite dialog opens only with at
                // least one contact picked.
                if (mContactsAdapter != null && mContactsAdapter.getAllSelectedContacts().size() > 0) {
                    showInviteDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Empties the field, which hides the clear icon through the watcher, and resets the adapter's
     * filter.
     */
    private void clearFilter() {
        ((EditText) mView.findViewById(R.id.filter_edit_text)).setText("");
        mContactsAdapter.clearFilter();
    }

    private void setupSearchField() {
        final EditText searchField = (EditText) mView.findViewById(R.id.filter_edit_text);
        searchField.setHint(getString(R.string.filter_contacts_text));
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Filtering runs only on the keyboard's search action, then the keyboard is
                // hidden.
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
        // No completion listener is passed to the adapter's filter.
        mContactsAdapter.getFilter(null).filter(constraint);
    }

    @Override
    public void onActionDone(Object object) {
        // Any other object, or an empty selection, hides the strip; each non-empty selection
        // builds a new adapter over the given container.
        if (object instanceof UserContainer) {
            UserContainer selectedContacts = (UserContainer) object;
            if (selectedContacts.size() > 0) {
                SelectedContactsAdapter selectedContactsAdapter = new SelectedContactsAdapter(mActivity, selectedContacts);
                RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.selected_people_recycle_view);
                // A horizontal layout shows the chosen contacts as one scrolling row.
                recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(selectedContactsAdapter);
                mView.findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.GONE);
            }
        } else {
            mView.findViewById(R.id.create_event_select_people_selected_layout).setVisibility(View.GONE);
        }
    }

    private void showInviteDialog() {
        final BottomSheetDialog sheetDialog = new BottomSheetDialog(mActivity);
        View dialogContent = View.inflate(mActivity, R.layout.dialog_invite_to_linked, null);
        boolean whatsAppInstalled = isAppInstalled("com.whatsapp");
        // WhatsApp is offered only when installed and exactly one contact is picked, since its
        // invite uses a single phone number; with three picked, only the SMS option is shown.
        if (whatsAppInstalled && mContactsAdapter.getAllSelectedContacts().size() == 1) {
            try {
                Drawable icon = getContext().getPackageManager().getApplicationIcon("com.whatsapp");
                ((ImageView) dialogContent.findViewById(R.id.invite_whatsapp_icon)).setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                // If the icon lookup fails, the stack trace is printed and the row stays shown and
                // clickable with its layout icon.
                e.printStackTrace();
            }
            dialogContent.findViewById(R.id.linked_settings_invite_friend_whatsapp)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The selection is read when the option is tapped, not when the dialog
                            // was built.
                            SharedMethods.inviteSpecificFriendViaWhatsApp(mActivity, mContactsAdapter.getAllSelectedContacts().get(0).phone);
                            sheetDialog.dismiss();
                        }
                    });
        } else {
            dialogContent.findViewById(R.id.linked_settings_invite_friend_whatsapp).setVisibility(View.GONE);
        }

        dialogContent.findViewById(R.id.linked_settings_invite_friend_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every selected contact is passed to the SMS invite, unlike the single-contact
                // WhatsApp option.
                SharedMethods.inviteViaSMS(mActivity, mContactsAdapter.getAllSelectedContacts());
                sheetDialog.dismiss();
            }
        });
        sheetDialog.setContentView(dialogContent);
        sheetDialog.show();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager packageManager = mActivity.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void update() {
        SharedMethods.fetchContacts(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object object) {
                // The callback ignores its argument and reloads the contacts from PrefsHelper into
                // the adapter.
                mUserContainer = PrefsHelper.getContacts(mActivity);
                mContactsAdapter.updateList(mUserContainer);
            }
        });
    }
}
