/*
 * Single-line text view that scrolls text horizontally as a ticker, using a Scroller with linear
 * interpolation. Texts and their tags wait in two parallel queues. computeScroll, which runs as
 * the view draws, notices when a scroll has run out and moves on: it takes the next queued text,
 * repeats from the right, or finishes by clearing the text and telling the listener. paused and
 * ended both start true, so nothing shows until a text is added.
 */
package com.garvelor.moneyrace2.library;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;

public class ScrollTextView extends TextView {
	Double scrollSpeed = 0.22;
	private int	rndDuration	= 10000;
	/**
	 * Start offset for the next startScrolling. pause stores the current position here so
	 * scrolling continues from it; minus the width places the text just off the right edge.
	 */
	private int scrollX = 0;
    private boolean paused = true;
    private boolean ended = true;

	public boolean repeat = false;
	private Scroller scroller;

	/**
	 * texts and tags are parallel lists: each add and remove touches both at the same index so
	 * they stay aligned.
	 */
	public ArrayList<String> texts = new ArrayList<String>();
	public ArrayList<String> tags = new ArrayList<String>();
	ScrollTextViewListener listener = null;

	public ScrollTextView(Context context) {
		this(context, null);
		setSingleLine();
        setEllipsize(null);
        setVisibility(View.INVISIBLE);
	}

	public boolean isEnded() { return this.ended; }
	public boolean isPaused() { return this.paused; }
	/**
	 * Does nothing with no scroller or when already paused. It saves the current X before aborting
	 * so a later start resumes there.
	 */
	public void pause() {
		if(this.scroller == null) return;
		if(this.paused) return;
		this.paused = true;
		this.scrollX = this.scroller.getCurrX();
		this.scroller.abortAnimation();
	}
	
	@Override
	public void computeScroll() {
	  super.computeScroll();      	     
	  if(this.scroller == null) return;
	  // A finished scroller while not paused means the scroll ran to its end. pause sets paused
	  // before aborting, so an abort from pause never advances the queue.
	  if(this.scroller.isFinished()) {
		  if(!this.paused) {
			  if(this.texts.size() > 0) this.scrollNextText();
			  else if(this.repeat) this.scrollFromRight();
			  else this.finishScroll();
		  }
	  }
	}	
	public void startScrolling() {
		// Runs only from the state scrollFromRight sets: paused true and ended false.
		if(!this.paused) return;
		if(this.ended) return;
		setHorizontallyScrolling(true);
        this.scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);	
		// measureTextWidth adds the view width, so this distance is textWidth - scrollX. Example:
		// width 300 and text 500 starting at -300 gives 800, moving from -300 to 500 until the
		// text has fully left on the left.
		int finalX = this.measureTextWidth() - (getWidth() + this.scrollX);
		TypedValue tv = new TypedValue();
		this.getResources().getValue(R.dimen.scroll_text_speed, tv, true);
		float scroll_text_speed = tv.getFloat();	
		// Distance divided by the speed resource gives milliseconds, so the speed is in pixels per
		// millisecond; e.g. 800 / 0.2 = 4000 ms, truncated to int.
		int duration = new Double(finalX/scroll_text_speed).intValue();
		this.setVisibility(View.VISIBLE);
		scroller.startScroll(this.scrollX, 0, finalX, 0, duration);
		invalidate();
		// Cleared only after the scroll starts, since computeScroll reads it to decide whether to
		// advance.
		this.paused = false;
	}
	public void finishScroll() {
		this.setText("");
		this.pause();
		this.ended = true;
		if(this.listener != null) this.listener.onScrollFinished();
	}
	public void scrollFromRight() {
		// Forcing paused true lets startScrolling restart even if a scroll was running.
		this.scrollX = getWidth() * -1;
		this.paused = true;
		this.ended = false;
		this.startScrolling();
	}
	/**
	 * Takes the head of both queues and tells the listener which tag is now shown.
	 */
	public void scrollNextText() {
		if(this.texts.size() > 0) {
			String text = this.texts.remove(0);
			String tag = this.tags.remove(0);
			this.setScrollText(text);
				if(this.listener != null) this.listener.onScrollTextChanged(tag);
		}
	}
	
	public int getRndDuration() {
		return rndDuration;
	}
	public void setRndDuration(int rndDuration) {
		this.rndDuration = rndDuration;
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
		setSingleLine();
        setEllipsize(null);
        setVisibility(View.INVISIBLE);
	}

	public void setScrollTextViewListener(ScrollTextViewListener listener) { this.listener = listener; }
	
	public void setScrollText(String text) { 
		// Pausing first keeps computeScroll from advancing the queue while the text changes.
		if(!this.isPaused()) this.pause();
		this.setText(AppUtils.makeItalic(text));
	    this.scrollFromRight();
	}

	public interface ScrollTextViewListener {
		public void onScrollTextChanged(String tag);
		public void onScrollFinished();
	}
    
    public void addText(String text, String tag, Boolean first) {
    	this.addTextOptions(text, tag, first, true);
    }
    
    public void addTextOptions(String text, String tag, Boolean first, Boolean onlyOncePerTag) {
    	// Only tags still waiting are checked; a tag already taken off the queue, including the
    	// one showing, can be added again.
    	if(onlyOncePerTag) { //dont show the same message twice.
	    	if(this.tags.contains(tag)) return;
    	}
    	if(first) {
    		this.texts.add(0, text);
    		this.tags.add(0, tag);
    	}
    	else {
    		this.texts.add(text);
    		this.tags.add(tag);
    	}
    	// Starts at once only when idle; otherwise computeScroll picks the text up when the
    	// current scroll ends.
    	if(this.isEnded() && this.isPaused()) this.scrollNextText();
    }

	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSingleLine();
        setEllipsize(null);
        setVisibility(View.INVISIBLE);
		
	}

    private int getSpaceCharacterLenght()
    {
        TextPaint textPaint = getPaint();
        Rect bounds = new Rect();
        textPaint.getTextBounds(" ", 0, " ".length(), bounds);

        return bounds.width();
    }

    /**
     * Returns the text's bounds width plus the view width.
     */
    private int measureTextWidth() {
        TextPaint textPaint = getPaint();
        Rect bounds = new Rect();
        String text = this.getText().toString();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        return bounds.width() + this.getWidth();
    }
}
