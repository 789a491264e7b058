package com.garvelor.moneyrace2.library.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import j.g.a.b.d;
import j.g.a.b.e;
import j.g.a.b.j.g_2;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide holder for the shared display options and fade listeners. getInstance creates it on
 * the first call.
 */
public class ImageDisplay {
	public static ImageDisplay instance;
	
	protected d imageLoader = d.b();
	
	public j.g.a.b.c displayOptions;
	public j.g.a.b.o.a onceFadeListener = new OnceFadeListener();
	public j.g.a.b.o.a fadeListener = new FadeInListener();
	
	public static ImageDisplay getInstance() {
		if(instance == null) {
			instance = new ImageDisplay();
		}
		
		return instance;
	}
	
	/**
	 * Must run before any display call, because displayOptions stays null until this method
	 * assigns it.
	 */
	public void init(Context context) {
	    e configuration = new e.b(context)
		.a(3)
		.b()
		.a(new j.g.a.a.a.d.c())
		.a(g_2.LIFO)
		.a();
		
		imageLoader = d.b();
		imageLoader.a(configuration);
		
		j.g.a.b.c.b b = new j.g.a.b.c.b();
	    b.a(true);
	    b.b(true);
	    displayOptions = b.a();
	}
	
	public void display(String url, ImageView imageView, j.g.a.b.o.a listener) {
		imageLoader.a(url, imageView, displayOptions, listener);
	}
	
	public void displayWithFade(String url, ImageView imageView) {
		imageLoader.a(url, imageView, displayOptions, fadeListener);
	}
	
	public void displayOnce(String url, ImageView imageView) {
		imageLoader.a(url, imageView, displayOptions, onceFadeListener);
	}
	
	public void displayWithOptions(String url, ImageView imageView) {
		imageLoader.a(url, imageView, displayOptions);
	}	
	
	/**
	 * callback may be null. The loaded bitmap becomes the target's background before callback
	 * runs, so the callback sees the new background.
	 */
	public void setBackgroundImage(String url, final View target, final ViewCallback callback) {
		imageLoader.a(url, new j.g.a.b.o.c() {
			@Override
			public void a(String imageUri, View view, Bitmap loadedImage) {
				super.a(imageUri, view, loadedImage);
				
				target.setBackgroundDrawable(new BitmapDrawable(loadedImage));
				
				if(callback != null) {
					callback.onLoaded(target);
				}
			}
		});		
	}
	
	/**
	 * Casts the view to ImageView, so use it only with ImageView targets.
	 */
	public class FadeInListener extends j.g.a.b.o.c {
		@Override
		public void a(String imageUri, View view, Bitmap loadedImage) {
			j.g.a.b.l.b.a((ImageView)view, 500);
		}
	}
	
	public class OnceFadeListener extends j.g.a.b.o.c {

		/**
		 * Synchronized because listeners can be shared across many loads.
		 */
		public final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void a(String imageUri, View view, Bitmap loadedImage) {
	 		if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Fade in only the first time a given URI is displayed
				boolean firstDisplay = !displayedUrls.contains(imageUri);
				if (firstDisplay) {
					// Same 500 value that FadeInListener passes.
					j.g.a.b.l.b.a(imageView, 500);
					displayedUrls.add(imageUri);
				}
		  	}
		}
	}
}
