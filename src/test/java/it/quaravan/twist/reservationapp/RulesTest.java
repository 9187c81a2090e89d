/*
 * Checks how TwistService answers each kind of request, plus two model rules. Each service test
 * starts one request through answer(), blocks in await() and compares the whole list of callbacks
 * as a string, so an extra, missing or wrong callback fails the same way. Server state is prepared
 * with serverCall commands such as setcar and opentrip, and loggedIn blocks until ApplicationModel
 * reports a login. The last two tests call no service: one covers Reservation ordering and status
 * words, the other TwistClusteringAlgorithm grouping by zoom.
 */
package it.quaravan.twist.reservationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;

import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;
import it.quaravan.twist.reservationapp.model.CarClusterItem;
import it.quaravan.twist.reservationapp.model.Reservation;
import it.quaravan.twist.reservationapp.model.User;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;
import it.quaravan.twist.reservationapp.service.clustering.BoundsCluster;
import it.quaravan.twist.reservationapp.service.clustering.TwistClusteringAlgorithm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class RulesTest extends AppTest {

    /** Records what TwistService answers. */
    private static class Answers implements TwistServiceCallback {
        /**
         * Each callback appends one entry; onResponseOther joins the detail code and message with
         * a space, so a null message reads "404 null".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onResponseFailed() {
            calls.add("failed");
        }

        @Override
        public void onResponseOk() {
            calls.add("ok");
        }

        @Override
        public void onResponseOther(int detail, String message) {
            calls.add(detail + " " + message);
        }
    }

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the same Answers once it has recorded at least one callback and idle() has run, so
     * the call can sit inside an assertion.
     */
    private Answers await(Answers answers) {
        waitFor(() -> !answers.calls.isEmpty());
        idle();
        return answers;
    }

    /**
     * The callbacks of this login are never read; only the model's logged-in state ends the wait.
     */
    private void loggedIn(String username, String password) {
        TwistService.login(context(), new Answers(), username, password);
        waitFor(() -> ApplicationModel.isLogged(context()));
    }

    @Test
    public void loginAnswers() {
        assertEquals("[failed]", await(answer(a -> TwistService.login(context(), a, "mario.rossi", "no"))).calls.toString());
        assertNull(ApplicationModel.getInstance(context()).getUser());

        // a user who may not book still logs in, with the reason kept
        assertEquals("[ok]", await(answer(a -> TwistService.login(context(), a, "LUCA.BIANCHI", "Segreta2"))).calls.toString());
        // The username was sent in capitals and still logged in, and the code 403 is kept as the
        // string "403".
        User user = ApplicationModel.getInstance(context()).getUser();
        assertEquals("403", user.getStatusCode());
        assertEquals("Patente scaduta", user.getStatus());
        assertEquals("Bianchi", user.getSurname());
    }

    @Test
    public void reservationStatusAnswers() throws Exception {
        loggedIn("mario.rossi", "Segreta1");
        // With no reservation yet, the answer is detail 404 with a null message through
        // onResponseOther, not onResponseFailed.
        assertEquals("[404 null]", await(answer(a -> TwistService.getReservationStatus(context(), a))).calls.toString());

        serverCall("command=setcar&login=mario.rossi&password=Segreta1&carid=EX003CC");
        assertEquals("[ok]", await(answer(a -> TwistService.getReservationStatus(context(), a))).calls.toString());
        Reservation reservation = ApplicationModel.getInstance(context()).getUser().getReservation();
        assertEquals(900000, reservation.getDuration());
        // Start and end come within 5000 ms of each other, while the duration is read as its own
        // value, 900000.
        assertTrue(Math.abs(reservation.getReservationStartDate().getTime() - reservation.getReservationEndDate().getTime()) < 5000);
        assertTrue(!ApplicationModel.getInstance(context()).getCar("EX003CC").isAvailable());

        serverCall("command=opentrip&login=mario.rossi&password=Segreta1&targa=EX003CC");
        // CARID is set by hand so the next assertion shows that the 405 answer, given once the
        // trip is open, resets it to the empty string.
        TwistService.CARID = "EX003CC";
        assertEquals("[405 null]", await(answer(a -> TwistService.getReservationStatus(context(), a))).calls.toString());
        assertEquals("", TwistService.CARID);
    }

    @Test
    public void missingOrRefusedDataFails() throws Exception {
        assertEquals("[failed]", await(answer(a -> TwistService.getTariffe(context(), a, "7"))).calls.toString());
        // The booking is made through serverCall, not through the app, so loadCar gets detail 1
        // and no message.
        serverCall("command=setcar&login=mario.rossi&password=Segreta1&carid=EX001AA");
        // a car held by somebody else
        assertEquals("[1 null]", await(answer(a -> TwistService.loadCar(context(), a, "EX001AA"))).calls.toString());
        // luca.bianchi's login kept the status "Patente scaduta"; reserveCar refuses with detail 1
        // and that same text as the message.
        loggedIn("luca.bianchi", "Segreta2");
        assertEquals("[1 Patente scaduta]",
                await(answer(a -> TwistService.reserveCar(context(), a, "EX002BB"))).calls.toString());
    }

    @Test
    public void tripStatusAnswersOnce() {
        loggedIn("mario.rossi", "Segreta1");
        // With no car booked, getTripStatus sets the static STATUSCAR to "no car" and must call
        // back exactly once.
        Answers answers = await(answer(a -> TwistService.getTripStatus(context(), a, "mario.rossi", "Segreta1", "getcarstatus")));
        assertEquals("no car", TwistService.STATUSCAR);
        assertEquals("[ok]", answers.calls.toString());
    }

    @Test
    public void parkingAnswersInEnglish() throws Exception {
        assertEquals("[1 Car parked, 1 Stop terminated]", parkAndGoOn());
    }

    @Test
    @Config(qualifiers = "it")
    public void parkingAnswersInItalian() throws Exception {
        // Under the it qualifier the detail codes stay 1 and only the two texts change to Italian.
        assertEquals("[1 Auto parcheggiata, 1 Sosta terminata]", parkAndGoOn());
    }

    /**
     * Books and opens a trip on EX005EE, adds a matching Car to the model by hand, then sends
     * close twice, each time with a fresh Answers. The first answer is the parked text and the
     * second the stop-terminated text, and after both the Car reports open.
     */
    private String parkAndGoOn() throws Exception {
        loggedIn("mario.rossi", "Segreta1");
        serverCall("command=setcar&login=mario.rossi&password=Segreta1&carid=EX005EE");
        serverCall("command=opentrip&login=mario.rossi&password=Segreta1&targa=EX005EE");
        Car car = new Car();
        car.setCarId("EX005EE");
        ApplicationModel.getInstance(context()).getCars().add(car);
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            calls.addAll(await(answer(a -> TwistService.openCloseCar(context(), a, "mario.rossi", "Segreta1",
                    TwistService.DoorStatus.close, "EX005EE", "carclose"))).calls);
        }
        assertTrue(car.isOpen());
        return calls.toString();
    }

    @Test
    public void closingSomebodyElsesCarIsRefusedWithTheReason() {
        loggedIn("mario.rossi", "Segreta1");
        assertEquals("[1 No trip for this car]", await(answer(a -> TwistService.openCloseCar(context(), a, "mario.rossi",
                "Segreta1", TwistService.DoorStatus.close, "EX002BB", "carclose"))).calls.toString());
    }

    @Test
    public void aDoorCommandForACarMissingFromTheListIsAnswered() throws Exception {
        loggedIn("mario.rossi", "Segreta1");
        // Unlike parkAndGoOn, EX005EE is booked but never added to the model's car list, and the
        // open command must still answer ok.
        serverCall("command=setcar&login=mario.rossi&password=Segreta1&carid=EX005EE");
        assertEquals("[ok]", await(answer(a -> TwistService.openCloseCar(context(), a, "mario.rossi", "Segreta1",
                TwistService.DoorStatus.open, "EX005EE", "opentrip"))).calls.toString());
    }

    @Test
    public void reservationsOrderNewestFirstAndKeepTheirWords() {
        TreeSet<Reservation> set = new TreeSet<>();
        for (long time : new long[]{2000, 3000, 1000, 3000}) {
            Reservation reservation = new Reservation();
            reservation.setReservationStartDate(new Date(time));
            set.add(reservation);
        }
        set.add(new Reservation());
        // A TreeSet drops elements its comparator calls equal, so a size of 5 shows that both
        // reservations starting at 3000 are kept.
        assertEquals(5, set.size());
        List<Long> order = new ArrayList<>();
        for (Reservation reservation : set) {
            order.add(reservation.getReservationStartDate() == null ? null : reservation.getReservationStartDate().getTime());
        }
        // Newest start comes first, and the reservation with no start date comes last.
        assertEquals("[3000, 3000, 2000, 1000, null]", order.toString());

        // getFromString accepts lowercase, and an unknown word maps to the status whose text is
        // reservation_status_null.
        assertEquals(Reservation.Status.ACTIVE, Reservation.Status.getFromString("active"));
        assertEquals(Reservation.Status.USER_CANCELLED, Reservation.Status.getFromString("USER_CANCELLED"));
        assertEquals(R.string.reservation_status_inuse, Reservation.Status.getFromString("inuse").getStringResourceId());
        assertEquals(R.string.reservation_status_null, Reservation.Status.getFromString("sconosciuta").getStringResourceId());
    }

    private static CarClusterItem item(double lat, double lon) {
        Car car = new Car();
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        car.setLocation(location);
        return new CarClusterItem(car);
    }

    @Test
    public void carsCloserThanTheDistanceAtAZoomMakeOneCluster() {
        // a, b and c lie within 0.0003 degrees of each other, a few tens of metres; far is 0.00175
        // degrees south and 0.00305 east of a, about 300 m away.
        TwistClusteringAlgorithm<CarClusterItem> algorithm = new TwistClusteringAlgorithm<>(75);
        CarClusterItem a = item(45.46600, 9.18700);
        CarClusterItem b = item(45.46610, 9.18720);
        CarClusterItem c = item(45.46590, 9.18730);
        CarClusterItem far = item(45.46425, 9.19005);
        algorithm.addItem(a);
        algorithm.addItem(b);
        algorithm.addItem(c);
        algorithm.addItem(far);

        Set<? extends Cluster<CarClusterItem>> atSixteen = algorithm.getClusters(16.4);
        assertEquals(2, atSixteen.size());
        for (Cluster<CarClusterItem> cluster : atSixteen) {
            if (cluster.getSize() == 3) {
                // Each side of the bounds comes from the item reaching furthest: south from c
                // (45.46590), west from a (9.18700), north from b (45.46610), east from c
                // (9.18730).
                LatLngBounds bounds = ((BoundsCluster<CarClusterItem>) cluster).getBounds();
                assertEquals(45.46590, bounds.southwest.latitude, 1e-9);
                assertEquals(9.18700, bounds.southwest.longitude, 1e-9);
                assertEquals(45.46610, bounds.northeast.latitude, 1e-9);
                assertEquals(9.18730, bounds.northeast.longitude, 1e-9);
            } else {
                assertEquals(far, cluster.getItems().iterator().next());
            }
        }
        // At zoom 20 no two items are close enough, so each of the four stands alone.
        assertEquals(4, algorithm.getClusters(20).size());
        // at zoom 12 even 400 m make one cluster
        assertEquals(1, algorithm.getClusters(12).size());

        algorithm.removeItem(far);
        assertEquals(3, algorithm.getItems().size());
    }

    private interface Call {
        void with(Answers answers);
    }

    /**
     * The recorder exists before the request starts, so every callback the request makes lands in
     * it.
     */
    private Answers answer(Call call) {
        Answers answers = new Answers();
        call.with(answers);
        return answers;
    }
}
