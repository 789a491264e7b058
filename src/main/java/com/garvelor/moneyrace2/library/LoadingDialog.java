/*
 * Shows a modal loading dialog with a spinning image; cancelling it also aborts the active
 * MoneyRaceApi request.
 */
package com.garvelor.moneyrace2.library;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class LoadingDialog extends Dialog {
	RotateAnimation spinnerAnimation;
	ImageView spinnerView;
	public LoadingDialog(Context context) {
		super(context, R.style.dialog_loading);
        setContentView(R.layout.dialog_loading);
        // Outside touches do not dismiss it, so cancellation comes only from the back key or from
        // code, and both go through cancel below.
        setCanceledOnTouchOutside(false);
        // Rotates about the image's centre, at a constant speed, one full turn every 3000 ms,
        // repeating endlessly.
        spinnerAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        spinnerAnimation.setInterpolator(new LinearInterpolator());
        spinnerAnimation.setRepeatCount(Animation.INFINITE);
        spinnerAnimation.setDuration(3000); 
        spinnerView=(ImageView)findViewById(R.id.iv_spinner);
        spinnerView.setAnimation(spinnerAnimation);
	}
	@Override
	public void cancel() {
		super.cancel();		
		MoneyRaceApi.cancelActiveRequest();
	}
	@Override
	public void show() {
		try {
			// Calling show on a visible dialog does nothing, so the animation is not restarted.
			// Exceptions from showing are printed and swallowed.
			if (!isShowing()){
				super.show();
				spinnerView.startAnimation(spinnerAnimation);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}	
}
