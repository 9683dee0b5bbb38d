/*
 * Lists the signed-in user's groups and lets the user start creating a group. It has two modes. If
 * the arguments carry a "current_user" JSON, it shows groups that user can be added to, fetched
 * with GetFilteredGroupsTask. Otherwise it shows all groups from the PrefsHelper cache and
 * refreshes that cache from the server. On resume it first renders the cached groups and then
 * requests fresh data. Picking contacts in SelectContactActivity returns here and opens
 * CreateGroupFragment with those contacts.
 */
package com.belnevo.skynetx.linked.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.belnevo.skynetx.linked.adapters.GroupsAdapter;
import com.belnevo.skynetx.linked.contacts.SelectContactActivity;
import com.belnevo.skynetx.linked.entities.AllContactsContainer;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetFilteredGroupsTask;
import com.belnevo.skynetx.linked.rest.tasks.GetGroupsTask;

public class GroupsFragment extends UpdatableFragment implements View.OnClickListener
{
	private View mView;
	private MainActivity mActivity;
	private GroupsAdapter mGroupAdapter;
	private RecyclerView mGroupsRecyclerView;
	/**
	 * Request code used by both ways of launching SelectContactActivity, and matched again in
	 * onActivityResult.
	 */
	private static final int SELECT_CONTACT = 10010;
	/**
	 * The groups currently rendered. The menu reads it to decide whether the filter action should
	 * be visible.
	 */
	private GroupsContainer mGroupsToPresent;
	/**
	 * Stays null until onCreateOptionsMenu runs, which can happen after data arrives, so every use
	 * checks it for null.
	 */
	private MenuItem mFilterButton;
	/**
	 * Non-null only in add-to-group mode. It is also passed to GroupsAdapter so the rows can act
	 * on this user.
	 */
	private User mUserToAdd;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked and the filter and add actions do
		// not appear.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		if (mView == null)
		{
			mView = inflater.inflate(R.layout.fragment_groups, container, false);
			mActivity = (MainActivity) getActivity();

			Bundle extras = getArguments();
			if (extras != null)
			{
				String user = extras.getString("current_user");
				mUserToAdd = User.getFromJson(user);
				// In add-to-group mode the add-group button is hidden and the title is switched to
				// the add-to-a-group text.
				if (mUserToAdd != null)
				{
					mView.findViewById(R.id.add_group_button).setVisibility(View.GONE);
					TextView titleTextView = (TextView) mView.findViewById(R.id.fragment_group_title);
					titleTextView.setText(getText(R.string.groups_add_to_a_group_title));
				}
			}


			// This must run after mView exists, because it looks its views up through mView.
			setupSearchField();

			mGroupsRecyclerView = (RecyclerView) mView.findViewById(R.id.groups_recycler_view);
			mGroupsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

			mView.findViewById(R.id.clear_filter_field).setOnClickListener(this);
			mView.findViewById(R.id.new_group_button).setOnClickListener(this);
			mView.findViewById(R.id.add_group_button).setOnClickListener(this);
		}

