/*
 * Draws each member's map marker as their profile photo inside an icon from MarkerIconGenerator,
 * tinted to show their progress in the current event. The cluster manager calls
 * onBeforeClusterItemRendered for each Marker item, which reads the item's timestamp and the
 * event's reached list to pick the tint. shouldRenderAsCluster keeps every item as its own marker.
 * A second generator, built around the multi_profile layout, produces the cluster icon from the
 * first item's photo and the item count.
 */
package com.belnevo.skynetx.linked.location;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.Marker;
import com.belnevo.skynetx.linked.utils.SharedMethods;
import com.belnevo.skynetx.linked.views.MarkerIconGenerator;

import java.util.Calendar;
import java.util.Iterator;

public class MarkerRenderer extends DefaultClusterRenderer<Marker> {
	private Activity mActivity;
	private MarkerIconGenerator mIconGenerator;
    private MarkerIconGenerator mClusterIconGenerator;
	private Event mCurrentEvent;
	/**
	 * Image view inside the inflated multi_profile layout; it is part of the cluster generator's
	 * content view, so setting its drawable changes the next cluster icon.
	 */
	private final ImageView mClusterImageView;
	
	public MarkerRenderer(Activity context, GoogleMap map,
			ClusterManager<Marker> clusterManager, Event currentEvent) {
		super(context, map, clusterManager);
		mActivity = context;
		mIconGenerator = new MarkerIconGenerator(mActivity);
        mClusterIconGenerator = new MarkerIconGenerator(mActivity);
		mCurrentEvent = currentEvent;

		View multiProfile = mActivity.getLayoutInflater().inflate(R.layout.multi_profile, null);
        mClusterIconGenerator.setContentView(multiProfile);
        mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);
	}
	
	@Override
    protected void onBeforeClusterItemRendered(Marker marker, MarkerOptions markerOptions) {

		//Marker colour: green once reached, red if not updated for more than 10 minutes during an ongoing event
		long currentTime = Calendar.getInstance().getTimeInMillis();
		long markerUpdatedTime = SharedMethods.toUTCDateTime(marker.timestamp).getTime();

		long differenceInTimeInMilliSeconds =(currentTime - markerUpdatedTime);
		// Integer division floors the age to whole minutes: 659,999 ms gives 10 and stays
		// untinted, while 660,000 ms gives 11 and turns red if the event is ONGOING.
		long differenceInTimeInMinutes = differenceInTimeInMilliSeconds / (1000 * 60);

		float imageHeight = mActivity.getResources().getDimension(R.dimen.custom_profile_image);
		ImageView imageView = new ImageView(mActivity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (imageHeight), (int) (imageHeight));
        imageView.setLayoutParams(layoutParams);
        int padding = (int) mActivity.getResources().getDimension(R.dimen.custom_profile_padding);
        imageView.setPadding(padding, padding, padding, padding);
        
        // The shared item generator gets a fresh image view for every marker, so the photo and
        // tint set afterwards are what makeIcon draws.
        mIconGenerator.setContentView(imageView);
        imageView.setImageDrawable(marker.profilePhoto);

		// Reached takes priority: a member who has reached is tinted green even when their last
		// update is old. LIGHTEN keeps the lighter of each photo pixel and the tint colour.
		if (mCurrentEvent.hasMemberReached(marker.user)) {
			imageView.setColorFilter(ContextCompat.getColor(mActivity, R.color.green_ultra_light), PorterDuff.Mode.LIGHTEN);
		} else if (differenceInTimeInMinutes > 10 && mCurrentEvent.status.equals("ONGOING")) {
			imageView.setColorFilter(ContextCompat.getColor(mActivity, R.color.red), PorterDuff.Mode.LIGHTEN);
		}

		mIconGenerator.setColor(ContextCompat.getColor(mActivity, R.color.white));

        Bitmap icon = mIconGenerator.makeIcon();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon))
                .title(marker.user.name);
    }
	
	@Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Never render clusters.
        return false;
    }
	
	@Override
    protected void onBeforeClusterRendered(Cluster<Marker> cluster, MarkerOptions markerOptions) {
        // Use the first marker in the cluster as the profile photo for the cluster
        Drawable profilePhoto = null;
        // Only the first item's photo is used; an empty cluster sets a null drawable, clearing the
        // image.
        Iterator<Marker> iterator = cluster.getItems().iterator();
        if (iterator.hasNext()) {
            Marker marker = iterator.next();
            profilePhoto = marker.profilePhoto;
        }
        mClusterImageView.setImageDrawable(profilePhoto);
        // The cluster size is passed to makeIcon as text, for example "3" for a cluster of three
        // members.
        Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
    }
	
}
