/*
 * Sends booking-service requests over HTTP GET through AsyncHttpClient and copies the answers into
 * the shared ApplicationModel, PreferencesService and a few public static fields. Each public
 * operation fills RequestParams with a command, a login/password pair and the localization string.
 * The pair comes from the logged-in user, from the caller, or from a fixed guest pair. The request
 * runs asynchronously, and the result comes back only through TwistServiceCallback as
 * onResponseOk, onResponseOther with a code and message, or onResponseFailed. JSON answers carry
 * an "answer" object whose "data", "status" and "reason" entries are read by getData, getStatus
 * and getReason, while callSosCar reads an XML reply instead. Calls guarded by
 * ApplicationModel.isLogged need a prior successful login; without it they send nothing and never
 * call the callback.
 */
package it.quaravan.twist.reservationapp.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;
import it.quaravan.twist.reservationapp.model.Reservation;
import it.quaravan.twist.reservationapp.model.Tariffe;
import it.quaravan.twist.reservationapp.model.User;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Silences the lint warning about building SimpleDateFormat without an explicit Locale, which
 * extractDate does on every call.
 */
@SuppressLint("SimpleDateFormat")
public class TwistService {

    // The addresses come from the settings twist.webservices and twist.callcenter, when given.
    private static final String kBASE_URL = System.getProperty("twist.webservices", "https://www.carshare.example/webservices") + "/_awb.php";
    /**
     * Endpoint used by getTripStatus and getTariffe. It shares the twist.webservices base with
     * kBASE_URL and differs only in the script path.
     */
    private static final String kBASE_URL_TEST = System.getProperty("twist.webservices", "https://www.carshare.example/webservices") + "/_awb_test2.php";
    private static final String kBASE_URL_TEST3 = System.getProperty("twist.webservices", "https://www.carshare.example/webservices") + "/_awb_test3.php";
    /**
     * Endpoint used by getReservationStatus, reserveCar, openCloseCar and promoCode. The remaining
     * calls go to kBASE_URL.
     */
    private static final String kBASE_URL_TEST4 = System.getProperty("twist.webservices", "https://www.carshare.example/webservices") + "/_awb_test4.php";
    /**
     * Call-center endpoint, used only by callSosCar. It ends in "?" because the request parameters
     * are appended to it, and it takes no login, password or localization.
     */
    private static final String kBASE_URL_CALL_SOS = System.getProperty("twist.callcenter", "http://wsvcs.callcenter.example") + "/actions.asmx/carshare?";
    /**
     * Code passed to onResponseOther whenever the server refuses an operation. Callers get the
     * server's or a translated message alongside it.
     */
    public static final int UNAVAILABLE = 1;
    /**
     * Code passed to onResponseOther by checkAppVersion when the installed versionCode is lower
     * than the minimum the server reports.
     */
    public static final int NOT_COMPATIBLE = 2;
    /**
     * getReservationStatus compares this and BOOKING_HONORED against the JSON status code and
     * forwards the matching code unchanged to onResponseOther.
     */
    public static final int BOOKING_EXPIRED = 404;
    public static final int BOOKING_HONORED = 405;
    /**
     * Plate of the car the user currently holds. reserveCar and getTripStatus set it, freeCar and
     * getReservationStatus clear it, and an empty string means no car.
     */
    public static String CARID = "";
    /**
     * Last trip status text from getTripStatus, with JSON brackets and quotes stripped, e.g. "car
     * running".
     */
    public static String STATUSCAR = "";
    public static boolean ISAVAILABLE = false;
    public static boolean isParked = false;
    /**
     * callSosCar tests the XML reply text against these strings with contains, not equals, so
     * surrounding text in the reply does not prevent a match.
     */
    private static final String SOS_WS_OK = "OK. DATI RICEVUTI";
    private static final String TARGA_NOT_VALID = "TARGA AUTO CLIENTE NON VALIDA";
    private static final String NAME_NOT_VALID = "NOME CLIENTE NON VALIDO";
    private static final String SURNAME_NOT_VALID = "COGNOME CLIENTE NON VALIDO";
    private static final String PHONE_NOT_VALID = "TELEFONO CLIENTE NON VALIDO";
    private static final String ACCESS_NOT_VALID = "ACCESSO NON AUTORIZZATO";


    public enum DoorStatus {
        open,
        close
    }

    /**
     * Stays null until getTariffe(Context, …) gets a successful answer. Each successful answer
     * replaces it with a new object.
     */
    private static Tariffe _tariffe;

    /**
     * Returns null if no price list has been loaded yet, so callers must handle that case.
     */
    public static Tariffe getTariffe() {
        return _tariffe;
    }

