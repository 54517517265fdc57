package com.syvara.lasermeasure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class Trigger1 extends Activity implements OnClickListener,
		OnTouchListener 
{
	private static final String TAG = "Measure";
	private static boolean autoConnect = true;

	public static final String LAST_MAC_ADDRESS = "MACaddress";
	public static String mLastMACaddress;

	public static Boolean mRetry = false;
	public static Boolean mBackground = false;
	private static Boolean mConnectionRequested = false;

	public static BluetoothChatService mChatService = null;
	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBtAdapter = null;
	static int retryCount;

	private SharedPreferences mPreferences = null;

	int gMeasureMode = 0;

	private static boolean bNewData;
	private static boolean bNewImage;
	Bitmap bmImage = null;
	Bitmap bMapRotate = null;

	public static int mSavingImageCount;

	public static Date mLastSaveTime;
	public static Date mLastSavePreview;

	static MyMsgHandler mHandler = null; // Message handler from BT connection

	Calendar capturedTime;
	String imageFile;

	private String myBuffer;

	Button trigger;

	protected static ImageView mHdrBtStatus;
	protected static TextView mHdrTitle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (CC.D) Log.d(TAG, "++onCreate++");

		if (CC.D) Log.i("OnCreate", "Version: " 
		+ Build.VERSION.SDK_INT);
		if (CC.D) Log.i("onCreate", "Model: " 
		+ android.os.Build.MODEL);

		setContentView(R.layout.activity_trigger);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// display hdr and BT icon
		mHdrTitle = (TextView) findViewById(R.id.title);
		mHdrTitle.setText(R.string.Measure);
		
		mHdrBtStatus = (ImageView) findViewById(R.id.bluetooth_img);
		mHdrBtStatus.setImageResource(R.drawable.bt_black);
		
		mHdrBtStatus.setOnTouchListener(this);

		trigger = (Button) findViewById(R.id.btnGo);

		// onTouch below fires for every touch event of a press (down, moves, up). The pressed flag
		// makes only the first of them send $GO, so one press sends one $GO.
		trigger.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendStop();
				
			}
		});

		
		trigger.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press that slid off the button or was cancelled gets no click, so its release
				// sends $ST here.
				if (CU.endsPressWithoutClick(v, event))
					sendStop();
				else
					sendGo();
				
				// Returning false leaves the event unconsumed, so the button still gets its click
				// on release; that click sends $ST and clears pressed, ready for the next press.
				return false;
			}
		});
		
		
		// Instantiate MyMsgHandler if we haven't already
		if (mHandler == null)
		{
			// The handler is static and kept across activity instances; it is only created when
			// missing.
			mHandler = new MyMsgHandler();
			if (CC.D)
				Log.e(TAG, "mHandler was NULL, new mHandler : " + mHandler);
		}
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBtAdapter == null)
		{
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		else
			if (CC.D) Log.i("OnCreate", "BT Not Null");


		retryCount = 0;
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();

		autoConnect = true;
		turnOnBluetooth();

		if (mHandler == null)
		{
			mHandler = new MyMsgHandler();
			if (CC.D)
				Log.e(TAG, "mHandler was NULL, new mHandler : " + mHandler);
		}

		// Records this screen as the active one in the shared CG state.
		CG.gActivity = CC.ATVT_MEASURE;
		if (CC.D) Log.i(TAG, "onResume: gActivity : " + CG.gActivity);
		mBackground = false;

		if (CC.D) Log.e(TAG, "+ ON RESUME, last MAC: " + mLastMACaddress);

		if (CC.D) Log.i("onResume", "mChatService:" + mChatService);

		if (CG.gBtConnected == true)
			mHdrBtStatus.setImageResource(R.drawable.bt_white);
		else
			mHdrBtStatus.setImageResource(R.drawable.bt_black);
		
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		if (CC.D)
			Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (CC.D)
			Log.e(TAG, "-- ON STOP --");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Marks the app as in the background so a pending retryConnect returns without connecting.
		mBackground = true;
		if (CC.D) Log.e(TAG, "--- ON DESTROY ---");

		// recycle Bimpmap before leaving
		if (bmImage != null)
			bmImage.recycle();
		if (bMapRotate != null)
			bMapRotate.recycle();

		mPreferences = null;

		autoConnect = false;
		
		// Stop the Bluetooth chat services
		if (mChatService != null)
		{
			// The state is set to none before stop so listeners see the disconnected state.
			mChatService.setState(BluetoothChatService.STATE_NONE);
			mChatService.stop();
			mChatService = null;
		}
		
		CG.gBtConnected = false;
		
		// The static handler is dropped so it does not keep this destroyed activity alive;
		// onCreate or onResume builds a new one.
		mHandler = null;
	}

	// Handle Message from BT chat service
	public class MyMsgHandler extends Handler

	{
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case CC.MESSAGE_STATE_CHANGE:

					if (CC.D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					// Connecting and none show the disconnected icon; any other state leaves
					// the icon unchanged.
					switch (msg.arg1)
					{
						case BluetoothChatService.STATE_CONNECTED:
							CG.gBtConnected = true;

							// Set image for connected status
							mHdrBtStatus.setImageResource(R.drawable.bt_white);

							break;
						case BluetoothChatService.STATE_CONNECTING:
						case BluetoothChatService.STATE_NONE:
							CG.gBtConnected = false;
							mHdrBtStatus.setImageResource(R.drawable.bt_black);
							
							break;
					}
					break;
				case CC.MESSAGE_WRITE:

					if (CC.D)
						Log.i(TAG, "Wrote message");
					
					break;
				
					case CC.MESSAGE_DEVICE_NAME:
						
						// save the connected device's name
						mConnectedDeviceName = msg.getData().getString(CC.DEVICE_NAME);
						Toast.makeText(getApplicationContext(), R.string.connected_to_lti, Toast.LENGTH_SHORT).show();
						String curAddress = msg.getData().getString(CC.DEVICE_ADDRESS);
						if (CC.D)
							Log.i(TAG, "NAME:" + mConnectedDeviceName + " ADDR:" + curAddress);
						
						// remember as last connected device
						if (CC.D)
							Log.i(TAG, "last:" + mLastMACaddress + " cur:" + curAddress);
						// Only a changed address is written to preferences, so reconnecting to the
						// same device does no write.
						if (mLastMACaddress.equals(curAddress) == false)
						{
							SharedPreferences.Editor editor = mPreferences.edit();
							editor.putString(LAST_MAC_ADDRESS, curAddress);
							editor.commit();
							mLastMACaddress = curAddress;
						}
					
					break;

				case CC.MESSAGE_TOAST:

					Toast.makeText(getApplicationContext(), msg.getData().getString(CC.TOAST),
							Toast.LENGTH_SHORT).show();
					break;

				// A retry timer message leads to another connection attempt, subject to the limit
				// in retryConnect.
				case CC.MESSAGE_RETRY:
					
					if (CC.D) Log.i(TAG, "Received retry timer"); 
					
					retryConnect();
					break;
			}

		}

	
	};

	public void retryConnect()
	{
		Log.i(TAG, "retryConnect:: Retry connect every XX seconds, mLastMACaddress: " + mLastMACaddress + " - " + retryCount);
		
		mRetry = false; // reset the flag

		// At most 5 connection attempts; retryCount is cleared in onCreate and when a device is
		// picked from DeviceListActivity.
		if (retryCount >= CC.RETRY_COUNT)
			return;

		if (mBackground == true)
			return;

		if (mChatService == null)
			setupChat();// Initialize the BluetoothChatService to perform bluetooth connections

		if (CC.D) Log.d(TAG, "BluetoothChat::retryConnect mChatService.state != STATE_CONNECTED ");
		// Auto connect to last connected one
		CG.gBtConnected = false;
		mHdrBtStatus.setImageResource(R.drawable.bt_black);
		
		mChatService.start();

		if (autoConnect)
		{
			if (CC.D) Log.d(TAG, "BluetoothChat::onResume - try to auto connect");
			// Connects if a connection was requested or the saved address is among the bonded
			// devices; otherwise the user is told the last device was not found.
			if (mConnectionRequested == true || existLastDevice() == true)
			{
				retryCount++;
				
				if (CC.D) Log.d(TAG, "BluetoothChat::onResume - existLastDevice==true, mLastMACAddress: " + mLastMACaddress);
				mConnectionRequested = false;

				// Get the BLuetoothDevice object
				BluetoothDevice BTdevice = mBtAdapter.getRemoteDevice(mLastMACaddress);
				// Attempt to connect to the device
				if (CC.D) Log.d(TAG, "BluetoothChat::onResume - cancelDiscovery() ");
				// Discovery is cancelled before connecting, since an ongoing scan competes with
				// the connection.
				mBtAdapter.cancelDiscovery();

				mChatService.connect(BTdevice);
			}
			else
			// inform user for no connected device
			{
				if (CC.D) Log.d(TAG, "BluetoothChat::onResume - No last connected device");
				Toast.makeText(this, R.string.Could_not_find_the_last, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * True only when the saved last address matches a bonded device; an empty bonded set gives
	 * false.
	 */
	private boolean existLastDevice()
	{
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0)
		{
			for (BluetoothDevice bd : pairedDevices)
			{
				if (bd.getAddress().equals(mLastMACaddress))
				{
					if (CC.D)
						Log.i(TAG, "FOUND - paired device:" + bd.getAddress() + " last connected:" + mLastMACaddress);
					return true;
				}
				else
				{	
					if (CC.D)
						Log.i(TAG, "paired device:" + bd.getAddress() + " last connected:" + mLastMACaddress);
				}
			}
		}
		return false;
	}

	/**
	 * Makes an existing chat service post its messages to the current mHandler.
	 */
	private void changeHandler()
	{
		mChatService.BluetoothChangeHandler(mHandler);
	}

	/**
	 * Sends only when connected and the message is non-empty; otherwise a warning is shown or
	 * nothing happens.
	 */
	private void sendMessage(String message)
	{
		// Check that we're actually connected before trying anything
		if (CG.gBtConnected == false)
		{
			// create a toast message
			CU.shortWarning(this, R.string.Not_connected);
			return;
		}
		if(CC.BD)Log.i("sendMessage", "I will send(str): " + message);

		// Check that there's actually something to send
		if (message.length() > 0)
		{
			// Instantiate ChatService if we haven't already
			if (mChatService == null)
				setupChat();

			if (mChatService == null)
				return;

			byte[] send;
			// getBytes uses the platform default charset; the $ commands are plain ASCII.
			send = message.getBytes();

			// Get the message bytes and tell the BluetoothChatService to write
			mChatService.write(send);
		}
	}

	/**
	 * Creates the service with the current handler and loads the last MAC address, "0" when none
	 * has been saved.
	 */
	private void setupChat()
	{
		Log.d(TAG, "setupChat()");
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// mLastMACaddress is compared with equals in the handler and onActivityResult, so it must
		// be loaded here before those run.
		mLastMACaddress = mPreferences.getString(LAST_MAC_ADDRESS, "0");

		Log.d(TAG, "finish setupChat(), mLastMACAddress: " + mLastMACaddress);
	}

	@Override
	public void onClick(View v)
	{
	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		// Handle touch events
		switch (v.getId())
		{
			case R.id.bluetooth_img:

				scanBluetooth();
				break;
		}
		return false;
	}

	/**
	 * The picked address comes back to onActivityResult under REQUEST_CONNECT_DEVICE.
	 */
	public void scanBluetooth()
	{
		turnOnBluetooth();
		// Scan devices
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, CC.REQUEST_CONNECT_DEVICE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (CC.D) Log.d(TAG, "onActivityResult - requestCode " + requestCode + " resultCode " + resultCode);

		switch (requestCode)
		{
			case CC.REQUEST_SAVE_DATA: {
				if (resultCode == Activity.RESULT_OK) 
				{
					if (CC.D) Log.i(TAG, "Saved successfully");
				} 
				else
				{
					if (CC.D) Log.i(TAG, "Failed/Canceld to save");
				}
			}
				break;
			
			case CC.REQUEST_CONNECT_DEVICE:

				// When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK)
				{
					
					// Any existing service is stopped and dropped; the next turnOnBluetooth or
					// retryConnect builds a new one with the freshly chosen address.
					if (mChatService != null)
					{
						mChatService.stop();
						mChatService = null; 
					}
					
					CG.gBtConnected = false;
					
					// Get the device MAC address
					String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					
					if (mLastMACaddress.equals(address) == false) 
					{
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putString(LAST_MAC_ADDRESS, address);
						editor.commit();
						mLastMACaddress = address;
						
						Log.i(TAG, "REQUEST_CONNECT_DEVICE - Save address as Last connect: " + mLastMACaddress);
					}
					
					Log.i(TAG, "REQUEST_CONNECT_DEVICE - LastMAC: " + mLastMACaddress);

					retryCount =0;
					
				}
				break;
				
			case CC.REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK)
				{

					if (mChatService == null)
						setupChat();

				}
				else
				{
					// User did not enable Bluetooth or an error occurred
					Log.d(TAG, "BT not enabled");
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					// Without Bluetooth this screen cannot work, so it is left the same way as
					// pressing Back.
					super.onBackPressed();
				}
				break;
			case CC.REQUEST_SETTING_OPTIONS:

				Log.i("REQUEST_SETTING_OPTIONS", "return from Option menu");

				break;
		
		}

	}

	void turnOnBluetooth()
	{
		// Two separate checks: if Bluetooth is off, the enable request is started and the second
		// check fails, so setupChat runs later from onActivityResult with REQUEST_ENABLE_BT.
		if (mBtAdapter.isEnabled() == false)
		{
			// If BT is not on, request that it be enabled.
			// setupChat() will then be called during onActivityResult
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, CC.REQUEST_ENABLE_BT);
		}
		if (mBtAdapter.isEnabled() == true)
		{
			if (mChatService == null)
			{
				setupChat();
			}
			else
			{
				// The chat service is static and outlives this activity, so it is pointed at the
				// current handler rather than being recreated.
				changeHandler();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	
	/**
	 * Called from the click on release: sends $ST and clears pressed so the next touch can send
	 * $GO again.
	 */
	public void sendStop(){
		sendMessage("$ST");
		pressed=false;
		
	}
	
	Boolean pressed=false;
	
	/**
	 * Runs on every touch event of the trigger button; pressed stays true until sendStop
	 * clears it, so a held press never repeats $GO.
	 */
	public void sendGo(){
		if (!pressed){
			sendMessage("$GO");
			pressed=true;
			
			
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.scan:
				scanBluetooth();
				return true;
			
			default:
				return false;
		}
	}

}
