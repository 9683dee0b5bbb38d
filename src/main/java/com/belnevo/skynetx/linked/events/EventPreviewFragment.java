/*
 * Shows a read-only preview of the event held in the static
 * CreateEventPart4Fragment.mCurrentEvent, which this fragment reads but does not own. onCreateView
 * inflates and fills the layout once, but swaps the host activity's toolbar for the layout's inner
 * toolbar every time it runs. setupEventInfo writes the name, image, start date, member count and
 * type details into the views; for a group event the member count arrives later from
 * GetGroupMembersTask. update() refetches the events and, if the same event id is still stored,
 * replaces the shared event and refills the views.
 */
package com.belnevo.skynetx.linked.events;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetGroupMembersTask;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Date;

public class EventPreviewFragment extends UpdatableFragment {

    /**
     * Inflated once and kept across view recreation, so the fields and the event info are only set
     * up on the first onCreateView.
     */
    private View mView;
    private MainActivity mActivity;
    private UserContainer mUserContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the placeholder menu is not
        // inflated.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reusing the cached view skips re-inflation and a second setupEventInfo, so the views
        // keep whatever the last update wrote into them.
        if (mView == null) {
            // Inflate the layout for this fragment
            mView = inflater.inflate(R.layout.fragment_event_preview, container, false);

            // The cast assumes the host is a MainActivity, whose setActionBarTitle and support
            // action bar are used below.
            mActivity = (MainActivity) getActivity();
            mUserContainer = new UserContainer();

            setupEventInfo();
        }

        // Runs on every onCreateView, not only the first, so the activity toolbar is hidden and
        // the inner toolbar installed again each time the view is shown.
        mActivity.findViewById(R.id.toolbar).setVisibility(View.GONE);
        Toolbar innerToolbar = (Toolbar) mView.findViewById(R.id.inner_toolbar);
        innerToolbar.setNavigationIcon(R.drawable.ic_white_close);
        mActivity.setSupportActionBar(innerToolbar);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.setActionBarTitle("");

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_placeholder, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupEventInfo() {
        // With no event held, nothing is filled in and the layout keeps its default contents.
        if (CreateEventPart4Fragment.mCurrentEvent != null) {
            System.out.println(CreateEventPart4Fragment.mCurrentEvent.image);
            ((TextView) mView.findViewById(R.id.event_details_name)).setText(CreateEventPart4Fragment.mCurrentEvent.name);

            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop();

            Glide.with(mActivity).load(CreateEventPart4Fragment.mCurrentEvent.image)
                    .apply(requestOptions)
                    .into((ImageView) mView.findViewById(R.id.event_details_image));

            // When toUTCDateTime gives null, the start date field is left as it was.
            Date startDate = SharedMethods.toUTCDateTime(CreateEventPart4Fragment.mCurrentEvent.startDate);
            if (startDate != null) {
                ((TextView) mView.findViewById(R.id.event_details_start_date)).setText(Constants.DATE_TIME_FULL_FORMAT.format(startDate));
            }

            // A group event gets its count from the network. Otherwise the count is the size of
            // the selected container, and with neither the field is left unchanged.
            if (CreateEventPart4Fragment.mCurrentEvent != null && CreateEventPart4Fragment.mCurrentEvent.group != null) {
                getGroupMembers();
            } else if (CreateEventPart4Fragment.mCurrentEvent.selectedPresentableContainer != null) {
                ((TextView) mView.findViewById(R.id.event_details_members_count)).setText(String.valueOf(CreateEventPart4Fragment.mCurrentEvent.selectedPresentableContainer.size()));
            }

            // Only the DURATION and LOCATION types set the type icon and text; any other value
            // leaves them as laid out.
            switch (CreateEventPart4Fragment.mCurrentEvent.getType()) {
                // duration is split with integer division and remainder by 60, so 135 gives 2 and
                // 15 as the two arguments of duration_text.
                case "DURATION":
                    mView.findViewById(R.id.event_details_type_icon).setBackgroundResource(R.drawable.ic_duration);
                    ((TextView) mView.findViewById(R.id.event_details_type_text)).setText(getString(R.string.duration_text, CreateEventPart4Fragment.mCurrentEvent.duration / 60, CreateEventPart4Fragment.mCurrentEvent.duration % 60));
                    break;
                case "LOCATION":
                    mView.findViewById(R.id.event_details_type_icon).setBackgroundResource(R.drawable.ic_my_location);
                    ((TextView) mView.findViewById(R.id.event_details_type_text)).setText(CreateEventPart4Fragment.mCurrentEvent.location.address);
                    break;
            }
        }
    }

    /**
     * Runs the task with the group's id. On success it stores the result and shows its size; on
     * failure nothing changes.
     */
    private void getGroupMembers() {
        GetGroupMembersTask task = new GetGroupMembersTask(mActivity, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                // The cast assumes the task delivers a UserContainer as its result.
                mUserContainer = (UserContainer) result;
                ((TextView) mView.findViewById(R.id.event_details_members_count)).setText(String.valueOf(mUserContainer.size()));
            }

            @Override
            public void onFailure(AsyncTask task, Object result) {

            }
        });
        task.execute(CreateEventPart4Fragment.mCurrentEvent.group.id);
    }

    @Override
    public void update() {
        // The events are read back from PrefsHelper after the fetch, not from the callback's
        // argument.
        SharedMethods.fetchEvents(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object container) {
                EventsContainer eventsContainer = PrefsHelper.getEvents(mActivity);

                // swap in the freshly fetched event
                Event eventFromSet = eventsContainer.getEvent(CreateEventPart4Fragment.mCurrentEvent.id);

                // If the event is no longer in the stored set, the shared event and the views stay
                // as they were.
                if (eventFromSet != null) {
                    CreateEventPart4Fragment.mCurrentEvent = eventFromSet;
                    setupEventInfo();
                }
            }
        });
    }
}
