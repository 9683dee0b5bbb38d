/*
 * Lists the user's activity log entries. Each stored notification becomes a localized sentence, a
 * relative time and an avatar, and a tap sends the user to the groups, events or contacts screen
 * the entry belongs to. The constructor sorts entries once by date; mData keeps the full list and
 * mFilteredData what is shown, and MessageFilter and clearFilter move between them. handleLogs
 * reads each entry's action, parses the JSON payload in message.message into the matching type,
 * and picks the string resource and image. navigateToProperlyScreen uses the same action strings
 * to choose a destination.
 */
package com.belnevo.skynetx.linked.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventNotificationContainer;
import com.belnevo.skynetx.linked.entities.GroupNotificationContainer;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.Message;
import com.belnevo.skynetx.linked.entities.MessagesContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class LogsAdapter extends RecyclerView.Adapter<LogsAdapter.ViewHolder> {

    /**
     * The full list passed in, kept by reference and sorted in place by the constructor.
     */
    private MessagesContainer mData = new MessagesContainer();
    /**
     * The shown entries; each filter result replaces this with a new container.
     */
    private MessagesContainer mFilteredData = new MessagesContainer();

    /**
     * Typed as MainActivity because taps call its navigateTo.
     */
    private MainActivity mActivity;
    private Filter mFilter;

    public LogsAdapter(MainActivity activity, MessagesContainer data) {
        // Sorted before copying, so the shown list and every filter result, which walks mData in
        // order, keep the date order.
        Collections.sort(data, new Message.DateComparator());

        mData = data;
        mFilteredData.addAll(data);

        mActivity = activity;
        mFilter = new MessageFilter();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_item, parent, false));

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Message message = mFilteredData.get(position);

        // handle logs
        handleLogs(message, holder);
    }

    @Override
    public int getItemCount() {
        return mFilteredData.size();
    }

    public Filter getFilter() {
        return mFilter;
    }

    private class MessageFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            MessagesContainer filtered = new MessagesContainer();
            FilterResults results = new FilterResults();

            // An empty constraint shows every entry. The trim comes after this check, so a
            // constraint of only spaces yields the pattern "", which also matches every entry.
            if (constraint.length() == 0) {
                filtered.addAll(mData);

            }
            else {
                final String filterPattern = constraint.toString().toLowerCase().trim();

                // it adds only the messages that match the constraint
                for (Message message : mData) {
                    // The search runs on the raw payload in message.message, which for most
                    // actions is JSON. A pattern can therefore match any text in the payload, not
                    // only the sentence shown in the row.
                    if (message.message.toLowerCase().contains(filterPattern))
                        filtered.add(message);
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering returns; replacing the container rather
            // than editing it leaves mData untouched.
            mFilteredData = (MessagesContainer) results.values;
            notifyDataSetChanged();
        }
    }

    public void clearFilter() {
        // Results keep only matches taken from mData in order, so equal sizes mean everything is
        // already shown and no refresh is needed.
        if (mFilteredData.size() != mData.size()) {
            mFilteredData.clear();
            mFilteredData.addAll(mData);

            notifyDataSetChanged();
        }
    }

    private void handleLogs(final Message message, ViewHolder holder) {
        // Read on every bind. Only member_removed and member_added use it, to tell whether the
        // signed-in user is the member in the payload.
        User currentUser = PrefsHelper.getUser(mActivity);
        // Both start empty, so an action not listed in the switch shows blank text with the
        // default ic_logs icon.
        String messageToShow = "";
        String imageToShow = "";

        // Each case parses message.message into the type its action carries and fills the sentence
        // from that object's names. The types are EventNotificationContainer (person and event),
        // Event, Image, GroupNotificationContainer (member and group) or User.
        switch (message.action) {
            case "event_member_exited":
                EventNotificationContainer eventMemberExitedNotificationContainer = EventNotificationContainer.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.event_member_exited_push_message, eventMemberExitedNotificationContainer.person.name, eventMemberExitedNotificationContainer.event.name);
                imageToShow = eventMemberExitedNotificationContainer.person.image;
                break;
            case "user_reached_destination":
                // This declaration is reused by the event_rejected and event_accepted cases below.
                // Java allows that because a declaration in one case stays in scope for the rest
                // of the switch, so moving or removing it here breaks those cases.
                EventNotificationContainer eventNotificationContainer = EventNotificationContainer.getFromJson(message.message);
                // No image is chosen for this action, so the row shows the default icon.
                messageToShow = mActivity.getString(R.string.reached_destination_push_message, eventNotificationContainer.person.name, eventNotificationContainer.event.name);
                break;
            case "image_uploaded":
                Image imageUploaded = Image.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.image_uploaded_push_message, imageUploaded.user.name, imageUploaded.event.name);
                imageToShow = imageUploaded.user.image;
                break;
            case "user_reached_all_destinations":
                Event allReachedEvent = Event.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.reached_all_destination_push_message, allReachedEvent.name);
                imageToShow = allReachedEvent.image;
                break;
            case "event_reached_duration":
                Event reachedEvent = Event.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.reached_duration_push_message, reachedEvent.name);
                imageToShow = reachedEvent.image;
                break;
            case "event_starting":
                Event startingEvent = Event.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.event_starting_push_message, startingEvent.name);
                imageToShow = startingEvent.image;
                break;
            case "event_about_to_start":
                Event aboutToStart = Event.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.event_about_to_start_push_message, aboutToStart.name);
                imageToShow = aboutToStart.image;
                break;
            case "event_deleted":
                Event deletedEvent = Event.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.event_deleted_push_message, deletedEvent.name);
                imageToShow = deletedEvent.image;
                break;
            case "event_updated":
                Event updatedEvent = Event.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.event_updated_push_message, updatedEvent.name);
                imageToShow = updatedEvent.image;
                break;
            case "event_member_added":
                Event editedEvent = Event.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.event_new_members_push_message, editedEvent.name);
                imageToShow = editedEvent.image;
                break;
            case "member_removed":
                GroupNotificationContainer groupDeleteMemberNotificationContainer = GroupNotificationContainer.getFromJson(message.message);
                // When the removed member is the signed-in user, the current-user string is filled
                // with only the group name and no image is set. Otherwise the member's name and
                // avatar are shown.
                if (currentUser.id.equals(groupDeleteMemberNotificationContainer.member.id)) {
                    messageToShow = mActivity.getString(R.string.group_current_user_removed_push_message, groupDeleteMemberNotificationContainer.group.name);
                }
                else {
                    messageToShow = mActivity.getString(R.string.group_member_removed_push_message, groupDeleteMemberNotificationContainer.member.name, groupDeleteMemberNotificationContainer.group.name);
                    imageToShow = groupDeleteMemberNotificationContainer.member.image;
                }
                break;
            case "member_exited":
                GroupNotificationContainer groupMemberExitedNotificationContainer = GroupNotificationContainer.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.group_member_exited_push_message, groupMemberExitedNotificationContainer.member.name, groupMemberExitedNotificationContainer.group.name);
                imageToShow = groupMemberExitedNotificationContainer.member.image;
                break;
            case "event_invite":
                Event inviteEvent = Event.getFromJson(message.message);
                // Only this case checks for a null parse; when it is null, the row keeps blank
                // text and the default icon.
                if (inviteEvent != null){
                    messageToShow = mActivity.getString(R.string.event_invitation_text, inviteEvent.owner.name, inviteEvent.name);
                    imageToShow = inviteEvent.owner.image;
                }
                break;
            case "member_added":
                GroupNotificationContainer groupAddMEmberNotificationContainer = GroupNotificationContainer.getFromJson(message.message);
                if (currentUser.id.equals(groupAddMEmberNotificationContainer.member.id)) {
                    messageToShow = mActivity.getString(R.string.group_current_user_added_push_message, groupAddMEmberNotificationContainer.group.name);
                }
                else {
                    messageToShow = mActivity.getString(R.string.group_member_added_push_message, groupAddMEmberNotificationContainer.member.name, groupAddMEmberNotificationContainer.group.name);
                    imageToShow = groupAddMEmberNotificationContainer.member.image;
                }
                break;

            case "group_created":
                GroupNotificationContainer groupNotificationContainer = GroupNotificationContainer.getFromJson(message.message);
                // Uses the same string as when the signed-in user is added to a group, filled with
                // only the group name and no image.
                messageToShow = mActivity.getString(R.string.group_current_user_added_push_message, groupNotificationContainer.group.name);
                break;
            case "event_rejected":
                eventNotificationContainer = EventNotificationContainer.getFromJson(message.message);

                messageToShow = mActivity.getString(R.string.event_rejected_push_message, eventNotificationContainer.person.name, eventNotificationContainer.event.name);
                imageToShow = eventNotificationContainer.person.image;
                break;
            case "event_accepted":
                eventNotificationContainer = EventNotificationContainer.getFromJson(message.message);
                eventNotificationContainer.event.acceptanceStatus = "ACCEPTED";

                messageToShow = mActivity.getString(R.string.event_accepted_push_message, eventNotificationContainer.person.name, eventNotificationContainer.event.name);
                imageToShow = eventNotificationContainer.person.image;
                break;
            case "unauthorized_user":
                // No payload is read for this action, so a fixed string is shown and tapping the
                // row does nothing.
                messageToShow = mActivity.getString(R.string.unauthorized_push_message);
                break;
            case "user_linked":
                User userLinked = User.getFromJson(message.message);
                messageToShow = mActivity.getString(R.string.user_linked_push_message, userLinked.name);
                imageToShow = userLinked.image;
                break;
        }

        // Lets the text wrap to up to ten lines instead of ending in an ellipsis. It is set on
        // every bind because holders are reused across entries.
        holder.message.setEllipsize(null);
        holder.message.setMaxLines(10);
        holder.message.setText(messageToShow);
        PrettyTime prettyTime = new PrettyTime();
        // createdAt is parsed as a UTC time, and PrettyTime renders it relative to now, such as "3
        // hours ago".
        Date date = SharedMethods.toUTCDateTime(message.createdAt);
        holder.date.setText(prettyTime.format(date));

        // The image is loaded only when non-empty. Otherwise a load or image left by an earlier
        // bind of a recycled holder is cleared and ic_logs is shown.
        if (imageToShow != null && !imageToShow.equals(""))
            SharedMethods.setImage(mActivity, imageToShow, holder.messageImage, R.drawable.ic_logs);
        else {
            Glide.with(mActivity).clear(holder.messageImage);
            holder.messageImage.setImageResource(R.drawable.ic_logs);
        }

        // check if it has to run a click event
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToProperlyScreen(message);
            }
        });
    }

    private void navigateToProperlyScreen(Message message) {
        // Group actions open the groups screen, event and image actions the events screen, and
        // user_linked the contacts screen. unauthorized_user and any unlisted action do nothing on
        // tap, and every call passes null as navigateTo's second argument.
        switch (message.action) {
            case "member_removed":
            case "member_added":
            case "member_exited":
            case "group_created":
                mActivity.navigateTo("fragment_groups", null);
                break;
            case "event_invite":
            case "user_reached_destination":
            case "event_accepted":
            case "event_rejected":
            case "user_reached_all_destinations":
            case "event_reached_duration":
            case "event_starting":
            case "event_about_to_start":
            case "event_deleted":
            case "event_updated":
            case "image_uploaded":
            case "event_member_exited":
            case "event_member_added":
                mActivity.navigateTo("fragment_events", null);
                break;
            case "user_linked":
                mActivity.navigateTo("fragment_contacts", null);
                break;
        }
    }


    /**
     * Reuses the generic contact row: contact_name holds the sentence, contact_phone the relative
     * time and contact_pic the avatar.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView message;
        TextView date;
        ImageView messageImage;

        View rootView;

        public ViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            message = (TextView) itemView.findViewById(R.id.contact_name);
            date = (TextView) itemView.findViewById(R.id.contact_phone);
            messageImage = (ImageView) itemView.findViewById(R.id.contact_pic);
            // The default icon, set again on each bind of a message without an image.
            messageImage.setImageResource(R.drawable.ic_logs);

            // Both views are made visible when the holder is built, so log rows show the arrow and
            // the time line.
            itemView.findViewById(R.id.contact_arrow).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.contact_phone).setVisibility(View.VISIBLE);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }
    }
}
