/*
 * Renders cluster markers through MarkerRenderer for several users and timestamps, then reads the
 * centre pixel of each icon to tell which tint was applied. A GoogleMap is taken from a MapView by
 * idling the main looper. The test builds an ongoing event in which one user id is recorded as
 * having reached the place. It compares the colours for that user, for another user with an
 * eleven-minute-old timestamp and for a user with a current one. It then switches the event to
 * upcoming and checks that the stale user keeps the drawable's black.
 */
package com.belnevo.skynetx.linked.location;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.entities.Event;
import com.belnevo.skynetx.linked.entities.Marker;
import com.belnevo.skynetx.linked.entities.MemberReached;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J24's tint rule: green once a member reached the place, red when stale during an ongoing event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkerRendererTest {

    @Test
    public void reachedShowsGreenAndStaleShowsRedOnlyWhileOngoing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getMapAsync reports through a callback, so the map is stored in a one-slot array that
        // the looper idle below fills.
        GoogleMap[] map = new GoogleMap[1];
        new MapView(activity).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        Event event = new Event();
        event.status = "ONGOING";
        event.membersReached = new ArrayList<>();
        MemberReached reached = new MemberReached();
        reached.user = "arrived";
        event.membersReached.add(reached);
        MarkerRenderer renderer = new MarkerRenderer(activity, map[0], new ClusterManager<Marker>(activity, map[0]), event);
        // Both timestamps use the server date format in UTC. Stale is eleven minutes before now,
        // and now is the current time.
        String now = Constants.getServerDateFormat(TimeZone.getTimeZone("UTC")).format(new Date());
        String stale = Constants.getServerDateFormat(TimeZone.getTimeZone("UTC"))
                .format(new Date(System.currentTimeMillis() - 11 * 60 * 1000));

        // The reached user comes out green even with a stale timestamp, so having reached the
        // place takes precedence over staleness.
        assertEquals(ContextCompat.getColor(activity, R.color.green_ultra_light), centre(renderer, "arrived", stale));
        assertEquals(ContextCompat.getColor(activity, R.color.red), centre(renderer, "late", stale));
        // A current timestamp leaves the black ColorDrawable untinted.
        assertEquals(Color.BLACK, centre(renderer, "fresh", now));
        event.status = "UPCOMING";
        // The same stale user that was red while the event was ongoing stays black once the status
        // is UPCOMING.
        assertEquals(Color.BLACK, centre(renderer, "late", stale));
    }

    /**
     * Reads the icon Bitmap from the private mBitmap field of the BitmapDescriptor set on the
     * options and samples its centre pixel, where the tint shows. The class's native graphics mode
     * gives the Bitmap real pixels for getPixel.
     */
    private static int centre(MarkerRenderer renderer, String userId, String timestamp) throws Exception {
        User user = new User();
        user.id = userId;
        user.name = userId;
        MarkerOptions options = new MarkerOptions();
        renderer.onBeforeClusterItemRendered(new Marker(new LatLng(0, 0), user, new ColorDrawable(Color.BLACK), timestamp), options);
        Field bitmap = BitmapDescriptor.class.getDeclaredField("mBitmap");
        bitmap.setAccessible(true);
        Bitmap icon = (Bitmap) bitmap.get(options.getIcon());
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }
}
