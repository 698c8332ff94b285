/*
 * Gives ViewManager a view's id and the hooks that run as the view is shown and hidden.
 */
package com.brirelio.simplerockets;

/**
 * A view that ViewManager can show, switch to and remove. Implementations are Views.
 */
public interface IViewManagerView
{
	int GetViewId();
	void OnShow();
	void OnHide();
}
