/*
 * Robolectric tests of the preference screen and of how FusionGameLib.getSettingsString reads the
 * stored values. List preferences start at their string-resource defaults. A choice in a list
 * dialog changes what the game reads and finishes the running game activity. A checkbox reads as
 * "1" or "0", a missing key as an empty string, and a value stored as an int as null.
 */
package dk.evdezo.operationtokamak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FusionGameSettingsActivityTest {
	private FusionGameSettingsActivity settings;

	@Before
	public void openSettings() {
		settings = Robolectric.buildActivity(FusionGameSettingsActivity.class).setup().get();
	}

	@Test
	public void settingsShowTheirDefaults() {
		String[] lists = { "time_limit", "sound_effects", "attract_mode_timeout" };
		int[] defaults = { R.string.time_limit_default_value, R.string.sound_effects_default_value,
				R.string.attract_mode_timeout_default_value };
		for (int i = 0; i < lists.length; i++) {
			ListPreference list = (ListPreference) settings.findPreference(lists[i]);
			assertEquals(settings.getString(defaults[i]), list.getValue());
			assertNotNull(list.getEntry());
		}
		assertFalse(((CheckBoxPreference) settings.findPreference("exhibition_mode")).isChecked());
	}

	@Test
	public void aChosenSettingReachesTheGameAndFinishesIt() {
		// This game activity is kept so the test can later check that changing a setting finishes
		// it.
		FusionGameActivity game = Robolectric.buildActivity(FusionGameActivity.class).setup().get();
		assertEquals("120", FusionGameLib.getSettingsString("time_limit"));
		assertEquals("0", FusionGameLib.getSettingsString("exhibition_mode"));

		ListView screen = settings.getListView();
		// Position 0 is the time-limit list. Clicking it opens its dialog, which shows up only
		// after the looper idles.
		screen.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog timeLimits = (AlertDialog) ShadowDialog.getLatestDialog();
		// Entry 2 of the time limits stores "180", replacing the default "120".
		timeLimits.getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("180", FusionGameLib.getSettingsString("time_limit"));
		assertTrue(game.isFinishing());

		// Position 3 is the exhibition checkbox, which toggles at once without a dialog, so no
		// idling is needed.
		screen.performItemClick(null, 3, 3);
		assertEquals("1", FusionGameLib.getSettingsString("exhibition_mode"));
	}

	@Test
	public void missingAndOtherTypedSettings() {
		Robolectric.buildActivity(FusionGameActivity.class).setup();
		assertEquals("", FusionGameLib.getSettingsString("missing"));
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putInt("number", 3).commit();
		// A value stored as an int reads as null rather than as its text.
		assertNull(FusionGameLib.getSettingsString("number"));
	}
}
