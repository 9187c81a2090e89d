/*
 * Holds the signed-in user's data: credentials, personal details, card data, driving licence,
 * status code with its reason, and the current reservation. Every field is filled through a
 * setter. Only the credentials, name, surname, the two status fields and the reservation can be
 * read back, because the other fields have setters but no getters here.
 */
package it.quaravan.twist.reservationapp.model;

import java.util.Date;

/**
 *
 * Contenitore per i dati dell'utente autenticato
 */
public class User {

    /**
     * Credenziali di accesso
     */
    private String username;
    private String password;

    /**
     * Anagrafica
     */
    private String name;
    private String surname;
    private String city;
    private String cf;
    private String cap;
    private String cell;
    private String email;

    /**
     * Card associata all'utente
     */
    private boolean enabled;
    /**
     * enabled, cardCode and pin are set by separate calls; nothing here ties the pin to a card
     * code or checks that the card is enabled.
     */
    private String cardCode;
    private String pin;

    /**
     * Patente di guida e sua scadenza
     */
    private String driverLicense;
    private Date driverLicenseExpireDate;

    /**
     * Codice di stato dell'utente ("200" se può prenotare) e relativa motivazione
     */
    private String statusCode;
    /**
     * The status code and its reason are set by separate calls, so one can change without the
     * other.
     */
    private String status;

    /**
     * Prenotazione in corso
     */
    private Reservation reservation;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCf(String cf) {
        this.cf = cf;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setDriverLicense(String driverLicense) {
        this.driverLicense = driverLicense;
    }

    /**
     * The Date passed in is stored without a copy, so if the caller later changes that Date, the
     * stored expiry changes too.
     */
    public void setDriverLicenseExpireDate(Date driverLicenseExpireDate) {
        this.driverLicenseExpireDate = driverLicenseExpireDate;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the stored Reservation object itself, so changes made through it are seen by anyone
     * holding this user.
     */
    public Reservation getReservation() {
        return reservation;
    }

    /**
     * No copy is made, and null is stored like any other value.
     */
    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }
}
