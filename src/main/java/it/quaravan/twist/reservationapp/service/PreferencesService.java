package it.quaravan.twist.reservationapp.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * Servizio per gestire le SharedPreferences
 */
public class PreferencesService {

    /**
     * Chiave utilizzata in SharedPreferences per memorizzare il nome dell'utente.
     */
    public static final String KEY_USERNAME = "Username";

    /**
     * Chiave utilizzata per memorizzare la password dell'utente.
     */
    public static final String KEY_PASSWORD = "Password";

    /**
     * Chiave utilizzata per impostare il raggio di visibilità dell'applicazione.
     */
    public static final String KEY_RADIUS = "RadarValue";

    public static final String KEY_DISTANCEUNIT = "MeasurementUnit";

    /**
     * Chiave utilizzata per impostare se salvare le attuali credenziali utilizzate per accedere all'app.
     */
    public static final String KEY_AUTOLOGIN = "SaveUserData";

    /**
     * Parametro per accedere alle Shared Preferences della nostra app.
     */
    protected static final String MY_PREFERENCES = "TWIST";

    /**
     * Istanza univoca del servizio.
     */
    private static PreferencesService instance = null;

    /**
     * Restituisce l'istanza univoca del servizio e, in caso di necessità, la crea.
     *
     * @return Un'instanza di PreferencesService.
     */
    public static PreferencesService getInstance(Context context) {
        if (instance == null) instance = new PreferencesService(context);
        return instance;
    }

    private final Context context;

    private PreferencesService (Context ctx) {
        this.context = ctx.getApplicationContext();
    }

    /**
     * Ottieni accesso in lettura alle Shared Preferences.
     *
     * @return SharedPreferences
     */
    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(MY_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /**
     * Pulisci le Shared Preferences.
     *
     */
    public void clearSharedPreferences() {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Ottieni accesso in scrittura alle Shared Preferences.
     *
     * @return SharedPreferences.Editor
     */
    private SharedPreferences.Editor getEditableSharedPreferences() {
        return getSharedPreferences().edit();
    }

    /**
     * Imposta le credenziali utente.
     *
     * @param username Username da salvare. Se null, viene rimosso dalle SharedPreferences.
     * @param password Password da slvare. Se null, viene rimossa assieme all'username.
     */
    public void putCredentials(String username, String password) {

        SharedPreferences.Editor sPEdit = getEditableSharedPreferences();

        if (username != null && password != null) {
            sPEdit.putString(KEY_USERNAME, username);
            sPEdit.putString(KEY_PASSWORD, password);
        } else {
            sPEdit.remove(KEY_USERNAME);
            sPEdit.remove(KEY_PASSWORD);
        }

        sPEdit.commit();
    }

    /**
     * Inserisce in SharedPreferences un valore intero.
     *
     * @param key Chiave del valore da inserirvi.
     * @param value Valore da salvare.
     */
    public void putInt(String key, int value) {

        SharedPreferences.Editor sPEdit = getEditableSharedPreferences();

        sPEdit.putInt(key, value);
        sPEdit.commit();
    }

    /**
     * Ottiene la preferenza salvata dalo SharedPreferences.
     *
     * @param key          Chiave della preferenza da ottenere.
     * @param defaultValue Valore restituito se la preferenza non è mai stata salvata o è stata
     *                     rimossa.
     * @return Int preferenza salvata negli SharedPreferences, o defaultValue se la chiave
     * richiesta non esiste.
     */
    public int getInt(String key, int defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Aggiorna una preferenza booleana.
     *
     * @param key   Chiave da impostare
     * @param value Valore da salvare
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor sPEdit = getEditableSharedPreferences();

        sPEdit.putBoolean(key, value);
        sPEdit.commit();
    }

    /**
     * Ritorna una preferenza booleana.
     *
     * @param key Chiave
     * @return Ritorna il valore salvato, o un booleano false se non esiste
     */
    public boolean getBoolean(String key) {
        return getSharedPreferences().getBoolean(key, false);
    }

    /**
     * Ottiene la preferenza salvata dagli SharedPreferences.
     *
     * @param key Chiave della preferenza da ottenere
     * @return Stringa preferenza salvata, o null se la chiave richiesta non esiste.
     */
    public String getString(String key) {
        return getSharedPreferences().getString(key, null);
    }

}
