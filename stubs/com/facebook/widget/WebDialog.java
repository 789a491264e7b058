// Stand-in for the Facebook SDK's WebDialog: the feed dialog shows nothing.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

public class WebDialog {
    public void show() {
    }

    public static class FeedDialogBuilder {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
        }

        public WebDialog build() {
            return new WebDialog();
        }
    }
}
