/*
 * Binds a name-sorted PresentableContainer to horizontal items that show each entry's name and
 * image. The container is sorted once in the constructor and kept by reference. There is no update
 * method and no click handling, so the rows change only when the caller mutates that container and
 * notifies the adapter.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.Presentable;
import com.belnevo.skynetx.linked.entities.PresentableContainer;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;

/**
 * Read-only horizontal strip of chosen users and groups, showing each one's name and picture.
 */
public class SelectedPresentableAdapter extends RecyclerView.Adapter<SelectedPresentableAdapter.ViewHolder> {

    private Activity mActivity;
    /**
     * The empty initial container is always replaced by the constructor's argument.
     */
    private PresentableContainer mData = new PresentableContainer();

    public SelectedPresentableAdapter(Activity activity, PresentableContainer data) {
        // Sorts the caller's container in place by name.
        Collections.sort(data, new Presentable.nameComparator());
        mData = data;
        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.generic_horizontal_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        // The position indexes mData directly, in the name order set by the constructor.
        final Presentable presentable = mData.get(i);
        holder.contactName.setText(presentable.getName());
        // The placeholder follows the entry's type: groups fall back to the group image, and
        // everything else, users included, falls back to the avatar.
        SharedMethods.setImage(mActivity, presentable.getImage(), holder.contactImage,
                presentable instanceof Group ? R.drawable.ic_group_image : R.drawable.ic_avatar);
    }

    @Override
    public int getItemCount() { return mData.size(); }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView contactName;
        ImageView contactImage;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactImage = (ImageView) itemView.findViewById(R.id.contact_pic);
        }
    }
}
