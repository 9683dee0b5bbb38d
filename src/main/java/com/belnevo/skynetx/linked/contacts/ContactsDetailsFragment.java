/*
 * Shows one contact's details inside MainActivity with its own inner toolbar: name, phone list and
 * picture, plus status and an add-to-group bottom sheet for contacts already in the app. The
 * contact arrives as JSON in the "current_user" argument. onResume fills the views each time, and
 * update refetches contacts through SharedMethods.fetchContacts, refilling the views if the
 * contact is still found. The bottom sheet loads groups through GetFilteredGroupsTask using the
 * stored user's id and this contact's id. Its new-group button opens CreateGroupFragment with this
 * contact as the initial member.
 */
package com.belnevo.skynetx.linked.contacts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.GroupsAdapter;
import com.belnevo.skynetx.linked.adapters.PhonesAdapter;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.groups.CreateGroupFragment;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetFilteredGroupsTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;

public class ContactsDetailsFragment extends UpdatableFragment implements View.OnClickListener {

    private User mCurrentUser;
    /**
     * The host is cast to MainActivity, which the fragment needs for the toolbar, the title and
     * attachFragment calls.
     */
    private MainActivity mActivity;
    /**
     * Inflated once and reused across onCreateView calls. The arguments are parsed and the click
     * listener set only the first time, and later calls only re-point the toolbar.
     */
    private View mView;
    private BottomSheetDialog mAddToGroupDialog;
    private RecyclerView mGroupsRecyclerView;
    private GroupsAdapter mGroupsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_contact_details, container, false);
            mActivity = (MainActivity)getActivity();

            Bundle extras = getArguments();

            if(extras != null) {
                mCurrentUser = User.getFromJson(extras.getString("current_user"));
            }

            mView.findViewById(R.id.add_to_group_button).setOnClickListener(this);

        }

        // Each time the view is returned, including a reused view, the host's toolbar is hidden
        // and the layout's inner toolbar becomes the action bar.
        mActivity.findViewById(R.id.toolbar).setVisibility(View.GONE);
        Toolbar innerToolbar = (Toolbar) mView.findViewById(R.id.inner_toolbar);
        mActivity.setSupportActionBar(innerToolbar);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.setActionBarTitle("");

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupUserInfo();

    }

    @Override
    public void onClick(View view) {

        // The bundle is filled only in the new-group case, as arguments for CreateGroupFragment.
        Bundle bundle = new Bundle();

        switch (view.getId()) {
            case R.id.add_to_group_button:
                showAddToGroupDialog();
                break;
            case R.id.new_group_button:
                UserContainer membersToAdd = new UserContainer();
                membersToAdd.add(mCurrentUser);
                CreateGroupFragment createGroupFragment = new CreateGroupFragment();
                bundle.putString("contacts_container", membersToAdd.toJsonString());
                createGroupFragment.setArguments(bundle);
                // The bottom sheet is dismissed after the new fragment is attached, so it does not
                // stay over the new screen.
                mActivity.attachFragment(createGroupFragment, true, false, false);
                if(mAddToGroupDialog!= null) {
                    mAddToGroupDialog.dismiss();
                }

                break;

        }

    }

    private void setupUserInfo() {

        if(mCurrentUser != null) {

            ((TextView)mView.findViewById(R.id.contact_name)).setText(mCurrentUser.name);

            RecyclerView phonesRecyclerView = (RecyclerView) mView.findViewById(R.id.phones_recycler_view);
            phonesRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

            // The primary phone is appended to phoneList if it is missing, so it appears in the
            // list. This changes mCurrentUser's list in place, and the contains check keeps
            // repeated calls on resume or update from adding it twice.
            if(!mCurrentUser.phoneList.contains(mCurrentUser.phone)) {
                mCurrentUser.phoneList.add(mCurrentUser.phone);
            }

            PhonesAdapter phonesAdapter = new PhonesAdapter(mActivity, mCurrentUser.phoneList, mCurrentUser.alreadyInLinked);
            phonesRecyclerView.setAdapter(phonesAdapter);

            RequestOptions options = new RequestOptions().centerCrop();

            // Contacts already in the app show their image and status. Other contacts load the
            // photo from getPhotoUri.
            if(mCurrentUser.alreadyInLinked) {

                // The dialog and its group request are rebuilt on every call to setupUserInfo,
                // which means on each resume and each successful update.
                setUpAddToGroupDialog();

                mView.findViewById(R.id.already_in_linked_layout).setVisibility(View.VISIBLE);
                ((TextView)mView.findViewById(R.id.contact_status)).setText(mCurrentUser.status);
                Glide.with(mActivity).load(mCurrentUser.image).apply(options).into((ImageView)mView.findViewById(R.id.contact_picture));
            } else {
                mView.findViewById(R.id.already_in_linked_layout).setVisibility(View.GONE);
                Glide.with(mActivity).load(mCurrentUser.getPhotoUri()).apply(options).into((ImageView)mView.findViewById(R.id.contact_picture));
            }

        }

    }

    private void showAddToGroupDialog() {
        mAddToGroupDialog.show();
    }

    private void setUpAddToGroupDialog() {

        final View contentView = View.inflate(mActivity, R.layout.dialog_add_to_group, null);
        mGroupsRecyclerView = (RecyclerView) contentView.findViewById(R.id.groups_recycler_view);
        mGroupsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        contentView.findViewById(R.id.new_group_button).setOnClickListener(this);
        mAddToGroupDialog = new BottomSheetDialog(mActivity);
        mAddToGroupDialog.setContentView(contentView);

        User user = PrefsHelper.getUser(mActivity);

        ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.loading_filtered_groups);

        // The task receives the stored user's id and this contact's id. The groups adapter, which
        // also gets the dialog, is set only when at least one group comes back.
        new GetFilteredGroupsTask(mActivity, progressBar, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                GroupsContainer groupsToPresent = (GroupsContainer)result;
                if(groupsToPresent.size() > 0) {
                    mGroupsAdapter = new GroupsAdapter(mActivity, groupsToPresent, mCurrentUser, mAddToGroupDialog);
                    mGroupsRecyclerView.setAdapter(mGroupsAdapter);
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        }).execute(user.id, mCurrentUser.id);

    }

    @Override
    public void update() {

        SharedMethods.fetchContacts(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object object) {
                UserContainer usersContainer = PrefsHelper.getContacts(mActivity);
                // Looks up the freshly stored contact that matches the current one. If no match is
                // found, the displayed data stays as it is.
                User user = usersContainer.getContact(mCurrentUser);
                if(user != null) {
                    mCurrentUser = user;
                    setupUserInfo();
                }
            }
        });

    }
}
