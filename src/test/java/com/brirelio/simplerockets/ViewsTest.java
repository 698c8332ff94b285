/*
 * Drives GameView, GameKeyboardView, OnBackKeyRedirector and ViewManager on a launched
 * MainActivity. It checks the engine calls they make, read from NativeModule's record, and the
 * views' visible state. Work handed to the main thread happens only after idle runs the main
 * looper, so every step that shows, hides or switches a view is followed by idle. touch builds
 * multi-pointer MotionEvents whose pointer ids follow the order of the coordinates.
 */
package com.brirelio.simplerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	private MainActivity _activity;

	@Before
	public void start() throws Exception
	{
		_activity = Launcher.Launch(null).get();
		// Launch's own engine calls are cleared so that comparisons of the whole list see only
		// this test's calls.
		NativeModule.Clear();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The arguments of each call of one native method, in order. */
	private static List<List<Object>> args(String name)
	{
		List<List<Object>> found = new ArrayList<List<Object>>();
		for (NativeModule.Call call : NativeModule.Calls(name))
			found.add(Arrays.asList(call.args));
		return found;
	}

	/** A touch event with pointer ids 0, 1, ... at the given x, y pairs. */
	private static MotionEvent touch(int action, float... xy)
	{
		// An odd trailing coordinate is dropped by the integer division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// After the pointers come no meta or button state, precision 1 in x and y, and zero for
		// device, edge flags, source and flags.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void rendererCallbacksReachEngine()
	{
		GameView view = GameView.Instance();
		// GameView is the first child of layoutRoot, and its renderer callbacks are recorded in
		// order.
		assertSame(view, ((ViewGroup) _activity.findViewById(R.id.layoutRoot)).getChildAt(0));

		// Null GL objects are enough here because each callback is only passed on to the engine.
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 800, 480);
		view.onDrawFrame(null);

		assertEquals("[SurfaceCreated(), SurfaceChanged(800, 480), DrawFrame()]", NativeModule.Calls().toString());
	}

	@Test
	public void touchTracksOneAndTwoFingersAndCancelResets()
	{
		GameView view = GameView.Instance();
		// The pointer index goes into the action's index bits: ACTION_POINTER_DOWN (5) with index
		// 1 shifted by 8 gives 0x105.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
		// A second finger switches to multi-touch events carrying both positions until it lifts.
		// The remaining finger's next move and its up are single-touch again, with no new down.
		view.dispatchTouchEvent(touch(secondDown, 11, 21, 50, 60));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22, 51, 61));
		view.dispatchTouchEvent(touch(secondUp, 12, 22, 51, 61));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 13, 23));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 13, 23));
		assertEquals("[QueueTouchDownEvent(10.0, 20.0), QueueTouchMoveEvent(11.0, 21.0), "
				+ "QueueMultiTouchBeginEvent(11.0, 21.0, 50.0, 60.0), QueueMultiTouchMoveEvent(12.0, 22.0, 51.0, 61.0), "
				+ "QueueMultiTouchEndEvent(12.0, 22.0, 51.0, 61.0), QueueTouchMoveEvent(13.0, 23.0), QueueTouchUpEvent(13.0, 23.0)]",
				NativeModule.Calls().toString());

		// After a cancelled two-finger gesture the next one is tracked afresh.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
		view.dispatchTouchEvent(touch(secondDown, 1, 1, 2, 2));
		// A cancel in the middle of a two-finger gesture must leave no multi-touch state, so the
		// next one-finger gesture gives a plain down and move.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 1, 2, 2));
		NativeModule.Clear();
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 7, 8));
		assertEquals("[QueueTouchDownEvent(5.0, 6.0), QueueTouchMoveEvent(7.0, 8.0)]", NativeModule.Calls().toString());
	}

	@Test
	public void keyboardShowsWithOneShotShiftAndSendsKeys() throws Exception
	{
		GameKeyboardView keyboard = (GameKeyboardView) _activity.findViewById(R.id.keyboard_view);
		// The engine asks from its own thread, so the change is posted and shows only after idle.
		Thread engine = new Thread(() -> JNI.ShowKeyboard(true));
		engine.start();
		engine.join();
		idle();
		assertEquals(View.VISIBLE, keyboard.getVisibility());
		// The keyboard opens with shift on.
		assertTrue(keyboard.getShiftKey().on);

		// Keys are pressed in this order, each found by its label.
		for (String label : new String[] { "SPACE", ".", "a", "b", "ENTER", "DEL" })
			for (Keyboard.Key key : keyboard.getKeyboard().getKeys())
				if (key.label.equals(label))
					keyboard.onKey(key.codes[0], key.codes);
		// Shift stays on through the space and the full stop, turns a into A, then goes off, so b
		// stays lower case; ENTER and DEL send char 0 with their own flag set.
		assertEquals(Arrays.asList(Arrays.asList(' ', false, false), Arrays.asList('.', false, false),
				Arrays.asList('A', false, false), Arrays.asList('b', false, false),
				Arrays.asList((char) 0, true, false), Arrays.asList((char) 0, false, true)), args("QueueKeyEvent"));
		assertFalse(keyboard.getShiftKey().on);

		JNI.ShowKeyboard(false);
		idle();
		assertEquals(View.GONE, keyboard.getVisibility());
	}

	@Test
	public void backOnOneViewIsHandedToAnother()
	{
		GameView target = GameView.Instance();
		View source = new View(_activity);
		// Lets requestFocus work even in touch mode.
		source.setFocusableInTouchMode(true);
		((ViewGroup) _activity.findViewById(R.id.layoutRoot)).addView(source);
		source.setOnKeyListener(new OnBackKeyRedirector(target));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		source.requestFocus();
		idle();
		// A key other than back, and a repeat of back, are left unhandled, and focus stays on
		// source.
		assertFalse(source.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(source.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, back.getEventTime(), 1)));
		assertTrue(source.isFocused());

		// The first back press through the activity is taken and moves focus to GameView. The
		// release then reaches GameView, and one QueueBackButtonEvent is recorded in all.
		assertTrue(_activity.dispatchKeyEvent(back));
		assertTrue(target.isFocused());
		assertTrue(_activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP)));
		assertEquals(1, NativeModule.Calls("QueueBackButtonEvent").size());
	}

	@Test
	public void viewManagerShowsSwitchesAndRemovesViews()
	{
		GameViewWrapper first = (GameViewWrapper) GameView.Instance().getParent().getParent();
		ViewFlipper flipper = (ViewFlipper) first.getParent();
		GameViewWrapper second = GameViewWrapper.Create(), third = GameViewWrapper.Create();
		List<String> hidden = new ArrayList<String>();
		// A wrapper's callback runs when ViewManager hides it, so the list records the order in
		// which views were hidden.
		first.SetRequestCallback(() -> hidden.add("first"));
		second.SetRequestCallback(() -> hidden.add("second"));

		// Showing second hides first and runs first's callback; second then becomes the flipper's
		// shown child and takes focus.
		ViewManager.ShowView(second);
		idle();
		assertEquals(Arrays.asList("first"), hidden);
		assertSame(second, flipper.getCurrentView());
		assertTrue(second.hasFocus());

		ViewManager.ShowView(first);
		idle();
		assertEquals(Arrays.asList("first", "second"), hidden);
		assertSame(first, flipper.getCurrentView());

		// With true, the view being hidden is also removed: first runs its callback and leaves the
		// flipper.
		ViewManager.ShowView(third, true);
		idle();
		assertEquals(Arrays.asList("first", "second", "first"), hidden);
		assertNull(first.getParent());
		assertSame(third, flipper.getCurrentView());

		// Robolectric's ViewFlipper keeps its shown index when a later child is removed, so the
		// view closed here stands first, as ViewAnimator handles it on a phone.
		ViewManager.ShowView(second);
		idle();
		// Closing the shown form hides it, runs its callback and removes it, leaving third shown
		// and focused.
		second.CloseForm();
		idle();
		assertEquals(Arrays.asList("first", "second", "first", "second"), hidden);
		assertEquals(1, flipper.getChildCount());
		assertSame(third, flipper.getCurrentView());
		assertTrue(third.hasFocus());

		// Removing the last view leaves the flipper empty.
		ViewManager.RemoveView(third);
		idle();
		assertEquals(0, flipper.getChildCount());
	}
}
