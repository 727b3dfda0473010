/*
 * Stand-in for GLGraphics of the com.badlogic.androidgames OpenGL game framework (not part of this
 * project). It only reports the size of the view that stands in for the GL surface; there is no
 * OpenGL context and nothing is drawn.
 */
package com.badlogic.androidgames.framework.impl;

import android.view.View;

public class GLGraphics {
	private final View glView;

	GLGraphics(View glView) {
		this.glView = glView;
	}

	public int getWidth() {
		return glView.getWidth();
	}

	public int getHeight() {
		return glView.getHeight();
	}
}
