/*
 * Second step of the event wizard, where the event gets either a place or a duration. Choosing a
 * place through the Places autocomplete overlay sets a location and resets the duration to
 * durationDefault. Choosing a duration clears the location, so the event holds one mode at a time.
 * Next passes the event's JSON to CreateEventPart3Fragment or CreateEventPart4Fragment depending
 * on that mode. In edit mode save-and-exit sends the event through the activity's updateEvent, and
 * update() reloads it from freshly fetched events.
 */
package com.belnevo.skynetx.linked.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.dialogs.DurationPickerDialog;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.Location;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.listeners.OnDurationSetListener;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.walkthrough.EventWalkthroughActivity;

public class CreateEventPart2Fragment extends UpdatableFragment implements View.OnClickListener {

    /**
     * Matched in onActivityResult to recognise the autocomplete result.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1010;

    private MainActivity mActivity;
    private View mView;

    private Event mCurrentEvent;

    private Button mNextButton;
    private View mLocationField, mLocationFieldLock, mDurationField, mDurationFieldLock;

    /**
     * Values shown when the duration picker opens. They start at 2 hours 0 minutes and are written
     * into the event only after a pick.
     */
    private int mDurationHours;
    private int mDurationMinutes;

    private MenuItem mSaveAndExitItem;
    private boolean isEditing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the cached view when the fragment comes back, keeping the chosen mode and
        // highlights.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_create_event_part_2, container, false);
            mActivity = (MainActivity)getActivity();

            Bundle bundle = getArguments();
            if (bundle != null) {
                mCurrentEvent = Event.getFromJson(bundle.getString("current_event"));
                isEditing = bundle.getBoolean("is_editing", false);
            }

            mDurationHours = 2;
            mDurationMinutes = 0;

            mLocationField = mView.findViewById(R.id.create_event_part_2_location);
            mLocationFieldLock = mView.findViewById(R.id.create_event_part_2_location_lock);
            mDurationField = mView.findViewById(R.id.create_event_part_2_duration);
            mDurationFieldLock = mView.findViewById(R.id.create_event_part_2_duration_lock);
            mNextButton = (Button) mView.findViewById(R.id.create_event_next);

            mLocationFieldLock.setOnClickListener(this);
            mDurationFieldLock.setOnClickListener(this);
            mView.findViewById(R.id.create_event_part_2_location_button).setOnClickListener(this);
            mView.findViewById(R.id.create_event_part_2_duration_button).setOnClickListener(this);
            mNextButton.setOnClickListener(this);
            mView.findViewById(R.id.create_event_part_2_walkthrough_button).setOnClickListener(this);

