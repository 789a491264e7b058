/*
 * Represents one settings row by an integer type: 0 to 3 are on/off switches kept in
 * PreferencesStore and 99 is the delete game account entry. The title, the stored state and the
 * write-back all switch on that type. Changing type 0 also starts or pauses the music right away.
 */
package com.garvelor.moneyrace2.library;

import android.content.Context;

public class SettingItem {
    private int type = -1;

    public SettingItem(int myType) {
        type = myType;
    }

    /**
     * Turning sound on releases the current player before playMusic so playback starts anew;
     * turning it off only pauses.
     */
    private void applyAudioState(Boolean isSoundOn) {
        if (isSoundOn) {
            MyApplication.getInstance().releasePlayer();
            MyApplication.getInstance().playMusic();
        } else {
            MyApplication.getInstance().pauseMusic();
        }
    }

    public int getType() {
        return type;
    }

    public String getTitle(Context ctx) {
        switch (this.type) {
            case 0:
                return ctx.getString(StringIds.setting_game_music);
            case 1:
                return ctx.getString(StringIds.setting_game_sounds);
            case 2:
                return ctx.getString(StringIds.setting_notification_sound);
            case 3:
                return ctx.getString(StringIds.setting_notification_vibration);
            case 99:
                return ctx.getString(StringIds.setting_delete_game_account);
        }
        // Types other than 0 to 3 and 99 get an empty title.
        return "";
    }

    public Boolean isEnabled(PreferencesStore session) {
        switch (this.type) {
            case 0:
                return session.isMusicEnabled();
            case 1:
                return session.isGameSoundsEnabled();
            case 2:
                return session.isSoundEnabled();
            case 3:
                return session.isVibrationEnabled();
            // Type 99 and unknown types report false because they have no stored state.
            default:
                return false;
        }
    }

    public void setEnabled(PreferencesStore session, Boolean value) {
        switch (this.type) {
            case 0:
                session.setMusicEnabled(value);
                break;
            case 1:
                session.setGameSoundsEnabled(value);
                break;
            case 2:
                session.setSoundEnabled(value);
                break;
            case 3:
                session.setVibrationEnabled(value);
                break;
        }
        // Runs for every type after the preference write, but only acts on type 0.
        applyMusic(value);
    }

    private void applyMusic(Boolean isOn) {
        switch (this.type) {
            case 0:
                applyAudioState(isOn);
                break;
        }
    }
}
