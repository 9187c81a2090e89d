/*
 * Drives the login screen: buttons route to login, registration or recovery, and each field's
 * touch listener undoes the failure look that a rejected login leaves behind. doLogin reads both
 * fields, locks the inputs and hands the credentials to TwistService. On success the remember-me
 * box decides whether PreferencesService stores or clears the credentials and the autologin flag;
 * on failure both fields show error text in place of their input.
 */
package it.quaravan.twist.reservationapp.controller;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import it.quaravan.twist.reservationapp.R;
import it.quaravan.twist.reservationapp.service.PreferencesService;
import it.quaravan.twist.reservationapp.service.TwistService;
import it.quaravan.twist.reservationapp.service.TwistServiceCallback;

public class LoginFragment extends Fragment
{
	private EditText usernameField;
    private EditText passwordField;
    
    private ImageButton loginButton;
    private CheckBox rememberMeCheckBox;
    
    private Button registerButton;
    private Button forgotPwsButton;
    private Button forgotUsernameButton;
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		
		usernameField = (EditText)v.findViewById(R.id.field_username);
		passwordField = (EditText)v.findViewById(R.id.field_password);
		rememberMeCheckBox = (CheckBox)v.findViewById(R.id.check_remember);
		loginButton = (ImageButton)v.findViewById(R.id.button_login);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doLogin();
			}
		});
		
		registerButton = (Button)v.findViewById(R.id.button_register);
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openRegister();
			}
		});
		
		forgotPwsButton = (Button)v.findViewById(R.id.button_ForgotPassword);
		forgotUsernameButton = (Button)v.findViewById(R.id.button_ForgotUsername);
		
		// The forgot-username and forgot-password buttons both open the same recovery screen.
		forgotUsernameButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openRecovery();
			}
		});
		
		forgotPwsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openRecovery();
			}
		});
		
		// Fires on every touch event, not only a tap, so any touch empties the field and undoes
		// the whole failure look on both fields and the button; returning false lets the field
		// still take focus and place the cursor normally.
		usernameField.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				usernameField.setText("");
				usernameField.setTextColor(getResources().getColor(R.color.black));
				passwordField.setTextColor(getResources().getColor(R.color.black));
				// Restores the masked password type that onResponseFailed drops so that its
				// failure message is readable.
				passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				loginButton.setImageResource(R.drawable.button_next);
				
				return false;
			}
		});
		
		passwordField.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Clears only the password but resets colours and masking of both fields, so
				// touching either one alone leaves the failure state.
				passwordField.setText("");
				passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				usernameField.setTextColor(getResources().getColor(R.color.black));
				passwordField.setTextColor(getResources().getColor(R.color.black));
				loginButton.setImageResource(R.drawable.button_next);
				
				return false;
			}
		});
		
		return v;
	}

	private void doLogin()
	{
		final String username = usernameField.getText().toString();
		final String password = passwordField.getText().toString();
		
		// Inputs stay locked while the request runs; only the failure branch below enables them
		// again.
		usernameField.setEnabled(false);
		passwordField.setEnabled(false);
		rememberMeCheckBox.setEnabled(false);
		TwistService.login(getActivity(), new TwistServiceCallback()
		{
			@Override
			public void onResponseOther(int detail, String message)
			{
			}
			
			@Override
			public void onResponseOk()
			{
				// Checked box saves the credentials and sets autologin true; unchecked overwrites
				// them with nulls and sets autologin false, so an earlier remembered login is
				// forgotten.
				if(rememberMeCheckBox.isChecked())
				{
					PreferencesService.getInstance(getActivity()).putCredentials(username, password);
					PreferencesService.getInstance(getActivity()).putBoolean(PreferencesService.KEY_AUTOLOGIN, true);
				}
				else
				{
					PreferencesService.getInstance(getActivity()).putCredentials(null, null);
					PreferencesService.getInstance(getActivity()).putBoolean(PreferencesService.KEY_AUTOLOGIN, false);
				}
			}
			
			@Override
			public void onResponseFailed()
			{
	         // The answer may arrive after the fragment has left its activity, where getString and
	         // getResources would throw, so a detached fragment changes nothing.
	         if (isAdded())
	         {
					// Plain text type so the failure message written into the password field shows
					// instead of being masked.
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
					
					usernameField.setEnabled(true);
					passwordField.setEnabled(true);
					rememberMeCheckBox.setEnabled(true);
					usernameField.setText(getString(R.string.username_failed));                           
					usernameField.setTextColor(getResources().getColor(R.color.invalid_login));
					passwordField.setText(getString(R.string.password_failed));                           
					passwordField.setTextColor(getResources().getColor(R.color.invalid_login));
					
					// The button keeps the but_prev image until a touch on either field sets
					// button_next again.
					loginButton.setImageResource(R.drawable.but_prev);
	         }
			}
		}, username, password);
	}

	private void openRegister()
	{
		try
		{
			RegisterFragment registerFragment = new RegisterFragment();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			// getId is the id of the container holding this fragment, so the new fragment takes
			// its place there; no back-stack entry is added.
			fragmentTransaction.replace(getId(), registerFragment);
			fragmentTransaction.commit();
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(getActivity(), R.string.message_activitynotfound, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void openRecovery()
	{
		try
		{
			RecoveryFragment recoveryFragment = new RecoveryFragment();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			fragmentTransaction.replace(getId(), recoveryFragment);
			fragmentTransaction.commit();
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(getActivity(), R.string.message_activitynotfound, Toast.LENGTH_SHORT).show();
		}
	}
}
