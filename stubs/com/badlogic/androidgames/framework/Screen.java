/*
 * Stand-in for the Screen class of the com.badlogic.androidgames OpenGL game framework (not part
 * of this project). Only the calls the map code makes: the game updates the current screen once
 * per frame and tells it when the activity pauses and resumes. Nothing is drawn.
 */
package com.badlogic.androidgames.framework;

public abstract class Screen {
	/** One frame: the screen reads the game's input and changes its state. */
	public abstract void update(float deltaTime);

	public abstract void pause();

	public abstract void resume();
}
