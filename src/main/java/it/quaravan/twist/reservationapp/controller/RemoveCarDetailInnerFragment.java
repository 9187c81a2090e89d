package it.quaravan.twist.reservationapp.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Toast;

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

public class RemoveCarDetailInnerFragment extends AbstractCarDetailInnerFragment
	{
	private RefreshableMapDataInterface refreshableMapDataObject;
	
	private TextView distanceTextView;
	private TextView addressTextView;
	private TextView timeTextView;
	private TextView twistIdTextView;
	private Car car = null;
	
	private RelativeLayout rlCarAddress;
	private Button removeButton;
	private Button backButton;
	
	//Timers and timer tasks
	private static final long TIMER_SYNC_INTERVAL = 10000L;
	private CountDownTimer cdTimer;
	private Timer syncTimer;
	private class SyncTimerTask extends TimerTask
	{
		@Override
		public void run()
			{
			// The answer comes on another thread, possibly after the fragment has left its activity:
			// the activity is kept here, and a detached fragment reloads nothing.
			final Activity activity = RemoveCarDetailInnerFragment.this.getActivity();
			if (activity == null) return;
			// Reload car status from the server.
			TwistService.getReservationStatus(activity, new TwistServiceCallback()
				{
				@Override
				public void onResponseOther(int detail, String message)
					{
					//The reservation status is not OK: stop the timers and refresh the map data.
					activity.runOnUiThread(new Runnable()
						{
						@Override
						public void run()
							{
							if (refreshableMapDataObject != null)
								{
								stopTimers();
								refreshableMapDataObject.refreshData();
								}
							}
						});
					}
				
				@Override
				public void onResponseOk()
					{
					activity.runOnUiThread(new Runnable()
						{
						@Override
						public void run()
							{
							if (isAdded()) reloadCarData();
							}
						});
					}
				
				@Override
				public void onResponseFailed()
					{
					// Tried again at the next sync.
					}
				});
			}
		}
	
	@Override
	protected int getLayoutResourceId()
		{
		return R.layout.fragment_cardetail_remove;
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		//This simply tracks the car, the source is provided outside: nothing really changes here
		car = getCdf().getCar();
		
		LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.layout_baloon);
		
		getCdf().showCarReadyLayout(false);
		
		l.setBackgroundResource(R.drawable.redballoon_shadow);
		
		//Setup the views
		distanceTextView = (TextView)v.findViewById(R.id.cardetail_distance);
		addressTextView = (TextView)v.findViewById(R.id.cardetail_address);
		timeTextView = (TextView)v.findViewById(R.id.timeTextView);
		twistIdTextView = (TextView)v.findViewById(R.id.twistIdTextView);
		rlCarAddress = (RelativeLayout)v.findViewById(R.id.rlCarAddress);
		
		rlCarAddress.setOnTouchListener(new View.OnTouchListener()
			{
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event)
				{
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					{
					openNavigation();
					}
				return true;
				}
			});
		removeButton = (Button)v.findViewById(R.id.butRemoveReservation);
		
		car = getCdf().getCar();
		if (car != null)
			{
			removeButton.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					TwistService.freeCar(getCdf().getActivity(), new TwistServiceCallback()
						{
						@Override
						public void onResponseFailed()
							{
							if (!isAdded()) return;
							Toast.makeText(RemoveCarDetailInnerFragment.this.getActivity(), getString(R.string.message_response_failed),
											Toast.LENGTH_SHORT).show();
							}
						
						@Override
						public void onResponseOther(int detail, String message)
							{
							// Refused by the server: the reservation stays
							if (!isAdded()) return;
							Toast.makeText(RemoveCarDetailInnerFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
							}
						
						@Override
						public void onResponseOk()
							{
							//Set values for the returned car
							car.setOpen(false);
							car.setAvailable(true);
							
							//Mark the car as available
							TwistService.ISAVAILABLE = true;
							
							//Pop this child
							getCdf().popChild();
							
							//Move to an available car
							getCdf().moveToAvailableCar();
							}
						}, car.getCarId());
					}
				});
			}
		backButton = (Button)v.findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				getCdf().popChild();
				}
			});
		reloadCarData();
		return v;
		}
	
	@Override
	public void reloadCarData()
		{
		super.reloadCarData();
		if (car != null)
			{
			reloadLocation();
			String carAddress = car.getAddress();
			if ((carAddress == null) || (carAddress.length() == 0))
				{
				carAddress = getString(R.string.cardetail_notavailable_address);
				}
			else
				{
				// Cut the address string to avoid putting too much text on the screen in case of long addresses
				if (carAddress.length() > 18)
					{
					carAddress = carAddress.substring(0, 16) + "...";
					}
				}
			addressTextView.setText(carAddress);
			twistIdTextView.setText(car.getTwistId());
			
			//Calculate and set timer and start it
			setTimer();
			}
		}
	
	private void setTimer()
		{
		//Get the reservation and the user
		User user = ApplicationModel.getInstance(getCdf().getActivity()).getUser();
		Reservation r = user.getReservation();
		
		if (r != null)
			{
			//Countdown length: end of the reservation plus the duration, minus the start of the reservation
			long l = ((r.getReservationEndDate().getTime() + r.getDuration()) - r.getReservationStartDate().getTime());
			
			// kill old counter
			if (cdTimer != null)
				{
				cdTimer.cancel();
				cdTimer = null;
				}
			
			cdTimer = new CountDownTimer(l, 1000)
				{
				@Override
				public void onTick(long millisUntilFinished)
					{
					int h = (int)(millisUntilFinished / 3600000);
					int x = (int)(millisUntilFinished % 3600000);
					int m = x / 60000;
					int y = x % 60000;
					int s = y / 1000;
					
					timeTextView.setText(String.format("%02d", h) + ":" + String.format("%02d", m) + ":" + String.format("%02d", s));
					}
				
				@Override
				public void onFinish()
					{
					timeTextView.setText("00:00:00");
					}
				}.start();
			}
		}
	
	private void reloadLocation()
		{
		if (car != null)
			{
			Location carLocation = car.getLocation();
			Location currentLocation = getCdf().getCurrentLocation();
			
			if ((carLocation != null) && (currentLocation != null))
				{
				// Get the measure unit
				ApplicationModel.DistanceUnit unit = ApplicationModel.getInstance(getActivity()).getDistanceUnit();
				
				// Compute the Linear distance from the current point in meters
				float distance = carLocation.distanceTo(currentLocation);
				
				// Compute an approximation of the walking time to reach the car from the Linear distance
				int walkingTime = DistanceUtils.getWalkingTime(distance);
				
				if (unit == ApplicationModel.DistanceUnit.KILOMETERS)
					{
					// Metric unit
					if (distance < 1000)
						{
						// Text in meters
						car.setLongDistance(false);
						distanceTextView.setText(
							Html.fromHtml(getString(R.string.cardetail_distance_m, (int)distance, walkingTime)));
						}
					else
						{
						// Text in Kilometers
						car.setLongDistance(true);
						distanceTextView.setText(
							Html.fromHtml(getString(R.string.cardetail_distance_km, distance / 1000, walkingTime)));
						}
					return;
					}
				else if (unit == ApplicationModel.DistanceUnit.MILES)
					{
					// Imperial unit (miles)
					car.setLongDistance(distance >= 1000);
					distanceTextView.setText(Html.fromHtml(getString(R.string.cardetail_distance_mi,
						DistanceUtils.getDistanceInMiles(distance), walkingTime)));
					return;
					}
				}
			}
		distanceTextView.setText(R.string.cardetail_notavailable_short);
		}
	
	public void setRefreshableMapDataObject(RefreshableMapDataInterface refreshableMapDataObject)
		{
		this.refreshableMapDataObject = refreshableMapDataObject;
		}
	
	@Override
	public void onStart()
		{
		super.onStart();
		//Reset the timer task
		syncTimer = new Timer();
		syncTimer.scheduleAtFixedRate(new SyncTimerTask(), 0, TIMER_SYNC_INTERVAL);
		}
	
	@Override
	public void onStop()
		{
		stopTimers();
		super.onStop();
		}
	
	private void stopTimers()
		{
		if (cdTimer != null)
			{
			cdTimer.cancel();
			cdTimer = null;
			}
		if (syncTimer != null)
			{
			syncTimer.cancel();
			syncTimer = null;
			}
		
		}
	}
