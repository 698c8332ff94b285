/*
 * Container view inflated from the game_view_wrapper layout through ViewBase; it needs no setup of
 * its own in OnCreate.
 */
package com.brirelio.simplerockets;

import android.content.Context;
import android.util.AttributeSet;

public class GameViewWrapper extends ViewBase
{
	public GameViewWrapper(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public static GameViewWrapper Create()
	{
		return (GameViewWrapper)ViewBase.Create(R.layout.game_view_wrapper);
	}
	
	@Override
	protected void OnCreate() {}
}
