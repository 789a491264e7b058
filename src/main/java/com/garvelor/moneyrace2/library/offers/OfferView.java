/*
 * Controller for the on-screen offer panel. It fills the title, icon, feature list and button of a
 * container view from an IapOffer and manages the panel's visibility. bind stores the offer and
 * refreshes the widgets; only when the panel was hidden does it also play a sound, show the panel
 * and send a shown analytics event. Pressing the button sends an engaged event and then passes the
 * offer to the listener. The close icon hides the panel and clears the offer, so the button does
 * nothing until bind runs again.
 */
package com.garvelor.moneyrace2.library.offers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.analytics.events.CtaIapOfferEngagedEvent;
import com.garvelor.moneyrace2.library.analytics.events.CtaIapOfferShownEvent;
import com.garvelor.moneyrace2.library.media.SoundPlayer;

import info.hoang8f.widget.FButton;

@SuppressLint("StringFormatMatches")
public class OfferView {

    private Context context;

    private View root;
    private TextView titleView;
    private ImageView iconView;
    private ListView featuresList;

    private FButton activateButton;

    /**
     * Null before the first bind and after hide; the button checks it before acting.
     */
    private IapOffer currentOffer;
    private ImageView closeButton;

    public OfferView(Activity context, View containerView, final OfferListener listener) {
        this.context = context;
        this.currentOffer = null;
        this.root = containerView;
        this.titleView = containerView.findViewById(R.id.tv_title);
        this.iconView = containerView.findViewById(R.id.iv_icon);

        this.featuresList = containerView.findViewById(R.id.lv_features);

        this.activateButton = containerView.findViewById(R.id.button_activate);
        this.activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentOffer != null) {
                    // activate reads currentOffer, so it runs before the listener, which might
                    // hide the panel and clear the field.
                    activate();
                    listener.onOfferSelected(currentOffer);
                }
            }
        });

        this.closeButton = containerView.findViewById(R.id.iv_close);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Sends the engaged analytics event for the current offer's event id; it requires a non-null
     * currentOffer.
     */
    private void activate() {
        String eventId = this.currentOffer.getLiveOpsEventId();
        CtaIapOfferEngagedEvent engagedEvent = new CtaIapOfferEngagedEvent(this.context, "home_offer_layout", eventId);
        engagedEvent.send();
    }

    /**
     * Sends the shown analytics event; called only from bind, after currentOffer is set.
     */
    private void trackView() {
        String eventId = this.currentOffer.getLiveOpsEventId();
        CtaIapOfferShownEvent shownEvent = new CtaIapOfferShownEvent(context, "home_offer_layout", eventId);
        shownEvent.send();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * A panel that is INVISIBLE counts as not visible, just like GONE.
     */
    public Boolean isVisible() {
        return this.root.getVisibility() == View.VISIBLE;
    }

    /**
     * Rebinding a visible panel only swaps its content. The sound and the shown event fire only on
     * a hidden-to-visible change, so repeated binds while visible report a single view.
     */
    public void bind(IapOffer offer) {

        this.currentOffer = offer;

        titleView.setText(Html.fromHtml(this.currentOffer.nameText));
        iconView.setImageDrawable(this.currentOffer.icon);

        // The constructor receives an Activity, so this cast of the stored context holds.
        FeatureAdapter adapter = new FeatureAdapter(
                (Activity) context, R.layout.iap_offer_feature_listitem, this.currentOffer.features
        );
        featuresList.setAdapter(adapter);

        activateButton.setText(Html.fromHtml(this.currentOffer.callToActionText));

        if (!isVisible()) {
            SoundPlayer.playSound("unlock.mp3");
            this.root.setVisibility(View.VISIBLE);
            trackView();
        }
    }

    public IapOffer getOffer() {
        return this.currentOffer;
    }

    /**
     * Clearing the offer here is what makes getOffer return null and the activate button inert
     * after closing.
     */
    public void hide() {
        this.currentOffer = null;
        this.root.setVisibility(View.GONE);

    }
}
