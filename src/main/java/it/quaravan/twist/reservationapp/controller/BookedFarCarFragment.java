/*
 * Shown instead of the open command when the booked car is flagged as far away. It displays the
 * car's shortened address, lets the user start navigation from the address or the map button, and
 * offers a button back to the open screen. onCreateView binds these views and calls reloadCarData,
 * which refreshes only the address. The distance and the long-distance flag stay as the open
 * screen last computed them.
 */
package it.quaravan.twist.reservationapp.controller;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import java.util.Timer;

public class BookedFarCarFragment extends AbstractCarDetailInnerFragment {

    private Button butOpenCar;
    private Button butOpenMap;
    private TextView tvCarAddress;
    private RelativeLayout rlCarAddress;
    private Drawable drawableTop = null;
    private Button butClose;
    /**
     * The car from getCdf() at view creation; reloadCarData reads only its address.
     */
    private Car car = null;
    private Timer syncTimer;
    private static final long TIMER_SYNC_INTERVAL=10000;  // Ten seconds
    private RefreshableMapDataInterface refreshableMapDataObject;
    private TextView addressTextView;
    private TextView tvMessageDist;
    private CountDownTimer cdTimer;

    final double WIDTH_RESIZE_BUTTON=0.65;
    final double HEIGHT_RESIZE_BUTTON=0.65;
    final int IMAGE_SIZE=35;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_booked_far_car;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = super.onCreateView(inflater, container, savedInstanceState);

        car=getCdf().getCar();

        // The car-ready layout stays hidden, as on the open screen.
        getCdf().showCarReadyLayout(false);
        LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.layout_baloon);
        drawableTop = getActivity().getResources().getDrawable(R.drawable.whitekey);
        l.setBackgroundResource(R.drawable.redballoon_shadow);

        // addressTextView and tvCarAddress look up the same id, so the address set in
        // reloadCarData is on the view that starts navigation.
        addressTextView=(TextView)v.findViewById(R.id.tvCarAddress);
        tvMessageDist=(TextView)v.findViewById(R.id.tvMessageDist);

        rlCarAddress=(RelativeLayout)v.findViewById(R.id.rlCarAddress);
        tvCarAddress =(TextView)v.findViewById(R.id.tvCarAddress);
        // Navigation starts when the finger lifts, and returning true for every event consumes the
        // whole gesture, as on the open screen.
        tvCarAddress.setOnTouchListener(new View.OnTouchListener() {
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


        butOpenMap=(Button)v.findViewById(R.id.butOpenMap);
        butOpenMap.setOnTouchListener(new View.OnTouchListener() {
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

        butOpenCar =(Button)v.findViewById(R.id.butOpenCar);

        butClose=(Button)v.findViewById(R.id.butClose);
        // Leads back to the open screen through the detail fragment for a logged-in user; anyone
        // else is sent to MainActivity.login.
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ApplicationModel.isLogged(getActivity().getApplicationContext())) {
                    getCdf().moveToBookedOpenCar();
                }else {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.login();
                }
            }
        });

        reloadCarData();
        return v;
    }

    /**
     * Runs the base reload, then shows the address. A null or empty address becomes the
     * not-available text. One longer than 18 characters is cut to 16 plus "...", so a 20-character
     * address shows as 19 characters, while one of 17 or 18 characters is shown whole.
     */
    @Override
    public void reloadCarData() {
        super.reloadCarData();
        if (car!=null)
        {
            String carAddress = car.getAddress();
            if (carAddress == null || carAddress.length() == 0) {
                carAddress = getString(R.string.cardetail_notavailable_address);
            } else if (carAddress.length() > 18) {
                carAddress = carAddress.substring(0, 16) + "...";
            }
            addressTextView.setText(carAddress);
        }
    }
}
