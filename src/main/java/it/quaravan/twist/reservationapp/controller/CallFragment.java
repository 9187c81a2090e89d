/*
 * Builds the contacts screen with two buttons: one opens the phone dialer with the number from the
 * call_phone_number string resource, the other passes the current activity to Utility.sendMail.
 */
package it.quaravan.twist.reservationapp.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.service.Utility;

/**
 * Contacts fragment: dials the company's number or writes it an email.
 */
public class CallFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_call, container, false);

		Button callButton = (Button) v.findViewById(R.id.button_call);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String phone = getString(R.string.call_phone_number);
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					// Uri.encode escapes characters such as '#' so they stay part of the number
					// instead of being read as URI syntax.
					callIntent.setData(Uri.parse("tel:" + Uri.encode(phone)));
					startActivity(callIntent);
				} catch (ActivityNotFoundException ex) {
					// Thrown when no installed app handles dial intents; a short toast is shown
					// instead of the app crashing.
					Toast.makeText(getActivity(), R.string.message_activitynotfound, Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button emailButton = (Button) v.findViewById(R.id.button_email);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.sendMail(getActivity());
			}
		});

		return v;
	}
}
