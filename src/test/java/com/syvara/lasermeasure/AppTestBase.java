package com.syvara.lasermeasure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts the app afresh from its launcher, as a new process would: no database, the
 * globals at their first values, and then Main.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Main main;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void freshStart() {
		new File(CC.DB_DIR + CC.DB_NAME).delete();
		File[] tmp = new File(CC.TMP_DIR).listFiles();
		if (tmp != null)
			for (File f : tmp)
				f.delete();
		resetGlobals();
		main = launch(Main.class, null);
	}

	@After
	public void leaveScreens() {
		for (int i = started.size() - 1; i >= 0; i--)
			started.get(i).pause().stop().destroy();
		started.clear();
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
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return launch(cls, next);
	}

	/** Hands a finished activity's result back to the activity that started it. */
	protected void returnResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/**
	 * A finger down on the view, and up again; as on a device, the up only reaches a view that
	 * took the down.
	 */
	protected static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		if (v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)))
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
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
}
