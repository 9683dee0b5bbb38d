/*
 * Shows one event member's tracking data on a map. onCreate decodes the user, the event and an
 * option from the intent's JSON extras, sets the toolbar and asks the MapView for its map. Drawing
 * waits for onMapReady, which installs the marker tap handler and adds a destination marker for
 * location events. When the option is OPTION_USER, it also starts three background requests: the
 * path polyline, the last-position marker with the member's photo, and one marker per photo. Image
 * markers are kept in mMarkers and their Image objects in mImages, so onResume can take away those
 * listed in mRemovedImages. Every photo goes through loadBitmap, which calls back with a bitmap or
 * with null.
 */
package com.belnevo.skynetx.linked.location;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.ImagesContainer;
import com.belnevo.skynetx.linked.entities.Location;
import com.belnevo.skynetx.linked.entities.LocationsContainer;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.events.ImagesActivity;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.GetLocationTask;
import com.belnevo.skynetx.linked.rest.tasks.GetLocationsTask;
import com.belnevo.skynetx.linked.rest.tasks.GetUserImagesTask;
import com.belnevo.skynetx.linked.utils.CenterCropDrawable;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.views.MarkerIconGenerator;

import java.util.ArrayList;

/**
 * Shows one event member on a map: the path of their locations between the event's start and end,
 * their last position with their photo, and the photos they took as markers that open the image
 * viewer.
 */