            if (isEditing) {
                setupEventInfo();
            }

        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports half of the wizard done.
        mActivity.setCreateEventProgress(0.50f);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isEditing) {
            inflater.inflate(R.menu.menu_save_and_exit, menu);
            mSaveAndExitItem = menu.findItem(R.id.action_save_and_exit);
        } else {
            inflater.inflate(R.menu.menu_placeholder, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_and_exit:
                // Picks already write into mCurrentEvent, so save-and-exit only needs to send it.
                mActivity.updateEvent(mCurrentEvent, new OnGenericActionListener() {
                    @Override
                    public void onActionDone(Object object) {
                        mActivity.popEditEvents();
                    }
                });
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_event_part_2_location_button:
                if (mLocationFieldLock.getVisibility() == View.VISIBLE) {
                    SharedMethods.showFieldLockDialog(mActivity, mCurrentEvent);
                } else {
                    // If Play Services cannot build the intent, the exception is only printed and
                    // no overlay opens.
                    try {
                        Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(mActivity);
                        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                    } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.create_event_part_2_duration_button:
                if (mDurationFieldLock.getVisibility() == View.VISIBLE) {
                    SharedMethods.showFieldLockDialog(mActivity, mCurrentEvent);
                } else {
                    showDurationPicker();
                }
                break;
            case R.id.create_event_part_2_location_lock:
            case R.id.create_event_part_2_duration_lock:
                SharedMethods.showFieldLockDialog(mActivity, mCurrentEvent);
                break;
            case R.id.create_event_next:
                UpdatableFragment nextFragment;
                // Events with a location go to part 3, except an edited "ONGOING" event, which
                // goes straight to part 4. Events with only a duration always go to part 4.
                if (mCurrentEvent.location != null) {
                    if (isEditing && mCurrentEvent.status.equals("ONGOING")) {
                        nextFragment = new CreateEventPart4Fragment();
                    } else {
                        nextFragment = new CreateEventPart3Fragment();
                    }
                } else {
                    nextFragment = new CreateEventPart4Fragment();
                }
                Bundle extras = new Bundle();
                extras.putString("current_event", mCurrentEvent.toJsonString());
                extras.putBoolean("is_editing", isEditing);
                nextFragment.setArguments(extras);
                mActivity.attachFragment(nextFragment, true, true, false);
                break;
            case R.id.create_event_part_2_walkthrough_button:
                // The walkthrough button is hidden after one use for the rest of this view's life.
                startActivity(new Intent(mActivity, EventWalkthroughActivity.class));
                mView.findViewById(R.id.create_event_part_2_walkthrough_button).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Enabled when a location is set or the duration differs from durationDefault. A picked
     * duration that equals durationDefault also clears the location, so it leaves Next and
     * save-and-exit disabled.
     */
    private void checkNextEnable() {
        if (mCurrentEvent.location != null || mCurrentEvent.duration != mCurrentEvent.durationDefault) {
            mNextButton.setEnabled(true);
            if (mSaveAndExitItem != null) {
                mSaveAndExitItem.setEnabled(true);
            }
        } else {
            mNextButton.setEnabled(false);
            if (mSaveAndExitItem != null) {
                mSaveAndExitItem.setEnabled(false);
            }
        }
    }

    private void showDurationPicker() {
        DurationPickerDialog rangeDialog = new DurationPickerDialog();
        Bundle params = new Bundle();
        params.putInt("hour", mDurationHours);
        params.putInt("minute", mDurationMinutes);
        rangeDialog.setArguments(params);
        rangeDialog.setListener(new OnDurationSetListener() {
            @Override
            public void onDurationSet(int hour, int minute) {
                mDurationHours = hour;
                // A duration under a quarter hour is raised to 15 minutes: 0 h 5 min becomes 0 h
                // 15 min. Any duration with at least one hour keeps the picked minutes.
                if (mDurationHours == 0 && minute < 15) {
                    mDurationMinutes = 15;
                } else {
                    mDurationMinutes = minute;
                }

                // Choosing a duration drops any chosen place, keeping the two modes exclusive.
                mCurrentEvent.location = null;
                // Stored as total minutes, so 1 h 30 min becomes 90.
                mCurrentEvent.duration = (mDurationHours * 60) + mDurationMinutes;

                // The accent background marks the active mode, and the other option returns to the
                // bordered look.
                mDurationField.setBackgroundResource(R.drawable.circle_accent_shape);
                mLocationField.setBackgroundResource(R.drawable.circle_border_shape);

                checkNextEnable();
            }
        });
        rangeDialog.show(mActivity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(mActivity, data);
                Log.i("AutocompleteFragment", "Place: " + place.getName());
                // Stores the place's latitude, longitude and address text as the event location.
                mCurrentEvent.location = new Location(Double.valueOf(place.getLatLng().latitude), Double.valueOf(place.getLatLng().longitude), place.getAddress().toString());

                mLocationField.setBackgroundResource(R.drawable.circle_accent_shape);
                mDurationField.setBackgroundResource(R.drawable.circle_border_shape);

                // Resetting the duration to its default is what marks this event as location-based
                // for checkNextEnable and setupEventInfo.
                mCurrentEvent.duration = mCurrentEvent.durationDefault;

                checkNextEnable();
            }
        }
    }

    /**
     * A non-default duration takes precedence over a location when choosing which option to
     * highlight. For "ONGOING" events, duration mode locks only the location, while location mode
     * locks both options.
     */
    private void setupEventInfo() {
        if (mCurrentEvent != null) {
            if (mCurrentEvent.duration != mCurrentEvent.durationDefault) {
                mDurationField.setBackgroundResource(R.drawable.circle_accent_shape);
                mLocationField.setBackgroundResource(R.drawable.circle_border_shape);
                if (mCurrentEvent.status.equals("ONGOING")) {
                    mLocationFieldLock.setVisibility(View.VISIBLE);
                }
            } else if (mCurrentEvent.location != null) {
                mLocationField.setBackgroundResource(R.drawable.circle_accent_shape);
                mDurationField.setBackgroundResource(R.drawable.circle_border_shape);
                if (mCurrentEvent.status.equals("ONGOING")) {
                    mDurationFieldLock.setVisibility(View.VISIBLE);
                    mLocationFieldLock.setVisibility(View.VISIBLE);
                }
            }
            checkNextEnable();
        }
    }

    /**
     * Same refresh as in the first step. The event is replaced only when its id is found among the
     * fetched events, and the highlights and locks are redrawn only in edit mode.
     */
    @Override
    public void update() {
        SharedMethods.fetchEvents(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object object) {
                EventsContainer events = PrefsHelper.getEvents(mActivity);
                Event event = events.getEvent(mCurrentEvent.id);
                if (event != null) {
                    mCurrentEvent = event;
                    if (isEditing) {
                        setupEventInfo();
                    }
                }
            }
        });
    }
}
