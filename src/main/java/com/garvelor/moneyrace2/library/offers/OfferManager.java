/*
 * Chooses which in-app offer to show a player and drives the offer view. selectOffer parses the
 * current offers JSON and keeps offers that are active, whose turn threshold is met, that no
 * ineligibility condition rules out, and whose live-ops event is not completed. With one survivor
 * it picks that offer; with two to five it picks by the last digit in the player id. tryActivate
 * adds a per-event display countdown stored in preferences, while activate shows the chosen offer
 * unconditionally. Live ops switched off, no eligible offer or more than five eligible offers all
 * end in NoSuitableOfferException.
 */
package com.garvelor.moneyrace2.library.offers;

import android.annotation.SuppressLint;

import com.garvelor.moneyrace2.library.UserStore;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.liveops.status.CompletionStatus;
import com.garvelor.moneyrace2.library.offers.exceptions.NoSuitableOfferException;
import com.garvelor.moneyrace2.library.sync.SaveManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("StringFormatMatches")
public class OfferManager {

    private OfferView view;
    /**
     * Preferences holding the turn total, per-event display counters and per-event completion
     * states.
     */
    protected PreferencesStore storage;

    public OfferManager(OfferView view) {
        this.view = view;
        this.storage = new PreferencesStore(this.view.getContext());
    }

    /**
     * Propagates NoSuitableOfferException when nothing can be shown, with no countdown applied.
     */
    public void activate(UserStore playerProfile) throws NoSuitableOfferException {

        IapOffer selectedOffer = selectOffer(playerProfile);
        displayOffer(selectedOffer);
    }

    private void displayOffer(IapOffer offer) {

        this.view.bind(offer);
    }

    /**
     * Returns true only when the offer was bound during this call; a failed selection returns
     * false without touching any counter.
     */
    public Boolean tryActivate(UserStore playerProfile) {

        Boolean isDisplayed = false;
        IapOffer eligibleOffer = null;
        try {
            eligibleOffer = selectOffer(playerProfile);
        } catch (NoSuitableOfferException e) {
            return false;
        }
        String eventId = eligibleOffer.getLiveOpsEventId();
        // The counter is keyed by event id, so each event counts down independently.
        int displayCount = this.storage.getOfferLayoutDisplayCount(eventId);

        // the offer is shown again only after this many further checks
        int maxDisplayCount = 6;
        // Trace: a stored 0 shows the offer and stores 6. The next six calls store 5, 4, 3, 2, 1
        // and 0 without showing it, and the seventh call shows it again.
        if (displayCount <= 0) {
            displayOffer(eligibleOffer);
            displayCount = maxDisplayCount;
            isDisplayed = true;
        } else {
            displayCount -= 1;
        }

        this.storage.setOfferLayoutDisplayCount(eventId, displayCount);

        return isDisplayed;
    }

    public IapOffer selectOffer(UserStore playerProfile) throws NoSuitableOfferException {

        IapOffer offer = null;
        if (isEnabled()) {

            // Eligible offers keep the order of the remote JSON array, so reordering that array
            // changes which players land on which offer.
            ArrayList<IapOffer> eligibleOffers = filterEligible(playerProfile);
            if (eligibleOffers.size() == 1) {
                offer = eligibleOffers.get(0);
            } else if (eligibleOffers.size() > 1) {

                Integer eligibleCount = eligibleOffers.size();
                Integer idDigit = getPlayerIdDigit(playerProfile);
                if (eligibleCount == 2) {
                    offer = pickFromTwo(eligibleOffers, idDigit);
                } else if (eligibleCount == 3) {
                    offer = pickFromThree(eligibleOffers, idDigit);
                } else if (eligibleCount == 4) {
                    offer = pickFromFour(eligibleOffers, idDigit);
                } else if (eligibleCount == 5) {
                    offer = pickFromFive(eligibleOffers, idDigit);
                }
            }
        }

        if (offer == null) {
            throw new NoSuitableOfferException();
        }
        return offer;
    }

