/*
 * Starts the game. It copies bundled assets to a storage folder, starts native code with that
 * folder and whatever the launch intent points to, then shows the game view and an on-screen
 * keyboard. The folder path is saved in instance state and reused after recreation only if a check
 * finds the assets still there. Lifecycle calls are forwarded to native code and to an imported
 * library, and Back goes to native code instead of closing the activity. Static fields expose the
 * current activity and context to other classes such as JNI.
 */
package com.brirelio.simplerockets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.littleDog.LittleDog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity 
{
	// To get the application context where necessary
	public static Context _applicationContext;
	/**
	 * Set at the very start of onCreate, because code run during onCreate, such as ShowError,
	 * reaches the activity through Instance().
	 */
	public static MainActivity _instance;	
	private StoreManager _storeManager;
	/**
	 * Folder holding the copied assets. It always ends in "/", and is "error/" when neither
	 * location could be written.
	 */
	private String _storageLocation;
	
	private GameKeyboardView _keyboardView;
	
	RelativeLayout _layoutRoot;
	private Keyboard _keyboard;
	
	public StoreManager GetStoreManager()
	{
		return _storeManager;
	}

	public void ShowKeyboard(boolean show) 
	{
		// Shift is turned on at every show, so the first letter typed is uppercase.
		if (show)
		{
			// Show the keyboard with shift enabled
			_keyboardView.setVisibility(View.VISIBLE);
			
			_keyboardView.enableShift(true);
		}
		else
		{
			_keyboardView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{                
		// Set application instance
		_applicationContext = getApplicationContext();
		_instance = this;
		
		try
		{	
			// Enable fullscreen
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Window features must be requested before any content is added, so this runs at the
			// top of onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			super.onCreate(savedInstanceState);
		
			// Assets are copied again on first launch, when the bundle has no path, or when any
			// checked file is missing there. Otherwise the saved path is reused as is.
			if (savedInstanceState == null || !savedInstanceState.containsKey("_storageLocation") || VerifyAssetStorage(savedInstanceState.getString("_storageLocation")) == false)
			{
				_storageLocation = WriteAssetsToStorage();
			}
			else
			{
				_storageLocation = savedInstanceState.getString("_storageLocation");
			}
			
			ViewManager.Initialize(this);
			
			// Exact model-name match; the result is passed to native Initialize.
			boolean isKindleFire = Build.MODEL.equals("Kindle Fire");
			
			Intent intent = getIntent();
			
			if (Intent.ACTION_VIEW.equals(intent.getAction()))
			{
				String u = intent.getData().toString();
				if (u.startsWith("simplerockets://"))
				{
					String gameCode = u.replace("simplerockets://", "");

					Log.d("SimpleRockets", "Loading game code: " + gameCode);

    				JNI.Initialize(gameCode, _storageLocation, "", isKindleFire);
				}
				else if (u.startsWith("file:/"))
				{
					Log.d("SimpleRockets", "Loading file: " + u);

    				int len;
            	    // Content is read through the resolver. File f only supplies the last path
            	    // segment as the name, so "file:/sdcard/x/ship.xml" is copied to
            	    // tempmods/ship.xml.
            	    InputStream input = getContentResolver().openInputStream(intent.getData());
            	    
            	    File f = new File(u);
            	    
            	    File mods = new File(_storageLocation + "/tempmods");
            	    if (!mods.exists())
            	   		mods.mkdir();
            	    
            	    File saveFile = new File(mods.getAbsolutePath() + "/" + f.getName());
            	    Log.d("SimpleRockets", saveFile.getAbsolutePath());
            	    
            	    // An earlier copy with the same name is deleted and recreated.
            	    if (saveFile.exists())
            	    	saveFile.delete();
            	    saveFile.createNewFile();
            	    
            	    Log.d("SimpleRockets", "Created: " + saveFile.getAbsolutePath());
            	    
            	    FileOutputStream fout = new FileOutputStream(saveFile);
	            
            	    byte[] buffer = new byte[1024];

            	    // read returns -1 at end of stream, and each write copies only the len bytes
            	    // just read.
            	    while((len = input.read(buffer)) != -1){
            	    		fout.write(buffer, 0, len);
            	    } 
            	    fout.flush(); 
            	    fout.close(); 
            	    input.close();
            	    
            	    // Native code receives the path of the local copy, not the intent's URI.
            	    JNI.Initialize("", _storageLocation, saveFile.getAbsolutePath(), isKindleFire);
				}
				else
				{
					Log.d("SimpleRockets", "Unknown intent: " + u);
					
					JNI.Initialize("", _storageLocation, "", isKindleFire);
				}
			}
			else
			{
				JNI.Initialize("", _storageLocation, "", isKindleFire);
			}
	    	
	    	// The game view is built only after native Initialize has been called.
	    	GameViewWrapper gameViewWrapper = GameViewWrapper.Create();
	    	ViewManager.ShowView(gameViewWrapper);
	    	
	    	_layoutRoot = gameViewWrapper.findViewById(R.id.layoutRoot);
	    	
	        // The keyboard must be set on the view before GameKeyboardView.getShiftKey runs, since
	        // that method reads getKeyboard().
	        _keyboard = new Keyboard(this, R.layout.keyboard);
	        
	        _keyboardView = gameViewWrapper.findViewById(R.id.keyboard_view);
	        _keyboardView.setKeyboard(_keyboard);
	        
	    	// Initialize store for IAP support
	    	_storeManager = new StoreManager(this);
		}
		catch (Exception e)
		{
			// Any failure here, including reading a launched file, shows a dialog that closes the
			// activity when dismissed.
			e.printStackTrace();
			MainActivity.ShowError("A fatal error occurred!\n" + e.getMessage(), true);
		}
	}
	
	@Override
	public void onDestroy()
	{
    	super.onDestroy();
    	
    	// Runs after super.onDestroy. There is no store when onCreate failed before making it.
    	if (_storeManager != null)
    		_storeManager.OnActivityDestroyed();
	}
	
	public static Context GetApplicationContext()
	{
		return _applicationContext;
	}
	
	public static MainActivity Instance()
	{
		return _instance;
	}	
	
	public void SetAdVisibility(boolean isVisible)
	{
	}

	@Override
	protected void onPause() 
	{
		    super.onPause();
		    LittleDog.onPause(this);
	}
	 
	@Override
	protected void onResume() 
	{
		    super.onResume();
		    LittleDog.onResume(this);
	}

	@Override
	protected void onStart() 
	{
	      super.onStart();
	      LittleDog.onCreate(this);
	}

	@Override
	protected void onStop() 
	{
		// Native code is told to stop before the platform's own stop handling; onRestart below
		// tells native code before calling super in the same way.
		JNI.StopApplication();
		
		super.onStop();
	}
	
	@Override
	protected void onRestart()
	{
		JNI.RestartApplication();
		
		super.onRestart();
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
	{
        // Saves the path so onCreate can reuse it after recreation instead of copying again.
        savedInstanceState.putString("_storageLocation", _storageLocation);

        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {    	
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	public static void ShowError(final String errorMessage, final boolean killApp)
	{
		// Builds the dialog on the UI thread, so this can be called from any thread. The current
		// instance both posts the work and serves as the dialog's context.
		Instance().runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.Instance());
				builder.setMessage(errorMessage);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
           			public void onClick(DialogInterface dialog, int id) 
           			{
           				// Only errors marked as fatal close the activity when OK is pressed.
           				if (killApp)
           					MainActivity.Instance().finish();
           			}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});		
	}
	
	// Returns path to the asset storage location
	private String WriteAssetsToStorage()
	{
		boolean fSuccess = true;
				
		// First attempt to store assets in SD folder
		File directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.brirelio.simplerockets.fhp/");           
				
		try 
		{
			directory.mkdir();					
		
			File files = new File(directory, "files");
		
			files.mkdir();					
			directory = files;
					
			// list("") returns only top-level asset names. Only the listed extensions are copied,
			// and each copy overwrites an existing file of the same name.
			String[] assets = getAssets().list("");
			
			for (String asset : assets)
			{
				if (asset.endsWith(".txt") || asset.endsWith(".png") || asset.endsWith(".xml") || asset.endsWith(".ang") || asset.endsWith(".fnt") || asset.endsWith(".wav"))
        		{
        			InputStream is = getAssets().open(asset);
         
            		File file = new File(directory, asset);
            		
            		// Create a new file output stream
            		FileOutputStream fos = new FileOutputStream(file);
            		byte[] buffer = new byte[8192];
             
            		// get the bytes from the "is" InputStream into the buffer and write to the "fos" OutputStream
            		int bytesRead;
            		while((bytesRead = is.read(buffer, 0, buffer.length)) > 0){
            			fos.write(buffer, 0, bytesRead);
            		}
         
            		fos.flush();
            		fos.close();
            		is.close();
        		}
			}			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();			
			fSuccess = false;
		}
		
		// The fallback repeats the same copy loop into getFilesDir().
		if (fSuccess == false)
		{	
			// Attempt to store assets in internal storage instead
			directory = getFilesDir();           
				
			try 
			{
				directory.mkdir(); 
							
				String[] assets = getAssets().list("");
				
				for (String asset : assets)
				{
					if (asset.endsWith(".txt") || asset.endsWith(".png") || asset.endsWith(".xml") || asset.endsWith(".ang") || asset.endsWith(".fnt") || asset.endsWith(".wav"))
            		{
            			InputStream is = getAssets().open(asset);
             
                		File file = new File(directory, asset);
                		
                		// Create a new file output stream
                		FileOutputStream fos = new FileOutputStream(file);
                		byte[] buffer = new byte[8192];
                 
                		// get the bytes from the "is" InputStream into the buffer and write to the "fos" OutputStream
                		int bytesRead;
                		while((bytesRead = is.read(buffer, 0, buffer.length)) > 0){
                			fos.write(buffer, 0, bytesRead);
                		}
             
                		fos.flush();
                		fos.close();
                		is.close();
            		}
				}
				
				fSuccess = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();			
				fSuccess = false;
			}
		}
		
		String storagePath = "";
		if (!fSuccess)
		{
			MainActivity.ShowError("Unable to access the internal or external storage.", true);
			
			storagePath = "error";
		}
		else
		{
			storagePath = directory.toString();
		}
		
		// Example: ".../files" becomes ".../files/"; a path that already ends in "/" is left
		// unchanged.
		if (!storagePath.endsWith("/") )
		{
			storagePath = storagePath + "/";
		}
		
		return storagePath;
	}
	
	// Returns true if asset storage location is valid
	private boolean VerifyAssetStorage(String storageLocation)
	{
		boolean fSuccess = true;
		
		try
		{
			String[] assets = getAssets().list("");
			
			for (String asset : assets)
			{
				// Checks the same extensions as the copy except .xml, so a missing .xml file alone
				// does not trigger a new copy.
				if (asset.endsWith(".txt") || asset.endsWith(".png") || asset.endsWith(".ang") || asset.endsWith(".fnt") || asset.endsWith(".wav"))
        		{
					File assetFile = new File(storageLocation, asset);
					
					// A single missing file fails the check and stops the scan.
					if (!assetFile.exists())
					{
						fSuccess = false;
						break;
					}
        		}
			}
		}
		catch (Exception e)
		{
			fSuccess = false;
			
			e.printStackTrace();
		}
		
		return fSuccess;
	}
	
	// Forwards in-app purchase results to the store manager
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Only request codes 1000 to 1999 go to the store manager; other results are ignored.
    	if (requestCode >= 1000 && requestCode < 2000)
    		_storeManager.OnPurchaseResult(requestCode, resultCode, data);
    }
   
    @Override
    public void onBackPressed()
    {
    	// Not calling super keeps Back from finishing the activity, so native code decides how
    	// Back is handled.
    	JNI.QueueBackButtonEvent();
    }
}
