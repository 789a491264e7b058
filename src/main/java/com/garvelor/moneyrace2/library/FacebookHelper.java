/*
 * Wraps the Facebook SDK session for login, logout, read-permission requests and link sharing, and
 * reports outcomes to a SessionListener. The constructor stores itself in a static instance, and
 * every static entry point dereferences that instance, so a helper must be built before any of
 * them is called. The host activity must forward onCreate, onActivityResult and
 * onSaveInstanceState to it. Session changes arrive through SessionCallback into
 * onSessionStateChanged, which either replays a permission request parked until the session opened
 * or passes the static requestCode and the token to the listener.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.Arrays;

public class FacebookHelper {
	private Activity activity;
	private UiLifecycleHelper uiHelper;
    /**
     * The same callback goes to UiLifecycleHelper and to every open call, so all session
     * transitions end up in onSessionStateChanged.
     */
    private Session.StatusCallback statusCallback = new SessionCallback();
    private SessionListener listener;
    private static FacebookHelper instance=null;
    /**
     * Shared by login, logout and requestLogin; the listener receives whichever value was set
     * last, whatever call caused the state change.
     */
    private static int requestCode=0;
    /**
     * Set together with pendingActivity and pendingPermission when permissions are requested
     * before the session is open; onSessionStateChanged clears all three and retries once the
     * session opens.
     */
    public static boolean pendingPermissionRequest=false;
    public static Activity pendingActivity;
    public static String pendingPermission;
    
    public FacebookHelper(Activity activity,SessionListener listener){
		super();
		this.activity = activity;
		this.listener = listener;
		// A later construction replaces the static instance, so static calls go to the most recent
		// helper and its activity.
		instance=this;
		uiHelper = new UiLifecycleHelper(activity, statusCallback);
    }
	/**
	 * onResult does nothing by default, so callers override it. It gets success true with the
	 * access token when the session opens, and false with null when it closes.
	 */
	public static class SessionListener{
    	public void onResult(int requestCode,Boolean success,String token){
    		
    	}
	}
    private class SessionCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);	
		}
    
    }
	public static void shareLink(Activity activity,String link){
		instance.showShareDialog(activity,link);
	}
	private void showShareDialog(Activity activity,String link) {
	    if (FacebookDialog.canPresentShareDialog(activity,
	            FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
	        // Publish the post using the Share Dialog
	        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
	                .setLink(link).setPicture(link).build();
	        // The pending call is tracked by uiHelper, so the dialog's result comes back through
	        // the forwarded onActivityResult.
	        uiHelper.trackPendingDialogCall(shareDialog.present());

	    } else {
	        // Fallback: publish the post using the Feed Dialog
	        openFeedDialog(activity,link);
	    } 
	}
    public void onSaveInstanceState(Bundle out) {
    	uiHelper.onSaveInstanceState(out);
    }
	public static void requestReadPermissions(Activity activity,String permission){
		ActivityDashboard.skipNextResume=true;
		Session session = Session.getActiveSession();
		// An open session is asked for the permission directly; otherwise the request is parked in
		// the static pending fields and the session is opened first with the same permission.
		if (session.isOpened()) {
			session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList(permission)));
		} else {
			pendingPermissionRequest=true;
			FacebookHelper.pendingActivity=activity;
			FacebookHelper.pendingPermission=permission;
			instance.openSession(permission);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		uiHelper.onCreate(savedInstanceState);
	}
	public void onActivityResult(int requestCode,int resultCode, Intent data) {
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	public static void login(int requestCode, String permission) {
		FacebookHelper.requestCode=requestCode;
    	instance.openSession(permission);
	}
    public void openSession(String permission) {
    	Session session = Session.getActiveSession();
		// A session that is neither opened nor closed is opened in place with the permission. An
		// opened or closed one goes through openActiveSession with the login UI allowed, which
		// does not pass the permission.
		if (!session.isOpened() && !session.isClosed()) {
		    session.openForRead(new Session.OpenRequest(activity).setPermissions(Arrays.asList(permission)).setCallback(statusCallback));
		} else {
		    Session.openActiveSession(activity, true, statusCallback);
		}
    }
	public static void logout(int requestCode) {
		FacebookHelper.requestCode=requestCode;
		instance.closeSession();
	}	
	public void closeSession() {
		Session session = Session.getActiveSession();
		if (!session.isClosed()){
		        session.closeAndClearTokenInformation();
		}
	}
	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
        	String token = session.getAccessToken();
        	// While a request is parked, this open is not reported; the request is replayed, and
        	// the listener hears only of a later open.
        	if (pendingPermissionRequest){
        		pendingPermissionRequest=false;
        		Activity activity = FacebookHelper.pendingActivity;
        		String permission = FacebookHelper.pendingPermission;
        		// The flag and fields are cleared before the replay, so the next open is reported
        		// to the listener instead of being replayed again.
        		FacebookHelper.pendingActivity=null;
        		FacebookHelper.pendingPermission=null;
        		requestReadPermissions(activity, permission);
        	} else
        		listener.onResult(requestCode, true, token);
        } else if (state.isClosed()) {
        	listener.onResult(requestCode, false, null);
        }
	}
	/**
	 * Login is handled as a read-permission request, so it uses the parked-request path when no
	 * session is open.
	 */
	public static void requestLogin(int requestCode,Activity activity,String permission) {
		FacebookHelper.requestCode=requestCode;
		requestReadPermissions(activity, permission);
	}
	private void openFeedDialog(final Activity activity,String link) {
		final Bundle params = new Bundle();
	    params.putString("name", "Money Race: The game that improve your finances");
	    params.putString("caption", "Money Race: The game that improve your finances.");
	    params.putString("description", "Money Race: The game that improve your finances.");
	    params.putString("picture", link);
	    params.putString("link", link);
		// The feed dialog is built only inside this callback once the session reports opened;
		// nothing is shown otherwise.
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
	        @Override
	        public void call(Session session, SessionState state, Exception exception) {
	            if (session.isOpened()) {
	                WebDialog feedDialog = (
	                    new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)).build();
	                feedDialog.show();
	            }
	        }
	    });
	}
}
