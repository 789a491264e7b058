/*
 * Wraps the shared Universal Image Loader instance. init configures the loader and builds one set
 * of display options that cache in memory and on disk. The display methods pass a URL, a target
 * ImageView and an optional listener through to the loader. The two listener fields add a fade-in,
 * either on every load or only on a URI's first load. setBackgroundImage loads a bitmap with no
 * ImageView, sets it as a view's background and then notifies a ViewCallback.
 */
package com.garvelor.moneyrace2.library.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageDisplay {
	public static ImageDisplay instance;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	public DisplayImageOptions displayOptions;
	public ImageLoadingListener onceFadeListener = new OnceFadeListener();
	public ImageLoadingListener fadeListener = new FadeInListener();
	
	/**
	 * Lazily creates the singleton on first call. init must still be called on it before any
	 * display method, because displayOptions stays null until then.
	 */
	public static ImageDisplay getInstance() {
		if(instance == null) {
			instance = new ImageDisplay();
		}
		
		return instance;
	}
	
	public void init(Context context) {
	    // LIFO order loads the most recently requested image first. Denying multiple sizes keeps
	    // only one cached size per URI in memory.
	    ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
		
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
	    b.cacheInMemory(true);
	    b.cacheOnDisk(true);
	    displayOptions = b.build();
	}
	
	public void display(String url, ImageView imageView, ImageLoadingListener listener) {
		imageLoader.displayImage(url, imageView, displayOptions, listener);
	}
	
	public void displayWithFade(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, displayOptions, fadeListener);
	}
	
	public void displayOnce(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, displayOptions, onceFadeListener);
	}
	
	/**
	 * Unlike the other display methods, this passes no listener, so no fade is applied.
	 */
	public void displayWithOptions(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, displayOptions);
	}	
	
	public void setBackgroundImage(String url, final View target, final ViewCallback callback) {
		imageLoader.loadImage(url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				
				// Runs only when loading completes. If the load fails, neither the background nor
				// the callback is touched.
				target.setBackgroundDrawable(new BitmapDrawable(loadedImage));
				
				if(callback != null) {
					callback.onLoaded(target);
				}
			}
		});		
	}
	
	public class FadeInListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Fades for 500 ms on every completed load. It casts the view to ImageView, so this
			// listener suits only ImageView targets.
			FadeInBitmapDisplayer.animate((ImageView)view, 500);
		}
	}
	
	public class OnceFadeListener extends SimpleImageLoadingListener {

		/**
		 * Shared by every view that uses this listener and never cleared. Once a URI has faded, it
		 * never fades again for the life of this ImageDisplay.
		 */
		public final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	 		if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Fade in only the first time a given URI is displayed
				boolean firstDisplay = !displayedUrls.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedUrls.add(imageUri);
				}
		  	}
		}
	}
}
