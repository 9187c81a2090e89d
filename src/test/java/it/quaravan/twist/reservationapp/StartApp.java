/*
 * Starts the app as a phone would and reports its first screen. CarshareWebServices is started,
 * GPS is enabled with a fixed location, and MainActivity is brought to visible; the main looper is
 * then pumped in real time until the map's marker count stops changing. It prints the markers with
 * the cars at their exact positions, the drawer's login text and any open dialog, then saves the
 * window as a PNG. The ShadowAsyncHttpResponseHandler shadow keeps the HTTP handlers reachable
 * while answers wait.
 */
package it.quaravan.twist.reservationapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.webservices.CarshareWebServices;

/**
 * The start (README): the stand-in web services, a device location near their cars, then
 * MainActivity as a phone starts it. Prints what the first screen shows and writes
 * target/start.png. Run only on request: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAsyncHttpResponseHandler.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CarshareWebServices.start();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider and the fix are in place before MainActivity is built, so the location
        // exists when the activity starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.4642);
        location.setLongitude(9.1900);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // the main looper runs on as a phone's would, a frame every 16 ms, until the markers stand
        // still for half a second
        long end = System.currentTimeMillis() + 30000;
        // settled starts at Long.MAX_VALUE, so if the count never changes only the 30 s limit ends
        // the loop; each change moves the end to 500 ms later.
        long settled = Long.MAX_VALUE;
        int markers = 0;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() < settled) {
            // idleFor moves the looper's clock forward one 16 ms frame and runs what is due; the
            // inner loop then runs whatever is posted during the next 16 ms of real time, such as
            // answers from HTTP threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            long frame = System.currentTimeMillis() + 16;
            while (System.currentTimeMillis() < frame) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (map.getMarkers().size() != markers) {
                markers = map.getMarkers().size();
                settled = System.currentTimeMillis() + 500;
            }
        }

        System.out.println("Map: " + map.getMarkers().size() + " markers, camera at " + map.getCameraPosition().target
                + ", zoom " + map.getCameraPosition().zoom);
        for (Marker marker : map.getMarkers()) {
            String cars = "";
            for (Car car : ApplicationModel.getInstance(activity).getCars()) {
                // Coordinates must be exactly equal doubles; the last matching car wins, and a
                // marker at no car's position prints with an empty label.
                if (car.getLocation().getLatitude() == marker.getPosition().latitude
                        && car.getLocation().getLongitude() == marker.getPosition().longitude) {
                    cars = car.getCarId() + " (" + car.getAddress() + ")";
                }
            }
            // A bitmap icon marks a cluster; car markers use a drawable resource, as StartTest
            // checks.
            System.out.println(marker.getIcon().getBitmap() != null ? "  cluster marker at " + cars : "  car " + cars);
        }
        System.out.println("Drawer: " + (ApplicationModel.isLogged(activity)
                ? ((TextView) activity.findViewById(R.id.tvUsername)).getText() : "not logged in") + ", button '"
                + ((TextView) activity.findViewById(R.id.button_drawer_login)).getText() + "'");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + (ShadowAlertDialog.getLatestAlertDialog() == dialog
                    ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() : dialog));
        }

        View window = activity.getWindow().getDecorView();
        // The decor view must have been laid out, because Bitmap.createBitmap rejects a width or
        // height of 0.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, so the target folder must exist; PNG is
        // lossless and ignores the quality value 100.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
