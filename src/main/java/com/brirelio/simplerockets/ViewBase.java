/*
 * Base for full-screen forms managed by ViewManager. Each instance takes a unique id at
 * construction, and subclasses are built through Create, which inflates a layout and then calls
 * OnCreate. Subclasses store a success flag, a result and an error for callers reading through
 * IRequestForm. CloseForm removes the form, so ViewManager's hide step runs the callback set by
 * SetRequestCallback.
 */
package com.brirelio.simplerockets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

public abstract class ViewBase extends RelativeLayout implements
		IViewManagerView, IRequestForm {
	private boolean _requestSuccess = true;
	private String _requestResult = "";
	private String _requestError = "";
	private String _requestData;
	private int _viewId;
	private Runnable _onHideCallback;

	public ViewBase(Context context) {
		super(context);
		Initialize();
	}

	public ViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		Initialize();
	}

	public ViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Initialize();
	}

	/**
	 * The layout's root must be a ViewBase subclass or the cast fails, and ViewManager.Initialize
	 * must have run so a context exists.
	 */
	protected static View Create(int layoutId) {
		ViewBase view = (ViewBase) View.inflate(ViewManager.GetContext(), layoutId,
				null);
		view.OnCreate();
		return view;
	}

	private void Initialize() {
		// All three constructors call this, so inflated views and views built in code both get an
		// id.
		_viewId = ViewManager.GenerateUniqueViewId();
	}

	public int GetViewId() {
		return _viewId;
	}

	public boolean IsSuccess() {
		return _requestSuccess;
	}

	public String GetRequestResult() {
		return _requestResult;
	}

	public String GetRequestError() {
		return _requestError;
	}

	public void SetRequestCallback(Runnable callback) {
		// The request callback is the hide callback, so it fires when the form leaves the screen,
		// after any result has been set.
		SetOnHideCallback(callback);
	}

	public void SetRequestData(String requestData) {
		_requestData = requestData;
	}

	public void SetOnHideCallback(Runnable callback) {
		_onHideCallback = callback;
	}

	protected void SetRequestSuccess(boolean success) {
		_requestSuccess = success;
	}

	protected void SetRequestResult(String result) {
		_requestResult = result;
	}

	protected void SetRequestError(String error) {
		_requestError = error;
	}

	protected String GetRequestData() {
		return _requestData;
	}

	public void OnShow() {
	}

	public void OnHide() {
		if (_onHideCallback != null) {
			_onHideCallback.run();
		}
	}

	abstract protected void OnCreate();
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child gets the same rectangle this layout was given, so children stack over
            // each other.
            child.layout(l, t, r, b);
        }
    }	 		
	 
    protected void CloseForm() {
    	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
    		     Context.INPUT_METHOD_SERVICE);    		
    		// Hides the keyboard before removal, while the view still has a window token.
    		imm.hideSoftInputFromWindow(getWindowToken(), 0);    	
    	ViewManager.RemoveView(this);	    	    	
    }
}
