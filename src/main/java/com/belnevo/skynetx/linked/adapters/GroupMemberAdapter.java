package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.RemoveMemberTask;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;

//Adapter that displays the members of a group, with the admin first
public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.ViewHolder> {

    //Attributes of the list we use to store a copy of the data
    //We use this when we search for a contact to go back to the original data
    private UserContainer mFilteredData = new UserContainer();
    private UserContainer mData = new UserContainer();

    private Activity mActivity; //Activity that uses the adapter

    private View mControlView;

    //Filter to update the RecyclerView with terms the user introduces in the SearchView
    private Filter mFilter;
    private Group mCurrentGroup;
    private boolean isContactInLinked = false;

    public GroupMemberAdapter(Activity activity, UserContainer members, Group currentGroup) {
        // Sorting by name first means that after addAdminToBeginning the order is the admin, then
        // everyone else alphabetically. The caller's container is sorted in place.
        Collections.sort(members, new User.nameComparator());
        mCurrentGroup = currentGroup;
        mData = addAdminToBeginning(members);
        // addAdminToBeginning returns its argument, so members and mData are the same container
        // here. Copying members is the same as copying mData.
        mFilteredData.addAll(members);
        mActivity = activity;
        mFilter = new ContactFilter();
    }


    public void updateList(UserContainer newMembers) {

        Collections.sort(newMembers, new User.nameComparator());
        mData = addAdminToBeginning(newMembers);
        // Must run after mData is replaced and before mFilteredData is cleared, because it reads
        // the old rows' selection flags from mFilteredData.
        updateSelection();
        mFilteredData.clear();
        mFilteredData.addAll(mData);
        notifyDataSetChanged();

    }

    /**
     * Copies each old row's selected flag onto the matching user in the new mData. Only users
     * visible under the current filter carry their selection over; users not found in the new list
     * are skipped.
     */
    private void updateSelection() {
        for (User oldPerson : mFilteredData) {
            User newPerson = mData.getContact(oldPerson);
            if (newPerson != null) {
                newPerson.setSelected(oldPerson.isSelected());
            }
        }
    }

    //Returns the list of contacts
    public UserContainer getContactsContainer() {
        // Returns the live container, not a copy, so a caller's changes alter what the adapter
        // shows.
        return mData;
    }

    @Override
    public GroupMemberAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        //Save the inflated layout in the view holder and return it
        View contactView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.generic_item, parent, false);
        ViewHolder viewHolder = new GroupMemberAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final GroupMemberAdapter.ViewHolder holder, int position) {
        //Change objects (views) of the view holder depending on the position and the contact data

        final User contact = mFilteredData.get(position);
        holder.contactName.setText(contact.name);
        holder.contactPhone.setText(contact.phone);

        if (contact.image != null)
            SharedMethods.setImage(mActivity, contact.image, holder.contactPic);
        else
            SharedMethods.setImage(mActivity, contact.getPhotoUri(), holder.contactPic);


        // Without a group or an admin id, no row gets the admin tag.
        if (mCurrentGroup != null && mCurrentGroup.admin != null && mCurrentGroup.admin.equals(contact.id)) {
            holder.adminTag.setVisibility(View.VISIBLE);
        } else {
            holder.adminTag.setVisibility(View.GONE);
        }

        //A simple click on an item does nothing
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Removal is offered when a group exists and the current user is its admin pressing
        // someone else's row, or when there is no group at all. Returning false leaves the press
        // unconsumed; the row's click listener is empty, so nothing else follows.
        holder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                User currentUser = PrefsHelper.
                        getUser(mActivity);
                // If the current group DOES exist and you are NOT the
                // current user and are admin
                if (mCurrentGroup != null && !currentUser.id.equals(contact.id)
                        && currentUser.id.equals(mCurrentGroup.admin)) {
                    showRemoveMemberDialog(contact);
                    // If the current group does NOT exist
                } else if (mCurrentGroup == null) {
                    showRemoveMemberDialog(contact);
                }

                return false;
            }
        });


    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }

    /**
     * With no group, mControlView must be set before the last member can be removed, because that
     * removal calls setVisibility on it.
     */
    public void setMembersView(View inviteLayout, boolean isContactInLinked) {
        mControlView = inviteLayout;
        this.isContactInLinked = isContactInLinked;
    }

    private void showRemoveMemberDialog(final User user) {
        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // With a group, the row disappears immediately and
                                // RemoveMemberTask is sent the user id and group id. If it fails,
                                // the member is put back.
                                if (mCurrentGroup != null) {
                                    mData.remove(user);
                                    // A fresh copy of mData replaces mFilteredData, so any active
                                    // search is dropped and the full list shows.
                                    mFilteredData = new UserContainer();
                                    mFilteredData.addAll(mData);
                                    notifyDataSetChanged();

                                    new RemoveMemberTask(mActivity, new OnTaskListener() {
                                        @Override
                                        public void onSuccess(AsyncTask task, Object result) {

                                        }

                                        @Override
                                        public void onFailure(AsyncTask task, Object result) {
                                            mData.add(user);
                                            updateList(mData);
                                        }
                                    }).execute(user.id, mCurrentGroup.id);
                                } else {
                                    // With no group, only the two lists change and no request is
                                    // sent. Emptying the visible list hides mControlView and, if
                                    // isContactInLinked is set, leaves the screen through
                                    // onBackPressed.
                                    mData.remove(user);
                                    mFilteredData.remove(user);

                                    if (mFilteredData.size() == 0) {
                                        mControlView.setVisibility(View.GONE);
                                        if(isContactInLinked){
                                            mActivity.onBackPressed();
                                        }
                                    }
                                    notifyDataSetChanged();
                                }


                                break;


                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // group_remove_member_text takes the user's name as its format argument.
        builder.setMessage(mActivity.getString(R.string.group_remove_member_text, user.name)).setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    public Filter getFilter() {
        return mFilter;
    }

    public void clearFilter() {
        // Reloads only when the counts differ. A query matching every member leaves the sizes
        // equal and skips the reload.
        if (mFilteredData.size() != mData.size()) {
            mFilteredData.clear();
            mFilteredData.addAll(mData);
            notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView contactName;
        TextView contactPhone;
        ImageView contactPic;
        CheckBox checkBox;
        View rootView;
        View adminTag;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactPhone = (TextView) itemView.findViewById(R.id.contact_phone);
            contactPic = (ImageView) itemView.findViewById(R.id.contact_pic);
            checkBox = (CheckBox) itemView.findViewById(R.id.contact_checkbox);
            // Not clickable, so a tap on the checkbox falls through to the row.
            checkBox.setClickable(false);
            adminTag = itemView.findViewById(R.id.admin_tag);

        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }

        public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
            itemView.setOnLongClickListener(onLongClickListener);
        }

    }

    //We create our filter, every time that the text changes in the search view is called
    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            UserContainer filtered = new UserContainer();
            final FilterResults results = new Filter.FilterResults();

            //If all the text is erased: no filter is applied (all contacts are shown)
            if (constraint.length() == 0) {
                filtered.addAll(mData);

                //Otherwise the query is elaborated
            } else {
                // Lowercased and trimmed, so " ana" matches "Ana Ruiz". A query of only spaces
                // matches everyone. constraint must be non-null.
                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (final User contact : mData) {
                    //If the contact name contains the query, then the contact is shown
                    if (contact.name.toLowerCase().contains(filterPattern)) {
                        filtered.add(contact);
                    }

                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        //Reload the data after the filtering is successfully computed
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredData = (UserContainer) results.values;
            notifyDataSetChanged();


        }
    }


    /**
     * Moves the first user whose id equals the group admin to index 0, changing and returning the
     * passed container itself. For example, [Ana, Bob, Cal] with admin Cal becomes [Cal, Ana,
     * Bob]. With no group, no admin or no match, the container is returned unchanged.
     */
    private UserContainer addAdminToBeginning(UserContainer contactsContainer) {

        User userToMove = null;

        for (User user : contactsContainer) {
            if (mCurrentGroup != null && mCurrentGroup.admin != null && mCurrentGroup.admin.equals(user.id)) {
                userToMove = user;
                break;
            }
        }

        if (userToMove != null) {
            contactsContainer.remove(userToMove);
            contactsContainer.add(0, userToMove);
        }

        return contactsContainer;

    }
}
