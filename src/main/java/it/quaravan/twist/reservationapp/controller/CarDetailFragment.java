/*
 * Shows the detail bubble for one car and swaps an inner child fragment in the detail container to
 * match the car's state flags. onActivityCreated does nothing while car is null, so setCar (and
 * setMarker, if the marker icon should follow) must be called before the activity is created. An
 * available car is reloaded from the server before drawing, while a booked one is drawn at once
 * through reloadCarData. The moveTo methods restyle the header through setFragCarDetail, replace
 * the inner fragment and refresh the marker icon, and each inner fragment receives this fragment
 * through setCdf. doOpenCloseCar sends a delayed door command and moves between states, and a
 * successful close frees the car.
 */
package it.quaravan.twist.reservationapp.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.Marker;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;
import it.quaravan.twist.reservationapp.model.User;
import it.quaravan.twist.reservationapp.service.MapUtils;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

/**
 * Fragment used to show car details.
 */
public class CarDetailFragment extends Fragment {

	/**
	 * Map marker for this car. Its icon is set with true on attach and on every moveTo call, and
	 * with false on detach.
	 */
	private Marker marker;
	
	/**
	 * Car shown in the bubble. Its flags pick the inner fragment, and the open/close flow changes
	 * them in place.
	 */
	private Car car;
	
	private ViewGroup bubbleView;

	private TextView carOpenTitle;

	private TextView carOpenMsg;
	

	private TextView fuellevelTextView;
	private TextView carIdTextView;
	
	private Location currentLocation;
	
	/**
	 * Ready panel, hidden at creation. setFragCarDetail(false) shows it, setFragCarDetail(true)
	 * hides it, and showCarReadyLayout can set either state.
	 */
	RelativeLayout rlCarReady;

	private TextView tvNumberCenter;
	
	public Car getCar() {
		return car;
	}

	public void setCar(Car car) {
		this.car = car;
	}

	
	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		bubbleView = (ViewGroup) inflater.inflate(R.layout.fragment_cardetail, container, false);
		bubbleView.setBackgroundResource( R.drawable.balloon_shadow);
		carOpenTitle = (TextView) bubbleView.findViewById(R.id.tvTitleClose);
		carOpenMsg = (TextView) bubbleView.findViewById(R.id.tvTitleMsg);
		fuellevelTextView = (TextView) bubbleView.findViewById(R.id.text_fuellevel);
		// Guarded because findViewById returns null when the inflated layout has no view with this
		// id.
		if(fuellevelTextView != null) {
			fuellevelTextView.setBackgroundResource( R.drawable.stencil_car );
		}
		carIdTextView = (TextView) bubbleView.findViewById(R.id.text_carid);
		rlCarReady = (RelativeLayout) bubbleView.findViewById(R.id.rlCarReady);
		if (rlCarReady != null )
		{
			rlCarReady.setVisibility(View.GONE);
		}
		return bubbleView;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An available car is refreshed from the server first. The ok callback redraws from the
		// car field, while every other state is drawn immediately from local data.
		if (car != null) {
			if(car.isAvailable()) {
				// Reload info also from server
				TwistService.loadCar(getActivity(), new TwistServiceCallback() {
					@Override
					public void onResponseOk() {
						reloadCarData();
					}

					@Override
					public void onResponseFailed() {
						if(isAdded()) {
							Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onResponseOther(int detail, String message) {
					}
				}, car.getCarId());
			} else {
				reloadCarData();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (marker != null && car != null) {
			MapUtils.setMarkerIcon(marker, car, true);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(marker != null && car != null) {
			MapUtils.setMarkerIcon(marker, car, false);
		}
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}
	
	
	/**
	 * Fuel text is written only while attached, because getResources needs a host. The state
	 * checks run in a fixed order, and the first match wins. For example, a car that is not
	 * available, not stopped, not open and not long-distance gets BookedCarOpenFragment, while the
	 * same car with open set gets BookedCarCloseFragment.
	 */
	private void reloadCarData() {
		if(isAdded()) {
			// %d needs an integral fuel level and %% prints a literal percent sign, so a level of
			// 75 shows "75%".
			String fuelLevel = String.format(getResources().getConfiguration().locale, "%d%%", car.getFuelLevel());
			fuellevelTextView.setText(fuelLevel);
		}
		if(carIdTextView != null) {
			carIdTextView.setText(car.getCarId());
		}
		// Set car status
		if (car.isAvailable()) {
			createAvailableCar();
		}else if( car.isStopped()){
			createBookedStopCar();
		}else if( car.isOpen()){
			createBookedCloseCar();
		}else if( !car.isLongDistance()){
			createBookedOpenCar();	
		} else {
			// Distance is too much: inform user
			createBookedFarCar();
		}
	}

	/**
	 * If the host activity does not implement RefreshableMapDataInterface, the ClassCastException
	 * is swallowed and the inner fragment gets no refresh object. The replace uses no back stack,
	 * so popChild cannot return to the fragment it replaces.
	 */
	private void createBookedOpenCar() {
		BookedCarOpenFragment innerFragment = new BookedCarOpenFragment();
		try {
			// Set refresh interface
			innerFragment.setRefreshableMapDataObject((RefreshableMapDataInterface) getActivity());
		} catch ( ClassCastException ex) {
			
		}
		innerFragment.setCdf(this);
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.detail_container, innerFragment).commit();

	}
	

	private void createBookedStopCar() {
		BookedCarStopFragment innerFragment = new BookedCarStopFragment();

		carOpenTitle.setText("");
		carOpenMsg.setText("");
		// The cast requires rlCarReady's parent to be a LinearLayout. setMargins takes pixels, not
		// dp.
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlCarReady.getLayoutParams();
		params.setMargins(0, 95, 0, 0);
		rlCarReady.setLayoutParams(params);
		
			
		innerFragment.setCdf(this);
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.detail_container, innerFragment).commit();

	}
	
	private void createBookedCloseCar() {
		BookedCarCloseFragment innerFragment = new BookedCarCloseFragment();

		carOpenTitle.setText("");
		carOpenMsg.setText("");
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlCarReady.getLayoutParams();
		params.setMargins(0, 95, 0, 0);
		rlCarReady.setLayoutParams(params);


		innerFragment.setCdf(this);
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.detail_container, innerFragment).commit();

	}

	private void createBookedFarCar() {
		BookedFarCarFragment innerFragment = new BookedFarCarFragment();
		innerFragment.setCdf(this);
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.detail_container, innerFragment).commit();
	}
	
