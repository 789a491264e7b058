/*
 * Learn-more call-to-action that always starts from one fixed default style, merged with the
 * caller's style, and sets its label on every bind.
 */
package ads.cta;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.explorestack.iab.vast.o.b;

public class LearnMoreCta extends BaseCta<b> {

    public LearnMoreCta(View.OnClickListener clickListener) {
        super(clickListener);
    }

    @NonNull
    @Override
    public b createView(@NonNull Context context, @NonNull CtaStyle style) {
        return new b(context);
    }

    @Override
    public void onBind(@NonNull Context context, @NonNull b view, @NonNull CtaStyle style) {
        super.onBind(context, view, style);
        // Uses "Learn more" when content is null or empty; it runs in both show and rebind, so new
        // content shows up without rebuilding the view.
        view.setText(!TextUtils.isEmpty(style.getContent()) ? style.getContent() : "Learn more");
    }

    @NonNull
    @Override
    public CtaStyle resolveStyle(@NonNull Context context, CtaStyle style) {
        return CtaStyles.learnMore;
    }

}
