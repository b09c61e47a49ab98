/*
 * Login screen that prefills the last saved login and password, then runs the login call off the
 * UI thread. A sign-in click creates a UserLoginTask, starts it and swaps the form for a progress
 * view. The task calls Profile.loginToServer in the background. Back in onPostExecute it finishes
 * the activity with RESULT_OK and a LOGGEDIN extra on the launching intent. Pressing back instead
 * finishes with RESULT_OK and an EXIT extra, so the caller tells the two outcomes apart by extra,
 * not by result code.
 */
package com.symetix.main.huntandfish2011.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoprofilelib.Profile;

public class LoginActivity extends Activity{

    /**
     * Preferences file read in onCreate under the keys "login" and "password"; this class only
     * reads it and never writes it.
     */
    public static final String PREFS_NAME = "LoginPrefsFile";

	//login form
	private UserLoginTask mAuthTask = null;
	private AutoCompleteTextView mLoginView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mProgressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The window attributes must be passed back through setAttributes for the full-width
		// change to apply.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		mLoginFormView = findViewById(R.id.login_form);
		mProgressView = findViewById(R.id.login_progress);
		mPasswordView = (EditText) findViewById(R.id.password);
		mLoginView = (AutoCompleteTextView) findViewById(R.id.login);

        // Mode 0 is MODE_PRIVATE; the empty-string defaults leave both fields blank when nothing
        // has been saved.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        String lastLogin = settings.getString("login", "");
        String lastPassword = settings.getString("password", "");

        mLoginView.setText(lastLogin);
        mPasswordView.setText(lastPassword);

		
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String login = mLoginView.getText().toString();
				String password = mPasswordView.getText().toString();

				// A fresh task is created on each click because an AsyncTask instance can be
				// executed only once.
				mAuthTask = new UserLoginTask(login, password, LoginActivity.this);
				mAuthTask.execute((Void) null);
				showProgress(true);
			}
		});
        
	}
	
    /**
     * Keeps form and spinner mutually exclusive: true shows only the progress view, false shows
     * only the form.
     */
    public void showProgress(final boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
	
	@Override
	public void onBackPressed() {
		// Finishes without calling super, returning the launching intent with EXIT=true under
		// RESULT_OK so the caller can tell a back-out from a login.
		Intent intent = getIntent();
		intent.putExtra("EXIT", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

		private final String mLogin;
		private final String mPassword;
		private final Context mContext;
		private int result;
		
		UserLoginTask(String login, String password, Context context) {
			mLogin = login;
			mPassword = password;
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d("ASYNCTASK", "UserLoginTask start");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Profile.loginToServer(mLogin, mPassword, null, true, true);
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			Log.d("ASYNCTASK", "UserLoginTask stop");
			mAuthTask = null;

			if (success) {
				Intent intent = getIntent();
				intent.putExtra("LOGGEDIN", true);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				showProgress(false);
				if (result != 1) {
					mPasswordView.setError(getString(R.string.login_error_incorrect_password));
					mPasswordView.requestFocus();
				} else {
					mPasswordView.setError(getString(R.string.login_error_incorrect_password));
					mPasswordView.requestFocus();
				}
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}			
}
