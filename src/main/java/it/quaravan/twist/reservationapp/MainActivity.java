/*
 * Shows the cars held in ApplicationModel as clustered markers on a Google map, with a main
 * sliding drawer and a secondary sliding panel that hosts one fragment at a time (login, settings,
 * bookings, SOS and others). onCreate builds the views and the cluster manager through initUI, and
 * the first global layout pass starts the data load: initData checks the app version and may log
 * in from saved preferences, then reloadCars fills the model and refreshMap redraws every marker.
 * Choosing a car runs openCarDetails, then continueOpenCarDetailsAfterZooming, then
 * continueOpenCarDetailsAfterMoving: zoom, pan so the marker sits under the bubble, then push a
 * CarDetailFragment onto the back stack. onBackStackChanged locks the map while that entry exists.
 * User changes reach update() from ApplicationModel, and the location helper lives only between
 * onStart and onStop.
 */
package it.quaravan.twist.reservationapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import it.quaravan.twist.reservationapp.controller.BookingListFragment;
import it.quaravan.twist.reservationapp.controller.CallFragment;
import it.quaravan.twist.reservationapp.controller.CarDetailFragment;
import it.quaravan.twist.reservationapp.controller.CostsFragment;
import it.quaravan.twist.reservationapp.controller.GuideFragment;
import it.quaravan.twist.reservationapp.controller.InfoFragment;
import it.quaravan.twist.reservationapp.controller.LoginFragment;
import it.quaravan.twist.reservationapp.controller.PromoFragment;
import it.quaravan.twist.reservationapp.controller.RefreshableMapDataInterface;
import it.quaravan.twist.reservationapp.controller.RegisterFragment;
import it.quaravan.twist.reservationapp.controller.SettingsFragment;
import it.quaravan.twist.reservationapp.controller.SosFragment;
import it.quaravan.twist.reservationapp.controller.TwistActivity;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.Car;
import it.quaravan.twist.reservationapp.model.CarClusterItem;
import it.quaravan.twist.reservationapp.model.User;
import it.quaravan.twist.reservationapp.service.AdvertisementDL;
import it.quaravan.twist.reservationapp.service.DistanceUtils;
import it.quaravan.twist.reservationapp.service.MapUtils;
import it.quaravan.twist.reservationapp.service.PreferencesService;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;
import it.quaravan.twist.reservationapp.service.Utility;
import it.quaravan.twist.reservationapp.service.clustering.BoundsCluster;
import it.quaravan.twist.reservationapp.service.clustering.TwistClusteringAlgorithm;
import it.quaravan.twist.reservationapp.service.location.LocationServiceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * As an Observer it hears ApplicationModel changes in update(). As a back-stack listener it locks
 * or unlocks the map around the car detail bubble. refreshData serves RefreshableMapDataInterface.
 */
