/*
 * Shows a booked car that the user has not opened yet: its shortened address, its identifier, a
 * distance and walking time from the current location, and a countdown over the reservation span.
 * onCreateView binds the views and handlers, then calls reloadCarData. That call recomputes the
 * long-distance flag and the address text and restarts the countdown. While the fragment is
 * started, a background timer asks the service for the reservation status every ten seconds, and
 * each successful reply reloads the car data on the UI thread. onStop cancels both timers, and the
 * next onStart schedules a new sync that fires at once.
 */
package it.quaravan.twist.reservationapp.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quaravan.twist.reservationapp.MainActivity;
import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;
import it.quaravan.twist.reservationapp.model.Reservation;
import it.quaravan.twist.reservationapp.model.User;
import it.quaravan.twist.reservationapp.service.DistanceUtils;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

import java.util.Timer;
import java.util.TimerTask;

public class BookedCarOpenFragment extends AbstractCarDetailInnerFragment {


    private Button butBack;
    private Button butOpenCar;
    private Button butRemoveReservation;
    private TextView carDetailDistance;
    private TextView carDetailAddress;
    private RelativeLayout rlCarAddress;
    private Drawable drawableTop = null;
    /**
     * Replaced on each setTimer call and cancelled in onStop, so at most one countdown writes to
     * timeTextView.
     */
    private CountDownTimer cdTimer;
    /**
     * Created in onStart and cancelled and cleared in onStop, so each start gets a fresh Timer
     * running SyncTimerTask off the UI thread.
     */
    private Timer syncTimer;
    /**
     * The car returned by getCdf() when the view was created. reloadCarData marks it unavailable,
     * reloadLocation sets its long-distance flag, and the open button reads that flag.
     */
    private Car car = null;
    private static final long TIMER_SYNC_INTERVAL=10000;  // Ten seconds
    private TextView timeTextView;
    private TextView twistIdTextView;
    private TextView distanceTextView;
    private TextView addressTextView;
    private Button buttonOpenMap;
    private RefreshableMapDataInterface refreshableMapDataObject;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_booked_car_open;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = super.onCreateView(inflater, container, savedInstanceState);
        car=getCdf().getCar();
        // The balloon belongs to the activity layout, not to this fragment's view, so it is looked
        // up through getActivity() before it gets the red balloon background.
        LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.layout_baloon);

        // The car-ready layout is hidden here, while BookedCarStopFragment passes true to show it.
        getCdf().showCarReadyLayout(false);

        drawableTop = getActivity().getResources().getDrawable(R.drawable.apri);
        l.setBackgroundResource(R.drawable.redballoon_shadow);

        // distanceTextView and carDetailDistance below look up the same id, as do addressTextView
        // and carDetailAddress, so each pair is one view.
        distanceTextView=(TextView)v.findViewById(R.id.cardetail_distance);
        addressTextView=(TextView)v.findViewById(R.id.cardetail_address);
        timeTextView=(TextView)v.findViewById(R.id.timeTextView);
        twistIdTextView=(TextView)v.findViewById(R.id.twistIdTextView);
        rlCarAddress=(RelativeLayout)v.findViewById(R.id.rlCarAddress);
        buttonOpenMap=(Button)v.findViewById(R.id.butOpenMap);
        // Navigation starts when the finger lifts, and returning true for every event makes the
        // view consume the whole gesture, so no click handling runs on it.
        buttonOpenMap.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        openNavigation();
                }

                return true;
            }
        });


        carDetailDistance=(TextView)v.findViewById(R.id.cardetail_distance);
        carDetailAddress=(TextView)v.findViewById(R.id.cardetail_address);

        // Tapping the distance text or the address text starts navigation in the same way as the
        // map button.
        carDetailDistance.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        openNavigation();
                }

                return true;
            }
        });


        carDetailAddress.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        openNavigation();
                }

                return true;
            }
        });


        butOpenCar=(Button)v.findViewById(R.id.butOpenCar);
        // A user who is not logged in is sent to MainActivity.login instead of acting on the car,
        // which requires the host activity to be a MainActivity.
        butOpenCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ApplicationModel.isLogged(getActivity().getApplicationContext())) {
                    // The long-distance flag comes from reloadLocation. In either unit it is
                    // set at 50 m or more, and then the far-car screen is shown instead of the
                    // open command.
                    if(car.isLongDistance()) {
                        getCdf().moveToBookedFarCar();
                    }else{
                        getCdf().doOpenCloseCar("opentrip");
                    }
                }else {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.login();
                }
            }
        });
        butRemoveReservation =(Button)v.findViewById(R.id.butRemoveReservation);
        // Removal goes to the detail fragment's remove-car screen, under the same login check as
        // the open button.
        butRemoveReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ApplicationModel.isLogged(getActivity().getApplicationContext())) {
                    getCdf().moveToRemoveCar();
                }else {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.login();
                }
            }
        });


        // Fills the views once before the view is returned; the sync task repeats this after each
        // successful status reply.
        reloadCarData();
        return v;
    }

    /**
     * Re-derives the screen from the cached car and does nothing when the car is null. An address
     * longer than 18 characters keeps its first 16 plus "...", so a 25-character address shows as
     * 19 characters, while one of 17 or 18 is shown whole. The countdown is restarted on every
     * call.
     */
    @Override
    public void reloadCarData() {
        super.reloadCarData();
        if (car!=null)
        {
            car.setAvailable(false);
            reloadLocation();
            String carAddress = car.getAddress();
            if (carAddress==null || carAddress.length()==0)
            {
                carAddress=getString(R.string.cardetail_notavailable_address);
            } else if (carAddress.length()>18){
                carAddress=carAddress.substring(0,16)+"...";
            }
            addressTextView.setText(carAddress);
            twistIdTextView.setText(car.getTwistId());
            setTimer();

        }
    }

    /**
     * Counts down, once per second, the span reservation end + duration − reservation start, in
     * milliseconds, always starting from the full span because the current time is not used. With
     * no reservation the span is 0, so the timer finishes at once and shows 00:00:00.
     */
    private void setTimer() {
        User user= ApplicationModel.getInstance(getCdf().getActivity()).getUser();
        Reservation r=user.getReservation();

        long l=0;

        if(r!=null){
            l=r.getReservationEndDate().getTime()+r.getDuration()- r.getReservationStartDate().getTime();
        }

        if(cdTimer!=null) {
            cdTimer.cancel();
            cdTimer=null;
        }
        cdTimer = new CountDownTimer(l, 1000) {
            public void onTick(long millisUntilFinished) {
                // For 3,723,000 ms left: h = 1, remainder 123,000, m = 2, remainder 3,000, s = 3,
                // shown as 01:02:03. Hours are not capped, so 100 hours or more print with three
                // digits.
                int h = (int) (millisUntilFinished / (1000 * 60 * 60));
                int x = (int) (millisUntilFinished % (1000 * 60 * 60));
                int m = x / (1000 * 60);
                int y = x % (1000 * 60);
                int s = y / 1000;
                timeTextView.setText(
                        String.format("%02d",h) + ":" +
                        String.format("%02d",m) + ":" +
                        String.format("%02d",s));
            }
            public void onFinish() {
                timeTextView.setText("00:00:00");
            }
        };
        cdTimer.start();
    }


    /**
     * Location.distanceTo gives metres. In kilometres mode, a distance under 50 m prints as whole
     * metres and anything farther prints in kilometres, so 1234.5 m is passed as 1.2345. Miles
     * mode prints the converted miles. If either location is missing, or the unit is neither, the
     * code falls through to the short not-available text.
     */
    private void reloadLocation() {
        if(car !=null){
            Location carLocation= car.getLocation();
            Location currentLocation=getCdf().getCurrentLocation();

            if (carLocation!=null && currentLocation!=null) {
                ApplicationModel.DistanceUnit unit= ApplicationModel.getInstance(getActivity()).getDistanceUnit();

                float distance=carLocation.distanceTo(currentLocation);
                int walkingTime= DistanceUtils.getWalkingTime(distance);

                if (unit== ApplicationModel.DistanceUnit.KILOMETERS) {
                    if (distance<50) {
                        car.setLongDistance(false);
                        // isAdded guards getString, which throws once the fragment is detached
                        // from its activity.
                        if (isAdded()) distanceTextView.setText(Html.fromHtml(getString(R.string.cardetail_distance_m, (int) (distance), walkingTime)));
                    }else{
                        car.setLongDistance(true);
                        if (isAdded()) distanceTextView.setText(Html.fromHtml(getString(R.string.cardetail_distance_km, (distance/1000), walkingTime)));
                    }
                    return ;
                } else if (unit== ApplicationModel.DistanceUnit.MILES) {
                    car.setLongDistance(distance>=50);
                    distanceTextView.setText(Html.fromHtml(getString(R.string.cardetail_distance_mi, DistanceUtils.getDistanceInMiles(distance), walkingTime)));
                    return ;
                }
            }
        }
        distanceTextView.setText(R.string.cardetail_notavailable_short);
    }

    public void setRefreshableMapDataObject(RefreshableMapDataInterface refreshableMapDataObject) {
        this.refreshableMapDataObject = refreshableMapDataObject;
    }

    @Override
    public void onStart() {
        super.onStart();
        syncTimer=new Timer();
        // A delay of 0 makes the first status request right at start, then one every
        // TIMER_SYNC_INTERVAL ms.
        syncTimer.scheduleAtFixedRate(new SyncTimerTask(), 0, TIMER_SYNC_INTERVAL);
    }

    @Override
    public void onStop() {
        // Both the countdown and the periodic service calls end while the fragment is stopped.
        stopTimers();
        super.onStop();
    }

    private void stopTimers() {
        if (cdTimer!=null)
        {
            cdTimer.cancel();
            cdTimer=null;
        }
        if (syncTimer!=null)
        {
            syncTimer.cancel();
            syncTimer=null;
        }
    }

    /**
     * Runs on the Timer's background thread, so every view change it causes has to be posted back
     * to the UI thread.
     */
    private class SyncTimerTask extends TimerTask {
        @Override
        public void run() {
            // The answer comes on another thread, possibly after the fragment has left its
            // activity: the activity is kept here, and a detached fragment reloads nothing.
            final Activity activity = getActivity();
            if (activity == null) return;
            TwistService.getReservationStatus(activity, new TwistServiceCallback() {
                @Override
                public void onResponseFailed() {
                    // NOOP
                }

                @Override
                public void onResponseOk() {
                    // Views may only change on the main thread, hence runOnUiThread, and isAdded
                    // skips the reload once the fragment has been detached.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) reloadCarData();
                        }
                    });
                }

                @Override
                public void onResponseOther(int detail, String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshableMapDataObject!=null)
                            {
                            }
                        }
                    });
                }
            });
        }
    }
}
