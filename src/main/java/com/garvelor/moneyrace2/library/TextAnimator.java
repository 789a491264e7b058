/*
 * Animates a number shown in a TextView from its current value to a target by adding a fixed step
 * on a Handler. animateNumber computes the step and tick limit, tints the text for an increase or
 * decrease, marks running and calls onAnimationStart, then hands off to a TextTicker. A
 * TextFinisher later restores the color, clears running and calls onAnimationEnd. The fields are
 * package-private because both helpers read and write them.
 */
package com.garvelor.moneyrace2.library;

import android.os.Handler;
import android.widget.TextView;

public class TextAnimator {
    /**
     * running, listener and steps are shared with TextTicker and TextFinisher; steps counts the
     * ticks of the current animation and is reset by each animateNumber call.
     */
    Boolean running = false;
    TextAnimationListener listener = null;
    int steps = 0;

    public void setListener(TextAnimationListener listener) {
        this.listener = listener;
    }

    public Boolean getRunning() {
        return running;
    }

    /**
     * The shorter overloads fill in an empty suffix and 100 ms start and end delays, and turn the
     * counter sound on where it is not given.
     */
    public void animateNumber(final TextView view,
                              final long finalNumber,
                              final Boolean useColors,
                              final int originalColor,
                              final int delayMS
    ) {
        animateNumber(
                view,
                finalNumber,
                "",
                useColors,
                originalColor,
                delayMS,
                new int[]{100, 100},
                true
        );
    }

    public void animateNumber(final TextView view,
                              final long finalNumber,
                              final Boolean useColors,
                              final int originalColor,
                              final int delayMS,
                              final Boolean playCounterSound
    ) {
        animateNumber(
                view,
                finalNumber,
                "",
                useColors,
                originalColor,
                delayMS,
                new int[]{100, 100},
                playCounterSound
        );
    }

    public void animateNumber(final TextView view,
                              final long finalNumber,
                              final String suffix,
                              final Boolean useColors,
                              final int originalColor,
                              final int delayMS,
                              final Boolean playCounterSound
    ) {
        animateNumber(
                view,
                finalNumber,
                suffix,
                useColors,
                originalColor,
                delayMS,
                new int[]{100, 100},
                playCounterSound
        );
    }

    public void animateNumber(final TextView view,
                              final long finalNumber,
                              final String suffix,
                              final Boolean useColors,
                              final int originalColor,
                              final int delayMS,
                              final int startEndDelays[],
                              final Boolean playCounterSound
    ) {
        // -- read the currently displayed number
        long currentValue = AppUtils.parseLongOrZero(view.getText().toString());
        // The start value comes from parsing the displayed text, so the view must already hold a
        // number in a form parseLongOrZero can read.
        long difference = finalNumber - currentValue;

        if (difference == 0) {
            // -- no need for animation
            view.setText(AppUtils.formatNumber(finalNumber) + suffix);
            // Returns without touching running or the listener, so neither onAnimationStart nor
            // onAnimationEnd fires.
            return;
        }

        // -- one tick every 50 ms (at least one), with up to 25% extra ticks before the final value is forced
        int animationTotalAmount = Math.max(1, delayMS / 50);
        // Example: delayMS 1000 gives 20 planned ticks and a hard limit of 25; delayMS 30 gives 1
        // tick and a limit of 1.
        int limitedTotalAmount = (int) (animationTotalAmount * 1.25);

        // The long division truncates toward zero before rounding: a difference of 1000 over 20
        // ticks gives 50, while 7 over 20 gives 0, which the branches below turn into 1 or -1.
        long step = Math.round(difference / animationTotalAmount);

        if (useColors) {
            // -- make sure we animte the right color
            if (finalNumber <= currentValue) {
                // -- number will be decreasing
                view.setTextColor(view.getResources().getColor(R.color.hud_animate_decrease));
                step = (step == 0) ? -1 : step;
            } else {
                // -- number will be increasing
                view.setTextColor(view.getResources().getColor(R.color.hud_animate_increase));
                step = (step == 0) ? 1 : step;
            }
        } else {
            // -- no colors, but we still need to force the step to go in the right direction
            if (finalNumber <= currentValue) {
                step = (step == 0) ? -1 : step;
            } else {
                step = (step == 0) ? 1 : step;
            }
        }

        running = true;

        if (listener != null) {
            listener.onAnimationStart();
        }

        Handler handler = new Handler();
        steps = 0;
        // startEndDelays needs at least two entries: index 0 delays the first tick and index 1
        // delays the finish.
        handler.postDelayed(new TextTicker(this, playCounterSound, view, step, finalNumber, suffix, limitedTotalAmount, handler, originalColor, startEndDelays), startEndDelays[0]);
    }

    public interface TextAnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }
}
