/*
 * Shows a splash screen with a quote, authenticates the device, then opens the dashboard or the
 * login screen. On first run it signs up as a guest; when a device code is stored it logs in with
 * that token; with neither, the fade-in animation's end sends the user to login after 2 s. A
 * network result is handled 2 s after it arrives. A watchdog shows a loading dialog at 6 s and, if
 * no result has been handled by 42 s, cancels the request and treats it as "client_timeout". Every
 * delayed runnable re-queues itself through deferWhileStopped while the screen is stopped.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.garvelor.moneyrace2.library.sync.SuccessCallback;
import com.garvelor.moneyrace2.library.sync.SyncThrottle;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends Activity {

	/**
	 * Holds the first-run flag, the stored device code ("ct") and the last dashboard that this
	 * screen reads and writes.
	 */
	protected PreferencesStore session;
	private Handler handler = new Handler();
	/**
	 * Counts watchdog runs: 1 after the 6 s run, 2 after the 42 s run.
	 */
	int attempts = 0;
	/**
	 * Set by the result runnable; the watchdog's second run reports a timeout only while this is
	 * still false.
	 */
	Boolean resultHandled = false;
	// Set while the screen is stopped; the delayed runnables that come due meanwhile wait in
	// deferred until it restarts.
	private boolean stopped = false;
	private final ArrayList<Runnable> deferred = new ArrayList<>();
	Context context;
	TextView tvQuote;
	TextView tvAuthor;
	
	private void signUpAsGuest() {
		authenticate("signUpAsGuest");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
        	// The instanceof check installs the crash handler once, so creating the activity again
        	// does not replace it.
        	if(MyApplication.debugMode) {
                	if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
                        	Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler("/sdcard/stacktrace","","mr2"));
                	}
        	}		
		AppUtils.logDebug("values folder config = "+getString(StringIds.values_config));
		
		context = this;
		// The API and utility code get this activity as their context from these static fields.
		MoneyRaceApi.context = this;
		AppUtils.appContext = context;
		
		session = new PreferencesStore(this);
		tvQuote = (TextView) this.findViewById(R.id.tv_quote_text);
		tvAuthor = (TextView) this.findViewById(R.id.tv_quote_author);
		String[] arrQuotes = AppUtils.getStringArrayByName("quotes_text",this);
		String[] arrAuthors = AppUtils.getStringArrayByName("quotes_authors",this);
		Random rnd = new Random();
		int index = 0;
		// The first run always shows quote 0 and clears the flag. Later runs pick any index, e.g.
		// nextInt(5) gives 0 to 4 for five quotes. The authors array is read at the same index, so
		// it must be at least as long as the quotes array.
		Boolean firstRun = session.isFirstRun();
		if (firstRun) {
			session.setFirstRun(false);
		} else
			index = rnd.nextInt(arrQuotes.length);
		tvQuote.setText(arrQuotes[index]);
		String author =  arrAuthors[index];
		if(AppUtils.isNotEmptyText(author)) author = "- "+author;
		tvAuthor.setText(author);

		new com.garvelor.moneyrace2.library.analytics.events.ScreenViewEvent(context, getString(StringIds.analytics_screen_splash)).send();
		
		Boolean hasDeviceCode = AppUtils.isNotEmptyText(session.getVersionDeviceCode());
		// First run goes to guest signup and a stored code goes to token login. With no network
		// either case opens login after 2 s with "no_network_available".
		if(firstRun || hasDeviceCode) {
			if(AppUtils.isNetworkConnected(this)) {
			if(firstRun) signUpAsGuest();
			else loginWithToken();
			} else {
				goToLogin(2000,"no_network_available");
			}
		}
		LinearLayout llContainer = (LinearLayout) this.findViewById(R.id.ll_container);
		// When true, authentication or the no-network path already navigates, so the animation end
		// must not also schedule login.
		final Boolean showLogin = firstRun || hasDeviceCode;
		YoYo.with(Techniques.FadeIn).duration(1000L).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				startBackgroundSync();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if(!showLogin) {
					goToLogin(2000,null);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		}).playOn(llContainer);		
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApplication.getInstance().pauseMusic();
        GlobalState.setPendingGame(null,null);
	}
	    
	@Override
	public void onStop() {
		super.onStop();
		// Holds back every pending delayed runnable (result handling, watchdog, delayed login) so
		// none of them navigates while the screen is stopped; onRestart runs them.
		stopped = true;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		stopped = false;
		// Reposting rather than running inline lets each runnable check deferWhileStopped again.
		// The list is cleared after the loop so nothing runs twice.
		for (Runnable r : deferred) handler.post(r);
		deferred.clear();
	}

	/**
	 * Returns true after queuing r; the caller must then return at once, and onRestart reposts r.
	 */
	private boolean deferWhileStopped(Runnable r) {
		if (stopped) deferred.add(r);
		return stopped;
	}

	private void loginWithToken() {
		authenticate("loginWithToken");
	}

	/**
	 * The dashboard JSON reaches ActivityDashboard through its static pendingDashboard field, not
	 * the intent. Incoming extras are forwarded, and finish removes the splash from the back
	 * stack.
	 */
	private void launchDashboard(String dashboardResponse) {

		Intent i = new Intent(this, ActivityDashboard.class);
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		ActivityDashboard.pendingDashboard = dashboardResponse;
		i.putExtras(extras);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
		finish();
	}

	private void startBackgroundSync() {
		SyncThrottle syncThrottle = SyncThrottle.getInstance();
		syncThrottle.refresh(new SuccessCallback() {
		
			@Override
			public void onSuccess() {
			}
		});
	}
	
	/**
	 * Exactly "signUpAsGuest" selects guest signup; any other value logs in with the stored token.
	 */
	private void authenticate(String authMethod) {
		
		MoneyRaceApi.ApiCallback authCallback = new MoneyRaceApi.ApiCallback() {
			
			@Override
			public void onRequestStarted() {
			}

			@Override
			public void onResult(final String result) {
				handler.postDelayed(new Runnable() {
					public void run() {
						if (deferWhileStopped(this)) return;
						// The result is handled 2 s later, and only while the watchdog has run at
						// most once. Setting resultHandled keeps the watchdog from also handling a
						// timeout.
						if (attempts < 2) {
							resultHandled = true;
							handleDashboardResponse(result);
						}
					}
				}, 2000);
			}
		};
		if(authMethod.equals("signUpAsGuest"))
			MoneyRaceApi.signupGuest(authCallback);
		else MoneyRaceApi.loginWithCt(authCallback);
		
		// Example timeline: a result that arrives at 39 s is handled at 41 s, so the 42 s watchdog
		// run skips the timeout. A result that arrives at 41 s would run at 43 s, find attempts at
		// 2 and be dropped, because the timeout was already handled at 42 s.
		handler.postDelayed(new Runnable() {

			public void run() {
				if (deferWhileStopped(this)) return;
				attempts++;
				if (attempts == 1) {
					AppUtils.showDialog((Activity)context, context
							.getString(StringIds.loading) + "...",true);
					// Reschedules this same runnable, so its second run comes 36 s after the
					// first, 42 s in total.
					handler.postDelayed(this, 36000);
				} else if (attempts >= 2 && !resultHandled) {
					MoneyRaceApi.cancelActiveRequest();
					handleDashboardResponse("client_timeout");
				}
			}
		}, 6000);
	}

	/**
	 * A null or empty errorCode opens login with no "login_response" extra.
	 */
	private void goToLogin(int milliseconds, final String errorCode) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (deferWhileStopped(this)) return;
				de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
				Intent i = new Intent(ActivitySplash.this, ActivityLogin.class);
				if(AppUtils.isNotEmptyText(errorCode)) {
					Bundle b = new Bundle();
					b.putString("login_response", errorCode);
					i.putExtras(b);
				}										
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);									
				startActivity(i);
				finish();
			}
		}, milliseconds);
	}

	public void handleDashboardResponse(String response) {

		Boolean goToDashboard = true;
		try {
			JSONObject jsonObject = new JSONObject(response);
			// A missing "responsecode" becomes -1 and is treated as a failure. responsecode 0
			// counts as a token login and 1 as a guest signup.
			int responseCode = jsonObject.has("responsecode") ? jsonObject
					.getInt("responsecode") : -1;
			if (responseCode == 0
					|| responseCode == 1) {
				if(responseCode == 0) 
					new com.garvelor.moneyrace2.library.analytics.events.LoginEvent(context,"client_token").send();
				else if(responseCode == 1)
					new com.garvelor.moneyrace2.library.analytics.events.SignupEvent(context, "guest").send();
				if (jsonObject.has("ct"))
					session.setVersionDeviceCode(jsonObject.getString("ct"));
				
				// A missing "dashboard" object throws JSONException here before launching, so it
				// falls into the failure path. So does a non-JSON response such as
				// "client_timeout".
				launchDashboard(jsonObject.getJSONObject(
						"dashboard").toString());
			} else
				goToDashboard = false;
		} catch (JSONException e) {
			e.printStackTrace();
			goToDashboard = false;
		}

		if (!goToDashboard) {
			de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
			// When a last dashboard is stored, the dashboard opens anyway and receives this text
			// instead of dashboard JSON.
			if(AppUtils.isNotEmptyText(session.getLastDashboard())) launchDashboard("fail on purpose so last loaded dashboard is shown if error loading dashboard");
			else {
				Intent i = new Intent(this, ActivityLogin.class);
				Bundle b = new Bundle();
				// The raw response, for example "client_timeout" or the server's JSON, is handed
				// to login unchanged.
				b.putString("login_response", response);
				i.putExtras(b);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
				finish();
			}
		}
	}	
}
