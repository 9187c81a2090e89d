/*
 * Holds the app's shared in-memory state as one lazily created instance: the signed-in user, the
 * car list, reservations, tariffs, a selected car id, and the display radius and distance unit.
 * Radius and unit are read once from stored preferences when the instance is built. Later changes
 * to user, radius or unit go through setters that notify registered observers, passing a marker
 * object that tells which property changed. The car list is also used to find a car by id and to
 * tell which car is reserved, since a car marked not available counts as the reserved one.
 */
package it.quaravan.twist.reservationapp.model;

import android.content.Context;

import it.quaravan.twist.reservationapp.service.PreferencesService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *
 * Classe che funziona da model. Notifica gli Observer al cambiare di qualche proprietà.
 */
public class ApplicationModel extends Observable{

    /**
     * Unità di misura di distanza
     */
    public static enum DistanceUnit {
        KILOMETERS(1), MILES(2);

        private final int value;
        DistanceUnit(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * Maps a stored integer back to a unit; any value other than 1 or 2, such as 0, falls back
         * to KILOMETERS.
         */
        public static DistanceUnit getFromValue(int value) {
            switch (value) {
                case 1:
                    return KILOMETERS;
                case 2:
                    return MILES;
                default:
                    return KILOMETERS;
            }
        }
    }

    public static final DistanceUnit DEFAULT_DISTANCEUNIT = DistanceUnit.KILOMETERS;
    public static final int DEFAULT_RADIUS = 250;

    /**
     * Sentinel objects passed as the notification argument; observers compare them by identity to
     * learn which property changed.
     */
    public static final Object OBJECT_DISTANCEUNIT = new Object();
    public static final Object OBJECT_RADIUS = new Object();
    public static final Object OBJECT_USER = new Object();

    /**
     * Instanza di ApplicationModel
     */
    private static ApplicationModel model;

    /**
     * Unità di distanza
     */
    private DistanceUnit distanceUnit = DEFAULT_DISTANCEUNIT;

    /**
     * Raggio di visibilità
     */
    private int radius = DEFAULT_RADIUS;

    /**
     * Oggetto User dell'utente
     */
    private User user;

    private String _carID ="";

    /**
     * Elenco di auto
     */
    private ArrayList<Car> cars = new ArrayList<>();

	/**
     * Report di prenotazioni
     */
    private SortedSet<Reservation> reservations = new TreeSet<>();

    private ArrayList<Tariffe> _tariffe;

    /**
     * Private so instances come only from getInstance; each value falls back to its default when
     * its key was never stored, e.g. an unset radius gives 250.
     */
    private ApplicationModel(Context context) {

        this.distanceUnit = DistanceUnit.getFromValue(
                PreferencesService.getInstance(context).getInt(PreferencesService.KEY_DISTANCEUNIT, DEFAULT_DISTANCEUNIT.getValue()));
        this.radius = PreferencesService.getInstance(context)
                .getInt(PreferencesService.KEY_RADIUS, DEFAULT_RADIUS);
    }


    public String getCarID() {
        return _carID;
    }

    public void setCarID(String carID) {
        this._carID = carID;
    }
    public User getUser() {
        return user;
    }

    /**
     * Setta l'oggetto user e notifica al contempo
     */
    public void setUser(User user) {
        // Reference comparison: passing the same object does nothing. setChanged must come before
        // notifyObservers, or Observable sends no notification.
        if (user != this.user) {
            this.user = user;
            setChanged();
            notifyObservers(OBJECT_USER);
        }
    }

    /**
     * Returns the live list, so edits by callers change the model directly without notifying
     * anyone.
     */
    public ArrayList<Car> getCars() {
        return cars;
    }

    public void setCars(ArrayList<Car> cars) {
        this.cars = cars;
    }

    public ArrayList<Tariffe> getTariffe() {
        return _tariffe;
    }

    public void setTariffe(ArrayList<Tariffe> tariffe) {
        this._tariffe = tariffe;
    }

    public SortedSet<Reservation> getReservations() {
        return reservations;
    }

    public void setReservations(SortedSet<Reservation> reservations) {
        this.reservations = reservations;
    }

    public DistanceUnit getDistanceUnit() {
        return distanceUnit;
    }

    /**
     * Setta l'unità della distanza, e notifica al contempo
     *
     * @param unit Unità da salvare
     */
    public void setDistanceUnit(DistanceUnit unit) {
        if (unit != this.distanceUnit) {
            this.distanceUnit = unit;
            setChanged();
            notifyObservers(OBJECT_DISTANCEUNIT);
        }
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Setta il raggio, e notifica contestualmente la modifica
     *
     * @param radius
     */
    public void setRadius(int radius) {
        if (this.radius != radius) {
            this.radius = radius;
            setChanged();
            notifyObservers(OBJECT_RADIUS);
        }
    }

    /**
     * Ottiene l'instanza di ApplicationModel o la crea se non esiste
     *
     * @param context
     * @return ApplicationModel
     */
    public static ApplicationModel getInstance(Context context) {
        // Only the context of the first call is used; once the instance exists, later contexts are
        // ignored.
        if (model == null) model = new ApplicationModel(context);

        return model;
    }

    /**
     * Restituisce TRUE in caso l'utente sia loggato
     * @param context Context da dove è stato chiamato
     * @return Un booleano
     */
    public static boolean isLogged(Context context) {
        return getInstance(context).user != null;
    }

    public void resetReservation(){
        if(user!=null)
            user.setReservation(null);
    }

    /**
     * Linear search returning the first car whose id matches ignoring case, e.g. "ab12" finds
     * "AB12"; returns null when nothing matches or the list is empty.
     */
    public Car getCar(String carId){
        Car selectedCar = null;
        for(Car car:cars)
        {
            if(car.getCarId().equalsIgnoreCase(carId))
            {
                selectedCar=car;
                break;
            }
        }
        return selectedCar;
    }
    /**
     * The first car whose available flag is false is taken as the user's reserved car; returns
     * null if every car is available.
     */
    public Car getCarReservedByUser(){
        Car reservedCar = null;
        for(Car car:cars)
        {
            if(!car.isAvailable())
            {
                reservedCar=car;
                break;
            }
        }
        return reservedCar;
    }

    public void clearNotReservedCars(){
        // Must be read before the clear, or the reserved car would be lost; afterwards the list
        // holds that one car or is empty.
        Car reserved = getCarReservedByUser();
        cars.clear();
        if(reserved!=null)
            cars.add(reserved);

    }
}
