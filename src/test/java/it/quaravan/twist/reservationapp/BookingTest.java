/*
 * Drives booking end to end through AppTest's helpers: a user logs in, taps a car, books it, then
 * opens, parks, closes or cancels it while the test web services answer. Several tests first
 * change the server's state with serverCall or ws.seed(), as another device or the website would,
 * and then check the screens, toasts and dialogs, the car flags in ApplicationModel and the static
 * CARID and STATUSCAR of TwistService. Each step that asks the server to act is followed by
 * passSeconds(10), which moves the main looper past the app's 10 s wait so the request goes out
 * and its answer arrives.
 */
package it.quaravan.twist.reservationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import it.quaravan.twist.reservationapp.controller.LoginFragment;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.service.TwistService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends AppTest {

    /** Logged in if not yet, the car tapped and booked; the 10 s wait passed. */
    private void book(String plate) {
        // Launches only when the test has not done so yet, so a test that already tapped around
        // can still call book.
        if (activity == null) {
            launch();
        }
        // A second book in the same test keeps the session it already has instead of logging in
        // again.
        if (!ApplicationModel.isLogged(activity)) {
            login("mario.rossi", "Segreta1", false);
        }
        // marker(plate) stays null until the car is drawn with its own icon rather than inside a
        // cluster, so login and marker are awaited together.
        waitFor(() -> ApplicationModel.isLogged(activity) && marker(plate) != null);
        tapCar(plate);
        waitFor(() -> view(R.id.button_book) != null);
        click(R.id.button_book);
        // Advances the looper's clock by 10 s so the app's delayed booking request runs. The
        // following wait then lasts until the booked-car screen shows both its open button and its
        // countdown.
        passSeconds(10);
        waitFor(() -> view(R.id.butOpenCar) != null && view(R.id.timeTextView) != null);
    }

    /**
     * Once the car has been opened, the booked screen offers a close button, which is what this
     * waits for.
     */
    private void openAndWait() {
        click(R.id.butOpenCar);
        passSeconds(10);
        waitFor(() -> view(R.id.butCloseCar) != null);
    }

    /**
     * Nothing further is awaited, because closing inside the area ends the trip while closing
     * outside it parks the car, and each caller checks its own outcome.
     */
    private void closeAndWait() {
        click(R.id.butCloseCar);
        passSeconds(10);
    }

    @Test
    public void bookingACarShowsItsCountdownDistanceAndAddress() {
        book("EX001AA");

        // A booking records the plate in TwistService and marks the car in the model as not
        // available.
        assertEquals("EX001AA", TwistService.CARID);
        assertFalse(car("EX001AA").isAvailable());
        assertEquals("101", text(R.id.twistIdTextView));
        assertEquals("Piazza del Duomo...", text(R.id.cardetail_address));
        // The home position is a few metres from the car, so the format receives 6 m and 0 minutes
        // on foot.
        assertEquals(string(R.string.cardetail_distance_m, 6, 0), text(R.id.cardetail_distance));
        // Minute 14 or 15 is accepted because the 10 s wait may cross a minute boundary. After 60
        // more seconds the countdown must read one minute less, 13 or 14.
        assertTrue(text(R.id.timeTextView), text(R.id.timeTextView).matches("00:1[45]:[0-5][0-9]"));
        passSeconds(60);
        assertTrue(text(R.id.timeTextView), text(R.id.timeTextView).matches("00:1[34]:[0-5][0-9]"));
        // A booked car's marker switches to the small black icon.
        assertEquals(R.drawable.annotation_black_small, marker("EX001AA").getIcon().getResourceId());
    }

    @Test
    public void bookingNeedsALoginAndAUserAllowedToBook() {
        // Without a login, pressing book opens the login form in the secondary panel instead of
        // booking.
        launch();
        tapCar("EX001AA");
        waitFor(() -> view(R.id.button_book) != null);
        click(R.id.button_book);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.secondary_panel_container) instanceof LoginFragment);

        // This user logs in but may not book: the server's reason, "Patente scaduta", is shown in
        // an alert built from message_booking_failed, and the car stays available.
        loginForm("luca.bianchi", "Segreta2", false);
        waitFor(() -> ApplicationModel.isLogged(activity));
        tapCar("EX001AA");
        waitFor(() -> view(R.id.button_book) != null);
        click(R.id.button_book);
        assertEquals(string(R.string.message_booking_failed, "Patente scaduta"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(car("EX001AA").isAvailable());
    }

    @Test
    public void aSecondBookingIsRefused() throws Exception {
        // A reservation for EX005EE exists on the server before start, so after login the app
        // opens the booked-car screen for it.
        serverCall("command=setcar&login=mario.rossi&password=Segreta1&carid=EX005EE");
        launch();
        login("mario.rossi", "Segreta1", false);
        waitFor(() -> ApplicationModel.isLogged(activity) && view(R.id.butOpenCar) != null);
        // Calls the detail's close handler directly, with no view, to get back to the map.
        activity.onCloseDetailButtonClicked(null);
        idle();

        tapCar("EX001AA");
        waitFor(() -> view(R.id.button_book) != null);
        click(R.id.button_book);
        passSeconds(10);
        // The server refuses a second reservation, and the app reports it with the
        // message_booking_active toast.
        waitFor(() -> string(R.string.message_booking_active).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(car("EX001AA").isAvailable());
    }

    @Test
    public void theBookedCarOpensNearAndClosesInsideTheArea() throws Exception {
        // The home position lies inside the area, so the second close ends the trip.
        book("EX001AA");

        openAndWait();
        assertTrue(car("EX001AA").isOpen());
        // rlCarReady is the part of the booked screen shown once the car is open.
        assertEquals(View.VISIBLE, view(R.id.rlCarReady).getVisibility());

        closeAndWait();
        waitFor(() -> view(R.id.button_book) != null);
        assertTrue(car("EX001AA").isAvailable());
        assertFalse(car("EX001AA").isOpen());
        // After the trip ends, the car is available and closed again, and the user holds no
        // reservation.
        assertEquals(null, ApplicationModel.getInstance(activity).getUser().getReservation());
    }

    @Test
    public void fiftyMetresAwayTheBookedCarIsFarAndTheFarScreenShowsTheWay() {
        // 100 m from the car: metres for an available car, kilometres and too far once booked
        setLocation(45.46515, 9.19005);
        // The car is 0.0009 degrees of latitude south, about 100 m, which is walked in about 1.3
        // min and formatted as 100 and 1.
        launch();
        tapCar("EX001AA");
        waitFor(() -> view(R.id.tvCarDistance) != null);
        assertEquals(string(R.string.cardetail_distance_m, 100, 1), text(R.id.tvCarDistance));
        assertFalse(car("EX001AA").isLongDistance());
        activity.onCloseDetailButtonClicked(null);
        book("EX001AA");
        assertEquals(string(R.string.cardetail_distance_km, 0.1f, 1), text(R.id.cardetail_distance));
        assertTrue(car("EX001AA").isLongDistance());

        // Opening a far car shows the far screen with the car's address and a disabled open button
        // instead of opening it.
        click(R.id.butOpenCar);
        waitFor(() -> view(R.id.tvMessageDist) != null);
        assertEquals("Piazza del Duomo...", text(R.id.tvCarAddress));
        assertFalse(view(R.id.butOpenCar).isEnabled());
        // The map button starts a navigation intent from the user's position to the car's.
        touch(view(R.id.butOpenMap));
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?saddr=45.46515,9.19005&daddr=45.46425,9.19005", navigation.getDataString());

        // Closing the far screen leads back to the booked screen, and the car has not been opened.
        click(R.id.butClose);
        waitFor(() -> view(R.id.timeTextView) != null);
        assertFalse(car("EX001AA").isOpen());
    }

    @Test
    public void inMilesTooTheBookedCarFiftyMetresAwayIsFar() {
        setLocation(45.46515, 9.19005);
        launch();
        // The same 100 m booking, with distances in miles, still counts as long distance and leads
        // to the far screen.
        ApplicationModel.getInstance(activity).setDistanceUnit(ApplicationModel.DistanceUnit.MILES);
        book("EX001AA");
        assertTrue(car("EX001AA").isLongDistance());
        click(R.id.butOpenCar);
        waitFor(() -> view(R.id.tvMessageDist) != null);
    }

    @Test
    public void aBookingWhoseTripStatusIsRefusedSaysWhy() throws Exception {
        launch();
        login("mario.rossi", "Segreta1", false);
        waitFor(() -> ApplicationModel.isLogged(activity) && marker("EX001AA") != null);
        tapCar("EX001AA");
        waitFor(() -> view(R.id.button_book) != null);
        // the password was changed on the website meanwhile
        ws.seed().getJSONArray("users").getJSONObject(0).put("password", "Nuova1");
        click(R.id.button_book);
        // The progress dialog is taken right after the tap, before the wait, so that its dismissal
        // can be checked afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        passSeconds(10);
        // The server's own message becomes the toast text, the progress dialog closes, and the car
        // stays available.
        waitFor(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertTrue(car("EX001AA").isAvailable());
    }

    @Test
    public void aDetailClosedDuringTheWaitNeitherBooksNorOpens() {
        launch();
        login("mario.rossi", "Segreta1", false);
        waitFor(() -> ApplicationModel.isLogged(activity) && marker("EX001AA") != null);
        tapCar("EX001AA");
        waitFor(() -> view(R.id.button_book) != null);
        click(R.id.button_book);
        // The dialog shown by the book tap; after a refresh closes the detail, it must be
        // dismissed and no booking made.
        Dialog progress = ShadowDialog.getLatestDialog();
        // a refresh closes the detail during the 10 s wait
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        passSeconds(10);
        idle();
        assertFalse(progress.isShowing());
        assertTrue(car("EX001AA").isAvailable());

        // Same check for opening: a refresh during the open wait leaves the car closed and returns
        // to the booked screen.
        book("EX001AA");
        click(R.id.butOpenCar);
        progress = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        passSeconds(10);
        waitFor(() -> view(R.id.butOpenCar) != null);
        idle();
        assertFalse(progress.isShowing());
        assertFalse(car("EX001AA").isOpen());
    }

    @Test
    public void outsideTheAreaTheCarParksAndGoesOn() {
        // This position is outside the area, so closing the car parks it instead of ending the
        // trip.
        setLocation(45.4620, 9.2600);
        book("EX005EE");
        openAndWait();

        closeAndWait();
        waitFor(() -> "Car parked".equals(ShadowToast.getTextOfLatestToast()));
        // While parked, the car is stopped and the close button stays, so a second close is
        // possible.
        assertTrue(car("EX005EE").isStopped());
        assertNotNull(view(R.id.butCloseCar));

        closeAndWait();
        waitFor(() -> "Stop terminated".equals(ShadowToast.getTextOfLatestToast()));
        // The second close ends the stop: the car is open again and still booked.
        assertTrue(car("EX005EE").isOpen());
        assertFalse(car("EX005EE").isAvailable());
    }

    @Test
    public void aBookingIsCancelledOnlyWhenConfirmed() {
        book("EX001AA");

        // The remove button first asks for confirmation (button_back shows). button_back withdraws
        // the request and the car stays booked.
        click(R.id.butRemoveReservation);
        waitFor(() -> view(R.id.button_back) != null);
        click(R.id.button_back);
        waitFor(() -> view(R.id.button_back) == null);
        assertFalse(car("EX001AA").isAvailable());

        click(R.id.butRemoveReservation);
        waitFor(() -> view(R.id.button_back) != null);
        // Pressing remove again while the confirmation shows confirms it: the reservation is
        // cancelled and the car detail with its book button returns.
        click(R.id.butRemoveReservation);
        waitFor(() -> view(R.id.button_book) != null);
        button("X").performClick();
        idle();
        assertTrue(car("EX001AA").isAvailable());
        // Once the detail is closed with X, the cancelled car's marker is the normal blue icon
        // again.
        assertEquals(R.drawable.annotation_blue, marker("EX001AA").getIcon().getResourceId());
    }

    @Test
    public void aReservationTurnedIntoATripElsewhereIsNotCancelled() throws Exception {
        book("EX001AA");
        click(R.id.butRemoveReservation);
        waitFor(() -> view(R.id.button_back) != null);
        // While the confirmation shows, the server turns the reservation into a trip. Confirming
        // then gets the server's refusal, and the car stays unavailable.
        passSeconds(1);
        serverCall("command=opentrip&login=mario.rossi&password=Segreta1&targa=EX001AA");
        click(R.id.butRemoveReservation);
        waitFor(() -> "No reservation for this car".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(car("EX001AA").isAvailable());
    }

    @Test
    public void aReservationMadeElsewhereOpensAtStartAndIsPolled() throws Exception {
        // A server-side reservation plus remembered credentials make the app log in at start and
        // open the booked screen for EX002BB, twist id 102.
        serverCall("command=setcar&login=mario.rossi&password=Segreta1&carid=EX002BB");
        rememberUser("mario.rossi", "Segreta1");
        launch();
        waitFor(() -> view(R.id.twistIdTextView) != null && "102".equals(text(R.id.twistIdTextView)));
        assertEquals("Via Dante 2, Mil...", text(R.id.cardetail_address));

        // the booked-car screen asks the server again every 10 s
        ws.seed().getJSONArray("cars").getJSONObject(1).put("address", "Via Dante 8");
        // Real time bounds the loop, because idle() runs frames at about real pace: 12 s covers
        // one 10 s poll, after which the new address, short enough to be shown whole, replaces the
        // cut one.
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end && !"Via Dante 8".equals(text(R.id.cardetail_address))) {
            idle();
        }
        assertEquals("Via Dante 8", text(R.id.cardetail_address));
    }

    @Test
    public void aRunningTripIsRestoredWithTheMap() throws Exception {
        // A reservation made into a running trip on the server: at start the app reads its status
        // as "car running".
        serverCall("command=setcar&login=mario.rossi&password=Segreta1&carid=EX002BB");
        serverCall("command=opentrip&login=mario.rossi&password=Segreta1&targa=EX002BB");
        rememberUser("mario.rossi", "Segreta1");
        launch();
        waitFor(() -> "car running".equals(TwistService.STATUSCAR));

        // A refresh restores the trip screen with its close button. The model then holds the car
        // exactly once, so restoring added no duplicate.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> view(R.id.butCloseCar) != null);
        assertEquals("EX002BB", TwistService.CARID);
        assertTrue(car("EX002BB").isOpen());
        assertEquals(1, ApplicationModel.getInstance(activity).getCars().stream().filter(c -> "EX002BB".equals(c.getCarId())).count());
    }
}
