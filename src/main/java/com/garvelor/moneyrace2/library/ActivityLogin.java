/*
 * Shows the login screen, sends the login, signup and Facebook requests, and reacts to the
 * server's reply. On start it may show a dialog, chosen by which extra the launching intent
 * carries. All three logins end in the callback from loginCallback, which shows a progress dialog
 * while the request runs and passes the reply to handleLoginResponse. FacebookHelper needs
 * onCreate, onSaveInstanceState and onActivityResult forwarded to it.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: shows why it was opened, logs in, signs up or signs in with Facebook, and on a
 * reply with a dashboard goes to the dashboard as the splash does.
 */
public class ActivityLogin extends Activity implements View.OnClickListener {

	protected PreferencesStore session;
	LoadingDialog progressDialog;
	FacebookHelper facebookHelper;
	EditText etName;
	EditText etEmail;
	EditText etPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		MoneyRaceApi.context = this;
		session = new PreferencesStore(this);
		progressDialog = new LoadingDialog(this);
		etName = (EditText) findViewById(R.id.et_name);
		etEmail = (EditText) findViewById(R.id.et_email);
		etPassword = (EditText) findViewById(R.id.et_password);
		// One listener serves all four buttons, and onClick tells them apart by view id.
		for (int id : new int[] {R.id.button_login, R.id.button_signup, R.id.button_facebook, R.id.button_forgot_password})
			findViewById(id).setOnClickListener(this);

		facebookHelper = new FacebookHelper(this, new FacebookHelper.SessionListener() {

			@Override
			public void onResult(int requestCode, Boolean success, String token) {
				// Only a successful Facebook session sends its token to the server; on any other
				// result the screen stays as it is.
				if (success)
					MoneyRaceApi.facebookLoginDefault(token, true, loginCallback(StringIds.connection_error));
			}
		});
		facebookHelper.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras == null) return;
		// The extras are checked in order, so only the first match gets a dialog. A login_response
		// whose code is 104 shows login_expired, and any other code shows connection_error.
		if (extras.containsKey("account_deleted"))
			AppUtils.showMessageDialog(this, getString(StringIds.delete_account_done));
		else if (extras.containsKey("not_logged_in"))
			AppUtils.showErrorDialog(this, getString(StringIds.login_expired));
		else if (extras.containsKey("login_response"))
			AppUtils.showErrorDialog(this, getString(AppUtils.getResponseCode(extras.getString("login_response")) == 104
					? StringIds.login_expired : StringIds.connection_error));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebookHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		String name = etName.getText().toString();
		String email = etEmail.getText().toString();
		String password = etPassword.getText().toString();
		// Validation runs as one chain. Facebook needs no fields. Every other button needs a valid
		// email, and forgot-password needs only that. Login and signup also need a password that
		// passes hasMinLength(password, 6), and signup alone also needs a non-empty name. Example:
		// login with a bad email stops at the email error and sends nothing.
		if (id == R.id.button_facebook)
			FacebookHelper.login(0, "email,user_friends");
		else if (!AppUtils.isValidEmail(email))
			AppUtils.showErrorDialog(this, getString(StringIds.enter_valid_email));
		else if (id == R.id.button_forgot_password)
			MoneyRaceApi.forgotPassword(email, new MoneyRaceApi.ApiCallback() {

				@Override
				public void onResult(String response) {
					if (AppUtils.getResponseCode(response) == 0)
						AppUtils.showMessageDialog(ActivityLogin.this, getString(StringIds.complete_password_restore));
					else AppUtils.showErrorDialog(ActivityLogin.this, getString(StringIds.invalid_request_forgot_password));
				}
			});
		else if (!AppUtils.hasMinLength(password, 6))
			AppUtils.showErrorDialog(this, getString(StringIds.enter_valid_password, 6));
		else if (id == R.id.button_login)
			MoneyRaceApi.login(email, password, true, loginCallback(StringIds.incorrect_password));
		else if (!AppUtils.isNotEmptyText(name))
			AppUtils.showErrorDialog(this, getString(StringIds.name_empty));
		else MoneyRaceApi.signupDefault(email, password, name, true, loginCallback(StringIds.connection_error));
	}

	/**
	 * errorText is the message for a reply that is neither a dashboard nor code 102. Login passes
	 * incorrect_password, while signup and Facebook pass connection_error.
	 */
	private MoneyRaceApi.ApiCallback loginCallback(final int errorText) {
		return new MoneyRaceApi.ApiCallback() {

			@Override
			public void onRequestStarted() {
				progressDialog.show();
			}

			@Override
			public void onResult(String response) {
				// Dismissed before handling, because a success finishes this activity and a
				// failure opens an error dialog.
				progressDialog.dismiss();
				handleLoginResponse(response, errorText);
			}
		};
	}

	/**
	 * A reply with a "dashboard" object is a success, whatever its responsecode. Otherwise 102 shows
	 * email_already_registered, other codes errorText, and a non-JSON reply connection_error.
	 */
	private void handleLoginResponse(String response, int errorText) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("dashboard")) {
				if (jsonObject.has("ct"))
					session.setVersionDeviceCode(jsonObject.getString("ct"));
				Intent i = new Intent(this, ActivityDashboard.class);
				Bundle extras = getIntent().getExtras();
				if (extras == null)
					extras = new Bundle();
				// The dashboard data is handed over in a static field rather than as an intent
				// extra.
				ActivityDashboard.pendingDashboard = jsonObject.getJSONObject("dashboard").toString();
				i.putExtras(extras);
				// REORDER_TO_FRONT brings a dashboard already in the task forward instead of
				// stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				finish();
				return;
			}
			if (jsonObject.optInt("responsecode") == 102)
				errorText = StringIds.email_already_registered;
		} catch (JSONException e) {
			// This also catches a reply whose dashboard key holds something that is not an object,
			// because getJSONObject throws on it. Both cases show connection_error.
			errorText = StringIds.connection_error;
		}
		AppUtils.showErrorDialog(this, getString(errorText));
	}
}
