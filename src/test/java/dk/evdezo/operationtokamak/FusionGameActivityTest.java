/*
 * Robolectric tests of the game activity. They check their results against the call logs of
 * ShadowFusionGameLib, for the native game, and ShadowRecordingSoundPool, for the sound pool. The
 * tests cover the startup window state and init arguments, frames and resizes reaching the game,
 * forwarding of touches and released keys, keyboard visibility following the library calls, and
 * pause and resume reaching both the game and the sound pool.
 */
package dk.evdezo.operationtokamak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FusionGameActivityTest {
	private ActivityController<FusionGameActivity> controller;
	private FusionGameActivity activity;

	@Before
	public void startGame() {
		// The log is static and outlives each test, so it is cleared before setup to keep exactly
		// this activity's startup calls.
		ShadowFusionGameLib.calls.clear();
		controller = Robolectric.buildActivity(FusionGameActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Formats an asset descriptor in the shadow's three-argument form: the descriptor prints as
	 * "fd", so an offset of 100 and a length of 20 give "fd, 100, 20".
	 */
	private static String afd(AssetFileDescriptor afd) {
		return "fd, " + afd.getStartOffset() + ", " + afd.getLength();
	}

	@Test
	public void startShowsTheGameAndInitialisesItOnceWithBothRawResources() throws Exception {
		assertEquals(0, activity.mView.getDisplayedChild());
		assertSame(activity.mView.mGlView, activity.mView.getCurrentView());
		assertNotEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AssetFileDescriptor game = activity.getResources().openRawResourceFd(R.raw.fusiongame);
		AssetFileDescriptor links = activity.getResources().openRawResourceFd(R.raw.fusiongame_links);
		// Comparing with the stream's available bytes shows that the descriptor spans the whole
		// raw resource.
		assertEquals(activity.getResources().openRawResource(R.raw.fusiongame).available(), game.getLength());
		// The list must hold exactly these two entries in this order, so setup initialises the
		// game once, before resuming it.
		assertEquals(Arrays.asList("gameInitAndroid(" + afd(game) + ", " + afd(links) + ")", "gameResume()"),
				ShadowFusionGameLib.calls);

		// The immersive flags are only expected once the window gains focus, so the test signals
		// focus first.
		controller.windowFocusChanged(true);
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
				activity.getWindow().getDecorView().getSystemUiVisibility());
	}

	@Test
	public void gameViewRendersEachFrameAndResizes() {
		FusionGameView view = activity.mView.mGlView;
		assertTrue(view instanceof GLSurfaceView);
		// Clearing the log drops the startup calls, so only the calls made directly below are
		// compared. The null GL arguments are harmless because the view never reads them.
		ShadowFusionGameLib.calls.clear();
		view.onSurfaceChanged(null, 800, 480);
		view.onDrawFrame(null);
		assertEquals(Arrays.asList("gameResize(800, 480)", "gameUpdate()", "gameRender()"),
				ShadowFusionGameLib.calls);
	}

	@Test
	public void touchesReachTheGame() {
		FusionGameView view = activity.mView.mGlView;
		ShadowFusionGameLib.calls.clear();
		// The events go through dispatchTouchEvent and reach onTouchEvent as a real gesture would,
		// with float coordinates truncated to the ints in the log.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 30, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 50, 60, 0));
		assertEquals(Arrays.asList("gameTouchBegin(10, 20)", "gameTouchMove(30, 40)", "gameTouchEnd(50, 60)"),
				ShadowFusionGameLib.calls);
	}

	@Test
	public void releasedKeysReachTheGameAndTheGameShowsAndHidesTheKeyboard() {
		ShadowFusionGameLib.calls.clear();
		// The key is sent to the activity, not to the view, so this also checks that it is routed
		// to the native gameKeyUp.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(Arrays.asList("gameKeyUp(" + KeyEvent.KEYCODE_A + ")"), ShadowFusionGameLib.calls);

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The test calls the library directly, as the native game does, and reads the result from
		// the input method shadow.
		FusionGameLib.showKeyboard();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		FusionGameLib.hideKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void pauseAndResumeReachTheSoundPoolAndTheGame() {
		ShadowFusionGameLib.calls.clear();
		ShadowRecordingSoundPool.calls.clear();
		controller.pause();
		controller.resume();
		// Pause must come before resume in both logs, matching the order of the lifecycle calls.
		assertEquals(Arrays.asList("gamePause()", "gameResume()"), ShadowFusionGameLib.calls);
		assertEquals(Arrays.asList("autoPause()", "autoResume()"), ShadowRecordingSoundPool.calls);
	}
}
