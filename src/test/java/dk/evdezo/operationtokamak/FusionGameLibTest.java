/*
 * Each test calls FusionGameLib's static methods directly. It checks the effects through
 * Robolectric shadows and through the two call logs, which are cleared after setup so that startup
 * calls do not count. The tests cover sound caching and stream id bookkeeping, the attract video
 * and its ways of ending, the share chooser, HTTP posts on a background thread with their
 * callbacks, and opening a link.
 */
package dk.evdezo.operationtokamak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Calls FusionGameLib as the native game does, with the game started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class FusionGameLibTest {
	private FusionGameActivity activity;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(FusionGameActivity.class).setup().get();
		ShadowFusionGameLib.calls.clear();
		ShadowRecordingSoundPool.calls.clear();
	}

	@Test
	public void loadSoundCopiesItsSliceOfTheGameDataOnce() throws Exception {
		// The whole game data is read once so that the cached slices can be compared with it.
		byte[] data = activity.getResources().openRawResource(R.raw.fusiongame).readAllBytes();
		File cached = new File(activity.getCacheDir(), "soundfile_44");
		// With offset 44 and length 3000, the file soundfile_44 must hold data[44..3044).
		int sound = FusionGameLib.loadSound(44, 3000);
		assertArrayEquals(Arrays.copyOfRange(data, 44, 3044), Files.readAllBytes(cached.toPath()));
		// The same offset with length 100 leaves the file at 3000 bytes, so the cache is keyed by
		// offset alone and is not rewritten.
		FusionGameLib.loadSound(44, 100);
		assertEquals(3000, cached.length());
		// Asking for 1000 bytes starting 10 before the end yields a 10-byte file, so copying stops
		// at the end of the resource.
		FusionGameLib.loadSound(data.length - 10, 1000);
		assertEquals(10, new File(activity.getCacheDir(), "soundfile_" + (data.length - 10)).length());

		SoundPool pool = ReflectionHelpers.getStaticField(FusionGameLib.class, "soundpool");
		// The shadow now returns 0, 0, 1, 2 from successive plays. The expected stream 2 below
		// only follows if playSound retries while it gets 0 and the sound keeps its latest stream.
		ShadowRecordingSoundPool.notReady = 2;
		FusionGameLib.playSound(sound, 0);
		FusionGameLib.playSound(sound, 0);
		assertTrue(shadowOf(pool).wasPathPlayed(cached.getAbsolutePath()));
		FusionGameLib.setVolume(sound, 0.5f);
		FusionGameLib.setPitch(sound, 1.5f);
		FusionGameLib.stopSound(sound);
		// The expected log has only one stop(2), so the second stop finds no stream left to stop.
		FusionGameLib.stopSound(sound);
		// Unloading uses the sound id returned by loadSound, not a stream id.
		FusionGameLib.freeSound(sound);
		assertEquals(Arrays.asList("setVolume(2, 0.5, 0.5)", "setRate(2, 1.5)", "stop(2)", "unload(" + sound + ")"),
				ShadowRecordingSoundPool.calls);
	}

	@Test
	public void attractVideoPlaysAndReturnsToTheGame() {
		FusionGameLib.playVideo();
		// playVideo posts its work to the main looper, and idling runs that work before the
		// flipper is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.mView.getDisplayedChild());
		ShadowVideoView video = shadowOf((VideoView) activity.mView.mVideoView);
		assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.attract_movie,
				video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		((View) activity.mView.mVideoView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// While the video shows, the back key is consumed without finishing the activity. Like the
		// touch before it, it reaches the game as gameTouchBegin(0, 0).
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertEquals(Arrays.asList("gameTouchBegin(0, 0)", "gameTouchBegin(0, 0)"), ShadowFusionGameLib.calls);

		// Completion switches back to the game view, stops the video and is the case that reports
		// gameVideoFinished.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(0, activity.mView.getDisplayedChild());
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertTrue(ShadowFusionGameLib.calls.contains("gameVideoFinished()"));
	}

	@Test
	public void videoEndsWithoutFinishingOnErrorStopAndUnknownName() {
		activity.mView.playVideo("Attract.Movie.mp4");
		assertEquals(1, activity.mView.getDisplayedChild());
		// An error switches back to the game without reporting gameVideoFinished, as the empty log
		// below shows.
		shadowOf((VideoView) activity.mView.mVideoView).getOnErrorListener().onError(null, 1, 0);
		assertEquals(0, activity.mView.getDisplayedChild());

		FusionGameLib.playVideo();
		FusionGameLib.stopVideo();
		assertEquals(0, activity.mView.getDisplayedChild());
		assertEquals(Arrays.asList(), ShadowFusionGameLib.calls);

		// A name that does not resolve never shows the video view and reports gameVideoFinished at
		// once.
		activity.mView.playVideo("missing.mp4");
		assertEquals(0, activity.mView.getDisplayedChild());
		assertEquals(Arrays.asList("gameVideoFinished()"), ShadowFusionGameLib.calls);
	}

	@Test
	public void facebookPostSharesTheTextThroughAChooser() {
		// The text and the link are joined by a blank line, and gameFbReply is reported as soon as
		// the chooser starts.
		FusionGameLib.facebookPost("I scored 42", "https://example.org/score");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("I scored 42\n\nhttps://example.org/score", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList("gameFbReply()"), ShadowFusionGameLib.calls);
	}

	/**
	 * Polls the log 200 times at 50 ms intervals, about 10 seconds, because the post callbacks
	 * come from another thread. It returns null on timeout, and the copy-on-write list can be read
	 * while that thread adds to it.
	 */
	private static String awaitCall(String prefix) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (String call : ShadowFusionGameLib.calls) {
				if (call.startsWith(prefix))
					return call;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void postHttpPostsOffTheUiThreadAndReportsTheResult() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicReference<String> received = new AtomicReference<String>();
		CountDownLatch answer = new CountDownLatch(1);
		server.createContext("/", exchange -> {
			try {
				// The handler blocks on the latch for up to 10 seconds. An empty log while it
				// waits therefore shows that postHttp returned without waiting for the response.
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			received.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
			byte[] body = "saved".getBytes();
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			FusionGameLib.postHttp("http://127.0.0.1:" + server.getAddress().getPort() + "/score", "score=42");
			assertEquals(Arrays.asList(), ShadowFusionGameLib.calls);
			answer.countDown();
			// The callback carries the server's status 201 and the body text "saved".
			assertEquals("postComplete(201, saved)", awaitCall("postComplete"));
			assertEquals("POST score=42", received.get());
		} finally {
			server.stop(0);
		}

		// Binding a free port and closing it at once leaves a port that refuses connections. The
		// failure is reported through postError, whose text begins with the exception class.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		FusionGameLib.postHttp("http://127.0.0.1:" + closed.getLocalPort() + "/score", "score=42");
		assertNotNull(awaitCall("postError(java.net.ConnectException"));
	}

	@Test
	public void gotoUrlOpensTheLink() {
		FusionGameLib.gotoUrl("https://example.org/more");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/more"), view.getData());
	}
}
