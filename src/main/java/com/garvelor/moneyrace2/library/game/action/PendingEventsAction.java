/*
 * Sends the local player's finished pending events to the game-state API and feeds the server's
 * reply into the activity's action panel. cancel and execute build the same request body. They
 * differ only in the numeric code passed to gameState: 15 for cancel and 16 for execute. In both,
 * the progress dialog shows while the request runs, and the parsed response is queued before the
 * panel advances.
 */
package com.garvelor.moneyrace2.library.game.action;

import com.garvelor.moneyrace2.library.MoneyRaceApi;
import com.garvelor.moneyrace2.library.flow.FlowController;
import com.garvelor.moneyrace2.library.game.RequestFactory;
import com.garvelor.moneyrace2.library.game.ActivityGame;

import java.util.ArrayList;

import org.json.JSONObject;

public class PendingEventsAction implements FlowController.Action {
    private ActivityGame activity;

    public PendingEventsAction(ActivityGame activity) {
        this.activity = activity;
    }


    @Override
    public void cancel() {
        JSONObject data = new JSONObject();

        try {

            // If reading or adding the events throws, the error is logged and the request still
            // goes out with an empty body.
            data.put("player_pending_events_to_remove", this.activity.getLocalPlayer().drainFinishedEvents());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The progress dialog shown in onRequestStarted is dismissed in onResult after the response is
        // queued. next() then moves the dialog flow on to it.
        MoneyRaceApi.gameState(this.activity.gameId, this.activity.getLocalAccount().getPlayerId(), 15, data, new MoneyRaceApi.ApiCallback() {
            @Override
            public void onRequestStarted() {
                PendingEventsAction.this.activity.progressDialog.show();
            }

            @Override
            public void onResult(String payload) {
                // The single parsed response is wrapped in a list because addResponses takes a
                // list.
                ArrayList<FlowController.Response> responses = new ArrayList<>();
                responses.add(RequestFactory.processGameResponse(payload));

                PendingEventsAction.this.activity.actionPanel.addResponses(responses);
                PendingEventsAction.this.activity.progressDialog.dismiss();
                PendingEventsAction.this.activity.actionPanel.next();
            }
        });
    }

    @Override
    public void execute() {
        JSONObject data = new JSONObject();

        try {

            // Builds the same body as cancel, with the same fallback to an empty body on error.
            data.put("player_pending_events_to_remove", this.activity.getLocalPlayer().drainFinishedEvents());
        } catch (Exception e) {
            e.printStackTrace();
        }

        MoneyRaceApi.gameState(this.activity.gameId, this.activity.getLocalAccount().getPlayerId(), 16, data, new MoneyRaceApi.ApiCallback() {
            @Override
            public void onRequestStarted() {
                PendingEventsAction.this.activity.progressDialog.show();
            }

            @Override
            public void onResult(String payload) {
                ArrayList<FlowController.Response> responses = new ArrayList<>();
                responses.add(RequestFactory.processGameResponse(payload));

                PendingEventsAction.this.activity.actionPanel.addResponses(responses);
                PendingEventsAction.this.activity.progressDialog.dismiss();
                PendingEventsAction.this.activity.actionPanel.next();
            }
        });
    }

    /**
     * Dismiss and back need no handling here; only the request callbacks drive the flow.
     */
    @Override
    public void onDismiss() {
    }

    @Override
    public void onBack() {
    }
}
