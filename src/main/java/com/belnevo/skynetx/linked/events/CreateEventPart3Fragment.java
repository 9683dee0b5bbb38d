/*
 * Third step of an event-creation flow, where the user pans a map and the point under its centre
 * becomes the event's location. The event arrives as JSON in the fragment arguments, together with
 * an editing flag. onMapReady centres the camera on any location the event already has. On "next",
 * the centre point is reverse-geocoded to an address and the event is handed on as JSON to
 * CreateEventPart4Fragment. In editing mode the save-and-exit menu item instead sends the event
 * through the activity's updateEvent and pops the edit screens; the fragment forwards its start,
 * resume, pause and stop calls to the MapView.
 */
package com.belnevo.skynetx.linked.events;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.Location;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.main.MainActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CreateEventPart3Fragment extends UpdatableFragment implements View.OnClickListener, OnMapReadyCallback {

	/**
	 * Key under which the MapView's own saved state is looked up in savedInstanceState.
	 */
	private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
	private View mView;
	private MainActivity mActivity;
	private Event mCurrentEvent;
	private GoogleMap mMap;
	private MapView mMapView;
	/**
	 * Read from the arguments; it picks the options menu and is passed on unchanged to the next
	 * step.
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
		// The view is inflated once and kept, so when the fragment returns from the back stack the
		// same view is returned and the map, listener and animation are not set up a second time.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_create_event_part_3, container, false);
			mActivity = (MainActivity) getActivity();

			Bundle data = getArguments();
			if (data != null) {
				mCurrentEvent = Event.getFromJson(data.getString("current_event"));
				isEditing = data.getBoolean("is_editing", false);
			}

			Bundle mapViewBundle = null;
			if (savedInstanceState != null) {
				mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
			}

			mMapView = (MapView) mView.findViewById(R.id.map);
			// The MapView needs onCreate before getMapAsync; mapViewBundle is null on a first
			// start.
			mMapView.onCreate(mapViewBundle);
			mMapView.getMapAsync(this);

			animMarker();

			mView.findViewById(R.id.create_event_next).setOnClickListener(this);

		}

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// MapView only works if the host forwards these lifecycle calls, so each override passes
		// its call on.
		mMapView.onResume();

		// 0.75 marks this as the third of four steps on the activity's progress bar.
		mActivity.setCreateEventProgress(0.75f);
	}

	@Override
	public void onStart() {
		super.onStart();
		mMapView.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		mMapView.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isEditing) {
			inflater.inflate(R.menu.menu_save_and_exit, menu);
		} else {
			inflater.inflate(R.menu.menu_placeholder, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save_and_exit:
				// A menu tap before the map has been delivered by getMapAsync does nothing.
				if (mMap == null) break;
				// The camera target is the map point under the screen centre, which is what the
				// user positioned.
				LatLng location = mMap.getCameraPosition().target;
				mCurrentEvent.location = new Location(location);
				Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
				try {
					// At most one result is asked for; the address is only set when one comes
					// back, and on IOException the event keeps the new coordinates with no new
					// address.
					List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
					if (addresses != null && !addresses.isEmpty()) {
						mCurrentEvent.location.address = addresses.get(0).getAddressLine(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Once the activity reports the update done, the edit screens are popped.
				mActivity.updateEvent(mCurrentEvent,
						new OnGenericActionListener() {
							@Override
							public void onActionDone(Object object) {
								mActivity.popEditEvents();
							}
						});

				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.create_event_next:
				// A tap before the map has arrived (getMapAsync) is ignored.
				if (mMap == null) break;
				LatLng location = mMap.getCameraPosition().target;
				mCurrentEvent.location = new Location(location);
				Geocoder geocoder = new Geocoder(mActivity, Locale.getDefault());
				try {
					List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
					if (addresses != null && !addresses.isEmpty()) {
						mCurrentEvent.location.address = addresses.get(0).getAddressLine(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The next step gets the same two arguments this one received, with the location
				// now filled in.
				CreateEventPart4Fragment fragment = new CreateEventPart4Fragment();
				Bundle args = new Bundle();
				args.putString("current_event", mCurrentEvent.toJsonString());
				args.putBoolean("is_editing", isEditing);
				fragment.setArguments(args);

				mActivity.attachFragment(fragment, true, true, false);
				break;
			default:
				break;
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;

		// A new event with no location leaves the camera at the map's default position.
		if (mCurrentEvent.location != null) {
			LatLng myLocation = new LatLng(mCurrentEvent.location.lat, mCurrentEvent.location.lng);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
		}
	}

	/**
	 * Pulses the circle image: it shrinks to 0.8 scale over 500 ms and then grows back, so one
	 * full pulse lasts 1000 ms and repeats forever.
	 */
	private void animMarker() {
		ImageView iv = (ImageView) mView.findViewById(R.id.create_event_part_3_circle);
		ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(iv,
				PropertyValuesHolder.ofFloat("scaleX", 0.8f),
				PropertyValuesHolder.ofFloat("scaleY", 0.8f));
		scaleDown.setDuration(500);

		scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
		scaleDown.setRepeatMode(ObjectAnimator.REVERSE);

		scaleDown.start();
	}

	@Override
	public void update() {

	}
}
