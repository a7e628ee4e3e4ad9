/*
 * Flips between the native game's view (child 0) and a video view centered in a LinearLayout
 * (child 1). playVideo maps a movie name to a raw resource, builds a new video view with a play
 * list of at most one clip and shows it. When the list runs out, the game view is shown again and
 * native code is told the video finished. An error or stopVideo also returns to the game, but
 * without that notice.
 */
package dk.evdezo.operationtokamak;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class FusionGameTopView extends ViewFlipper {

	FusionGameTopView(FusionGameActivity ctx) {
		super(ctx);
		mGlView = new FusionGameView(ctx);
		mVideoView = new MyVideoView(ctx);
		mLinear = new LinearLayout(ctx);
		mLinear.setGravity(Gravity.CENTER);
		mLinear.addView(mVideoView);
		addView(mGlView);
		addView(mLinear);
		setDisplayedChild(0);
	}

	/**
	 * Rewinds and stops the video before flipping back. It then focuses the game view so key
	 * events go there instead of the hidden video view.
	 */
	void switchBackToGame() {
		Log.i(FusionGameActivity.LogName, "In switchBackToGame()");
		mVideoView.seekTo(0);
		mVideoView.stopPlayback();
		setDisplayedChild(0);
    	mGlView.requestFocus();
	}

	private class MyVideoView extends VideoView {
		ArrayList<Integer> videoList;

		public MyVideoView(FusionGameActivity activity) {
			super(activity);

			this.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{
								@Override
								public void onCompletion(MediaPlayer mp) {
									playNextVideo();
								}
							});

			this.setOnErrorListener(new MediaPlayer.OnErrorListener()
							{
								@Override
								public boolean onError(MediaPlayer mp, int what, int extra) {
									Log.e(FusionGameActivity.LogName, "Got MediaPlayer error what=" + what + ", extra=" + extra);
									// Return to fusion game
									switchBackToGame();
									return true;
								}
							});
		}

		// Any touch on the video is passed to the game as a touch at (0, 0)
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
			FusionGameLib.gameTouchBegin(0, 0);
	    	return true;
	    }
	    
		/**
		 * videoList must be set before this is called, as playVideo does. Each call removes the
		 * head of the list and plays it, so each clip plays once.
		 */
		public void playNextVideo() {
			if (videoList.size() == 0) {
				switchBackToGame();
				FusionGameLib.gameVideoFinished();
			} else {
				this.setMediaController(null);
				int rsid = videoList.remove(0);
				Uri videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + rsid);
				mVideoView.setVideoURI(videoUri);
				mVideoView.seekTo(0);
				start();
			}
		}

		@Override
		public boolean onKeyDown(int keycode, KeyEvent ev) {
			boolean ret = false;
            if (keycode == KeyEvent.KEYCODE_BACK) {
            	FusionGameLib.gameTouchBegin(0, 0);
            	ret = true;
            }
            return ret;
		}
	}
	
	/**
	 * The name is normalized into a raw resource name. For example, "Attract.Movie.MP4" becomes
	 * "attract.movie.mp4", then "attract.movie", then "attract_movie". A name with no matching
	 * resource gives id 0 and an empty list, so playNextVideo returns to the game at once and
	 * sends gameVideoFinished.
	 */
	public void playVideo(String movieName) {
		Log.i(FusionGameActivity.LogName, "In playVideo()");
		String rsname = movieName.toLowerCase();
		if (rsname.endsWith(".mp4")) {
			Log.i(FusionGameActivity.LogName, "file name ends with .mp4, removing: " + rsname);
			rsname = rsname.substring(0, rsname.length() - 4);
		}
		rsname = rsname.replace('.', '_');

		Context ctx = getContext();
		ArrayList<Integer> videoList = new ArrayList<Integer>();
		int rsid = ctx.getResources().getIdentifier(rsname, "raw", ctx.getPackageName());
		Log.i(FusionGameActivity.LogName, "Video '" + rsname + "' rsid is:" + rsid);
		if (rsid != 0)
			videoList.add(rsid);

		// A new video view replaces the old one on every call, so no play list or playback state
		// carries over from the previous video.
		mLinear.removeAllViews();
		mVideoView = new MyVideoView((FusionGameActivity)getContext());
		mVideoView.videoList = videoList;
		mLinear.addView(mVideoView);
		setDisplayedChild(1);
		mVideoView.requestFocus();
		mVideoView.playNextVideo();
	}
	
	public void stopVideo() {
		Log.i(FusionGameActivity.LogName, "In stopVideo()");
		switchBackToGame();
	}
	
	FusionGameView mGlView;
	MyVideoView mVideoView;
	LinearLayout mLinear;
}
