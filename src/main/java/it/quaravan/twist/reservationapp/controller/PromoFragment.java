/*
 * Lets a logged-in user submit a promo code and shows the server's verdict in place. The button
 * has two roles decided by isWrong: normally it sends the field's text through TwistService, or
 * opens login via MainActivity when nobody is logged in. After a rejected code it only restores
 * the neutral look, so the next press sends again.
 */
package it.quaravan.twist.reservationapp.controller;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.quaravan.twist.reservationapp.MainActivity;
import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

public class PromoFragment extends Fragment
{
	private ImageButton btnPromo;
	private TextView txtPromo;
	private LinearLayout backgroundLayout;
	private EditText promoField;
	
	/**
	 * Last text read from the field, written only by the response callbacks and put straight back
	 * into it.
	 */
	private String txt ="";
	/**
	 * True only between a rejected code and the next button press; while set, the button acts as a
	 * reset.
	 */
	private boolean isWrong = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_promo, container, false);
		promoField = (EditText)v.findViewById(R.id.field_promoCode);
		btnPromo = (ImageButton)v.findViewById(R.id.button_promo);
		txtPromo = (TextView)v.findViewById(R.id.txtPromo);
		backgroundLayout = (LinearLayout)v.findViewById(R.id.backgroundLayout);
		btnPromo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// First press after a failure: undo every colour, typeface, hint and image change
				// made by onResponseFailed without sending anything.
				if(isWrong)
				{
					isWrong = false;
					txtPromo.setTextColor(getResources().getColor(R.color.grey));
               txtPromo.setText(getString(R.string.promoText));
               backgroundLayout.setBackgroundColor(getResources().getColor(R.color.white_background));
					promoField.setTypeface(null, Typeface.NORMAL);
					promoField.setBackgroundColor(getResources().getColor(R.color.transparent));
					promoField.setHint(getResources().getText(R.string.field_hint_promocode));
					promoField.setTextColor(getResources().getColor(R.color.grey));
					btnPromo.setImageResource(R.drawable.button_next);
				}
				else
				{
					String code = promoField.getText().toString();
					if(ApplicationModel.isLogged(getActivity().getApplicationContext()))
					{
						promoCode(code);
					}
					else
					{
						// Requires the host activity to be MainActivity; any other host makes this
						// cast throw.
						MainActivity ma =(MainActivity)getActivity();
						ma.showLogin();
					}
				}
			}
		});
		return v;
	}
	
	private void promoCode(String promoCode)
	{
		TwistService.promoCode(getActivity(), new TwistServiceCallback()
		{
			@Override
			public void onResponseOk()
			{
            // Skips the update if the response arrives after the fragment has left its activity,
            // where getResources would throw.
            if (isAdded())
            {					
					isWrong = false;
					txt = promoField.getText().toString();
					txtPromo.setTextColor(getResources().getColor(R.color.promoTxt));
					txtPromo.setText(getString(R.string.promoOk));
					promoField.setText(txt);
					promoField.setTextColor(getResources().getColor(R.color.cyan));
					promoField.setTypeface(null, Typeface.BOLD);
					btnPromo.setImageResource(R.drawable.promook);
            }
			}
			
			@Override
			public void onResponseFailed()
			{
            if (isAdded())
            {
					// Set before the views change, so the next press resets instead of
					// resubmitting the same code.
					isWrong = true;
					txt = promoField.getText().toString();
					txtPromo.setTextColor(getResources().getColor(R.color.promoTxt));
					txtPromo.setText(getString(R.string.promoFailed));
					backgroundLayout.setBackgroundColor(getResources().getColor(R.color.err));
					promoField.setTextColor(getResources().getColor(R.color.invalid_login));
					promoField.setTypeface(null, Typeface.BOLD);
					promoField.setText(txt);
					btnPromo.setImageResource(R.drawable.but_prev);
            }
			}
			
			@Override
			public void onResponseOther(int detail, String message)
			{
			}
		}, promoCode);
	}
	
	
}
