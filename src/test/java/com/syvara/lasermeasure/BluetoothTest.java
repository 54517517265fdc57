/*
 * Tests the laser link from end to end through the screens the user sees. The @Before makes the
 * laser a bonded, enabled device, and each test either picks it in DeviceListActivity through pick
 * or starts already connected through connectedMeasure. Bytes written with laserSends reach the
 * app's reader through the socket shadow, and sent() drains what the app wrote, so each check on
 * sent() sees only the commands since the previous one. waitFor polls in real time because
 * connecting and reading run on the app's threads, while idleFor advances only the main looper's
 * clock so timed messages can fire.
 */
package com.syvara.lasermeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

/**
 * The Bluetooth link to the laser, measuring and the remote trigger; Robolectric's Bluetooth
 * shadows are the laser.
 */
public class BluetoothTest extends AppTestBase {

	private BluetoothDevice laser;

	@Before
	public void laser() throws IOException {
		// false saves no MAC address, so Measure opens unconnected until a test picks the laser or
		// calls connectedMeasure, which bonds again with true.
		laser = bondLaser(false);
	}

	@Test
	public void btIconPicksLaserAndMeasureConnects() throws Exception {
		main.findViewById(R.id.main_measure).performClick();
		ActivityController<Measure> mc = followController(main, Measure.class);
		Measure m = mc.get();
		// bt_black is the icon while no link is up; it changes to bt_white once the link holds.
		assertEquals(R.drawable.bt_black, icon(m));
		DeviceListActivity list = pick(mc);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(LASER, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		returnResult(m, list);
		// restart and resume bring Measure back in front after the picker, and its onResume
		// connects to the address handed back by returnResult.
		mc.restart().resume();

		waitFor(() -> CG.gBtConnected);
		assertEquals(LASER, PreferenceManager.getDefaultSharedPreferences(m).getString("MACaddress", null));
		assertEquals(LASER, Measure.mLastMACaddress);
		assertEquals(R.drawable.bt_white, icon(m));
		assertEquals("$MM", sent()); // checkMode on connect; the screen runs while it waits
		Button distance = m.findViewById(R.id.buttonDistance);
		// A bare mode reply; the test then waits until the app turns the distance button's text to
		// 0xff404040 in response.
		laserSends("$0..");
		waitFor(() -> distance.getCurrentTextColor() == 0xff404040);
		// Advancing two seconds of looper time lets the delayed "$BM" query go out after the first
		// "$MM".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("$BM", sent());
	}

	@Test
	public void laserSentencesShowInProjectUnitAndModesFollow() throws Exception {
		Measure m = connectedMeasure().get();
		TextView hd = m.findViewById(R.id.textHD);
		String before = hd.getText().toString();
		// The sentence arrives in two writes. readerTookAll shows the first half has been read
		// while HD still shows its old text, so nothing is parsed until the "\r\n" ends the
		// sentence.
		laserSends("$PLTIT,HV,10.0,F,45.0,D,");
		waitFor(() -> readerTookAll());
		assertEquals(before, hd.getText().toString());
		laserSends("30.0,D,20.0,F*1A\r\n");
		waitFor(() -> hd.getText().toString().startsWith("HD:"));
		// Feet become meters for Default Project: 10 F is 3.048 and shows as 3.05, 20 F is 6.096
		// and shows as 6.10. The expected VD equals HD × tan INC, 3.048 × 0.5774 = 1.76, and SLP
		// is tan 30° as a percent, 57.74.
		assertEquals("HD: 3.05 M", hd.getText().toString());
		assertEquals("SD: 6.10 M", text(m, R.id.textSD));
		assertEquals("VD: 1.76 M", text(m, R.id.textVD));
		assertEquals("INC: 30.00 D", text(m, R.id.textINC));
		assertEquals("SLP: 57.74 %", text(m, R.id.textSLP));
		assertEquals("AZ: 45.00 Deg", text(m, R.id.textAZ));

		m.findViewById(R.id.buttonAngle).performClick();
		// The Angle button writes its command at once. The laser's "$BM,2" reply then marks Height
		// with dark text and the btn_white2 background.
		assertEquals("$MM,3", sent());
		Button height = m.findViewById(R.id.buttonHeight);
		laserSends("$BM,2");
		waitFor(() -> height.getCurrentTextColor() == 0xff404040);
		assertEquals(R.drawable.btn_white2, shadowOf(height.getBackground()).getCreatedFromResId());
		m.findViewById(R.id.buttonDistance).performClick();
		assertEquals("$BM,1", sent());
	}

	@Test
	public void triggerSendsGoAndStopOnlyWhenConnected() throws Exception {
		main.findViewById(R.id.main_trigger).performClick();
		ActivityController<Trigger> tc = followController(main, Trigger.class);
		Trigger t = tc.get();
		Button go = t.findViewById(R.id.btnGo);
		// With no link yet, a press only shows the Not_connected toast and writes nothing to the
		// socket.
		touch(go);
		idle();
		assertEquals(t.getString(R.string.Not_connected), lastToast());

		DeviceListActivity list = pick(tc);
		returnResult(t, list);
		tc.restart().resume();
		waitFor(() -> CG.gBtConnected);
		assertEquals(R.drawable.bt_white, icon(t));
		// Connecting from Trigger writes nothing, while Measure sends "$MM" on connect.
		assertEquals("", sent());

		// Raw down and up events: the down writes "$GO" at once, and the up's "$ST" is only
		// written after the looper runs.
		go.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1));
		assertEquals("$GO", sent());
		go.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1));
		idle();
		assertEquals("$ST", sent());

		// A press that slides off the button, or is cancelled, gets no click and still stops.
		go.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1));
		// An x of -1000 lies well outside the button, so the move and the up happen off it.
		go.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, -1000));
		go.dispatchTouchEvent(event(MotionEvent.ACTION_UP, -1000));
		idle();
		// The last sent() call drained the output, so this string holds only this press's "$GO"
		// and its "$ST".
		assertEquals("$GO$ST", sent());
		go.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1));
		// A cancel writes its "$ST" without any idle, so both commands are already there when
		// sent() reads them.
		go.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 1));
		assertEquals("$GO$ST", sent());
	}

	/** A lost link retries every RETRY_TIMER ms; with the laser gone, attempts end at the fifth. */
	@Test
	public void lostLinkRetriesUntilFiveAttempts() throws Exception {
		Measure m = connectedMeasure().get();
		// Closing the feeder ends the input stream the app's reader is blocked on, which the app
		// handles as a lost link.
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor(() -> ShadowToast.showedToast("Device connection was lost") && !CG.gBtConnected);
		assertEquals(R.drawable.bt_black, icon(m));

		// The app closed the socket, so each later connect fails, says so and asks for a retry:
		// four of them, since the first connect was the first of the five attempts.
		int before = ShadowToast.shownToastCount();
		// Each pass that has not yet seen four more toasts advances looper time by one RETRY_TIMER
		// so the next retry message fires. waitFor's real-time sleep lets the connect thread fail
		// in between.
		waitFor(() -> {
			if (ShadowToast.shownToastCount() == before + 4)
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CC.RETRY_TIMER));
			return false;
		});
		assertEquals("Unable to connect device", lastToast());
		// Two more timer periods with no new toast and no queued MESSAGE_RETRY show that retrying
		// stopped with retryCount at 5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * CC.RETRY_TIMER));
		assertEquals(5, Measure.retryCount);
		assertEquals(before + 4, ShadowToast.shownToastCount());
		assertFalse(Measure.mHandler.hasMessages(CC.MESSAGE_RETRY));
		assertFalse(CG.gBtConnected);
	}

	/** HT, AG and the short ML form (no AZ pair); a later HV shows its AZ again. */
	@Test
	public void heightAngleAndMissingLineSentences() throws Exception {
		Measure m = connectedMeasure().get();
		// 12.0 F is 3.6576 m, so a height sentence shows "HT: 3.66 M" in the VD field.
		laserSends("$PLTIT,HT,12.0,F*00\r\n");
		waitFor(() -> text(m, R.id.textVD).equals("HT: 3.66 M"));
		laserSends("$PLTIT,AG,-12.5,D*00\r\n");
		waitFor(() -> text(m, R.id.textINC).equals("INC: -12.50 D"));
		// After the angle sentence the VD field is back to its bare label.
		assertEquals("VD", text(m, R.id.textVD));

		laserSends("$PLTIT,ML,5.0,M,10.0,D,8.0,M*00\r\n");
		waitFor(() -> text(m, R.id.textHD).equals("HD: 5.00 M"));
		assertEquals("INC: 10.00 D", text(m, R.id.textINC));
		assertEquals("SD: 8.00 M", text(m, R.id.textSD));
		// The expected VD agrees with HD × tan INC: 5.00 × 0.1763 = 0.88. AZ keeps its bare label
		// because this sentence has no AZ pair.
		assertEquals("VD: 0.88 M", text(m, R.id.textVD));
		assertEquals("AZ", text(m, R.id.textAZ));

		laserSends("$PLTIT,HV,10.0,M,45.0,D,0.0,D,10.0,M*00\r\n");
		waitFor(() -> text(m, R.id.textHD).equals("HD: 10.00 M"));
		assertEquals("AZ: 45.00 Deg", text(m, R.id.textAZ));
	}

	/**
	 * Touches the BT icon, scans, and taps the laser's row among the devices found (it is not
	 * bonded); the screen is left stopped.
	 */
	private DeviceListActivity pick(ActivityController<? extends Activity> c) {
		// With the bonded set empty, the laser can only appear through the scan, so the tap below
		// lands on the new_devices list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		touch(c.get().findViewById(R.id.bluetooth_img));
		// pause and then stop copy the picker covering the screen; the caller must restart and
		// resume it after returnResult.
		c.pause();
		DeviceListActivity list = follow(c.get(), DeviceListActivity.class);
		c.stop();
		list.findViewById(R.id.button_scan).performClick();
		// ACTION_FOUND is the broadcast a scan delivers for each device it finds; after idle, row
		// 0 of new_devices is the laser.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, laser));
		idle();
		shadowOf((ListView) list.findViewById(R.id.new_devices)).performItemClick(0);
		assertTrue(list.isFinishing());
		return list;
	}

	private boolean readerTookAll() {
		try {
			// An available() of 0 means the reader has read every byte fed to it so far.
			return socket.getInputStream().available() == 0;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static int icon(Activity a) {
		// Returns the drawable's resource id so tests can compare it with R.drawable constants.
		return shadowOf(((ImageView) a.findViewById(R.id.bluetooth_img)).getDrawable()).getCreatedFromResId();
	}

	private static MotionEvent event(int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal and y is 1; only x varies, so a test can move the
		// touch off the button.
		return MotionEvent.obtain(t, t, action, x, 1, 0);
	}
}
