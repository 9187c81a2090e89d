/*
 * Checks the car detail that a marker tap opens in the bubble container: its data reloaded from
 * the server, the distance and walking time in the chosen unit, the ways it closes, and the
 * navigation intent it starts. Each test launches with the device placed by AppTest or moved by
 * setLocation first.
 */
package it.quaravan.twist.reservationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.quaravan.twist.reservationapp.controller.CarDetailFragment;
import it.quaravan.twist.reservationapp.model.ApplicationModel;

import org.junit.Test;

public class CarDetailTest extends AppTest {

    /**
     * Null once the detail has been closed, which the closing tests rely on.
     */
    private CarDetailFragment detail() {
        return (CarDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bubble_container);
    }

    @Test
    public void aTappedCarShowsItsDetailReloadedFromTheServer() throws Exception {
        launch();
        // the server knows better by now: 21 of 35 litres
        ws.seed().getJSONArray("cars").getJSONObject(0).put("litri", 21);

        tapCar("EX001AA");
        waitFor(() -> "60%".equals(text(R.id.text_fuellevel)));

        assertEquals("101", text(R.id.text_twistid));
        assertEquals("EX001AA", text(R.id.text_carid));
        assertEquals("Piazza del Duomo 1, Milan...", text(R.id.tvCarAddress));
        assertEquals(string(R.string.cardetail_distance_m, 6, 0), text(R.id.tvCarDistance));
        // Index 1 of getCompoundDrawables is the top drawable: each status label must show its
        // icon above the text.
        assertNotNull(((TextView) view(R.id.cardetail_internalstatus)).getCompoundDrawables()[1]);
        assertNotNull(((TextView) view(R.id.cardetail_externalstatus)).getCompoundDrawables()[1]);
        assertEquals(R.drawable.annotation_blue_small, marker("EX001AA").getIcon().getResourceId());
        // While the detail is open, the map cannot be scrolled by gestures, and the tapped car
        // shows the small blue icon.
        assertFalse(map().getUiSettings().isScrollGesturesEnabled());
    }

    @Test
    public void distancesFollowTheChosenUnit() {
        // 0.01575 degrees of latitude north of the car is about 1751 m: 1.75 km, or 1751 / 1609.34
        // = 1.0882 mi, and 23 minutes on foot either way.
        setLocation(45.4800, 9.1900);
        launch();

        tapCar("EX001AA");
        // Waits for the resumed fragment, not just its view, before reading the distance.
        waitFor(() -> detail() != null && detail().isResumed() && view(R.id.tvCarDistance) != null);
        // 1751 m in kilometres, 23 minutes on foot at 4.5 km/h
        assertEquals(string(R.string.cardetail_distance_km, 1.75f, 23), text(R.id.tvCarDistance));
        assertTrue(car("EX001AA").isLongDistance());
        activity.onCloseDetailButtonClicked(null);
        idle();

        ApplicationModel.getInstance(activity).setDistanceUnit(ApplicationModel.DistanceUnit.MILES);
        tapCar("EX001AA");
        waitFor(() -> detail() != null && view(R.id.tvCarDistance) != null);
        assertEquals(string(R.string.cardetail_distance_mi, 1.0882f, 23), text(R.id.tvCarDistance));
    }

    @Test
    public void theDetailClosesOnAMapTapTheBackKeyOrItsButton() {
        launch();
        tapCar("EX001AA");
        waitFor(() -> view(R.id.text_twistid) != null);
        // A tap on the map away from any marker closes the detail, and the marker returns to the
        // full-size blue icon.
        map().tapMap(new LatLng(HOME_LAT, HOME_LON));
        idle();
        assertNull(detail());
        assertEquals(R.drawable.annotation_blue, marker("EX001AA").getIcon().getResourceId());

        tapCar("EX001AA");
        waitFor(() -> view(R.id.text_twistid) != null);
        // The first back key clears the detail's content, and the second removes the fragment
        // itself without finishing the activity.
        activity.onBackPressed();
        idle();
        assertNull(view(R.id.text_twistid));
        activity.onBackPressed();
        idle();
        assertNull(detail());
        assertFalse(activity.isFinishing());

        tapCar("EX001AA");
        waitFor(() -> view(R.id.text_twistid) != null);
        button("X").performClick();
        idle();
        assertNull(detail());
    }

    @Test
    public void navigationGoesFromTheUserToTheCar() {
        launch();
        tapCar("EX001AA");
        waitFor(() -> view(R.id.butGetDistance) != null);

        touch(view(R.id.butGetDistance));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The start address is the user's position as doubles print it (9.1900 becomes 9.19), and
        // the destination is the car's position.
        assertEquals("http://maps.google.com/maps?saddr=45.4642,9.19&daddr=45.46425,9.19005", intent.getDataString());
    }
}
