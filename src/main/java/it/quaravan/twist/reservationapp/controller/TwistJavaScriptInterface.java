package it.quaravan.twist.reservationapp.controller;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

/**
 * Object exposed to a WebView page. The page calls setVisible to swap the progress bar for the
 * view.
 */
public class TwistJavaScriptInterface {

    private View view;
    private ProgressBar mProgressBar;
    private Activity activity;

    /** Instantiate the interface and set the view */
    public TwistJavaScriptInterface(Activity act, View view, ProgressBar pb) {
        this.view = view;
        activity = act;
        mProgressBar = pb;
    }

    /** Show the view and hide the progress bar, called from the web page */
    @JavascriptInterface
    public void setVisible() {
        // JavaScript interface methods run on a WebView background thread, so view changes are
        // posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                view.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });

    }
}
