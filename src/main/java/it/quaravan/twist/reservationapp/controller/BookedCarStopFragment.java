/*
 * Shows the booked car after it has been opened, with a single button that sends the close
 * command. onCreateView shows the car-ready layout, gives the activity's balloon the red
 * background, wires the button and calls the inherited reloadCarData before returning the view.
 */
package it.quaravan.twist.reservationapp.controller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import it.quaravan.twist.reservationapp.MainActivity;
import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;

public class BookedCarStopFragment  extends AbstractCarDetailInnerFragment{

    private Button butCloseCar;

    private Drawable drawableTop = null;
    private Button butClose;
    private Car car = null;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_booked_car_stop;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = super.onCreateView(inflater, container, savedInstanceState);
        car=getCdf().getCar();
        LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.layout_baloon);

        // Unlike the open and far-car screens, which pass false, this screen shows the car-ready
        // layout.
        getCdf().showCarReadyLayout(true);

        drawableTop = getActivity().getResources().getDrawable(R.drawable.chiudi);
        l.setBackgroundResource(R.drawable.redballoon_shadow);

        butCloseCar=(Button)v.findViewById(R.id.butCloseCar);
        // The "carclose" command is sent through the detail fragment only for a logged-in user;
        // otherwise MainActivity.login is called, which requires the host to be a MainActivity.
        butCloseCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ApplicationModel.isLogged(getActivity().getApplicationContext())) {
                    getCdf().doOpenCloseCar("carclose");
                }else {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.login();
                }
            }
        });

        reloadCarData();
        return v;
    }
}
