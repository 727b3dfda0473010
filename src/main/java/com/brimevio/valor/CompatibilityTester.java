/*
 * Sets process-wide display and memory settings from the device. init picks the image size set and
 * scale ratio from screen width, decides tablet layout from width and density, and chooses bitmap
 * colour depth and showGCO from the app's memory class. Other classes read these static fields;
 * for example, label truncation in CityOverviewAdapter reads isTablet, so init must run first.
 * printDeviceInfo also relies on the context that init stores.
 */
package com.brimevio.valor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

public class CompatibilityTester {

	
	public static final float BORDER_ASPECT_RATIO_LIMIT = 0.04694836F;
	public static boolean showGCO = false;
	static boolean isTablet = false;
	public static float compatibilityRatio = 0.0f;
	static String  device_model_product;
	private static final int limitColorDepthMemoryLimit =32;
	private static final int showGCOMemoryLimit = 24;
	
	static Context ctx;
    
    public static void init(Context c)
    {
        ctx = c;

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        
        // A 600-pixel-wide screen falls into the 480 branch, giving large images and a ratio of
        // 1.5.
        if (metrics.widthPixels >= 640) //widest screens get the largest image set
        {
        	ImageManager.image_sizer = ImageManager.x_large;
        	compatibilityRatio = 3;
        }
        else if (metrics.widthPixels >= 480)
        {
        	ImageManager.image_sizer = ImageManager.large;
        	compatibilityRatio = 1.5f;
        }
        else
        {
        	ImageManager.image_sizer = ImageManager.normal;
        	compatibilityRatio = 1;
        }
       
		// Any other screen counts as a tablet only when the device model name matches one exact
		// string.
		if (metrics.widthPixels > 480 && metrics.densityDpi < 240) { //wide, low density screens are treated as tablets
			isTablet = true;
		} else {
			isTablet = "Kindle Fire".equals(Build.MODEL);
		}
		
	    device_model_product = Build.DEVICE+" : "+Build.MODEL+" ("+Build.PRODUCT+")";
        
        ActivityManager as = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
        ImageManager.defaultConfig = Bitmap.Config.ARGB_4444;
        // Memory class is in megabytes: 32 or more gets ARGB_8888, and less keeps ARGB_4444; 24 or
        // more turns showGCO on.
        if (as.getMemoryClass()>=limitColorDepthMemoryLimit) 
        {
        	ImageManager.defaultConfig = Bitmap.Config.ARGB_8888;
        }
        
        if(as.getMemoryClass()>=showGCOMemoryLimit){
        	showGCO = true;
        }else{
        	showGCO = false;
        }
    }
	public static void printDeviceInfo(){
		
        ActivityManager as = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
        Log.d("DEBUG", "Total bytes available to us is: " +as.getMemoryClass() + " MB");

	}
}
