/*
 * Picks one representative point from a batch of noisy coordinates. expectedValue takes the
 * separate medians of latitude and longitude and ranks every point by squared distance from that
 * median point. It then drops the two farthest as outliers and returns the middle-ranked survivor.
 * remover() creates a shared instance lazily.
 */
package com.belnevo.skynetx.linked.location;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NoiceRemover {
    public static NoiceRemover remover() {

        if (instance == null) {
            instance = new NoiceRemover();
        }
        return instance;
    }

    static NoiceRemover instance = null;

    public NoiceRemover() {
    }

    /**
     * Example: (1,1), (1,2), (2,1), (2,2), (9,9) give median (2,2) and squared distances 2, 1, 1,
     * 0, 98. The stable sort orders them (2,2), (1,2), (2,1), (1,1), (9,9), the last two are
     * dropped, and index 1 of the three left returns (1,2).
     */
    public LatLng expectedValue(ArrayList<LatLng> locations) {
        if (locations.size() == 1) {
            return locations.get(0);
        }

        LatLng expectedLatLng = null;

        //find the latlng with the median of lat, lng
        ArrayList<Double> lats = new ArrayList<Double>();
        ArrayList<Double> lngs = new ArrayList<Double>();

        for (LatLng latLng : locations) {
            lats.add(latLng.latitude);
            lngs.add(latLng.longitude);
        }

        Collections.sort(lats);
        Collections.sort(lngs);

        // For an even count this takes the upper middle, for example index 2 of four sorted
        // latitudes.
        Double medianLat = lats.get(locations.size() / 2);
        Double medianLng = lngs.get(locations.size() / 2);

        //derive the distance and sort it in ascending order
        ArrayList<LatLngWithDist> locationsWithDist = new ArrayList<LatLngWithDist>();
        for (LatLng latLng : locations) {
            LatLngWithDist latLngWithDist = new LatLngWithDist();
            latLngWithDist.latLng = latLng;
            // Squared difference in degrees, used only for ordering, so no square root or
            // conversion to metres is needed.
            latLngWithDist.dist = (latLng.latitude - medianLat) * (latLng.latitude - medianLat) +
                    (latLng.longitude - medianLng) * (latLng.longitude - medianLng);
            locationsWithDist.add(latLngWithDist);
        }

        Collections.sort(locationsWithDist, new Comparator<LatLngWithDist>() {
            @Override
            public int compare(LatLngWithDist latLngWithDist, LatLngWithDist t1) {
                return latLngWithDist.dist.compareTo(t1.dist);
            }
        });

        //remove the two farthest from the list
        locationsWithDist.remove(locationsWithDist.size() - 1);
        locationsWithDist.remove(locationsWithDist.size() - 1);

        double delta = 0.0;
        for (LatLngWithDist latLngWithDist : locationsWithDist) {
            delta = delta + latLngWithDist.dist;
        }

        // delta, the summed squared distance of the kept points, is only logged.
        Log.v("LOC CALC", "--LOC algorithm value : DELTA - " + delta + ", SMP - " + locationsWithDist.size());

        //select the middle one of the remaining set
        if (locationsWithDist.size() == 1) {
            expectedLatLng = locationsWithDist.get(0).latLng;
        } else {
            LatLngWithDist latLngWithDist = locationsWithDist.get(locationsWithDist.size() / 2);
            expectedLatLng = latLngWithDist.latLng;
        }

        return expectedLatLng;

    }

    /**
     * Pairs a point with its squared distance from the median; dist is a boxed Double so the
     * comparator can call compareTo.
     */
    public class LatLngWithDist {
        LatLng latLng;
        Double dist;
    }

}
