package it.quaravan.twist.reservationapp.service;

import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.Car;

/**
 *
 * Classe di utilità per settare i parametri di un makrer da aggiungere alla mappa.
 */
public class MapUtils {

    private MapUtils() {

    }

    /**
     * Setta l'icona e il relativo anchor point a cui fa riferimento il marker.
     *
     * @param marker
     * @param car
     * @param isDetailOpen
     */
    public static void setMarkerIcon(Marker marker, Car car, boolean isDetailOpen) {
        int r = getMarkerIconResource(car, isDetailOpen);
        if (marker != null && r > 0) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(r));
            marker.setAnchor(getMarkerAnchorX(r), getMarkerAnchorY(r));
        }
    }

    /**
     * Setta l'icona e il relativo anchor point
     *
     * @param car auto
     * @param isDetailOpen
     */
    public static void setMarkerIcon(MarkerOptions markerOptions, Car car, boolean isDetailOpen) {
        final int r = getMarkerIconResource(car, isDetailOpen);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(r));
        markerOptions.anchor(getMarkerAnchorX(r), getMarkerAnchorY(r));
    }

    /**
     *  Scelta l'icona da passare.
     *
     * @param car
     * @param isDetailOpen
     * @return Risorsa grafica di cui fare il bind
     */
    private static int getMarkerIconResource(Car car, boolean isDetailOpen) {
        return isDetailOpen ? getMarkerIconDetailIsOpen(car) : getMarkerIconDetailIsClose(car);
    }

    /**
     * Scelta l'icona da passare se il dettaglio è aperto.
     *
     * @param car
     * @return Risorsa grafica di cui fare il bind
     */
    private static int getMarkerIconDetailIsOpen(Car car) {
        return !car.isOpen() && !car.isStopped() ?
                    (!car.isOpen() && !car.isAvailable() ? R.drawable.annotation_black_small :
                            R.drawable.annotation_blue_small) :
                R.drawable.annotation_red_small;
    }

    /**
     * Scelta l'icona da passare se il dettaglio è chiuso.
     *
     * @param car
     * @return Risorsa grafica di cui fare il bind
     */
    private static int getMarkerIconDetailIsClose(Car car) {
        return !car.isOpen() && !car.isStopped() ?
                    (!car.isOpen() && !car.isAvailable() ? R.drawable.annotation_black :
                            R.drawable.annotation_blue) :
                R.drawable.annotation_red;
    }


    /**
     * Regola il PointOf Anchor (horizontal).
     *
     * @param r Resource del marker.
     * @return Ritorna il valore del PointOf Anchor orizzontale
     */
    private static float getMarkerAnchorX(int r) {
        return 0.5f;
    }

    /**
     * Regola il PointOf Anchor (vertical).
     *
     * @param r Resource del marker.
     * @return Ritorna il valore del PointOf Anchor verticale
     */
    private static float getMarkerAnchorY(int r) {
        float ret = 0.5f;
        switch (r) {
            case R.drawable.annotation_black:
                ret = 0.8925f;
                break;
        }

        Log.w("RETVAL", Float.toString(ret));
        return ret;
    }
}
