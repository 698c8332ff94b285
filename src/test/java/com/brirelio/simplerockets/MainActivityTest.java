/*
 * Starts MainActivity through Launcher under several launch URIs and storage states. Each test
 * checks the Initialize call the engine receives, the assets copied to storage, and the views and
 * dialogs shown. It also checks how back, stop, restart and error dialogs reach the engine or end
 * the activity. Each test clears NativeModule's static record first and reads Initialize through
 * initialized, which insists it was made exactly once. Its arguments are, in order, the game code,
 * the storage directory with a trailing slash, the mod file path, and a flag that is false in
 * every test here.
 */
package com.brirelio.simplerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Holds a mod file outside the app's storage, as a download would be.
	 */
	@Rule public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void clear()
	{
		NativeModule.Clear();
	}

	private static Object[] initialized()
	{
		// Exactly one Initialize is allowed, so a second start in the same test needs a Clear
		// first.
		assertEquals(1, NativeModule.Calls("Initialize").size());
		return NativeModule.Calls("Initialize").get(0).args;
	}

	/** Every asset with a checked ending, and no other, stands in the folder. */
	private static void assertCopied(File folder) throws Exception
	{
		int copied = 0;
		for (String asset : RuntimeEnvironment.getApplication().getAssets().list(""))
		{
			// Only these endings count as game assets; the rest of the listing, including
			// Robolectric's framework assets, must not be copied.
			boolean checked = asset.matches(".*\\.(txt|png|xml|ang|fnt|wav)");
			assertEquals(asset, checked, new File(folder, asset).exists());
			copied += checked ? 1 : 0;
		}
		// Guards against an empty asset list, which would let the loop pass with nothing checked.
		assertTrue(copied > 0);
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void startCopiesAssetsInitialisesEngineAndShowsGameView() throws Exception
	{
		File files = Launcher.ProvideAssetFolders(Launcher.ExternalFiles());
		MainActivity activity = Launcher.Start(Launcher.View(null)).get();

		// No game code, the external folder with a trailing slash, and no mod file.
		assertArrayEquals(new Object[] { "", files.getPath() + "/", "", false }, initialized());
		assertCopied(files);
		View keyboard = activity.findViewById(R.id.keyboard_view);
		assertEquals(View.GONE, keyboard.getVisibility());
		// The keyboard sits two levels below the first GameViewWrapper and stays hidden until the
		// engine asks for it.
		assertTrue(keyboard.getParent().getParent() instanceof GameViewWrapper);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNotNull(activity.GetStoreManager());
		assertNull(Launcher.DialogMessage());
	}

	@Test
	public void unusableExternalStorageFallsBackToInternalThenToError() throws Exception
	{
		// A plain file where the app's external data folder belongs keeps its files folder from
		// being made, so external storage is unusable.
		File external = Launcher.ExternalFiles().getParentFile();
		external.getParentFile().mkdirs();
		assertTrue(external.createNewFile());

		// The internal files folder has no asset folders yet, so copying fails there too: the
		// engine gets "error/" and a dialog reports it.
		Launcher.Start(Launcher.View(null));
		assertEquals("error/", initialized()[1]);
		assertEquals("Unable to access the internal or external storage.", Launcher.DialogMessage());

		NativeModule.Clear();
		// Once internal storage holds the asset folders, the next start falls back to it and
		// copies the assets there.
		File internal = Launcher.ProvideAssetFolders(RuntimeEnvironment.getApplication().getFilesDir());
		Launcher.Start(Launcher.View(null));
		assertEquals(internal.getPath() + "/", initialized()[1]);
		assertCopied(internal);
	}

	@Test
	public void gameLinkInitialisesWithGameCode() throws Exception
	{
		// The host of a simplerockets URI becomes the game code, and no mod file is passed.
		Launcher.Launch("simplerockets://ABC123");

		assertEquals("ABC123", initialized()[0]);
		assertEquals("", initialized()[2]);
	}

	@Test
	public void modFileReplacesOlderCopyInTempMods() throws Exception
	{
		File files = Launcher.ProvideAssetFolders(Launcher.ExternalFiles());
		File mod = temp.newFile("rocket.xml");
		Files.write(mod.toPath(), "new mod".getBytes(StandardCharsets.UTF_8));
		File copy = new File(files, "tempmods/rocket.xml");
		copy.getParentFile().mkdirs();
		// The older copy is longer than the new mod, so reading back exactly "new mod" shows the
		// copy was truncated; writing over it in place would leave "new modr and longer copy".
		Files.write(copy.toPath(), "an older and longer copy".getBytes(StandardCharsets.UTF_8));

		Launcher.Start(Launcher.View(Uri.fromFile(mod).toString()));

		assertEquals("new mod", read(copy));
		// The engine gets the copied path, not the original URI, as the file name.
		assertEquals(copy.getPath(), initialized()[2]);
		assertEquals("", initialized()[0]);
	}

	@Test
	public void unknownUriStartsPlainGame() throws Exception
	{
		// A content URI is neither a game link nor a file, so the game starts as if launched with
		// no URI.
		MainActivity activity = Launcher.Launch("content://downloads/rocket.xml").get();

		assertArrayEquals(new Object[] { "", Launcher.ExternalFiles().getPath() + "/", "", false }, initialized());
		assertFalse(activity.isFinishing());
		assertNull(Launcher.DialogMessage());
	}

	@Test
	public void recreationReusesStorageOnlyWhileEveryAssetIsThere() throws Exception
	{
		File files = Launcher.ProvideAssetFolders(Launcher.ExternalFiles());
		ActivityController<MainActivity> first = Launcher.Start(Launcher.View(null));
		Bundle saved = new Bundle();
		first.saveInstanceState(saved);
		// The saved state keeps the storage location, trailing slash included.
		assertEquals(files.getPath() + "/", saved.getString("_storageLocation"));

		File marked = null, missing = null;
		// Takes the first two PNG assets: one to mark with new content and one to delete.
		for (String asset : first.get().getAssets().list(""))
			if (asset.endsWith(".png"))
			{
				if (marked == null) marked = new File(files, asset);
				else missing = new File(files, asset);
			}
		Files.write(marked.toPath(), "kept".getBytes(StandardCharsets.UTF_8));

		// With every asset still there, recreation reuses the saved location and copies nothing,
		// so the marked file keeps "kept".
		Robolectric.buildActivity(MainActivity.class, Launcher.View(null)).create(saved);
		assertEquals("kept", read(marked));

		missing.delete();
		// One missing asset makes recreation copy everything again, which overwrites the mark and
		// restores the deleted file.
		Robolectric.buildActivity(MainActivity.class, Launcher.View(null)).create(saved);
		assertNotEquals("kept", read(marked));
		assertTrue(missing.exists());
	}

	@Test
	public void backReachesEngineAndActivityStays() throws Exception
	{
		MainActivity activity = Launcher.Launch(null).get();
		// GameView must hold focus for the key events to reach it.
		assertTrue(GameView.Instance().requestFocus());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		// Press and release together give one back event, and the activity does not finish on
		// back.
		assertEquals(1, NativeModule.Calls("QueueBackButtonEvent").size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void stopAndRestartReachEngine() throws Exception
	{
		ActivityController<MainActivity> controller = Launcher.Launch(null);

		// Stop must follow pause in the lifecycle.
		controller.pause().stop();
		assertEquals(1, NativeModule.Calls("StopApplication").size());
		controller.restart();
		assertEquals(1, NativeModule.Calls("RestartApplication").size());
	}

	@Test
	public void errorDialogFinishesActivityOnlyWhenFatal() throws Exception
	{
		MainActivity activity = Launcher.Launch(null).get();

		MainActivity.ShowError("soft", false);
		// The dialog is posted to the main looper, so idle shows it; the idle after the click runs
		// the button's handler.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("soft", Launcher.DialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		MainActivity.ShowError("fatal", true);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the fatal error's OK finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
