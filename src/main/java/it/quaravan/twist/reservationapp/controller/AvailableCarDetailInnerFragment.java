/*
 * Detail panel for a car that can be booked: it shows the car's internal and external status
 * icons, its address, its distance and walking time from the current location, and a booking
 * button. Touching the distance text, either small image or the navigation button opens directions
 * through the inherited openNavigation. Booking runs as a chain of service calls. After a fixed
 * delay the trip status is checked, the car is reserved only when no trip is active, the
 * reservation status is then fetched, and on success the owning detail moves to its booked state.
 */
package it.quaravan.twist.reservationapp.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.quaravan.twist.reservationapp.MainActivity;
import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;
import it.quaravan.twist.reservationapp.model.User;
import it.quaravan.twist.reservationapp.service.DistanceUtils;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

public class AvailableCarDetailInnerFragment extends AbstractCarDetailInnerFragment {

	
	
	private TextView internalStatusView;
	private TextView externalStatusView;
	private TextView distanceTextView;
	private TextView twistIdTextView;
	private TextView addressTextView;
	private RelativeLayout addressLL;
	private Button   bookButton;
	private Button 	 navButton;
	private ImageView miniMondoImageVIew;
	private ImageView miniOminoImageView;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_cardetail_available;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// The superclass inflates fragment_cardetail_available and binds its id views. The balloon
		// container is looked up in the activity rather than in this view, so it must already
		// exist there; it gets the plain balloon background.
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		final LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.layout_baloon);
		l.setBackgroundResource(R.drawable.balloon_shadow);
		
		internalStatusView = (TextView) v.findViewById(R.id.cardetail_internalstatus);
		externalStatusView = (TextView) v.findViewById(R.id.cardetail_externalstatus);
		
		distanceTextView = (TextView) v.findViewById(R.id.tvCarDistance);
		addressTextView = (TextView) v.findViewById(R.id.tvCarAddress);
		
		// Same view id as the superclass field, bound again here because that field is private.
		twistIdTextView = (TextView) v.findViewById(R.id.text_twistid);
		addressLL = (RelativeLayout) v.findViewById(R.id.cardetail_address_LL);
		
		bookButton = (Button) v.findViewById(R.id.button_book);
		navButton  = (Button) v.findViewById(R.id.butGetDistance);
		
		// Each of the four touch listeners acts only on ACTION_UP and returns true for every
		// event, so the view's own touch handling never runs and a press ends in at most one
		// navigation request.
		navButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					openNavigation();
				}
				return(true);
			}
		});
		
		miniOminoImageView = (ImageView) v.findViewById(R.id.minomino);
		
		miniOminoImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					openNavigation();
				}
				return(true);
			}
		});
		
		distanceTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					openNavigation();
				}
				return(true);
			}
		});
		
		miniMondoImageVIew = (ImageView) v.findViewById(R.id.minimondo);
		
		miniMondoImageVIew.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					openNavigation();
				}
				return(true);
			}
		});
		
		// A user who isn't logged in is sent to the activity's login. A logged-in user whose
		// status isn't "200" gets an alert with that status. Only otherwise does booking start.
		bookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (ApplicationModel.isLogged(getActivity().getApplicationContext())) {
					
					// The car is read at click time, so the reservation targets the car shown
					// then, even if the detail changes during the wait.
					final Car car = getCdf().getCar();
					
					final User user = ApplicationModel.getInstance(getActivity()).getUser();
					
					// "200" = user status ok
					if (user.getStatusCode().equals("200")) {
						// Indeterminate progress dialog that stays up until a callback in the
						// chain below dismisses it.
						final ProgressDialog progress = ProgressDialog.show(getActivity(), "",
								getString(R.string.progressReservation), true);
						
						// wait 10 seconds before checking the trip status
						
						Handler handler = new Handler();
						// A Handler created inside the click handler posts to the main thread's
						// looper, so run and every dialog call it makes happen on the UI thread.
						handler.postDelayed(new Runnable(){
					      public void run(){
					    	  // A detail closed during the wait books nothing
					    	  if(!isAdded()) {
					    		  progress.dismiss();
					    		  return;
					    	  }
					    	  // The credentials and the "getcarstatus" command are sent with the
					    	  // request. On success the trip state is read from
					    	  // TwistService.STATUSCAR, not from the callback.
					    	  TwistService.getTripStatus(getActivity(), new TwistServiceCallback() {
						  			
						  			@Override
						  			public void onResponseOther(int statusCode, String errorMessage) {
						  				progress.dismiss();
						  				if(!isAdded()) {
						  					return;
						  				}
						  				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
						  			}
						  			
						  			@Override
						  			public void onResponseOk() {
						  				// "no car" means no trip is in progress, so the car can be booked;
						  				// otherwise a booking is already active
						  				if (TwistService.STATUSCAR.equals("no car")){
						  					// Reserves the car captured at click time, identified
						  					// by its car id.
						  					TwistService.reserveCar(getActivity(), new TwistServiceCallback() {
								  				
								  				@Override
								  				public void onResponseOther(final int statusCode,
								  						final String responseBody) {
								  					
								  					progress.dismiss();
								  					
								  					if(!isAdded()) {
								  						return;
								  					}
								  					
								  					// A response body from the server is shown as it is;
								  					// with no body the message falls back to the
								  					// unauthorized-booking text.
								  					String message;
													if (responseBody != null) {
														message = responseBody;
													} else {
														message = getString(R.string.message_booking_unauthorized);
													}
													new AlertDialog.Builder(getActivity())
															.setTitle(R.string.message_title)
															.setIconAttribute(
																	android.R.attr.alertDialogIcon)
															.setMessage(message)
															.setCancelable(true)
															.setNeutralButton(R.string.button_ok, null).create().show();
								  				}
								  				
								  				@Override
								  				public void onResponseOk() {
								  					// Dismissed before the follow-up call, so the
								  					// reservation status lookup runs without a progress
								  					// dialog.
								  					progress.dismiss();
								  					
								  					TwistService.getReservationStatus(getActivity(), new TwistServiceCallback() {
														
														@Override
														public void onResponseOther(int statusCode,
																String errorMessage) {
															progress.dismiss();
														}
														
														@Override
														public void onResponseOk() {
															// Only a confirmed reservation status switches the
															// detail to its booked open-car panel.
															getCdf().moveToBookedOpenCar();
														}
														
														@Override
														public void onResponseFailed() {
															if(isAdded()) {
																Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_SHORT).show();
															}
														}
													});
								  				}
								  				
								  				@Override
								  				public void onResponseFailed() {
								  					progress.dismiss();
								  					if(!isAdded()) {
								  						return;
								  					}
								  					Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_SHORT).show();
								  				}
						  					}, car.getCarId());
						  				} else {
						  					progress.dismiss();
						  					if(!isAdded()) {
						  						return;
						  					}
						  					Toast.makeText(getActivity(), getString(R.string.message_booking_active), Toast.LENGTH_LONG).show();
						  				}
						  			}
						  			
						  			@Override
						  			public void onResponseFailed() {
						  				progress.dismiss();
						  				if(!isAdded()) {
						  					return;
						  				}
						  				Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_SHORT).show();
						  			}
					    	  }, user.getUsername(), user.getPassword(), "getcarstatus");
					      }
					    }, 10000);

					} else {
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.message_title)
						.setIconAttribute(
								android.R.attr.alertDialogIcon)
						.setMessage(getString(R.string.message_booking_failed, user.getStatus()))
						.setCancelable(true)
						.setNeutralButton(R.string.button_ok, null).create().show();
					}
				} else {
					final MainActivity ma = (MainActivity)getActivity();
					ma.login();
				}
				
			}
		});

		reloadCarData();
		return v;
	}
	
	@Override
	public void reloadCarData() {
		// Fills the shared id views first. The car is then read again here because the superclass
		// doesn't return it.
		super.reloadCarData();
		
		final Car car = getCdf().getCar();
		if (car == null) {
			return;
		}

		// Update statuses
		Car.Status internalStatus = car.getInternalStatus();
		// A null or unlisted status maps to 0, which leaves the top drawable empty.
		internalStatusView.setCompoundDrawablesWithIntrinsicBounds(0,
				getStatusDrawableResourceId(internalStatus), 0, 0);

		Car.Status externalStatus = car.getExternalStatus();
		externalStatusView.setCompoundDrawablesWithIntrinsicBounds(0,
				getStatusDrawableResourceId(externalStatus), 0, 0);

		// Update distance
		reloadLocation();
	
		String carAddress = car.getAddress();
		// A missing or empty address shows the not-available text. A longer one is cut at 25
		// characters, so a 30-character address shows its first 25 followed by "...".
		if (carAddress == null || carAddress.length() == 0) {
			carAddress = getString(R.string.cardetail_notavailable_address);
		} else if (carAddress.length() > 25) {
			carAddress = carAddress.substring(0, 25) + "...";
		}
		addressTextView.setText(carAddress);
		
		twistIdTextView.setText(car.getTwistId());
	}
	
	/**
	 * Uses the car's location and the owning detail's current location, with the gap measured in
	 * metres by distanceTo. Each handled unit returns early; missing locations, or any other unit,
	 * fall through to the short not-available text.
	 */
	private void reloadLocation() {
		final Car car = getCdf().getCar();
		if (car != null) {
			final Location carLocation = car.getLocation();
			final Location currentLocation = getCdf().getCurrentLocation();
			if (carLocation != null && currentLocation != null) {
				final ApplicationModel.DistanceUnit unit = ApplicationModel
						.getInstance(getActivity()).getDistanceUnit();
				final float distance = carLocation.distanceTo(currentLocation);
				final int walkingTime = DistanceUtils.getWalkingTime(distance);
				
				if (unit == ApplicationModel.DistanceUnit.KILOMETERS) {
					// Under 1000 m shows whole metres (850.7 becomes 850); otherwise kilometres as
					// a float (2500 becomes 2.5). The long-distance flag is set from 1000 m on,
					// in either unit.
					if (distance < 1000) {
						car.setLongDistance(false);
						distanceTextView.setText(Html.fromHtml(getString(
								R.string.cardetail_distance_m, (int) distance,
								walkingTime)));
					} else {
						car.setLongDistance(true);
						distanceTextView.setText(Html.fromHtml(getString(
								R.string.cardetail_distance_km, distance / 1000,
								walkingTime)));
					}
					return;
				} else if (unit == ApplicationModel.DistanceUnit.MILES) {
					// The miles figure comes from DistanceUtils, converted from the same distance
					// in metres.
					car.setLongDistance(distance >= 1000);
					distanceTextView.setText(Html.fromHtml(getString(
							R.string.cardetail_distance_mi,
							DistanceUtils.getDistanceInMiles(distance),
							walkingTime)));
					return;
				}
			}
		}

		distanceTextView.setText(R.string.cardetail_notavailable_short);
	}
	
	/**
	 * Maps a status colour to its drawable. Null, or any status not listed, yields 0, which means
	 * no icon.
	 */
	private int getStatusDrawableResourceId(final Car.Status status) {
		int id = 0;
		if (status != null) {
			switch (status) {
			case RED:
				id = R.drawable.red;
				break;
			case GREEN:
				id = R.drawable.green;
				break;
			case YELLOW:
				id = R.drawable.yellow;
				break;
			}
		}

		return (id);
	}
}
