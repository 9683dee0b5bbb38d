/*
 * Shows one event's details inside MainActivity, replacing the main toolbar with the fragment's
 * own toolbar and offering delete, exit, edit and remove-image actions from its options menu. The
 * event lives in the static mCurrentEvent, which is parsed from the "current_event" argument the
 * first time a view is built. It is later replaced by the image-update result, an edit result or a
 * refresh through update(). Each resume redraws the fields through setupEventInfo, which also
 * starts a member fetch that overwrites the member count. Actions run as async tasks whose
 * callbacks either redraw the event or go back with onBackPressed.
 */
package com.belnevo.skynetx.linked.events;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.DeleteEventTask;
import com.belnevo.skynetx.linked.rest.tasks.ExitEventTask;
import com.belnevo.skynetx.linked.rest.tasks.GetGroupMembersTask;
import com.belnevo.skynetx.linked.rest.tasks.UpdateEventTask;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Date;

public class EventDetailsFragment extends UpdatableFragment implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches before taking an edited event back from the
     * returned intent.
     */
    private static final int EDIT_EVENT = 1031;

    /**
     * Static, so the value is shared by every instance of this fragment. An instance built without
     * arguments keeps whatever event was stored last.
     */
    public static Event mCurrentEvent;

    private View mView;
    private MainActivity mActivity;

    private MenuItem mRemoveItem;
    private MenuItem mRemoveImageItem;
    private MenuItem mExitItem;
    private UserContainer mUserContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // mView survives view recreation, so the activity, container and event are set up once per
        // instance. The layout itself is still inflated again on every call below.
        if (mView == null) {
            mActivity = (MainActivity) getActivity();

            mUserContainer = new UserContainer();

            Bundle bundle = getArguments();
            if (bundle != null) {
                mCurrentEvent = Event.getFromJson(bundle.getString("current_event"));
            }
        }

        mView = inflater.inflate(R.layout.fragment_event_details, container, false);

        // LISTENERS
        mView.findViewById(R.id.see_members_button).setOnClickListener(this);

        // Hiding main app toolbar and showing event details toolbar
        mActivity.findViewById(R.id.toolbar).setVisibility(View.GONE);
        // Making the inner toolbar the support action bar is what hosts the menu built in
        // onCreateOptionsMenu.
        Toolbar toolbar = (Toolbar) mView.findViewById(R.id.inner_toolbar);
        mActivity.setSupportActionBar(toolbar);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mActivity.setActionBarTitle("");

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupEventInfo();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without an event nothing is inflated, so the menu stays empty and every item field keeps
        // its old value.
        if (mCurrentEvent != null) {
            inflater.inflate(R.menu.menu_event_details, menu);

            User currentUser = PrefsHelper.getUser(mActivity);

            mRemoveItem = menu.findItem(R.id.action_delete);
            mExitItem = menu.findItem(R.id.action_exit);
            // The owner sees delete and everyone else sees exit, so exactly one of the two is
            // visible.
            if (mCurrentEvent.isMine(mActivity)) {
                mRemoveItem.setVisible(true);
                mExitItem.setVisible(false);
            } else {
                mRemoveItem.setVisible(false);
                mExitItem.setVisible(true);
            }

            mRemoveImageItem = menu.findItem(R.id.action_delete_image);
            // Remove-image is hidden when the image is null, blank after trimming (for example "
            // "), or the event is PAST. setupEventInfo applies the same rule again on later
            // redraws.
            if (mCurrentEvent.image == null || mCurrentEvent.image.trim().equals("") || mCurrentEvent.status.equals("PAST")) {
                mRemoveImageItem.setVisible(false);
            }

            MenuItem editMenuItem = menu.findItem(R.id.action_edit);
            // Editing is offered only for events that are not PAST and that the current user has
            // not declined.
            if (mCurrentEvent.status.equals("PAST") || mCurrentEvent.hasMemberDeclined(currentUser)) {
                editMenuItem.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch falls through to the superclass call, whose result is returned.
        switch (item.getItemId()) {
            case R.id.action_delete:
                showDeleteEventDialog();
                break;
            case R.id.action_delete_image:
                removeImage();
                break;
            case R.id.action_edit:
                // The editor receives the event as JSON together with the is_editing flag.
                CreateEventPart1Fragment editEvent = new CreateEventPart1Fragment();
                Bundle bundle = new Bundle();
                bundle.putString("current_event", mCurrentEvent.toJsonString());
                bundle.putBoolean("is_editing", true);
                editEvent.setArguments(bundle);
                mActivity.attachFragment(editEvent, true, true, false);
                break;
            case R.id.action_exit:
                showExitEventDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.see_members_button:
                EventAttendeesFragment eventAttendeesFragment = new EventAttendeesFragment();
                Bundle bundle = new Bundle();
                bundle.putString("current_event", mCurrentEvent.toJsonString());
                eventAttendeesFragment.setArguments(bundle);
                mActivity.attachFragment(eventAttendeesFragment, true, true, false);
                break;
        }
    }

    /**
     * Redraws the view from mCurrentEvent and does nothing while it is null. It is called from
     * onResume, an accepted edit result, a successful image removal and update().
     */
    private void setupEventInfo() {
        if (mCurrentEvent != null) {
            // INFO
            ((TextView) mView.findViewById(R.id.event_details_name)).setText(mCurrentEvent.name);

            // IMAGE
            RequestOptions options = new RequestOptions().centerCrop();
            Glide.with(mActivity).load(mCurrentEvent.image).apply(options).into((ImageView) mView.findViewById(R.id.event_details_image));
            // DATE
            Date dateUTC = SharedMethods.toUTCDateTime(mCurrentEvent.startDate);
            // When the conversion gives null, the start-date text keeps what it showed before.
            if (dateUTC != null) {
                ((TextView) mView.findViewById(R.id.event_details_start_date)).setText(Constants.DATE_TIME_FULL_FORMAT.format(dateUTC));
            }

            // The menu may not exist yet on the first resume. Once it does, this visibility
            // follows the same rule as the menu: a non-blank image of an event that is not PAST.
            if (mRemoveImageItem != null) {
                if (mCurrentEvent.image != null && !mCurrentEvent.image.trim().equals("") && !mCurrentEvent.status.equals("PAST")) {
                    mRemoveImageItem.setVisible(true);
                } else {
                    mRemoveImageItem.setVisible(false);
                }
            }

            // MEMBERS COUNT
            ((TextView) mView.findViewById(R.id.event_details_members_count)).setText(String.valueOf(mCurrentEvent.group.members.size()));
            // The count first shows the size of the locally stored group members. When the fetch
            // succeeds it is replaced by the size of the returned list; a failure leaves the local
            // count.
            getGroupMembers();


            // Only DURATION and LOCATION are drawn. Any other type leaves the icon and text as
            // they were. The duration is split by 60 into quotient and remainder: 135 passes 2 and
            // 15 to the duration_text format.
            switch (mCurrentEvent.getType()) {
                case "DURATION":
                    mView.findViewById(R.id.event_details_type_icon).setBackgroundResource(R.drawable.ic_duration);
                    ((TextView) mView.findViewById(R.id.event_details_type_text)).setText(
                            getString(R.string.duration_text, mCurrentEvent.duration / 60, mCurrentEvent.duration % 60)
                    );
                    break;
                case "LOCATION":
                    mView.findViewById(R.id.event_details_type_icon).setBackgroundResource(R.drawable.ic_my_location);
                    ((TextView) mView.findViewById(R.id.event_details_type_text)).setText(mCurrentEvent.location.address);
                    break;
            }
        }
    }

    private void getGroupMembers() {
        // Failures are ignored, so the local member count stays on screen.
        new GetGroupMembersTask(mActivity, false, new OnTaskListener() {
            @Override
            public void onFailure(AsyncTask task, Object result) {

            }

            @Override
            public void onSuccess(AsyncTask task, Object result) {
                mUserContainer = (UserContainer) result;
                ((TextView) mView.findViewById(R.id.event_details_members_count)).setText(String.valueOf(mUserContainer.size()));
            }
        }).execute(mCurrentEvent.group.id);
    }

    /**
     * Confirms removal before acting. The positive button's effect depends on who owns the event
     * and on the user's acceptance status.
     */
    private void showDeleteEventDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        User currentUser = PrefsHelper.getUser(mActivity);
                        // The owner deletes the event on the server. Others with ACCEPTED or
                        // WAITLISTED status run the same delete task. REJECTED events are only
                        // added to the locally stored hidden list and the screen goes back with no
                        // server call. Any other status does nothing.
                        if (mCurrentEvent.owner != null && mCurrentEvent.owner.id.equals(currentUser.id)) {
                            deleteCurrentEvent();

                        } else {
                            switch (mCurrentEvent.acceptanceStatus) {
                                case "ACCEPTED":
                                case "WAITLISTED":
                                    deleteCurrentEvent();
                                    break;
                                case "REJECTED":
                                    EventsContainer hiddenEvents = PrefsHelper.getHiddenEvents(mActivity);
                                    hiddenEvents.add(mCurrentEvent);
                                    PrefsHelper.putHiddenEvents(mActivity, hiddenEvents);
                                    mActivity.onBackPressed();
                                    break;
                            }
                        }

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getString(R.string.event_detail_remove_text))
                .setPositiveButton(getString(R.string.event_detail_remove_positive_text), dialogClickListener)
                .setNegativeButton(getString(R.string.event_detail_remove_negative_text), dialogClickListener)
                .show();
    }

    /**
     * Navigates back only on success. On failure an error is shown and the fragment stays open.
     */
    private void deleteCurrentEvent() {

        // The delete task is given only the event id.
        new DeleteEventTask(mActivity, new OnTaskListener() {
            @Override
            public void onFailure(AsyncTask task, Object result) {
                Toast.makeText(mActivity, getString(R.string.profile_text_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(AsyncTask task, Object result) {
                mActivity.onBackPressed();
            }
        }).execute(mCurrentEvent.id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to EDIT_EVENT is used. Its "current_event" extra is parsed as
        // the new event and the screen is redrawn.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EDIT_EVENT:
                    mCurrentEvent = Event.getFromJson(data.getStringExtra("current_event"));
                    setupEventInfo();
                    break;
            }
        }
    }

    private void removeImage() {
        // The image is cleared on this same object before it is handed to the update task, so the
        // blank value is what gets sent. On failure the local field gets its image back.
        final String image = mCurrentEvent.image;
        mCurrentEvent.image = "";

        new UpdateEventTask(mActivity, new OnTaskListener() {
            @Override
            public void onFailure(AsyncTask task, Object result) {
                // The view was not redrawn when the image was cleared, so restoring the field is
                // enough and no redraw follows.
                mCurrentEvent.image = image;
                Toast.makeText(mActivity, getString(R.string.event_creation_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(AsyncTask task, Object result) {
                // The returned event replaces the local one, so the image and the remove-image
                // item follow whatever came back from the server.
                mCurrentEvent = (Event) result;
                setupEventInfo();
            }
        }).execute(mCurrentEvent);
    }

    private void showExitEventDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Leaves the event using its id and the stored user's id. Failures are
                        // ignored, and success goes back from this screen.
                        new ExitEventTask(mActivity, new OnTaskListener() {
                            @Override
                            public void onFailure(AsyncTask task, Object result) {

                            }

                            @Override
                            public void onSuccess(AsyncTask task, Object result) {
                                mActivity.onBackPressed();
                            }
                        }).execute(mCurrentEvent.id, PrefsHelper.getUser(mActivity).id);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.event_group_text))
                .setMessage(getString(R.string.event_exit_text))
                .setPositiveButton(getString(R.string.group_details_leave_button), dialogClickListener)
                .setNegativeButton(getString(R.string.group_details_cancel_button), dialogClickListener)
                .show();
    }

    @Override
    public void update() {
        // After the fetch reports done, the event is looked up by id in the locally stored events.
        // If it is no longer there, the screen keeps showing the old data.
        SharedMethods.fetchEvents(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object data) {
                EventsContainer events = PrefsHelper.getEvents(mActivity);
                Event newEventData = events.getEvent(mCurrentEvent.id);
                if (newEventData != null) {
                    mCurrentEvent = newEventData;
                    setupEventInfo();
                }
            }
        });
    }
}
