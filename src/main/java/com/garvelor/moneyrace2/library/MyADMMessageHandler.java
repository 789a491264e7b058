/*
 * Handles Amazon Device Messaging callbacks; the nested Receiver is the broadcast receiver bound
 * to this handler class. A message with non-empty extras has its "message" string passed to
 * GameEventNotifier. A non-empty registration id is sent to the server together with the stored
 * user id, and the result is ignored. Registration errors and unregistration are not acted on.
 */
package com.garvelor.moneyrace2.library;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class MyADMMessageHandler extends ADMMessageHandlerBase {

	public static class Receiver extends ADMMessageReceiver {

		public Receiver() {
			super(MyADMMessageHandler.class);
		}
	}

	public MyADMMessageHandler() {
		super(MyADMMessageHandler.class.getName());
	}

    @Override
    protected void onMessage(Intent intent) {
    	Log.i("ADMMessageHandler","ADMMessageHandler:onMessage");

        final Bundle extras = intent.getExtras();
        // An empty bundle is only logged; no event is forwarded.
        if (!extras.isEmpty()) {
        	Log.i("ADMMessageHandler","Received: " + extras.toString());
            // notify the user for the new message here
            GameEventNotifier.handleEvent(extras.getString("message"),this);
        }        
    }
	

	@Override
	protected void onRegistered(String newRegistrationId) {
		// amazon push registration id is generated
		Log.i("ADMMessageHandler","ADMMessageHandler:onRegistered" + " registration id = " + newRegistrationId);
		// An empty id is only logged; nothing is sent to the server.
		if(AppUtils.isNotEmptyText(newRegistrationId)) {
			PreferencesStore session = new PreferencesStore(getApplicationContext());
			String userId = session.getUserId();
			MoneyRaceApi.updateUser(userId, newRegistrationId, null, null, new MoneyRaceApi.ApiCallback() {
				
				@Override
				public void onResult(String result) {
				}
			});
		} else {
			AppUtils.logDebug("Invalid Amazon push resgistration id received");
		}
	}


	@Override
	protected void onRegistrationError(String error) {
	}


	@Override
	protected void onUnregistered(String registrationId) {
	}


}