    /**
     * Estrae una Date dalla stringa passata.
     *
     * @param s stringa da convertire.
     * @param f formato della data di input.
     * @return la data obj oppure <i>null</i> se la stringa
     *         non è valida.
     */
    private static Date extractDate(String s, String f) {
        // A new formatter is built on every call, so no formatter instance is shared between
        // response handlers. Any failure, including a null string or a pattern mismatch, returns
        // null instead of throwing. Parsing stops at the end of the pattern, so "yyyy-MM-dd"
        // applied to "2020-01-02 10:00:00" still yields the date part.
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(f);
            date = sdf.parse(s);
        } catch (Exception e) { }
        return date;
    }

    /**
     * Walks the path answer → data and returns that object. The result is null for a null or empty
     * response, malformed JSON, a missing key, or a value that is not an object, so callers must
     * null-check or rely on the exception a null value causes.
     */
    public static JSONObject getData(String response) {
        JSONObject data = null;
        try {
            if (response != null) {
                if (response.length() != 0) {
                    JSONObject o = new JSONObject(response);
                    if (o.has("answer")) {
                        o = o.getJSONObject("answer");
                        if (o.has("data")) {
                            data = o.getJSONObject("data");
                        }
                    }
                }
            }
        } catch (Exception e) { }
        return data;
    }

    /**
     * Same walk as getData but ends at answer → status. Callers read "code" from it, and a null
     * result makes their getInt throw, which their catch blocks turn into onResponseFailed.
     */
    private static JSONObject getStatus(String response) {
        JSONObject data = null;
        try {
            if (response != null) {
                if (response.length() != 0) {
                    JSONObject o = new JSONObject(response);
                    if (o.has("answer")) {
                        o = o.getJSONObject("answer");
                        if (o.has("status")) {
                            data = o.getJSONObject("status");
                        }
                    }
                }
            }
        } catch (Exception e) { }
        return data;
    }

    /**
     * Returns the answer → reason text, or null when any level is missing or the JSON does not
     * parse. Each helper parses the whole response again, so login parses the same body three
     * times.
     */
    private static String getReason(String response) {
        String data = null;
        try {
            if (response != null) {
                if (response.length() != 0) {
                    JSONObject o = new JSONObject(response);
                    if (o.has("answer")) {
                        o = o.getJSONObject("answer");
                        if (o.has("reason")) {
                            data = o.getString("reason");
                        }
                    }
                }
            }
        } catch (Exception e) { }
        return data;
    }

    /**
     * Carica la lista delle prenotazioni effettuate dall'utente.
     * La chiamata al web-service sarà effettuata solo se l'utente
     * è autenticato correttamente.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore della chiamata.
     */
    public static void loadReservationsHistory(final Context context, final TwistServiceCallback callback) {
        // This catch covers only the synchronous part: building parameters and starting the
        // request. Errors inside the response handler are caught there.
        try {

            // When no user is logged in, no request is sent and the callback is never called.
            if (ApplicationModel.isLogged(context)) {

                final AsyncHttpClient loopjClient = new AsyncHttpClient();
                final User u = ApplicationModel.getInstance(context).getUser();
                final RequestParams loopjParams = new RequestParams();
                loopjParams.put("command", "getreshis");
                loopjParams.put("login", u.getUsername());
                loopjParams.put("password", u.getPassword());
                loopjParams.put("localization", context.getString(R.string.localization));
                loopjParams.put("reservation", String.valueOf(25));

                // Every outcome reaches the caller only through onSuccess or onFailure of this
                // handler.
                loopjClient.get(kBASE_URL, loopjParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        // The list is emptied before parsing, so a failed or malformed answer
                        // leaves it empty rather than holding the previous history.
                        ApplicationModel.getInstance(context).getReservations().clear();
                        try {
                            JSONObject prenotazioni = TwistService.getData(response);
                            if (prenotazioni != null) {
                                // An answer without "prenotazione" means the user has no
                                // reservations yet. It is reported as success with the empty list.
                                if (prenotazioni.has("prenotazione")) {
                                    JSONObject pren = prenotazioni.getJSONObject("prenotazione");
                                    // Only "targa" and "durata" are tested for presence. A missing
                                    // "inizio", "fine" or "azione" makes getJSONArray throw, and
                                    // the outer catch reports a failure.
                                    if (pren.has("targa") && pren.has("durata")) {
                                        JSONArray carIDs = pren.getJSONArray("targa");
                                        JSONArray durations = pren.getJSONArray("durata");
                                        JSONArray starts = pren.getJSONArray("inizio");
                                        JSONArray ends = pren.getJSONArray("fine");
                                        JSONArray actions = pren.getJSONArray("azione");
                                        // The five arrays are parallel, and index i in each
                                        // describes one reservation. A length mismatch is rejected
                                        // before any reservation is added, e.g. three plates with
                                        // two durations fail with an empty list.
                                        if (carIDs.length() != durations.length() || carIDs.length() != starts.length() || carIDs.length() != ends.length() || carIDs.length() != actions.length())
                                            throw new Exception("Coherence check error");
                                        for (int i = 0; i < carIDs.length(); i++) {
                                            Reservation r = new Reservation();
                                            r.setCarId(carIDs.getString(i));
                                            // The duration is stored exactly as sent. It is not
                                            // multiplied by 1000 the way getReservationStatus
                                            // does.
                                            r.setDuration(durations.getLong(i));
                                            // A start text that does not match the pattern gives a
                                            // null start date rather than a failure.
                                            r.setReservationStartDate(extractDate(starts.getString(i), "yyyy-MM-dd HH:mm:ss"));
                                            r.setStatus(Reservation.Status.getFromString(actions.getString(i)));
                                            // An end date is set only for reservations that are
                                            // not ACTIVE, so an active one keeps no end date even
                                            // if "fine" holds a value.
                                            if (r.getStatus() != Reservation.Status.ACTIVE)
                                                r.setReservationEndDate(extractDate(ends.getString(i), "yyyy-MM-dd HH:mm:ss"));
                                            ApplicationModel.getInstance(context).getReservations().add(r);
                                        }
                                        callback.onResponseOk();
                                    } else throw new Exception("Missing data");
                                } else callback.onResponseOk(); // no reservation yet: the list stays empty
                            } else throw new Exception("Missing data");
                        } catch (Exception e) {
                            // Reached for the coherence check, missing data or a bad element. An
                            // element that fails mid-loop, such as a non-numeric duration, leaves
                            // the reservations added before it in the list.
                            callback.onResponseFailed();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        super.onFailure(e, response);
                        // Network or HTTP errors never clear the list here, because the clear
                        // happens only in onSuccess.
                        callback.onResponseFailed();
                    }
                });
            }
        } catch (Exception e) {
            // Logs the message and reports the failure, e.g. when the user object or the
            // localization string cannot be read.
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Purely local: no request is sent. It drops the in-memory user and reservation list and
     * erases the stored credentials, so a later login must supply them again.
     */
    public static void logout(Context context)
    {
        ApplicationModel.getInstance(context).setUser(null);
        ApplicationModel.getInstance(context).getReservations().clear();
        // Stored credentials are overwritten with nulls only after the in-memory user is gone.
        PreferencesService.getInstance(context).putCredentials(null, null);
    }

    /**
     * Esegue il log in effettuando la chiamata di tipo GET
     * con username e password in modo da autenticare l'utente.
     * L'utente autenticato sarà salvato nel model applicativo e le
     * credenziali salvate nelle preferenze utente.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore per la chiamata.
     */
    public static void login(final Context context, final TwistServiceCallback callback, final String username, final String password) {
        // The credentials are checked by the server only. This method never consults
        // ApplicationModel.isLogged, so it runs whether or not a user is already held.
        try {
            AsyncHttpClient loopjClient = new AsyncHttpClient();
            RequestParams loopjParams = new RequestParams();
            // The login and password travel as query parameters of the GET request, the same way
            // every other call sends them.
            loopjParams.put("login", username);
            loopjParams.put("password", password);
            loopjParams.put("localization", context.getString(R.string.localization));
            loopjParams.put("command", "getuserbyid");
            loopjClient.get(kBASE_URL, loopjParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int httpStatus, String response) {
                    super.onSuccess(httpStatus, response);
                    try {

                        // Both "data" and its "user" object must be present. Otherwise the thrown
                        // exception ends in onResponseFailed.
                        JSONObject jsonObj = TwistService.getData(response);
                        if (jsonObj != null) {
                            if (jsonObj.has("user")) {

                                User u = new User();
                                // The password stored here is the one typed in. Later calls take
                                // it from the User object to authenticate every request.
                                u.setUsername(username);
                                u.setPassword(password);

                                JSONObject udict = jsonObj.getJSONObject("user");
                                u.setName(udict.getString("nome"));
                                u.setSurname(udict.getString("cognome"));
                                // "citta" is the only optional field. Every other getString below
                                // throws when its key is missing, and the login then fails.
                                u.setCity(udict.optString("citta"));
                                u.setCf(udict.getString("cf"));
                                // The card counts as associated only when the value is "t", in any
                                // letter case. Any other text, e.g. "f" or "true", disables it.
                                boolean isEnabled = udict.getString("card associata").equalsIgnoreCase("t");
                                u.setEnabled(isEnabled);
                                u.setCap(udict.getString("cap"));
                                u.setCell(udict.getString("cellulare"));
                                u.setCardCode(udict.getString("codice_card"));
                                u.setEmail(udict.getString("email"));
                                u.setDriverLicense(udict.getString("patente"));
                                u.setPin(udict.getString("pin"));
                                // An unparseable expiry date leaves the field null instead of
                                // failing the login.
                                u.setDriverLicenseExpireDate(extractDate(udict.getString("scadenza_patente"), "yyyy-MM-dd"));

                                // Defaults to "401", so an answer without a status object is
                                // treated as a rejection.
                                String statusCode = "401";
                                JSONObject obj = TwistService.getStatus(response);
                                if (obj != null) {
                                    // getString also returns numeric codes as text, e.g. 200
                                    // becomes "200", so the comparison below works either way.
                                    statusCode = obj.getString("code");
                                    u.setStatusCode(statusCode);
                                }

                                String reason = TwistService.getReason(response);
                                if (reason != null) {
                                    u.setStatus(reason);
                                }

                                // Only the literal code "401" rejects the login. Any other code,
                                // such as "200" or "500", installs the user and stores the
                                // credentials.
                                if (!statusCode.equals("401")) {
                                    ApplicationModel.getInstance(context).setUser(u);
                                    // Credentials are persisted only after the user has been
                                    // accepted and installed in the model.
                                    PreferencesService.getInstance(context).putCredentials(username, password);
                                    callback.onResponseOk();
                                } else {
                                    callback.onResponseFailed();
                                }
                            } else throw new Exception("User not found or bad credentials");
                        } else throw new Exception("Missing data");
                    } catch (Exception e) {
                        callback.onResponseFailed();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    callback.onResponseFailed();
                }
            });
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Asks the server for the logged-in user's current reservation. On success it stores the
     * reservation on the user and merges its car into the model as unavailable. Nothing happens
     * when no user is logged in.
     */
    public static void getReservationStatus(final Context context, final TwistServiceCallback callback) {

        if (ApplicationModel.isLogged(context)) {

            final AsyncHttpClient loopjClient = new AsyncHttpClient();
            final User u = ApplicationModel.getInstance(context).getUser();
            final RequestParams loopjParams = new RequestParams();
            loopjParams.put("command", "getresstatus");
            loopjParams.put("output", "all");
            loopjParams.put("login", u.getUsername());
            loopjParams.put("password", u.getPassword());
            loopjParams.put("localization", context.getString(R.string.localization));

            // The request goes to the kBASE_URL_TEST4 endpoint with output=all, and the reply is
            // expected to hold the car details under prenotazione → car.
            loopjClient.get(kBASE_URL_TEST4, loopjParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, String response) {
                    super.onSuccess(statusCode, response);
                    try {

                        // A missing status object makes getInt throw on null, and the catch turns
                        // that into onResponseFailed.
                        JSONObject status = TwistService.getStatus(response);
                        int code = status.getInt("code");
                        if (code == 200) {
                            JSONObject data = TwistService.getData(response);
                            if (data != null) {
                                if (data.has("prenotazione")) {
                                    JSONObject pren = data.getJSONObject("prenotazione");

                                    Reservation r = new Reservation();
                                    r.setCarId(pren.getString("targa"));
                                    // The cast binds before the multiplication, so the fractional
                                    // part is dropped first. For example, 90.7 becomes 90 and then
                                    // 90000.
                                    long durata = 1000 * (long)pren.getJSONArray("durata").getDouble(0);
                                    r.setDuration(durata);
                                    // The start date comes from the status object's "time", not
                                    // from the reservation. The end date comes from the first
                                    // entry of the reservation's own "time" array.
                                    r.setReservationStartDate(extractDate(TwistService.getStatus(response).getString("time"), "yyyy-MM-dd HH:mm:ss"));
                                    r.setReservationEndDate(extractDate(pren.getJSONArray("time").getString(0), "yyyy-MM-dd HH:mm:ss"));
                                    ApplicationModel.getInstance(context).getUser().setReservation(r);

                                    final ApplicationModel model = ApplicationModel.getInstance(context);
                                    // The car block is parsed with the same parallel-array layout
                                    // as the free-car list but marked unavailable. A JSONException
                                    // from it ends in onResponseFailed after the reservation has
                                    // already been stored.
                                    parseCars(pren.getJSONObject("car"), model, false);
                                    callback.onResponseOk();

                                } else throw new Exception("Missing reservation json object");
                            } else throw new Exception("Missing data");
                        } else if (code == BOOKING_EXPIRED || code == BOOKING_HONORED) {
                            TwistService.CARID = "";
                            callback.onResponseOther(code, null);
                        } else throw new Exception("Response code not handled: " + code);
                    } catch (Exception e) {
                        callback.onResponseFailed();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    callback.onResponseFailed();
                }
            });
        }
    }

    /**
     * Carica la lista delle automobili libere.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore della chiamata.
     */
    public static void loadCars(final Context context, final TwistServiceCallback callback) {
        try {
            AsyncHttpClient loopjClient = new AsyncHttpClient();
            RequestParams loopjParams = new RequestParams();
            loopjParams.put("command", "getfreecars");
            // Uses the fixed guest pair, so the free-car list loads without a logged-in user.
            loopjParams.put("login", "<GUEST_LOGIN>");
            loopjParams.put("password", "<GUEST_PASSWORD>");
            loopjParams.put("localization", context.getString(R.string.localization));

            loopjClient.get(kBASE_URL, loopjParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    super.onSuccess(statusCode, response);
                    try {

                        JSONObject data = TwistService.getData(response);
                        if (data != null) {
                            if (data.has("car")) {
                                JSONObject carsD = data.getJSONObject("car");
                                try {
                                    final ApplicationModel model = ApplicationModel.getInstance(context);
                                    // Cars not held by the user are removed first. parseCars then
                                    // re-adds or updates every car in the answer and marks it
                                    // available.
                                    model.clearNotReservedCars();
                                    parseCars(carsD, model, true);
                                    callback.onResponseOk();
                                } catch (JSONException e) {
                                    callback.onResponseFailed();
                                }
                            } else throw new Exception("Missing car object json");
                        } else throw new Exception("Missing data");
                    } catch (Exception e) {
                        callback.onResponseFailed();
                    }

                }

                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    callback.onResponseFailed();
                }
            });
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Merges parallel JSON arrays into the model's cars, keyed by plate. A known car is updated in
     * place and an unknown one is appended. "targa", "lat" and "lon" are required, and
     * getJSONArray throws when they are missing. Every other array is optional and skipped when
     * absent or shorter than the current index.
     */
    private static void parseCars(JSONObject carsD, ApplicationModel model, boolean available) throws JSONException {
        JSONArray carIDs = carsD.getJSONArray("targa");
        JSONArray lats = carsD.getJSONArray("lat");
        JSONArray lons = carsD.getJSONArray("lon");
        JSONArray levels = carsD.optJSONArray("livello_carburante");
        JSONArray models = carsD.optJSONArray("modello");
        JSONArray brands = carsD.optJSONArray("marca");
        JSONArray numbers = carsD.optJSONArray("numero");
        JSONArray passes = carsD.optJSONArray("passAreaC");
        JSONArray ests = carsD.optJSONArray("pulizia_ext");
        JSONArray ints = carsD.optJSONArray("pulizia_int");
        JSONArray address = carsD.optJSONArray("address");
        // Only the three required arrays must match in length. Shorter optional arrays are
        // tolerated by the per-field length checks below.
        if (carIDs.length() != lats.length() || carIDs.length() != lons.length())
            throw new JSONException("Coherence check failed");
        for (int i = 0; i < carIDs.length(); i++) {

            String id = carIDs.getString(i);
            Car c = model.getCar(id);
            if (c == null) {
                c = new Car();
                c.setCarId(id);
                model.getCars().add(c);
            }
            // Every listed car gets the caller's flag: true for loadCars and loadCar, false for
            // the reserved car. Cars absent from this answer keep their flags.
            c.setAvailable(available);

            Location l = null;
            // A null latitude or longitude sets a null location, replacing any location the car
            // already had.
            if (!lats.isNull(i) && !lons.isNull(i)) {
                double lat = lats.getDouble(i);
                double lon = lons.getDouble(i);
                l = new Location("parser");
                l.setLatitude(lat);
                l.setLongitude(lon);
            }
            c.setLocation(l);

            // When an optional array is missing or too short, the car keeps whatever value it held
            // before for that field.
            if (models != null && models.length() > i) c.setModel(models.getString(i));
            if (brands != null && brands.length() > i) c.setBrand(brands.getString(i));
            if (numbers != null && numbers.length() > i) c.setTwistId(numbers.getString(i));
            if (passes != null && passes.length() > i) c.setPass(passes.getString(i));
            if (ests != null && ests.length() > i)
                c.setExternalStatus(Car.Status.getFromString(ests.getString(i)));
            if (ints != null && ints.length() > i)
                c.setInternalStatus(Car.Status.getFromString(ints.getString(i)));
            if (levels != null && levels.length() > i) {
                int pl = 0;
                try {
                    // Converts the raw level into a percentage of Car.MAX_FUEL_LEVEL, rounded. A
                    // level equal to half the maximum gives 50. A non-numeric entry leaves pl at
                    // 0, so the car shows 0 rather than keeping its old level.
                    pl = (int) Math.round((levels.getDouble(i) * 100) / Car.MAX_FUEL_LEVEL);
                } catch (Exception e) {
                }
                c.setFuelLevel(pl);
            }
            if (address != null && address.length() > i) c.setAddress(address.getString(i));
        }
    }

    /**
     * Rilascia l'automobile indicata rimuovendo la prenotazione.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore della chiamata.
     * @param carId id dell'automobile da rilasciare.
     */
    public static void freeCar(final Context context, final TwistServiceCallback callback, final String carId) {
        // Runs only for a logged-in user. Otherwise no request is sent and the callback is never
        // called.
        try {
            if (ApplicationModel.isLogged(context)) {

                final AsyncHttpClient loopjClient = new AsyncHttpClient();
                final User u = ApplicationModel.getInstance(context).getUser();
                final RequestParams loopjParams = new RequestParams();
                loopjParams.put("command", "freecar");
                loopjParams.put("login", u.getUsername());
                loopjParams.put("password", u.getPassword());
                loopjParams.put("localization", context.getString(R.string.localization));
                loopjParams.put("carid", carId);

                loopjClient.get(kBASE_URL, loopjParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        // A refusal leaves the reservation as it is
                        JSONObject status = TwistService.getStatus(response);
                        // An answer without a status object is treated as success. With a status,
                        // a missing code reads as 0 through optInt and counts as a refusal, just
                        // like any code other than 200.
                        if (status != null && status.optInt("code") != 200) {
                            callback.onResponseOther(UNAVAILABLE, status.optString("reason"));
                            return;
                        }
                        final ApplicationModel model = ApplicationModel.getInstance(context);
                        // The reservation is reset even when the car is not in the local list.
                        // Only the car flag and CARID depend on finding it.
                        model.resetReservation();
                        Car c = model.getCar(carId);
                        // CARID is cleared only when the released car exists locally. Otherwise it
                        // keeps its previous plate.
                        if (c != null) {
                            c.setAvailable(true);
                            CARID = "";
                        }
                        callback.onResponseOk();
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        super.onFailure(e, response);
                        callback.onResponseFailed();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Carica l'automobile con l'id indicato.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore per la chiamata.
     * @param carId l'id dell'automobile.
     */
    public static void loadCar(final Context context, final TwistServiceCallback callback, final String carId) {
        try {

            AsyncHttpClient loopjClient = new AsyncHttpClient();
            RequestParams loopjParams = new RequestParams();
            loopjParams.put("command", "getcarbyid");

            // Falls back to the guest pair when nobody is logged in, so a single car can be loaded
            // without a login.
            final User u = ApplicationModel.getInstance(context).getUser();
            if (u != null) {
                loopjParams.put("login", u.getUsername());
                loopjParams.put("password", u.getPassword());
            } else {
                loopjParams.put("login", "<GUEST_LOGIN>");
                loopjParams.put("password", "<GUEST_PASSWORD>");
            }

            loopjParams.put("localization", context.getString(R.string.localization));
            loopjParams.put("carid", carId);

            loopjClient.get(kBASE_URL, loopjParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, String response) {
                    super.onSuccess(statusCode, response);
                    try {

                        JSONObject data = TwistService.getData(response);
                        if (data != null) {
                            if (data.has("car")) {
                                JSONObject cjo = data.getJSONObject("car");

                                // The status is read only after "data.car" was found. A missing
                                // status makes getInt throw and reports a failure.
                                JSONObject status = TwistService.getStatus(response);
                                int code = status.getInt("code");
                                // On code 200 the car is merged as available. Any other code is
                                // reported as UNAVAILABLE with no message, and the model is left
                                // unchanged.
                                if (code == 200) {

                                    final ApplicationModel model = ApplicationModel.getInstance(context);
                                    parseCars(cjo, model, true);
                                    callback.onResponseOk();

                                } else callback.onResponseOther(UNAVAILABLE, null);
                            } else throw new Exception("Missing cars array");
                        } else throw new Exception("Missing data");
                    } catch (Exception e) {
                        callback.onResponseFailed();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    callback.onResponseFailed();
                }
            });
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Esegue la prenotazione di un'automobile.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore per la chiamata.
     * @param carId l'id dell'automible da prenotare.
     */
    public static void reserveCar(final Context context, final TwistServiceCallback callback, final String carId) {
        // Runs only for a logged-in user. Otherwise no request is sent and the callback is never
        // called.
        try {
            if (ApplicationModel.isLogged(context)) {

                final AsyncHttpClient loopjClient = new AsyncHttpClient();
                final User u = ApplicationModel.getInstance(context).getUser();
                final RequestParams loopjParams = new RequestParams();
                loopjParams.put("command", "setcar");
                loopjParams.put("login", u.getUsername());
                loopjParams.put("password", u.getPassword());
                loopjParams.put("localization", context.getString(R.string.localization));
                loopjParams.put("carid", carId);

                // Reservation requests go to the kBASE_URL_TEST4 endpoint, as do status, door and
                // promo calls.
                loopjClient.get(kBASE_URL_TEST4, loopjParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        try {
                            JSONObject status = TwistService.getStatus(response);
                            // A missing status object or code throws, and the catch reports
                            // onResponseFailed.
                            int code = status.getInt("code");
                            String msg = status.optString("reason");
                            if (code == 200) {

                                final ApplicationModel model = ApplicationModel.getInstance(context);
                                Car c = model.getCar(carId);
                                if (c != null) {
                                    // CARID takes the plate stored in the model for this car, and
                                    // the car is marked unavailable so map views stop offering it.
                                    CARID = c.getCarId();
                                    c.setAvailable(false);
                                }
                                else
                                {
                                    // When the server accepts a car that the local list does not
                                    // hold, CARID is cleared instead of set.
                                    CARID = "";
                                }
                                callback.onResponseOk();

                            } else callback.onResponseOther(UNAVAILABLE, msg);
                        } catch (Exception e) {
                            callback.onResponseFailed();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        super.onFailure(e, response);
                        callback.onResponseFailed();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Controlla la versione dell'applicazione installata.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore della chiamta.
     */
    public static void checkAppVersion(final Context context, final TwistServiceCallback callback) {
        try {
            AsyncHttpClient loopjClient = new AsyncHttpClient();
            RequestParams loopjParams = new RequestParams();
            loopjParams.put("command", "getvalidver");

            final User u = ApplicationModel.getInstance(context).getUser();
            if (u != null) {
                loopjParams.put("login", u.getUsername());
                loopjParams.put("password", u.getPassword());
            } else {
                loopjParams.put("login", "<GUEST_LOGIN>");
                loopjParams.put("password", "<GUEST_PASSWORD>");
            }

            loopjParams.put("localization", context.getString(R.string.localization));

            loopjClient.get(kBASE_URL, loopjParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    super.onSuccess(statusCode, response);
                    try {
                        JSONObject data = TwistService.getData(response);
                        // A missing "data", "version" or "android" entry throws, and the catch
                        // turns it into onResponseFailed. An unreadable answer is never taken as
                        // compatible.
                        JSONObject v = data.getJSONObject("version");
                        JSONArray ver = v.getJSONArray("android");
                        // The first entry of the "android" array is compared as the minimum
                        // accepted version code.
                        int versionWS = ver.getInt(0);

                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        int versionCode = pInfo.versionCode;
                        // For example, installed code 12 against a server minimum of 13 gives
                        // NOT_COMPATIBLE, while 13 or higher gives onResponseOk.
                        if (versionCode < versionWS) callback.onResponseOther(NOT_COMPATIBLE, null);
                        else callback.onResponseOk();
                    } catch (Exception e) {
                        callback.onResponseFailed();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    callback.onResponseFailed();
                }
            });
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Apre/Chiude le porte dell'auto.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore per la chiamata.
     * @param status status porte.
     */
    public static void openCloseCar(final Context context, final TwistServiceCallback callback, final String username, String password, DoorStatus status,final String targa, final String command) {
        // Uses the credentials passed in rather than the model's user. The request content is set
        // by the command and plate arguments.
        try {
            AsyncHttpClient loopjClient = new AsyncHttpClient();
            RequestParams loopjParams = new RequestParams();
            loopjParams.put("login", username);
            loopjParams.put("password", password);
            loopjParams.put("command", command);
            loopjParams.put("localization", context.getString(R.string.localization));
            loopjParams.put("targa", targa);

            // The command string decides both the server action and how the reply is read below.
            loopjClient.get(kBASE_URL_TEST4, loopjParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    super.onSuccess(statusCode, response);
                    try {
                        int code = 0;
                        String msg = "";
                        // Only "opentrip" takes its code from the status object. Every other
                        // command reads it from data → carclose.
                        if(command.equals("opentrip")) {
                            JSONObject obj = TwistService.getStatus(response);
                             code = obj.getInt("code");
                             msg = obj.optString("reason");
                        } else
                        {
                            JSONObject data = TwistService.getData(response);
                            JSONObject obj = data.getJSONObject("carclose");
                            msg = obj.optString("reason");
                            // "result" arrives as array text such as ["200"]. Stripping the
                            // brackets and quotes leaves 200. Any non-numeric remainder throws
                            // NumberFormatException and ends in onResponseFailed.
                            code = Integer.parseInt(obj.optString("result").replace("[", "").replace("\"", "").replace("]", ""));
                        }

                        if (code == 200) {
                            final ApplicationModel model = ApplicationModel.getInstance(context);
                            // The car is looked up by plate. A car created when none is found is
                            // not added to the model, so its flag changes are discarded.
                            Car car = model.getCar(targa);
                            // A car missing from the list still gets its answer
                            if (car == null) car = new Car();
                            if (command.equals("carclose")) {
                                // The message text decides the outcome. "Trip closed" is the only
                                // carclose reply that frees and closes the car.
                                if (msg.equals("Trip closed")) {
                                    car.setAvailable(true);
                                    car.setOpen(false);
                                    callback.onResponseOk();
                                } else if (msg.equals("Car parked")) {
                                    car.setAvailable(false);
                                    car.setOpen(true);
                                    if (context.getString(R.string.localization).equals("it")) {
                                        msg = "Auto parcheggiata";
                                        callback.onResponseOther(UNAVAILABLE, msg);
                                    } else {
                                        callback.onResponseOther(UNAVAILABLE, msg);
                                    }
                                } else if (msg.equals("Car unparked")) {
                                    car.setAvailable(false);
                                    car.setOpen(true);
                                    if (context.getString(R.string.localization).equals("it")) {
                                        msg = "Sosta terminata";
                                        callback.onResponseOther(UNAVAILABLE, msg);
                                    } else {
                                        msg = "Stop terminated";
                                        callback.onResponseOther(UNAVAILABLE, msg);
                                    }
                                } else {
                                    // Any other carclose message with code 200 is treated as the
                                    // car still being in use and reported as success.
                                    car.setAvailable(false);
                                    car.setOpen(true);
                                    callback.onResponseOk();
                                }
                            } else {
                                // Commands other than "carclose", including "opentrip", mark the
                                // car open and unavailable on code 200.
                                car.setAvailable(false);
                                car.setOpen(true);
                                callback.onResponseOk();
                            }
                        } else {
                            // A non-200 code forwards the reason text, which can be empty, under
                            // UNAVAILABLE.
                            callback.onResponseOther(UNAVAILABLE, msg);
                        }

                    } catch (Exception e) {
                        callback.onResponseFailed();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    callback.onResponseFailed();
                }
            });
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Controlla lo status dell'automobile prenotata.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore per la chiamata.
     */
    public static void getTripStatus(final Context context, final TwistServiceCallback callback, final String username, final String password, final String command) {
        // Reads the user's current car status from the server. It can add the reported car to the
        // model, sets STATUSCAR and, when a car is reported, CARID.
        try {
            AsyncHttpClient loopjClient = new AsyncHttpClient();
            RequestParams loopjParams = new RequestParams();
            // The login is upper-cased here and in no other request built in this file.
            loopjParams.put("login", username.toUpperCase());
            loopjParams.put("password", password);
            loopjParams.put("command", command);
            loopjParams.put("localization", context.getString(R.string.localization));

            loopjClient.get(kBASE_URL_TEST, loopjParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    super.onSuccess(statusCode, response);
                    try {

                        JSONObject obj = TwistService.getStatus(response);
                        final int code = obj.getInt("code");
                        final String msg = obj.optString("reason");
                        if (code == 200) {
                            JSONObject data = TwistService.getData(response);
                            if (data != null) {
                                if (data.has("getcarstatus")) {

                                    JSONObject carStatus = data.getJSONObject("getcarstatus");
                                    // Values come wrapped as array text, so brackets and quotes
                                    // are stripped, e.g. ["car reserved"] becomes car reserved.
                                    STATUSCAR = carStatus.getString("status").replace("[", "").replace("\"", "").replace("]", "");
                                    final ApplicationModel model = ApplicationModel.getInstance(context);
                                    String targa = carStatus.getString("plate").replace("[", "").replace("\"", "").replace("]", "");
                                    // For "no car" nothing else changes. CARID keeps its previous
                                    // value, and the callback still gets onResponseOk.
                                    if (STATUSCAR.equals("no car")) {

                                    } else if (!targa.isEmpty()) {
                                        Car c = model.getCar(targa);
                                        // Only a car missing from the model is built and filled. A
                                        // car already listed keeps its position, details and
                                        // flags; only CARID is updated for it.
                                        if (c == null) {
                                            c = new Car();
                                            c.setCarId(targa);
                                            // The car is added to the model before its fields are
                                            // parsed. A bad number further down throws after the
                                            // add, leaving a partly filled car in the list.
                                            model.getCars().add(c);
                                            Location l = new Location("parser");
                                            String lati = carStatus.getString("lat").replace("[", "").replace("\"", "").replace("]", "");
                                            String longit = carStatus.getString("lon").replace("[", "").replace("\"", "").replace("]", "");
                                            // parseDouble throws on an empty or non-numeric value,
                                            // and the outer catch then reports onResponseFailed.
                                            double lat = Double.parseDouble(lati);
                                            double lon = Double.parseDouble(longit);
                                            l.setLatitude(lat);
                                            l.setLongitude(lon);
                                            c.setLocation(l);
                                            c.setModel(carStatus.getString("modello").replace("[", "").replace("\"", "").replace("]", ""));
                                            c.setBrand(carStatus.getString("marca").replace("[", "").replace("\"", "").replace("]", ""));
                                            c.setExternalStatus(Car.Status.getFromString(carStatus.getString("pulizia_ext").replace("[", "").replace("\"", "").replace("]", "")));
                                            c.setInternalStatus(Car.Status.getFromString(carStatus.getString("pulizia_int").replace("[", "").replace("\"", "").replace("]", "")));
                                            c.setPass(carStatus.getString("passareac").replace("[", "").replace("\"", "").replace("]", ""));
                                            c.setAddress(carStatus.getString("address").replace("[", "").replace("\"", "").replace("]", ""));
                                            c.setTwistId(carStatus.getString("numero").replace("[", "").replace("\"", "").replace("]", ""));
                                            double livello = Double.parseDouble(carStatus.getString("livello_carburante").replace("[", "").replace("\"", "").replace("]", ""));
                                            // Same percentage rule as parseCars, but here a
                                            // non-numeric level is not caught and fails the whole
                                            // call.
                                            int pl = (int) Math.round((livello * 100) / Car.MAX_FUEL_LEVEL);
                                            c.setFuelLevel(pl);
                                            // "car running" means the car is open and in use, and
                                            // "car reserved" means closed but held. Any other
                                            // status leaves both flags at their defaults.
                                            if (STATUSCAR.equals("car running")) {
                                                c.setOpen(true);
                                                c.setAvailable(false);
                                            } else if (STATUSCAR.equals("car reserved")) {
                                                c.setOpen(false);
                                                c.setAvailable(false);
                                            } else if (STATUSCAR.equals("no car")) {
                                                c.setOpen(false);
                                                c.setAvailable(true);
                                            }
                                        }
                                        // CARID takes the reported plate whether or not the car
                                        // was newly added.
                                        CARID = targa;
                                    }
                                    callback.onResponseOk();

                                } else throw new Exception("Missing car status");
                            } else throw new Exception("Missing data");
                        } else {
                            // A non-200 code forwards the reason under UNAVAILABLE, and STATUSCAR
                            // keeps its previous value.
                            callback.onResponseOther(UNAVAILABLE, msg);
                        }
                    } catch (Exception e) {
                        callback.onResponseFailed();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    callback.onResponseFailed();
                }
            });
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Carica le tariffe dell'azienda indicata.
     *
     * Asincrona.
     *
     * @param context application context.
     * @param callback gestore per la chiamata.
     */
    public static void getTariffe(final Context context, final TwistServiceCallback callback, final String id_azienda) {
        try {
            AsyncHttpClient loopjClient = new AsyncHttpClient();
            RequestParams loopjParams = new RequestParams();
            loopjParams.put("command", "getprices");
            loopjParams.put("login", "<GUEST_LOGIN>");
            loopjParams.put("password", "<GUEST_PASSWORD>");
            loopjParams.put("localization", context.getString(R.string.localization));
            loopjParams.put("id_azienda", id_azienda);

            // Uses the fixed guest pair and the company id passed in, so prices load without a
            // login.
            loopjClient.get(kBASE_URL_TEST, loopjParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    super.onSuccess(statusCode, response);
                    try {

                        JSONObject data = TwistService.getData(response);
                        if (data != null) {
                            if (data.has("getprices")) {

                                JSONObject prices = data.getJSONObject("getprices");
                                // _tariffe is replaced before the fields are read. A missing key
                                // throws after that point and leaves a partly filled object in
                                // _tariffe, while the callback gets onResponseFailed.
                                _tariffe = new Tariffe();
                                _tariffe.setTariffeIscrizione(prices.getString("tariffe_iscrizione"));
                                _tariffe.setTariffeIscrizioneDes(prices.getString("tariffe_iscrizione_des"));
                                _tariffe.setTariffeGiorno(prices.getString("tariffe_giorno"));
                                _tariffe.setTariffeGiornoDes(prices.getString("tariffe_giorno_des"));
                                _tariffe.setTariffeKm(prices.getString("tariffe_km"));
                                _tariffe.setTariffeKmDes(prices.getString("tariffe_km_des"));
                                _tariffe.setTariffeMin(prices.getString("tariffe_min"));
                                _tariffe.setTariffeMinDes(prices.getString("tariffe_min_des"));
                                _tariffe.setTariffeOra(prices.getString("tariffe_ora"));
                                _tariffe.setTariffeOraDes(prices.getString("tariffe_ora_des"));
                                _tariffe.setTariffeSosta(prices.getString("tariffe_sosta"));
                                _tariffe.setTariffeSostaDes(prices.getString("tariffe_sosta_des"));

                                callback.onResponseOk();
                            } else throw new Exception("Missing prices");
                        } else throw new Exception("Missing data");
                    } catch (Exception e) {
                        callback.onResponseFailed();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    super.onFailure(e, response);
                    callback.onResponseFailed();
                }
            });
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * SOS call for Twist app
     *
     * @param context application context.
     * @param callback gestore della chiamata.
     */
    public static void callSosCar(final Context context, final TwistServiceCallback callback, final String numTel, String carId) {
        // Runs only for a logged-in user. Otherwise no request is sent and the callback is never
        // called.
        try {
            if (ApplicationModel.isLogged(context)) {

                final AsyncHttpClient loopjClient = new AsyncHttpClient();
                final User u = ApplicationModel.getInstance(context).getUser();
                final RequestParams loopjParams = new RequestParams();
                // The surname and the plate are each prefixed with a fixed tag enclosed in §
                // (U+00A7) characters. The name and the phone number are sent as they are.
                loopjParams.put("chCustSurName", "\u00A7"+"phe"+"\u00A7"+u.getSurname());
                loopjParams.put("chCustName", u.getName());
                // The phone number comes from the caller, not from the stored user profile.
                loopjParams.put("chCustTelNo", numTel);
                loopjParams.put("chCustLicensePlate", "\u00A7"+"carshare"+"\u00A7"+carId);

                loopjClient.get(kBASE_URL_CALL_SOS, loopjParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        try {

                            String message = "";
                            // The reply is XML. The message is the text content of the root
                            // element, and it stays empty when parsing fails.
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // Nessuna DTD: evita la risoluzione di entità esterne
                            try {
                                // When the parser does not support this feature, the exception is
                                // ignored and parsing still goes ahead. When it does support it, a
                                // reply that carries a DOCTYPE fails to parse and leaves the
                                // message empty.
                                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException e) {
                            }
                            try {
                                DocumentBuilder db = dbf.newDocumentBuilder();
                                InputSource is = new InputSource();
                                is.setCharacterStream(new StringReader(response));
                                try {
                                    // SAX and IO errors are swallowed, so a malformed reply simply
                                    // leaves the message empty.
                                    Document doc = db.parse(is);
                                    message = doc.getDocumentElement().getTextContent();
                                    System.out.println(message);
                                } catch (SAXException e) {
                                } catch (IOException e) {
                                }
                            } catch (ParserConfigurationException e1) {
                            }

                            // Success requires the acknowledgement text somewhere in the message.
                            // Everything else counts as a refusal or a failure.
                            if(message.contains(SOS_WS_OK))
                            {
                                callback.onResponseOk();
                            } else
                            {
                                // Each recognised rejection forwards the whole message under
                                // UNAVAILABLE. Only an empty message, meaning an unparsed reply,
                                // becomes onResponseFailed.
                                if(message.contains(SURNAME_NOT_VALID)) callback.onResponseOther(UNAVAILABLE, message);
                                else if(message.contains(NAME_NOT_VALID)) callback.onResponseOther(UNAVAILABLE, message);
                                else if(message.contains(PHONE_NOT_VALID)) callback.onResponseOther(UNAVAILABLE, message);
                                else if(message.contains(TARGA_NOT_VALID)) callback.onResponseOther(UNAVAILABLE, message);
                                // an unreadable answer fails, any other message is shown as it is
                                else if("".equals(message)) callback.onResponseFailed();
                                else callback.onResponseOther(UNAVAILABLE, message);
                            }

                        } catch (Exception e) {
                            callback.onResponseFailed();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        super.onFailure(e, response);
                        callback.onResponseFailed();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }

    /**
     * Promo code for Twist app
     *
     * @param context application context.
     * @param callback gestore della chiamata.
     */
    public static void promoCode(final Context context, final TwistServiceCallback callback, final String promoCode) {
        try {
            // Runs only for a logged-in user. Otherwise no request is sent and the callback is
            // never called.
            if (ApplicationModel.isLogged(context)) {

                final AsyncHttpClient loopjClient = new AsyncHttpClient();
                final User u = ApplicationModel.getInstance(context).getUser();
                final RequestParams loopjParams = new RequestParams();
                loopjParams.put("login", u.getUsername());
                loopjParams.put("password", u.getPassword());
                loopjParams.put("command", "promocode");
                loopjParams.put("promocode", promoCode);
                loopjParams.put("localization", context.getString(R.string.localization));

                // The promo code is sent with the user's credentials to the kBASE_URL_TEST4
                // endpoint.
                loopjClient.get(kBASE_URL_TEST4, loopjParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        try{
                            JSONObject status = TwistService.getStatus(response);
                            final int code = status.getInt("code");
                            // Only code 200 succeeds. Every other code gives onResponseFailed
                            // rather than onResponseOther, so the server's reason never reaches
                            // the caller.
                            if(code == 200)
                            {
                                callback.onResponseOk();
                            } else
                            {
                                callback.onResponseFailed();
                            }
                        }catch (Exception e) {
                            callback.onResponseFailed();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        super.onFailure(e, response);
                        callback.onResponseFailed();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("TwistService", e.getMessage());
            callback.onResponseFailed();
        }
    }


}
