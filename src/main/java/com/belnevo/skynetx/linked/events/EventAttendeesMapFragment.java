/*
 * Shows an event's accepted attendees on a Google map and in a list, and lets the user add camera
 * photos pinned to their own position. onCreateView reads the event from the arguments, keeps the
 * group members whose acceptance is ACCEPTED, and fills the list. Once the map is ready,
 * setupCluster wires a cluster manager and updateMarkers fetches the event's images and the
 * members' locations; each location becomes a cluster item whose avatar Glide loads and caches per
 * user id. A single-thread scheduler repeats that refresh every five seconds on the UI thread
 * while the event is not past; onPause and onDestroy shut it down and onResume recreates it.
 * Taking a photo runs a permission check, a camera intent that writes to a FileProvider URI, and
 * then an upload whose result becomes an image marker.
 */
package com.belnevo.skynetx.linked.events;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.adapters.EventMemberAdapter;
import com.belnevo.skynetx.linked.entities.Acceptance;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.EventsContainer;
import com.belnevo.skynetx.linked.entities.GroupLocation;
import com.belnevo.skynetx.linked.entities.GroupLocationsContainer;
import com.belnevo.skynetx.linked.entities.Image;
import com.belnevo.skynetx.linked.entities.ImagesContainer;
import com.belnevo.skynetx.linked.entities.Location;
import com.belnevo.skynetx.linked.entities.Marker;
import com.belnevo.skynetx.linked.entities.UpdatableFragment;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.entities.UserContainer;
import com.belnevo.skynetx.linked.listeners.OnGenericActionListener;
import com.belnevo.skynetx.linked.location.MarkerRenderer;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.rest.OnTaskListener;
import com.belnevo.skynetx.linked.rest.tasks.AddImageTask;
import com.belnevo.skynetx.linked.rest.tasks.GetEventImagesTask;
import com.belnevo.skynetx.linked.rest.tasks.GetEventLocationsTask;
import com.belnevo.skynetx.linked.utils.CenterCropDrawable;
import com.belnevo.skynetx.linked.utils.SharedMethods;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EventAttendeesMapFragment extends UpdatableFragment implements
        ClusterManager.OnClusterClickListener<Marker>,
        ClusterManager.OnClusterInfoWindowClickListener<Marker>,
        ClusterManager.OnClusterItemClickListener<Marker>,
        ClusterManager.OnClusterItemInfoWindowClickListener<Marker>, View.OnClickListener, OnMapReadyCallback {


    /**
     * Key used to read the MapView's own state out of the saved instance state before passing it
     * to MapView.onCreate.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Request code that onRequestPermissionsResult matches to resume photo capture after the
     * permission dialog.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1001;

    /**
     * Static, so it is shared by every instance of this fragment. onResume removes any image
     * marker whose tag is contained here and then clears it. Null or empty means there is nothing
     * to remove.
     */
    public static ImagesContainer mRemovedImages;
    /**
     * Toggled by setFullscreen. Because it is static, the value is shared by all instances and
     * outlives any single one.
     */
    public static boolean isFullScreen = false;
    /**
     * Inflated once and then reused. onCreateView returns this same view on later calls, so all
     * setup runs only the first time.
     */
    private View mView;
    private GoogleMap mMap;
    private MapView mMapView;
    private ClusterManager<Marker> mClusterManager;
    private MainActivity mActivity;
    private User mCurrentUser;
    private UserContainer mAttendingMembers;
    private Event mCurrentEvent;

    /**
     * Plain file URI of the photo that the camera writes to. createImageFile sets it,
     * onSaveInstanceState keeps it, and onActivityResult reads it back.
     */
    private Uri mCurrentPhotoURI;
    /**
     * The position a new photo is attached to. It is taken from the stored user when the add
     * button is tapped, and its longitude is shifted slightly.
     */
    private Location mImageLocation;
    /**
     * Images that already have a map marker. handleImages checks it with contains to skip
     * duplicates, and it is sent in full to ImagesActivity when an image marker is clicked.
     */
    private ImagesContainer mImages;
    /**
     * Image markers whose bitmap loaded successfully. onResume walks this list to remove the
     * markers listed in mRemovedImages.
     */
    private ArrayList<com.google.android.gms.maps.model.Marker> mMarkers;
    /**
     * Circular avatar per user id, so periodic refreshes reuse it instead of loading it again.
     * Only successful loads are stored, which means a failed avatar is retried on the next
     * refresh.
     */
    private HashMap<String, Drawable> mDrawables = new HashMap<>();

    /**
     * Set when there is no event or its status is PAST. The scheduled runnable then skips the
     * marker refresh.
     */
    private boolean isPastEvent = false;

    /**
     * Stays null until onMapReady runs for a non-null event. An executor cannot restart after
     * shutdownNow, so onResume builds a new one.
     */
    private ScheduledExecutorService updateScheduler;

    /**
     * Set when onResume restarts the scheduler, so that the next periodic refresh re-centres the
     * camera once. The runnable clears it after that run.
     */
    private boolean changeFirstTime = false;

    /**
     * Runs on the scheduler's background thread. It posts its work to the UI thread because the
     * map and the cluster manager must be touched on the main thread. The flag is read and reset
     * inside that posted block, so both happen on one thread.
     */
    final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentEvent != null && !isPastEvent) {
                        updateMarkers(changeFirstTime);
                        if (changeFirstTime)
                            changeFirstTime = false;
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The camera may outlive this fragment; the file it writes to is kept with the state.
        if (savedInstanceState != null) {
            mCurrentPhotoURI = savedInstanceState.getParcelable("current_photo_uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the photo path so onActivityResult can still find the file if the fragment is
        // recreated while the camera app is open.
        outState.putParcelable("current_photo_uri", mCurrentPhotoURI);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_event_attendees_map, container, false);
            // The cast requires the host to be MainActivity. Any other host throws
            // ClassCastException here.
            mActivity = (MainActivity) getActivity();
            mCurrentUser = PrefsHelper.getUser(mActivity);
            mImages = new ImagesContainer();
            mMarkers = new ArrayList<>();

            Bundle extras = getArguments();
            if (extras != null) {
                // If the arguments are missing, mCurrentEvent stays null. The list is then never
                // filled, the map shows no markers, and the add-photo button is hidden.
                mCurrentEvent = Event.getFromJson(extras.getString("current_event"));
            }

            Bundle mapViewBundle = null;
            if (savedInstanceState != null) {
                mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
            }

            mMapView = mView.findViewById(R.id.map);
            // MapView needs its lifecycle calls forwarded. onCreate must come before getMapAsync,
            // which later calls onMapReady on this fragment.
            mMapView.onCreate(mapViewBundle);
            mMapView.getMapAsync(this);

            if (mCurrentEvent != null) {
                // Statuses are assigned and filtered before the adapter is built, so the list
                // shows only ACCEPTED members.
                filterAndPopulateAuthorizedMembers();
                updateMembersList();
            }

            View addImageButton = mView.findViewById(R.id.add_image_button);

            // Without an event there is nothing to add a photo to, as with a past event.
            if (mCurrentEvent == null || mCurrentEvent.status.equals("PAST")) {
                isPastEvent = true;
                addImageButton.setVisibility(View.GONE);
            } else {
                addImageButton.setVisibility(View.VISIBLE);
                addImageButton.setOnClickListener(this);
            }

            mView.findViewById(R.id.full_screen_mode_button).setOnClickListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        // Restarts only a scheduler that exists and has been shut down by onPause. On the first
        // resume the scheduler is still null, and onMapReady creates it instead. The first run
        // comes 5 seconds after scheduling, then one runs every 5 seconds.
        if (updateScheduler != null && updateScheduler.isShutdown()) {
            updateScheduler = Executors.newSingleThreadScheduledExecutor();
            changeFirstTime = true;
            updateScheduler.scheduleAtFixedRate(updateRunnable, 5, 5, TimeUnit.SECONDS);
        }

        if (mRemovedImages != null && mRemovedImages.size() > 0) {
            for (com.google.android.gms.maps.model.Marker marker : mMarkers) {
                // Marker tags are the Image objects set in addImageMarker, so contains compares
                // them with the removed images.
                if (mRemovedImages != null && mRemovedImages.contains(marker.getTag()))
                    marker.remove();
            }
            // Cleared so that each removal is applied only once.
            mRemovedImages.clear();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        if (updateScheduler != null) {
            // Stops further refreshes while the fragment is not visible. The same happens in
            // onDestroy, and calling shutdownNow a second time has no effect.
            updateScheduler.shutdownNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateScheduler != null) {
            updateScheduler.shutdownNow();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.add_image_button:
                // The user is read again from preferences to get the latest stored location, not
                // the one loaded in onCreateView.
                mCurrentUser = PrefsHelper.getUser(mActivity);
                mImageLocation = mCurrentUser.location;
                // With no position of the user stored yet the photo has no place on the map.
                if (mImageLocation == null) {
                    Toast.makeText(mActivity, getString(R.string.add_image_error), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Shifts the photo 0.0001 degrees of longitude west, e.g. 13.4050 becomes 13.4049.
                mImageLocation.lng = mImageLocation.lng - 0.0001;

                // Asks for camera and storage permission together. onRequestPermissionsResult
                // continues to dispatchTakePictureIntent only when the first result, the camera,
                // is granted.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    dispatchTakePictureIntent();
                }
                break;

            case R.id.full_screen_mode_button:
                setFullscreen();
                break;


        }
    }

    /**
     * Public, and toggles the static flag. In full screen it hides the attendee list, the title
     * and the host activity's toolbar, and switches the button icon; the second call restores
     * them.
     */
    public void setFullscreen() {
        isFullScreen = !isFullScreen;
        if (isFullScreen) {
            ((FloatingActionButton) mView.findViewById(R.id.full_screen_mode_button)).setImageResource(R.drawable.ic_fullscreen_exit);
            mView.findViewById(R.id.attendees_list).setVisibility(View.GONE);
            mView.findViewById(R.id.event_details_map_title).setVisibility(View.GONE);
            mActivity.findViewById(R.id.toolbar).setVisibility(View.GONE);
        } else {
            ((FloatingActionButton) mView.findViewById(R.id.full_screen_mode_button)).setImageResource(R.drawable.ic_fullscreen);
            mView.findViewById(R.id.attendees_list).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.event_details_map_title).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The cluster manager must exist before updateMarkers, which clears its items.
        mMap = googleMap;

        setupCluster();
        if (mCurrentEvent != null) {
            // The first load passes true, so the camera moves to the member locations.
            updateMarkers(true);

            // Created even for a past event. The runnable then does nothing because isPastEvent is
            // set.
            updateScheduler = Executors.newSingleThreadScheduledExecutor();
            updateScheduler.scheduleAtFixedRate(updateRunnable, 5, 5, TimeUnit.SECONDS);

            // The destination pin is added straight to the map, not to the cluster manager, so the
            // clearItems calls in each refresh leave it in place.
            if (mCurrentEvent.getType().equals("LOCATION")) {
                LatLng destination = new LatLng(mCurrentEvent.location.lat, mCurrentEvent.location.lng);
                mMap.addMarker(new MarkerOptions().position(destination).icon(SharedMethods.getBitmapDescriptorFromVector(mActivity, R.drawable.ic_destination_marker)));

            }
        }
    }


    /**
     * Gives every group member an acceptanceStatus: the status of the first Acceptance whose
     * member id matches, or WAITLISTED if none matches. It changes the event's own User objects.
     * Example: members A and B with a single acceptance A ACCEPTED end up as A ACCEPTED and B
     * WAITLISTED.
     */
    private void filterAndPopulateAuthorizedMembers() {
        UserContainer members = new UserContainer();

        for (User member : mCurrentEvent.group.members) {
            boolean isContained = false;
            for (Acceptance acceptance : mCurrentEvent.membersWithStatus) {
                if (acceptance.member.equals(member.id)) {
                    member.acceptanceStatus = acceptance.status;
                    members.add(member);
                    isContained = true;
                    break;
                }
            }
            if (!isContained) {
                member.acceptanceStatus = "WAITLISTED";
                members.add(member);
            }
        }

        populateMembers(members);
    }

    /**
     * Rebuilds mAttendingMembers from scratch, keeping only ACCEPTED members, so a repeated call
     * after update() leaves no stale entries.
     */
    private void populateMembers(UserContainer members) {
        mAttendingMembers = new UserContainer();

        for (User member : members) {
            switch (member.acceptanceStatus) {
                case "ACCEPTED":
                    mAttendingMembers.add(member);
                    break;
            }
        }

        Collections.sort(mAttendingMembers, new Comparator<User>() {
            @Override
            public int compare(User user, User otherUser) {
                // Ignores case when comparing names, so "bob" sorts before "Carl".
                return user.name.toLowerCase().compareTo(otherUser.name.toLowerCase());
            }
        });
    }

    /**
     * Makes a new adapter on each call, so update() refreshes the list by replacing the adapter.
     */
    private void updateMembersList() {
        EventMemberAdapter attendingMembersAdapter = new EventMemberAdapter(mActivity, mAttendingMembers, mCurrentEvent, true);

        RecyclerView attendeesRecycleView = mView.findViewById(R.id.attendees_list);
        attendeesRecycleView.setLayoutManager(new LinearLayoutManager(mActivity));
        attendeesRecycleView.setAdapter(attendingMembersAdapter);
    }

    /**
     * Removes every member item at once. The locations then come back asynchronously and are added
     * again one by one.
     */
    private void updateMarkers(final boolean isFirstTime) {
        mClusterManager.clearItems();
        addEventGroupMarker(isFirstTime);
    }

    private void addEventGroupMarker(final boolean isFirstTime) {
        // Images are fetched alongside locations but are never cleared. handleImages adds markers
        // only for images not seen before, so image markers build up across refreshes.
        getEventImages();

        new GetEventLocationsTask(mActivity, false, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                try {
                    // Cleared again when the result arrives, because the fetch is asynchronous and
                    // items may have been added since updateMarkers cleared them.
                    mClusterManager.clearItems();

                    GroupLocationsContainer groupLocations = filterAuthorizedMembers((GroupLocationsContainer) result);

                    if (groupLocations != null && groupLocations.size() > 0) {
                        for (GroupLocation groupLocation : groupLocations) {
                            // Entries without coordinates or a user are skipped rather than
                            // plotted.
                            if (groupLocation != null && groupLocation.lat != null && groupLocation.lng != null && groupLocation.user != null) {
                                LatLng lastLatLng = new LatLng(groupLocation.lat, groupLocation.lng);

                                // On a first load the camera moves for each location in turn, so
                                // it ends at zoom 15 on the last valid one.
                                if (isFirstTime) {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15));
                                }

                                // The cluster item is added only after the avatar is ready, inside
                                // loadImage.
                                loadImage(lastLatLng, groupLocation.timestamp, groupLocation.user);
                            }
                        }
                    } else {
                        // Reached when the server returned nothing or no location belongs to an
                        // ACCEPTED member. The broadcast carries only the action string.
                        Toast.makeText(mActivity, getString(R.string.no_locations_found), Toast.LENGTH_SHORT).show();
                        sendBroadcastToService("com.belnevo.skynetx.linked.clear");
                    }

                } catch (final Exception e) {
                    // A failed cast or a missing user in the filter ends up here. That refresh
                    // then adds no items.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        }).execute(mCurrentEvent.id, mCurrentEvent.startDate, mCurrentEvent.endDate);
    }

    /**
     * Keeps a location only when the first Acceptance that matches its user id has status
     * ACCEPTED. Locations of users with no Acceptance are dropped.
     */
    private GroupLocationsContainer filterAuthorizedMembers(GroupLocationsContainer result) {
        GroupLocationsContainer content = new GroupLocationsContainer();

        for (GroupLocation groupLocation : result) {
            for (Acceptance acceptance : mCurrentEvent.membersWithStatus) {
                if (acceptance.member.equals(groupLocation.user.id)) {
                    if (acceptance.status.equals("ACCEPTED"))
                        content.add(groupLocation);
                    break;
                }
            }
        }

        return content;
    }

    /**
     * Sets up the cluster manager; clicks on image markers open the image viewer.
     */
    protected void setupCluster() {
        // Marker clicks reach this manager through the cluster manager, which is set as the map's
        // click listener below. Image markers, found by their title, open ImagesActivity with the
        // clicked image and the full image list as JSON. All other markers fall through to the
        // default cluster handling.
        mClusterManager = new ClusterManager<Marker>(mActivity, mMap, new MarkerManager(mMap) {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                boolean retval = false;
                if (marker.getTitle() != null && marker.getTitle().equals(getString(R.string.image_title))) {
                    Intent intent = new Intent(mActivity, ImagesActivity.class);
                    intent.putExtra("current_image", ((Image) marker.getTag()).toJsonString());
                    intent.putExtra("current_images", mImages.toJsonString());
                    startActivity(intent);
                    retval = true;
                } else {
                    retval = super.onMarkerClick(marker);
                }
                return retval;
            }
        });

        // The renderer also receives the event, so the way cluster items are drawn can depend on
        // it.
        mClusterManager.setRenderer(new MarkerRenderer(mActivity, mMap, mClusterManager, mCurrentEvent));

        // The cluster manager listens for camera idle so that it re-clusters after every pan or
        // zoom.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
    }

    /**
     * Loads the photo as a bitmap with full disk caching and a center crop. Success gives a marker
     * with the photo as its icon; failure gives a generic avatar icon. Both markers are titled
     * image_title and tagged with the image, so clicks open the viewer. Only the success path
     * records the marker in mMarkers.
     */
    private void addImageMarker(final Image image) {
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop();

            Glide.with(mActivity)
                    .asBitmap()
                    .load(image.image)
                    .apply(requestOptions)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // getString throws IllegalStateException once the fragment is
                            // detached. That is caught, so a load that finishes late is dropped
                            // quietly.
                            try {
                                com.google.android.gms.maps.model.Marker marker = mMap.addMarker(new MarkerOptions()
                                        .position(image.getLatLng())
                                        .title(getString(R.string.image_title))
                                        .icon(SharedMethods.getBitmapDescriptorFromVector(mActivity, R.drawable.ic_avatar)));
                                marker.setTag(image);
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                            // Returning false lets Glide carry on with its normal handling of the
                            // target created by submit.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                com.google.android.gms.maps.model.Marker marker = mMap.addMarker(new MarkerOptions()
                                        .position(image.getLatLng())
                                        .title(getString(R.string.image_title))
                                        .icon(BitmapDescriptorFactory.fromBitmap(SharedMethods.getImageIcon(mActivity, resource))));
                                marker.setTag(image);
                                mMarkers.add(marker);
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                            return false;
                        }
                    })
                    .submit();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Fetches every image of the event and passes the result to handleImages. A failed fetch is
     * ignored.
     */
    private void getEventImages() {
        new GetEventImagesTask(mActivity, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                try {
                    ImagesContainer images = (ImagesContainer) result;
                    handleImages(images);
                } catch (final Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {

            }
        }).execute(mCurrentEvent.id);
    }

    /**
     * Adds only images that mImages does not already contain, and gives each of them one marker.
     * Repeated refreshes therefore do not stack up duplicate markers.
     */
    private void handleImages(ImagesContainer result) {
        for (Image image : result) {
            if (!mImages.contains(image)) {
                mImages.add(image);

                addImageMarker(image);
            }
        }
    }

    /**
     * A cached avatar is used at once. Otherwise the photo is loaded: success stores a circular
     * version under the user id, while failure uses a circular default avatar without caching it.
     * Either path then adds the cluster item.
     */
    private void loadImage(final LatLng latLng, final String timestamp, final User user) {
        if (mDrawables.containsKey(user.id)) {
            addClusterItem(latLng, timestamp, mDrawables.get(user.id), user);
        } else {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop();

                Glide.with(mActivity)
                        .asBitmap()
                        .load(user.image)
                        .apply(requestOptions)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                try {
                                    // getResources throws IllegalStateException once the fragment
                                    // is detached. That is caught, so a late load adds nothing.
                                    RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), SharedMethods.getBitmapFromVectorDrawable(mActivity, R.drawable.ic_avatar));
                                    roundedDrawable.setCircular(true);
                                    addClusterItem(latLng, timestamp, roundedDrawable, user);
                                } catch (IllegalStateException ex) {
                                    ex.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                try {
                                    RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    roundedDrawable.setCircular(true);
                                    mDrawables.put(user.id, roundedDrawable);
                                    addClusterItem(latLng, timestamp, roundedDrawable, user);
                                } catch (IllegalStateException ex) {
                                    ex.printStackTrace();
                                }
                                return false;
                            }
                        })
                        .submit();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    private void addClusterItem(LatLng latLng, String timestamp, Drawable drawable, User user) {
        // The drawable is wrapped in CenterCropDrawable, and cluster is called right away so that
        // each avatar appears as soon as it is ready.
        mClusterManager.addItem(new Marker(latLng, user, new CenterCropDrawable(drawable), timestamp));
        mClusterManager.cluster();
    }

    /**
     * Fits the camera to every item in the cluster with 100 pixels of padding. Returning true
     * consumes the click, so the default behaviour does not run.
     */
    @Override
    public boolean onClusterClick(Cluster<Marker> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();
        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Marker> cluster) {

    }

    @Override
    public boolean onClusterItemClick(Marker cluster) {
        Intent intent = new Intent(mActivity, PersonDetailsActivity.class);
        intent.putExtra("current_user", cluster.user.toJsonString());
        startActivity(intent);

        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(Marker cluster) {

    }

    /**
     * Sends a broadcast intent that carries only the action string.
     */
    private void sendBroadcastToService(String action) {
        Intent i = new Intent(action);
        mActivity.sendBroadcast(i);
    }

    /**
     * Uploads the new photo. The returned image gets a marker and is added to mImages, so a later
     * getEventImages finds it already contained and skips it. A failed upload shows the same error
     * toast as a missing location.
     */
    private void addNewImage(Image image) {
        new AddImageTask(mActivity, new OnTaskListener() {
            @Override
            public void onSuccess(AsyncTask task, Object result) {
                try {
                    addImageMarker((Image) result);
                    mImages.add((Image) result);
                } catch (final Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(AsyncTask task, Object error) {
                Toast.makeText(mActivity, getString(R.string.add_image_error), Toast.LENGTH_SHORT).show();
            }
        }).execute(image);
    }

    /**
     * Continues only if some app can handle the capture intent. If the file cannot be created,
     * nothing happens. The camera writes to a content URI that FileProvider builds for the file,
     * while the file URI is kept in mCurrentPhotoURI.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(mActivity, "com.belnevo.skynetx.linked.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir.getPath() + File.separator + "I_" + timeStamp + ".jpg");

        mCurrentPhotoURI = Uri.fromFile(image);
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture leaves the prepared file unused, and no image is created.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    mCurrentUser = PrefsHelper.getUser(mActivity);

                    // mImageLocation is not saved with the instance state. If the fragment was
                    // recreated while the camera was open, the user's unshifted location is used
                    // instead.
                    if (mImageLocation == null) {
                        mImageLocation = mCurrentUser.location;
                    }
                    try {
                        // Source and destination are the same URI, so the photo is resized in
                        // place. If resizing fails, the error is logged and the original file is
                        // uploaded.
                        SharedMethods.resizeBitmap(mActivity, mCurrentPhotoURI, mCurrentPhotoURI);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Image image = new Image(mCurrentUser, mCurrentEvent, mCurrentPhotoURI.getPath(), mImageLocation.lat, mImageLocation.lng);
                    addNewImage(image);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Index 0 holds the CAMERA result because it came first in the request. The storage
            // result is not checked.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                }
                break;
            }
        }
    }

    @Override
    public void update() {
        SharedMethods.fetchEvents(mActivity, new OnGenericActionListener() {
            @Override
            public void onActionDone(Object object) {
                EventsContainer events = PrefsHelper.getEvents(mActivity);
                Event refreshedEvent = mCurrentEvent == null ? null : events.getEvent(mCurrentEvent.id);

                if (refreshedEvent != null) {
                    mCurrentEvent = refreshedEvent;
                    filterAndPopulateAuthorizedMembers();
                    updateMembersList();
                }
            }
        });
    }
}
