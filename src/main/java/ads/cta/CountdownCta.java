/*
 * Countdown call-to-action that picks between two view types by the style type "text".
 * resolveStyle and createView both key on that type, so a change into or out of "text" makes show
 * rebuild the view through isTypeChanged.
 */
package ads.cta;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.explorestack.iab.vast.o.a;
import com.explorestack.iab.vast.o.d;

public class CountdownCta extends BaseCta<View> {

    public CountdownCta(View.OnClickListener clickListener) {
        super(clickListener);
    }

    /**
     * Forwards progress to whichever view type is current; does nothing when no view is attached.
     */
    public void updateProgress(int complete, int remaining) {
        if (view instanceof d) {
            d countdownView = (d) view;
            // At zero remaining, the text view is blanked instead of showing a count.
            if (remaining == 0) {
                countdownView.setText("");
            } else {
                countdownView.setRemaining(remaining);
            }
        } else if (view instanceof a) {
            ((a) view).a(complete, remaining);
        }
    }

    @NonNull
    @Override
    public CtaStyle resolveStyle(@NonNull Context context, CtaStyle style) {
        if (style != null && "text".equals(style.getStyle())) {
            return CtaStyles.countdownText;
        }
        return CtaStyles.countdown;
    }

    @NonNull
    @Override
    public View createView(@NonNull Context context, @NonNull CtaStyle style) {
        if ("text".equals(style.getStyle())) {
            return new d(context);
        }
        return new a(context);
    }
}
