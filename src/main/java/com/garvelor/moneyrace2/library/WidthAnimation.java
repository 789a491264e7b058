/*
 * Animates a view's layout width from its width at construction to a target, setting the layout
 * params and requesting a layout on every frame. Example: going from 100 to 300 gives 150 at time
 * 0.25. The start width comes from getWidth, which is 0 if the view has not been laid out yet.
 */
package com.garvelor.moneyrace2.library;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WidthAnimation extends Animation {
    private View view;
    private int targetWidth;
    private int startWidth;

    public WidthAnimation(View view, int targetWidth) {
        this.view = view;
        this.targetWidth = targetWidth;
        this.startWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        int newWidth = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
        view.getLayoutParams().width = newWidth;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
