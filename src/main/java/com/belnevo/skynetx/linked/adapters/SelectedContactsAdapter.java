/*
 * Displays the chosen users in a horizontal item layout, each with a name and a picture, in the
 * name order set by the constructor. Users flagged alreadyInLinked load their image with ic_avatar
 * as the fallback drawable; other users load their photo URI. Rows have no click handling, and the
 * list is fixed once the adapter is built.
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
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;

public class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.ViewHolder> {

    private Activity mActivity;
    private UserContainer mData = new UserContainer();

    /**
     * Sorts the caller's container in place, so the caller sees the reordered list too.
     */
    public SelectedContactsAdapter(Activity activity, UserContainer data){
        Collections.sort(data, new User.nameComparator());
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
        final User user = mData.get(i);
        holder.contactName.setText(user.name);
        // Linked users get a stored image plus an avatar fallback. Other users use the photo from
        // getPhotoUri.
        if(user.alreadyInLinked)
            SharedMethods.setImage(mActivity, user.image, holder.contactImage, R.drawable.ic_avatar);
        else
            SharedMethods.setImage(mActivity, user.getPhotoUri(), holder.contactImage);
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
            contactName = (TextView)itemView.findViewById(R.id.contact_name);
            contactImage = (ImageView)itemView.findViewById(R.id.contact_pic);
        }
    }
}
