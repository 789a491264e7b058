package com.garvelor.moneyrace2.library.offers.exceptions;

/**
 * Thrown by OfferManager.selectOffer when no offer fits the player.
 */
public class NoSuitableOfferException extends Exception {
}
