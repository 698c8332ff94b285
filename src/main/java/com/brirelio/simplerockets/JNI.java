/*
 * Bridges Java and the native game module in both directions. The static block loads the
 * NativeModule library when the class is first used. The native methods carry rendering,
 * lifecycle, input and request results into native code. The static Java methods are calls from
 * native code, routed mostly through MainActivity's current instance and its store manager.
 */
package com.brirelio.simplerockets;

import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

public class JNI 
{
	// Native methods
	public native static void DrawFrame();
	public native static void SurfaceCreated();
	public native static void SurfaceChanged(int width, int height);
	public native static void Initialize(String gameCode, String directory, String fileName, boolean isKindleFire);
	public native static void StopApplication();
	public native static void RestartApplication();
	public native static void RequestComplete(int requestId, byte[] data, int dataLength);
	public native static void RequestFail(int requestId, String errorMessage);
	public native static void QueueKeyEvent(char c, boolean isEnter, boolean isDelete);
	public native static void QueueTouchDownEvent(float x, float y);
	public native static void QueueTouchUpEvent(float x, float y);
	public native static void QueueTouchMoveEvent(float x, float y);
	public native static void QueueMultiTouchBeginEvent(float x1, float y1, float x2, float y2);
	public native static void QueueMultiTouchEndEvent(float x1, float y1, float x2, float y2);
	public native static void QueueMultiTouchMoveEvent(float x1, float y1, float x2, float y2);
	public native static void QueueBackButtonEvent();
	public native static String InvokeOperation(String function, String data, String data2, String data3);
	
	// JAVA methods
	public static String NewUUID()
	{
		return UUID.randomUUID().toString();
	}
	
	public static int InitializeStore(String ids)
	{
		// The store setup returns nothing, so this method always returns 0.
		MainActivity.Instance().GetStoreManager().InitializeStore(ids);

		return 0;
	}

	public static int BuyProduct(String id)
	{
		return MainActivity.Instance().GetStoreManager().BuyProduct(id);
	}

	public static int GetTransactionState(int transactionId)
	{
		return MainActivity.Instance().GetStoreManager().GetTransactionState(transactionId);
	}

	public static boolean IsProductPurchased(String id)
	{
		return MainActivity.Instance().GetStoreManager().IsProductPurchased(id);
	}

	public static String GetProductPrice(String id)
	{
		return MainActivity.Instance().GetStoreManager().GetProductPrice(id);
	}
	
	/**
	 * Posts to the UI thread, so the keyboard's visibility is changed there no matter which thread
	 * calls this.
	 */
	public static void ShowKeyboard(final boolean show)
	{
		ViewManager.RunOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				MainActivity.Instance().ShowKeyboard(show);				
			}
		});
	}
	
	public static void OpenWebsite(String url)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		MainActivity.Instance().startActivity(i);
	}
	
	public static void SendEmail(String recipient, String cc, String subject, String body)
	{
		try
		{
		    Intent send = new Intent(Intent.ACTION_SENDTO);
		    
		    // Every part is encoded, so an ampersand or hash stays in its field.
		    String uriText = "mailto:" + Uri.encode(recipient, "@,") + 
		    			     "?cc=" + Uri.encode(cc, "@,") + 
		    			     "&subject=" + Uri.encode(subject) + 
		    			     "&body=" + Uri.encode(body);
		    
		    Uri uri = Uri.parse(uriText);
			
		    send.setData(uri);
		    
		    MainActivity.Instance().startActivity(send);
		}
		catch (Exception e)
		{
			// startActivity throws when no activity can handle mailto. This reports the failure
			// without closing the app.
			MainActivity.ShowError("No email apps were found.", false);
		}
	}
	
	public static void StartRequest(int requestId, String requestData, String requestParams)
	{
		// requestData picks the handler and requestParams is its argument: the URL argument for
		// WebRequest, and "Show" or any other value for ManageAd.
		if (requestData.equals("WebRequest"))
		{
	    	WebRequest request = new WebRequest();
	    	request.GetContentsOfUrl(requestId, requestParams);
	    }
	    else if (requestData.startsWith("FormRequest:"))
	    {
	    	// Form requests are ignored
	    }
	    else if (requestData.equals("ManageAd"))
	    {
	    	// Any value other than "Show" hides the ad.
	    	if (requestParams.equals("Show"))
	    	{
	    		MainActivity.Instance().SetAdVisibility(true);
	    	}
	    	else
	    	{
	    		MainActivity.Instance().SetAdVisibility(false);
	    	}
	    }
	}
	
	public static void QuitApp()
	{
		MainActivity.Instance().finish();
	}

	// Load native library
	static 
	{
		// Runs once when the class loads, before any native method can be called.
		System.loadLibrary( "NativeModule" );
	}
}
