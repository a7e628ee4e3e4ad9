package dk.evdezo.operationtokamak;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the game's settings. They are stored in the default shared preferences, where
 * FusionGameLib.getSettingsString reads them for the game.
 */
public class FusionGameSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.preferences);
    }
}
