/*
 * Shows an invitation to one event full-screen, with buttons to accept or reject it. The event is
 * parsed from the "current_event" intent extra in onCreate and drawn once by setupEventInfo.
 * Either button runs a task with the stored user's id and the event as JSON. On success the task
 * opens MainActivity and finishes this activity; on failure it shows a toast and leaves the screen
 * open.
 */
package com.belnevo.skynetx.linked.events;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.AcceptEventTask;
import com.belnevo.skynetx.linked.rest.tasks.RejectEventTask;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.util.Date;

public class EventInvitationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Stays null when the intent has no extras, in which case setupEventInfo draws nothing.
     */
    private Event mCurrentEvent;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_invitation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The close icon takes the place of the up arrow and is handled as android.R.id.home in
        // onOptionsItemSelected.
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCurrentEvent = Event.getFromJson(bundle.getString("current_event"));
        }

        setupEventInfo();

        // LISTENERS
        findViewById(R.id.accept_event).setOnClickListener(this);
        findViewById(R.id.reject_event).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The close/up button acts like back, and the superclass result is still returned.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.accept_event:
                // Both tasks receive the user id first and the event JSON second.
                new AcceptEventTask(this, new OnTaskListener() {
                    @Override
                    public void onFailure(AsyncTask task, Object result) {
                        Toast.makeText(
                                EventInvitationActivity.this,
                                getString(R.string.event_editing_error),
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onSuccess(AsyncTask task, Object result) {
                        // MainActivity is started and this activity is finished, so going back
                        // does not return to the answered invitation.
                        startActivity(new Intent(EventInvitationActivity.this, MainActivity.class));
                        finish();
                    }
                }).execute(PrefsHelper.getUser(this).id, mCurrentEvent.toJsonString());
                break;
            case R.id.reject_event:
                // Mirrors the accept branch, including the same error message on failure.
                new RejectEventTask(this, new OnTaskListener() {
                    @Override
                    public void onFailure(AsyncTask task, Object result) {
                        Toast.makeText(
                                EventInvitationActivity.this,
                                getString(R.string.event_editing_error),
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onSuccess(AsyncTask task, Object result) {
                        startActivity(new Intent(EventInvitationActivity.this, MainActivity.class));
                        finish();
                    }
                }).execute(PrefsHelper.getUser(this).id, mCurrentEvent.toJsonString());
                break;
        }
    }

    private void setupEventInfo() {
        if (mCurrentEvent != null) {
            // INFO
            if (mCurrentEvent.owner != null) {
                ((TextView) findViewById(R.id.invitation_title)).setText(
                        getString(R.string.event_invitation_text, mCurrentEvent.owner.name, mCurrentEvent.name)
                );
            }
            ((TextView) findViewById(R.id.event_details_name)).setText(mCurrentEvent.name);

            // IMAGE
            final ImageView imageView = (ImageView) findViewById(R.id.event_details_image);
            RequestOptions options = new RequestOptions().centerCrop();
            Glide.with(this)
                    .asBitmap()
                    .apply(options)
                    .load(mCurrentEvent.image).into(new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable
                            = RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    circularBitmapDrawable.setCornerRadius(getResources().getDimension(R.dimen.global_radius));
                    imageView.setImageDrawable(circularBitmapDrawable);
                }
            });

            // DATE
            Date dateUTC = SharedMethods.toUTCDateTime(mCurrentEvent.startDate);

            // When the conversion gives null, the date text stays as laid out.
            if (dateUTC != null) {
                ((TextView) findViewById(R.id.event_details_start_date)).setText(Constants.DATE_TIME_FULL_FORMAT.format(dateUTC));
            }

            // Only DURATION and LOCATION are drawn, and any other type leaves the icon and text
            // untouched. The duration is split by 60 into quotient and remainder: 90 passes 1 and
            // 30 to the duration_text format.
            switch (mCurrentEvent.getType()) {
                case "DURATION":
                    findViewById(R.id.event_details_type_icon).setBackgroundResource(R.drawable.ic_duration);
                    ((TextView) findViewById(R.id.event_details_type_text)).setText(
                            getString(R.string.duration_text, mCurrentEvent.duration / 60, mCurrentEvent.duration % 60)
                    );
                    break;
                case "LOCATION":
                    findViewById(R.id.event_details_type_icon).setBackgroundResource(R.drawable.ic_my_location);
                    ((TextView) findViewById(R.id.event_details_type_text)).setText(mCurrentEvent.location.address);
                    break;
            }
        }
    }
}
