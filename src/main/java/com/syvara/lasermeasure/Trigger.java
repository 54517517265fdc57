/*
 * Drives a Bluetooth link to a remote device from one screen, sending "$GO" when the trigger
 * button goes down and "$ST" when it is released. onCreate builds the views and the static
 * handler, and onResume turns Bluetooth on, binds a BluetoothChatService to that handler and calls
 * retryConnect while not connected, which reconnects to the saved MAC address. MyMsgHandler
 * receives service events, updates the header icon and the shared connected flag, saves the
 * connected address to preferences and re-enters retryConnect on retry messages. The service,
 * handler, header views and last address are static, so they outlive one activity instance until
 * onDestroy stops and clears them.
 */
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

public class Trigger extends Activity implements View.OnClickListener, View.OnTouchListener  {
	private static final String TAG = "Measure";
    
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Set true on every resume and false on destroy; retryConnect only attempts a connection while
     * it is true.
     */
    private static boolean autoConnect = true;
    /**
     * Counts connection attempts made by retryConnect; reset in onCreate and after a device is
     * picked, and once it reaches CC.RETRY_COUNT retryConnect returns at once.
     */
    static int retryCount;

    public static Boolean mRetry = false;
    /**
     * False while resumed and true after onDestroy; retryConnect does nothing while it is true, so
     * late retry messages cannot reconnect.
     */
    public static Boolean mBackground = false;
	
	public static BluetoothChatService mChatService = null;
	/**
	 * Set when a device is picked in DeviceListActivity, letting the next retryConnect connect
	 * without checking the bonded list; cleared as soon as that connect starts.
	 */
	private static Boolean mConnectionRequested = false;
    private SharedPreferences mPreferences = null;
    /**
     * Loaded by setupChat, with "0" when nothing is saved; it is read with equals in
     * onActivityResult and the handler, so setupChat must have run before either.
     */
    public static String mLastMACaddress;
    public static final String LAST_MAC_ADDRESS = "MACaddress";
    
    protected static ImageView mHdrBtStatus;
    protected static TextView mHdrTitle;
    /**
     * Static and reused across activity instances; created only when null and set back to null in
     * onDestroy.
     */
    static MyMsgHandler mHandler = null;
   
    Bitmap bmImage = null;
    Bitmap bMapRotate = null;
    
    Button trigger;
	
