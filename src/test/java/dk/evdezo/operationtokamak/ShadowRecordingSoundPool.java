/*
 * Robolectric installs this shadow over SoundPool. _play still runs the parent shadow's
 * bookkeeping, so wasPathPlayed keeps working, and then returns its own stream id. The other
 * overrides only append their call to the shared log.
 */
package dk.evdezo.operationtokamak;

import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Test shadow of SoundPool: play gives each stream a new id (0 while notReady counts down), and
 * the stream calls that Robolectric leaves as no-ops are recorded.
 */
@Implements(SoundPool.class)
public class ShadowRecordingSoundPool extends ShadowSoundPool {
	/**
	 * Static and shared by all tests, so each test clears it before use.
	 */
	static final List<String> calls = new ArrayList<String>();
	static int notReady;
	private int streams;

	@Implementation
	@Override
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId) {
		super._play(soundId, left, right, priority, loop, rate, playerIId);
		// Worked case: with notReady at 2, successive plays return 0, 0, 1, 2. notReady then goes
		// negative, which still counts as ready, and streams is counted per shadow instance.
		return notReady-- > 0 ? 0 : ++streams;
	}

	@Implementation
	protected void stop(int streamId) {
		calls.add("stop(" + streamId + ")");
	}

	@Implementation
	protected void _setVolume(int streamId, float left, float right) {
		calls.add("setVolume(" + streamId + ", " + left + ", " + right + ")");
	}

	@Implementation
	protected void setRate(int streamId, float rate) {
		calls.add("setRate(" + streamId + ", " + rate + ")");
	}

	@Implementation
	protected boolean unload(int soundId) {
		calls.add("unload(" + soundId + ")");
		// Always reports success, whatever id is given.
		return true;
	}

	@Implementation
	protected void autoPause() {
		calls.add("autoPause()");
	}

	@Implementation
	protected void autoResume() {
		calls.add("autoResume()");
	}
}
