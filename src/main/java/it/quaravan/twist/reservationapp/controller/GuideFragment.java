/*
 * Shows the driving guide by loading a fixed web page into a WebView with JavaScript enabled and a
 * 12-point default font.
 */
package it.quaravan.twist.reservationapp.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.quaravan.twist.reservationapp.R;

/**
 * Guide fragment showing the driving guide page.
 */
public class GuideFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_guida, container, false);

		String url = "https://www.carsharing.example/guida.php";
		WebView webGuide = (WebView) v.findViewById(R.id.wvGuide);
		webGuide.getSettings().setDefaultFontSize(12);
		webGuide.getSettings().setJavaScriptEnabled(true);
		// With a wide viewport, a page that declares a viewport width in its meta tag is laid out
		// at that width rather than at the screen width.
		webGuide.getSettings().setUseWideViewPort(true);
		webGuide.getSettings().setAllowContentAccess(true);
		webGuide.loadUrl(url);

		return v;
	}
}
