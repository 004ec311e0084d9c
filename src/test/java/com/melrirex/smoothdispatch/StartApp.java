/*
 * Prepares the Robolectric application as a phone would be and opens the manifest's launcher
 * activity; the tests call start, and the start test renders the opened screen to a PNG. start
 * writes the setup string to the app's private config.txt, sets the phone number, names each
 * network, mounts external storage, registers MediaScanner under the media authority and registers
 * a capture-capable camera activity, all before the activity is built.
 */
package com.melrirex.smoothdispatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric plays the phone, this class does the phone's part and opens the manifest's
 * launcher activity. Run it with {@code mvn test -Dtest=StartApp}; it saves the screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** What a phone holds: the setup file the other screens write, its number,
	 * named networks, storage, a media scanner and a camera. */
	static Activity start(String config) throws Exception {
		// Every call in one test shares this application; MODE_PRIVATE truncates config.txt, so
		// each call replaces the setup.
		Application app = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = app.openFileOutput("config.txt", Context.MODE_PRIVATE)) {
			out.write(config.getBytes(StandardCharsets.UTF_8));
		}
		// The tests expect these digits as 5551234567 in the photo name.
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("555-123-4567");

		for (NetworkInfo network : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			// Sets each NetworkInfo's type name from its type, so TYPE_MOBILE reports "MOBILE".
			ReflectionHelpers.setField(network, "mTypeName", ConnectivityManager.getNetworkTypeName(network.getType()));
		}

		// Mounted storage lets the app's external-storage checks pass.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Calls to the MediaStore authority reach MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		// Implicit activity intents resolve only to activities whose filter has CATEGORY_DEFAULT,
		// so the capture intent needs it to find this camera.
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(camera);
		packages.addIntentFilterForActivity(camera, capture);

		// Resolved from the manifest's MAIN/LAUNCHER entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and becoming visible.
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** The phone's media scanner: it indexes each file under its own Uri, which the camera is handed. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * The path comes in as the call's argument and goes back as a file Uri under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}
		/**
		 * Returning true marks the provider as loaded; every other operation does nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void start() throws Exception {
		// Read relative to the working directory and trimmed, so a trailing newline stays out of
		// the setup string.
		String config = new String(Files.readAllBytes(Paths.get("stubs/config.txt")), StandardCharsets.UTF_8).trim();
		View screen = start(config).getWindow().getDecorView();
		// Native graphics mode makes draw produce real pixels at the decor view's size.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// Overwritten on every run.
		File png = new File("target/additionalimages.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen: " + png.getAbsolutePath());
	}
}
