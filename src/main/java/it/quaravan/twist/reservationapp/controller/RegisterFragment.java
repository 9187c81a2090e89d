/*
 * Shows the registration web page in a WebView, hidden behind a progress bar until the page is
 * trimmed. When a page finishes, injected script hides its header and footer, waits 2500 ms
 * through the page's $.Deferred, then calls setVisible on the object registered as
 * CallToAnAndroidFunction. Links to other hosts go to an outside app through ACTION_VIEW.
 */
package it.quaravan.twist.reservationapp.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import it.quaravan.twist.reservationapp.R;

public class RegisterFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.fragment_register, container, false);
		String url = getResources().getString(R.string.login_register_url);
		// The host of the configured URL is the one every later link is compared with.
		final String host = Uri.parse(url).getHost();
		final WebView webRegister = (WebView)v.findViewById(R.id.wvRegister);
		final ProgressBar mProgressBar = (ProgressBar)v.findViewById(R.id.pbWebView);
		
		//Enabling JS
		webRegister.getSettings().setJavaScriptEnabled(true);
		
		// Set interface
		webRegister.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		// The name given here must match window.CallToAnAndroidFunction in the script injected by
		// onPageFinished.
		webRegister.addJavascriptInterface(new TwistJavaScriptInterface(getActivity(), webRegister, mProgressBar), "CallToAnAndroidFunction");
		
		// Hide header and footer, then make the page visible
		webRegister.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Runs after every page load, including pages reached through links on this host;
				// each try/catch lets a page without a header or footer still reach setVisible.
				webRegister.loadUrl(
					"javascript:var FunctionOne = function () {"
					+"var r = $.Deferred();  "
					+ "try{document.getElementById('header').style.display='none';}catch(e){}  " + 
					  "try{document.getElementById('footer').style.display='none';}catch(e){}" + 
					 "  setTimeout(function () {"
					+"    r.resolve();"
					+"  }, 2500);"
					+"  return r;"
					+"};"
					+"var FunctionTwo = function () {"
					+"  window.CallToAnAndroidFunction.setVisible();"
					+"};"
					+"FunctionOne().done(FunctionTwo);");
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Only the registration site's pages reach the JavaScript interface; other links open in the browser
				if (host.equals(Uri.parse(url).getHost()))
					view.loadUrl(url);
				else
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				// Returning true means the WebView never loads a URL on its own; the branches
				// above handle both cases.
				return true;
			}
		});

		// Focus
		webRegister.requestFocus(View.FOCUS_DOWN);
		
		webRegister.getSettings().setUseWideViewPort(true);
		webRegister.getSettings().setAllowContentAccess(true);
		
		// Force mobile mode
		String newUA= "Mozilla/5.0 (Linux; Android 4.2.2; GT-I9505 Build/JDQ39) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.59 Mobile Safari/537.36";
		webRegister.getSettings().setUserAgentString(newUA);
		webRegister.loadUrl(url);
		return v;
      }
}
