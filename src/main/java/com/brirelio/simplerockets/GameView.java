/*
 * Renders the game through GL surface callbacks that are forwarded to native code, and turns
 * Android touch streams into native one- and two-finger events. The view is its own renderer, so
 * create, resize and draw calls reach native code on the GL thread. Touch handling keeps two
 * pointer ids, primary and secondary, across events. Each event first repairs these ids if their
 * pointers are gone, and then the action chooses which native event to queue. A static field holds
 * the latest instance, set by Create or by the layout constructor.
 */
package com.brirelio.simplerockets;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer, KeyEvent.Callback, IViewManagerView
{
	/**
	 * Overwritten by Create and by the XML constructor, but not by the private constructor alone.
	 */
	private static GameView _instance;
	
	private int _viewId;
	
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * These hold pointer ids, not indices. Indices shift as fingers lift, so every lookup goes
	 * through findPointerIndex.
	 */
	private int _primaryPointerId = INVALID_POINTER_ID;
	private int _secondaryPointerId = INVALID_POINTER_ID;
	
	private GameView(Context context)
	{
	    super(context);
	    
	    // Registering itself as renderer starts the GL thread that calls onSurfaceCreated,
	    // onSurfaceChanged and onDrawFrame.
	    setRenderer(this);
	    
	    setFocusable(true);
        setFocusableInTouchMode(true);
        
        // Each instance takes its own id from ViewManager, and GetViewId returns it.
        _viewId = ViewManager.GenerateUniqueViewId();
	}
	
	public GameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setRenderer(this);
	    
	    setFocusable(true);
        setFocusableInTouchMode(true);
        
        _viewId = ViewManager.GenerateUniqueViewId();
        
        // A view inflated from a layout becomes the one returned by Instance().
        _instance = this;
	}
	
	public static GameView Create(Context context)
	{		
		_instance = new GameView(context);
		
		return _instance;
	}
	
	public static GameView Instance()
	{
		return _instance;
	}
	
	@Override
	public int GetViewId()
	{
		return _viewId;
	}

	@Override
	public void OnShow() {}

	@Override
	public void OnHide() {}
	
	public View GetView()
	{
		return this;
	}

	@Override
	public void onDrawFrame(GL10 gl) 
	{	
		JNI.DrawFrame();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{	
		JNI.SurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		JNI.SurfaceCreated();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{					
		// Keys get the default handling, so Back reaches the activity and volume keys still work.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    // If primary pointer id is still valid, make sure it is in the latest event
		if (_primaryPointerId != INVALID_POINTER_ID)
		{
			// Example: primary id 0, secondary id 1. Finger 0 lifts, so the next event holds only
			// id 1. The loop skips id 1 because it is the secondary and finds nothing, and the
			// block below promotes 1 to primary.
			if (event.findPointerIndex(_primaryPointerId) == -1)
			{
				// Primary pointer must have been lifted, pick a new one
				_primaryPointerId = INVALID_POINTER_ID;
				
				for (int i=0; i<event.getPointerCount(); i++)
				{
					if (event.getPointerId(i) != _secondaryPointerId)
					{
						_primaryPointerId = event.getPointerId(i);
						break;
					}
				}
				
				// If no pointers were found and the secondary pointer id was valid, 
				// make the secondary pointer id the primary one
				if (_primaryPointerId == INVALID_POINTER_ID && _secondaryPointerId != INVALID_POINTER_ID)
				{
					_primaryPointerId = _secondaryPointerId;
					_secondaryPointerId = INVALID_POINTER_ID;
				}
			}
		}
		
		// If secondary pointer id is still valid, make sure it is in the latest event
		if (_secondaryPointerId != INVALID_POINTER_ID)
		{
			// Secondary pointer must have been lifted, pick a new one
			if (event.findPointerIndex(_secondaryPointerId) == -1)
			{
				_secondaryPointerId = INVALID_POINTER_ID;
				
				// Picks the first pointer that is not the primary, which may be a third finger
				// already down.
				for (int i=0; i<event.getPointerCount(); i++)
				{
					if (event.getPointerId(i) != _primaryPointerId)
					{
						_secondaryPointerId = event.getPointerId(i);
						break;
					}
				}
			}
		}
	    
	    int action = event.getAction();
	    
	    switch (action & MotionEvent.ACTION_MASK) 
	    {
	        case MotionEvent.ACTION_DOWN:
	        	// A DOWN event holds only one pointer, at index 0, and its id becomes the primary.
	        	_primaryPointerId = event.getPointerId(0);
	        	JNI.QueueTouchDownEvent(event.getX(), event.getY());
	            break;
	            
	        case MotionEvent.ACTION_POINTER_DOWN:
	            // Only the step to exactly two fingers starts a two-finger gesture. A third finger
	            // going down queues nothing.
	            if (event.getPointerCount() == 2)
	            {
	            	// Whichever of the two pointers is not the primary becomes the secondary.
	            	if (event.getPointerId(1) == _primaryPointerId)
	            	{
	            		_secondaryPointerId = event.getPointerId(0);
	            	}
	            	else
	            	{
	            		_secondaryPointerId = event.getPointerId(1);
	            	}
	            	
	            	int i1 = event.findPointerIndex(_primaryPointerId);
	            	int i2 = event.findPointerIndex(_secondaryPointerId);
	            	
	            	JNI.QueueMultiTouchBeginEvent(event.getX(i1), event.getY(i1), event.getX(i2), event.getY(i2));
	            }
	            
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        	JNI.QueueTouchUpEvent(event.getX(), event.getY());
	        	
	        	// Reset pointer ids
	        	_primaryPointerId = INVALID_POINTER_ID;
	        	_secondaryPointerId = INVALID_POINTER_ID;
	            break;
	            
	        // Multi-touch
	        case MotionEvent.ACTION_POINTER_UP: 
	        	// Runs when one of two fingers lifts. The lifting pointer is still part of this
	        	// event, so both ids resolve to valid indices here. The stale id is dropped by the
	        	// repair step on the next event.
	        	if (event.getPointerCount() == 2)
	        	{
	        		int i1 = event.findPointerIndex(_primaryPointerId);
	            	int i2 = event.findPointerIndex(_secondaryPointerId);
	        		
	        		JNI.QueueMultiTouchEndEvent(event.getX(i1), event.getY(i1), event.getX(i2), event.getY(i2));
	        	}
	            break;
	            
	        case MotionEvent.ACTION_CANCEL:
	        	// Reset pointer ids
	        	_primaryPointerId = INVALID_POINTER_ID;
	        	_secondaryPointerId = INVALID_POINTER_ID;
	        	break;
	            
	        // Single or multi-touch move
	        case MotionEvent.ACTION_MOVE:
	        	// Both ids set means a two-finger move; otherwise the move is reported for the
	        	// primary pointer alone.
	        	if (_primaryPointerId != INVALID_POINTER_ID && _secondaryPointerId != INVALID_POINTER_ID)
	        	{
	        		int i1 = event.findPointerIndex(_primaryPointerId);
	            	int i2 = event.findPointerIndex(_secondaryPointerId);
	        		
	        		JNI.QueueMultiTouchMoveEvent(event.getX(i1), event.getY(i1), event.getX(i2), event.getY(i2));
	        	}
	        	else
	        	{
	        		int i = event.findPointerIndex(_primaryPointerId);
	        		JNI.QueueTouchMoveEvent(event.getX(i), event.getY(i));
	        	}
	            break;
	    }
	    
		// Returning true claims every gesture, so its later events keep arriving here.
		return true;
	}
}
