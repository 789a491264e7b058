/*
 * Performs one tick of a number animation and posts itself again every 50 ms until the target or
 * the tick limit is reached, then schedules a TextFinisher. Each tick re-reads the displayed text,
 * adds the step and clamps any overshoot to the target.
 */
package com.garvelor.moneyrace2.library;

import android.os.Handler;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.media.SoundPlayer;

class TextTicker implements Runnable {
    final TextView view;
    final long step;
    final long finalNumber;
    final String suffix;
    final int limitedTotalAmount;
    final Handler handler;
    final TextAnimator animator;
    final int originalColor;
    final int startEndDelays[];
    final Boolean playCounterSound;

    TextTicker(TextAnimator animator, Boolean playCounterSound, TextView view, long step, long finalNumber, String suffix, int limitedTotalAmount, Handler handler, int originalColor, int startEndDelays[]) {
        this.animator = animator;
        this.playCounterSound = playCounterSound;
        this.view = view;
        this.step = step;
        this.finalNumber = finalNumber;
        this.suffix = suffix;
        this.limitedTotalAmount = limitedTotalAmount;
        this.handler = handler;
        this.originalColor = originalColor;
        this.startEndDelays = startEndDelays;
    }

    @Override
    public void run() {
        animator.steps++;

        if (playCounterSound) {
            SoundPlayer.playSound("number_change.mp3", 0.5f);
        }

        // Reading the view instead of a field means each tick builds on what formatNumber wrote
        // last time, so parseLongOrZero has to read that format back.
        long currentNumber = AppUtils.parseLongOrZero(view.getText().toString());
        long newValue = currentNumber + step;

        // Example: going from 0 to 1000 with step 50 reaches 1000 exactly on tick 20; with step
        // 300 the fourth tick would give 1200 and is clamped to 1000.
        if (step > 0 && newValue > finalNumber || step < 0 && newValue < finalNumber) {
            newValue = finalNumber;
        }

        String formattedNumber = AppUtils.formatNumber(newValue);
        view.setText(formattedNumber + suffix);

        if (newValue != finalNumber && animator.steps < limitedTotalAmount) {
            handler.postDelayed(this, 50);   //Small delay between setting it again.
        } else {
            // This only happens when the tick limit ran out before the target was reached.
            if (newValue != finalNumber) {
                //If anything is off, set it the correct value in the final step.
                view.setText(AppUtils.formatNumber(finalNumber) + suffix);
            }

            handler.postDelayed(new TextFinisher(this), startEndDelays[1]);
        }
    }
}
