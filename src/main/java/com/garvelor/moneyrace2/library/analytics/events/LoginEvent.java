/*
 * Records a login under the login event, with the caller's method string as its only parameter.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class LoginEvent extends AnalyticsEvent {

    String method;

    public LoginEvent(Context context, String method) {
        super(context);
        this.method = method;
    }

    public void send() {
        Bundle parameters = new Bundle();
        parameters.putString("method", this.method);
        logEvent("login", parameters);
    }

}
