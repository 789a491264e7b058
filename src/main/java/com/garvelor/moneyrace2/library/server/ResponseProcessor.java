package com.garvelor.moneyrace2.library.server;

import java.util.ArrayList;

/**
 * Takes the server's answers to a card's action and applies them (the game's dialog panel).
 */
public interface ResponseProcessor {
    interface Response {
    }

    /**
     * The wildcard lets a list of a subtype, such as ServerRequest, be passed as it is.
     */
    void addResponses(ArrayList<? extends Response> responses);

    void processResponses();
}
