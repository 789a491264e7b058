// Stand-in for the SlidingLayer view: a layer that opens and closes at once (shown or hidden) and tells its listener.
package com.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
    private boolean opened;
    private OnInteractListener listener;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public void setSlidingEnabled(boolean enabled) {
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        if (opened) {
            return;
        }
        if (listener != null) {
            listener.onOpen();
        }
        opened = true;
        setVisibility(VISIBLE);
        if (listener != null) {
            listener.onOpened();
        }
    }

    public void closeLayer(boolean smoothAnim) {
        if (!opened) {
            return;
        }
        if (listener != null) {
            listener.onClose();
        }
        opened = false;
        setVisibility(INVISIBLE);
        if (listener != null) {
            listener.onClosed();
        }
    }

    /** onOpen(): opening starts; onClose(): closing starts; b() and c() (the preview) never come. */
    public interface OnInteractListener {
        void onOpen();

        void b();

        void c();

        void onClose();

        void onOpened();

        void onClosed();
    }
}