	/**
	 * Shows the remove car inner fragment, added to the back stack.
	 */
	private void createRemoveCar() {
		// The back-stack entry named "removeCar" lets popChild return to the inner fragment that
		// was shown before.
		RemoveCarDetailInnerFragment innerFragment = new RemoveCarDetailInnerFragment();
		try {
			// Set refresh interface
			innerFragment.setRefreshableMapDataObject((RefreshableMapDataInterface) getActivity());
		} catch ( ClassCastException ex) {
			
		}

		innerFragment.setCdf(this);
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.detail_container, innerFragment).addToBackStack("removeCar").commit();
	}
	
	public enum eFragment {
		
		book_car_close,
		book_car_open,
		book_car_far	
	}
	
	
	/**
	 * Each public transition restyles the header first, then swaps the inner fragment, then
	 * refreshes the marker. The open, far, remove and available transitions hide the ready panel,
	 * while the close and stop transitions show it.
	 */
	public void moveToBookedOpenCar() {
		
		setFragCarDetail(true);
		createBookedOpenCar();
		if (marker != null && car != null) {
			MapUtils.setMarkerIcon(marker, car, true);
		}
	}
	
	public void moveToBookedCloseCar() {
		setFragCarDetail(false);
		createBookedCloseCar();
		if (marker != null && car != null) {
			MapUtils.setMarkerIcon(marker, car, true);
		}
	}
	
	public void moveToBookedStopCar() {
		setFragCarDetail(false);
		createBookedStopCar();
		if (marker != null && car != null) {
			MapUtils.setMarkerIcon(marker, car, true);
		}
	}
	
	public void moveToBookedFarCar() {
		setFragCarDetail(true);
		createBookedFarCar();
		if (marker != null && car != null) {
			MapUtils.setMarkerIcon(marker, car, true);
		}
	}
	
	public void moveToRemoveCar() {
		setFragCarDetail(true);
		createRemoveCar();
		if (marker != null && car != null) {
			MapUtils.setMarkerIcon(marker, car, true);
		}
	}
	
	private void createAvailableCar() {
		AvailableCarDetailInnerFragment innerFragment = new AvailableCarDetailInnerFragment();
		innerFragment.setCdf(this);
		FragmentManager fm = getChildFragmentManager();
		// The order of addToBackStack and replace inside one transaction does not matter. The
		// entry lets popChild undo this replace.
		fm.beginTransaction().addToBackStack(null).replace(R.id.detail_container, innerFragment).commit();
	}
	
	/**
	 * The car flags are reset only inside the marker check, so without a marker the car keeps its
	 * booked flags while the available view is shown.
	 */
	public void moveToAvailableCar() {
		setFragCarDetail(true);
		createAvailableCar();
		if (marker != null && car != null) {
			// Set avilable icon
			car.setOpen(false);
			car.setAvailable(true);
			MapUtils.setMarkerIcon(marker, car, true);
		}
	}

	
	/**
	 * The count check avoids popping an empty stack. popBackStack is asynchronous, so the pop runs
	 * after the current call returns.
	 */
	public void popChild() {
		if( getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
		}
	}
	
	public void showCarReadyLayout(boolean visible)
	{
		if (rlCarReady != null)
		{
			if (visible)
				rlCarReady.setVisibility(View.VISIBLE);
			else
				rlCarReady.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Runs only for a logged-in user. A "carclose" command on a stopped car shows the generic
	 * progress text, a "carclose" on any other car shows the close text, and every other command
	 * shows the generic text. The request is sent 10000 ms (10 s) later through a Handler, which
	 * must be created on a thread with a Looper, such as the main thread.
	 */
	public void doOpenCloseCar(final String command){

		final String commad_car = command;
		if (ApplicationModel.isLogged(getActivity())) {
			User u = ApplicationModel.getInstance(getActivity()).getUser();
			final String username = u.getUsername();
			final String password = u.getPassword();
			final String carId = car.getCarId();
			final ProgressDialog progress;
			if ("carclose".equals(commad_car))
			{
				if ( car.isStopped()) {
					progress = ProgressDialog.show(getActivity(), "", getString(R.string.progress), true);
				}
				else
					progress = ProgressDialog.show(getActivity(), "", getString(R.string.progressClose), true);
			}
			else
			{
				progress = ProgressDialog.show(getActivity(), "", getString(R.string.progress), true);
			}
			
			
			// With an empty car id no request is sent, and the dialog is dismissed at once.
			if(!"".equals(carId)) {	
				final Handler handler = new Handler();
				final ProgressDialog dialog = progress;
				handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A detail closed during the wait sends nothing, and one closed before the
					// answer shows nothing.
					if (!isAdded()) {
						dialog.dismiss();
						return;
					}
					// The door status argument is fixed. The command string carries the direction.
					TwistService.openCloseCar(getActivity(), new TwistServiceCallback() {
						@Override
						public void onResponseOk() {
							if (!isAdded()) {
								dialog.dismiss();
								return;
							}
			
							// A successful close clears the open flag and frees the car. Any other
							// successful command sets the open flag and shows the close fragment.
							if ("carclose".equals(commad_car)) {
								car.setOpen(false);
								removeCar();
							}
							else {
								car.setOpen(true);
								moveToBookedCloseCar();
							}
							dialog.dismiss();
						}
		
						@Override
						public void onResponseOther(int detail, String message) {
							if (!isAdded()) {
								dialog.dismiss();
								return;
							}
							// For a close, either of two exact, case-sensitive server messages
							// puts the car in the stopped state. Any other message marks it open
							// and not stopped. A non-close command only shows the message as a
							// toast.
							if ("carclose".equals(commad_car)) {
								if (message.equals("Car parked")) {
									car.setStopped(true);
									moveToBookedStopCar();
								}
								else if (message.equals("Auto parcheggiata")) {
										car.setStopped(true);
										moveToBookedStopCar();
								}
								else
								{
									car.setStopped(false);
									car.setOpen(true);
									moveToBookedCloseCar();
					
								}
							}
							dialog.dismiss();
							Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						}
		
						@Override
						public void onResponseFailed() {
							// The dialog is dismissed before the attachment check, so it closes
							// even when the detail has gone.
							dialog.dismiss();
							if (!isAdded()) return;
							Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_LONG).show();
						}
					}, username, password, TwistService.DoorStatus.open, carId, commad_car);
				}
				}, 10000);
		
			} else progress.dismiss();
		}
	}

	/**
	 * Whatever the server answers, the child back stack is popped and the view returns to the
	 * available car, unless the detail has been closed meanwhile.
	 */
	private void removeCar() {
		
		if( car != null) {
			TwistService.freeCar(getActivity(), new TwistServiceCallback() {
				
				@Override
				public void onResponseOk() {
					if (!isAdded()) return;
					// The pop is queued before the replace that moveToAvailableCar commits, so the
					// top back-stack entry is dropped before the available view is pushed.
					popChild();
					moveToAvailableCar();
		
				}
				
				@Override
				public void onResponseFailed() {
					if (!isAdded()) return;
					Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_SHORT).show();
					popChild();
					moveToAvailableCar();
				}
				
				@Override
				public void onResponseOther(int detail, String message) {
					if (!isAdded()) return;
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					popChild();
					moveToAvailableCar();
				}
			}, car.getCarId());
		}
		
		
	}
	
	/**
	 * open true puts the stencil background and the fuel text on the header (for example "40%")
	 * and hides the ready panel. open false puts the carok background on the header, clears the
	 * text and shows the panel.
	 */
	private void setFragCarDetail(boolean open)
	{
		if (open){
			fuellevelTextView.setBackgroundResource( R.drawable.stencil_car );
			
			if(isAdded()) {
				String fuelLevel = String.format(getResources().getConfiguration().locale, "%d%%", car.getFuelLevel());
				fuellevelTextView.setText(fuelLevel);
			}
			rlCarReady.setVisibility(View.GONE);
		} else {
			fuellevelTextView.setBackgroundResource( R.drawable.carok );
			fuellevelTextView.setText("");			
			rlCarReady.setVisibility(View.VISIBLE);
		}
	}

}
