/*
 * Launch screen that picks the servers, plays a splash and an intro animation, and fetches the
 * init data. Debuggable builds go to SelectOverrideActivity unless the intent carries
 * "override_set"; other builds store the built-in server URLs in "Settings" first. start sends an
 * INIT request, and requestAction retries it every second until a reply with a world and no error
 * arrives, then hands it to the delegate and tells the intro frame. finishedValorIntro then opens
 * WorldsActivity.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.HashMap;

public class IntroActivity extends PMActivity{
	private static final int FADE_TIME = 500;
	
	FrameLayout imageFrame;
	ValorIntroFrameLayout valorIntroFrame;
	
	boolean initDone = false;

	HashMap<String, Object> data;

	boolean hd;

	Adapter mAdapter;
	boolean correctEnd = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    		Bundle extras = getIntent().getExtras();

		if (extras != null && extras.getBoolean("override_set")) {
			start(savedInstanceState);
		} else {

			// A debuggable build is detected from FLAG_DEBUGGABLE in the application flags.
			boolean apk_build = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	
			if (apk_build) {
				// An Activity has to call super.onCreate even when it is about to finish, or the
				// platform throws.
				super.onCreate(savedInstanceState);
				startActivity(new Intent(this,SelectOverrideActivity.class));
				finish();
			} else {
				// The stored keys are the names the Connection in callApiInit refers to, so they
				// must be written before the request is sent.
				SharedPreferences.Editor edit = getSharedPreferences("Settings",Context.MODE_PRIVATE).edit();
				edit.putString("base_server", getString(R.string.BASE_URL));
				edit.putString("pm_server", getString(R.string.BASE_PM_URL));
				edit.commit();
		
				start(savedInstanceState);
			}
		}
    }	
		private void start(Bundle savedInstanceState) {
    	forceFullScreen = true;
    	super.onCreate(savedInstanceState);
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	
    	MusicManager.init(this, R.raw.brave);
    	addSystemMenu = false;
    	
    	mAdapter = new Adapter(this);
    	
    	callApiInit();
    	
    	
    	mFrame = new FrameLayout(this); 
    	mFrame.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    	mFrame.setBackgroundColor(Color.BLACK);
    	
    	
    	imageFrame = new SplashFrameLayout(this);
    	mFrame.addView(imageFrame);
    	valorIntroFrame = new ValorIntroFrameLayout(this);
    	

    	Animation a = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    	a.setFillEnabled(true);
    	// The intro frame waits 2500 ms behind the splash before fading in.
    	a.setStartOffset(2500);
    	
    	valorIntroFrame.startAnimation(a);
    	mFrame.addView(valorIntroFrame);
    	
    	resumeMusic = false;
    	setContentView(mFrame);
	}
	
	public void finishedSplash() {
		imageFrame.setVisibility(View.GONE);
	}
	
	public void finishedValorIntro() {
		correctEnd = true;
		Intent i = new Intent(this, WorldsActivity.class);
		i.putExtra("in_animation", android.R.anim.fade_in);
		startActivity(i);
		delegate.playMusic(0, true);
	}




	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void requestAction(HashMap<String, Object> ret) {
		// Set before the superclass handles the reply so that handling sees the new value.
		shouldPostConnectDoLayout = false;
		super.requestAction(ret);
		HashMap<String, HashMap<String, Object>> body =  (HashMap<String, HashMap<String, Object>>)ret.get("body");
 		
		boolean error = (ret.get("error") != null || ret.get("Error") != null);
		boolean reinit = false;
		if (body != null) {
			if (body.get("INIT") != null) {
				// A reply with an error or without "world" schedules another INIT after 1000 ms,
				// and this repeats with no limit until one succeeds.
				if (error || ret.get("world") == null) {
					reinit = true;
				} else {		
					delegate.connectionAction(ret);
					initDone = true;
					valorIntroFrame.initDone();
				}
				if (reinit) {
					mFrame.postDelayed(new Runnable() {
						@Override
						public void run() {
							IntroActivity.this.callApiInit();
						}
					}, 1000);
				}
			}
		}
	}

	private void callApiInit() {
		HashMap<String, Object> _map = new HashMap<String, Object>();
		_map.put("INIT", 1);
		// Asks for the request to be sent with errors skipped; the result still comes back through
		// requestAction.
		_map.put("skip_error", 1);
		Connection conn = new Connection(mAdapter, "base_server", "api/init", _map);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
		
	}
}
