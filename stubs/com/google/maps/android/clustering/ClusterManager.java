// Stand-in for maps-utils' ClusterManager: the served library draws through the Google Maps SDK,
// which needs Google Play services on a device. It keeps the items; cluster() groups the items
// that sit at the same spot and has the renderer put them on the map (at once, on the calling
// thread). As the map's listener it re-clusters when the camera stops and hands marker clicks to
// its MarkerManager, which passes them on to the renderer and from there to the listeners here.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private final Context mContext;
    private final GoogleMap mMap;
    private final MarkerManager mMarkerManager;
    private final List<T> mItems = new ArrayList<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterInfoWindowClickListener<T> mOnClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> mOnClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        mContext = context;
        mMap = map;
        mMarkerManager = markerManager;
    }

    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    /**
     * This stub accepts only a DefaultClusterRenderer, where maps-utils accepts any
     * ClusterRenderer. maps-utils also calls cluster() at the end of a renderer swap; here nothing
     * is drawn with the new renderer until cluster() is next called.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        if (mRenderer != null) {
            mRenderer.onRemove();
        }
        mRenderer = renderer;
        mRenderer.setOnClusterClickListener(mOnClusterClickListener);
        mRenderer.setOnClusterInfoWindowClickListener(mOnClusterInfoWindowClickListener);
        mRenderer.setOnClusterItemClickListener(mOnClusterItemClickListener);
        mRenderer.setOnClusterItemInfoWindowClickListener(mOnClusterItemInfoWindowClickListener);
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    /** Renders the current items; markers of the previous rendering are taken off the map. */
    public void cluster() {
        // maps-utils creates its default renderer in the constructor. Here it is created only on
        // the first cluster(), so listeners set before that are stored and handed over by
        // setRenderer.
        if (mRenderer == null) {
            setRenderer(new DefaultClusterRenderer<T>(mContext, mMap, this));
        }
        // Items are grouped only when their positions are equal as map keys, where maps-utils
        // groups by on-screen distance at the current zoom. Two items a metre apart therefore stay
        // two clusters of size one.
        Map<LatLng, StaticCluster<T>> bySpot = new LinkedHashMap<>();
        for (T item : mItems) {
            StaticCluster<T> cluster = bySpot.get(item.getPosition());
            if (cluster == null) {
                cluster = new StaticCluster<>(item.getPosition());
                bySpot.put(item.getPosition(), cluster);
            }
            cluster.mItems.add(item);
        }
        mRenderer.onClustersChanged(new LinkedHashSet<Cluster<T>>(bySpot.values()));
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return getMarkerManager().onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        getMarkerManager().onInfoWindowClick(marker);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
        if (mRenderer != null) {
            mRenderer.setOnClusterClickListener(listener);
        }
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        mOnClusterInfoWindowClickListener = listener;
        if (mRenderer != null) {
            mRenderer.setOnClusterInfoWindowClickListener(listener);
        }
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
        if (mRenderer != null) {
            mRenderer.setOnClusterItemClickListener(listener);
        }
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        mOnClusterItemInfoWindowClickListener = listener;
        if (mRenderer != null) {
            mRenderer.setOnClusterItemInfoWindowClickListener(listener);
        }
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng mPosition;
        private final List<T> mItems = new ArrayList<>();

        StaticCluster(LatLng position) {
            mPosition = position;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
