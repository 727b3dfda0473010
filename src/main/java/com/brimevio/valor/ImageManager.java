/*
 * Loads drawable resources by name and decodes them through BitmapFactory, preferring a name with
 * "_hd" appended when image_sizer is large or above and doubling the target density on x_large
 * screens unless doNotUpscale is set. Decoded bitmaps go into one process-wide LruCache keyed by
 * resource id plus decode options, which initCache must build before any cached load, since the
 * cache field stays null until then. An OutOfMemoryError while decoding switches caching off for
 * good: the flag is stored under "cache_off" in the "Settings" preferences, and later initCache
 * calls read it and skip building the cache. getImageRect reuses the same decode path in
 * bounds-only mode to measure an image.
 */
package com.brimevio.valor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.StateSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageManager {

	public static boolean defaultToLD = false;
	public static boolean doNotUpscale = false;

	/**
	 * Compared against normal, large and x_large: large and above pick "_hd" resources, and
	 * x_large also upscales by two unless doNotUpscale or defaultToLD says otherwise.
	 */
	public static int image_sizer = 1;

	public static final int normal = 2;
	public static final int large = 3;
	public static final int x_large = 4;

	public static Config defaultConfig = Config.ARGB_8888;
	private static LruCache<String, Bitmap> mImageCache;
	private static Context mContext;
	private static boolean mCacheOff = false;
	
	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		mImageCache.put(key, bitmap);
	}

	public static Bitmap getBitmapFromMemCache(String key) {
		return mImageCache.get(key);
	}
	public static void initCache(Context context) {
		mContext = context;
		if (((ValorApplication)mContext).getSharedPreferences("Settings", Context.MODE_PRIVATE).contains("cache_off")) {
			mCacheOff = ((ValorApplication)mContext).getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("cache_off", false);
		}
		if (mCacheOff) {
			return;
		}
		
		final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Budget in bytes, with the int product formed before the float divide: memClass 48 gives
		// 48 * 1048576 / 1.5 = 33554432 bytes, so the cache can use up to two thirds of the app's
		// memory class.
		final int cacheSize = (int) (1024 * 1024 * memClass / 1.5f);

		mImageCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes entries in bytes so the byte budget above is what limits eviction, not the
				// entry count.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}
	
	public static String imageSuffix()
	{
		// Only large or x_large screens get the "_hd" suffix, and defaultToLD forces the plain
		// name even there.
		if (image_sizer >= large && !defaultToLD) {
			return "_hd";
		}
		return ""; 
	}

	public static Drawable getImageDrawable(Context context, String imageName) {
		return getImageDrawable(context, imageName, defaultConfig);
	}

	public static StateListDrawable getButtonDrawable(Context context, String imageName) {
		return getButtonDrawable(context, imageName, defaultConfig);
	}

	public static StateListDrawable getButtonDrawable(Context context, String imageName, Config aConfig) {
		// now we need our button background
		StateListDrawable sld = new StateListDrawable() {
			@Override
			public boolean onStateChange(int[] stateSet) {
				boolean ret = super.onStateChange(stateSet);
				boolean didContain = false;
				for (int state : stateSet) {
					if (state == android.R.attr.state_pressed) {
						didContain = true;
						setColorFilter(PMActivity.getStandardButtonPressColorFilter());
						break;
					}
				}
				if (!didContain) {
					setColorFilter(null);
				}
				invalidateSelf();
				return ret;
			}
		};

		Drawable defaultDrawable = getImageDrawable(context, imageName, aConfig);

		sld.addState(StateSet.WILD_CARD, defaultDrawable);
		
		return sld;
	}

	/**
	 * Same as getImageDrawable except inScaled is true, so the decode may rescale between
	 * inDensity and inTargetDensity.
	 */
	public static Drawable getScaledImageDrawable(Context context, String imageName, Config aConfig) {
		//@see getImageDrawable
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		opts.inDensity = 0;
		opts.inTargetDensity = 0;
		opts.inScaled = true;
		opts.inPreferredConfig = aConfig;
		return getDrawable(context, imageName, aConfig, opts);
	}
	
	public static Drawable getImageDrawable(Context context, String imageName, Config aConfig) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		opts.inDensity = 0;
		opts.inTargetDensity = 0;
		opts.inScaled = false;
		opts.inPreferredConfig = aConfig;
		return getDrawable(context, imageName, aConfig, opts);
	}

	
	protected static Drawable getDrawable(Context context, String imageName, Config aConfig, Options opts)
	{
		// ARGB_4444 has few bits per channel, so dithering is turned on to soften colour banding.
		if (aConfig == Config.ARGB_4444) {
			opts.inDither = true;
		}

		int _id = 0;
		// getIdentifier returns 0 when no resource has that name, which lets the check below fall
		// back to the plain name when no "_hd" version exists.
		if (ImageManager.image_sizer >= ImageManager.large) {
			_id = context.getResources().getIdentifier(imageName + "_hd", "drawable", context.getPackageName());
		}

		if (_id <= 0) {
			_id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
		}
		
		Drawable tmp = null;

		if (_id > 0) {
			try {
				//first see if the image is in fact valid!
				Options justOpts = new BitmapFactory.Options();
				justOpts.inJustDecodeBounds = true;
				// Bounds-only decode: it reads the size without allocating pixels, and a resource
				// that is not a decodable bitmap leaves the size non-positive and is loaded
				// through getDrawable instead.
				BitmapFactory.decodeResource(context.getResources(), _id, justOpts);

				if (justOpts.outWidth > 0 && justOpts.outHeight > 0) {
					
					if( ImageManager.image_sizer == ImageManager.x_large && !ImageManager.doNotUpscale)
					{
						//if are X Large and we are not explicitly told to no upscale
						//assume we need to 2x our images.
						DisplayMetrics metrics = context.getResources().getDisplayMetrics();
						// Example: densityDpi 240 makes inDensity 240 and inTargetDensity 480, so
						// a scaled decode comes out at twice the resource's pixel size.
						opts.inDensity = metrics.densityDpi;
						opts.inTargetDensity = (opts.inDensity*2);
						opts.inScreenDensity = opts.inTargetDensity;
					}
					
					// getImageRect passes options with this flag set, and here the decode only
					// fills outWidth and outHeight on the caller's options and returns no
					// drawable.
					if(opts.inJustDecodeBounds)
					{
						BitmapFactory.decodeResource(context.getResources(), _id, opts);
						return null;
					}
					Bitmap bmp; 
					if (mCacheOff) {
						bmp = BitmapFactory.decodeResource(context.getResources(), _id, opts);
					} else {
						// Keyed by resource id together with the scaling, density and config
						// options, so differently decoded bitmaps are cached separately.
						bmp = ImageManager.loadBitmapFromCache(context, _id, opts, context.getResources(), imageName);
					}
					BitmapDrawable bd = new BitmapDrawable(bmp);

					// Outside the upscale case the drawable's target density is reset to the
					// screen's own dpi, and in that case the doubled value set above is kept.
					if(ImageManager.defaultToLD || ImageManager.image_sizer != ImageManager.x_large || ImageManager.doNotUpscale)
					{
						DisplayMetrics metrics = context.getResources().getDisplayMetrics();
						opts.inTargetDensity = metrics.densityDpi;
					}
					bd.setTargetDensity(opts.inTargetDensity);
					
					tmp = bd;
				} else {
					tmp = context.getResources().getDrawable(_id);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				turnCacheOff(e.getMessage());
				return null;
			} catch (NotFoundException e) {
				e.printStackTrace();
				throw e;
			}
		}

		return tmp;
	}
	
	/**
	 * Sets the flag and commits "cache_off" to the "Settings" preferences before dropping the
	 * cache, so this run and every later initCache skip caching.
	 */
	private static void turnCacheOff(String error) {
		mCacheOff = true;
		SharedPreferences.Editor editor = ((ValorApplication)mContext).getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
		editor.putBoolean("cache_off", true);
		editor.commit();
		mImageCache = null;
		RuntimeException re = new ValorCacheException(error, new RuntimeException());
	}

	/**
	 * getMessage prefixes the message it was built with by an out-of-memory notice; the wrapped
	 * RuntimeException is the cause.
	 */
	private static class ValorCacheException extends RuntimeException {
		private String mExceptionMessage;
		public ValorCacheException(String exceptionMessage, RuntimeException re) {
			super(re);
			mExceptionMessage = exceptionMessage;
		}
		public String getMessage() {
			return "OOM:  Turning off cache!\n" + mExceptionMessage;
		}
	}

	/**
	 * Measures an image without keeping pixels and scales the size by the same rule the draw path
	 * uses. Example: defaultToLD with density 1.5 turns 100x60 into 150x90, while x_large with
	 * upscaling allowed turns it into 200x120.
	 */
	public static Rect getImageRect(Context context, String imageName, boolean ignoreDPI)
	{
		Options justOpts = new BitmapFactory.Options();
		justOpts.inJustDecodeBounds = true;
		ImageManager.getDrawable(context, imageName, ImageManager.defaultConfig, justOpts);
		
		float scale = 1.0f; 
		if(ImageManager.defaultToLD && !ignoreDPI)
		{
			scale = context.getResources().getDisplayMetrics().density;
		}
		else if(!ImageManager.defaultToLD && ImageManager.image_sizer == ImageManager.x_large && !ImageManager.doNotUpscale)
		{
			scale = 2;
		}
		
		// outWidth and outHeight are ints, so the float product is cut toward zero: 101 * 1.5
		// becomes 151.
		justOpts.outWidth *= scale;
		justOpts.outHeight *= scale;

		
		return new Rect(0,0,justOpts.outWidth,justOpts.outHeight);
	}
	public static Rect getImageRect(Context context, String imageName)
	{
		return getImageRect(context, imageName, false);
	}
	
	public static Bitmap loadBitmapFromCache(Context context, int resId, Options options, Resources resources, String imageName) {
		// Example key for resource id 42 decoded unscaled as ARGB_8888 with both densities 0:
		// "42_false_ARGB_8888_0_0". A decode that returns null is not cached, so it is tried again
		// on the next call.
		final String imageKey = resId + "_" + options.inScaled + "_" + options.inPreferredConfig
				+ "_" + options.inDensity + "_" + options.inTargetDensity;
		
		Bitmap bit = getBitmapFromMemCache(imageKey);
		if (bit == null) {
			bit = BitmapFactory.decodeResource(context.getResources(), resId, options);
			if (null != bit) {
				addBitmapToMemoryCache(imageKey, bit);
			}
		}
		return bit;
	}		
	
	/**
	 * Opens the URL and decodes on the calling thread, and any IOException is dropped so the
	 * result is null.
	 */
	public static Drawable createDrawableFromUrl(String url) {

		Drawable bitmap = null;
		try {
			URL aURL = new URL(url);
			InputStream myIS = aURL.openStream();
			bitmap = Drawable.createFromStream(myIS, null);
			myIS.close();
		}
		catch (IOException e) {
		}

		return bitmap;
	}

	/**
	 * Strips only the text after the last dot: "map.tile.png" becomes "map.tile", and a name with
	 * no dot comes back unchanged.
	 */
	public static String getImageName(String imageResource) {
		int _i = imageResource.lastIndexOf('.');
		if (_i >= 0) {
			return imageResource.substring(0, _i);
		}
		return imageResource;
	}
}
