/*
 * Stand-in for the Input interface of the com.badlogic.androidgames OpenGL game framework (not part
 * of this project): the touch events gathered since the last frame.
 */
package com.badlogic.androidgames.framework;

import java.util.List;

public interface Input {
	public static class TouchEvent {
		public static final int TOUCH_DOWN = 0;
		public static final int TOUCH_UP = 1;
		public static final int TOUCH_DRAGGED = 2;

		public int type;
		/** Position in pixels inside the game's view. */
		public int x, y;
		public int pointer;
		/** Event time in ms (SystemClock.uptimeMillis base, as MotionEvent.getEventTime). */
		public long time;
	}

	/** The events since the previous call; each event is returned once. */
	public List<TouchEvent> getTouchEvents();
}
