package it.quaravan.twist.reservationapp.service;

/**
 *
 * Classe di utilità per il calcolo di distanze, tempi di percorrenza, ecc... (implemetazione del pattern Utility Class)
 */
public class DistanceUtils {

    public static final float AVERAGE_WALK_SPEED = 4.5f;  // km/h
    public static final float DEVIATION_MULTIPLIER = 1f;
    public static final double FALLBACK_LATITUDE = 45.464161;
    public static final double FALLBACK_LONGITUDE = 9.190336;


    /**
     * Metodo per la conversione da metri a miglia
     *
     * @param meters Distanza espressa in metri.
     * @return Distanza convertita in miglia.
     */
    public static float getDistanceInMiles(float meters) {
        return 0.0006213712f * meters;
    }

    /**
     * Calcola il tempo di percorrenza a piedi alla velocità media, moltiplicato per il
     * fattore di deviazione dovuto a possibili ostacoli durante il percorso.
     *
     * @param meters Distanza in metri da percorrere a piedi.
     * @return Tempo di percorrenza espresso in minuti, arrotondato all'intero più vicino.
     */
    public static int getWalkingTime(float meters) {
        float totalMinutes = ((meters * DEVIATION_MULTIPLIER  * (60.0f / 1000.0f)) / AVERAGE_WALK_SPEED);
        return Math.round(totalMinutes);
    }

}
