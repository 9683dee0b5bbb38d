/*
 * Shows the user's message log in a RecyclerView through LogsAdapter, always reading the list from
 * PrefsHelper. Each resume first shows the stored list, then GetMessagesTask fetches the server's
 * list. On success it stores that list and shows it again through handleMessages. The filter menu
 * item appears only when messages exist, and it toggles a layout whose text field filters the
 * adapter on the search key, with a button that clears it. update() repeats the server fetch.
 */
package com.belnevo.skynetx.linked.main.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.belnevo.skynetx.linked.adapters.LogsAdapter;
import com.belnevo.skynetx.linked.entities.MessagesContainer;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetMessagesTask;

/**
 * History tab: the user's messages, newest first. The cached list shows at once and the server's
 * list replaces it; a row's tap is handled by LogsAdapter.
 */
public class LogsFragment extends UpdatableFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the layout is inflated and wired once and returned again
     * when the fragment's view is recreated.
     */
    private View mView;
    private MainActivity mActivity;
    private RecyclerView mLogsRecyclerView;
    private LogsAdapter mLogsAdapter;
    /**
     * Null until handleMessages first runs; onCreateOptionsMenu checks for that.
     */
    private MessagesContainer mMessages;
    /**
     * Null until the options menu is created; handleMessages checks for that.
     */
    private MenuItem mFilterButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_logs, container, false);
            mActivity = (MainActivity) getActivity();

            mLogsRecyclerView = (RecyclerView) mView.findViewById(R.id.logs_recycler_view);
            mLogsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

            setupSearchField();
            mView.findViewById(R.id.clear_filter_field).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored list is shown first, so the screen fills without waiting for the network.
        handleMessages();
        getMessages();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_logs, menu);
        mFilterButton = menu.findItem(R.id.action_filter);
        // The menu may be built before or after the messages load, so visibility is set both here
        // and in handleMessages.
        mFilterButton.setVisible(mMessages != null && mMessages.size() > 0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                View filterLayout = mView.findViewById(R.id.filter_layout);
                // Hiding the filter layout also clears the filter, so the full list comes back.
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
        }
    }

    private void getMessages() {
        new GetMessagesTask(mActivity, true, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                // The fetched list is stored first, and handleMessages reads it back. A failed
                // fetch leaves the stored list on screen.
                PrefsHelper.putMessages(mActivity, (MessagesContainer) result);
                handleMessages();
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        }).execute();
    }

    private void handleMessages() {
        // Never null, since PrefsHelper returns an empty container when nothing is stored.
        mMessages = PrefsHelper.getMessages(mActivity);
        if (mMessages.size() > 0) {
            mView.findViewById(R.id.no_content_layout).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
        }
        if (mFilterButton != null) {
            mFilterButton.setVisible(mMessages.size() > 0);
        }
        // A new adapter replaces the old one on each call. clearFilter and the search action both
        // use mLogsAdapter, which onResume has set.
        mLogsAdapter = new LogsAdapter(mActivity, mMessages);
        mLogsRecyclerView.setAdapter(mLogsAdapter);
    }

    private void clearFilter() {
        ((EditText) mView.findViewById(R.id.filter_edit_text)).setText("");
        mLogsAdapter.clearFilter();
    }

    private void setupSearchField() {
        final EditText searchField = (EditText) mView.findViewById(R.id.filter_edit_text);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Filtering happens only on the keyboard's search action, not while typing, and
                // the keyboard is hidden afterwards.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mLogsAdapter.getFilter().filter(searchField.getText().toString());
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
                // The clear button shows only while the field holds text.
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
        // Refreshes from the server; the result is stored and shown as in onResume.
        getMessages();
    }
}
