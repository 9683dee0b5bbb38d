/*
 * Shows events sorted by start date and lets the user narrow them by name through a Filter. The
 * constructor and updateList both sort the given container in place, keep it as mData and fill
 * mFilteredData from it. onBindViewHolder and getItemCount read only mFilteredData, which the
 * filter's publishResults replaces with its own result list. A tap picks a destination: members of
 * the event, and anyone for a PAST event, get EventDetailsFragment attached to MainActivity, while
 * others get EventInvitationActivity. The listener passed to getFilter is told each time a
 * filtering pass has been published.
 */
package com.belnevo.skynetx.linked.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Acceptance;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.events.EventDetailsFragment;
import com.belnevo.skynetx.linked.events.EventInvitationActivity;
import com.belnevo.skynetx.linked.listeners.OnFilterListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Collections;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

    //Attributes of the list we use to store a copy of the data
    //We use this when we search for an event to go back to the original data
    private EventsContainer mFilteredData = new EventsContainer();
    private EventsContainer mData = new EventsContainer();

    //Filter to update the RecyclerView with terms the user introduces in the SearchView
    private Filter mFilter;
    /**
     * Set by getFilter and may stay null, which publishResults checks before calling it.
     */
    private OnFilterListener mListener;
    private View mFailFilterLayout;
    private Activity mActivity;

    public EventsAdapter(Activity activity, EventsContainer event) {
        // Collections.sort reorders the caller's container in place before it is stored, so the
        // caller sees the new order too.
        Collections.sort(event, new Event.startDateComparator());
        mData = event;
        mFilteredData.addAll(event);
        mActivity = activity;
        // One filter instance is created here and handed out by getFilter for every search.
        mFilter = new eventFilter();
    }

    public void updateList(EventsContainer eventNew) {
        // Calling this drops any active search: the display copy is reset to the full, freshly
        // sorted list.
        Collections.sort(eventNew, new Event.startDateComparator());
        mData = eventNew;
        mFilteredData.clear();
        mFilteredData.addAll(mData);
        notifyDataSetChanged();

    }

    @Override
    public EventsAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        //Save the inflated layout in the view holder and return it
        View eventView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.generic_item, parent, false);
        ViewHolder viewHolder = new EventsAdapter.ViewHolder(eventView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final EventsAdapter.ViewHolder holder, int position) {
        //Change objects (views) of the view holder depending on the position and the event data

        final Event event = mFilteredData.get(position);
        // The expired tag shows only for a PAST event whose acceptanceStatus is WAITLISTED; the
        // else branch hides it because a recycled row may still show it from an earlier event.
        if (event.status.equals("PAST") && event.acceptanceStatus.equals("WAITLISTED")) {
            holder.acceptanceTag.setVisibility(View.VISIBLE);
            holder.acceptanceTag.setText(mActivity.getString(R.string.expired_tag));
        } else {
            holder.acceptanceTag.setVisibility(View.GONE);
        }
        holder.eventName.setText(event.name);


        // PrettyTime words the start date relative to now, e.g. something like "2 days from now";
        // the text is fixed when the row is bound and changes only when it is bound again.
        PrettyTime prettyTime = new PrettyTime();
        Date date = SharedMethods.toUTCDateTime(event.startDate);
        holder.eventDate.setText(prettyTime.format(date));
        holder.eventDate.setVisibility(View.VISIBLE);


        holder.eventIcon.setVisibility(View.VISIBLE);
        // The admin_tag view marks events for which isMine returns true and is hidden for the
        // rest.
        if (event.isMine(mActivity)) {
            holder.eventIcon.setVisibility(View.VISIBLE);
        } else {
            holder.eventIcon.setVisibility(View.GONE);
        }
        // A new listener capturing this row's event is set on each bind, so a recycled row opens
        // the event it currently shows.
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEventNavigation(event);
            }
        });

        SharedMethods.setImage(mActivity, event.image, holder.eventPic);
    }

    private void selectEventNavigation(Event event) {
        User currentUser = PrefsHelper.getUser(mActivity);
        boolean isMember = false;
        // Membership means any Acceptance entry whose member equals the signed-in user's id,
        // whatever its status.
        for (Acceptance acceptance : event.membersWithStatus) {
            if (acceptance.member.equals(currentUser.id)) {
                isMember = true;
                break;
            }
        }

        if (isMember) {
            navigateToEventDetails(event);
        } else {
            // Non-members can still open details of a PAST event; for any other status they go to
            // the invitation screen with the event as JSON.
            if (event.status.equals("PAST")) {
                navigateToEventDetails(event);
            } else {
                Intent intent = new Intent(mActivity, EventInvitationActivity.class);
                intent.putExtra("current_event", event.toJsonString());
                mActivity.startActivity(intent);
            }
        }
    }

    private void navigateToEventDetails(Event event) {
        EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("current_event", event.toJsonString());
        // The event reaches the fragment as a JSON string under current_event; the cast below
        // requires the hosting activity to be a MainActivity, or it throws ClassCastException.
        eventDetailsFragment.setArguments(bundle);
        ((MainActivity) mActivity).attachFragment(eventDetailsFragment, true, true, false);
    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }

    /**
     * Stores the listener for publishResults and returns the shared filter; a later call replaces
     * the earlier listener.
     */
    public Filter getFilter(OnFilterListener listener) {
        mListener = listener;
        return mFilter;
    }

    public void clearFilter() {
        // A filter result is built only from mData's elements in order, so when the sizes match it
        // already holds the whole list and the redraw is skipped.
        if (mFilteredData.size() != mData.size()) {
            mFilteredData.clear();
            mFilteredData.addAll(mData);
            notifyDataSetChanged();
        }
    }


    //We create our filter, every time that the text changes in the search view is called
    private class eventFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The matches go into a new list here, on the Filter's worker thread. publishResults
            // shows it on the UI thread.
            EventsContainer filtered = new EventsContainer();
            final FilterResults results = new Filter.FilterResults();

            //If all the text is erased: no filter is applied (all event are shown)
            if (constraint.length() == 0) {
                filtered.addAll(mData);

                //Otherwise the query is elaborated
            } else {
                // Trimming comes after the empty check, so a query of only spaces such as "   "
                // becomes "", and because every name contains the empty string, every event is
                // kept.
                final String filterPattern = constraint.toString().toLowerCase().trim();

                // Matching is a case-insensitive substring test on the name: the query " Party"
                // becomes "party" and matches "Beach Party".
                for (final Event event : mData) {
                    //If the event name contains the query, then the event is shown
                    if (event.name.toLowerCase().contains(filterPattern)) {
                        filtered.add(event);
                    }

                }
            }

            // The count is filled in, but publishResults reads only values.
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        //Reload the data after the filtering is successfully computed
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The field is pointed at the worker's new container rather than refilling the old
            // one, so the list the rows read is swapped in one assignment on the UI thread.
            mFilteredData = (EventsContainer) results.values;
            notifyDataSetChanged();
            if (mListener != null) {
                mListener.onFilterDone();
            }

        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView eventName;
        TextView eventDate;
        ImageView eventPic;
        TextView acceptanceTag;
        View eventIcon;
        View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // The row is the shared generic_item layout, so its contact_name and contact_phone
            // views hold the event name and date, and admin_tag serves as the ownership icon.
            eventName = (TextView) itemView.findViewById(R.id.contact_name);
            eventDate = (TextView) itemView.findViewById(R.id.contact_phone);
            eventPic = (ImageView) itemView.findViewById(R.id.contact_pic);
            acceptanceTag = (TextView) itemView.findViewById(R.id.acceptance_tag);
            eventIcon = itemView.findViewById(R.id.admin_tag);

        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }
    }


}
