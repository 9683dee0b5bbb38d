/*
 * First step of the create or edit event wizard. It rebuilds the event, group and user from the
 * fragment's JSON arguments and shows the event's name, date and time. The date and time pickers
 * write into one calendar, and the fields only display that calendar. Next copies the name and a
 * UTC start date into the event and hands its JSON to CreateEventPart2Fragment. In edit mode a
 * save-and-exit menu item sends the same values through the activity's updateEvent, and update()
 * reloads the event from freshly fetched events.
 */
package com.belnevo.skynetx.linked.events;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.Group;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CreateEventPart1Fragment extends UpdatableFragment implements View.OnClickListener {

    private MainActivity mActivity;
    private View mView;

    private Event mCurrentEvent;
    private Group mCurrentGroup;
    private User mCurrentUser;

    private Button mNextButton;
    private EditText mNameField;
    private TextView mDateField;
    private ImageView mDateFieldLock;
    private TextView mTimeField;
    private ImageView mTimeFieldLock;

    private Calendar mCalendar;
    private MenuItem mSaveAndExitItem;
    /**
     * Set only from the "is_editing" argument. It chooses the menu, whether existing values are
     * loaded, and is passed on to the next step.
     */
    private boolean isEditing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so returning to this fragment reuses it with the values
        // already entered instead of rebuilding it from the arguments.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_create_event_part_1, container, false);
            mActivity = (MainActivity)getActivity();
            // Starts at the current moment, so a new event defaults to now. It stays the single
            // source of the start date used by Next and save-and-exit.
            mCalendar = new GregorianCalendar();

            Bundle bundle = getArguments();
            if (bundle != null) {
                mCurrentUser = User.getFromJson(bundle.getString("current_user"));
                mCurrentGroup = Group.getFromJson(bundle.getString("new_group"));
                mCurrentEvent = Event.getFromJson(bundle.getString("current_event"));
                isEditing = bundle.getBoolean("is_editing", false);
            }
            // Falls back to a blank event when no event came in the arguments or it deserialised
            // to null, so later field writes always have a target.
            if (mCurrentEvent == null) {
                mCurrentEvent = new Event();
            }
            // A group or user passed in replaces whatever the event already held.
            if (mCurrentGroup != null) {
                mCurrentEvent.group = mCurrentGroup;
            }
            if (mCurrentUser != null) {
                mCurrentEvent.person = mCurrentUser;
            }
            mNextButton = (Button) mView.findViewById(R.id.create_event_next);
            mNameField = (EditText) mView.findViewById(R.id.create_event_part_1_name);
            mDateField = (TextView) mView.findViewById(R.id.create_event_part_1_date);
            mDateFieldLock = (ImageView) mView.findViewById(R.id.create_event_part_1_date_lock);
            mTimeField = (TextView) mView.findViewById(R.id.create_event_part_1_time);
            mTimeFieldLock = (ImageView) mView.findViewById(R.id.create_event_part_1_time_lock);

            mDateField.setText(Constants.DATE_FORMAT.format(mCalendar.getTime()));
            mTimeField.setText(Constants.TIME_FORMAT.format(mCalendar.getTime()));

            setUpNameField();

            mDateField.setOnClickListener(this);
            mTimeField.setOnClickListener(this);
            mNextButton.setOnClickListener(this);
            mTimeFieldLock.setOnClickListener(this);
            mDateFieldLock.setOnClickListener(this);

            // Runs after the watcher is attached, so filling the name field here also fires
            // checkNextEnable and enables Next for an event that already has a name.
            if (isEditing) {
                setupEventInfo();
            }

        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a quarter of the wizard done; the second step reports 0.50.
        mActivity.setCreateEventProgress(0.25f);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // mSaveAndExitItem is assigned only in edit mode and stays null otherwise, which is why
        // checkNextEnable null-checks it.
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
                mCurrentEvent.name = mNameField.getText().toString();
                // Formats the calendar in UTC with the server date format, exactly as the Next
                // path does, so both ways of leaving this step store the same start date.
                mCurrentEvent.startDate = Constants.getServerDateFormat(TimeZone.getTimeZone("UTC")).format(mCalendar.getTime());
                mActivity.updateEvent(mCurrentEvent, new OnGenericActionListener() {
                    @Override
                    public void onActionDone(Object object) {
                        mActivity.popEditEvents();
                    }
                });
                break;
        }
        // The switch does not consume the item, so the superclass result is still returned after a
        // save.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.create_event_part_1_date:
                // The lock icons become visible only for events whose status is "ONGOING" (see
                // setupEventInfo). A visible lock turns a tap on the field into the lock dialog
                // instead of a picker.
                if (mDateFieldLock.getVisibility() == View.VISIBLE) {
                    SharedMethods.showFieldLockDialog(mActivity, mCurrentEvent);
                } else {
                    showDatePicker();
                }
                break;
            case R.id.create_event_part_1_date_lock:
            case R.id.create_event_part_1_time_lock:
                SharedMethods.showFieldLockDialog(mActivity, mCurrentEvent);
                break;
            case R.id.create_event_part_1_time:
                if (mTimeFieldLock.getVisibility() == View.VISIBLE) {
                    SharedMethods.showFieldLockDialog(mActivity, mCurrentEvent);
                } else {
                    showTimePicker();
                }
                break;
            case R.id.create_event_next:
                // The next step receives only a JSON copy of the event, so the name and start date
                // must be written before serialising or they would be lost.
                mCurrentEvent.name = mNameField.getText().toString();
                mCurrentEvent.startDate = Constants.getServerDateFormat(TimeZone.getTimeZone("UTC")).format(mCalendar.getTime());
                CreateEventPart2Fragment nextFragment = new CreateEventPart2Fragment();
                Bundle extras = new Bundle();
                extras.putString("current_event", mCurrentEvent.toJsonString());
                extras.putBoolean("is_editing", isEditing);
                nextFragment.setArguments(extras);
                mActivity.attachFragment(nextFragment, true, true, false);
                break;
        }
    }

    private void setUpNameField() {
        mNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNextEnable(s.length());
            }
        });
    }

    /**
     * textLength comes from the watcher or the current name length. The trimmed check also rejects
     * a name of only spaces: "   " has length 3 but trims to 0, so Next and save-and-exit stay
     * disabled. The date and time fields are filled in onCreateView, so in practice the name
     * decides the result.
     */
    private void checkNextEnable(int textLength) {
        if (textLength > 0 && mNameField.getText().toString().trim().length() > 0 && mDateField.getText().toString().length() > 0 && mTimeField.getText().toString().length() > 0) {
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

    private void showDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, R.style.Theme_DateTimeDialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only year, month and day change, so the time of day already chosen is kept. If
                // the result lies in the past, the calendar resets to now and the time field is
                // refreshed. For example, picking today with 10:00 set at 15:00 resets both to
                // 15:00.
                mCalendar.set(year, monthOfYear, dayOfMonth);
                Date now = new Date();
                if (mCalendar.getTime().before(now)) {
                    mCalendar = new GregorianCalendar();
                    mTimeField.setText(Constants.TIME_FORMAT.format(mCalendar.getTime()));
                }
                mDateField.setText(Constants.DATE_FORMAT.format(mCalendar.getTime()));
                checkNextEnable(mNameField.getText().toString().length());
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        // Days before today cannot be picked at all; the past check above handles earlier times on
        // today.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.setTitle("");
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        datePickerDialog.show();
    }

    private void showTimePicker() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, R.style.Theme_DateTimeDialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Date now = new Date();
                // A time earlier than now on the chosen day resets the calendar to the current
                // moment. For example, choosing 09:30 today at 11:00 shows 11:00 instead.
                mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mCalendar.set(Calendar.MINUTE, minute);
                if (mCalendar.getTime().before(now)) {
                    mCalendar = new GregorianCalendar();
                }
                mTimeField.setText(Constants.TIME_FORMAT.format(mCalendar.getTime()));
                checkNextEnable(mNameField.getText().toString().length());
            }
        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);
        timePickerDialog.setTitle("");
        timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timePickerDialog.show();
    }

    /**
     * Loads the stored event into the fields and also moves the calendar to its start time, so
     * leaving without touching the pickers keeps the original date instead of now.
     */
    private void setupEventInfo() {
        if (mCurrentEvent != null) {
            mNameField.setText(mCurrentEvent.name);
            Date eventDate = SharedMethods.toUTCDateTime(mCurrentEvent.startDate);
            mDateField.setText(Constants.DATE_FORMAT.format(eventDate));
            mTimeField.setText(Constants.TIME_FORMAT.format(eventDate));
            mCalendar.setTime(eventDate);
            if (mCurrentEvent.status.equals("ONGOING")) {
                mDateFieldLock.setVisibility(View.VISIBLE);
                mTimeFieldLock.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches events, then reads them back through PrefsHelper. The local event is replaced only
     * when one with the same id is found, and the fields are refilled only in edit mode.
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
