/*
 * Connects a GLSurfaceView to the game in FusionGameLib. The constructor registers the view with
 * the library, initialises the game and then makes this object its own renderer, so resizes and
 * every frame (update, then render) run on the GL thread. Touch down, move and up become begin,
 * move and end calls with pixel coordinates truncated to int, and released keys go to
 * FusionGameLib.onKeyUp. showKeyboard and hideKeyboard drive the soft keyboard through the input
 * method service.
 */
package dk.evdezo.operationtokamak;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. It initialises the game once, renders it on the GL thread and passes
 * touches and released keys to FusionGameLib.
 */
public class FusionGameView extends GLSurfaceView implements GLSurfaceView.Renderer {

	FusionGameView(FusionGameActivity activity) {
		super(activity);
		FusionGameLib.setFusionGameView(this);
		FusionGameLib.gameInit(activity);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// setRenderer comes last because it starts the GL thread, so no frame is drawn before
		// gameInit has run.
		setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		FusionGameLib.gameResize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		FusionGameLib.gameUpdate();
		FusionGameLib.gameRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Other actions, such as cancel or a second pointer, reach no game call but are still
		// consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			FusionGameLib.gameTouchBegin(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			FusionGameLib.gameTouchMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
			FusionGameLib.gameTouchEnd(x, y);
			break;
		}
		// Returning true for every action keeps the view receiving the rest of a gesture after its
		// down event.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		FusionGameLib.onKeyUp(keyCode);
		return true;
	}

	void showKeyboard() {
		inputMethodManager().showSoftInput(this, 0);
	}

	void hideKeyboard() {
		inputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
	}

	private InputMethodManager inputMethodManager() {
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
