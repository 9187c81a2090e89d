/*
 * Robolectric tests of the account screens: signing in with and without being remembered, a
 * rejected password, logging out by touch and from the drawer, and the registration and recovery
 * web pages. Each test starts the app with launch and drives it through helpers inherited from
 * AppTest. Where the result of a login matters, the test waits for the expected state before
 * asserting.
 */
package it.quaravan.twist.reservationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import it.quaravan.twist.reservationapp.controller.TwistJavaScriptInterface;
import it.quaravan.twist.reservationapp.model.ApplicationModel;
import it.quaravan.twist.reservationapp.service.PreferencesService;

import org.junit.Test;

public class AccountTest extends AppTest {

    @Test
    public void aUserLogsInAndIsRemembered() {
        launch();
        // The third argument is true here, and the test expects it to be saved as KEY_AUTOLOGIN
        // along with the username.
        login("Mario.Rossi", "Segreta1", true);
        waitFor(() -> ApplicationModel.isLogged(activity));
        idle();

        assertEquals(View.VISIBLE, view(R.id.llLogin).getVisibility());
        assertEquals(View.GONE, view(R.id.llNotLogin).getVisibility());
        // The greeting is the welcome string followed by the name and the surname, each on its own
        // line.
        assertEquals(string(R.string.login_benevenuto) + "\nMario\nRossi", text(R.id.tvUsername));
        assertEquals(string(R.string.button_drawer_logout), text(R.id.button_drawer_login));
        assertTrue(view(R.id.button_drawer_bookings).isEnabled());
        PreferencesService preferences = PreferencesService.getInstance(activity);
        assertTrue(preferences.getBoolean(PreferencesService.KEY_AUTOLOGIN));
        assertEquals("Mario.Rossi", preferences.getString(PreferencesService.KEY_USERNAME));
    }

    @Test
    public void aWrongPasswordShowsTheErrorInTheFields() {
        launch();
        login("mario.rossi", "sbagliata", false);
        // Waits on the username field, because a rejected login shows its message as that field's
        // text.
        waitFor(() -> text(R.id.field_username).equals(string(R.string.username_failed)));

        assertFalse(ApplicationModel.isLogged(activity));
        EditText username = view(R.id.field_username);
        EditText password = view(R.id.field_password);
        assertEquals(string(R.string.password_failed), password.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.invalid_login), username.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.invalid_login), password.getCurrentTextColor());
        // The username field stays enabled after the failure, and the login button shows the
        // but_prev drawable.
        assertTrue(username.isEnabled());
        ImageButton loginButton = view(R.id.button_login);
        assertEquals(R.drawable.but_prev, shadowOf(loginButton.getDrawable()).getCreatedFromResId());
        // A failed login with the third argument false leaves no username in the preferences.
        assertNull(PreferencesService.getInstance(activity).getString(PreferencesService.KEY_USERNAME));
    }

    @Test
    public void logOutClearsTheUserAndThePreferences() {
        launch();
        login("mario.rossi", "Segreta1", true);
        waitFor(() -> ApplicationModel.isLogged(activity));

        // a finger put down and taken away elsewhere logs nobody out
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the touch never completes and the user
        // must stay logged in.
        view(R.id.tvLogOut).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertTrue(ApplicationModel.isLogged(activity));

        touch(view(R.id.tvLogOut));
        // Waits until the map shows three markers, then checks the logged-out state.
        waitFor(() -> map().getMarkers().size() == 3);

        assertFalse(ApplicationModel.isLogged(activity));
        assertEquals(View.VISIBLE, view(R.id.llNotLogin).getVisibility());
        assertEquals(string(R.string.button_drawer_login), text(R.id.button_drawer_login));
        assertFalse(view(R.id.button_drawer_bookings).isEnabled());
        assertFalse(PreferencesService.getInstance(activity).getBoolean(PreferencesService.KEY_AUTOLOGIN));

        // the drawer's login button logs out as well
        login("mario.rossi", "Segreta1", false);
        waitFor(() -> ApplicationModel.isLogged(activity));
        // The button is found by the logout label, which the first test expects the drawer to show
        // while a user is logged in.
        button(R.string.button_drawer_logout).performClick();
        idle();
        assertFalse(ApplicationModel.isLogged(activity));
        assertEquals(string(R.string.button_drawer_login), text(R.id.button_drawer_login));
    }

    @Test
    public void registerShowsTheRegisterPage() {
        launch();
        openDrawer();
        button(R.string.button_drawer_login).performClick();
        idle();
        click(R.id.button_register);

        WebView page = view(R.id.wvRegister);
        assertEquals(string(R.string.login_register_url), shadowOf(page).getLastLoadedUrl());
        // The register page is loaded but starts invisible; it is shown only after the script
        // interface reports it ready.
        assertEquals(View.INVISIBLE, page.getVisibility());
        // the page tells the app it is ready
        ((TwistJavaScriptInterface) shadowOf(page).getJavascriptInterface("CallToAnAndroidFunction")).setVisible();
        idle();
        assertEquals(View.VISIBLE, page.getVisibility());
        // Showing the page also hides the pbWebView progress bar.
        assertEquals(View.INVISIBLE, view(R.id.pbWebView).getVisibility());

        // links stay in the page on the registration site, and open in the browser elsewhere
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.carsharing.example/privacy.php");
        assertEquals("https://www.carsharing.example/privacy.php", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/");
        // The outside link leaves the last loaded URL unchanged, and the app starts an ACTION_VIEW
        // intent for it instead.
        assertEquals("https://www.carsharing.example/privacy.php", shadowOf(page).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/", browser.getDataString());

        // the drawer has its own register button
        back();
        button(R.string.login_register).performClick();
        idle();
        // Register in the drawer loads the same URL as the button on the login form.
        assertEquals(string(R.string.login_register_url), shadowOf((WebView) view(R.id.wvRegister)).getLastLoadedUrl());
    }

    @Test
    public void forgottenCredentialsShowTheRecoveryPage() {
        launch();
        openDrawer();
        button(R.string.button_drawer_login).performClick();
        idle();
        click(R.id.button_ForgotPassword);
        // The recovery page appears in the view with id wvRegister, for both the
        // forgotten-password and forgotten-username buttons.
        assertEquals(string(R.string.login_recovery_url), shadowOf((WebView) view(R.id.wvRegister)).getLastLoadedUrl());

        back();
        button(R.string.button_drawer_login).performClick();
        idle();
        click(R.id.button_ForgotUsername);
        assertEquals(string(R.string.login_recovery_url), shadowOf((WebView) view(R.id.wvRegister)).getLastLoadedUrl());
        // The username field is no longer found once the recovery page has replaced the login
        // form.
        assertEquals(null, view(R.id.field_username));
    }
}
