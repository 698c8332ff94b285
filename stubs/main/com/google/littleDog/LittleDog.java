package com.google.littleDog;

import android.content.Context;

/**
 * Stand-in for the LittleDog analytics library, which no registry serves: the three calls that
 * MainActivity makes, doing nothing.
 */
public class LittleDog
{
	public static void onCreate(Context context) {}

	public static void onPause(Context context) {}

	public static void onResume(Context context) {}
}
