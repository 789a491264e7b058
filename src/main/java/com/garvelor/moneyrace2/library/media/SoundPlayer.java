/*
 * Plays short game sound effects from app assets through one static SoundPool, plays longer asset
 * files through a one-off MediaPlayer, and drives the vibrator. init stores a PreferencesStore and
 * loads each effect into the pool, keeping the returned sample id in a field per file. playSound
 * maps a file name to its stored id and plays it. It skips playback unless the call is forced or
 * sound is enabled.
 */
package com.garvelor.moneyrace2.library.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;

import com.garvelor.moneyrace2.library.GlobalState;
import com.garvelor.moneyrace2.library.PreferencesStore;

import java.io.IOException;

/**
 * Every method here is static. init must run before a non-forced playSound, because isSoundEnabled
 * reads preferences.
 */
public class SoundPlayer {
	/**
	 * Up to 10 streams can play at once, all on the music stream.
	 */
	private static SoundPool soundPool = new SoundPool(10, android.media.AudioManager.STREAM_MUSIC, 0);

    /**
     * Each id stays -1 until its file loads, and playSound ignores -1. So a sound requested before
     * loading, or after its load failed, is silently dropped.
     */
    private static int startGameSound = -1;
    private static int popSound = -1;
    private static int pop2Sound = -1;
    private static int tickSound = -1;
    private static int clickSound = -1;
    private static int finishSpinSound = -1;
    private static int cardOpenSound = -1;
    private static int cardCloseSound = -1;
    private static int pickupSound = -1;
    private static int coinSound = -1;
    private static int jumpSound = -1;
    private static int numberChangeSound = -1;
    private static int achievementSound = -1;
    private static int winSound = -1;
    private static int wrongSound = -1;
    private static int timesUpSound = -1;
    private static int unlockSound = -1;
    private static int notificationSound = -1;
    private static int paydaySound = -1;
    
    private static PreferencesStore preferences;

    public static void init(Context context) {
    	preferences = new PreferencesStore(context);

    	loadSounds(context);
	}
    
    /**
     * All files load in a fixed order inside one try block. If one openFd fails, every file after
     * it keeps id -1 while the earlier ones stay loaded. SoundPool.load returns before decoding
     * finishes, so a sound played right after init may not be ready yet.
     */
    public static void loadSounds(Context context) {
    	try {
            AssetManager assetManager = context.getAssets();
            AssetFileDescriptor descriptor;

            descriptor = assetManager.openFd("start_game.mp3");
            startGameSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("pop.mp3");
            popSound = soundPool.load(descriptor, 0);
            
            descriptor = assetManager.openFd("pop2.mp3");
            pop2Sound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("tick.wav");
            tickSound = soundPool.load(descriptor, 0);
            
            descriptor = assetManager.openFd("click.wav");
            clickSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("finish_spin.mp3");
            finishSpinSound = soundPool.load(descriptor, 0);
            
            descriptor = assetManager.openFd("card_open.mp3");
            cardOpenSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("card_close.mp3");
	        cardCloseSound = soundPool.load(descriptor, 0);
	        
			descriptor = assetManager.openFd("pickup.mp3");
			pickupSound = soundPool.load(descriptor, 0);

			descriptor =  assetManager.openFd("coin.mp3");
			coinSound = soundPool.load(descriptor, 0);

			descriptor = assetManager.openFd("jump.mp3");
			jumpSound = soundPool.load(descriptor, 0);

			descriptor = assetManager.openFd("number_change.mp3");
			numberChangeSound = soundPool.load(descriptor, 0);
			
			descriptor = assetManager.openFd("achievement.mp3");
			achievementSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("win.mp3");
            winSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("wrong.mp3");
            wrongSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("timesup.mp3");
            timesUpSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("unlock.mp3");
            unlockSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("notification.mp3");
            notificationSound = soundPool.load(descriptor, 0);

            descriptor = assetManager.openFd("payday.mp3");
            paydaySound = soundPool.load(descriptor, 0);

        } catch(IOException exception) {
            Log.e("error", "failed to load sound files");
        }
    }

