/*
 * Records which consent choices the user made, sending both flags as boolean parameters under
 * mr2_compliance_accepted when send is called.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class ComplianceAcceptedEvent extends AnalyticsEvent {

    Boolean acceptedTerms;
    Boolean acceptedPromoContent;

    public ComplianceAcceptedEvent(Context context, Boolean acceptedTerms, Boolean acceptedPromoContent) {
        super(context);
        this.acceptedTerms = acceptedTerms;
        this.acceptedPromoContent = acceptedPromoContent;
    }

    public void send() {
        Bundle parameters = new Bundle();
        // putBoolean takes a primitive, so a null flag unboxes and throws NullPointerException
        // before anything is logged.
        parameters.putBoolean("accepted_terms", this.acceptedTerms);
        parameters.putBoolean("accepted_promo_content", this.acceptedPromoContent);
        logEvent("mr2_compliance_accepted", parameters);
    }
}