public class TrackingActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Filled by ImagesActivity with deleted images. onResume removes the markers tagged with them
     * and empties it.
     */
    public static ImagesContainer mRemovedImages;

    private MapView mMapView;
    /**
     * Null until onMapReady runs; the task callbacks use it freely because every task is started
     * from onMapReady.
     */
    private GoogleMap mMap;
    private User mCurrentUser;
    private Event mCurrentEvent;
    /**
     * Only Constants.OPTION_USER causes the path, position and photos to load; any other value
     * leaves just the map and any destination marker.
     */
    private String mCurrentOption;
    /**
     * Images already shown as markers; getImages uses it to skip duplicates, and the whole list is
     * passed to the image viewer.
     */
    private ImagesContainer mImages = new ImagesContainer();
    /**
     * Holds only image markers, not the destination or user marker, so onResume removes photos and
     * nothing else.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking);

        // The user and event come in as JSON strings and are decoded with their getFromJson
        // methods.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCurrentUser = User.getFromJson(extras.getString(Constants.CURRENT_USER));
            mCurrentEvent = Event.getFromJson(extras.getString(Constants.CURRENT_EVENT));
            mCurrentOption = extras.getString(Constants.CURRENT_OPTION);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(mCurrentUser.name);
        toolbar.setSubtitle(mCurrentEvent.name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMapView = (MapView) findViewById(R.id.map);
        // A MapView needs the activity's lifecycle calls forwarded to it, starting with onCreate
        // and the saved state.
        mMapView.onCreate(savedInstanceState);
        // onMapReady is called back once the map is available; nothing is drawn before then.
        mMapView.getMapAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();

        // Runs on every return, including from ImagesActivity. For example, if mRemovedImages
        // holds image A, the marker tagged A leaves the map, A leaves mImages and the container is
        // emptied.
        if (mRemovedImages != null && mRemovedImages.size() > 0) {
            for (Marker marker : mMarkers) {
                if (mRemovedImages.contains(marker.getTag()))
                    marker.remove();
            }
            // Dropped from mImages as well, so the next viewer launch does not list deleted
            // photos.
            mImages.removeAll(mRemovedImages);
            // Emptied so the same removals are not applied again on a later resume.
            mRemovedImages.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Image markers are titled with image_title and tagged with their Image; a tap opens the
        // image viewer on that image. Other markers keep the default behaviour.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The destination marker has no title, so the null check is needed. The user
                // marker's title is the member's name, so it falls through to the default
                // behaviour.
                if (marker.getTitle() != null && marker.getTitle().equals(getString(R.string.image_title))) {
                    Intent intent = new Intent(TrackingActivity.this, ImagesActivity.class);
                    // The tag is the Image set in addImageMarker.
                    intent.putExtra(Constants.CURRENT_IMAGE, ((Image) marker.getTag()).toJsonString());
                    intent.putExtra(Constants.CURRENT_IMAGES, mImages.toJsonString());
                    startActivity(intent);
                    // Returning true consumes the tap, so the map's default info window and camera
                    // move do not happen.
                    return true;
                }
                return false;
            }
        });

        // Location-type events get a marker at the event's place, drawn from a vector icon.
        if (mCurrentEvent.getType().equals(Event.EVENT_LOCATION)) {
            LatLng destination = new LatLng(mCurrentEvent.location.lat, mCurrentEvent.location.lng);
            mMap.addMarker(new MarkerOptions().position(destination).icon(SharedMethods.getBitmapDescriptorFromVector(this, R.drawable.ic_destination_marker)));
        }

        if (Constants.OPTION_USER.equals(mCurrentOption)) {
            // The three requests run independently, and their results may arrive in any order.
            getLocations();
            getLastLocation();
            getImages();
        }
    }

    private void getLocations() {
        new GetLocationsTask(this, true, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                // Locations lacking lat or lng are skipped. For example, three points whose middle
                // one has no lng give a two-point line. An empty result adds a polyline with no
                // points.
                ArrayList<LatLng> path = new ArrayList<>();
                for (Location location : (LocationsContainer) result) {
                    if (location.lat != null && location.lng != null)
                        path.add(new LatLng(location.lat, location.lng));
                }
                // Width comes from a dimension resource and colour from colorPrimary. A failed
                // request draws nothing.
                mMap.addPolyline(new PolylineOptions().addAll(path)
                        .width(getResources().getDimension(R.dimen.tracking_line_width))
                        .color(ContextCompat.getColor(TrackingActivity.this, R.color.colorPrimary)));
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        }).execute(mCurrentUser.id, mCurrentEvent.startDate, mCurrentEvent.endDate);
    }

    private void getLastLocation() {
        new GetLocationTask(this, false, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                Location location = (Location) result;
                // A null result or a location lacking coordinates shows the "no locations" toast
                // instead of a marker.
                if (location != null && location.lat != null && location.lng != null) {
                    final LatLng lastLatLng = new LatLng(location.lat, location.lng);
                    // Centres on the last position at zoom 15, before the photo has loaded.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15));
                    loadBitmap(mCurrentUser.image, new OnGenericActionListener() {
                        @Override
                        public void onActionDone(Object bitmap) {
                            // When the photo fails to load, the ic_avatar vector is turned into a
                            // bitmap and used instead.
                            addUserMarker(lastLatLng, bitmap != null ? (Bitmap) bitmap
                                    : SharedMethods.getBitmapFromVectorDrawable(TrackingActivity.this, R.drawable.ic_avatar));
                        }
                    });
                } else {
                    Toast.makeText(TrackingActivity.this, getString(R.string.no_locations_found), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        }).execute(mCurrentUser.id, mCurrentEvent.startDate, mCurrentEvent.endDate);
    }

    private void getImages() {
        // The task is executed with the event id first and the user id second, unlike the two
        // location tasks.
        new GetUserImagesTask(this, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                for (Image image : (ImagesContainer) result) {
                    // Only images not already in mImages are added. The Image is recorded at once,
                    // while its marker appears later, after the photo loads.
                    if (!mImages.contains(image)) {
                        mImages.add(image);
                        addImageMarker(image);
                    }
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        }).execute(mCurrentEvent.id, mCurrentUser.id);
    }

    /**
     * The member's photo in a white ring, drawn the way MarkerRenderer draws event members.
     */
    private void addUserMarker(LatLng latLng, Bitmap photo) {
        // The photo is cut to a circle. It sits padded inside an ImageView, and the icon
        // generator's white background shows through the padding as a ring.
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), photo);
        roundedDrawable.setCircular(true);

        int imageSize = (int) getResources().getDimension(R.dimen.custom_profile_image);
        int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setImageDrawable(new CenterCropDrawable(roundedDrawable));

        MarkerIconGenerator iconGenerator = new MarkerIconGenerator(this);
        iconGenerator.setContentView(imageView);
        iconGenerator.setColor(ContextCompat.getColor(this, R.color.white));
        // The member's name as title keeps the tap handler from treating this as an image marker.
        mMap.addMarker(new MarkerOptions().position(latLng).title(mCurrentUser.name)
                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon())));
    }

    /**
     * A photo that fails to load shows the avatar icon instead.
     */
    private void addImageMarker(final Image image) {
        loadBitmap(image.image, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object bitmap) {
                // Each photo marker's icon comes from SharedMethods.getImageIcon, and the
                // image_title title is what the tap handler checks.
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(image.getLatLng())
                        .title(getString(R.string.image_title))
                        .icon(bitmap != null ? BitmapDescriptorFactory.fromBitmap(SharedMethods.getImageIcon(TrackingActivity.this, (Bitmap) bitmap))
                                : SharedMethods.getBitmapDescriptorFromVector(TrackingActivity.this, R.drawable.ic_avatar)));
                // The tag links the marker to its Image for both the tap handler and the removal
                // in onResume.
                marker.setTag(image);
                mMarkers.add(marker);
            }
        });
    }

    /**
     * Hands the centre-cropped bitmap, or null when the load fails, to the listener.
     */
    private void loadBitmap(String url, final OnGenericActionListener listener) {
        try {
            // DiskCacheStrategy.ALL caches both the downloaded data and the centre-cropped result.
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop();

            // asBitmap makes the listener receive a Bitmap. submit() loads without a view, at the
            // image's original size.
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .apply(requestOptions)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Both callbacks return false, so Glide still completes its own target
                            // as well as calling the listener.
                            listener.onActionDone(null);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            listener.onActionDone(resource);
                            return false;
                        }
                    })
                    .submit();
        } catch (Exception e) {
            // If building or submitting the request throws, the exception is logged and the
            // listener is never called, so no marker is added for that photo.
            Crashlytics.logException(e);
        }
    }
}
