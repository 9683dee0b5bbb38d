/*
 * Shows groups sorted by name and filterable by name. Tapping a row opens that group's details;
 * when a user was passed in, the tap first adds that user to the group. The constructors sort the
 * caller's list in place and keep it as mData, the full set, while mFilteredData holds what the
 * list shows. getItemCount and onBindViewHolder read only mFilteredData. GroupFilter rebuilds
 * mFilteredData from mData on a worker thread, and clearFilter restores every group; the activity
 * must be a MainActivity, since each tap casts it to open the details fragment.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.GroupsContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.groups.GroupDetailsFragment;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.AddMemberTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;

/**
 * Adapter that takes care of groups for a user
 */
public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {

    /**
     * The full, sorted list: it is the container passed to the constructor, not a copy, so the
     * filter also sees later changes made to that container.
     */
    private GroupsContainer mData = new GroupsContainer();
    /**
     * What the list shows; a separate container, so filtering never changes mData. Each filter
     * result replaces it with a new container.
     */
    private GroupsContainer mFilteredData = new GroupsContainer();

    private Activity mActivity;
    private Filter mFilter;
    /**
     * When non-null, a tap adds this user to the tapped group before opening it; when null, a tap
     * just opens the group.
     */
    private User mUserToAdd;
    /**
     * Set only by the four-argument constructor; when present it is dismissed on a row tap.
     */
    private BottomSheetDialog mAddToGroupDialog;

    public GroupsAdapter(Activity activity, GroupsContainer data, User userToAdd) {
        // Sorting before the copy orders both the full list and the initial shown list. Filter
        // results keep that order because they are built by walking mData.
        Collections.sort(data, new Group.nameComparator());

        mData = data;
        mFilteredData.addAll(data);

        mActivity = activity;
        mUserToAdd = userToAdd;
        mFilter = new GroupFilter();
    }

    public GroupsAdapter(Activity activity, GroupsContainer data, User userToAdd, BottomSheetDialog addToGroupDialog) {
        Collections.sort(data, new Group.nameComparator());

        mData = data;
        mFilteredData.addAll(data);

        mActivity = activity;
        mUserToAdd = userToAdd;
        mAddToGroupDialog = addToGroupDialog;
        mFilter = new GroupFilter();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_item, parent, false));

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Group group = mFilteredData.get(position);

        holder.groupName.setText(group.name);
        SharedMethods.setImage(mActivity, group.image, holder.groupImage, R.drawable.ic_group_image);

        // check if it has to run a click event
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes at once, before the network task runs or the fragment opens.
                if (mAddToGroupDialog != null)
                    mAddToGroupDialog.dismiss();

                if (mUserToAdd != null) {
                    // The task gets, in order, the id of the user to add, the signed-in user's id
                    // and the group id. The details screen opens only on success; a failure leaves
                    // the screen as it is.
                    new AddMemberTask(mActivity, new OnTaskListener() {
                        @Override
                        public void onSuccess(AsyncTask task, Object result) {
                            GroupDetailsFragment groupDetailsFragment = new GroupDetailsFragment();
                            Bundle bundle = new Bundle();
                            // The group reaches the details fragment as JSON under the "new_group"
                            // key.
                            bundle.putString("new_group", group.toJsonString());
                            groupDetailsFragment.setArguments(bundle);

                            ((MainActivity) mActivity).attachFragment(groupDetailsFragment, true, true, false);
                        }

                        @Override
                        public void onFailure(AsyncTask task, Object error) {
                        }
                    }).execute(mUserToAdd.id, PrefsHelper.getUser(mActivity).id, group.id);
                }
                else {
                    GroupDetailsFragment groupDetailsFragment = new GroupDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("new_group", group.toJsonString());
                    groupDetailsFragment.setArguments(bundle);

                    ((MainActivity) mActivity).attachFragment(groupDetailsFragment, true, true, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }

    public Filter getFilter() {
        return mFilter;
    }

    private class GroupFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Builds the matches in a new list on the Filter's worker thread. publishResults shows
            // it and redraws on the UI thread.
            GroupsContainer filtered = new GroupsContainer();
            FilterResults results = new FilterResults();

            // An empty constraint shows every group. The check runs before the trim, so a
            // constraint of only spaces becomes the pattern "", and since every name contains "",
            // it also matches every group.
            if (constraint.length() == 0) {
                filtered.addAll(mData);

            }
            else {
                final String filterPattern = constraint.toString().toLowerCase().trim();

                // it adds only the groups that matches the constraint
                for (Group group : mData) {
                    // Case-insensitive substring match on the name: the pattern "run" keeps both
                    // "Morning Run" and "Running club".
                    if (group.name.toLowerCase().contains(filterPattern))
                        filtered.add(group);
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredData = (GroupsContainer) results.values;
            notifyDataSetChanged();
        }
    }

    public void clearFilter() {
        // Filter results keep only matches taken from mData, so an equal size means every group is
        // already shown and the refresh is skipped.
        if (mFilteredData.size() != mData.size()) {
            mFilteredData.clear();
            mFilteredData.addAll(mData);

            notifyDataSetChanged();
        }
    }

    /**
     * Binds the shared generic_item row: contact_name holds the group name and contact_pic the
     * group image.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView groupName;
        ImageView groupImage;
        View rootView;

        public ViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            groupName = (TextView) itemView.findViewById(R.id.contact_name);
            groupImage = (ImageView) itemView.findViewById(R.id.contact_pic);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }
    }

}
