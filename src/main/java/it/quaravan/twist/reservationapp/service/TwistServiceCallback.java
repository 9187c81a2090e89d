package it.quaravan.twist.reservationapp.service;

/**
 *
 * Interfaccia per le implementazioni di callback delle risposte del server.
 */
public interface TwistServiceCallback {

    /**
     * Funzione di callback, per i casi in cui la request al server ritorna un errore fatale.
     */
    void onResponseFailed();

    /**
     * Funzione di callback, per i casi in cui la request al server va a buon fine.
     */
    void onResponseOk();

    /**
     * Funzione di callback, per gli altri codici di ritorno della request al server.
     * @param intReturn Integer con il codice di ritorno.
     * @param errorMessage Messaggio di errore se disponibile.
     */
    void onResponseOther(final int intReturn, final String errorMessage);

}
