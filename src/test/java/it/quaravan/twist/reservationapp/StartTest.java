/*
 * Runs MainActivity against the seeded web service and checks what the user sees at start: the
 * free cars and their clustering, the camera around the user, the outdated-app message, an
 * advertisement kept for the next start, refreshing, zooming into a cluster, automatic login, the
 * request for location settings and the back button closing the drawers. All tests except the
 * outdated one start through launch() and read the activity, map and markers through inherited
 * helpers. ws.seed() changes the server's data before or between requests.
 */
package it.quaravan.twist.reservationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.service.AdvertisementDL;
import it.quaravan.twist.reservationapp.service.PreferencesService;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheFreeCarsAroundTheUser() {
        launch();

        // EX002BB, EX003CC and EX004DD share the cluster marker, which is why EX002BB has no
        // marker of its own.
        assertEquals(5, ApplicationModel.getInstance(activity).getCars().size());
        // EX001AA and EX005EE stand alone, the three cars in Via Dante make one cluster
        assertEquals(3, map().getMarkers().size());
        assertEquals(R.drawable.annotation_blue, marker("EX001AA").getIcon().getResourceId());
        assertNotNull(marker("EX005EE"));
        assertNull(marker("EX002BB"));
        // 0.0005 degrees is about 55 m of latitude, the tolerance for centring on the user.
        CameraPosition camera = map().getCameraPosition();
        assertEquals(HOME_LAT, camera.target.latitude, 0.0005);
        assertEquals(HOME_LON, camera.target.longitude, 0.0005);
        // the default radius of 250 m fills the map
        assertTrue(map().getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(HOME_LAT + 0.002, HOME_LON)));
        assertFalse(map().getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(HOME_LAT + 0.01, HOME_LON)));
    }

    @Test
    public void anOutdatedAppSaysSoAndLoadsNoCar() throws Exception {
        // minimumVersion is raised before the activity exists, so the first version check already
        // fails; setup() runs the whole lifecycle up to visible.
        ws.seed().put("minimumVersion", 99);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && string(R.string.message_app_outdated).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        idle();
        // No car is loaded after the message, so the map holds no marker.
        assertTrue(map().getMarkers().isEmpty());
    }

    @Test
    public void anAdvertisementSavedByAStartShowsAtTheNextUntilTouched() {
        launch();
        // Nothing is saved yet on the first start, so the frame stays hidden; the test then waits
        // for the download to store an advertisement before destroying the activity.
        assertEquals(View.GONE, view(R.id.advFL).getVisibility());
        waitFor(() -> AdvertisementDL.doesAdvertisementExist(activity));
        controller.pause().stop().destroy();

        launch();
        assertEquals(View.VISIBLE, view(R.id.advFL).getVisibility());
        ImageView image = view(R.id.advIV);
        assertNotNull(image.getDrawable());
        long now = SystemClock.uptimeMillis();
        // The press alone keeps the frame shown; only the release 50 ms later hides it.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, view(R.id.advFL).getVisibility());
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, view(R.id.advFL).getVisibility());
    }

    @Test
    public void refreshReloadsTheCars() throws Exception {
        launch();
        ws.seed().getJSONArray("cars").getJSONObject(4).put("lat", 45.4700).put("lon", 9.2000);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The wait covers both the model's new latitude and EX005EE still having its own marker
        // after the reload.
        waitFor(() -> car("EX005EE").getLocation().getLatitude() == 45.4700 && marker("EX005EE") != null);
        assertEquals(3, map().getMarkers().size());

        // the answer comes after the app has gone to the background
        ws.seed().getJSONArray("cars").getJSONObject(4).put("lat", 45.4710);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Pausing and stopping right after the click makes the answer arrive while the app is in
        // the background; the model must still take the new latitude.
        controller.pause().stop();
        waitFor(() -> car("EX005EE").getLocation().getLatitude() == 45.4710);
        idle();
    }

    @Test
    public void aTapOnAClusterZoomsToItsCars() {
        launch();
        Marker cluster = null;
        // The cluster is found as the marker drawn from a bitmap, since car markers use drawable
        // resources; the last such marker is kept.
        for (Marker marker : map().getMarkers()) {
            if (marker.getIcon().getBitmap() != null) {
                cluster = marker;
            }
        }
        assertNotNull(cluster);
        float zoom = map().getCameraPosition().zoom;

        map().tapMarker(cluster);
        waitFor(() -> marker("EX002BB") != null && marker("EX003CC") != null && marker("EX004DD") != null);

        // Each zoom step doubles the scale, so more than 2 steps shows the cars over four times
        // larger.
        assertTrue(map().getCameraPosition().zoom > zoom + 2);
        LatLng target = map().getCameraPosition().target;
        // The target must lie in a box of 0.0002 by 0.0003 degrees around the cluster's cars, so
        // the tap also re-centres the camera.
        assertTrue(target.latitude > 45.4659 && target.latitude < 45.4661);
        assertTrue(target.longitude > 9.1870 && target.longitude < 9.1873);
    }

    @Test
    public void savedCredentialsLogInAtStart() {
        PreferencesService preferences = PreferencesService.getInstance(RuntimeEnvironment.getApplication());
        // Credentials and the autologin flag are stored before launch, so the login happens during
        // start without user input.
        preferences.putCredentials("mario.rossi", "Segreta1");
        preferences.putBoolean(PreferencesService.KEY_AUTOLOGIN, true);

        launch();
        waitFor(() -> ApplicationModel.isLogged(activity));
        idle();

        assertEquals(View.VISIBLE, view(R.id.llLogin).getVisibility());
        assertTrue(text(R.id.tvUsername).contains("Mario"));
        assertEquals(string(R.string.button_drawer_logout), text(R.id.button_drawer_login));
        assertTrue(view(R.id.button_drawer_bookings).isEnabled());
    }

    @Test
    public void withLocationOffTheUserIsAskedAndTheMapFollowsAfterwards() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch();
        // With both providers off, launch must ask for the location settings screen through
        // startActivityForResult.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.getAction());
        // no location: the default position
        assertEquals(45.464161, map().getCameraPosition().target.latitude, 0.0005);

        // GPS comes on before the settings result is delivered; a fresh fix and a refresh then
        // move the camera to longitude 9.2600.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        setLocation(45.4620, 9.2600);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> Math.abs(map().getCameraPosition().target.longitude - 9.2600) < 0.0005);
    }

    @Test
    public void backClosesTheDrawersThenLeaves() {
        launch();
        SlidingUpPanelLayout drawer = view(R.id.sliding_layout);
        SlidingUpPanelLayout secondary = view(R.id.secondary_sliding_layout);
        drawer.expandPanel();
        button(R.string.button_drawer_settings).performClick();
        drawUntil(() -> drawer.isPanelExpanded() && secondary.isPanelExpanded());

        // Each back press closes only the topmost open panel; the third press, with both panels
        // closed, finishes the activity.
        activity.onBackPressed();
        drawUntil(() -> !secondary.isPanelExpanded());
        assertTrue(drawer.isPanelExpanded());

        activity.onBackPressed();
        drawUntil(() -> !drawer.isPanelExpanded());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The sliding panels move as the window is drawn. */
    private void drawUntil(BooleanSupplier condition) {
        // One bitmap of the window's size is made once and reused; every poll draws the decor view
        // into it before testing the condition.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            window.draw(new Canvas(bitmap));
            return condition.getAsBoolean();
        });
    }
}
