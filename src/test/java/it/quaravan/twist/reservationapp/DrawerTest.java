/*
 * Presses the drawer's buttons and checks the screens they open: booking history, costs, info and
 * guide pages, contacts, promo codes, settings, language and SOS. Screens that need a user send an
 * anonymous user to the login form in the secondary panel; after loginForm the same button is
 * pressed again. Results are read from view texts, toasts, started intents and the model and
 * preferences singletons, which AppTest resets for each test.
 */
package it.quaravan.twist.reservationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.quaravan.twist.reservationapp.controller.LoginFragment;
import it.quaravan.twist.reservationapp.controller.PromoFragment;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.service.PreferencesService;
import it.quaravan.twist.reservationapp.service.TwistService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppTest {

    private void loggedIn() {
        launch();
        login("mario.rossi", "Segreta1", false);
        waitFor(() -> ApplicationModel.isLogged(activity));
        // Lets the drawer redraw for the logged-in user before a button is looked up by its text.
        idle();
    }

    @Test
    public void theBookingHistoryListsTheLastReservationsNewestFirst() {
        loggedIn();
        button(R.string.button_drawer_bookings).performClick();
        // The three reservations arrive from the server, so the list is awaited until it holds all
        // of them.
        waitFor(() -> view(android.R.id.list) != null && ((ListView) view(android.R.id.list)).getAdapter().getCount() == 3);
        ListView list = view(android.R.id.list);

        // Newest first: the cancelled EX001AA, then the expired EX003CC, then EX002BB in use.
        String[] plates = {"EX001AA", "EX003CC", "EX002BB"};
        int[] states = {R.string.reservation_status_user_cancelled, R.string.reservation_status_expired,
                R.string.reservation_status_inuse};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(plates[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            assertEquals(string(states[i]), ((TextView) row.findViewById(R.id.text_status)).getText().toString());
        }
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("November 2, 2026", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(string(R.string.cell_reservation_time, "8:00 AM", "8:30 AM", "00:30:00"),
                ((TextView) row.findViewById(R.id.text_time)).getText().toString().replaceAll("\\h", " "));

        // the personal area shows the same list
        button(R.string.but_area_personale).performClick();
        waitFor(() -> ((ListView) view(android.R.id.list)).getAdapter().getCount() == 3);
    }

    @Test
    public void costsShowTheSixRates() {
        launch();
        button(R.string.but_costi).performClick();
        // The rates arrive after the screen opens, so the per-minute text is awaited before the
        // six amounts are read.
        waitFor(() -> text(R.id.tvTariffeMin).length() > 0);

        assertEquals("€ 10,00", text(R.id.tvTariffeIscrizione));
        assertEquals("Iscrizione, una tantum", text(R.id.tvTariffeIscrizioneDes));
        assertEquals("€ 0,29", text(R.id.tvTariffeMin));
        assertEquals("€ 0,10", text(R.id.tvTariffeSosta));
        assertEquals("€ 14,00", text(R.id.tvTariffeOra));
        assertEquals("€ 0,00", text(R.id.tvTariffaKm));
        assertEquals("€ 59,00", text(R.id.tvTariffeGiorno));
        assertEquals("Tariffa massima giornaliera", text(R.id.tvTariffeGiornoDes));
        ScrollView scroll = view(R.id.scrollCost);
        scroll.scrollTo(0, 200);
        assertTrue(scroll.getScrollY() > 0);
        // The top button scrolls smoothly, and the scroll advances only as frames draw the window,
        // so it is awaited rather than checked at once.
        click(R.id.butScrollOnTop);
        waitFor(() -> scroll.getScrollY() == 0);
    }

    @Test
    public void infoAndGuideShowTheirPages() {
        launch();
        openDrawer();
        button(R.string.button_drawer_info).performClick();
        idle();
        assertEquals("https://www.carsharing.example/faq.php", shadowOf((WebView) view(R.id.wvFaq)).getLastLoadedUrl());

        // back() lets the page settle, closes it and gives the drawer time to slide.
        back();
        button(R.string.but_guida).performClick();
        idle();
        assertEquals("https://www.carsharing.example/guida.php", shadowOf((WebView) view(R.id.wvGuide)).getLastLoadedUrl());
    }

    @Test
    public void contactsDialTheCompanyOrWriteToIt() {
        launch();
        openDrawer();
        button(R.string.but_contatti).performClick();
        idle();
        click(R.id.button_call);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + string(R.string.call_phone_number), dial.getDataString());

        back();
        // The drawer's call button opens the same contacts screen, and its mail button wraps an
        // email intent to call_email_internal in a chooser.
        button(R.string.button_drawer_call).performClick();
        idle();
        click(R.id.button_email);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(string(R.string.call_email_internal), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aPromoCodeIsAcceptedOnceAndAWrongOneCanBeRetried() {
        launch();
        button(R.string.but_promo).performClick();
        idle();
        // Without a login, the promo button leads to the login form instead of sending the code.
        click(R.id.button_promo);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.secondary_panel_container) instanceof LoginFragment);

        loginForm("mario.rossi", "Segreta1", false);
        waitFor(() -> ApplicationModel.isLogged(activity));
        button(R.string.but_promo).performClick();
        idle();
        EditText code = view(R.id.field_promoCode);
        code.setText("NONVALE");
        click(R.id.button_promo);
        waitFor(() -> text(R.id.txtPromo).equals(string(R.string.promoFailed)));
        // A refused code turns the promo button into the previous-arrow icon, and a tap on it
        // restores the form's text.
        assertEquals(R.drawable.but_prev, shadowOf(((ImageButton) view(R.id.button_promo)).getDrawable()).getCreatedFromResId());

        // a tap resets the form
        click(R.id.button_promo);
        assertEquals(string(R.string.promoText), text(R.id.txtPromo));

        // Codes are sent as typed: "benvenuto" is accepted, the field turns bold and the button
        // shows the accepted icon.
        code.setText("benvenuto");
        click(R.id.button_promo);
        waitFor(() -> text(R.id.txtPromo).equals(string(R.string.promoOk)));
        assertEquals(Typeface.BOLD, code.getTypeface().getStyle());
        assertEquals(R.drawable.promook, shadowOf(((ImageButton) view(R.id.button_promo)).getDrawable()).getCreatedFromResId());

        // used once: refused the second time
        click(R.id.button_promo);
        waitFor(() -> text(R.id.txtPromo).equals(string(R.string.promoFailed)));
    }

    @Test
    public void settingsKeepUnitAndRadiusAndLabelsFollow() {
        launch();
        button(R.string.button_drawer_settings).performClick();
        idle();
        // Defaults in metres: minimum 50 m, radius 250 m.
        assertEquals("50 m", text(R.id.settings_radius_min));
        assertEquals(string(R.string.settings_radius_header_m, 250), text(R.id.settings_radius_header));
        assertEquals("250m", text(R.id.textSeek));

        ((RadioButton) view(R.id.radio_distanceunit_miles)).performClick();
        assertEquals(ApplicationModel.DistanceUnit.MILES, ApplicationModel.getInstance(activity).getDistanceUnit());
        assertEquals(2, PreferencesService.getInstance(activity).getInt(PreferencesService.KEY_DISTANCEUNIT, 0));
        assertEquals("0.03 mi", text(R.id.settings_radius_min));
        assertEquals("0.62 mi", text(R.id.settings_radius_max));
        assertEquals("Search radius: 0.16 mi", text(R.id.settings_radius_header));
        assertEquals("0.1553428mi", text(R.id.textSeek));

        SeekBar seek = view(R.id.seek_radius);
        // The bar's progress starts at the 50 m minimum, so 450 gives a radius of 500 m, stored in
        // preferences and shown as 0.3106856 mi.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 450, true);
        assertEquals(500, ApplicationModel.getInstance(activity).getRadius());
        assertEquals(500, PreferencesService.getInstance(activity).getInt(PreferencesService.KEY_RADIUS, 0));
        assertEquals("Search radius: 0.31 mi", text(R.id.settings_radius_header));
        assertEquals("0.3106856mi", text(R.id.textSeek));
    }

    @Test
    public void theLanguageSwitchRestartsTheActivityInItalian() {
        launch();
        button(R.string.button_drawer_settings).performClick();
        idle();
        // The Italian button finishes the activity and starts MainActivity again, and the
        // application's resources now resolve to Italian strings.
        click(R.id.butLangIta);

        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("it", activity.getString(R.string.localization));
        assertEquals("Accedi", activity.getString(R.string.button_drawer_login));
    }

    @Test
    public void sosSendsTheUsersDataAndTheBookedPlate() throws Exception {
        launch();
        button(R.string.sos_title).performClick();
        idle();
        click(R.id.butCall);
        // A call with no number typed only gets the no_tel_insert toast.
        assertEquals(string(R.string.no_tel_insert), ShadowToast.getTextOfLatestToast());

        // Keys 3, 3, 1, 2, 9, delete, then 0 and 4 to 9: the delete drops the 9, leaving
        // 33120456789.
        for (int key : new int[]{R.id.but3, R.id.but3, R.id.but1, R.id.but2, R.id.but9, R.id.butDel, R.id.but0, R.id.but4,
                R.id.but5, R.id.but6, R.id.but7, R.id.but8, R.id.but9}) {
            click(key);
        }
        assertEquals("33120456789", text(R.id.tvNumber));
        click(R.id.butCall);
        passSeconds(1);
        // A call with a number but no login opens the login form.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.secondary_panel_container) instanceof LoginFragment);

        loginForm("mario.rossi", "Segreta1", false);
        waitFor(() -> ApplicationModel.isLogged(activity));
        button(R.string.sos_title).performClick();
        idle();
        click(R.id.but3);
        click(R.id.butCall);
        // Logged in but with no booked car, the call is refused for the missing plate.
        assertEquals(string(R.string.no_targa_select), ShadowToast.getTextOfLatestToast());

        // a car booked on another device: the app learns its plate with the map's trip status
        serverCall("command=setcar&login=mario.rossi&password=Segreta1&carid=EX001AA");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> "EX001AA".equals(TwistService.CARID));
        button(R.string.sos_title).performClick();
        idle();
        click(R.id.but3);
        click(R.id.butCall);
        // The server checks the customer's number and refuses this one. More digits are then typed
        // until the call is accepted.
        waitFor(() -> "TELEFONO CLIENTE NON VALIDO".equals(ShadowToast.getTextOfLatestToast()));

        for (int key : new int[]{R.id.but3, R.id.but3, R.id.but1, R.id.but2, R.id.but3, R.id.but4}) {
            click(key);
        }
        click(R.id.butCall);
        waitFor(() -> string(R.string.sos_prenotazione_ok).equals(ShadowToast.getTextOfLatestToast()));

        // the answer to a call comes after the user has gone on to another screen
        int toasts = ShadowToast.shownToastCount();
        view(R.id.butCall).performClick();
        activity.onPromoButtonClicked(null);
        activity.getSupportFragmentManager().executePendingTransactions();
        passSeconds(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.secondary_panel_container) instanceof PromoFragment);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void sosPhoneAndMailReachTheAssistance() {
        launch();
        button(R.string.sos_title).performClick();
        idle();
        // The SOS screen's call button dials sos_number, and its mail button opens a chooser
        // without finishing the activity.
        button(R.string.sos_call_number).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + string(R.string.sos_number), dial.getDataString());

        button(R.string.sos_send_email).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
    }
}
