/*
 * Base for the panels shown inside a car detail. Subclasses supply a layout; this class inflates
 * it, fills the shared id fields from the owning CarDetailFragment's car, and can open map
 * directions from the user to the car. setCdf must be called before data is reloaded or navigation
 * is opened, since both read the car through that reference. The user's position is the newer of
 * the GPS and network last-known fixes.
 */
package it.quaravan.twist.reservationapp.controller;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.Car;

public abstract class AbstractCarDetailInnerFragment extends Fragment {
	
	private TextView twistIdTextView;
	private TextView carIdTextView;
	private CarDetailFragment cdf;
	
	public CarDetailFragment getCdf() {
		return cdf;
	}
	
	public void setCdf(CarDetailFragment cdf) {
		this.cdf = cdf;
	}

	/**
	 * setCdf must already have been called, because getCdf() is used before any null check.
	 * Nothing happens when there is no car or the fragment isn't attached. The id views are
	 * checked for null because a layout may not contain them.
	 */
	public void reloadCarData() {
		
		final Car car = getCdf().getCar();
		if (car == null || !isAdded()) {
			return;
		}
		
		if (twistIdTextView != null) {
			twistIdTextView.setText(car.getTwistId());
		}
		if (carIdTextView != null) {
			carIdTextView.setText(car.getCarId());
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View v = inflater.inflate(getLayoutResourceId(), container, false);
		
		twistIdTextView = (TextView) v.findViewById(R.id.text_twistid);
		carIdTextView = (TextView) v.findViewById(R.id.text_carid);
		
		return v;
	}

	
	abstract protected int getLayoutResourceId();
	
	/**
	 * Returns quietly unless a car, its location and a user location are all known. Example: a
	 * user at 45.0, 9.1 and a car at 45.1, 9.2 give maps?saddr=45.0,9.1&daddr=45.1,9.2, which is
	 * opened with an ACTION_VIEW intent.
	 */
	protected void openNavigation() {
		Car car = cdf.getCar();
		Location userLocation = getLastUserKnownLocation();
		
		if (car == null || car.getLocation() == null || userLocation == null) {
			return;
		}
		
		String url = "http://maps.google.com/maps?saddr=";
		
		//
		// the coordinates are built from the string form of double values,
		// which may use a comma as decimal separator:
		// replace , with . if any (default is .)
		//
		url += String.valueOf(userLocation.getLatitude()).replace(",",".") + 
			   "," + 
			   String.valueOf(userLocation.getLongitude()).replace(",", ".");	 			
		
		url += "&daddr=" + 
			   String.valueOf(car.getLocation().getLatitude()).replace(",", ".") +
			    "," + 
			    String.valueOf(car.getLocation().getLongitude()).replace(",", ".");
		
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);		
	}
	
	//
	// returns the last known position, if any among last known gps or network
	// coordinates; returns null if none is found
	//
	private Location getLastUserKnownLocation() {
	
		Context context = getActivity();
		
		// Returns null when the fragment is detached, since there is no context to get the
		// location service from.
		if (context == null) {
			return(null);
		}
		
		boolean gps_enabled=false,network_enabled=false;			
		Location net_loc=null, gps_loc=null, finalLoc=null;
		
	    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
	    //exceptions will be thrown if provider is not permitted.
	    try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
	    try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
	    
	      //no location if no provider is enabled
	      if(!gps_enabled && !network_enabled){
	    	  return(null);
	      }
	      
	      if(gps_enabled){
	    	  gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	      }
	      if(network_enabled){
	    	  net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	      }
	      
	      // With both fixes, the one with the later timestamp wins; on equal times the network fix
	      // is chosen.
	      if (gps_loc!=null && net_loc!=null) {

	    	  if(gps_loc.getTime()>net_loc.getTime()) {
	    		  finalLoc=gps_loc;
	    	  } else { 
	    		  finalLoc=net_loc;
	    	  }
	      } else {
	    	  if (gps_loc!=null){
	    		  	finalLoc=gps_loc;
	  			return (finalLoc);
	  		  }else if(net_loc!=null){
	    		  	finalLoc=net_loc;
	  		  }
	      }
	      
	       return (finalLoc);
	}
	
}
