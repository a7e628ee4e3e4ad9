/*
 * Hosts the game in a single activity whose content is a FusionGameTopView, keeps the screen on
 * and hides the system bars whenever the window gains focus. Pause and resume are forwarded to
 * FusionGameLib, and any change to the default shared preferences ends the activity. playVideo and
 * stopVideo are how FusionGameLib switches between the game and the video, and both hand the work
 * to the UI thread.
 */
package dk.evdezo.operationtokamak;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class FusionGameActivity extends Activity
implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final String LogName = "FusionGame";
    FusionGameTopView mView;
    
    /**
     * The flags are rebuilt and applied again on every focus gain, because the system can show the
     * bars again, for example after a dialog takes focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int sdkVersion = Build.VERSION.SDK_INT;
            Log.i(FusionGameActivity.LogName, "Device running android version  " + sdkVersion);

            // Each flag is added only from the API level that defines it. Nothing is applied below
            // Honeycomb, since setSystemUiVisibility does not exist there.
            int flags = 0;
            if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            	flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            	flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            	flags = flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            	getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * onCreate registers the activity for the default preferences, so this runs for any key that
     * changes while the activity is alive.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	Log.i(FusionGameActivity.LogName, "SharedPreferences '" + key + "' has changed");
    	// Any settings change closes the activity
		finish();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Keeping screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Register this activity for settings change notifications
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

    	mView = new FusionGameTopView(this);
    	setContentView(mView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FusionGameLib.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FusionGameLib.onResume();
    }
    
    /**
     * The caller may be a thread other than the UI thread, such as native game code, and views may
     * only be changed on the UI thread. The Runnable is therefore posted there.
     */
    protected void playVideo() {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			mView.playVideo("attract_movie");
    		}
    	});
    }

    protected void stopVideo() {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			mView.stopVideo();
    		}
    	});
    }
}
