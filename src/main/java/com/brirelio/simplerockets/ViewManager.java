/*
 * Keeps the app's screens as children of one ViewFlipper, which is set as the activity's content,
 * along with a table from view id to child index. Initialize must run first, since every other
 * method uses the flipper or the context. Public add, remove and show calls are posted to the
 * flipper's thread. They then adjust the table and call OnShow or OnHide, so only the displayed
 * view holds focus.
 */
package com.brirelio.simplerockets;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.Hashtable;

public class ViewManager {
	private static Context _context;
	private static ViewFlipper _viewFlipper;
	/**
	 * Maps a view id to its child index; rebuilt after each removal so the indices match the
	 * flipper.
	 */
	private static Hashtable<Integer, Integer> _views;
	private static Object _lock = new Object();
	private static int _currentId = 1;
	
	private ViewManager() {		
	}
	
	public static Context GetContext() {		
		return _context;
	}
	
	public static int GenerateUniqueViewId() {
		synchronized (_lock) {			
			// The lock keeps ids unique when views are built on several threads; the first id is
			// 1.
			return _currentId++;
		}
	}
	
	public static void Initialize(Activity activity) {
		_context = activity;
		_viewFlipper = new ViewFlipper(_context);
		_views = new Hashtable<Integer, Integer>();		
		
		activity.setContentView(_viewFlipper);
		
		_viewFlipper.setFocusable(true);
		_viewFlipper.setFocusableInTouchMode(true);
	}
	
	public static void AddView(final IViewManagerView view) {
		RunOnUiThread(new Runnable() {
			public void run() {
				_AddView(view);
			}			
		});		
	}	
	
	private static void _AddView(IViewManagerView view) {
		// Adding a view that is already present does nothing.
		if (!_views.containsKey(view.GetViewId())) {
			Integer index = _viewFlipper.getChildCount();
			_views.put(view.GetViewId(), index);
			_viewFlipper.addView((View) view, index);
			
			// The first child is the one the flipper already displays, so it is shown at once.
			if (index == 0) {
				OnShow(view);
			}
		}		
	}
	
	public static void RemoveView(final IViewManagerView view) {
		RunOnUiThread(new Runnable() {
			public void run() {
				_RemoveView(view);
			}			
		});		
	}
	
	private static void _RemoveView(IViewManagerView view) {
		if (_views.containsKey(view.GetViewId())) {
			Integer index = _views.get(view.GetViewId());
			
			// Only the displayed view is hidden; removing a background view needs no focus change.
			if (_viewFlipper.getDisplayedChild() == index) {
				OnHide(view);
			}
			
			_views.remove(view.GetViewId());
			_viewFlipper.removeViewAt(index);
			
			// Later children shift down one place; for example, ids 5, 6 and 7 at 0, 1 and 2
			// become 5 at 0 and 7 at 1 after removing 6.
			for (int i=0; i<_viewFlipper.getChildCount(); i++) {				
				IViewManagerView v = (IViewManagerView) _viewFlipper.getChildAt(i);
				_views.put(v.GetViewId(), i);
			}	
			
			if (_viewFlipper.getChildCount() > 0) {
				// After removal, whatever child the flipper now displays is shown again, since the
				// old one may have been the one removed.
				IViewManagerView v =  (IViewManagerView) _viewFlipper.getChildAt(_viewFlipper.getDisplayedChild());
				OnShow(v);
			}
		}
	}
	
	public static void ShowView(final IViewManagerView view) {
		ShowView(view, false);
	}
	
	public static void ShowView(final IViewManagerView view, final boolean removeCurrentView) {
		RunOnUiThread(new Runnable() {			
			@Override
			public void run() {
				_ShowView(view, removeCurrentView);				
			}
		});
	}
	
	private static void _ShowView(IViewManagerView view, boolean removeCurrentView) {
		if (_viewFlipper.getChildCount() > 0) {
			int currentViewIndex = _viewFlipper.getDisplayedChild();
			IViewManagerView currentView = (IViewManagerView)_viewFlipper.getChildAt(currentViewIndex);
			if (removeCurrentView) {		
				// Removal runs first, so the new view's index is taken after reindexing.
				_RemoveView(currentView);
			} else if (currentView.GetViewId() != view.GetViewId()) {
				OnHide(currentView);
			}
		}
			
		_AddView(view);
		
		Integer index = _views.get(view.GetViewId());
		// Skips OnShow when the view is already displayed, such as a first child that _AddView has
		// just shown.
		if (_viewFlipper.getDisplayedChild() != index) {
			_viewFlipper.setDisplayedChild(index);	
			OnShow(view);
		}			
	}
	
	public static void RunOnUiThread(Runnable runnable) {
		_viewFlipper.post(runnable);
	}
	
	private static void OnShow(IViewManagerView view) {
		View v = (View)view;		
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		view.OnShow();
	}
	
	private static void OnHide(IViewManagerView view) {
		View v = (View)view;
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		v.clearFocus();
		view.OnHide();
	}	
}
