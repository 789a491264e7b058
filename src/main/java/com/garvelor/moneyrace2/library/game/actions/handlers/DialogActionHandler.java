/*
 * Handles an action by sending a payday request for the stored game and user ids, ignoring the
 * level summary and params. The callback shows the loading dialog when the request starts. When
 * the result arrives, it wraps the raw result as a single processed response, adds it to the
 * response sink, closes the dialog and then asks the sink to process its queued responses.
 */
package com.garvelor.moneyrace2.library.game.actions.handlers;

import com.garvelor.moneyrace2.library.LoadingDialog;
import com.garvelor.moneyrace2.library.MoneyRaceApi;
import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.game.model.LevelSummary;
import com.garvelor.moneyrace2.library.game.RequestFactory;
import com.garvelor.moneyrace2.library.server.ResponseProcessor;

import java.util.ArrayList;
import java.util.Map;

public class DialogActionHandler extends BaseActionHandler {

    private ResponseProcessor resultSink;
    private LoadingDialog dialog;
    private String gameId;
    private String userId;

    public DialogActionHandler(ActivityGame activity, ResponseProcessor resultSink, LoadingDialog dialog, String gameId, String userId) {
        super(activity);
        this.resultSink = resultSink;
        this.dialog = dialog;
        this.gameId = gameId;
        this.userId = userId;
    }

    @Override
    public void handle(LevelSummary level, Map<String, Object> params) {
        submitRequest();
    }

    private void submitRequest() {
        MoneyRaceApi.payday(this.gameId, this.userId, 24, null, new MoneyRaceApi.ApiCallback() {
            @Override
            public void onRequestStarted() {
                dialog.show();
            }

            @Override
            public void onResult(String result) {
                // A fresh single-item list is built for each result, so earlier results are never
                // resent through this path.
                ArrayList<ResponseProcessor.Response> responses = new ArrayList<>();
                responses.add(RequestFactory.processGameResponse(result));
                // The response is added before processResponses is called; calling them in the
                // other order would process the queue before this result was in it.
                resultSink.addResponses(responses);
                dialog.dismiss();
                resultSink.processResponses();
            }
        });
    }
}
