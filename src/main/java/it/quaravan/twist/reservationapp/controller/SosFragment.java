/*
 * Works as a phone-style keypad: ten digit buttons and a delete button build a number string,
 * which is shown in a text view, and the call button submits an SOS request through
 * TwistService.callSosCar. The typed digits live in the result field, which outlives the view, so
 * onCreateView restores the text when the view is rebuilt. Before calling, doCallSosCar checks in
 * order that a number was entered, that the user is logged in, and that TwistService.CARID is not
 * empty. Each failed check shows a message or the login screen and stops there.
 */
package it.quaravan.twist.reservationapp.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.quaravan.twist.reservationapp.MainActivity;
import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

public class SosFragment extends Fragment implements View.OnClickListener {

    private String result="";
    private TextView tvNumber;
    private ImageButton but0, but1, but2, but3, but4,
            but5, but6, but7, but8, but9, butCall, butDel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sos, container, false);

        // uso una linearlayout come MainLayout
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.sosLayout);
        FragmentActivity activity = getActivity();
        WindowManager wm = (WindowManager) activity.getSystemService(FragmentActivity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Picks the top margin from the display height in pixels: 1920 gives 80, 1280 gives 0 and
        // 800 gives 120. Each branch casts to FrameLayout.LayoutParams, so the layout's parent
        // must be a FrameLayout.
        if(display.getHeight() > 1900)
        {
            // add margins
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
            params2.setMargins(0, 80, 0, 0);
            linearLayout.setLayoutParams(params2);
        }
        else
        {
            if(display.getHeight() > 1000)
            {
                // add margins
                FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
                params3.setMargins(0, 0, 0, 0);
                linearLayout.setLayoutParams(params3);
            }
            else
            {
                // add margins
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
                params.setMargins(0, 120, 0, 0);
                linearLayout.setLayoutParams(params);
            }
        }



        tvNumber = (TextView) v.findViewById(R.id.tvNumber);
        tvNumber.setText(result);
        but0 = (ImageButton) v.findViewById(R.id.but0);
        but1 = (ImageButton) v.findViewById(R.id.but1);
        but2 = (ImageButton) v.findViewById(R.id.but2);
        but3 = (ImageButton) v.findViewById(R.id.but3);
        but4 = (ImageButton) v.findViewById(R.id.but4);
        but5 = (ImageButton) v.findViewById(R.id.but5);
        but6 = (ImageButton) v.findViewById(R.id.but6);
        but7 = (ImageButton) v.findViewById(R.id.but7);
        but8 = (ImageButton) v.findViewById(R.id.but8);
        but9 = (ImageButton) v.findViewById(R.id.but9);

        butDel = (ImageButton) v.findViewById(R.id.butDel);
        butCall = (ImageButton) v.findViewById(R.id.butCall);

        but0.setOnClickListener(this);
        but1.setOnClickListener(this);
        but2.setOnClickListener(this);
        but3.setOnClickListener(this);
        but4.setOnClickListener(this);
        but5.setOnClickListener(this);
        but6.setOnClickListener(this);
        but7.setOnClickListener(this);
        but8.setOnClickListener(this);
        but9.setOnClickListener(this);
        butDel.setOnClickListener(this);
        butCall.setOnClickListener(this);

        return v;
    }

    /**
     * One handler serves all twelve buttons by view id. Digits append to result, and delete drops
     * the last character, doing nothing when result is empty.
     */
    @Override
    public void onClick(View v) {
        boolean isCall = false;
        switch (v.getId() ){
            case R.id.but1:
                result  += "1";
                break;

            case R.id.but2:
                result += "2";
                break;

            case R.id.but3:
                result += "3";
                break;

            case R.id.but4:
                result += "4";
                break;
            case R.id.but5:
                result += "5";
                break;

            case R.id.but6:
                result += "6";
                break;

            case R.id.but7:
                result += "7";
                break;

            case R.id.but8:
                result += "8";
                break;

            case R.id.but9:
                result += "9";
                break;

            case R.id.butDel:
                if(result.length()>0)
                    result = result.substring(0, result.length()-1);
                break;

            case R.id.but0:
                result += "0";
                break;

            case R.id.butCall:
                isCall = true;
                doCallSosCar();
                break;
        }
        // The display is refreshed after every key except call, which leaves the entered number
        // unchanged.
        if(!isCall)
            tvNumber.setText(result);
    }

    /**
     * Reads the number from the text view instead of result; the two match because every non-call
     * key press copies result into the view.
     */
    public void doCallSosCar()
    {
        // verifico se ho inserito un numero
        String numTel = tvNumber.getText().toString();
        if("".equals(numTel))
        {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_tel_insert), Toast.LENGTH_LONG).show();
        }
        else
        {
            // verificare accesso
            if(!ApplicationModel.isLogged(getActivity().getApplicationContext()))
            {
                // This cast requires the fragment to be hosted by MainActivity.
                MainActivity ma = (MainActivity)getActivity();
                ma.showLogin();
            }
            else
            {
                // check SosParameters
                if("".equals(TwistService.CARID)) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_targa_select), Toast.LENGTH_LONG).show();
                }
                else
                    {
                    // eseguire chiamata al servizio
                    TwistService.callSosCar(getActivity(), new TwistServiceCallback() {
                        @Override
                        public void onResponseOther(int detail, String message) {
                            // The answer can arrive after the fragment has left its activity: the toast is then skipped.
                            if (isAdded()) Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResponseFailed() {
                            if (isAdded()) Toast.makeText(getActivity(), getString(R.string.message_response_failed), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResponseOk() {
                            if (isAdded()) Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.sos_prenotazione_ok), Toast.LENGTH_LONG).show();
                        }

                    }, numTel, TwistService.CARID);
                }
            }
        }
    }
}
