/*
 * Detail panel for a booked car that can be closed. It inflates fragment_booked_car_close, shows
 * the owning detail's car-ready layout, gives the activity's balloon the red background and wires
 * the close button. When a logged-in user presses the button, the owning detail runs the
 * "carclose" command; otherwise the activity's login starts. The shared id fields are filled by
 * the inherited reloadCarData.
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

public class BookedCarCloseFragment extends AbstractCarDetailInnerFragment {

	private Button butClose;
	private Button butCloseCar;
	private Drawable drawableTop = null;
	private Car car = null;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_booked_car_close;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Taken from the owning detail when the view is created, and not refreshed anywhere else
		// in this class.
		car = getCdf().getCar();
		
		// The balloon is looked up in the activity, so the activity's layout must already contain
		// it.
		final LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.layout_baloon);
		getCdf().showCarReadyLayout(true);
		
		drawableTop = getActivity().getResources().getDrawable(R.drawable.chiudi);
		
		l.setBackgroundResource(R.drawable.redballoon_shadow);
		
		butCloseCar = (Button) v.findViewById(R.id.butCloseCar);
		butCloseCar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ApplicationModel.isLogged(getActivity().getApplicationContext())) {
					getCdf().doOpenCloseCar("carclose");
				} else {
					final MainActivity ma = (MainActivity)getActivity();
					ma.login();
				}				
				
			}
		});
		
		reloadCarData();
		return v;
	}
}
