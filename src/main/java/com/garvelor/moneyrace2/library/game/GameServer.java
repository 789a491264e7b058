package com.garvelor.moneyrace2.library.game;

import com.garvelor.moneyrace2.library.server.ResponseProcessor;

import java.util.Map;

/**
 * Holds the request type that RequestFactory builds for the game screen's dialog flow.
 */
public class GameServer {
    /**
     * A Response, so lists of these can go to ResponseProcessor.addResponses; params is stored as
     * passed, not copied.
     */
    public static class ServerRequest implements ResponseProcessor.Response {
        public String action;
        public Map<String,Object> params;

        public ServerRequest(String action, Map<String,Object> params) {
            this.action = action;
            this.params = params;
        }
    }
}
