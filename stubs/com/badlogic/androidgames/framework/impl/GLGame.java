/*
 * Stand-in for GLGame of the com.badlogic.androidgames OpenGL game framework (not part of this
 * project), which runs the map's screens on a GL surface. MapGLGame extends it and reaches
 * PMActivity's members through it, so here it is a com.brimevio.valor.PMActivity that holds the
 * current Screen (getStartScreen, getScreen, setScreen). Its layout is the map's centre bar
 * (MapCenterBarView), a plain View (tag "gl_surface") in place of the GL surface and a location
 * label on top of it.
 * Touches on that view are queued as Input touch events and run one frame (Screen.update).
 * There is no render thread and nothing is drawn.
 */
package com.badlogic.androidgames.framework.impl;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.badlogic.androidgames.framework.Input;
import com.badlogic.androidgames.framework.Screen;
import com.brimevio.valor.MapCenterBarView;
import com.brimevio.valor.PMActivity;
import com.brimevio.valor.PMTime;

import java.util.ArrayList;
import java.util.List;

public abstract class GLGame extends PMActivity {
	protected MapCenterBarView mCenterBarView;
	protected TextView currentLocation;

	private Screen screen;
	private GLGraphics glGraphics;
	private final TouchInput input = new TouchInput();
	private long startTime = System.nanoTime();

	public abstract Screen getStartScreen();

	/** The current screen, typed as the caller needs it (MapGLGame's is a MapScreen). */
	@SuppressWarnings("unchecked")
	public <T extends Screen> T getScreen() {
		return (T) screen;
	}

	public void setScreen(Screen newScreen) {
		if (screen != null) {
			screen.pause();
		}
		screen = newScreen;
		newScreen.resume();
	}

	public Input getInput() {
		return input;
	}

	public GLGraphics getGLGraphics() {
		return glGraphics;
	}

	@Override
	protected void doLayout() {
		super.doLayout();

		mCenterBarView = new MapCenterBarView(this, false, PMTime.timeDelta);
		mTitleBar = mCenterBarView;
		mContentView.addView(mCenterBarView);

		FrameLayout surfaceFrame = new FrameLayout(this);
		surfaceFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		View glView = new View(this);
		glView.setTag("gl_surface");
		glView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		glView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				input.add(event);
				runFrame();
				return true;
			}
		});
		surfaceFrame.addView(glView);
		glGraphics = new GLGraphics(glView);

		currentLocation = new TextView(this);
		FrameLayout.LayoutParams locationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		locationParams.gravity = Gravity.TOP | Gravity.LEFT;
		currentLocation.setLayoutParams(locationParams);
		currentLocation.setTextColor(Color.WHITE);
		currentLocation.setBackgroundColor(Color.argb(128, 0, 0, 0));
		surfaceFrame.addView(currentLocation);

		mContentView.addView(surfaceFrame);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mStartingIntro) {
			return;
		}
		// The start screen is made once the activity runs, as the GL surface would be created.
		if (screen == null) {
			setScreen(getStartScreen());
		} else {
			screen.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mStartingIntro) {
			return;
		}
		if (screen != null) {
			screen.pause();
		}
	}

	private void runFrame() {
		if (screen == null) {
			return;
		}
		float deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
		startTime = System.nanoTime();
		screen.update(deltaTime);
	}

	/** Turns the view's MotionEvents into framework touch events for the next frame. */
	private static class TouchInput implements Input {
		private final List<TouchEvent> buffer = new ArrayList<TouchEvent>();

		void add(MotionEvent event) {
			int index = event.getActionIndex();
			TouchEvent touch = new TouchEvent();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					touch.type = TouchEvent.TOUCH_DOWN;
					break;
				case MotionEvent.ACTION_MOVE:
					touch.type = TouchEvent.TOUCH_DRAGGED;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					touch.type = TouchEvent.TOUCH_UP;
					break;
				default:
					return;
			}
			touch.pointer = event.getPointerId(index);
			touch.x = (int) event.getX(index);
			touch.y = (int) event.getY(index);
			touch.time = event.getEventTime();
			buffer.add(touch);
		}

		@Override
		public List<TouchEvent> getTouchEvents() {
			List<TouchEvent> events = new ArrayList<TouchEvent>(buffer);
			buffer.clear();
			return events;
		}
	}
}
