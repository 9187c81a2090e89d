package it.quaravan.twist.reservationapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;
import it.quaravan.twist.reservationapp.service.PreferencesService;
import it.quaravan.twist.reservationapp.service.TwistService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import standin.webservices.CarshareWebServices;

/**
 * Starts the app as a user's phone would: the stand-in web services, a device location near the
 * cars, then MainActivity; helpers press what a user presses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAsyncHttpResponseHandler.class)
public abstract class AppTest {

    protected static final double HOME_LAT = 45.4642;
    protected static final double HOME_LON = 9.1900;

    protected CarshareWebServices ws;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        ws = CarshareWebServices.start();
        ws.reset();
        ShadowAsyncHttpResponseHandler.HELD.clear();
        // The app's singletons live as long as the process: a new test is a new process.
        setStatic(ApplicationModel.class, "model", null);
        setStatic(PreferencesService.class, "instance", null);
        TwistService.CARID = "";
        TwistService.STATUSCAR = "";
        TwistService.ISAVAILABLE = false;
        setLocation(HOME_LAT, HOME_LON);
    }

    /**
     * Closes the app as a phone does (pause, stop, destroy), so that its screens stop their sync
     * timers and poll no later test's stand-in.
     */
    @After
    public void closeApp() {
        if (controller != null && !activity.isDestroyed()) {
            controller.close();
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** Launches MainActivity and waits until the cars are on the map. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !map().getMarkers().isEmpty());
        return activity;
    }

    protected GoogleMap map() {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    protected Car car(String plate) {
        return ApplicationModel.getInstance(activity).getCar(plate);
    }

    protected Marker marker(String plate) {
        Car car = car(plate);
        for (Marker marker : map().getMarkers()) {
            // a car's own marker, not a cluster's
            if (marker.getIcon().getResourceId() != 0 && marker.getPosition().latitude == car.getLocation().getLatitude()
                    && marker.getPosition().longitude == car.getLocation().getLongitude()) {
                return marker;
            }
        }
        return null;
    }

    protected void tapCar(String plate) {
        map().tapMarker(marker(plate));
        idle();
    }

    /**
     * Runs the main looper as a phone's main thread would, until the condition holds; 30 s at most
     * (the first start in a test run loads and instruments the HTTP client). Frames pass about as
     * fast as real time.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        long nextFrame = 0;
        while (true) {
            if (System.currentTimeMillis() >= nextFrame) {
                frame();
                nextFrame = System.currentTimeMillis() + 16;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; cars: " + ApplicationModel.getInstance(RuntimeEnvironment.getApplication()).getCars().size()
                        + ", markers: " + (activity == null ? 0 : map().getMarkers().size()));
            }
        }
    }

    /** Lets the pending answers of the stand-in arrive, and 300 ms of frames pass. */
    protected void idle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    private Bitmap screen;

    /**
     * One 16 ms frame of a phone's display: the main looper's time passes and the window is drawn,
     * which moves sliding panels and smooth scrolls on (they advance in computeScroll).
     */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View decor = activity == null ? null : activity.getWindow().getDecorView();
        if (decor == null || decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        if (screen == null || screen.getWidth() != decor.getWidth() || screen.getHeight() != decor.getHeight()) {
            screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(screen));
    }

    protected void passSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        idle();
    }

    protected String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    /** The visible button of the drawer (or any screen) that shows this text. */
    protected Button button(int textId) {
        return button(activity.getString(textId));
    }

    protected Button button(String text) {
        Button button = find(activity.getWindow().getDecorView(), text);
        assertTrue("no button " + text, button != null);
        return button;
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && view.isShown() && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Sets up the stand-in's state as another device of the user would. */
    protected void serverCall(String query) throws Exception {
        java.net.URL url = new java.net.URL(System.getProperty("twist.webservices") + "/_awb.php?" + query);
        url.openStream().close();
    }

    /** Remembered credentials, so that the app logs in at its start. */
    protected void rememberUser(String username, String password) {
        PreferencesService preferences = PreferencesService.getInstance(RuntimeEnvironment.getApplication());
        preferences.putCredentials(username, password);
        preferences.putBoolean(PreferencesService.KEY_AUTOLOGIN, true);
    }

    /** Taps the drawer's handle, and lets the drawer slide open. */
    protected void openDrawer() {
        click(R.id.drawer_handle);
        passSeconds(1);
    }

    /** Once the open screen has slid in, the back key, and the time for a closing drawer to slide away. */
    protected void back() {
        passSeconds(1);
        activity.onBackPressed();
        passSeconds(1);
    }

    /** A finger down and up on the view. */
    protected void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Logs in through the drawer's login button and the login form. */
    protected void login(String username, String password, boolean remember) {
        button(R.string.button_drawer_login).performClick();
        idle();
        loginForm(username, password, remember);
    }

    /** Fills the open login form and presses its login button. */
    protected void loginForm(String username, String password, boolean remember) {
        ((EditText) view(R.id.field_username)).setText(username);
        ((EditText) view(R.id.field_password)).setText(password);
        ((android.widget.CheckBox) view(R.id.check_remember)).setChecked(remember);
        click(R.id.button_login);
        idle();
    }

}
