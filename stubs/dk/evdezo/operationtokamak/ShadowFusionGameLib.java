/*
 * Each shadowed native game method only formats its arguments, prints the call and records it,
 * with file descriptors shown as "fd". No game logic runs, so nothing calls back into
 * FusionGameLib as the native game would.
 */
package dk.evdezo.operationtokamak;

import java.io.FileDescriptor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library "fusiongame", which is not rebuilt here. This Robolectric
 * shadow takes the place of each native method of FusionGameLib: it records every call with its
 * arguments, in order, prints it, and does nothing else.
 */
@Implements(FusionGameLib.class)
public class ShadowFusionGameLib {
	/** Each call as "name(arg, ...)", a file descriptor shown as "fd". */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static void call(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i > 0 ? ", " : "").append(args[i] instanceof FileDescriptor ? "fd" : args[i]);
		}
		String call = sb.append(')').toString();
		System.out.println("fusiongame: " + call);
		calls.add(call);
	}

	@Implementation
	protected static void gameVideoFinished() {
		call("gameVideoFinished");
	}

	@Implementation
	protected static void gameInitAndroid(FileDescriptor fd, long off, long len,
	                                      FileDescriptor fd_links, long off_links, long len_links) {
		call("gameInitAndroid", fd, off, len, fd_links, off_links, len_links);
	}

	@Implementation
	protected static void gameDestroy() {
		call("gameDestroy");
	}

	@Implementation
	protected static void gameResize(int width, int height) {
		call("gameResize", width, height);
	}

	@Implementation
	protected static void gameRender() {
		call("gameRender");
	}

	@Implementation
	protected static void gameUpdate() {
		call("gameUpdate");
	}

	@Implementation
	protected static void gameTouchBegin(int x, int y) {
		call("gameTouchBegin", x, y);
	}

	@Implementation
	protected static void gameTouchMove(int x, int y) {
		call("gameTouchMove", x, y);
	}

	@Implementation
	protected static void gameTouchEnd(int x, int y) {
		call("gameTouchEnd", x, y);
	}

	@Implementation
	protected static void gamePause() {
		call("gamePause");
	}

	@Implementation
	protected static void gameResume() {
		call("gameResume");
	}

	@Implementation
	protected static void gameFbReply() {
		call("gameFbReply");
	}

	@Implementation
	protected static void gameFbError(String title, String message) {
		call("gameFbError", title, message);
	}

	@Implementation
	protected static void gameKeyUp(int keyCode) {
		call("gameKeyUp", keyCode);
	}

	@Implementation
	protected static void postComplete(int code, String msg) {
		call("postComplete", code, msg);
	}

	@Implementation
	protected static void postError(String msg) {
		call("postError", msg);
	}
}
