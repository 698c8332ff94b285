/*
 * Turns taps on an on-screen keyboard into native key events, with a one-shot shift that
 * uppercases a single letter. The view registers itself as its own action listener, so onKey
 * receives every key press. Enter and delete are sent as flags with a zero character, and other
 * positive codes are sent as characters. The shift key is found once by its label and cached, and
 * enableShift both sets its state and redraws the keys.
 */
package com.brirelio.simplerockets;

import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.List;

public class GameKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener
{
	Keyboard.Key _shiftKey = null;
	
	public GameKeyboardView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		setBackgroundColor(Color.BLACK);
		setOnKeyboardActionListener(this);
	}

	public void onKey(int primaryCode, int[] keyCodes) 
	{						
		// Fetched before the branches because the character path both reads and clears the cached
		// shift state.
		Keyboard.Key shiftKey = getShiftKey();
		
		// 13 is the enter key, 127 the delete key
		if (primaryCode == 13)
		{
			JNI.QueueKeyEvent((char)0, true, false);
		}
		else if (primaryCode == 127)
		{
			JNI.QueueKeyEvent((char)0, false, true);
		}
		else if (primaryCode > 0)
		{
			char c = (char)primaryCode;
			
			// Space and period pass through unchanged and leave shift on. For example, with shift
			// on, typing " a" sends ' ' and then 'A', and shift turns off after the 'A'.
			if (c != ' ' && c != '.')
			{
				if (shiftKey.on)
				{
					c = Character.toUpperCase(c);
					enableShift(false);
				}
			}
			
			JNI.QueueKeyEvent(c, false, false);
		}
	}
	
	@Override
	public void onPress(int primaryCode) {}

	@Override
	public void onRelease(int primaryCode) {}

	@Override
	public void onText(CharSequence text) {}

	@Override
	public void swipeDown() {}

	@Override
	public void swipeLeft() {}

	@Override
	public void swipeRight() {}

	@Override
	public void swipeUp() {}
	
	public void enableShift(boolean isEnabled)
	{
		Keyboard.Key key = getShiftKey();
		
		key.on = isEnabled;
		
		invalidateAllKeys();
	}
	
	/**
	 * On first use, scans the current keyboard for the key labeled "SH" and caches it. The cache
	 * is never reset, so it keeps the key from whichever keyboard was set at that time.
	 */
	Keyboard.Key getShiftKey()
	{
		if (_shiftKey == null)
		{
			List<Keyboard.Key> keys = getKeyboard().getKeys();
			
			for (int i=0; i<keys.size(); i++)
			{
				if (keys.get(i).label.equals("SH"))
				{
					_shiftKey = keys.get(i); 
					break;
				}
			}
		}
		
		return _shiftKey;
	}
}