	/**
	 * True from a sent "$GO" until the next sendStop, so the many touch events of one press send
	 * "$GO" once.
	 */
	Boolean pressed = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CC.D) Log.d(TAG, "++onCreate++");


		if(CC.D) Log.i("OnCreate","Version: "+Build.VERSION.SDK_INT);
		if(CC.D) Log.i("onCreate","Model: "+Build.MODEL);
        setContentView(R.layout.activity_trigger);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mHdrTitle = (TextView) findViewById(R.id.title);
        mHdrTitle.setText(R.string.Measure);
        
        mHdrBtStatus = (ImageView) findViewById(R.id.bluetooth_img);
        mHdrBtStatus.setImageResource(R.drawable.bt_black);
        mHdrBtStatus.setOnTouchListener(this);
        
        trigger = (Button) findViewById(R.id.btnGo);

        trigger.setOnClickListener(new Button.OnClickListener(){
        	 
		    @Override
		    public void onClick(View buttonView) {
		    	// A normal release arrives as a click and ends the press with "$ST".
		    	sendStop();
		    }
		});
        
        // The touch listener returns false, so the click listener still gets the event. Touch
        // fires on every motion event, so sendGo uses the pressed flag to send "$GO"
        // only once per press. A press that slid off the button or was cancelled gets no click,
        // so its release sends "$ST" here.
        trigger.setOnTouchListener(new Button.OnTouchListener(){
  		  @Override
  		  public boolean onTouch(View v, MotionEvent event) {
  			  if (CU.endsPressWithoutClick(v, event))
  				  sendStop();
  			  else
  				  sendGo();
  			return false;
  		  }
  		});
        
        if ( mHandler == null) {
        	mHandler = new MyMsgHandler();
            if (CC.D) Log.e(TAG, "mHandler was NULL, new mHandler : " + mHandler);
        }         
          
   
        // Get local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
			if(CC.D) Log.i("OnCreate","BT Not Null");
        }
        
        retryCount = 0;
    }
    
    public synchronized void onResume() {
        super.onResume();

		autoConnect = true;

        turnOnBluetooth();
        
        if ( mHandler == null) {
        	mHandler = new MyMsgHandler();
            if (CC.D) Log.e(TAG, "mHandler was NULL, new mHandler : " + mHandler);
        } 
               
        CG.gActivity = CC.ATVT_MEASURE;
        if (CC.D) Log.i(TAG, "onResume: gActivity : " + CG.gActivity );
        mBackground = false;
    
        if (CC.D) Log.e( TAG, "+ ON RESUME, last MAC: " + mLastMACaddress);
        
        if (CC.D) Log.i("onResume", "mChatService:"+mChatService);
        
        // Already connected: only the icon is refreshed; otherwise the icon shows disconnected and
        // a reconnect is attempted.
        if(CG.gBtConnected == true) {
        	mHdrBtStatus.setImageResource(R.drawable.bt_white);
        } else {
        	mHdrBtStatus.setImageResource(R.drawable.bt_black);
        	retryConnect();
        }
    }
    
    public synchronized void onPause() {
        super.onPause();      

        if (CC.D) Log.e( TAG, "- ON PAUSE -");
      
    }
    
    public void onStop() {
        super.onStop();      
        if (CC.D) Log.e(TAG, "-- ON STOP --");
    }
    
    public void onDestroy() {
    	super.onDestroy();

    	// Blocks retryConnect from now on, even if a retry message is still queued.
    	mBackground = true;
    	if (CC.D) Log.e( TAG, "--- ON DESTROY ---"); 
 
    
        if(bmImage != null) bmImage.recycle();
        if(bMapRotate != null) bMapRotate.recycle();
   
        mPreferences = null;
       
        autoConnect = false;
        
        if (mChatService != null) {
        	// The state is forced to none before stop, which the handler treats as not
        	// connected.
        	mChatService.setState(BluetoothChatService.STATE_NONE);
        	mChatService.stop();
        	mChatService =  null;
        }
        
        // Clears the shared flag so a later instance starts disconnected and tries to reconnect in
        // onResume.
        CG.gBtConnected = false;
        mHandler = null;
    }
    
    /**
     * Returns early when the retry limit is reached or the activity is destroyed; otherwise
     * ensures a service exists, starts it and, if auto-connect is on, connects to the saved
     * address when a pick is pending or the address is bonded. Example: retryCount starts at 0,
     * each real connect attempt adds 1, and picking a device resets it to 0.
     */
    public void retryConnect() {
    
    	Log.i(TAG,"retryConnect:: Retry connect every XX seconds, mLastMACaddress: "+mLastMACaddress+" - " + retryCount);
    	
    	mRetry = false;

    	if ( retryCount >= CC.RETRY_COUNT ) {
    		return;
    	}
    	
    	if(mBackground) {
    		return;
    	}
    	
   		// setupChat also loads mLastMACaddress, which getRemoteDevice needs below.
   		if (mChatService == null) {		
    		setupChat();	
     	}
    	
    	if (CC.D) Log.d(TAG, "BluetoothChat::retryConnect mChatService.state != STATE_CONNECTED ");         		
    	CG.gBtConnected = false;
    	mHdrBtStatus.setImageResource(R.drawable.bt_black);
    	mChatService.start();
    	
    	if(autoConnect) {
    		if (CC.D) Log.d(TAG, "BluetoothChat::onResume - try to auto connect");
			// A pending pick skips the bonded-device check, so a just-picked device is connected
			// even if it is not yet bonded.
			if(mConnectionRequested||(existLastDevice())) {
				// Only real connect attempts count toward the limit; the no-device branch below
				// does not use up retries.
				retryCount++;
				if (CC.D) Log.d(TAG, "BluetoothChat::onResume - existLastDevice==true, mLastMACAddress: " + mLastMACaddress);
				mConnectionRequested = false;
				BluetoothDevice device = mBtAdapter.getRemoteDevice(mLastMACaddress);
				
				if (CC.D) Log.d(TAG, "BluetoothChat::onResume - cancelDiscovery() ");		
				// An ongoing discovery slows a connection attempt, so it is cancelled first.
				mBtAdapter.cancelDiscovery();
				mChatService.connect(device);
			} else {
				if (CC.D) Log.d(TAG, "BluetoothChat::onResume - No last connected device");
				Toast.makeText(this, R.string.Could_not_find_the_last, Toast.LENGTH_LONG).show();
			}
    	}
    }
    
    /**
     * Scans the bonded devices for an exact address match with mLastMACaddress; an empty set
     * returns false.
     */
    private boolean existLastDevice(){
    	Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
           for (BluetoothDevice device : pairedDevices) {
        	   if (device.getAddress().equals(mLastMACaddress)){
        		   if (CC.D) Log.i(TAG,"FOUND - paired device:"+device.getAddress()+ " last connected:"+mLastMACaddress);
        		     return  true;
        	   } else {
        		   if (CC.D) Log.i(TAG,"paired device:"+device.getAddress()+ " last connected:"+mLastMACaddress);
        	   }
            }
        }
        return false;
    }
    
    /**
     * Points the existing service at the current static handler so its messages reach this
     * instance.
     */
    private void changeHandler() {
       	mChatService.BluetoothChangeHandler(mHandler);
    }
    
    /**
     * Shows a short warning and sends nothing when not connected; an empty message is dropped, and
     * otherwise the string's bytes, in the platform default charset, are written through the
     * service, created first if missing.
     */
    private void sendMessage(String message) {
		if(!CG.gBtConnected) {
			CU.shortWarning(this, R.string.Not_connected);
			return;
		}
		
		if(CC.BD) Log.i("sendMessage","I will send(str): "+message);

		if (message.length() > 0) {

	    	if(mChatService == null) setupChat();
    	
			if(mChatService != null) {
				// Get the message bytes and tell the BluetoothChatService to write
				byte[] send = message.getBytes();

				mChatService.write(send);
			}
		}
	}
      
   
    /**
     * Builds a new service bound to mHandler and reloads the last address from preferences;
     * callers rely on both happening together.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
   
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);

    	mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	mLastMACaddress = mPreferences.getString(LAST_MAC_ADDRESS, "0");
    	Log.d(TAG, "finish setupChat(), mLastMACAddress: "+mLastMACaddress);
    }
    
    /**
     * Every touch event on the Bluetooth icon, not only a tap, opens the device picker; returning
     * false lets other handling continue.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	
		switch(v.getId()){
		case R.id.bluetooth_img:
			scanBluetooth();
			break;
		}   		
    	return false;
    }
    
    /**
     * Bluetooth is requested first so the picker has an enabled adapter; the chosen device comes
     * back in onActivityResult.
     */
    public void scanBluetooth(){
    	turnOnBluetooth();  
    	Intent intent = new Intent(this, DeviceListActivity.class);
    	startActivityForResult(intent, CC.REQUEST_CONNECT_DEVICE); 	
    }

    /**
     * The device picker and the enable-Bluetooth prompt are handled; a save and the option menu
     * are only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(CC.D) Log.d(TAG, "onActivityResult - requestCode " + requestCode +" resultCode " + resultCode);
		switch (requestCode) {
		case CC.REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Close previous connection
				if (mChatService != null) {
					mChatService.stop();
					mChatService = null;
				}
			
				CG.gBtConnected = false;
			
				String address = data.getExtras()
				.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Preferences are only written when the picked address differs from the saved one.
				if (!mLastMACaddress.equals(address)) {
					SharedPreferences.Editor editor = mPreferences.edit();
			    	editor.putString(LAST_MAC_ADDRESS, address);
			        editor.commit();
			        mLastMACaddress = address;
			        
					Log.i(TAG,"REQUEST_CONNECT_DEVICE - Save address as Last connect: "+mLastMACaddress);				
				}
				Log.i(TAG,"REQUEST_CONNECT_DEVICE - LastMAC: "+mLastMACaddress);
				retryCount = 0;
				// onResume runs after this result, recreates the service and calls retryConnect,
				// which connects at once because of this flag.
				mConnectionRequested = true;
			}
			break;
    	case CC.REQUEST_SAVE_DATA:
			if (resultCode == Activity.RESULT_OK) {
				if(CC.D) Log.i(TAG, "Saved successfully");
			} else {
				if(CC.D) Log.i(TAG, "Failed/Canceld to save");
			}
			break;
        		
		case CC.REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				if (mChatService == null) setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				// Refusing to enable Bluetooth leaves the screen as if Back were pressed.
				super.onBackPressed();
			}	
			break;
   		case CC.REQUEST_SETTING_OPTIONS:        		
   			Log.i("REQUEST_SETTING_OPTIONS","return from Option menu");        
        	break;
    
		}
    }
    
    /**
     * The enable prompt is asynchronous, so the second isEnabled check only passes if Bluetooth
     * was already on. Otherwise setup happens in onActivityResult, under REQUEST_ENABLE_BT. An
     * existing service is pointed at the current handler so its messages reach this instance.
     */
    void turnOnBluetooth() {
    	if (!mBtAdapter.isEnabled()) {
  		  Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
  		  startActivityForResult(enableIntent, CC.REQUEST_ENABLE_BT);
    	}
    	if (mBtAdapter.isEnabled()) {
    		if (mChatService == null) {
    			setupChat();
    		}else {
    			changeHandler();
    		}
    	}      
    }
    
    // The Handler that gets information back from the BluetoothChatService
    public class MyMsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CC.MESSAGE_STATE_CHANGE:
               // connection state changed
               if(CC.D) Log.i(TAG,"MESSAGE_STATE_CHANGE: " + msg.arg1);
                // Connecting and none both count as disconnected; any other state leaves the flag
                // and icon unchanged.
                switch (msg.arg1) {
                case BluetoothChatService.STATE_CONNECTED:
                    CG.gBtConnected = true;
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
           		if(CC.D) Log.i(TAG,"Wrote message");
                break;
            case CC.MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(CC.DEVICE_NAME);
                Toast.makeText(getApplicationContext(), R.string.connected_to_lti, Toast.LENGTH_SHORT).show();  	
                String addr = msg.getData().getString(CC.DEVICE_ADDRESS);
                if(CC.D) Log.i(TAG,"NAME:"+mConnectedDeviceName+" ADDR:"+addr);
                if(CC.D) Log.i(TAG,"last:"+mLastMACaddress+" cur:"+addr);
                // Stores the address that actually connected, so the next auto-connect targets it
                // even when it was reached some other way than the picker.
                if (!mLastMACaddress.equals(addr)) {
                	SharedPreferences.Editor editor = mPreferences.edit();
			    	editor.putString(LAST_MAC_ADDRESS, addr);
			        editor.commit();
			        mLastMACaddress = addr;
                }
                break;
            case CC.MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(CC.TOAST), Toast.LENGTH_SHORT).show();
                break;
                
            case CC.MESSAGE_RETRY:
            	if (CC.D) Log.i(TAG, "Received retry timer");
            	// A retry message runs the same reconnect path as onResume, still bounded by
            	// retryCount and mBackground.
            	retryConnect();
            	break;
                
            }
        }
    }
    
    /**
     * Clears pressed even when the send was refused, so the next touch can send "$GO" again.
     */
    public void sendStop() {
    	sendMessage("$ST");
    	
    	pressed = false;
    }
    
    /**
     * pressed is set even when sendMessage refused for lack of a connection, so no further "$GO"
     * goes out until sendStop runs.
     */
    public void sendGo() {

    	if(!pressed) {
	    	sendMessage("$GO");
	    	
	    	pressed = true;
    	}
    }
   

    
    /**
     * Only the scan item is handled here; other items return false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
	    	case R.id.scan:
	    		scanBluetooth();
	    		return true;
    	}
    	return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }


    @Override
    public void onClick(View v) {
 	
    
    }
   
    
}
