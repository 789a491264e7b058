package com.garvelor.moneyrace2.library.server;

import java.util.HashMap;

/**
 * The data a game card is shown with (the payday card: the player's money before the payday).
 */
public class EventPayload {
    /**
     * Never null; getData returns this same map, so changes made through it stay.
     */
    private HashMap<String, Object> data = new HashMap<String, Object>();

    public HashMap<String, Object> getData() {
        return data;
    }
}
