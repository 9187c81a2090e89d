/*
 * Groups map items for a zoom level by projecting each item once onto a unit square and indexing
 * it in a quadtree. getClusters walks the items in insertion order. Each item not yet reached
 * becomes the center of a new cluster and takes every item inside a square around it. An item that
 * already belongs to a cluster moves only when the new center is strictly closer. The list and the
 * quadtree are changed and read together under a lock on the quadtree.
 */
package it.quaravan.twist.reservationapp.service.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Raggruppa gli elementi che, allo zoom richiesto, distano meno di una soglia in punti dello
 * schermo. Ogni elemento va al cluster del centro piu' vicino; ogni cluster, anche di un solo
 * elemento, e' un {@link BoundsCluster}.
 */
public class TwistClusteringAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    /**
     * Proiezione su un mondo di lato unitario.
     */
    private static final SphericalMercatorProjection PROJECTION = new SphericalMercatorProjection(1);

    /**
     * Lato in punti di una tile a zoom 0.
     */
    private static final double TILE_SIZE = 256;

    private final int maxDistanceAtZoom;

    private final List<QuadItem<T>> items = new ArrayList<QuadItem<T>>();

    /**
     * The tree spans 0 to 1 on both axes, matching the unit-world projection used for the points.
     */
    private final PointQuadTree<QuadItem<T>> quadTree = new PointQuadTree<QuadItem<T>>(0, 1, 0, 1);

    /**
     * @param maxDistanceAtZoom distanza, in punti dello schermo, sotto la quale gli elementi si
     *                          raggruppano.
     */
    public TwistClusteringAlgorithm(int maxDistanceAtZoom) {
        this.maxDistanceAtZoom = maxDistanceAtZoom;
    }

    @Override
    public void addItem(T item) {
        QuadItem<T> quadItem = new QuadItem<T>(item);
        synchronized (quadTree) {
            // Each call wraps the item in a new QuadItem. Adding the same item twice therefore
            // gives two entries, which getClusters handles separately.
            items.add(quadItem);
            quadTree.add(quadItem);
        }
    }

    @Override
    public void addItems(Collection<T> newItems) {
        // The lock is taken once per item, so another thread can see only part of the batch.
        for (T item : newItems) {
            addItem(item);
        }
    }

    @Override
    public void clearItems() {
        synchronized (quadTree) {
            items.clear();
            quadTree.clear();
        }
    }

    @Override
    public void removeItem(T item) {
        // Only the first entry whose item equals the argument is removed, so an item added twice
        // needs two calls.
        synchronized (quadTree) {
            for (QuadItem<T> quadItem : items) {
                if (quadItem.item.equals(item)) {
                    // Returning right after the removal ends the loop before the iterator sees the
                    // changed list, which would otherwise throw ConcurrentModificationException.
                    items.remove(quadItem);
                    quadTree.remove(quadItem);
                    return;
                }
            }
        }
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // Converts the threshold to unit-world width at the whole part of the zoom. For example, a
        // threshold of 100 at zoom 10.7 uses level 10: the world is 256 × 1024 = 262144 points
        // wide, so span is about 0.00038.
        double span = maxDistanceAtZoom / (TILE_SIZE * Math.pow(2, (int) zoom));

        Set<QuadItem<T>> visited = new HashSet<QuadItem<T>>();
        Set<BoundsCluster<T>> results = new LinkedHashSet<BoundsCluster<T>>();
        // Records each claimed item's squared distance to its current center, so a later, closer
        // center can take the item over.
        Map<QuadItem<T>, Double> distanceToCluster = new HashMap<QuadItem<T>, Double>();
        Map<QuadItem<T>, BoundsCluster<T>> itemToCluster = new HashMap<QuadItem<T>, BoundsCluster<T>>();

        synchronized (quadTree) {
            for (QuadItem<T> candidate : items) {
                if (visited.contains(candidate)) {
                    continue;
                }
                Point p = candidate.point;
                // The search square has side span and is centered on the candidate, so it reaches
                // span/2 along each axis.
                Collection<QuadItem<T>> near = quadTree.search(
                        new Bounds(p.x - span / 2, p.x + span / 2, p.y - span / 2, p.y + span / 2));
                BoundsCluster<T> cluster = new BoundsCluster<T>(candidate.item.getPosition());
                results.add(cluster);
                for (QuadItem<T> quadItem : near) {
                    double dx = quadItem.point.x - p.x;
                    double dy = quadItem.point.y - p.y;
                    double distance = dx * dx + dy * dy;
                    Double previous = distanceToCluster.get(quadItem);
                    // A tie keeps the earlier cluster. A center is at distance 0 from its own
                    // cluster, so no later cluster takes it, and no returned cluster is empty.
                    if (previous != null) {
                        // Resta nel cluster piu' vicino
                        if (previous <= distance) {
                            continue;
                        }
                        // The item leaves its old cluster before joining this one, so it belongs
                        // to exactly one cluster.
                        itemToCluster.get(quadItem).remove(quadItem.item);
                    }
                    distanceToCluster.put(quadItem, distance);
                    cluster.add(quadItem.item);
                    itemToCluster.put(quadItem, cluster);
                }
                // Marks every item in the square as reached, including those that stayed with a
                // closer cluster, so none of them becomes a center.
                visited.addAll(near);
            }
        }
        return results;
    }

    @Override
    public Collection<T> getItems() {
        List<T> result = new ArrayList<T>();
        synchronized (quadTree) {
            for (QuadItem<T> quadItem : items) {
                result.add(quadItem.item);
            }
        }
        return result;
    }

    private static class QuadItem<T extends ClusterItem> implements PointQuadTree.Item {

        private final T item;
        private final Point point;

        QuadItem(T item) {
            this.item = item;
            LatLng position = item.getPosition();
            // The projection is computed once here, so the index keeps the position the item had
            // when it was added.
            this.point = PROJECTION.toPoint(position);
        }

        @Override
        public Point getPoint() {
            return point;
        }
    }
}