    public static void vibrateDefault(Context context) {
		// Vibrates for 1000 ms, one second.
		vibrate(context, 1000);
	}
    
    public static void playSound(String sound) {
    	// A volume of 1 is full volume on both the left and right channels.
    	playSound(sound, 1);
    }

    public static void playSound(String sound, float volume) {
    	playSound(sound, volume, false);
    }
    
	/**
	 * force skips both the preference check and the foreground check. A null force would throw
	 * when unboxed.
	 */
	public static void playSound(String sound, float volume, Boolean force) {
        if(!force && !isSoundEnabled()) {
            return;
        }

		// Names must match exactly, extension included. For example, "tick.wav" plays but
		// "tick.mp3" does not, and any unmatched name leaves -1 so nothing plays.
		int soundID = -1;
		if(sound.equals("start_game.mp3")) {
			soundID = startGameSound;
		}
		if(sound.equals("pop.mp3")) {
			soundID = popSound;
		}
		else if(sound.equals("pop2.mp3")) {
			soundID = pop2Sound;
		}
		else if(sound.equals("tick.wav")) {
			soundID = tickSound;
		}
		else if(sound.equals("click.wav")) {
			soundID = clickSound;
		}
		else if(sound.equals("finish_spin.mp3")) {
			soundID = finishSpinSound;
		}
		else if(sound.equals("card_open.mp3")) {
			soundID = cardOpenSound;
		}
		else if(sound.equals("card_close.mp3")) {
			soundID = cardCloseSound;
		}
		else if(sound.equals("pickup.mp3")) {
			soundID = pickupSound;
		}
		else if(sound.equals("coin.mp3")) {
			soundID = coinSound;
		}
		else if(sound.equals("jump.mp3")) {
			soundID = jumpSound;
		}
		else if(sound.equals("number_change.mp3")) {
			soundID = numberChangeSound;
		}
		else if(sound.equals("achievement.mp3")) {
			soundID = achievementSound;
		}
		else if(sound.equals("win.mp3")) {
			soundID = winSound;
		}
        else if(sound.equals("wrong.mp3")) {
            soundID = wrongSound;
        }
        else if(sound.equals("timesup.mp3")) {
            soundID = timesUpSound;
        }
		else if(sound.equals("unlock.mp3")) {
			soundID = unlockSound;
		}
		else if(sound.equals("notification.mp3")) {
			soundID = notificationSound;
		}
		else if(sound.equals("payday.mp3")) {
			soundID = paydaySound;
		}

		if(soundID != -1) {
			// Plays at the same volume on both channels, with priority 0, loop 0 (play once) and
			// rate 1 (normal speed).
			soundPool.play(soundID, volume, volume, 0, 0, 1);
		}
	}
		
	private static Boolean isSoundEnabled() {
		// Sound needs the game-sounds setting on, and the game screen or the dashboard must be in
		// the foreground.
		return preferences.isGameSoundsEnabled() && (GlobalState.gameInForeground || GlobalState.dashboardInForeground);
	}

	/**
	 * Each call builds its own MediaPlayer and prepares it synchronously on the calling thread.
	 * The asset descriptor is closed when the try block ends, after setDataSource has been given
	 * its file descriptor.
	 */
	public static void playFile(Context applicationContext, String fileName) {
		MediaPlayer player = null;
		try (AssetFileDescriptor afd = applicationContext.getAssets().openFd(fileName)) {

            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.start();

            // The player releases itself when playback ends; the class keeps no reference to it.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            // player is still null here if openFd or the constructor failed, so release only runs
            // for errors that happen after construction.
            if (player != null) player.release();
        }
	}

    /**
     * The int duration widens to the long taken by the one-shot vibrate call.
     */
    public static void vibrate(Context applicationContext, int timeInMiliseconds) {
        Vibrator vibrator = (Vibrator)applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(timeInMiliseconds);
    }
}
