// Stand-in for maps-utils' DefaultClusterRenderer: the served library draws through the Google
// Maps SDK, which needs Google Play services on a device. It puts the clusters it is given onto the
// map through the same protected hooks subclasses override (shouldRenderAsCluster,
// onBeforeClusterRendered, onBeforeClusterItemRendered, onClusterItemRendered), without animation,
// and turns a click on one of its markers into the cluster or item click.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final MarkerManager.Collection mMarkers;
    private final Map<Marker, T> mMarkerToItem = new HashMap<>();
    private final Map<Marker, Cluster<T>> mMarkerToCluster = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> mClickListener;
    private ClusterManager.OnClusterInfoWindowClickListener<T> mInfoWindowClickListener;
    private ClusterManager.OnClusterItemClickListener<T> mItemClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> mItemInfoWindowClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMarkers = clusterManager.getMarkerManager().newCollection();
        mMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                T item = mMarkerToItem.get(marker);
                if (item != null) {
                    return mItemClickListener != null && mItemClickListener.onClusterItemClick(item);
                }
                Cluster<T> cluster = mMarkerToCluster.get(marker);
                return cluster != null && mClickListener != null && mClickListener.onClusterClick(cluster);
            }
        });
        mMarkers.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                T item = mMarkerToItem.get(marker);
                Cluster<T> cluster = mMarkerToCluster.get(marker);
                if (item != null && mItemInfoWindowClickListener != null) {
                    mItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
                } else if (cluster != null && mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onClusterInfoWindowClick(cluster);
                }
            }
        });
    }

    /** Replaces the markers of the last rendering with markers for these clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is removed and created again on each call, so a Marker passed to
        // onClusterItemRendered is gone after the next clustering. maps-utils keeps the markers of
        // clusters that did not change.
        onRemove();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                mMarkerToCluster.put(mMarkers.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = mMarkers.addMarker(options);
                    mMarkerToItem.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** Takes this renderer's markers off the map. */
    public void onRemove() {
        mMarkers.clear();
        mMarkerToItem.clear();
        mMarkerToCluster.clear();
    }

    /**
     * With this threshold, any two items at one spot become a cluster marker. The default in
     * maps-utils is higher, so groups of two or three there are drawn as separate item markers.
     */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Left empty here, so cluster markers keep the map's default icon. The maps-utils default sets
     * an icon showing the item count.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        mClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener<T> listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        mItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        mItemInfoWindowClickListener = listener;
    }
}
