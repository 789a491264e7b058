/*
 * Records an account sign-up under sign_up, with the caller's method string as its only parameter.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class SignupEvent extends AnalyticsEvent {

    String method;

    public SignupEvent(Context context, String method) {
        super(context);
        this.method = method;
    }

    public void send() {
        Bundle parameters = new Bundle();
        parameters.putString("method", this.method);
        logEvent("sign_up", parameters);
    }
}
