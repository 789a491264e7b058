/*
 * Ends a number animation after the final delay by restoring the text's original color, clearing
 * the animator's running flag and calling onAnimationEnd.
 */
package com.garvelor.moneyrace2.library;

class TextFinisher implements Runnable {

    final TextTicker ticker;

    TextFinisher(TextTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void run() {
        ticker.view.setTextColor(ticker.originalColor);
        ticker.animator.running = false;

        if (ticker.animator.listener != null) {
            ticker.animator.listener.onAnimationEnd();
        }
    }
}
