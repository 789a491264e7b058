/*
 * Callback fired by OfferView with the offer whose call-to-action button was pressed.
 */
package com.garvelor.moneyrace2.library.offers;

import android.annotation.SuppressLint;

@SuppressLint("StringFormatMatches")
public interface OfferListener {

    void onOfferSelected(IapOffer offer);
}
