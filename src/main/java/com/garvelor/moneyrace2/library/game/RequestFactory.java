/*
 * Builds GameServer.ServerRequest objects, each pairing a fixed action name with a parameter map;
 * the helpers fill in the one parameter an action needs.
 */
package com.garvelor.moneyrace2.library.game;

import java.util.HashMap;
import java.util.Map;

public class RequestFactory {
    public static GameServer.ServerRequest createRequest(String action, Map<String,Object> params) {
        return new GameServer.ServerRequest(action, params);
    }

    public static GameServer.ServerRequest processGameResponse(String gameResponse) {
        Map<String,Object> params = new HashMap<>();
        params.put("gameresponse", gameResponse);
        return createRequest("process_game_response", params);
    }

    /**
     * This action carries no parameters, so the map is sent empty.
     */
    public static GameServer.ServerRequest showNextCardToShow() {
        Map<String,Object> params = new HashMap<>();
        return createRequest("show_next_card_to_show", params);
    }

    /**
     * The response code goes in under responsecode as a boxed Integer, which may be null;
     * marketOfferAccepted builds the same map for its own action.
     */
    public static GameServer.ServerRequest sendContinueRequest(Integer responseCode) {
        Map<String,Object> params = new HashMap<>();
        params.put("responsecode", responseCode);
        return createRequest("send_continue_request", params);
    }

    public static GameServer.ServerRequest marketOfferAccepted(Integer responseCode) {
        Map<String,Object> params = new HashMap<>();
        params.put("responsecode", responseCode);
        return createRequest("market_offer_accepted", params);
    }
}
