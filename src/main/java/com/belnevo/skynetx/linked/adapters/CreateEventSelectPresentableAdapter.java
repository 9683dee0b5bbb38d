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
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.Presentable;
import com.belnevo.skynetx.linked.entities.PresentableContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;

/**
 * Checkable list of users or groups with name filtering, for picking the people of an event.
 * mData holds every row and mFilteredData the rows shown; both hold the same objects, so a
 * selection made on a shown row is also seen in mData.
 */
public class CreateEventSelectPresentableAdapter extends RecyclerView.Adapter<CreateEventSelectPresentableAdapter.ViewHolder> {

    private Activity mActivity;
    private OnGenericActionListener mOnPresentableSelectListener;
    private PresentableContainer mFilteredData = new PresentableContainer();
    private PresentableContainer mData = new PresentableContainer();
    private Filter mFilter;

    public CreateEventSelectPresentableAdapter(Activity activity, PresentableContainer data, OnGenericActionListener listener) {
        // Sorts the caller's container in place by name before keeping it.
        Collections.sort(data, new Presentable.nameComparator());
        mData = data;
        mFilteredData.addAll(data);
        mActivity = activity;
        mFilter = new PresentableFilter();
        mOnPresentableSelectListener = listener;
    }

    /**
     * Replaces the rows while keeping selections. updateSelection must run before mFilteredData is
     * cleared, because it reads the old selection from it.
     */
    public void updateList(PresentableContainer data) {
        Collections.sort(data, new Presentable.nameComparator());
        mData = data;
        updateSelection();
        mFilteredData.clear();
        mFilteredData.addAll(mData);
        notifyDataSetChanged();
    }

    private void updateSelection() {
        for (Presentable oldPresentable : mFilteredData) {
            Presentable newPresentable = mData.getContact(oldPresentable);
            if (newPresentable != null) {
                newPresentable.setSelected(oldPresentable.isSelected());
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.generic_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        final Presentable presentable = mFilteredData.get(i);
        holder.contactName.setText(presentable.getName());
        // Groups show their image or the group placeholder; users show their phone too.
        if (presentable instanceof Group) {
            holder.contactPhone.setText("");
            SharedMethods.setImage(mActivity, presentable.getImage(), holder.contactPic, R.drawable.ic_group_image);
        } else {
            holder.contactPhone.setText(((User) presentable).phone);
            SharedMethods.setImage(mActivity, presentable.getImage(), holder.contactPic, R.drawable.ic_avatar);
        }

        holder.checkBox.setChecked(presentable.isSelected());
        holder.checkBoxMarker.setVisibility(presentable.isSelected() ? View.VISIBLE : View.GONE);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles this row and every entry in mData with the same id, then reports the
                // full selection to the listener.
                boolean isSelected = !presentable.isSelected();
                presentable.setSelected(isSelected);
                setPresentableSelection(presentable, isSelected);
                holder.checkBox.setChecked(isSelected);
                holder.checkBoxMarker.setVisibility(isSelected ? View.VISIBLE : View.GONE);

                if (mOnPresentableSelectListener != null) {
                    mOnPresentableSelectListener.onActionDone(getAllPresentableSelected());
                }
            }
        });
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
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactPhone = (TextView) itemView.findViewById(R.id.contact_phone);
            contactPic = (ImageView) itemView.findViewById(R.id.contact_pic);
            checkBox = (CheckBox) itemView.findViewById(R.id.contact_checkbox);
            checkBoxMarker = (ImageView) itemView.findViewById(R.id.contact_checkbox_marker);
            // Not clickable, so taps reach the row listener.
            checkBox.setClickable(false);
        }
    }

    private void setPresentableSelection(Presentable presentable, boolean selection) {
        for (Presentable dataPresentable : mData) {
            if (dataPresentable.getId().equals(presentable.getId()))
                dataPresentable.setSelected(selection);
        }
    }

    /**
     * Returns a new container with the selected rows in mData order; empty when nothing is
     * selected.
     */
    public PresentableContainer getAllPresentableSelected() {
        PresentableContainer selected = new PresentableContainer();
        for (Presentable presentable : mData) {
            if (presentable.isSelected()) {
                selected.add(presentable);
            }
        }
        return selected;
    }

    /**
     * Only adds selections. A null container, as when nothing was picked before, changes nothing.
     */
    public void setAllPresentableSelected(PresentableContainer presentableContainer) {
        if (presentableContainer != null) {
            for (Presentable presentable : presentableContainer) {
                setPresentableSelection(presentable, true);
            }
        }
    }

    private class PresentableFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            PresentableContainer filtered = new PresentableContainer();
            FilterResults filterResults = new FilterResults();
            // An empty query restores all rows; otherwise the trimmed, lowercased query is matched
            // as a substring of the lowercased name.
            if (constraint.length() == 0) {
                filtered.addAll(mData);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (Presentable presentable : mData) {
                    if (presentable.getName().toLowerCase().contains(filterPattern))
                        filtered.add(presentable);
                }
            }
            filterResults.values = filtered;
            filterResults.count = filtered.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredData = (PresentableContainer) results.values;
            notifyDataSetChanged();
        }
    }

    public Filter getFilter() {
        return mFilter;
    }

    public void clearFilter() {
        if (mFilteredData.size() != mData.size()) {
            mFilteredData.clear();
            mFilteredData.addAll(mData);
            notifyDataSetChanged();
        }
    }
}
