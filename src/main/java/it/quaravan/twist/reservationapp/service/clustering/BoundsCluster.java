/*
 * A map cluster whose position is fixed when it is created while its set of items can change
 * afterwards; getBounds computes the box around the current items on every call.
 */
package it.quaravan.twist.reservationapp.service.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 *
 * Cluster che conosce i confini geografici di tutti i suoi elementi.
 */
public class BoundsCluster<T extends ClusterItem> implements Cluster<T> {

    private final LatLng position;

    /**
     * Keeps insertion order for getItems, and adding an item that is already present does nothing,
     * with add returning false.
     */
    private final Set<T> items = new LinkedHashSet<T>();

    public BoundsCluster(LatLng position) {
        this.position = position;
    }

    /**
     * Package-private, so only code in the clustering package changes membership.
     */
    boolean add(T item) {
        return items.add(item);
    }

    boolean remove(T item) {
        return items.remove(item);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public Collection<T> getItems() {
        // Returns the live set, not a copy.
        return items;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    /**
     * @return i confini che contengono tutti gli elementi del cluster.
     */
    public LatLngBounds getBounds() {
        // The builder needs at least one included point, so this expects a non-empty cluster;
        // clusters built by TwistClusteringAlgorithm always keep their center item.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (T item : items) {
            builder.include(item.getPosition());
        }
        return builder.build();
    }
}
