/*
 * Lists the members of one event as RecyclerView rows showing name, picture and, if enabled,
 * battery level. The adapter keeps the caller's container as mData and copies its elements into
 * mFilteredData, which drives the row count and binding; updateList replaces both and redraws.
 * When a row is bound, the adapter checks whether the signed-in user from PrefsHelper is an
 * ACCEPTED entry in mData. Only then do rows of ACCEPTED members get a tap listener. A tap opens
 * TrackingActivity for that member if the event is ONGOING or PAST.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.location.TrackingActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.SharedMethods;

public class EventMemberAdapter extends RecyclerView.Adapter<EventMemberAdapter.ViewHolder> {

    //Attributes of the list we use to store a copy of the data
    private UserContainer mFilteredData = new UserContainer();
    /**
     * mData is the caller's container itself, not a copy, so changes the caller later makes to it
     * are seen by isCurrentUserAccepted; mFilteredData is a separate container whose elements the
     * rows display.
     */
    private UserContainer mData = new UserContainer();

    private Activity mActivity; //Activity that uses the adapter
    private Event mCurrentEvent; //Event that we are showing
    /**
     * Stays false unless the four-argument constructor passes true; when false, onBindViewHolder
     * leaves the battery layout's visibility as inflated.
     */
    private boolean showBattery = false;

    public EventMemberAdapter(Activity activity, UserContainer members, Event currentEvent) {
        mData = members;
        mFilteredData.addAll(members);
        mActivity = activity;
        mCurrentEvent = currentEvent;
    }

    public EventMemberAdapter(Activity activity, UserContainer members, Event currentEvent, boolean showBattery) {
        mData = members;
        mFilteredData.addAll(members);
        mActivity = activity;
        mCurrentEvent = currentEvent;
        this.showBattery = showBattery;
    }

    /**
     * The new container is held by reference and the display copy is refilled from it; without
     * notifyDataSetChanged the RecyclerView would keep drawing the old rows and count.
     */
    public void updateList(UserContainer newMembers) {
        mData = newMembers;
        mFilteredData.clear();
        mFilteredData.addAll(mData);
        notifyDataSetChanged();

    }

    @Override
    public EventMemberAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        //Save the inflated layout in the view holder and return it
        View contactView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.generic_item, parent, false);
        ViewHolder viewHolder = new EventMemberAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final EventMemberAdapter.ViewHolder holder, int position) {
        //Change objects (views) of the view holder depending on the position and the contact data

        final User contact = mFilteredData.get(position);

        if (contact != null) {
            holder.contactName.setText(contact.name);

            // The member's own image wins; getPhotoUri() is used only when image is null.
            if (contact.image != null)
                SharedMethods.setImage(mActivity, contact.image, holder.contactPic);
            else
                SharedMethods.setImage(mActivity, contact.getPhotoUri(), holder.contactPic);

            if (showBattery) {
                holder.batteryLevelLayout.setVisibility(View.VISIBLE);
                // Null and 0 both count as unknown, so a reported level of exactly zero also shows
                // the unknown text.
                if (contact.batteryLevel == null || contact.batteryLevel == 0) {
                    holder.batteryLevel.setText(mActivity.getString(R.string.event_battery_level_unknown));
                } else {
                    // Rounds to the nearest whole percent, e.g. a level of 57.6 prints as "58%";
                    // the %% emits the literal percent sign.
                    holder.batteryLevel.setText(String.format("%s%%", Math.round(contact.batteryLevel)));
                }
            }

            // A reused row keeps no tap from the member it showed before.
            holder.setOnClickListener(null);
            // Evaluated again for each bound row by scanning mData, so it follows the list's
            // current contents; if the signed-in user is not ACCEPTED, no row gets a listener.
            if (isCurrentUserAccepted()) {
                // Any status other than ACCEPTED falls to default and keeps the null listener set
                // just above.
                switch (contact.acceptanceStatus) {
                    case "ACCEPTED":
                        holder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                navigateToTrackingActivity(contact);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }


    }


    private boolean isCurrentUserAccepted() {
        // A match needs both the same id and ACCEPTED status, so an entry for that id with another
        // status is passed over and the scan continues.
        User currentUser = PrefsHelper.getUser(mActivity);
        boolean isAccepted = false;
        for (User member : mData) {
            if (member.id.equals(currentUser.id) &&
                    member.acceptanceStatus.equals("ACCEPTED")) {
                isAccepted = true;
                break;
            }
        }

        return isAccepted;
    }


    private void navigateToTrackingActivity(final User contact) {
        // Taps on events whose status is neither ONGOING nor PAST do nothing.
        switch (mCurrentEvent.status) {
            case "ONGOING":
            case "PAST":
                startTrackingActivity(contact);
                break;
            default:
                break;
        }
    }

    private void startTrackingActivity(User contact) {
        Intent intent = new Intent(mActivity, TrackingActivity.class);
        // The member and the event travel as JSON strings, with "option_user" under
        // current_option; the receiving activity must read these same keys.
        intent.putExtra("current_user", contact.toJsonString());
        intent.putExtra("current_event", mCurrentEvent.toJsonString());
        intent.putExtra("current_option", "option_user");
        mActivity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView contactName;
        TextView contactPhone;
        ImageView contactPic;
        CheckBox checkBox;
        View rootView;
        View batteryLevelLayout;
        TextView batteryLevel;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            batteryLevelLayout = itemView.findViewById(R.id.battery_level_layout);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactPhone = (TextView) itemView.findViewById(R.id.contact_phone);
            batteryLevel = (TextView) itemView.findViewById(R.id.battery_level);
            contactPic = (ImageView) itemView.findViewById(R.id.contact_pic);
            checkBox = (CheckBox) itemView.findViewById(R.id.contact_checkbox);
            // Made non-clickable so a tap on it does not toggle it; this adapter never sets its
            // checked state.
            checkBox.setClickable(false);

        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            // The listener goes on itemView, the whole row, so passing null clears whatever tap
            // handling a recycled row had.
            itemView.setOnClickListener(onClickListener);
        }

        public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
            itemView.setOnLongClickListener(onLongClickListener);
        }

    }
}
