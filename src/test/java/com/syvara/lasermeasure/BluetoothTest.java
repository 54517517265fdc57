package com.syvara.lasermeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** J2, J3, J6: the Bluetooth link to the laser; Robolectric's Bluetooth shadows are the laser. */
public class BluetoothTest extends AppTestBase {

	private static final String ADDR = "00:11:22:33:44:55";
	private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Screens kept here, so they are destroyed (their links stopped) before the feeder closes. */
	private final List<ActivityController<?>> mine = new ArrayList<>();
	private BluetoothDevice laser;

	@Before
	public void bondedLaser() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		laser = adapter.getRemoteDevice(ADDR);
		shadowOf(laser).setName("LTI");
		shadowOf(adapter).setBondedDevices(Collections.singleton(laser));
	}

	@After
	public void closeLink() throws IOException {
		for (ActivityController<?> c : mine)
			c.pause().stop().destroy();
		// A stopped reader stays blocked on the feeder until it is closed.
		shadowOf(socket()).getInputStreamFeeder().close();
	}

	@Test
	public void btIconPicksLaserAndMeasureConnects() throws Exception {
		ActivityController<Measure> mc = open(R.id.main_measure, Measure.class);
		Measure m = mc.get();
		assertEquals(R.drawable.bt_black, icon(m));
		DeviceListActivity list = pick(mc);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(ADDR, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		returnResult(m, list);
		mc.restart().resume();

		waitFor(() -> CG.gBtConnected);
		assertEquals(ADDR, PreferenceManager.getDefaultSharedPreferences(m).getString("MACaddress", null));
		assertEquals(ADDR, Measure.mLastMACaddress);
		assertEquals(R.drawable.bt_white, icon(m));
		assertEquals("$MM$BM", sent()); // checkMode on connect
	}

	@Test
	public void laserSentencesShowInProjectUnitAndModesFollow() throws Exception {
		Measure m = connectedMeasure();
		TextView hd = m.findViewById(R.id.textHD);
		String before = hd.getText().toString();
		feed("$PLTIT,HV,10.0,F,45.0,D,");
		waitFor(() -> readerTookAll());
		assertEquals(before, hd.getText().toString());
		feed("30.0,D,20.0,F*1A\r\n");
		waitFor(() -> hd.getText().toString().startsWith("HD:"));
		assertEquals("HD: 3.05 M", hd.getText().toString());
		assertEquals("SD: 6.10 M", text(m, R.id.textSD));
		assertEquals("VD: 1.76 M", text(m, R.id.textVD));
		assertEquals("INC: 30.00 D", text(m, R.id.textINC));
		assertEquals("SLP: 57.74 %", text(m, R.id.textSLP));
		assertEquals("AZ: 45.00 Deg", text(m, R.id.textAZ));

		m.findViewById(R.id.buttonAngle).performClick();
		assertEquals("$MM,3", sent());
		Button height = m.findViewById(R.id.buttonHeight);
		feed("$BM,2");
		waitFor(() -> height.getCurrentTextColor() == 0xff404040);
		assertEquals(R.drawable.btn_white2, shadowOf(height.getBackground()).getCreatedFromResId());
		m.findViewById(R.id.buttonDistance).performClick();
		assertEquals("$BM,1", sent());
	}

	@Test
	public void triggerSendsGoAndStopOnlyWhenConnected() throws Exception {
		ActivityController<Trigger> tc = open(R.id.main_trigger, Trigger.class);
		Trigger t = tc.get();
		Button go = t.findViewById(R.id.btnGo);
		touch(go);
		idle();
		assertEquals(t.getString(R.string.Not_connected), lastToast());

		DeviceListActivity list = pick(tc);
		returnResult(t, list);
		tc.restart().resume();
		waitFor(() -> CG.gBtConnected);
		assertEquals(R.drawable.bt_white, icon(t));
		assertEquals("", sent());

		go.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
		assertEquals("$GO", sent());
		go.dispatchTouchEvent(event(MotionEvent.ACTION_UP));
		idle();
		assertEquals("$ST", sent());
	}

	/** A lost link retries every RETRY_TIMER ms; with the laser gone, attempts end at the fifth. */
	@Test
	public void lostLinkRetriesUntilFiveAttempts() throws Exception {
		Measure m = connectedMeasure();
		shadowOf(socket()).getInputStreamFeeder().close();
		waitFor(() -> ShadowToast.showedToast("Device connection was lost"));
		assertFalse(CG.gBtConnected);
		assertEquals(R.drawable.bt_black, icon(m));

		// The app closed the socket, so each later connect fails and asks for another retry.
		waitFor(() -> {
			if (Measure.retryCount == 5 && Measure.mHandler.hasMessages(CC.MESSAGE_RETRY))
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CC.RETRY_TIMER));
			return false;
		});
		assertEquals("Unable to connect device", lastToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CC.RETRY_TIMER));
		assertEquals(5, Measure.retryCount);
		assertFalse(Measure.mHandler.hasMessages(CC.MESSAGE_RETRY));
		assertFalse(CG.gBtConnected);
	}

	/** HT, AG and the short ML form (no AZ pair); a later HV shows its AZ again. */
	@Test
	public void heightAngleAndMissingLineSentences() throws Exception {
		Measure m = connectedMeasure();
		feed("$PLTIT,HT,12.0,F*00\r\n");
		waitFor(() -> text(m, R.id.textVD).equals("HT: 3.66 M"));
		feed("$PLTIT,AG,-12.5,D*00\r\n");
		waitFor(() -> text(m, R.id.textINC).equals("INC: -12.50 D"));
		assertEquals("VD", text(m, R.id.textVD));

		feed("$PLTIT,ML,5.0,M,10.0,D,8.0,M*00\r\n");
		waitFor(() -> text(m, R.id.textHD).equals("HD: 5.00 M"));
		assertEquals("INC: 10.00 D", text(m, R.id.textINC));
		assertEquals("SD: 8.00 M", text(m, R.id.textSD));
		assertEquals("VD: 0.88 M", text(m, R.id.textVD));
		assertEquals("AZ", text(m, R.id.textAZ));

		feed("$PLTIT,HV,10.0,M,45.0,D,0.0,D,10.0,M*00\r\n");
		waitFor(() -> text(m, R.id.textHD).equals("HD: 10.00 M"));
		assertEquals("AZ: 45.00 Deg", text(m, R.id.textAZ));
	}

	/** Opens a screen from Main's button under a controller of this test. */
	private <T extends Activity> ActivityController<T> open(int button, Class<T> cls) {
		main.findViewById(button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		mine.add(c);
		return c;
	}

	/** Touches the BT icon and taps the laser's row in the picker; the screen is left stopped. */
	private DeviceListActivity pick(ActivityController<? extends Activity> c) {
		touch(c.get().findViewById(R.id.bluetooth_img));
		c.pause();
		DeviceListActivity list = follow(c.get(), DeviceListActivity.class);
		c.stop();
		idle();
		shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
		assertTrue(list.isFinishing());
		return list;
	}

	/** Measure opened with the bonded laser saved as the last device: onResume connects. */
	private Measure connectedMeasure() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("MACaddress", ADDR).commit();
		Measure m = open(R.id.main_measure, Measure.class).get();
		waitFor(() -> CG.gBtConnected);
		assertEquals("$MM$BM", sent());
		return m;
	}

	private BluetoothSocket socket() throws IOException {
		return laser.createRfcommSocketToServiceRecord(SPP);
	}

	private void feed(String s) throws IOException {
		shadowOf(socket()).getInputStreamFeeder().write(s.getBytes());
		shadowOf(socket()).getInputStreamFeeder().flush();
	}

	/** What the app wrote to the laser since the last call. */
	private String sent() throws IOException {
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		StringBuilder sb = new StringBuilder();
		while (sink.available() > 0)
			sb.append((char) sink.read());
		return sb.toString();
	}

	private boolean readerTookAll() {
		try {
			return socket().getInputStream().available() == 0;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static int icon(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.bluetooth_img)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MotionEvent event(int action) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 1, 1, 0);
	}

	/** Idles the main looper until cond holds, for at most 5 s. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}
}
