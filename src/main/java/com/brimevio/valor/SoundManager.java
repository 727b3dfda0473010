/*
 * Loads a fixed set of raw sound resources into one shared SoundPool and plays them by resource
 * id. init must run before playSound, which checks the user's sound setting and then plays the
 * loaded clip. All state is static and shared by every caller.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {

	private static final int CONCURRENT_SOUNDS = 4;
	private static Context mContext;
	private static SoundPool mSoundPool;
	private static SparseIntArray mStreamIds = new SparseIntArray();
	private static AudioManager mAudioManager;
	private static boolean mInit;

	public static void init(Context context) {
		mContext = context;
		mSoundPool = new SoundPool(CONCURRENT_SOUNDS, AudioManager.STREAM_MUSIC, 0);
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		loadSounds(Sounds.getIndicies());
	}

	private static void loadSounds(int[] soundResourceID) {
		for (int i = 0; i < soundResourceID.length; i++) {
			// Maps each resource id to the id SoundPool.load returns, which is what play needs;
			// SparseIntArray reads back 0 for an id never loaded.
			mStreamIds.put(soundResourceID[i], mSoundPool.load(mContext, soundResourceID[i], 1));
		}
		
		mInit = true;
	}
	
	public static void playSound(int soundId) {
		SharedPreferences settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// The "sound" flag defaults to true, so sound plays until the setting is stored as false.
		if(!settings.getBoolean("sound", true)) {
			return;
		}
		
		if(!mInit) {
			throw new IllegalStateException("Uninitialized SoundManager");
		}
		
		float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mSoundPool.play(mStreamIds.get(soundId), volume, volume, 1, 0, 1f);
	}
}
