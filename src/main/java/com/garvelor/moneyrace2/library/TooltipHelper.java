/*
 * Shows one tooltip at a time inside a ToolTipRelativeLayout, anchored to a view, using a padded
 * text view as content and playing a short pop sound. Showing a new tooltip first removes the
 * current one and cancels any pending auto-hide. A positive duration then schedules the next
 * auto-hide on the shared handler.
 */
package com.garvelor.moneyrace2.library;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.media.SoundPlayer;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

public class TooltipHelper {

    /**
     * Only scheduleHide posts to this handler, so clearing all its callbacks cancels just the
     * auto-hide. The sound in show uses a separate Handler and is not cancelled.
     */
    private Handler handler = new Handler();

    ToolTipRelativeLayout layout;
    com.nhaarman.supertooltips.ToolTipView currentTooltip;
    public Boolean hidePending = false;
    public String currentText = "";

    public TooltipHelper(ToolTipRelativeLayout layout){
        this.layout = layout;
    }

    public Boolean isShowing(){
        return (currentTooltip != null && currentTooltip.isShown());
    }

    /**
     * Requires a tooltip created by show; before any show, currentTooltip is null and remove
     * throws.
     */
    public void hide(){
        cancelScheduledHide();
        currentTooltip.remove();
    }

    public void cancelScheduledHide(){
        if (this.hidePending) {
            handler.removeCallbacksAndMessages(null);
            this.hidePending = false;
        }
    }

    public void show(Context context, View anchorView, String text, int duration){
        // Hiding the previous tooltip cancels its scheduled hide, as does a tooltip the user has
        // already closed, so an old timer cannot close the new tooltip.
        if (isShowing())
            hide();
        cancelScheduledHide();

        currentText = text;
        View tipView = createTooltipView(context, text, Color.WHITE, context.getResources().getColor(R.color.tooltip_bg));
        ToolTipRelativeLayout toolTipRelativeLayout = layout;
        com.nhaarman.supertooltips.ToolTip builder = new com.nhaarman.supertooltips.ToolTip();
        builder.withText(text);
        builder.withColor(layout.getResources().getColor(R.color.tooltip_bg));
        builder.withTextColor(Color.WHITE);
        builder.withShadow();
        builder.withContentView(tipView);
        builder.withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP);
        currentTooltip = toolTipRelativeLayout.showToolTipForView(builder, anchorView);

        // The pop sound plays 300 ms after the tooltip is added, on a new Handler, so it still
        // plays even if the tooltip is hidden first.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                SoundPlayer.playSound("pop2.mp3");
            }
        }, 300);

        // With a zero or negative duration, the tooltip stays until hide or the next show.
        if (duration > 0){
            scheduleHide(duration);
        }
    }

    public View createTooltipView(Context context, String text, int textColor, int backgroundColor){
        // Converts 8 dp of padding to pixels; for example, density 2.0 gives 16 px on every side.
        int paddingInPx = (int) (context.getResources().getDisplayMetrics().density * 8.0f);
        TextView textView = new TextView(context);
        textView.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
        textView.setGravity(Gravity.LEFT);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.card_text_content_text_size));
        textView.setBackgroundColor(backgroundColor);

        int backgroundDrawableResId = R.drawable.bg_tooltip;
        textView.setBackgroundResource(backgroundDrawableResId);

        return textView;
    }

    public void scheduleHide(int duration){
        hidePending = true;
        // The duration is in milliseconds. isShowing is checked again when the delay ends, so a
        // tooltip that is already closed is not removed a second time.
        handler.postDelayed(new Runnable() {
            public void run() {

                if (isShowing())
                    hide();

            }
        }, duration);
    }
}
