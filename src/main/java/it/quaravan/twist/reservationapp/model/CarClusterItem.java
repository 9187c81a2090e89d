package it.quaravan.twist.reservationapp.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Modella l'item da inserire all'interno del cluster. Ogni item è costituito da un oggetto {@link Car}
 *
 */
public class CarClusterItem implements ClusterItem {

    private final Car car;

    public CarClusterItem(Car car) {
        this.car = car;
    }

    @Override
    public LatLng getPosition() {
        if (car != null) {
            final Location location = car.getLocation();
            if (location != null) {
                return new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        return new LatLng(0, 0);
    }

    public Car getCar() {
        return car;
    }

}
