/*
 * Bridges the native fusiongame library and Android. Java calls into native code for lifecycle,
 * input and HTTP results, and native code calls the static methods here for sound, keyboard,
 * video, sharing, HTTP posts, URLs and settings. The shared static state is the activity, the game
 * view, a SoundPool and a map from each sample id to its last playing stream. gameInit must run
 * before any method that uses the activity or the map, and setFusionGameView must run before the
 * keyboard calls.
 */
package dk.evdezo.operationtokamak;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class FusionGameLib {
	static {
		System.loadLibrary("fusiongame");
		soundpool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	static public void setFusionGameView(FusionGameView fgv) {
		fusionGameView = fgv;
	}
	
	/**
	 * SoundPool streams are paused before the native game, and onResume resumes them in the same
	 * order.
	 */
	static public void onPause() {
		soundpool.autoPause();
		gamePause();
	}

	static public void onResume() {
		soundpool.autoResume();
		gameResume();
	}

	/**
	 * Copies len bytes starting at off from the fusiongame raw resource into a cache file named
	 * after the offset. For example, off=4096 and len=3000 give "soundfile_4096", read in chunks
	 * of 1024, 1024 and 952. An existing file is reused unchanged. The copy stops early at end of
	 * stream, so the file can be shorter than len. Returns null on IOException, and deletes the
	 * part of the file that was written, so a later call copies it again.
	 */
	static private String writeSoundToCache(int off, int len) {
		String soundfile = "soundfile_" + off;
		File cacheFile = new File(activity.getCacheDir(), soundfile);
		try {
			if (cacheFile.createNewFile()) {
				System.out.println("File '" + cacheFile.getAbsolutePath() + "' created");
				FileOutputStream fos = new FileOutputStream(cacheFile);
				InputStream ins = activity.getResources().openRawResource(R.raw.fusiongame);
				int w = 0;
				try {
					ins.skip(off);
					byte [] buffer = new byte[1024];
					int size;
					while (w < len) {
						int reqsz = buffer.length;
						if (len - w < buffer.length)
							reqsz = len - w;
						if ((size = ins.read(buffer, 0, reqsz)) < 0)
							break;
						fos.write(buffer, 0, size);
						w += size;
					}
				} finally {
					ins.close();
					fos.close();
				}
				System.out.println("Written: " + w + " bytes to cached file");
			} else {
				System.out.println("File '" + cacheFile.getAbsolutePath() + "' already in cache");
			}
			return cacheFile.getAbsolutePath();
		} catch (IOException e) {
			System.out.println("Failed to write sound to file: " + e.getMessage());
			e.printStackTrace();
			cacheFile.delete();
		}
		return null;
	}

	/**
	 * Returns the SoundPool sample id, or 0 like SoundPool.load when the sound could not be
	 * written to the cache. SoundPool loads the sample asynchronously.
	 */
	static public int loadSound(int off, int len) {
		System.out.println("AHHHHH loadSound off=" + off + ", len=" + len + " called!!!!");
		String path = writeSoundToCache(off, len);
		if (path == null)
			return 0;
		return soundpool.load(path, 1);
	}

	/**
	 * SoundPool returns stream id 0 when play fails, for example while the sample is still loading
	 * after loadSound. The call then retries every 20 ms until it succeeds and gives up only when
	 * interrupted. repeats is SoundPool's loop count: 0 plays once and -1 loops forever.
	 */
	static public void playSound(int soundid, int repeats) {
		int id = soundpool.play(soundid, 1, 1, 1, repeats, 1);
		while (id == 0) {
			try {
				System.out.println("Could not play sound, sleeping 20ms and retrying");
				Thread.sleep(20);
				id = soundpool.play(soundid, 1, 1, 1, repeats, 1);
			} catch (InterruptedException e) {
				break;
			}
		}
		
		if (id != 0) {
			// Only the latest stream per sample is kept. If the same sample is played twice,
			// stopSound stops only the second stream.
			soundToStreamId.put(soundid,  id);
		}
	}

	/**
	 * Removing the entry turns later setVolume and setPitch calls on this sample into no-ops until
	 * it is played again.
	 */
	static public void stopSound(int soundid) {
		if (soundToStreamId.containsKey(soundid)) {
			int streamid = soundToStreamId.remove(soundid);
			soundpool.stop(streamid);
		}
	}

	static public void freeSound(int soundid) {
		soundpool.unload(soundid);
	}

	static public void setVolume(int soundid, float volume) {
		// Sample ids that were never played are ignored. The same volume is set on the left and
		// right channels.
		if (soundToStreamId.containsKey(soundid)) {
			int streamid = soundToStreamId.get(soundid);
			soundpool.setVolume(streamid, volume, volume);
		}
	}
	
	static public void setPitch(int soundid, float pitch) {
		if (soundToStreamId.containsKey(soundid)) {
			int streamid = soundToStreamId.get(soundid);
			soundpool.setRate(streamid, pitch);
		}
	}

	static public void showKeyboard() {
        fusionGameView.showKeyboard();
	}

	static public void hideKeyboard() {
        fusionGameView.hideKeyboard();
	}

	static public void onKeyUp(int keyCode) {
		FusionGameLib.gameKeyUp(keyCode);
	}

	static public void playVideo() {
		activity.playVideo();
	}
	static public void stopVideo() {
		activity.stopVideo();
	}

	/**
	 * Shares msg and url, separated by a blank line, through the system share chooser rather than
	 * any one app. startActivity returns at once, so gameFbReply is called as soon as the chooser
	 * opens, not after the user finishes sharing.
	 */
	static public void facebookPost(String msg, String url) {
		Log.i(FusionGameActivity.LogName, "Facebookpost called with msg='" + msg
				+ "', link='" + url + "'");

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Operation Tokamak");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + url);
		shareIntent.setType("text/plain");

		activity.startActivity(Intent.createChooser(shareIntent, "Share your Score"));
		gameFbReply();
	}

	/**
	 * Runs on the PostHttpTask background thread, so postComplete and postError reach native code
	 * off the UI thread. The body is sent with a fixed length and the whole response is read into
	 * memory. Any exception ends up in postError, including an HTTP error status that makes
	 * getInputStream throw.
	 */
	private static void doPostHttp(String url, String data) {
		Log.i(FusionGameActivity.LogName, "postHttp called with url='" + url + "', data='" + data + "'");
		HttpURLConnection urlConnection = null;
		try {
			URL urlc = new URL(url);
			urlConnection = (HttpURLConnection) urlc.openConnection();
			urlConnection.setDoOutput(true);
			// getBytes uses the platform default charset, and the fixed length counts bytes, not
			// chars. For example, "å" can be two bytes.
			byte[] buf = data.getBytes();
			urlConnection.setFixedLengthStreamingMode(buf.length);

			Log.i(FusionGameActivity.LogName, "postHttp connected");
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			out.write(buf, 0, buf.length);
			out.flush();
			
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) >= 0) {
				baos.write(buf, 0, n);
			}
			String str = new String(baos.toByteArray());
			Log.i(FusionGameActivity.LogName, "postHttp done: " + str);
			postComplete(urlConnection.getResponseCode(), str);
		} catch (Exception e) {
			Log.e(FusionGameActivity.LogName, "postHttp error: " + e.toString() + ": " + e.getMessage());
			postError(e.toString() + ": " + e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
    /**
     * str[0] is the URL and str[1] the body, in the order postHttp passes them.
     */
    private static class PostHttpTask extends AsyncTask<String, Void, Void> {
        private Exception exception;

        protected Void doInBackground(String... str) {
            try {
				doPostHttp(str[0], str[1]);
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
            return null;
        }

        protected void onPostExecute(Void v) {
        	// Do nothing
        }
     }	

	/**
	 * Returns at once. The result arrives later through the native postComplete or postError.
	 */
	public static void postHttp(String url, String data) {
		new PostHttpTask().execute(url, data);
	}

	static public void gotoUrl(String url) {
		Log.i(FusionGameActivity.LogName, "goto Url page: " + url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	    browserIntent.setData(Uri.parse(url));
	    activity.startActivity(browserIntent);
	}

	/**
	 * Returns "" when the key is missing, and null only when the stored value is not a String.
	 */
	private static String tryGetStringSetting(SharedPreferences sp, String key) {
		String ret = null;
		try {
			ret = sp.getString(key, "");
		} catch (ClassCastException ce) {}
		return ret;		
	}

	/**
	 * Returns "1" for true and "0" for false, so a missing key gives "0".
	 */
	private static String tryGetBooleanSetting(SharedPreferences sp, String key) {
		String ret = null;
		try {
			boolean val = sp.getBoolean(key, false);
			if (val) {
				ret = "1";
			} else {
				ret = "0";
			}
		} catch (ClassCastException ce) {}
		return ret;		
	}

	/**
	 * Tries the value as a String first, then as a boolean. A key stored as boolean true gives
	 * "1". A key stored as an int fails both tries and gives null. A missing key gives "" from the
	 * string attempt.
	 */
	public static String getSettingsString(String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String ret = tryGetStringSetting(sp, key);
		if (ret == null)
			// Really should try getInt, getLong etc. also...
			ret = tryGetBooleanSetting(sp, key);
		return ret;
	}

    /**
     * Gives native code the file descriptor of the APK together with the start offset and length
     * of each raw resource inside it, so native code can read both resources from that file.
     * Native init is skipped if either descriptor is null.
     */
    static void initWithAssetFileOffsets() {
            AssetFileDescriptor afd = activity.getResources().openRawResourceFd(R.raw.fusiongame);
            AssetFileDescriptor afd_links = activity.getResources().openRawResourceFd(R.raw.fusiongame_links);

            if ((afd != null) && (afd_links != null)) {
                    long off = afd.getStartOffset();
                    long len = afd.getLength();
                    long off_links = afd_links.getStartOffset();
                    long len_links = afd_links.getLength();
                    
                    Log.i(FusionGameActivity.LogName, "Asset found off=" + off + ", sz=" + len);

                    gameInitAndroid(afd.getFileDescriptor(), off, len,
                    				afd_links.getFileDescriptor(), off_links, len_links);
            }
    }
    
	/**
	 * Sets the activity and creates the stream map, so it must run before loadSound, playSound or
	 * any call that uses the activity. Calling it again clears the map.
	 */
	static public void gameInit(FusionGameActivity act) {
		activity = act;
		soundToStreamId = new HashMap<Integer,Integer>();
		initWithAssetFileOffsets();
	}

	/**
	 * This declaration has no initializer, so the SoundPool assigned in the static block above is
	 * kept. Static initializers run in source order, so adding "= null" here would reset the pool
	 * after it is created.
	 */
	private static SoundPool soundpool;
	private static FusionGameActivity activity;
	private static FusionGameView fusionGameView = null;
	/**
	 * Keys are SoundPool sample ids from loadSound. Values are the stream id of that sample's most
	 * recent play.
	 */
	private static HashMap<Integer, Integer> soundToStreamId;

	public static native void gameVideoFinished();
	public static native void gameInitAndroid(FileDescriptor fd, long off, long len,
	                                          FileDescriptor fd_links, long off_links, long len_links);
	
	public static native void gameDestroy();
	public static native void gameResize(int width, int height);
	public static native void gameRender();
	public static native void gameUpdate();
	public static native void gameTouchBegin(int x, int y);
	public static native void gameTouchMove(int x, int y);
	public static native void gameTouchEnd(int x, int y);
	public static native void gamePause();
	public static native void gameResume();
	public static native void gameFbReply();
	public static native void gameFbError(String title, String message);

	public static native void gameKeyUp(int keyCode);

	public static native void postComplete(int code, String msg);
	public static native void postError(String msg);
}
