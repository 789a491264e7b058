/*
 * Manages one call-to-action view inside a FrameLayout or RelativeLayout parent. show takes the
 * subclass's default style, merges the caller's style over it, then creates or reuses the view and
 * applies layout, opacity, styling and the click listener. The view and style fields are shared
 * state: dismiss clears both, and reset, scheduleHide and restart do nothing until show has
 * attached a view. scheduleHide posts hideRunnable on the view, which fades it to transparent;
 * fadeListener then turns off clicks, and reset cancels the fade and restores opacity.
 */
package ads.cta;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

public abstract class BaseCta<T extends View> {

    @NonNull
    public final View.OnClickListener clickListener;
    /**
     * True while a hide is posted, so repeated scheduleHide calls post the runnable only once; the
     * runnable and reset clear it.
     */
    public boolean hideScheduled = false;
    public T view;
    public CtaStyle style;

    /**
     * Fades the view to alpha 0 over 400 ms instead of changing visibility, so the view keeps its
     * place in the layout.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideScheduled = false;
            if (view != null && style != null) {
                view.animate()
                        .alpha(0)
                        .setDuration(400)
                        .setListener(fadeListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // withLayer needs API 16, hence the version check.
                    view.animate().withLayer();
                }
            }
        }
    };

    public final Animator.AnimatorListener fadeListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (view != null) {
                // When a fade ends, the view takes clicks again only if its alpha is above zero.
                view.setClickable(view.getAlpha() != 0);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            // reset cancels the fade and then sets alpha and clickability itself, so the listeners
            // are cleared from the cancelled animator.
            animation.removeAllListeners();
        }
    };

    public BaseCta(@NonNull View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Width and height both come from the style for the given context; subclasses may override
     * this to size the view differently.
     */
    public ViewGroup.MarginLayoutParams createLayoutParams(@NonNull Context context, @NonNull CtaStyle style) {
        return new ViewGroup.MarginLayoutParams(
                style.getWidth(context),
                style.getHeight(context));
    }

    public void bringToFront() {
        if (view != null) {
            view.bringToFront();
        }
    }

    public void setVisibility(int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Hook run at the end of every show and by rebind, after the view and style are stored; the
     * base version does nothing.
     */
    public void onBind(@NonNull Context context, @NonNull T view, @NonNull CtaStyle style) {

    }

    /**
     * userStyle may be null here; show merges it over the returned default.
     */
    @NonNull
    public abstract CtaStyle resolveStyle(@NonNull Context context, CtaStyle style);

    public void show(
            @NonNull Context context,
            @NonNull ViewGroup parent,
            CtaStyle userStyle) {
        final CtaStyle style = resolveStyle(context, userStyle)
                .merge(userStyle);

        // An invisible style removes the current view, so the next visible show builds a fresh
        // one.
        if (!style.isVisible()) {
            dismiss();
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams;
        // The parent type picks the LayoutParams subclass it accepts before the position is
        // applied.
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(createLayoutParams(context, style));
            style.applyPosition(frameLayoutParams);
            layoutParams = frameLayoutParams;
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(createLayoutParams(context, style));
            style.applyPosition(relativeLayoutParams);
            layoutParams = relativeLayoutParams;
        } else {
            // Any other parent type throws before an existing view is changed.
            throw new IllegalArgumentException(
                    "Parent should be instance of FrameLayout or RelativeLayout");
        }
        style.applyMargins(context, layoutParams);
        // A new view is needed on first show, after dismiss(), or when the style type changes; an
        // earlier view is dismissed first. Otherwise the existing view is updated in place and
        // made visible again.
        if (view == null || this.style == null || isTypeChanged(view, this.style, style)) {
            dismiss();
            view = createView(context, style);
            parent.addView(view, layoutParams);
        } else {
            view.setLayoutParams(layoutParams);
            view.setVisibility(View.VISIBLE);
        }
        // Set on every show, which also undoes a finished fade.
        view.setAlpha(style.getOpacity());
        style.styleView(context, view);
        view.setOnClickListener(clickListener);
        // Stored before applyStyle and onBind so that reset, scheduleHide and rebind later see the
        // new style.
        this.style = style;
        applyStyle(view, style);
        onBind(context, view, style);
    }

    public void applyStyle(@NonNull T view, @NonNull CtaStyle style) {
        if (view instanceof StyleableView) {
            ((StyleableView) view).setStyle(style);
        }
    }

    @NonNull
    public abstract T createView(@NonNull Context context, @NonNull CtaStyle style);

    /**
     * TextUtils.equals treats two nulls as equal, so a change from "text" to null counts as a
     * change, but null to null does not.
     */
    public boolean isTypeChanged(@NonNull T view, @NonNull CtaStyle oldStyle, @NonNull CtaStyle newStyle) {
        return !TextUtils.equals(oldStyle.getStyle(), newStyle.getStyle());
    }

    /**
     * Cancels a running fade and any pending hide, then restores clickability and the style's
     * opacity; the view is kept.
     */
    public void reset() {
        hideScheduled = false;
        if (view != null && style != null) {
            view.animate().cancel();
            view.removeCallbacks(hideRunnable);
            view.setClickable(true);
            view.setAlpha(style.getOpacity());
        }
    }

    public void dismiss() {
        if (view != null) {
            // reset runs while the view is still referenced, so its pending hide callback is
            // removed before the view is detached.
            reset();
            ViewRemover.removeFromParent(view);
            view = null;
            style = null;
        }
    }

    public void rebind() {
        if (hasView()) {
            onBind(view.getContext(), view, style);
        }
    }

    public boolean hasView() {
        return view != null;
    }

    /**
     * Does nothing when a hide is already pending or show has not attached a view.
     */
    public void scheduleHide() {
        if (hideScheduled) {
            return;
        }
        if (view == null || style == null) {
            return;// ignored
        }

        final Float showFor = style.getHideAfter();
        // A null or zero hideAfter leaves the view shown; 2.5 posts the hide after 2500 ms, and
        // the cast truncates, so 0.0005 gives 0 ms.
        if (showFor != null && showFor != 0f) {
            hideScheduled = true;
            view.postDelayed(hideRunnable, (long) (showFor * 1000));  /// here is the delay
        }
    }

    /**
     * Restores opacity and posts the hide again, so the countdown starts over.
     */
    public void restart() {
        if (view != null && style != null) {
            reset();
            scheduleHide();
        }
    }
}
