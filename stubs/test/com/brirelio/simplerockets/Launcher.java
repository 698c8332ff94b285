package com.brirelio.simplerockets;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The phone's part, not the app's: starts MainActivity on Robolectric as a launcher would, with
 * the VIEW URI of -Duri when given, and prints what reached the engine and any dialog's message.
 * Run it with: mvn test -Dtest=Launcher [-Duri=simplerockets://CODE | -Duri=file:///path/to/mod]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	/** The external folder that MainActivity copies the assets into. */
	public static File ExternalFiles()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.brirelio.simplerockets.fhp/files");
	}

	/**
	 * A phone lists only top-level asset names; Robolectric also lists the framework's assets
	 * with their folders, so those folders are made in the storage location, as they stand on a
	 * phone's storage. Returns the storage folder.
	 */
	public static File ProvideAssetFolders(File storage) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		storage.mkdirs();
		for (String asset : context.getAssets().list(""))
			new File(storage, asset).getParentFile().mkdirs();
		return storage;
	}

	/** Creates, starts, resumes and shows MainActivity with the intent, then runs what was posted. */
	public static ActivityController<MainActivity> Start(Intent intent)
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	public static Intent View(String uri)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (uri != null)
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
		return intent;
	}

	/** The message of the latest dialog shown, or null for none. */
	public static String DialogMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Starts MainActivity with the VIEW URI (null for none) on storage that holds the asset folders. */
	public static ActivityController<MainActivity> Launch(String uri) throws Exception
	{
		ProvideAssetFolders(ExternalFiles());
		return Start(View(uri));
	}

	@Test
	public void run() throws Exception
	{
		Launch(System.getProperty("uri"));
		System.out.println("reached the engine: " + NativeModule.Calls());
		System.out.println("dialog: " + DialogMessage());
	}
}
