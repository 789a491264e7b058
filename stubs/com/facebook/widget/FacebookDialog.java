// Stand-in for the Facebook SDK's FacebookDialog: no Facebook app, so the share dialog is never offered.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

public class FacebookDialog {
    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    /**
     * Returns without showing anything, unlike the SDK, which opens the share dialog.
     */
    public FacebookDialog present() {
        return this;
    }

    public static class ShareDialogBuilder {
        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