public class MainActivity extends TwistActivity implements Observer,
		FragmentManager.OnBackStackChangedListener, RefreshableMapDataInterface {

	/**
	 * Created in initUI only when the map exists. refreshMap clears it and re-adds every item on
	 * each call.
	 */
	private ClusterManager<CarClusterItem> clusterManager;

	private GoogleMap mapView;

	/**
	 * Main drawer. drawerHandle is its drag view, and the handle icon flips between open and close
	 * images as the panel expands and collapses.
	 */
	private SlidingUpPanelLayout slidingLayout;

	private ImageView drawerHandle;

	/**
	 * Secondary panel whose content sits in secondary_panel_container. Collapsing it removes that
	 * fragment, so each opening starts with a new fragment instance.
	 */
	private SlidingUpPanelLayout secondarySlidingLayout;

	private Button loginButton;
	private Button bookingsButton;

	/**
	 * Keeps a marker for each rendered car item. continueOpenCarDetailsAfterMoving reads it to
	 * hand the marker to the detail fragment.
	 */
	private CarClusterItemRenderer clusterRenderer;

	/**
	 * Non-null while a car detail bubble is open. Both marker click listeners ignore taps while it
	 * is set. closeCarDetails clears it, and so does an empty back stack.
	 */
	private CarDetailFragment carDetailFragment = null;

	/**
	 * Its on-screen position plus the balloon_callout offsets gives the point that a selected
	 * marker is panned to.
	 */
	private ViewGroup bubbleContainer;

	/**
	 * Starts true, so the first car opened is zoomed to the search radius first. refreshMap and
	 * continueOpenCarDetailsAfterZooming set it to false, and nothing in this class sets it back
	 * to true.
	 */
	private boolean shouldZoomMap = true;

	private InputMethodManager imm;

	/**
	 * Null between onStop and the next onStart. Every reader checks for null and falls back to no
	 * location.
	 */
	private LocationServiceHelper locationServiceHelper;

	private TextView tvUsername;
	private TextView tvLogOut;

	/**
	 * Always toggled as a pair: rlLogin is shown when a user is logged in, rlNotLogin otherwise.
	 */
	private RelativeLayout rlLogin;
	private RelativeLayout rlNotLogin;

	private ImageView secondaryDrawerHandle;

	private LinearLayout layoutinner;

	private Button butSos;

	/**
	 * The task is started on every initUI with the advertisement file name. The image shown at
	 * launch is read before that, through getAdvertisement.
	 */
	private AdvertisementDL advertisementDL;
	private FrameLayout advertisementFL;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, so this has to stay ahead of
		// it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// The action bar stays hidden while a possible advertisement covers the screen. initUI
		// shows it again when no advertisement is visible.
		if (getActionBar() != null)
			getActionBar().hide();
		
		// The orientation comes from a resource, so it can differ per device configuration. It is
		// only set when it differs from the one already requested.
		int requestedOrientation = getResources().getInteger(
				R.integer.screen_orientation);

		int currentOrientation = getRequestedOrientation();

		if (currentOrientation != requestedOrientation) {
			setRequestedOrientation(requestedOrientation);
		}

		setContentView(R.layout.activity_main);
		
		// Registered before initUI and removed in onDestroy, so update() only runs while this
		// activity exists.
		ApplicationModel.getInstance(this).addObserver(this);


		initUI();
	}
	


	/**
	 * startLocationServices creates the helper only if none exists, and starts its listeners when
	 * the service is available. The call that follows starts listeners on whatever helper is
	 * present.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		
		startLocationServices();
		
		if (locationServiceHelper != null)
			locationServiceHelper.startLocationListeners();
	}

	/**
	 * Listeners are stopped before stopLocationServices drops the helper, so the next onStart
	 * builds a new one.
	 */
	@Override
	protected void onStop() {
		
		if (locationServiceHelper != null)
			locationServiceHelper.stopLocationListeners();
		
		stopLocationServices();
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		ApplicationModel.getInstance(this).deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * Results recognised by the location helper restart its listeners. Every other result goes to
	 * the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		if (locationServiceHelper != null
				&& locationServiceHelper.isActivityResult(requestCode,
						resultCode, data)) {
			
			doStartLocationServices();
		} else {
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the advertisement overlay, finds the views, and sets up the map with its clusterer
	 * and both panel listeners. It also schedules the first data load for after layout.
	 */
	private void initUI() {
		
		advertisementFL = (FrameLayout) findViewById(R.id.advFL); 
		
		// The overlay stays only when an advertisement file exists and its bitmap loads. In both
		// other cases the frame is hidden at once.
		if(AdvertisementDL.doesAdvertisementExist(this)){
			final ImageView advertisementIV = (ImageView) findViewById(R.id.advIV);
			Bitmap advertisementBmp = AdvertisementDL.getAdvertisement(this);
			if(advertisementBmp != null){
				advertisementIV.setImageBitmap(advertisementBmp);
				// Every touch event is consumed by returning true, so the map underneath gets
				// none. On finger lift the overlay hides, the action bar returns and the listener
				// removes itself.
				advertisementIV.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getActionMasked()) {
						case MotionEvent.ACTION_UP:{
							if(getActionBar() != null)
								getActionBar().show();
							advertisementFL.setVisibility(View.GONE);
							advertisementIV.setOnTouchListener(null);
							break;
						}
						
						}
						return true;
					}
				});
				
			}else{
				advertisementFL.setVisibility(View.GONE);
			}
		}else{
			advertisementFL.setVisibility(View.GONE);
		}
		
		// Started whether or not an advertisement was shown just now.
		advertisementDL = 	new AdvertisementDL(MainActivity.this); 	
		advertisementDL.execute(AdvertisementDL.advertisementFilename(this));
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// An advertisement on show keeps the action bar hidden until it is touched away.
		if (advertisementFL.getVisibility() != View.VISIBLE)
			getActionBar().show();
		
		// Only the title is turned off. The action bar itself stays visible unless the
		// advertisement is showing.
		getActionBar().setDisplayShowTitleEnabled(false);

		// Lets onBackStackChanged lock the map when a car detail entry is pushed and unlock it
		// when the entry is popped.
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

		drawerHandle = (ImageView) findViewById(R.id.drawer_handle);

		secondarySlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.secondary_sliding_layout);


		layoutinner = (LinearLayout) findViewById(R.id.layoutinner);
		
		secondaryDrawerHandle = (ImageView) findViewById(R.id.secondary_drawer_handle);

		loginButton = (Button) findViewById(R.id.button_drawer_login);

		bookingsButton = (Button) findViewById(R.id.button_drawer_bookings);
		
		butSos = (Button) findViewById(R.id.butSos);	

		rlLogin = (RelativeLayout) findViewById(R.id.llLogin);
		rlNotLogin = (RelativeLayout) findViewById(R.id.llNotLogin);

		tvUsername = (TextView) findViewById(R.id.tvUsername);
		
		tvLogOut = (TextView) findViewById(R.id.tvLogOut);

		// The view is looked up by id and may be absent from a layout, hence the null check.
		if (tvLogOut != null) {
			tvLogOut.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// One logout a tap, when the finger lifts
					if (event.getActionMasked() != MotionEvent.ACTION_UP)
						return true;

					// Resets the drawer to its logged-out look, the same as the logged-out branch
					// of update(). It then logs out and clears the shared preferences that
					// initData reads for autologin.
					loginButton.setText(R.string.button_drawer_login);
					bookingsButton.setEnabled(false);

					rlLogin.setVisibility(View.GONE);
					rlNotLogin.setVisibility(View.VISIBLE);

					TwistService.logout(MainActivity.this);
					PreferencesService.getInstance(MainActivity.this).clearSharedPreferences();

					// Resetta da zeri la mappa con le macchine.
					refreshMap();
					// refreshMap redraws from the model at once. onRefreshButtonClicked then shows
					// progress and reloads the cars from the service.
					onRefreshButtonClicked();

					return true;
				}
			});
		}

		bubbleContainer = (ViewGroup) findViewById(R.id.bubble_container);

		// getMap can return null. Every later use of the map in this class is guarded by a mapView
		// null check.
		mapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		
		if (mapView != null) {
			// A bottom padding equal to the drawer handle height keeps the map controls and camera
			// bounds clear of the handle.
			mapView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.drawer_handle_height));
			mapView.setMyLocationEnabled(true);
			mapView.getUiSettings().setTiltGesturesEnabled(false);

			clusterManager = new ClusterManager<CarClusterItem>(this, mapView);
			clusterRenderer = new CarClusterItemRenderer();

			// The cluster click listener below casts clusters to BoundsCluster, so it depends on
			// this algorithm producing that type.
			clusterManager.setAlgorithm(new TwistClusteringAlgorithm<CarClusterItem>(75));
			clusterManager.setRenderer(clusterRenderer);

			// Returning true consumes the click, so the map's default marker behaviour does not
			// run. A tap while a bubble is open does nothing.
			clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<CarClusterItem>() {
				@Override
				public boolean onClusterItemClick(final CarClusterItem item) {

					if (carDetailFragment == null) {
						openCarDetails(item.getCar(), item);
					}

					return true;
				}
			});

			// Zooms to the cluster's bounds with 50 px padding. If the cluster is not a
			// BoundsCluster, the ClassCastException is swallowed and false is returned, so the map
			// handles the click its default way.
			clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<CarClusterItem>() {
				@Override
				public boolean onClusterClick(Cluster<CarClusterItem> cluster) {

					if (carDetailFragment == null) {
						boolean result = false;
						try {

							BoundsCluster<CarClusterItem> boundsCluster = (BoundsCluster<CarClusterItem>) cluster;

							LatLngBounds bounds = boundsCluster.getBounds();

							mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

							result = true;
						} catch (ClassCastException e) {
						}

						return result;
					}

					return true;
				}
			});

			// The cluster manager needs camera changes to re-cluster on zoom. It also needs marker
			// clicks to route them to the item and cluster listeners above.
			mapView.setOnCameraChangeListener(clusterManager);
			mapView.setOnMarkerClickListener(clusterManager);
		}

		slidingLayout.setDragView(drawerHandle);
		// Any movement of the main drawer hides the keyboard, so an input field cannot stay
		// focused behind a closing panel.
		slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				
				forceHideKeyboard();
			}

			@Override
			public void onPanelExpanded(View panel) {

				drawerHandle.setImageResource(R.drawable.drawer_close);

			}

			@Override
			public void onPanelCollapsed(View panel) {

				forceHideKeyboard();

				drawerHandle.setImageResource(R.drawable.drawer_open);

			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});

		secondarySlidingLayout.setDragView(secondaryDrawerHandle);
		// On collapse the hosted fragment is removed from secondary_panel_container, so a form
		// left half filled is discarded.
		secondarySlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				
				forceHideKeyboard();
			}

			@Override
			public void onPanelExpanded(View panel) {

			}

			@Override
			public void onPanelCollapsed(View panel) {

				forceHideKeyboard();

				removeFragmentById(R.id.secondary_panel_container);


			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});

		// Listener per effettuare operazioni quando viene completamente
		// renderizzato il layout. In questo modo tutte le view sono pronte ad
		// essere utilizzate e non si hanno valori di dimensioni a zero.

		final View contentView = findViewById(android.R.id.content);
		// The listener removes itself after its first call, so onLayoutMap, and with it the
		// initial data load, runs once per initUI, when view sizes are no longer zero.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onGlobalLayout() {

						onLayoutMap();

						// Solo con API level 16+ funzionera' questa istruzione. Per cui
						// con versioni minori, if...else, e' necessario mantenere il
						// metodo deprecato.

						if (Build.VERSION.SDK_INT >= 16) {
							contentView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							contentView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});

	}

	/**
	 * Without a map there is nothing to fill, so neither the data load nor the redraw starts.
	 */
	private void onLayoutMap() {

		if (mapView != null) {

			initData();

			refreshMap();
		}
	}

	/**
	 * Shows the progress indicator, then maps the logged user's trip status onto car flags in the
	 * model. Next it checks the app version. That leads either to an outdated-app message, an
	 * autologin, or a direct car load.
	 */
	private void initData() {

		showProgressDialog();

		if (ApplicationModel.isLogged(this)) {
			User user = ApplicationModel.getInstance(MainActivity.this)
					.getUser();
			String username = user.getUsername();
			String password = user.getPassword();
			// The status string decides the flags of car CARID. "car running" makes it unavailable
			// and open, "car reserved" unavailable and closed, "car parked" unavailable and
			// stopped, "no car" available and closed. The markers show these flags only when
			// refreshMap next runs.
			TwistService.getTripStatus(MainActivity.this, new TwistServiceCallback() {
				@Override
				public void onResponseOk() {

					if (TwistService.STATUSCAR.equals("car running")) {
						ApplicationModel applicationModel = ApplicationModel
								.getInstance(MainActivity.this);
						Car car = applicationModel.getCar(TwistService.CARID);
						car.setAvailable(false);
						car.setOpen(true);
					}

					if (TwistService.STATUSCAR.equals("car reserved")) {
						ApplicationModel applicationModel = ApplicationModel
								.getInstance(MainActivity.this);
						Car car = applicationModel.getCar(TwistService.CARID);
						car.setAvailable(false);
						car.setOpen(false);
					}

					if (TwistService.STATUSCAR.equals("car parked")) {
						ApplicationModel applicationModel = ApplicationModel
								.getInstance(MainActivity.this);
						Car car = applicationModel.getCar(TwistService.CARID);
						car.setAvailable(false);
						car.setStopped(true);
					}

					if (TwistService.STATUSCAR.equals("no car")) {
						ApplicationModel applicationModel = ApplicationModel
								.getInstance(MainActivity.this);
						Car car = applicationModel.getCar(TwistService.CARID);
						car.setAvailable(true);
						car.setOpen(false);
					}
				}

				@Override
				public void onResponseFailed() {
				}

				@Override
				public void onResponseOther(int detail, String message) {
				}
			}, username, password, "getcarstatus");
		}

		TwistService.checkAppVersion(MainActivity.this, new SimpleTwistServiceCallback()  {
			@Override
			public void onResponseOther(int detail, String message) {
				// versione dell'app non aggiornata
				if (detail == TwistService.NOT_COMPATIBLE) {
					hideProgressDialog();
					message(getString(R.string.message_app_outdated), true);
				} else {
					// Any detail other than NOT_COMPATIBLE goes to onResponseFailed, which this
					// anonymous callback leaves to SimpleTwistServiceCallback.
					onResponseFailed();
				}
			}

			@Override
			public void onResponseOk() {
				PreferencesService p = PreferencesService.getInstance(MainActivity.this);
				// Controlla se deve fare l'autologin e, in caso
				// affermativo,
				// esegue il login con le credenziali salvate
				// nelle impostazioni utente.
				// Altrimenti carica subito le auto.

				boolean saveUserData = p.getBoolean(PreferencesService.KEY_AUTOLOGIN);

				if (saveUserData) {

					String username = p.getString(PreferencesService.KEY_USERNAME);
					String password = p.getString(PreferencesService.KEY_PASSWORD);

					if (username != null && password != null) {
						// On success nothing is loaded here. update() reloads cars and reservation
						// status when the model reports a logged-in user. On failure the cars are
						// loaded anyway.
						TwistService.login(MainActivity.this, new TwistServiceCallback() {
							@Override
							public void onResponseOk() {
								// Login eseguito correttamente.
								// Ritorna subito senza fare altro.
							}

							@Override
							public void onResponseFailed() {
								// Se il login fallisce, prosegue caricando comunque
								// le auto.
								reloadCars(false);
							}

							@Override
							public void onResponseOther(int detail, String message) {
							}
						}, username, password);
						// Skips the reloadCars call below, so cars are not loaded twice when
						// autologin runs.
						return;
					}
				}

				// Reached when autologin is off or a saved username or password is missing.
				reloadCars(false);



			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Only the refresh item is handled here. Every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_refresh:

			onRefreshButtonClicked();

			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Whatever the outcome, the map is redrawn and the progress indicator hidden, so this step
	 * always ends the loading sequence.
	 */
	private void reloadReservationStatus() {
		// Se l'utente e' loggato, prosegue caricando la reservationStatus
		TwistService.getReservationStatus(this, new TwistServiceCallback() {
			@Override
			public void onResponseOk() {
				// Riempie la mappa.
				refreshMap();
				hideProgressDialog();
			}

			@Override
			public void onResponseFailed() {
				// Riempie la mappa.
				refreshMap();
				hideProgressDialog();
			}

			@Override
			public void onResponseOther(int detail, String message) {
				// Riempie la mappa.
				refreshMap();
				hideProgressDialog();
			}
		});
	}

	/**
	 * With withReservationStatus true, a finished car load, ok or failed, chains to
	 * reloadReservationStatus. Otherwise it redraws and hides progress itself. onResponseOther
	 * leaves the map and the progress indicator as they are.
	 */
	private void reloadCars(final boolean withReservationStatus) {

		TwistService.loadCars(this, new SimpleTwistServiceCallback() {
			@Override
			public void onResponseOther(int detail, String message) {
			}

			@Override
			public void onResponseFailed() {
				if (withReservationStatus) {
					reloadReservationStatus();
				} else {
					refreshMap();
					hideProgressDialog();
				}
			}

			@Override
			public void onResponseOk() {
				if (withReservationStatus) {
					reloadReservationStatus();
				} else {
					refreshMap();
					hideProgressDialog();
				}
			}
		});
	}

	// Questo metodo riempie la mappa, in base ai cars.
	private void refreshMap() {

		// No map means no cluster manager either, so nothing here can run.
		if (mapView == null)
			return;

		// The bubble's fragment is tied to a marker that clear() below removes.
		closeCarDetails(); // Chiude eventuale carDetails aperto. Verra' ricreato

		Car reservedCar = null;
		CarClusterItem reservedCarItem = null;

		// Clearing and rebuilding the items run as one block, under the map's lock.
		synchronized (mapView) {
			mapView.clear();
			clusterManager.clearItems();

			// Prova ad ottenere lo status, se loggato
			if (ApplicationModel.isLogged(this)) {
				User user = ApplicationModel.getInstance(this).getUser();
				String username = user.getUsername();
				String password = user.getPassword();
				// Same status-to-flag mapping as in initData. The loop below reads whatever flags
				// the model holds at this moment.
				TwistService.getTripStatus(this, new TwistServiceCallback() {
					@Override
					public void onResponseOk() {
						if (TwistService.STATUSCAR.equals("car running")) {
							ApplicationModel applicationModel = ApplicationModel.getInstance(MainActivity.this);
							Car car = applicationModel.getCar(TwistService.CARID);
							car.setAvailable(false);
							car.setOpen(true);
						}

						if (TwistService.STATUSCAR.equals("car reserved")) {
							ApplicationModel applicationModel = ApplicationModel.getInstance(MainActivity.this);
							Car car = applicationModel.getCar(TwistService.CARID);
							car.setAvailable(false);
							car.setOpen(false);
						}

						if (TwistService.STATUSCAR.equals("car parked")) {
							ApplicationModel applicationModel = ApplicationModel.getInstance(MainActivity.this);
							Car car = applicationModel.getCar(TwistService.CARID);
							car.setAvailable(false);
							car.setStopped(true);
						}

						if (TwistService.STATUSCAR.equals("no car")) {
							ApplicationModel applicationModel = ApplicationModel.getInstance(MainActivity.this);
							Car car = applicationModel.getCar(TwistService.CARID);
							car.setAvailable(true);
							car.setOpen(false);
						}
					}

					@Override
					public void onResponseFailed() {
					}

					@Override
					public void onResponseOther(int detail, String message) {
					}
				}, username, password, "getcarstatus");
			}

			// Example: three located cars, two available and one not. Logged in, all three get
			// items and the unavailable one opens its details. Logged out, only two get items and
			// the camera goes to the user.
			List<Car> cars = ApplicationModel.getInstance(this).getCars();

			if (cars.size() > 0) {

				for (Car car : cars) {

					if (car.isAvailable()) { // Auto disponibili gia' caricate
												// con il caricamento auto

						addCarClusterItem(car);

					} else {

						// Vettura prenotata, viene salvata
						// per mostrare successivamente le informazioni.
						if (ApplicationModel.isLogged(this)) {
							// If several cars are unavailable, the last one in the list is the one
							// whose details open.
							reservedCar = car;

							// The result is null for a car without a location, since
							// addCarClusterItem only adds located cars.
							reservedCarItem = addCarClusterItem(car);
						}

					}
				}
			}

			// Il clustering viene ricalcolato solo alla fine per ottimizzare i
			// calcoli.
			clusterManager.cluster();
		}

		if (reservedCar != null) {
			openCarDetails(reservedCar, reservedCarItem);
		} else {

			final CameraUpdate cameraUpdate = getCameraUpdateForUserLocation();
			// After this jump to the user's area, later car selections skip the zoom step in
			// openCarDetails.
			shouldZoomMap = false;

			mapView.stopAnimation();
			mapView.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {

				@Override
				public void onFinish() {

					Log.d("Map", "Finished userLocation map");
				}

				// An interrupted animation is finished with an instant move. An
				// IllegalStateException, thrown when the activity is stopped, is swallowed.
				@Override
				public void onCancel() {

					try {

						mapView.moveCamera(cameraUpdate);
						Log.d("Map", "Canceled userLocation map");

					} catch (IllegalStateException e) {

						// Se lo stato dell'activity e' stoppato. Non posso
						// moveCamera

					}
				}
			});
		}

	}

	/**
	 * Returns null and adds nothing when the car has no location. The marker itself is built later
	 * by the renderer.
	 */
	private CarClusterItem addCarClusterItem(Car car) {

		Location location = car.getLocation();

		CarClusterItem item = null;

		if (location != null) {

			item = new CarClusterItem(car);
			clusterManager.addItem(item);
		}

		return item;

	}
	 
	/**
	 * Uses the helper's current location, or the DistanceUtils fallback coordinates when there is
	 * no helper or no fix.
	 */
	private CameraUpdate getCameraUpdateForUserLocation() {	
		
		// Stopped, the activity has no location helper: the default position is used.
		Location userLocation = locationServiceHelper == null ? null : locationServiceHelper.getCurrentLocation();
		
		LatLng userLatLng;
		if (userLocation != null) {
			userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
		} else {

			// La posizione iniziale di default.
			userLatLng = new LatLng(DistanceUtils.FALLBACK_LATITUDE, DistanceUtils.FALLBACK_LONGITUDE);
		}
		
		return getRadiusCameraUpdateForLocation(userLatLng);
	}

	/**
	 * Puts points at the model's radius, in metres, due north, east, south and west, and fits them
	 * with 10 px padding. Example: a radius of 1000 frames a box about 2 km across around latLng.
	 */
	private CameraUpdate getRadiusCameraUpdateForLocation(LatLng latLng) {
		
		int radius = ApplicationModel.getInstance(this).getRadius();

		return CameraUpdateFactory.newLatLngBounds(
				new LatLngBounds.Builder()
					.include(SphericalUtil.computeOffset(latLng, radius, 0.0))
					.include(SphericalUtil.computeOffset(latLng, radius, 90.0))
					.include(SphericalUtil.computeOffset(latLng, radius, 180.0))
					.include(SphericalUtil.computeOffset(latLng, radius, 270.0)).build(), 10);
	}

	// Metodo di supporto per calcolare il CameraUpdate necessario per
	// posizionare il balloon a centro mappa.
	private CameraUpdate getCameraUpdateForBubbleOfClusterItem(
			CarClusterItem item) {

		// Stays null when no move is needed, which tells the caller to skip the animation.
		CameraUpdate result = null;

		Projection projection = mapView.getProjection();

		Point centerCoordinateOnScreen = projection.toScreenLocation(mapView
				.getCameraPosition().target);

		Point markerCoordinateOnScreen = projection.toScreenLocation(item
				.getPosition());

		Point bubbleCalloutCoordinateOnScreen = new Point(
				(int) bubbleContainer.getX()
						+ getResources().getDimensionPixelOffset(
								R.dimen.balloon_callout_x),
				(int) bubbleContainer.getY()
						+ getResources().getDimensionPixelOffset(
								R.dimen.balloon_callout_y));

		// A marker already exactly on the callout point needs no move, so null is returned.
		if (markerCoordinateOnScreen.equals(bubbleCalloutCoordinateOnScreen)) {

			// NON MUOVERE MAI LA MAPPA !!!!

		} else {

			// Punto finale della mappa
			Point newCenterCoordinateOnScreen = new Point(
					(centerCoordinateOnScreen.x + (markerCoordinateOnScreen.x - bubbleCalloutCoordinateOnScreen.x)),
					(centerCoordinateOnScreen.y + (markerCoordinateOnScreen.y - bubbleCalloutCoordinateOnScreen.y)));

			LatLng newCenter = projection
					.fromScreenLocation(newCenterCoordinateOnScreen);

			result = CameraUpdateFactory.newLatLng(newCenter);
		}

		return result;
	}

	/**
	 * The keyboard is hidden before collapsing, since the panel may hold an input field.
	 */
	private void closeDrawer() {

		forceHideKeyboard();

		slidingLayout.collapsePanel();
	}

	/**
	 * The replace is not put on the back stack. A back-stack entry here would make
	 * onBackStackChanged lock the map as if a car detail were open.
	 */
	private void openSecondaryDrawerWithFragment(Fragment fragment) {

		replaceFragment(R.id.secondary_panel_container, fragment, false);

		secondarySlidingLayout.expandPanel();
	}

	private void closeSecondaryDrawer() {

		forceHideKeyboard();

		secondarySlidingLayout.collapsePanel();
	}

	/**
	 * The progress indicator goes up before refreshData. The reload callbacks hide it again.
	 */
	private void onRefreshButtonClicked() {

		// Mostra la progressDialog
		showProgressDialog();

		refreshData();
	}

	/**
	 * Closes the bubble and both panels before reloading. When logged in, the reload chains the
	 * reservation status.
	 */
	@Override
	public void refreshData() {
		
		// Nasconde l'eventuale visualizzazione dell'auto
		closeCarDetails();

		// Nasconde l'eventuale secondarySlidingLayout, contenente un fragment
		closeSecondaryDrawer();
		closeDrawer();
		
		// reload all cars
		reloadCars(ApplicationModel.isLogged(this));
	}

	/**
	 * Used as an XML onClick handler, and v is never read, so login() can pass null. When already
	 * logged in, it logs out instead of opening the form.
	 */
	public void onLoginButtonClicked(View v) {
		if (ApplicationModel.isLogged(this)) {
			TwistService.logout(this);
		} else {
			setBackgroundColorFrameLayout("Plus");
			LoginFragment loginFragment = new LoginFragment();
			openSecondaryDrawerWithFragment(loginFragment);
		}

	}

	/**
	 * Expands the main drawer, runs the login button action, then starts a full refresh.
	 */
	public void login() {
		slidingLayout.expandPanel();
		onLoginButtonClicked(null);
		onRefreshButtonClicked();
	}

	public void showLogin() {
		setBackgroundColorFrameLayout("Plus");
		LoginFragment loginFragment = new LoginFragment();
		openSecondaryDrawerWithFragment(loginFragment);
	}

	/**
	 * The "Plus" argument selects the white panel background and the secondary close handle.
	 */
	public void onSettingsButtonClicked(View v) {
		
		setBackgroundColorFrameLayout("Plus");
		SettingsFragment settingsFragment = new SettingsFragment();
		openSecondaryDrawerWithFragment(settingsFragment);
	}

	public void onSendEmailClickView(View v) {
		Utility.sendMail(this);
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so no call is placed from here.
	 * If no app handles it, the user gets a toast.
	 */
	public void onCallSosClickView(View v) {
		try {
			String phone = getString(R.string.sos_number);
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + Uri.encode(phone)));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.message_activitynotfound, Toast.LENGTH_SHORT).show();
		}
	}

	public void onGoPersonalAreaButtonClicked(View v) {

		setBackgroundColorFrameLayout("Plus");
		BookingListFragment bookingsListFragment = new BookingListFragment();
		openSecondaryDrawerWithFragment(bookingsListFragment);
	}

	public void onRegisterButtonClicked(View v) {
		setBackgroundColorFrameLayout("Plus");
		RegisterFragment registerFragment = new RegisterFragment();
		openSecondaryDrawerWithFragment(registerFragment);
	}

	public void onBookingsButtonClicked(View v) {
		BookingListFragment bookingsListFragment = new BookingListFragment();
		openSecondaryDrawerWithFragment(bookingsListFragment);
	}

	public void onDrivingsButtonClicked(View v) {
		setBackgroundColorFrameLayout("Plus");                                          
		GuideFragment guideFragment = new GuideFragment();
		openSecondaryDrawerWithFragment(guideFragment);
	}

	public void onMapButtonClicked(View v) {

		closeDrawer();
	}

	public void onInfoButtonClicked(View v) {
		setBackgroundColorFrameLayout("Plus");
		InfoFragment infoFragment = new InfoFragment();
		openSecondaryDrawerWithFragment(infoFragment);
	}

	public void onCallButtonClicked(View v) {
		CallFragment callFragment = new CallFragment();
		openSecondaryDrawerWithFragment(callFragment);
	}

	public void onCostsButtonClicked(View v) {
		setBackgroundColorFrameLayout("Plus");
		CostsFragment costsFragment = new CostsFragment();
		openSecondaryDrawerWithFragment(costsFragment);
	}

	public void onContactsButtonClicked(View v) {
		setBackgroundColorFrameLayout("Plus");
		CallFragment callFragment = new CallFragment();
		openSecondaryDrawerWithFragment(callFragment);
	}
	
	public void onPromoButtonClicked(View v) {
		PromoFragment promoFragment = new PromoFragment();
		openSecondaryDrawerWithFragment(promoFragment);
	}
	
	/**
	 * Any value other than "Plus" selects the SOS background colour and the plain close handle.
	 */
	public void onSosButtonClicked(View v){
		setBackgroundColorFrameLayout("");
		SosFragment sosFragment = new SosFragment();
		openSecondaryDrawerWithFragment(sosFragment);
	}
	
	/**
	 * Back closes things in this order: the secondary panel (only while the main drawer is also
	 * expanded), then the main drawer, then the first visible fragment's child back stack, and
	 * finally the default action.
	 */
	@Override
	public void onBackPressed() {
		if (secondarySlidingLayout.isPanelExpanded()
				&& slidingLayout.isPanelExpanded()) {
			closeSecondaryDrawer();
		} else if (slidingLayout.isPanelExpanded()) {
			closeDrawer();
		} else {

			FragmentManager fm = getSupportFragmentManager();

			if (fm != null) {
				List<Fragment> fragments = fm.getFragments();

				if (fragments != null) {

					for (Fragment fragment : fragments) {

						if (fragment != null) {

							if (fragment.isVisible()) {
								FragmentManager fm2 = fragment.getChildFragmentManager();

								// Only the first visible fragment with child entries is popped,
								// and the method returns without the default back action.
								if (fm2.getBackStackEntryCount() > 0) {

									fm2.popBackStack();
									return;

								}
							}
						}
					}
				}
			}

			super.onBackPressed();
		}
	}

	@Override
	protected void showProgressDialog() {

		// The window's indeterminate progress, requested in onCreate, is shown alongside the
		// superclass dialog.
		setProgressBarIndeterminateVisibility(true);

		super.showProgressDialog();
	}

	@Override
	protected void hideProgressDialog() {

		setProgressBarIndeterminateVisibility(false);

		super.hideProgressDialog();
	}

	@Override
	public void update(Observable observable, Object data) {

		// Only user changes are handled, compared by reference with OBJECT_USER. Any other
		// notification is ignored.
		if (data == ApplicationModel.OBJECT_USER) {

			// Nasconde l'eventuale secondarySlidingLayout contenente
			// un fragment di registrazione o di login
			closeSecondaryDrawer();

			// Ottiene username, name e surname da ApplicationModel
			if (ApplicationModel.isLogged(this)) {
				User user = ApplicationModel.getInstance(this).getUser();
				String name = user.getName();
				String surname = user.getSurname();

				// Cambia label bottone
				loginButton.setText(R.string.button_drawer_logout);

				// Abilita bottone prenotazione
				bookingsButton.setEnabled(true);

				rlLogin.setVisibility(View.VISIBLE);
				rlNotLogin.setVisibility(View.GONE);

				// Mostra il messaggio di benvenuto con nome e cognome
				tvUsername.setText(Html.fromHtml(getResources().getString(R.string.login_benevenuto) + "<br/><strong>" + name + "<br/>" + surname + "</strong>"));

				closeDrawer();

				// Carica prima le auto, e successivamente la reservationStatus.

				reloadCars(true);
			} else {
				// Cambia label bottone
				loginButton.setText(R.string.button_drawer_login);

				// Disabilita bottone prenotazione
				bookingsButton.setEnabled(false);

				rlLogin.setVisibility(View.GONE);
				rlNotLogin.setVisibility(View.VISIBLE);

				// A logged-out redraw leaves unavailable cars out of the map.
				refreshMap();

			}
		}
	}

	// Nasconde la tastiera nel caso in cui variano le condizioni del drawer che
	// la contiene.

	private void forceHideKeyboard() {

		// Uses the main drawer's window token. Both panels share this activity's window, so the
		// same token serves either one.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(slidingLayout.getWindowToken(), 0);
		}
	}

	// Se necessario porta lo zoom sulla vettura prima di mostrarne i dettagli.
	private void openCarDetails(final Car car, final CarClusterItem item) {

		// When zooming, the detail step continues after the 100 ms animation, whether it finishes
		// or is cancelled, so the bubble opens either way.
		if (shouldZoomMap) {

			final CameraUpdate cameraUpdate = getRadiusCameraUpdateForLocation(item.getPosition());

			mapView.stopAnimation();
			mapView.animateCamera(cameraUpdate, 100, new GoogleMap.CancelableCallback() {

				@Override
				public void onFinish() {

					continueOpenCarDetailsAfterZooming(car, item);
				}

				@Override
				public void onCancel() {

					try {

						mapView.moveCamera(cameraUpdate);

					} catch (IllegalStateException e) {

						// Se lo stato dell'activity e' stoppato. Non posso
						// moveCamera

					}

					continueOpenCarDetailsAfterZooming(car, item);
				}
			});

		} else {

			continueOpenCarDetailsAfterZooming(car, item);
		}
	}

	private void continueOpenCarDetailsAfterZooming(final Car car,	final CarClusterItem item) {

		// A null update means the marker already sits under the bubble callout, and the fragment
		// opens without moving the map.
		final CameraUpdate cameraUpdate = getCameraUpdateForBubbleOfClusterItem(item);

		shouldZoomMap = false;

		if (cameraUpdate == null) {

			continueOpenCarDetailsAfterMoving(car, item);

		} else {

			mapView.stopAnimation();
			// Pans over 200 ms. A cancelled pan is finished with moveCamera before the fragment
			// opens, so the bubble still lines up with its marker.
			mapView.animateCamera(cameraUpdate, 200, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {

					Log.d("Map", "Finished carLocation map");

					continueOpenCarDetailsAfterMoving(car, item);
				}

				@Override
				public void onCancel() {

					Log.d("Map", "Canceled carLocation map");

					try {

						mapView.moveCamera(cameraUpdate);

					} catch (IllegalStateException e) {

						// Se lo stato dell'activity e' stoppato. Non posso
						// moveCamera

					}

					continueOpenCarDetailsAfterMoving(car, item);
				}
			});
		}
	}

	private void setBackgroundColorFrameLayout(String setColor) {

		// Every caller passes a literal, so equals never sees null. Only "Plus" picks the white
		// background.
		if(setColor.equals("Plus")){
			layoutinner.setBackgroundColor(Color.WHITE);
			secondaryDrawerHandle.setImageResource(R.drawable.secondary_drawer_close);
						
		}else{
			layoutinner.setBackgroundColor(getResources().getColor(R.color.back_sos));
			secondaryDrawerHandle.setImageResource(R.drawable.drawer_close);
		}



	}

	private void continueOpenCarDetailsAfterMoving(final Car car,	final CarClusterItem item) {

		carDetailFragment = new CarDetailFragment();

		// The cache has no entry when the item is drawn inside a cluster or not rendered yet. The
		// fragment then gets no marker.
		final Marker itemMarker = clusterRenderer.getMarker(item);

		if (itemMarker != null) {

			carDetailFragment.setMarker(itemMarker);
		}

		carDetailFragment.setCar(car);
		// With no helper, as after onStop, the fragment gets a null location.
		carDetailFragment.setCurrentLocation(locationServiceHelper == null ? null : locationServiceHelper.getCurrentLocation());
		
		// Put on the back stack, so onBackStackChanged locks the map and a back press pops the
		// bubble.
		replaceFragment(R.id.bubble_container, carDetailFragment, true);
	}

	public void onCloseDetailButtonClicked(View v) {

		closeCarDetails();
	}

	/**
	 * When TwistService.ISAVAILABLE is set, the car is first marked available. Each of the two
	 * checks below, when true, pops the back stack, drops the fragment reference, removes the
	 * bubble fragment and clears the flag. Example: an available, open car keeps its bubble, an
	 * available closed car loses it through the second check, and an unavailable closed car runs
	 * both blocks.
	 */
	private void closeCarDetails() {

		if (carDetailFragment != null) {

			Car car = carDetailFragment.getCar();
			
			if (TwistService.ISAVAILABLE) {
			
				car.setAvailable(true);
			
			}
			
			// Prova prima a rimuoverla dal backstack.
		  if (!car.isAvailable()) {
			  getSupportFragmentManager().popBackStackImmediate();
			  carDetailFragment = null;
			  removeFragmentById(R.id.bubble_container);
			  TwistService.ISAVAILABLE = false;
		  }
		  
		   if (!car.isOpen()) {
			   
			    getSupportFragmentManager().popBackStackImmediate();
				carDetailFragment = null;
				removeFragmentById(R.id.bubble_container);
				TwistService.ISAVAILABLE = false;
			   
			   
		   }
		}

	}
	


	/**
	 * The body neither calls super nor writes to outState, so nothing is added to the saved
	 * bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * commit() is asynchronous, so the fragment is attached on a later pass, not when this method
	 * returns.
	 */
	private void replaceFragment(int fragmentContainer, Fragment fragment, boolean backStack) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.replace(fragmentContainer, fragment);

		if (backStack) {
			ft.addToBackStack(null);
		}

		ft.commit();
	}

	/**
	 * Does nothing when the container holds no fragment. Like replaceFragment, it commits
	 * asynchronously.
	 */
	private void removeFragmentById(int id) {

		Fragment fragment = getSupportFragmentManager().findFragmentById(id);
		
		if (fragment != null) {
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}

	}

	@SuppressLint("NewApi")
	
	@Override
	public void onBackStackChanged() {
		// With an empty back stack the map is unlocked again. Tilt stays off as set in initUI, and
		// the map click listener is cleared.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			
			this.carDetailFragment = null;

			mapView.getUiSettings().setAllGesturesEnabled(true);
			mapView.getUiSettings().setTiltGesturesEnabled(false);
			mapView.getUiSettings().setZoomControlsEnabled(true);
			mapView.getUiSettings().setMyLocationButtonEnabled(true);
			mapView.setOnMapClickListener(null);
			
		} else {

			// While the bubble is on the back stack, gestures and map buttons are off, and any tap
			// on the map closes the details.
			mapView.getUiSettings().setAllGesturesEnabled(false);
			mapView.getUiSettings().setZoomControlsEnabled(false);
			mapView.getUiSettings().setMyLocationButtonEnabled(false);

			mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					closeCarDetails();
				}
			});
		}
	}

	/**
	 * No helper is created when one already exists. Listeners start only when the location service
	 * reports itself available.
	 */
	protected void startLocationServices() {
		
		// Attiva localizzazione solo se prima non c'era la location.
		if (locationServiceHelper == null) {
			
			locationServiceHelper = new LocationServiceHelper(this, null);

			if (locationServiceHelper.isLocationServiceAvailable())
				doStartLocationServices();

		}

	}
	
	/**
	 * Also called from onActivityResult once the helper accepts the result.
	 */
	private void  doStartLocationServices() {

		locationServiceHelper.startLocationListeners();

	}

	/**
	 * Nulling the helper makes location readers fall back to no location, and lets the next
	 * startLocationServices create a new one.
	 */
	protected void stopLocationServices() {
		
		if (locationServiceHelper != null) {
			
			locationServiceHelper.stopLocationListeners();
			locationServiceHelper = null;
		}
	}

	/**
	 * Draws single cars with the icons chosen by MapUtils and numbered icons for clusters. It
	 * records which marker belongs to each car item.
	 */
	private class CarClusterItemRenderer extends DefaultClusterRenderer<CarClusterItem> {

		private final IconGenerator iconGenerator;

		// Caching dei markers associati ad ogni CarItem
		private Map<CarClusterItem, Marker> itemMarkerCache = new HashMap<CarClusterItem, Marker>();

		public CarClusterItemRenderer() {

			// Needs mapView and clusterManager already assigned, which initUI does before building
			// this renderer.
			super(MainActivity.this, mapView, clusterManager);

			iconGenerator = new IconGenerator(MainActivity.this);

			// Cluster icons are drawn from this text view on the annotation_cluster background, so
			// all counts share one fixed width.
			iconGenerator.setContentView(makeSquareTextView(MainActivity.this));
			iconGenerator.setBackground(MainActivity.this.getResources().getDrawable(R.drawable.annotation_cluster));
		}

		@Override
		public Marker getMarker(CarClusterItem item) {

			// Reads only this renderer's own cache. An item shown inside a cluster has no entry
			// and gives null.
			synchronized (itemMarkerCache) {

				return itemMarkerCache.get(item);
			}
		}

		@Override
		protected void onBeforeClusterItemRendered(CarClusterItem item, MarkerOptions markerOptions) {
			
			// The icon depends on the car's state through MapUtils, with false passed as its third
			// argument.
			MapUtils.setMarkerIcon(markerOptions, item.getCar(), false);
		}

		@Override
		protected void onClusterItemRendered(CarClusterItem clusterItem, Marker marker) {

			synchronized (itemMarkerCache) {

				// Locked together with getMarker and onClustersChanged, which use the same map.
				itemMarkerCache.put(clusterItem, marker);
			}
		}

		@Override
		public void onClustersChanged(Set<? extends Cluster<CarClusterItem>> clusters) {

			synchronized (itemMarkerCache) {

				// Emptied before the superclass handles the new clusters. After this, entries come
				// only from onClusterItemRendered calls that follow.
				itemMarkerCache.clear();
				super.onClustersChanged(clusters);
			}
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<CarClusterItem> cluster, MarkerOptions markerOptions) {

			String clusterText = getClusterText(cluster);

			// Counts below 100, such as "42" with length 2, use the normal style. Counts of three
			// or more digits, such as "120", use smaller text with more top padding to fit the
			// icon.
			if (clusterText.length() < 3) {
				iconGenerator.setTextAppearance(R.style.ClusterText);
				iconGenerator.setContentPadding(
						getResources().getDimensionPixelOffset(R.dimen.cluster_bg_left_padding),
						getResources().getDimensionPixelOffset(R.dimen.cluster_bg_top_padding),
						getResources().getDimensionPixelOffset(R.dimen.cluster_bg_right_padding),
						0);

			} else {

				iconGenerator.setTextAppearance(R.style.ClusterText_Small);
				iconGenerator.setContentPadding(
						getResources().getDimensionPixelOffset(R.dimen.cluster_bg_left_padding),
						getResources().getDimensionPixelOffset(R.dimen.cluster_bg_top_more_padding),
						getResources().getDimensionPixelOffset(R.dimen.cluster_bg_right_padding),
						0);
			}

			
			BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(clusterText));

			markerOptions.icon(descriptor);
		}

		protected String getClusterText(Cluster<CarClusterItem> cluster) {

			int clusterSize = cluster.getSize();

			// The label is the plain number of cars in the cluster.
			return String.valueOf(clusterSize);
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster<CarClusterItem> cluster) {

			// A group of one or two cars is drawn as separate car markers. Three or more become a
			// numbered cluster.
			return cluster.getSize() > 2;
		}

		private TextView makeSquareTextView(Context context) {

			TextView textView = new TextView(context);
			// The width comes from cluster_text_width, the height wraps the text, and the text is
			// centred horizontally under its top padding.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.cluster_text_width), ViewGroup.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);
			textView.setId(R.id.text);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);

			textView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.cluster_text_top_padding), 0, 0);
			return textView;
		}
	}

}
