/*
 * Loads the page for recovering forgotten credentials into the layout's WebView, taking its URL
 * from the login_recovery_url string resource.
 */
package it.quaravan.twist.reservationapp.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.quaravan.twist.reservationapp.R;

/**
 * Shows the page that recovers a forgotten username or password.
 */
public class RecoveryFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_recovery, container, false);
		String url = getResources().getString(R.string.login_recovery_url);
		// The recovery layout uses the id wvRegister, and the account tests look this page up by
		// that id.
		WebView webRecovery = (WebView)v.findViewById(R.id.wvRegister);

		webRecovery.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links and redirects inside this WebView instead of handing
		// them to another app.
		webRecovery.setWebViewClient(new WebViewClient());
		webRecovery.loadUrl(url);
		return v;
	}
}
