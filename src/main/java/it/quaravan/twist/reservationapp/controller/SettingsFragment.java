/*
 * Shows and edits three settings: the distance unit, the search radius between 50 and 1000, and
 * the display language. The fragment registers as an observer of the ApplicationModel singleton in
 * onCreate and unregisters in onDestroy, so update() can refresh the labels whenever the model
 * reports a unit or radius change. The radio group and seek bar write each new value both to the
 * model and to PreferencesService, and the labels follow from the model. The language buttons
 * instead switch the locale and restart the hosting activity.
 */
package it.quaravan.twist.reservationapp.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.model.ApplicationModel.DistanceUnit;
import it.quaravan.twist.reservationapp.service.DistanceUtils;
import it.quaravan.twist.reservationapp.service.PreferencesService;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class SettingsFragment extends Fragment implements Observer {
    /**
     * The seek bar cannot leave this range: its progress runs from 0 to RADIUS_MAX - RADIUS_MIN
     * and is offset by RADIUS_MIN.
     */
    private static final int RADIUS_MIN = 50;
    private static final int RADIUS_MAX = 1000;
    private RadioGroup distanceUnitRadioGroup;
    private TextView radiusHeaderTextView;
    private TextView radiusMinTextView;
    private TextView radiusMaxTextView;
    private SeekBar radiusSeekBar;
    private TextView textSeek;
    private Button butLangIta;
    private Button butLangEng;

    /**
     * One listener serves both language buttons and picks the code from the clicked view's id.
     * languageToLoad belongs to the anonymous class, so an id matching neither button reuses the
     * last chosen code, which starts as "it".
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        String languageToLoad  = "it"; // default language

        @Override
        public void onClick(View v) {

            switch( v.getId() ) {
                case R.id.butLangIta:
                    languageToLoad = "it";
                    break;
                case R.id.butLangEng:
                    languageToLoad = "en";
                    break;
            }
            setLocale(languageToLoad);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so the model does not keep a reference to a
        // destroyed fragment.
        ApplicationModel.getInstance(getActivity()).addObserver(this);


    }

    @Override
    public void onDestroy() {
        ApplicationModel.getInstance(getActivity()).deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        butLangIta = (Button) v.findViewById(R.id.butLangIta);
        butLangEng = (Button) v.findViewById(R.id.butLangEng);
        butLangIta.setOnClickListener(onClickListener);
        butLangEng.setOnClickListener(onClickListener);

        textSeek = (TextView) v.findViewById(R.id.textSeek);
        distanceUnitRadioGroup = (RadioGroup) v.findViewById(R.id.group_distanceunit);

        // The current unit is checked before the listener is attached, so this initial state is
        // not written back to the model or the preferences.
        distanceUnitRadioGroup.check(getRadioButtonIdForValue(ApplicationModel.getInstance(getActivity()).getDistanceUnit()));
        distanceUnitRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
                // Each choice updates the in-memory model and persists the unit's int value under
                // "MeasurementUnit"; an id for neither button changes nothing.
                switch (radioButtonId) {
                    case R.id.radio_distanceunit_kilometers:
                        ApplicationModel.getInstance(getActivity()).setDistanceUnit(DistanceUnit.KILOMETERS);
                        PreferencesService.getInstance(getActivity()).putInt("MeasurementUnit", DistanceUnit.KILOMETERS.getValue());
                        break;
                    case R.id.radio_distanceunit_miles:
                        ApplicationModel.getInstance(getActivity()).setDistanceUnit(DistanceUnit.MILES);
                        PreferencesService.getInstance(getActivity()).putInt("MeasurementUnit", DistanceUnit.MILES.getValue());
                        break;
                }
            }
        });



        radiusHeaderTextView = (TextView) v.findViewById(R.id.settings_radius_header);
        radiusMinTextView = (TextView) v.findViewById(R.id.settings_radius_min);
        radiusMaxTextView = (TextView) v.findViewById(R.id.settings_radius_max);
        radiusSeekBar = (SeekBar) v.findViewById(R.id.seek_radius);
        // The bar works in offsets from RADIUS_MIN: its max is 950, a stored radius of 300 shows
        // as progress 250, and progress 950 maps back to 1000.
        radiusSeekBar.setMax(RADIUS_MAX - RADIUS_MIN);
        radiusSeekBar.setProgress(ApplicationModel.getInstance(getActivity()).getRadius() - RADIUS_MIN);
        radiusSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are stored; progress set from code is not written to the model
                // or to "RadarValue".
                if (fromUser) {
                        int radius = progress + RADIUS_MIN;
                        ApplicationModel.getInstance(getActivity()).setRadius(radius);
                    PreferencesService.getInstance(getActivity()).putInt("RadarValue", radius);
                }
            }
        });



        // Labels are filled once with current values here; later changes arrive through update().
        // The value label waits for the layout, which gives the seek bar its bounds.
        updateRadiusRangeTextViews();
        updateRadiusHeaderTextView();
        radiusSeekBar.post(new Runnable() {
            @Override
            public void run() {
                updateRadiusSeekBarTextView();
            }
        });

        return v;
    }

    /**
     * Kilometres format the raw radius; miles pass it through DistanceUtils.getDistanceInMiles
     * first. A unit matching neither case leaves the header empty.
     */
    private void updateRadiusHeaderTextView() {
        String headerText = "";
        DistanceUnit currentDistanceUnit = ApplicationModel.getInstance(getActivity()).getDistanceUnit();
        int radius = ApplicationModel.getInstance(getActivity()).getRadius();
        switch (currentDistanceUnit) {
            case KILOMETERS:
                headerText = getResources().getString(R.string.settings_radius_header_m, radius);
                break;
            case MILES:
                headerText = getResources().getString(R.string.settings_radius_header_mi, DistanceUtils.getDistanceInMiles(radius));
                break;
        }
        radiusHeaderTextView.setText(headerText);
    }

    /**
     * Uses the same unit switch as the header, but on the fixed bounds, so these labels change
     * only when the unit changes.
     */
    private void updateRadiusRangeTextViews() {
        String minRange = "";
        String maxRange = "";
        DistanceUnit currentDistanceUnit = ApplicationModel.getInstance(getActivity()).getDistanceUnit();
        switch (currentDistanceUnit) {
            case KILOMETERS:
                minRange = getResources().getString(R.string.settings_radius_short_m, RADIUS_MIN);
                maxRange = getResources().getString(R.string.settings_radius_short_m, RADIUS_MAX);
                break;
            case MILES:
                minRange = getResources().getString(R.string.settings_radius_short_mi, DistanceUtils.getDistanceInMiles(RADIUS_MIN));
                maxRange = getResources().getString(R.string.settings_radius_short_mi, DistanceUtils.getDistanceInMiles(RADIUS_MAX));
                break;
        }
        radiusMinTextView.setText(minRange);
        radiusMaxTextView.setText(maxRange);
    }

    /**
     * Every unit other than MILES falls back to the kilometres button.
     */
    private int getRadioButtonIdForValue(DistanceUnit distanceUnit) {
        int radioButtonId;
        switch (distanceUnit) {
            case MILES:
                radioButtonId = R.id.radio_distanceunit_miles;
                break;
            default:
                radioButtonId = R.id.radio_distanceunit_kilometers;
                break;
        }
        return radioButtonId;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The data is compared by identity with the model's marker objects. A unit change redraws
        // all three labels because the range labels depend on the unit; a radius change leaves
        // them alone, and any other notification is ignored.
        if (data == ApplicationModel.OBJECT_DISTANCEUNIT) {
            updateRadiusRangeTextViews();
            updateRadiusHeaderTextView();
            updateRadiusSeekBarTextView();
        }
        else if (data == ApplicationModel.OBJECT_RADIUS) {
            updateRadiusHeaderTextView();
            updateRadiusSeekBarTextView();
        }
    }

    /**
     * Sets both the default locale and the locale of the activity's resources, then finishes the
     * activity and starts it again with its own intent, so its views are inflated with strings for
     * the new language. The flag skips the transition animation of the restarted activity.
     */
    public void setLocale(String lang) {
        // Cambia la lingua
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getResources().updateConfiguration(config, null);


        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);

    }

    /**
     * The text is the model radius with an "m" suffix, or its miles value with "mi". The x
     * position scales the bar width by progress / max in integer arithmetic: with left 20, right
     * 620 and progress 250 of 950, it is 600 * 250 / 950 = 157, plus 20 = 177. Because it reads
     * the bar's bounds, the first call waits for layout.
     */
    private void updateRadiusSeekBarTextView() {
        DistanceUnit currentDistanceUnit = ApplicationModel.getInstance(getActivity()).getDistanceUnit();
        int radius = ApplicationModel.getInstance(getActivity()).getRadius();
        String txtDistance = "";
        int progress = radiusSeekBar.getProgress();
        // horizontal position of the label above the seek bar thumb
        int seek_label_pos = ((radiusSeekBar.getRight() - radiusSeekBar.getLeft()) * radiusSeekBar.getProgress())/radiusSeekBar.getMax() + radiusSeekBar.getLeft();
        switch (currentDistanceUnit) {
            case KILOMETERS:
                txtDistance = String.valueOf(radius) + "m";
                break;
            case MILES:
                txtDistance = String.valueOf(DistanceUtils.getDistanceInMiles(radius)) + "mi";
                break;
        }

        // Progress values up to 9 shift the label 20 pixels left of that position; larger values
        // shift it 11.
        if(progress <= 9)
            textSeek.setX(seek_label_pos-20);
        else
           textSeek.setX(seek_label_pos-11);
        textSeek.setText(txtDistance);

    }
}
