/*
 * Lets the user pick a Bluetooth device from two lists. onCreate fills the paired list at once
 * from the bonded devices and registers mReceiver for found and discovery-finished broadcasts. The
 * scan button starts discovery and hides itself, and mReceiver fills the second list. Both lists
 * share one click listener, which cuts the address from the row text and finishes with it.
 * onDestroy cancels discovery and unregisters the receiver that onCreate registered.
 */
package com.syvara.lasermeasure;

import java.util.Set;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Device picker: lists the bonded devices and those a scan finds as "name\naddress" rows. A tap
 * returns RESULT_OK with the row's address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	private static final String TAG = "DeviceListActivity";

	/**
	 * Key of the picked address in the result intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);

		// Canceled unless a device is picked.
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button allows one scan per screen; the title switches back when
				// discovery finishes.
				v.setVisibility(View.GONE);
			}
		});

		// Both lists use the device_name row layout, and the click listener casts each row view to
		// TextView, so that layout must be a TextView.
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With no bonded devices, the list gets a single none_paired text row, which the click
		// listener rejects because its tail is not a valid address.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			mPairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
	}

	/**
	 * Starts a scan; found devices arrive in mReceiver.
	 */
	private void doDiscovery() {
		if (CC.D) Log.d(TAG, "doDiscovery()");
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// A scan already running is cancelled first, so startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	/**
	 * A tap on a row returns its address: the last 17 characters.
	 */
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Discovery is stopped before the pick is returned, whatever row was tapped.
			mBtAdapter.cancelDiscovery();

			String info = ((TextView) v).getText().toString();
			// A row is "name\naddress", and an address is six two-digit hex pairs joined by five
			// colons (12 + 5 = 17 characters). Shorter text returns without a result.
			if (info.length() < 17) return;
			String address = info.substring(info.length() - 17);
			// The "none" rows hold no address.
			if (!BluetoothAdapter.checkBluetoothAddress(address)) return;
			if (CC.D) Log.d(TAG, "picked " + address);

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Adds each found device that is not bonded (those are listed already), and ends the scan.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A null device extra is skipped.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// The none_found row is added only when the scan found no unbonded device.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getResources().getText(R.string.none_found).toString());
				}
			}
		}
	};
}