		return mView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		handleGroups();
		getGroups();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_groups, menu);
		mFilterButton = menu.findItem(R.id.action_filter);
		// Starts hidden and is only shown when groups have already been loaded. A menu created
		// before any data arrives therefore has no filter action until getGroups or handleGroups
		// makes it visible.
		mFilterButton.setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
		if (mGroupsToPresent != null && mGroupsToPresent.size() > 0)
		{
			if (mFilterButton != null)
			{
				mFilterButton.setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		switch (item.getItemId())
		{
			case R.id.action_add_group:
			{
				// Opens contact selection with no preselected contacts and the normal transition.
				openContactSelectPageForAddGroup(null, true);
				returnValue = super.onOptionsItemSelected(item);
			}
			break;
			case R.id.action_filter:
			{
				View filterLayout = mView.findViewById(R.id.filter_layout);
				// Works as a toggle: hiding the filter bar also empties the text and resets the
				// adapter's filter, so no hidden filter keeps rows out of the list.
				if (filterLayout.getVisibility() == View.VISIBLE)
				{
					filterLayout.setVisibility(View.GONE);
					clearFilter();

				} else
				{
					filterLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
			default:
			{
				returnValue = super.onOptionsItemSelected(item);
			}
			break;
		}

		return returnValue;
	}


	/**
	 * When a container is given, its JSON goes under "Selected Contacts". Passing animation false
	 * cancels the activity transition through overridePendingTransition(0, 0).
	 */
	public void openContactSelectPageForAddGroup(UserContainer selectedContactsContainer, boolean animation)
	{
		Intent intent = new Intent(mActivity, SelectContactActivity.class);

		if (selectedContactsContainer != null)
		{
			intent.putExtra("Selected Contacts", selectedContactsContainer.toJsonString());
		}

		startActivityForResult(intent, SELECT_CONTACT);

		if (!animation)
		{
			getActivity().overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Both buttons start contact selection without preselected contacts and with the
			// default transition.
			case R.id.new_group_button:
			case R.id.add_group_button:
			{
				Intent intent = new Intent(mActivity, SelectContactActivity.class);
				startActivityForResult(intent, SELECT_CONTACT);
			}
			break;
			case R.id.clear_filter_field:
			{
				clearFilter();
			}
			break;
		}
	}

	/**
	 * Does nothing unless a user is stored in PrefsHelper. Errors from either task leave the
	 * current list as it is.
	 */
	private void getGroups()
	{
		User user = PrefsHelper.getUser(mActivity);
		if (user != null)
		{
			if (mUserToAdd != null)
			{

				// Filtered results are rendered directly and are never written to the PrefsHelper
				// group cache.
				GetFilteredGroupsTask filteredGroupsTask = new GetFilteredGroupsTask(mActivity, null, new OnTaskListener()
				{
					@Override
					public void onSuccess(AsyncTask task, Object result)
					{
						mGroupsToPresent = (GroupsContainer) result;
						if (mGroupsToPresent.size() > 0)
						{
							if (mFilterButton != null)
							{
								mFilterButton.setVisible(true);
							}
							mView.findViewById(R.id.no_content_layout).setVisibility(View.GONE);
							mGroupAdapter = new GroupsAdapter(mActivity, mGroupsToPresent, mUserToAdd);
							mGroupsRecyclerView.setAdapter(mGroupAdapter);
						} else
						{
							if (mFilterButton != null)
							{
								mFilterButton.setVisible(false);
							}
							mView.findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
							mGroupsRecyclerView.setAdapter(null);
						}

					}

					@Override
					public void onFailure(AsyncTask task, Object error)
					{

					}
				});

				// Sends the signed-in user's id and the id of the user to be added.
				filteredGroupsTask.execute(user.id, mUserToAdd.id);
			} else
			{
				GetGroupsTask task = new GetGroupsTask(mActivity, true, new OnTaskListener()
				{
					@Override
					public void onSuccess(AsyncTask task, Object result)
					{
						GroupsContainer groupsContainer = (GroupsContainer) result;
						// The result is stored first and then re-read by handleGroups, so the
						// cache is the single source for the unfiltered list.
						PrefsHelper.putGroups(mActivity, groupsContainer);
						handleGroups();
					}

					@Override
					public void onFailure(AsyncTask task, Object error)
					{

					}
				});
				task.execute(user.id);
			}
		}
	}

	/**
	 * Renders whatever PrefsHelper holds. A null or empty result shows the no-content layout,
	 * hides the filter action and detaches the adapter.
	 */
	private void handleGroups()
	{
		mGroupsToPresent = PrefsHelper.getGroups(mActivity);
		if (mGroupsToPresent != null && mGroupsToPresent.size() > 0)
		{
			if (mFilterButton != null)
			{
				mFilterButton.setVisible(true);
			}
			mView.findViewById(R.id.no_content_layout).setVisibility(View.GONE);
			// A new adapter is built on each call, which drops any filter the previous adapter had
			// applied.
			mGroupAdapter = new GroupsAdapter(mActivity, mGroupsToPresent, mUserToAdd);
			mGroupsRecyclerView.setAdapter(mGroupAdapter);
		} else
		{
			if (mFilterButton != null)
			{
				mFilterButton.setVisible(false);
			}
			mView.findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
			mGroupsRecyclerView.setAdapter(null);
		}
	}

	private void clearFilter()
	{
		((EditText) mView.findViewById(R.id.filter_edit_text)).setText("");
		// Clears the adapter's own filter state as well; clearing the text alone does not trigger
		// filtering.
		mGroupAdapter.clearFilter();
	}

	private void setupSearchField()
	{
		final EditText searchField = (EditText) mView.findViewById(R.id.filter_edit_text);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Filtering runs only when the keyboard's search action is pressed, not on each
				// keystroke. The keyboard is hidden afterwards.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					performSearch(searchField.getText().toString());
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// The clear icon is visible only while the field holds text. For example, deleting
				// the last character hides it.
				ImageView clear = (ImageView) mView.findViewById(R.id.clear_filter_field);
				if (editable.length() > 0)
				{
					clear.setVisibility(View.VISIBLE);
				} else
				{
					clear.setVisibility(View.GONE);
				}
			}
		});
	}

	private void performSearch(String nameStart)
	{
		// Passes the typed text to the adapter's Filter.
		mGroupAdapter.getFilter().filter(nameStart);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case SELECT_CONTACT:
				{
					// Reads the contacts returned under "contacts_container". Only the
					// contactsInLinkedContainer part is passed on to CreateGroupFragment, under
					// the same key.
					AllContactsContainer contactsContainer = AllContactsContainer.getFromJson(data.getStringExtra("contacts_container"));
					CreateGroupFragment createGroupFragment = new CreateGroupFragment();
					Bundle bundle = new Bundle();
					bundle.putString("contacts_container", contactsContainer.contactsInLinkedContainer.toJsonString());
					createGroupFragment.setArguments(bundle);
					mActivity.attachFragment(createGroupFragment, true, false, false);
				}
				break;
			}
		}
	}

	@Override
	public void update()
	{
		// Used for external refreshes: it re-runs the fetch for the current mode.
		getGroups();
	}
}
