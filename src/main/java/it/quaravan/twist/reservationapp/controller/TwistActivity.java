package it.quaravan.twist.reservationapp.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

/**
 * Serves as a base for the app's activities. It offers a message helper that shows either a modal
 * dialog or a short toast, one shared progress dialog, and a callback base class that ties service
 * failures to both.
 */
public abstract class TwistActivity extends FragmentActivity {

    private ProgressDialog progressDialog;

    public enum Action {
        getuserbyid,
        getcarbyid,
        getcars,
        setcar,
        getfreecars,
        freecar,
        getreshis,
        getresstatus,
        getvalidver
    }

    public void message(String text, boolean showInDialog) {
        if (showInDialog) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.message_title)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage(text)
                    .setCancelable(true)
                    .setNeutralButton(R.string.button_ok, null)
                    .create().show();
        } else {
            Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
        }
    }
	
    protected void showProgressDialog() {
        // A dialog that is still showing is kept, so repeated calls do not stack dialogs. It is
        // cancelable, so the user can dismiss it with back.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.string_download));
            progressDialog.setCancelable(true);
        }
    }

    protected void hideProgressDialog() {
        // Calling this before any dialog was shown does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The class is inner rather than static, so its handlers can call the enclosing activity's
     * dialog and message methods. Subclasses supply the success handler. A failure closes the
     * progress dialog and toasts a generic message, and other responses are ignored unless
     * overridden.
     */
    public abstract class SimpleTwistServiceCallback implements TwistServiceCallback {
        protected SimpleTwistServiceCallback() {
        }

        @Override
        public void onResponseFailed() {
            hideProgressDialog();
            message(getString(R.string.message_response_failed), false);
        }

        @Override
        public void onResponseOther(int detail, String message) {
        }
    }
}
