/*
 * An AsyncTask that stores an activity and a grid view. Its background step returns null, and its
 * post-execute step has an empty body.
 */
package it.quaravan.twist.reservationapp.controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.GridView;

class GetTariffeAsyncTask extends AsyncTask<String, String, String> {

	Activity mContext;
	GridView mGridView;
	
	public GetTariffeAsyncTask(Activity context, GridView gview) {
		mGridView = gview;
		mContext = context;
	}
	
	@Override
    protected String doInBackground(String... params) {
			
		return null;
	}
	
	@Override
	 protected void onPostExecute(String result) {

        
    }
}
