/*
 * Keeps a synchronized static log of the shadowed engine calls that lasts across launches until
 * Clear empties it; Calls returns copies of the whole log or of one method's entries, and toString
 * shows byte arrays as UTF-8 text.
 */
package com.brirelio.simplerockets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libNativeModule: a Robolectric shadow of JNI's native methods
 * (listed in robolectric.properties). Each call is recorded with its arguments, in order, and
 * printed; it answers nothing and calls nothing back.
 */
@Implements(JNI.class)
public class NativeModule
{
	public static class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			Object[] shown = args.clone();
			for (int i = 0; i < shown.length; i++)
				if (shown[i] instanceof byte[])
					shown[i] = new String((byte[]) shown[i], StandardCharsets.UTF_8);
			// For example, RequestComplete with 7, the bytes of "ok" and 2 prints as
			// RequestComplete(7, ok, 2).
			return name + Arrays.deepToString(shown).replace('[', '(').replace(']', ')');
		}
	}

	private static final List<Call> _calls = new ArrayList<Call>();

	public static synchronized List<Call> Calls()
	{
		return new ArrayList<Call>(_calls);
	}

	/** The calls of one native method, in order. */
	public static synchronized List<Call> Calls(String name)
	{
		List<Call> found = new ArrayList<Call>();
		for (Call call : _calls)
			if (call.name.equals(name))
				found.add(call);
		return found;
	}

	public static synchronized void Clear()
	{
		_calls.clear();
	}

	private static synchronized void Record(String name, Object... args)
	{
		Call call = new Call(name, args);
		_calls.add(call);
		System.out.println("engine: " + call);
	}

	@Implementation protected static void DrawFrame() { Record("DrawFrame"); }
	@Implementation protected static void SurfaceCreated() { Record("SurfaceCreated"); }
	@Implementation protected static void SurfaceChanged(int width, int height) { Record("SurfaceChanged", width, height); }
	@Implementation protected static void Initialize(String gameCode, String directory, String fileName, boolean isKindleFire) { Record("Initialize", gameCode, directory, fileName, isKindleFire); }
	@Implementation protected static void StopApplication() { Record("StopApplication"); }
	@Implementation protected static void RestartApplication() { Record("RestartApplication"); }
	@Implementation protected static void RequestComplete(int requestId, byte[] data, int dataLength) { Record("RequestComplete", requestId, data, dataLength); }
	@Implementation protected static void RequestFail(int requestId, String errorMessage) { Record("RequestFail", requestId, errorMessage); }
	@Implementation protected static void QueueKeyEvent(char c, boolean isEnter, boolean isDelete) { Record("QueueKeyEvent", c, isEnter, isDelete); }
	@Implementation protected static void QueueTouchDownEvent(float x, float y) { Record("QueueTouchDownEvent", x, y); }
	@Implementation protected static void QueueTouchUpEvent(float x, float y) { Record("QueueTouchUpEvent", x, y); }
	@Implementation protected static void QueueTouchMoveEvent(float x, float y) { Record("QueueTouchMoveEvent", x, y); }
	@Implementation protected static void QueueMultiTouchBeginEvent(float x1, float y1, float x2, float y2) { Record("QueueMultiTouchBeginEvent", x1, y1, x2, y2); }
	@Implementation protected static void QueueMultiTouchEndEvent(float x1, float y1, float x2, float y2) { Record("QueueMultiTouchEndEvent", x1, y1, x2, y2); }
	@Implementation protected static void QueueMultiTouchMoveEvent(float x1, float y1, float x2, float y2) { Record("QueueMultiTouchMoveEvent", x1, y1, x2, y2); }
	@Implementation protected static void QueueBackButtonEvent() { Record("QueueBackButtonEvent"); }
}
