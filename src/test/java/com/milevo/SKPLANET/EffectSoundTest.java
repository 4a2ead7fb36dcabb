/*
 * Drives the static sound-effect calls against Robolectric's SoundPool shadow. An asset path is
 * preloaded into a sound id, played at a rate, and each play is read back from the shadow's
 * recorded playbacks to check volume and rate. A missing asset yields -1 and records nothing.
 */
package com.milevo.SKPLANET;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.media.SoundPool;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EffectSoundTest {

	/**
	 * Reads the private static pool and the shadow's private list by reflection, so renaming
	 * either field breaks these tests at run time.
	 */
	private static List<ShadowSoundPool.Playback> playbacks() {
		SoundPool pool = ReflectionHelpers.getStaticField(EffectSound.class, "mSoundPool");
		ShadowSoundPool shadow = Shadow.extract(pool);
		return ReflectionHelpers.getField(shadow, "playedSounds");
	}

	@Test
	public void playsAnAssetAtTheEffectsVolume() {
		new EffectSound(RuntimeEnvironment.getApplication());
		int soundId = EffectSound.preloadEffect("sfx/click.wav");
		assertNotEquals(-1, soundId);
		// Preloading the same path again returns the same id.
		assertEquals(soundId, EffectSound.preloadEffect("sfx/click.wav"));

		assertEquals(soundId, EffectSound.playEffect("sfx/click.wav", 1.5f));
		EffectSound.setEffectsVolume(0.8f);
		assertEquals(0.8f, EffectSound.getEffectsVolume(), 0f);
		EffectSound.playEffect("sfx/click.wav", 1f);
		// Stopping adds no playback, so the count stays at two.
		EffectSound.stopEffect(soundId);

		List<ShadowSoundPool.Playback> played = playbacks();
		assertEquals(2, played.size());
		// Before setEffectsVolume both channels play at 0.5, and afterwards at 0.8; priority stays
		// 1, loop 0, and the rate argument passes through as the last field.
		assertEquals(new ShadowSoundPool.Playback(soundId, 0.5f, 0.5f, 1, 0, 1.5f), played.get(0));
		assertEquals(new ShadowSoundPool.Playback(soundId, 0.8f, 0.8f, 1, 0, 1f), played.get(1));
	}

	@Test
	public void aMissingAssetGivesMinusOne() {
		new EffectSound(RuntimeEnvironment.getApplication());
		assertEquals(-1, EffectSound.preloadEffect("sfx/none.wav"));
		assertEquals(-1, EffectSound.playEffect("sfx/none.wav", 1f));
		assertEquals(0, playbacks().size());
	}
}
