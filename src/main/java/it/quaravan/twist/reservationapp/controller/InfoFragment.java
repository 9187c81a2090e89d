/*
 * Loads a FAQ web page into a WebView each time the view is created. A private helper opens a URL
 * taken from string resources in an external viewer and shows a toast when no app can handle it.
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import it.quaravan.twist.reservationapp.R;

/**
 * Info fragment showing the FAQ page.
 */
public class InfoFragment extends Fragment {

	private Button howItWorksButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_info, container, false);
		
		String url = "https://www.carsharing.example/faq.php";
		WebView webFaq = (WebView) v.findViewById(R.id.wvFaq);
		// The settings give a 12-point default font, enable JavaScript and wide viewport layout,
		// and allow content access.
		webFaq.getSettings().setDefaultFontSize(12);
		webFaq.getSettings().setJavaScriptEnabled(true);
		webFaq.getSettings().setUseWideViewPort(true);
		webFaq.getSettings().setAllowContentAccess(true);
		
		// This fixed user agent replaces the WebView default, so the server receives this string
		// instead of the device's own.
		String newUA= "Mozilla/5.0 (Linux; Android 4.2.2; GT-I9505 Build/JDQ39) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.59 Mobile Safari/537.36";
		webFaq.getSettings().setUserAgentString(newUA);
		webFaq.loadUrl(url);
		
		return v;
	}

	private void openInfo() {
		try {
			String infoUrl = getString(R.string.info_url);
			// ACTION_VIEW lets the system pick a handler. When none exists, startActivity throws
			// ActivityNotFoundException, and that exception is caught to show the toast.
			Intent webpageIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(infoUrl));
			startActivity(webpageIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.message_activitynotfound, Toast.LENGTH_SHORT).show();
		}
	}

}
