/*
 * Application singleton that publishes itself through a static instance in onCreate and watches
 * every activity's lifecycle. It owns the preferences store, a looping background-music player and
 * an in-memory list of typed messages. Music pauses whenever any activity pauses. It resumes on
 * the next resume only if the process has foreground importance, no ad is showing and music is
 * enabled. When an activity is destroyed while another package's task is on top, the player is
 * released and replaced. getInstance and getAppContext return null until onCreate has run.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.garvelor.moneyrace2.library.media.SoundPlayer;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
	public static final Boolean debugMode = false;
	public static Boolean useShutdownInfoMessage = false;
	private PreferencesStore session;
	
	public class MessageEntry {
		public int type;
		public String message;

		public MessageEntry(int type, String message) {
			this.type = type;
			this.message = message;
		}
	}
    /**
     * Filled by addEntry and emptied by clearEntries; getEntries returns this same list, so
     * callers see and can change it.
     */
    private ArrayList<MessageEntry> entries = new ArrayList<MessageEntry>();
    
    private MediaPlayer _player = new MediaPlayer();
	private static MyApplication instance;

	private Boolean isMusicEnabled() {
		return session.isMusicEnabled();
	}
    
	public static Context getAppContext() {
		return instance;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/** The game screen's analytics tracker (Google Analytics records nothing here). */
	public Tracker getTracker() {
		return new Tracker();
	}

    public void addEntry(int type, String message){
        entries.add(new MessageEntry(type, message));
    }

	/**
	 * Returns the same store as getStorage.
	 */
	public PreferencesStore getSession() {
		return session;
	}

	public PreferencesStore getStorage() {
		return session;
	}

    public ArrayList<MessageEntry> getEntries(){
        return entries;
    }

    public void pauseMusic(){
        if (_player != null && _player.isPlaying()) {
            _player.pause();
        }
    }
    
    /**
     * Returns early when music is disabled or already playing; otherwise it loads the bundled
     * track and starts it looping.
     */
    public void playMusic() {
        try {
        	if (!isMusicEnabled()) return;
            if (_player != null && _player.isPlaying()) {
                return;
            }
            float vol = 1.4f;
           AssetFileDescriptor afd = getAssets().openFd("CheeryMonday_trimmed_low_20200119_3.ogg");
   			try {
   				_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
   			} finally {
   				// The descriptor is closed even when setDataSource throws. Any failure in loading
   				// or starting is caught and printed, so music just does not play.
   				afd.close();
   			}
            _player.prepare();
            _player.setVolume(vol, vol);

            _player.setLooping(true);
            _player.start();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike playMusic, this loads nothing; it only continues the player's current source.
     */
    public void resumeMusic() {
        if (_player != null && !_player.isPlaying() && isMusicEnabled()) {
            _player.start();
        }
    }

    public void releasePlayer() {
        if (_player != null) {
            _player.release();
            // The new player has no data source, so playMusic must load the track again.
            _player = new MediaPlayer();
        }
    }

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Only the most recent task is checked, and an empty task list counts as not another app.
		if(isOtherAppOnTop(activity)) {
			releasePlayer();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		pauseMusic();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Music resumes only while this process has foreground importance and no ad is showing.
		if(isAppInForeground(activity) && !GlobalState.isAdShowing())
			resumeMusic();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		
	}

    @Override	
	public void onCreate() {
		super.onCreate();

		// The instance and session are set here, before any activity exists, because the lifecycle
		// callbacks read the session through isMusicEnabled.
		registerActivityLifecycleCallbacks(this);
		instance = this;
		// Now create an instance of the PreferencesStore class
		session = new PreferencesStore(this);

		Fresco.initialize(instance);
		SoundPlayer.init(this);
	}

	public void clearEntries() {
        entries.clear();
	}

	public boolean isOtherAppOnTop(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<android.app.ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		return (taskInfo.isEmpty() ? false : (!(taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName()))));
	}

	 
	public boolean isAppInForeground(Context context) {
	   ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	  List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
	
	  if (runningAppProcesses == null) {
	      return false;
	  }
	
	  String packageName = context.getPackageName();
	
	  for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
	      // Both foreground importance and a process name equal to the package name are required,
	      // so a process whose name differs from the package does not count.
	      if(runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
	              && runningAppProcess.processName.equals(packageName)) {
	          return true;
	      }
	  }
	  return false;
	}  
}
