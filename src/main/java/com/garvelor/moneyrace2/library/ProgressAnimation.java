/*
 * Animates a ProgressBar's progress linearly between two values and makes the bar visible on every
 * frame. Progress is from + (to - from) * interpolatedTime truncated to int, so going from 20 to
 * 80 sets 50 at time 0.5 and 79, not 80, at time 0.99.
 */
package com.garvelor.moneyrace2.library;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        float value = from + (to - from) * interpolatedTime;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress((int) value);
    }

}