    /**
     * Any exception while reading the save data counts as disabled, so no offer is selected.
     */
    private Boolean isEnabled() {
        try {
            return SaveManager.getInstance().getSaveData().isLiveOpsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Boolean isVisible() {
        return this.view.isVisible();
    }

    public void show() {
        if (isVisible()) {
            this.view.hide();
        }
    }

    public IapOffer getCurrentOffer() {
        return this.view.getOffer();
    }

    /**
     * Re-parses the offers JSON on every call, so each selection uses the latest refreshed config.
     */
    private ArrayList<IapOffer> filterEligible(UserStore playerProfile) {
        List<IapOffer> allOffers = getOffers();
        ArrayList<IapOffer> eligibleOffers = new ArrayList<>();
        for (IapOffer offer : allOffers) {
            Boolean isAvailable = isOfferAvailable(offer, playerProfile);
            if (isAvailable) {
                eligibleOffers.add(offer);
            }
        }
        return eligibleOffers;
    }

    private List<IapOffer> getOffers() {
        return IapOffer.parseList(IapOffersConfig.getInstance().getOffersJson());
    }

    /**
     * Checks run in order: time window, turn threshold, ineligibility conditions, then event
     * completion. The first failure excludes the offer.
     */
    private Boolean isOfferAvailable(IapOffer offer, UserStore playerProfile) {

        if (offer.isActive() == false) return false;

        // The turn total comes from local preferences, not from the playerProfile argument.
        if (!offer.isMinTurnsMet(this.storage.getTotalTurnsPlayed())) {
            return false;
        }

        // check player ineligibility conditions
        Boolean playerIsIneligible = false;
        // Stops at the first condition that holds, which excludes the offer.
        for (String condition : offer.ineligibilityConditions) {
            playerIsIneligible = checkCondition(condition, playerProfile);
            if (playerIsIneligible) {
                break;
            }
        }
        if (playerIsIneligible) return false;

        // check event status
        String eventId = offer.getLiveOpsEventId();
        CompletionStatus liveOpsEventState = this.storage.getLiveOpsEventState(eventId);
        if (liveOpsEventState == CompletionStatus.COMPLETED) return false;

        return true;
    }

    /**
     * Unknown condition names return false, so they never exclude an offer.
     */
    private Boolean checkCondition(String condition, UserStore playerProfile) {
        if (condition.equals("premium")) {
            return playerProfile.isPremium();
        } else if (condition.equals("spins_limitless")) {
            return playerProfile.hasUnlimitedSpins();
        }
        return false;
    }

    // last digit of the player id, used to spread players over the eligible offers
    private Integer getPlayerIdDigit(UserStore playerProfile) {
        String id = playerProfile.getPlayerId();
        // Non-digits are stripped and the last remaining digit is used, e.g. "ab12c7" becomes
        // "127" and gives 7. An id with no digits gives 0.
        String digitsOnly = id.replaceAll("\\D+", "");
        Integer digit = 0;
        if (digitsOnly.length() > 0) {
            digit = Integer.valueOf(digitsOnly.substring(digitsOnly.length() - 1));
        }
        return digit;
    }

    /**
     * Inclusive on both ends.
     */
    private Boolean inRange(Integer min, Integer max, Integer num) {
        return min <= num && num <= max;
    }

    /**
     * Digits 0-4 pick the first offer and 5-9 the second.
     */
    private IapOffer pickFromTwo(ArrayList<IapOffer> eligibleOffers, Integer idDigit) {

        Integer i = 0;
        if (inRange(0, 4, idDigit)) {
        } else if (inRange(5, 9, idDigit)) {
            i = 1;
        }
        return eligibleOffers.get(i);
    }

    /**
     * Digits 0-2, 3-5 and 6-9 pick offers one to three, so the third offer gets four of the ten
     * digits.
     */
    private IapOffer pickFromThree(ArrayList<IapOffer> eligibleOffers, Integer idDigit) {

        Integer i = 0;
        if (inRange(0, 2, idDigit)) {
        } else if (inRange(3, 5, idDigit)) {
            i = 1;
        } else if (inRange(6, 9, idDigit)) {
            i = 2;
        }
        return eligibleOffers.get(i);
    }

    /**
     * Digits 0-2, 3-5 and 6-8 pick the first three offers; only 9 picks the fourth.
     */
    private IapOffer pickFromFour(ArrayList<IapOffer> eligibleOffers, Integer idDigit) {

        Integer i = 0;
        if (inRange(0, 2, idDigit)) {
        } else if (inRange(3, 5, idDigit)) {
            i = 1;
        } else if (inRange(6, 8, idDigit)) {
            i = 2;
        } else if (inRange(9, 9, idDigit)) {
            i = 3;
        }
        return eligibleOffers.get(i);
    }

    /**
     * Two digits per offer: 0-1, 2-3, 4-5, 6-7 and 8-9.
     */
    private IapOffer pickFromFive(ArrayList<IapOffer> eligibleOffers, Integer idDigit) {

        Integer i = 0;
        if (inRange(0, 1, idDigit)) {
        } else if (inRange(2, 3, idDigit)) {
            i = 1;
        } else if (inRange(4, 5, idDigit)) {
            i = 2;
        } else if (inRange(6, 7, idDigit)) {
            i = 3;
        } else if (inRange(8, 9, idDigit)) {
            i = 4;
        }
        return eligibleOffers.get(i);
    }

}
