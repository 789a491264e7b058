/*
 * Receives the view once its background image has been set.
 */
package com.garvelor.moneyrace2.library.image.loader;

import android.view.View;

public interface ViewCallback {
	public void onLoaded(View view);
}
