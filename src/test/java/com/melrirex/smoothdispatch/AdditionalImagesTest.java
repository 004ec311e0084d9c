/*
 * Drives the launcher screen through Robolectric against the local FleetPortal, which is started
 * once before all tests and stopped after them. Each test writes a setup string through
 * StartApp.start, fills in and submits the form, then checks toasts, view visibility, the query
 * the portal received, the camera intent and the uploaded file. send fills the form, photo and
 * shoot read the camera intent's output Uri, and upload hands the photo back and waits on the main
 * looper. A security manager records System.exit statuses in exits, so tests that check exits
 * clear it first.
 */
package com.melrirex.smoothdispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import fleetportal.FleetPortal;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdditionalImagesTest {
	/**
	 * The tests show this setup sends driverid=42 to the portal and puts Driver_42_7 in the photo
	 * name.
	 */
	static final String DRIVER = "acme|driver|42|7";
	/**
	 * The same toast appears for mismatched order entries, for no chosen type and for a failed
	 * upload.
	 */
	static final String UNSUCCESSFUL = "Upload unsuccessful, please check your data and try again.";
	/** The statuses the app asked System.exit for; the exit itself is refused to keep the test JVM. */
	static final List<Integer> exits = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void portal() throws Exception {
		// Every permission check passes, so installing this manager blocks nothing except the
		// exit.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkExit(int status) {
				// The status is recorded before the throw, so it survives even though the throw
				// unwinds the app's exit call.
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		// Opens the HTTP confirm page and the FTP upload target that the app contacts during the
		// tests.
		FleetPortal.start();
	}

	@AfterClass
	public static void closePortal() {
		FleetPortal.stop();
		// Removed only after the portal stops, so exits are intercepted for this class alone.
		System.setSecurityManager(null);
	}

	/**
	 * Appends one character at a time so per-keystroke handling on the field runs at each step;
	 * typing "12.555" into Tonnage this way yields "12.55".
	 */
	static void type(Activity screen, int id, String text) {
		EditText field = screen.findViewById(id);
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
		}
	}

	/** Chooses the type, types the order twice and the tonnage and ticket, and sends. */
	static Activity send(String config, int type, String order, String again) throws Exception {
		Activity screen = StartApp.start(config);
		// A type of 0 clicks no type button; the tests expect that to end in the unsuccessful
		// toast and no camera.
		if (type != 0) {
			screen.findViewById(type).performClick();
		}
		type(screen, R.id.Order1, order);
		type(screen, R.id.Order2, again);
		type(screen, R.id.Tonnage, "12");
		type(screen, R.id.Ticket, "T9");
		screen.findViewById(R.id.button).performClick();
		return screen;
	}

	static String photo(Activity screen) {
		// Takes the next for-result intent off the activity's queue, so each call consumes one
		// camera launch.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// MediaScanner answers with file Uris, so getPath is a plain filesystem path.
		return camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath();
	}

	/** The camera's part: saves a small JPEG under the name the app asked for. */
	static File shoot(Intent camera) throws Exception {
		File taken = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
		try (FileOutputStream out = new FileOutputStream(taken)) {
			// An 8x8 bitmap compressed to JPEG, so the file begins with the bytes FF D8 that the
			// upload test reads back.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return taken;
	}

	/** Hands the photo back to the app and waits for the upload to close the app or say why not. */
	static void upload(Activity screen, Intent camera) throws Exception {
		// Delivers RESULT_OK for the camera intent, as a camera returning after a shot would.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// Stops at the first recorded exit, the first toast, or after 200 rounds of 50 ms, about
		// 10 seconds; idling lets posted main-thread work run between sleeps.
		for (int wait = 0; exits.isEmpty() && ShadowToast.shownToastCount() == 0 && wait < 200; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void opensTheFormWithExitInTheMenuAndIgnoresBack() throws Exception {
		Activity screen = StartApp.start(DRIVER);
		for (int id : new int[] {R.id.misc, R.id.div, R.id.det, R.id.pod, R.id.Order1, R.id.Order2, R.id.button}) {
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		}
		// Tonnage stays hidden until the POD type is chosen.
		assertEquals(View.GONE, screen.findViewById(R.id.Tonnage).getVisibility());
		PopupMenu menu = new PopupMenu(screen, screen.findViewById(R.id.button));
		// The popup only supplies an empty Menu for the activity to fill.
		screen.onCreateOptionsMenu(menu.getMenu());
		assertEquals("Exit", menu.getMenu().findItem(R.id.exit).getTitle().toString());
		screen.onBackPressed();
		assertFalse(screen.isFinishing());

		// With no phone number set, the activity built directly still shows its button.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(null);
		screen = Robolectric.buildActivity(AdditionalImages.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button).getVisibility());
	}

	@Test
	public void podShowsTonnageAndTicketTheOthersHideThem() throws Exception {
		Activity screen = StartApp.start(DRIVER);
		// POD alternates with each other type so both the show and the hide transitions are
		// checked.
		for (int type : new int[] {R.id.pod, R.id.misc, R.id.pod, R.id.div, R.id.pod, R.id.det}) {
			screen.findViewById(type).performClick();
			int shown = type == R.id.pod ? View.VISIBLE : View.GONE;
			assertEquals(shown, screen.findViewById(R.id.Tonnage).getVisibility());
			assertEquals(shown, screen.findViewById(R.id.txtTicket).getVisibility());
		}
	}

	@Test
	public void tonnageWarnsAboveThirtyAndKeepsTwoDecimalsUntilDel() throws Exception {
		Activity screen = StartApp.start(DRIVER);
		// 35 exceeds the limit, so typing it toasts at once.
		type(screen, R.id.Tonnage, "35");
		assertEquals("Tonnage must be below 30", ShadowToast.getTextOfLatestToast());

		screen = StartApp.start(DRIVER);
		EditText tonnage = screen.findViewById(R.id.Tonnage);
		type(screen, R.id.Tonnage, "12.555");
		assertEquals("12.55", tonnage.getText().toString());
		// After a DEL key, setText keeps four decimals and a lone point is accepted.
		tonnage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		tonnage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		tonnage.setText("12.5555");
		assertEquals("12.5555", tonnage.getText().toString());
		tonnage.setText(".");
		assertEquals(".", tonnage.getText().toString());
	}

	@Test
	public void exitClosesTheApp() throws Exception {
		exits.clear();
		// The menu's exit reaches the security manager, which throws; catching it lets the test
		// read the recorded status 0.
		try {
			shadowOf(StartApp.start(DRIVER)).clickMenuItem(R.id.exit);
		} catch (SecurityException expected) {
		}
		assertEquals(List.of(0), exits);
	}

	@Test
	public void aConfirmedOrderHidesTheFormAndOpensTheCamera() throws Exception {
		Activity screen = send(DRIVER, R.id.pod, "1001", "1001");
		assertEquals("driverid=42&order=1001", FleetPortal.lastQuery);
		assertEquals(View.GONE, screen.findViewById(R.id.button).getVisibility());
		// The name joins order 1001, tonnage 12, ticket T9, role and ids from DRIVER, the digits
		// of StartApp's phone number and the type suffix.
		assertTrue(photo(screen).endsWith("/Pictures/SmoothDispatch/1001_12_T9_Driver_42_7_5551234567_PODD.jpg"));

		// A broker setup sends brokerid=7 and adds the email to the photo name.
		screen = send("acme|broker|x|y|7|ann@example.com", R.id.misc, "2001", "2001");
		assertEquals("brokerid=7&order=2001", FleetPortal.lastQuery);
		assertTrue(photo(screen).endsWith("/2001_12_T9_Broker_7_0_5551234567_ann@example.com_MISC_.jpg"));
	}

	@Test
	public void anOrderNotConfirmedOrBadInputOrNoNetworkOnlyToasts() throws Exception {
		// The portal gives no confirmation for order 1002, so the app only toasts the mismatch.
		send(DRIVER, R.id.pod, "1002", "1002");
		assertEquals("Order does not match with this driver or order is not completed.",
				ShadowToast.getTextOfLatestToast());
		send(DRIVER, R.id.pod, "1001", "1002");
		assertEquals(UNSUCCESSFUL, ShadowToast.getTextOfLatestToast());
		Activity screen = send(DRIVER, 0, "1001", "1001");
		assertEquals(UNSUCCESSFUL, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		screen = StartApp.start(DRIVER);
		NetworkInfo mobile = screen.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// With the mobile network disconnected, the submit stops at the network toast.
		shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		screen.findViewById(R.id.button).performClick();
		assertEquals("You must have a network connection.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePhotoIsUploadedAndTheAppCloses() throws Exception {
		exits.clear();
		Activity screen = send(DRIVER, R.id.pod, "1001", "1001");
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The upload should land under the photo's own name; any file left from an earlier run is
		// deleted first so it can't satisfy the check.
		File uploaded = new File(FleetPortal.UPLOADS, shoot(camera).getName());
		uploaded.delete();
		upload(screen, camera);
		assertEquals(List.of(0), exits);
		try (FileInputStream jpeg = new FileInputStream(uploaded)) {
			assertEquals(0xFF, jpeg.read());
			assertEquals(0xD8, jpeg.read());
		}
	}

	@Test
	public void aFailedUploadSaysSoAndTheAppStaysOpen() throws Exception {
		exits.clear();
		Activity screen = send(DRIVER, R.id.misc, "1001", "1001");
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		// A non-empty directory under the upload's name blocks the FTP write, so the upload fails.
		File inTheWay = new File(FleetPortal.UPLOADS, shoot(camera).getName() + "/kept");
		inTheWay.mkdirs();
		upload(screen, camera);
		// Child first, then parent, since File.delete removes only empty directories.
		inTheWay.delete();
		inTheWay.getParentFile().delete();
		assertEquals(UNSUCCESSFUL, ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		screen = send(DRIVER, R.id.det, "1001", "1001");
		camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		shoot(camera);
		NetworkInfo mobile = screen.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// The network goes down after the photo exists but before it is handed back.
		shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		upload(screen, camera);
		assertEquals("You must have a network connection.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Neither failure path called System.exit.
		assertTrue(exits.isEmpty());
	}
}
