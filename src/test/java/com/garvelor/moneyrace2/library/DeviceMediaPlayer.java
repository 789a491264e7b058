package com.garvelor.moneyrace2.library;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A MediaPlayer as a device has it (robolectric.properties names it): any asset plays, start() on a new player
 * changes nothing, and a call in another wrong state ends in the error callback instead of Robolectric's default
 * of carrying on.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void __constructor__() {
        super.__constructor__();
        setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    }

    @Implementation
    @Override
    protected void start() {
        if (getState() != State.IDLE) super.start();
    }
}
