package com.brimevio.valor;

/** 
 * Provides access to all sound resources for ease of use between classes.
 */
public class Sounds {
	public static final int BUTTON_CLICK = R.raw.button_generic;
	public static final int COLLECT_REWARD = R.raw.collect_reward;
	public static final int BUILD = R.raw.build;
	public static final int RECRUIT = R.raw.recruit;
	
	/**
	 * Lists every sound SoundManager.init preloads. A new constant must be added here too, or
	 * playing it finds no loaded sound.
	 */
	public static int[] getIndicies() {
		return new int[] { BUTTON_CLICK, COLLECT_REWARD, BUILD, RECRUIT };
	}
}
