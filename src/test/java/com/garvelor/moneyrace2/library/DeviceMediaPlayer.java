package com.garvelor.moneyrace2.library;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A MediaPlayer as a device has it (robolectric.properties names it): any asset plays, start() on a new player
 * changes nothing, and a call in another wrong state ends in the error callback instead of Robolectric's default
 * of carrying on. A looping player plays each loop once: Robolectric's loop restarts playback, which schedules the
 * next loop's end, and its handler then schedules it again, so the pending loop ends double with every loop.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void __constructor__() {
        super.__constructor__();
        // Every source reports a 1000 ms duration with no preparation delay.
        setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    }

    @Implementation
    @Override
    protected void start() {
        // On a device, start() on a new player does nothing, so no error callback is raised.
        if (getState() != State.IDLE) super.start();
    }

    /** A playback event is pending once at most: posting it again moves it. */
    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        // Removal matches this very event object, so other pending events stay queued.
        getHandler().removeMessages(MEDIA_EVENT, event);
        super.postEventDelayed(event, delay);
    }
}
