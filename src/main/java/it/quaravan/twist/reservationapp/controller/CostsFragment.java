/*
 * Shows the rate table. When the view is created, it requests rates through the callback form of
 * TwistService.getTariffe with the argument "1". On success, it reads the result through the
 * no-argument getTariffe and fills six amount views and six matching description views. A button
 * scrolls the table back to the top, failures show a toast, and other responses are ignored.
 */
package it.quaravan.twist.reservationapp.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.Tariffe;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

/**
 * Rates info fragment.
 */
public class CostsFragment extends Fragment {

	private ImageButton butScrollOnTop;
	private ScrollView scrollCost;

	/**
	 * Each amount view pairs with the description view of the same name plus Des.
	 */
	private TextView tvTariffeIscrizione, tvTariffeMin, tvTariffeSosta, tvTariffeOra, tvTariffaKm, tvTariffeGiorno;
	private TextView tvTariffeIscrizioneDes, tvTariffeMinDes, tvTariffeSostaDes, tvTariffeOraDes, tvTariffaKmDes, tvTariffeGiornoDes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_costs, container, false);

		tvTariffeIscrizione = (TextView) v.findViewById(R.id.tvTariffeIscrizione);
		tvTariffeMin = (TextView) v.findViewById(R.id.tvTariffeMin);
		tvTariffeSosta = (TextView) v.findViewById(R.id.tvTariffeSosta);
		tvTariffeOra = (TextView) v.findViewById(R.id.tvTariffeOra);
		tvTariffaKm = (TextView) v.findViewById(R.id.tvTariffaKm);
		tvTariffeGiorno = (TextView) v.findViewById(R.id.tvTariffeGiorno);
		
		tvTariffeIscrizioneDes = (TextView) v.findViewById(R.id.tvTariffeIscrizioneDes);
		tvTariffeMinDes = (TextView) v.findViewById(R.id.tvTariffeMinDes);
		tvTariffeSostaDes = (TextView) v.findViewById(R.id.tvTariffeSostaDes);
		tvTariffeOraDes = (TextView) v.findViewById(R.id.tvTariffeOraDes);
		tvTariffaKmDes = (TextView) v.findViewById(R.id.tvTariffaKmDes);
		tvTariffeGiornoDes = (TextView) v.findViewById(R.id.tvTariffeGiornoDes);

		butScrollOnTop = (ImageButton) v.findViewById(R.id.butScrollOnTop);
		scrollCost = (ScrollView) v.findViewById(R.id.scrollCost);



		butScrollOnTop.setOnClickListener(new  View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// FOCUS_UP makes fullScroll jump to the top of the scroll view.
				scrollCost.fullScroll(ScrollView.FOCUS_UP);
			}
		});

		// The request is sent only after every view field is assigned, so the callback can write
		// into them.
		GetTariffe();
		
		return v;
	}
	
	public void GetTariffe() {
		
		TwistService.getTariffe(getActivity(), new TwistServiceCallback() {
			@Override
			public void onResponseOk() {
				
				Tariffe t = TwistService.getTariffe();
				// A null result leaves every view with its layout text.
				if (t != null) {
					// Amounts are prefixed with "€ ", so a value of 0.25 shows as "€ 0.25".
					tvTariffeIscrizione.setText("€ " + t.getTariffeIscrizione());
					tvTariffeIscrizioneDes.setText(t.getTariffeIscrizioneDes());
					tvTariffeMin.setText("€ " + t.getTariffeMin());
					tvTariffeMinDes.setText(t.getTariffeMinDes());
					tvTariffeSosta.setText("€ " + t.getTariffeSosta());
					tvTariffeSostaDes.setText(t.getTariffeSostaDes());
					tvTariffeOra.setText("€ " + t.getTariffeOra());
					tvTariffeOraDes.setText(t.getTariffeOraDes());
					tvTariffaKm.setText("€ " + t.getTariffeKm());
					tvTariffaKmDes.setText(t.getTariffeKmDes());
					tvTariffeGiorno.setText("€ " + t.getTariffeGiorno());	
					tvTariffeGiornoDes.setText(t.getTariffeGiornoDes());	
					
				}
			}
			
			@Override
			public void onResponseFailed() {
				Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_LONG).show();	
			}
			
			// Other responses leave the table untouched.
			@Override
			public void onResponseOther(int detail, String message) {
				
			}
		}, "1");
		
	}

}
