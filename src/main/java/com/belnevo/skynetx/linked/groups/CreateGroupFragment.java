/*
 * Screen where the user types a group name, either to create a new group from the members passed
 * in its arguments or, when the "is_editing" argument is set, to rename an existing group.
 * onCreateView reads the arguments and inflates the view only once, then reuses that view. A text
 * watcher keeps the button enabled only for a non-blank name, which when editing must also differ
 * from the current one. The button runs an AddGroupTask or UpdateGroupTask; on success the
 * activity goes back, GroupDetailsFragment opens with the returned group, and the contact picker
 * is finished if its instance is still set.
 */
package com.belnevo.skynetx.linked.groups;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.contacts.SelectContactActivity;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.AddGroupTask;
import com.belnevo.skynetx.linked.rest.tasks.UpdateGroupTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;

/**
 * Fragment that allows the user to enter the group's name to create it
 */
public class CreateGroupFragment extends UpdatableFragment implements View.OnClickListener{

    private EditText mNameField;
    private View mView;
    private MainActivity mActivity;
    private UserContainer mMembersContainer;
    private Group mCurrentGroup;
    private boolean isEditing = false;
    private Button mNextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public UserContainer getContactsContainer() {
        return mMembersContainer;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is cached, so if the fragment's view is created again, the arguments
        // are not re-read and the listeners are not attached a second time.
        if (mView == null) {

            mView = inflater.inflate(R.layout.fragment_create_group, container, false);
            mActivity = (MainActivity) getActivity();

            Bundle extras = getArguments();
            if (extras != null) {
                // Members and the group arrive as JSON strings under these keys; "new_group" is
                // the same key navigateToGroupScreen writes for GroupDetailsFragment.
                mMembersContainer = UserContainer.getFromJson(extras.getString("contacts_container"));
                mCurrentGroup = Group.getFromJson(extras.getString("new_group"));
                isEditing = extras.getBoolean("is_editing", false);
            }

            //Bind views
            mNameField = (EditText) mView.findViewById(R.id.group_name_edit_text);
            // The watcher uses mNextButton, which is bound on the next line; no text change
            // happens in between, so the watcher does not run before the button exists.
            setUpNameField();
            mNextButton = (Button) mView.findViewById(R.id.create_group_button);
            mNextButton.setOnClickListener(this);

            // Only the edit path fills in the current name and changes the title and button text;
            // the create path keeps the layout's own wording.
            if (isEditing && mCurrentGroup != null) {
                setupGroupInfo();
            }

        }


        return mView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.create_group_button:
                if (isEditing) {
                    editGroup();
                } else {
                    createNewGroup();
                }
                break;
        }
    }

    /**
     * Creates the new group
     */
    private void createNewGroup() {

        Group newGroup = new Group();
        newGroup.name = mNameField.getText().toString();
        newGroup.members = mMembersContainer;

        // The group's admin is the id of the user stored in PrefsHelper.
        newGroup.admin = PrefsHelper.getUser(mActivity).id;

        new AddGroupTask(mActivity, new OnTaskListener() {
            @Override
            public void onSuccess(final AsyncTask task, Object object) {
                // The back step runs before the details fragment is attached, so the details
                // screen is opened after this screen has been left.
                mActivity.onBackPressed();

                //After creating the group, can navigate to group screen
                navigateToGroupScreen((Group) object);
            }

            @Override
            public void onFailure(final AsyncTask task, Object object) {

            }
        }).execute(newGroup);



    }

    /**
     * Edits the actual group
     */
    private void editGroup() {

        //Check if name was changed
        String name = mNameField.getText().toString();
        // The name is replaced only when the field is non-empty and differs; with a current name
        // of "Team" and an empty field, the update is still sent, with "Team".
        if (mCurrentGroup != null && !name.equals("") && !mCurrentGroup.name.equals(name)) {
            mCurrentGroup.name = name;
        }

        new UpdateGroupTask(mActivity, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object obj) {
                mCurrentGroup = (Group) obj;
                // The static field on GroupDetailsFragment is set to the server's returned group
                // before that screen is opened.
                GroupDetailsFragment.mCurrentGroup = mCurrentGroup;
                mActivity.onBackPressed();

                //After updating the group, can navigate to group screen
                navigateToGroupScreen((Group) obj);
            }

            @Override
            public void onFailure(AsyncTask task, Object obj) {

            }
        }).execute(mCurrentGroup);
    }

    private void navigateToGroupScreen(Group newGroup) {
        GroupDetailsFragment fragment = new GroupDetailsFragment();

        Bundle extras = new Bundle();
        extras.putString("new_group", newGroup.toJsonString());
        fragment.setArguments(extras);
        mActivity.attachFragment(fragment, true, false, false);

        // The contact picker is reached through its static instance, so it is finished only while
        // that reference is non-null.
        if (SelectContactActivity.selectContactActivityInstance != null) {
            SelectContactActivity.selectContactActivityInstance.finish();
        }
    }


    /**
     * Sets all listeners for the name field
     */
    private void setUpNameField()
    {
        mNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNextEnable(s.length());
            }
        });
    }

    /**
     * Checks if the next button should be enabled
     * @param chars number of typed chars
     */
    private void checkNextEnable(int chars)
    {
        // When editing, an unchanged name disables the button: with a current name of "Team",
        // typing "Team" disables it, while "Team2" goes on to the checks below.
        if (isEditing && mCurrentGroup != null && mNameField.getText().toString().equals(mCurrentGroup.name)) {
            mNextButton.setEnabled(false);
            return;
        }

        // Both checks are needed: for "   " the count is 3, but the trimmed length is 0, so the
        // button stays disabled.
        if ((chars > 0) && mNameField.getText().toString().trim().length() > 0)
        {
            mNextButton.setEnabled(true);
        }
        else
        {
            mNextButton.setEnabled(false);
        }
    }

    /**
     * If editing group name, change the wording of the screen
     */
    private void setupGroupInfo() {
        if (mCurrentGroup != null) {

            TextView title = (TextView) mView.findViewById(R.id.create_group_title);
            title.setText(getString(R.string.group_edit_name_title));
            mNameField.setText(mCurrentGroup.name);
            mNextButton.setText(getString(R.string.save_group_button));

            // The button state is recomputed from the restored name, so an unchanged name starts
            // disabled.
            checkNextEnable(mNameField.getText().length());
        }
    }

    @Override
    public void update() {
        SharedMethods.fetchGroups(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object object) {

                // After the fetch, the groups are read back from PrefsHelper and the current group
                // is looked up by its id; if it is not found, the current group is left as it was.
                GroupsContainer groups = PrefsHelper.getGroups(mActivity);

                Group newGroup = groups.getGroup(mCurrentGroup.id);
                if (newGroup != null) {
                    mCurrentGroup = newGroup;

                    if (isEditing) {
                        // This rewrites the field with the fetched name, replacing whatever the
                        // user had typed.
                        setupGroupInfo();
                    }

                }
            }
        });
    }
}
