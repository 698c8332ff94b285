/*
 * Key listener that passes the first Back press to another view: it moves focus there and
 * dispatches the event to it. Repeated Back presses and all other keys return false and get
 * default handling.
 */
package com.brirelio.simplerockets;

import android.view.KeyEvent;
import android.view.View;

public class OnBackKeyRedirector implements View.OnKeyListener
{
    private View _redirectView;

    public OnBackKeyRedirector(View redirectView) 
    {
        _redirectView = redirectView;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) 
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
        {
            v.clearFocus();
            _redirectView.requestFocus();
            return _redirectView.dispatchKeyEvent(event);
        }
        
        return false;
    }
}
