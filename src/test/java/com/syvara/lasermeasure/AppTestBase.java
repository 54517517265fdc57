package com.syvara.lasermeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Each test starts the app afresh from its launcher, as a new process would: no database, the
 * globals at their first values, and then Main.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String LASER = "00:11:22:33:44:55";

	protected Main main;
	/** The laser's end of the RFCOMM link; Robolectric hands every connect the same socket. */
	protected BluetoothSocket socket;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void freshStart() {
		// With the file gone, Main.onCreate runs createDB as on a first install.
		new File(CC.DB_DIR + CC.DB_NAME).delete();
		// listFiles gives null when the folder does not exist yet.
		File[] tmp = new File(CC.TMP_DIR).listFiles();
		if (tmp != null)
			for (File f : tmp)
				f.delete();
		// The reset must come before Main, which falls back to CG values for anything not in the
		// preferences.
		resetGlobals();
		main = launch(Main.class, null);
	}

	/** Leaves the screens (their links stop), then unplugs the laser so no reader stays blocked. */
	@After
	public void leaveScreens() throws IOException {
		// Newest first, so each screen goes away before the one beneath it.
		for (int i = started.size() - 1; i >= 0; i--)
			started.get(i).pause().stop().destroy();
		started.clear();
		// Closing the feeder ends the app reader's blocked read, so no thread outlives the test.
		if (socket != null)
			shadowOf(socket).getInputStreamFeeder().close();
	}

	/** The values CG holds when the app's process starts. */
	static void resetGlobals() {
		CG.gProjRow = 0;
		CG.gProjCount = 1;
		CG.gProjID = 1;
		CG.gProjName = "Default Project";
		CG.gProjUnit = CC.UNIT_METER;
		CG.gQueue = false;
		CG.gNewData = null;
		CG.gQidx = 0;
		CG.gLastSaved = -1;
		CG.gActivity = 0;
		CG.gLastTmpFile = null;
		CG.gTmpFolder = null;
		CG.g200X = 0;
		CG.gBtConnected = false;
		CG.gCat = "NA";
		CG.gSubCat = "NA";
		CG.gCatId = 1;
		CG.gUnit = CC.UNIT_METER;
		CG.gLicensed = false;
	}

	/** Starts an activity (intent may be null) through its whole start-up. */
	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		// Recorded so that close and leaveScreens can take it down.
		started.add(c);
		return c.get();
	}

	/** Leaves a screen as the user does: pause, stop, destroy. */
	protected void close(Activity a) {
		for (int i = started.size() - 1; i >= 0; i--)
			if (started.get(i).get() == a)
				started.remove(i).pause().stop().destroy();
	}

	/** Starts the activity that `from` asked for last, and checks that it is the expected one. */
	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		return followController(from, cls).get();
	}

	/** As follow, with the screen's controller, for a test that stops and resumes it. */
	protected <T extends Activity> ActivityController<T> followController(Activity from, Class<T> cls) {
		// This takes the intent off the queue, so the next call sees the next start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		launch(cls, next);
		@SuppressWarnings("unchecked")
		ActivityController<T> c = (ActivityController<T>) started.get(started.size() - 1);
		return c;
	}

	/** Hands a finished activity's result back to the activity that started it. */
	protected void returnResult(Activity parent, Activity child) {
		// The child's own intent serves as the request, as Android hands it back.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/**
	 * A finger down on the view, and up again; as on a device, the up only reaches a view that
	 * took the down.
	 */
	protected static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// The up is only sent if the view accepted the down.
		if (v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)))
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds, for at most 10 s of real time. */
	protected static void waitFor(BooleanSupplier done) {
		// Real time is used because the app's Bluetooth threads run outside the looper.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			// This check is inside the loop, so a condition that never holds fails the test
			// instead of hanging it.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10); // real time: the app's threads run meanwhile
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses YES (positive) or NO (negative) in the dialog on screen. */
	protected static void answerDialog(int which) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		idle();
	}

	protected static void answerYes() {
		answerDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** The rows of a query on the app's database, columns and rows joined by "|". */
	protected static String rows(String sql, String... args) {
		// The database is opened read-only and closed after each query, so the app's own
		// connections are not disturbed.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					sb.append(sb.length() == 0 ? "" : "|").append(c.getString(i));
		} finally {
			db.close();
		}
		return sb.toString();
	}

	/**
	 * Stores CG.gNewData[idx] as Save does, with an image of that name put in the tmp folder as
	 * the camera does (null: no image). Returns the image's file in the project's folder.
	 */
	protected static File storeShot(int idx, String image) throws IOException {
		D_ShotData d = CG.gNewData[idx];
		// CC.NA marks a shot without an image.
		d.imagePath = (image == null) ? CC.NA : image;
		if (image != null)
			Files.write(new File(CU.getTmpDir(), image).toPath(), ("jpeg of " + image).getBytes());
		CU.moveImage(idx);
		assertTrue(CU.insertShotToDB(idx));
		return new File(CU.getDestDir(d.pid, CG.gProjName), d.imagePath);
	}

	/** The laser: switched on, bonded, and its address saved as the last device (when `last`). */
	protected BluetoothDevice bondLaser(boolean last) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice laser = adapter.getRemoteDevice(LASER);
		shadowOf(laser).setName("LTI");
		shadowOf(adapter).setBondedDevices(Collections.singleton(laser));
		if (last)
			PreferenceManager.getDefaultSharedPreferences(main).edit().putString(Measure.LAST_MAC_ADDRESS, LASER).commit();
		// Every connect gets this socket, so the UUID here does not matter.
		socket = laser.createRfcommSocketToServiceRecord(UUID.randomUUID());
		return laser;
	}

	/** Measure opened from Main with the laser it saved last time: onResume connects to it. */
	protected ActivityController<Measure> connectedMeasure() throws Exception {
		bondLaser(true);
		main.findViewById(R.id.main_measure).performClick();
		ActivityController<Measure> c = followController(main, Measure.class);
		waitFor(() -> CG.gBtConnected);
		assertEquals("$MM", sent()); // checkMode on connect; "$BM" follows two seconds later
		// This advances the looper clock by 2 s to release the delayed "$BM".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("$BM", sent());
		return c;
	}

	protected void laserSends(String sentence) throws IOException {
		shadowOf(socket).getInputStreamFeeder().write(sentence.getBytes(StandardCharsets.US_ASCII));
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** What the app wrote to the laser since the last call. */
	protected String sent() throws IOException {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// available() counts everything written so far. Reading it all leaves the sink empty for
		// the next call.
		byte[] b = new byte[sink.available()];
		sink.read(b);
		return new String(b, StandardCharsets.US_ASCII);
	}
}
