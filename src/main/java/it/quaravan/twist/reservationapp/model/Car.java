/*
 * Plain data holder for one car shown on the map: identifiers, address, fuel level, two status
 * values, make and model, position, and flags for availability, open doors, stopped and long
 * distance. Other code reads the flags to pick a marker icon and to find the reserved car, and
 * reads the location to place the car on the map.
 */
package it.quaravan.twist.reservationapp.model;

import android.location.Location;

/**
 *
 * Contenitore per i dati di un'auto
 */
public class Car {

    /**
     * Enumeratore di valori di stato
     */
    public static enum Status {
        UNKNOWN, RED, YELLOW, GREEN;

        /**
         * Exact, case-sensitive match on lowercase names, so "Red" or an empty string give
         * UNKNOWN; the argument must not be null because equals is called on it.
         */
        public static Status getFromString(String string) {
            return string.equals("red") ? RED :
                    string.equals("yellow") ? YELLOW :
                            string.equals("green") ? GREEN :
                                    UNKNOWN;
        }
    }

    public static final double MAX_FUEL_LEVEL = 35;

    /**
     * Nome della vettura
     */
    private String carId;

    /**
     * Identificativo della vettura nel sistema
     */
    private String twistId;

    /**
     * Indirizzo completo
     */
    private String address;

    /**
     * Livello del carburante
     */
    private int fuelLevel;

    /**
     * Stato interno delle vetture
     */
    private Status internalStatus;

    /**
     * Stato esterno delle vetture
     */
    private Status externalStatus;

    /**
     * Modello della vettura
     */
    private String model;

    /**
     * Marca della vettura
     */
    private String brand;

    /**
     * GeoPosizione
     */
    private Location location;

    private String pass;

    /**
     * Disponibilità della vettura
     */
    private boolean available = true;

    /**
     * Determina lo stato delle portiere
     */
    private boolean open = false;

    private boolean LongDistance = false;

    private boolean stopped = false;

    /**
     * The id that ApplicationModel.getCar matches, ignoring case.
     */
    public String getCarId() {
        return carId;
    }



    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getTwistId() {
        return twistId;
    }

    public void setTwistId(String twistId) {
        this.twistId = twistId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(int fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public Status getInternalStatus() {
        return internalStatus;
    }

    public void setInternalStatus(Status internalStatus) {
        this.internalStatus = internalStatus;
    }

    public Status getExternalStatus() {
        return externalStatus;
    }

    public void setExternalStatus(Status externalStatus) {
        this.externalStatus = externalStatus;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    /**
     * A null location places the car's cluster item at latitude 0, longitude 0.
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Defaults to true. Setting it false makes ApplicationModel treat this car as the reserved
     * one, and turns its map marker black unless the car is open or stopped.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Being open, like being stopped, selects the red marker icon whatever the availability.
     */
    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isLongDistance() {
        return LongDistance;
    }

    public void setLongDistance(boolean longDistance) {
        LongDistance = longDistance;
    }
}
