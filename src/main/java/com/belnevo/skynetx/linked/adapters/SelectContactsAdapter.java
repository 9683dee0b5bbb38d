/*
 * Lists users for multi-selection, with a name filter. Two containers are kept: mData, the full
 * name-sorted list whose users hold the selection state and from which selected users are
 * gathered, and mFilteredData, the rows currently shown. A row tap flips the user's selection,
 * copies it into mData by id, updates the checkbox and marker, and reports the full selected set
 * to the optional listener. ContactFilter computes matches in performFiltering and swaps them into
 * mFilteredData in publishResults. clearFilter and updateList restore the full list. getFilter
 * both returns the filter and registers the listener told when filtering finishes.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Presentable;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnFilterListener;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;

public class SelectContactsAdapter extends RecyclerView.Adapter<SelectContactsAdapter.ViewHolder> {

    private Activity mActivity;
    private OnGenericActionListener mOnContactSelectLister;
    private UserContainer mFilteredData = new UserContainer();
    private UserContainer mData = new UserContainer();
    private View mFailFilterLayout;
    private OnFilterListener mListener;
    private Filter mFilter;

    /**
     * The caller's container is sorted in place, so the caller sees the new order. mFilteredData
     * is a separate container filled with the same User objects, so a selection made on a shown
     * row is made on the object in mData too.
     */
    public SelectContactsAdapter(Activity activity, UserContainer data){
        Collections.sort(data, new User.nameComparator());
        mData = data;
        mFilteredData.addAll(data);
        mActivity = activity;
        mFilter = new ContactFilter();
    }

    /**
     * Same as the other constructor, but taps also report the selected users to this listener.
     * Without a listener those reports are skipped.
     */
    public SelectContactsAdapter(Activity activity, UserContainer data, OnGenericActionListener listener){
        Collections.sort(data, new User.nameComparator());
        mData = data;
        mFilteredData.addAll(data);
        mActivity = activity;
        mFilter = new ContactFilter();
        mOnContactSelectLister = listener;
    }

    /**
     * updateSelection must run before mFilteredData is cleared, because it reads the old shown
     * rows to copy their selection onto the new data. For example, if old user A was selected and
     * the new data holds a match for A, the new A becomes selected. Any active filter is then
     * dropped, and the full new list is shown.
     */
    public void updateList(UserContainer data){
        Collections.sort(data, new User.nameComparator());
        mData = data;
        updateSelection();
        mFilteredData.clear();
        mFilteredData.addAll(mData);
        notifyDataSetChanged();
    }

    /**
     * Users in the new data with no match, where getContact returns null, are skipped.
     */
    private void updateSelection(){
        for (User oldPerson : mFilteredData) {
            User newPerson = mData.getContact(oldPerson);
            if(newPerson != null) {
                newPerson.setSelected(oldPerson.isSelected());
            }
        }
    }

    /**
     * Returns the live mData container itself, so changes through it affect this adapter.
     */
    public UserContainer getContactsContainer(){
        return mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.generic_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        // The index refers to the filtered list; when that list is empty, nothing is bound.
        if(mFilteredData.size() > 0) {
            final User contact = mFilteredData.get(i);
            holder.contactName.setText(contact.name);
            holder.contactPhone.setText(contact.phone);
            if(contact.image != null)
                SharedMethods.setImage(mActivity, contact.image, holder.contactPic);
            else
                SharedMethods.setImage(mActivity, contact.getPhotoUri(), holder.contactPic);

            // The checkbox is changed only when it disagrees with the model, because a recycled
            // holder keeps the previous row's state. For example, a holder left checked by
            // selected A and reused for unselected B is unchecked and its marker hidden.
            if(holder.checkBox.isChecked() && !contact.isSelected()) {
                holder.checkBox.setChecked(false);
                holder.checkBoxMarker.setVisibility(View.GONE);
            } else if(!holder.checkBox.isChecked() && contact.isSelected()){
                holder.checkBox.setChecked(true);
                holder.checkBoxMarker.setVisibility(View.VISIBLE);
            }

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelected = !contact.isSelected();
                    contact.setSelected(isSelected);
                    setContactSelection(contact, isSelected);
                    holder.checkBox.setChecked(isSelected);
                    if(holder.checkBox.isChecked())
                        holder.checkBoxMarker.setVisibility(View.VISIBLE);
                    else
                        holder.checkBoxMarker.setVisibility(View.GONE);

                    // The listener receives every selected user in mData, including users hidden
                    // by the current filter.
                    if(mOnContactSelectLister != null) {
                        mOnContactSelectLister.onActionDone(getAllSelectedContacts());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView contactPic;
        TextView contactName;
        TextView contactPhone;
        CheckBox checkBox;
        ImageView checkBoxMarker;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            contactName = (TextView)itemView.findViewById(R.id.contact_name);
            contactPhone = (TextView)itemView.findViewById(R.id.contact_phone);
            contactPic = (ImageView)itemView.findViewById(R.id.contact_pic);
            checkBox = (CheckBox)itemView.findViewById(R.id.contact_checkbox);
            checkBoxMarker = (ImageView) itemView.findViewById(R.id.contact_checkbox_marker);
            // The checkbox only displays state. Making it non-clickable lets taps reach the row
            // listener that changes the selection.
            checkBox.setClickable(false);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Compares ids over all of mData, so every entry with that id gets the new value, not just the
     * one tapped.
     */
    public void setContactSelection(User contact, boolean selection){
        for (Presentable filteredContact : mData) {
            if(filteredContact.getId().equals(contact.getId()))
                filteredContact.setSelected(selection);
        }
    }

    /**
     * Builds a new container on each call, skipping null entries; it is empty when nothing is
     * selected.
     */
    public UserContainer getAllSelectedContacts(){
        UserContainer selectedContacts = new UserContainer();
        if(mData.size() != 0) {
            for (User contact : mData) {
                if (contact != null && contact.isSelected()) {
                    selectedContacts.add(contact);
                }
            }
        }
        return selectedContacts;
    }

    /**
     * Only sets selections to true, by id. Rows already on screen show the new state when they are
     * next bound.
     */
    public void setAllSelectedContacts(UserContainer userContainer){
        for (User user : userContainer) {
            setContactSelection(user, true);
        }
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            UserContainer filtered = new UserContainer();
            FilterResults filterResults = new FilterResults();
            // An empty query shows all users.
            if (constraint.length() == 0)
            {
                filtered.addAll(mData);
            }
            else
            {
                // The query is lowercased and trimmed, and matched as a substring of the
                // lowercased name. For example, "  an " becomes "an" and matches "Dana" and
                // "Andrew". A query of only spaces trims to "" and matches every name.
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (User contact : mData) {
                    if (contact.name.toLowerCase().contains(filterPattern))
                        filtered.add(contact);
                }
            }
            filterResults.values = filtered;
            filterResults.count = filtered.size();
            return filterResults;
        }

        @Override
        protected void  publishResults(CharSequence constraint, FilterResults results)
        {
            // The matches replace the shown rows here, on the UI thread, before the redraw and
            // the listener callback.
            mFilteredData = (UserContainer) results.values;
            notifyDataSetChanged();
            if(mListener != null)
                mListener.onFilterDone();

        }
    }

    /**
     * Replaces any earlier listener and returns the single filter made in the constructor.
     */
    public Filter getFilter(OnFilterListener listener){
        mListener = listener;
        return mFilter;
    }

    /**
     * Only the sizes are compared, so when the last filter matched everyone, no refresh is done.
     */
    public void clearFilter() {
        if(mFilteredData.size() != mData.size()) {
            mFilteredData.clear();
            mFilteredData.addAll(mData);
            notifyDataSetChanged();
        }
    }
}
